/*
 * Records the three timestamps of one sync round trip and the differences between them. Instances
 * are ordered by round-trip time, so sorting puts the fastest exchange first.
 */
package com.beltatra.unity;

class TimeSyncInformation implements Comparable {
    public long timeWhenMessageWasSent;
    public long timeWhenMessageWasAnswered;
    public long timeWhenAnswerWasReceived;
    public long deltaTime1;
    public long deltaTime2;
    public long pingTime;

    TimeSyncInformation(long t1, long t2, long t3){
        timeWhenMessageWasSent = t1;
        timeWhenMessageWasAnswered = t2;
        timeWhenAnswerWasReceived = t3;
        // For example, t1=100, t2=160, t3=200 give deltaTime1=60, deltaTime2=40 and pingTime=100.
        deltaTime1 = t2-t1;
        deltaTime2 = t3-t2;
        pingTime = t3-t1;
    }

    @Override
    public int compareTo(Object o) {
        // Passing any other type throws ClassCastException.
        TimeSyncInformation m = (TimeSyncInformation)o;
        if(pingTime<m.pingTime){
            return -1;
        }
        if(pingTime==m.pingTime){
            return 0;
        }
        return 1;
    }
}
