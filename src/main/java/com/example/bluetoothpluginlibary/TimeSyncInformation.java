/*
 * Holds the three timestamps of one time-sync round trip and the intervals between them, ordered
 * by round-trip time.
 */
package com.example.bluetoothpluginlibary;

class TimeSyncInformation implements Comparable {

    public long timeWhenMessageWasSent;
    public long timeWhenMessageWasAnswered;
    public long timeWhenAnswerWasReceived;
    public long deltaTime1;
    public long deltaTime2;
    public long pingTime;

    TimeSyncInformation(long timeWhenMessageWasSent, long timeWhenMessageWasAnswered, long timeWhenAnswerWasReceived) {
        this.timeWhenMessageWasSent = timeWhenMessageWasSent;
        this.timeWhenMessageWasAnswered = timeWhenMessageWasAnswered;
        this.timeWhenAnswerWasReceived = timeWhenAnswerWasReceived;
        // For example, sent 100, answered 130 and received 150 give deltaTime1 30, deltaTime2 20
        // and pingTime 50.
        this.deltaTime1 = timeWhenMessageWasAnswered-timeWhenMessageWasSent;
        this.deltaTime2 = timeWhenAnswerWasReceived-timeWhenMessageWasAnswered;
        this.pingTime = timeWhenAnswerWasReceived-timeWhenMessageWasSent;
    }

    @Override
    public int compareTo(Object o) {
        TimeSyncInformation time = (TimeSyncInformation) o;

        if(this.pingTime<time.pingTime){
            return -1;
        }
        else if(this.pingTime==time.pingTime){
            return 0;
        }
        else{
            return 1;
        }
    }
}
