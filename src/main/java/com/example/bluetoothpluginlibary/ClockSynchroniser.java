/*
 * Estimates the offset between this device's clock and a peer's over Bluetooth, with one instance
 * on each side exchanging CLOCK_SYNC messages through the shared BluetoothMessageHandler. The
 * initiator sends TIME_SYNC_REQUEST; the peer resets its result and confirms; the initiator then
 * sends timestamped TIME_SYNC messages one at a time, each answered with the peer's current time,
 * until 100 samples exist. The initiator averages selected samples into an offset, keeps it, and
 * sends it as TIME_SYNC_RESULT, which the peer stores negated. Callers poll isFinished before
 * getResult.
 */
package com.example.bluetoothpluginlibary;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClockSynchroniser implements MessageReceiver{

    BluetoothMessageHandler bluetoothMessageHandler;


    long sendingTime;


    int numberOfRepititions = 100;

    /**
     * Only this many samples, taken from the front of the sorted list, enter the average; it must
     * not exceed numberOfRepititions or processResults reads past the end of the list.
     */
    int numberOfProcessedInformations = 5;


    List<TimeSyncInformation> timeSyncInformations = new ArrayList<>();


    private static final String LOGTAG = "Unity";
    private Long result;
    /**
     * result stays null until resultIsValid is set; both are reset when a new sync starts on
     * either side.
     */
    private boolean resultIsValid = false;


    ClockSynchroniser(BluetoothMessageHandler bluetoothMessageHandler){
        this.bluetoothMessageHandler = bluetoothMessageHandler;
        // If registration throws, the exception is only printed and construction still completes.
        try {
            bluetoothMessageHandler.registerMessageReceiver(BluetoothPluginMessageType.CLOCK_SYNC, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void receiveMessage(byte[] bytes) {
        // The type is read from the full message before the header is stripped; only
        // TIME_SYNC_REPLY and TIME_SYNC_RESULT use the remaining payload.
        TimeSyncMessageType currentMessageType = ClockSynchroniserUtils.getTypeOfMessage(bytes);
        byte[] messageWithoutHeader = MessageProcessingUtils.removeHeaderFromMessage(bytes);
        switch (currentMessageType) {
            case TIME_SYNC_REQUEST:
                confirmTimeSync();
                break;
            case TIME_SYNC_REQUEST_CONFIRMATION:
                startTimeSync();
                break;
            case TIME_SYNC:
                answerTimesyncMessage();
                break;
            case TIME_SYNC_REPLY:
                processTimeSyncReply(messageWithoutHeader);
                break;
            case TIME_SYNC_RESULT:
                storeResultOfTimeSync(messageWithoutHeader);
                break;
            default:
                break;
        }
    }

    //Whoever wants to start a time sync process invokes this method
    public void initiateTimeSync(){
        Log.i(LOGTAG, "Sending Time Sync Request");
        byte[] message = new byte[]{0};
        message = ClockSynchroniserUtils.appendHeaderToByteArray(TimeSyncMessageType.TIME_SYNC_REQUEST.getId(), message);
        bluetoothMessageHandler.sendClockSyncMessage(message);

    }


    //Client invokes this method on receive of TIME_SYNC_REQUEST
    private void confirmTimeSync(){
            Log.i(LOGTAG, "Confirming Time Sync Request");
            result = null;
            resultIsValid = false;
            byte[] message = new byte[]{0};
            message = ClockSynchroniserUtils.appendHeaderToByteArray(TimeSyncMessageType.TIME_SYNC_REQUEST_CONFIRMATION.getId(), message);
            bluetoothMessageHandler.sendClockSyncMessage(message);
    }

    //Server invokes this method on receive of TIME_SYNC_REQUEST_CONFIRMATION
    private void startTimeSync(){
        Log.i(LOGTAG, "Starting Time Sync");
        timeSyncInformations.clear();
        result = null;
        resultIsValid = false;
        sendTimeSyncMessage();
    }


    private void sendTimeSyncMessage(){
        // Only one TIME_SYNC is outstanding at a time, because the next is sent only after a
        // reply, so each reply is paired with this single stored send time.
        sendingTime = System.currentTimeMillis();
        byte[] time = ClockSynchroniserUtils.convertTimeToByteArray(sendingTime);
        time = ClockSynchroniserUtils.appendHeaderToByteArray(TimeSyncMessageType.TIME_SYNC.getId(), time);
        bluetoothMessageHandler.sendClockSyncMessage(time);
    }

    //Client invokes this method on receive of TIME_SYNC
    private void answerTimesyncMessage(){
        // The incoming TIME_SYNC payload is not read; the reply carries only this device's clock
        // at the moment of answering.
        long now = System.currentTimeMillis();
        byte[] message = ClockSynchroniserUtils.convertTimeToByteArray(now);
        message = ClockSynchroniserUtils.appendHeaderToByteArray(TimeSyncMessageType.TIME_SYNC_REPLY.getId(), message);
        bluetoothMessageHandler.sendClockSyncMessage(message);
    }


    //Server invokes this method on receive of TIME_SYNC_REPLY
    private void processTimeSyncReply(byte[] messageWithoutHeader){
        long clientTime = ClockSynchroniserUtils.convertByteArrayToTime(messageWithoutHeader);
        timeSyncInformations.add(new TimeSyncInformation(this.sendingTime, clientTime, System.currentTimeMillis()));
        //continue
        if (timeSyncInformations.size() < this.numberOfRepititions){
            sendTimeSyncMessage();
        }else { //finished
            processResults();
        }
    }


    private void processResults(){
        Log.i(LOGTAG, "Finished Timesync, Calculating Result ...");
        // Sorting uses TimeSyncInformation's own ordering, so which five samples are averaged
        // depends on its compareTo.
        Collections.sort(timeSyncInformations);
        long ping = 0;
        long delta = 0;
        for (int i = 0; i < numberOfProcessedInformations; i++) {
            ping += timeSyncInformations.get(i).pingTime;
            delta += timeSyncInformations.get(i).deltaTime1;
        }
        ping = ping / numberOfProcessedInformations;
        delta = delta / numberOfProcessedInformations;
        // Integer division throughout: with average ping 41 and average delta 1000, ping/2 is 20
        // and the result is 980.
        delta = delta - (ping/2);
        this.result = delta;
        resultIsValid = true;
        sendTimeSyncResultToSecondDevice(result);
    }


    private void sendTimeSyncResultToSecondDevice(long result){
        Log.i(LOGTAG, "Sending Result to second Device. Result: " + result);
        byte[] message = ClockSynchroniserUtils.convertTimeToByteArray(result);
        message = ClockSynchroniserUtils.appendHeaderToByteArray(TimeSyncMessageType.TIME_SYNC_RESULT.getId(), message);
        bluetoothMessageHandler.sendClockSyncMessage(message);
    }


    //Client invokes this method on receive of TIME_SYNC_RESULT
    private void storeResultOfTimeSync(byte[] messageWithoutHeader){
        Long clientTime = ClockSynchroniserUtils.convertByteArrayToTime(messageWithoutHeader);
        // The peer's offset is negated so it is expressed from this device's side: a received 980
        // is stored as -980.
        clientTime = -clientTime;
        resultIsValid = true;
        result = clientTime;
        Log.i(LOGTAG, "Received Result: " + result);
    }


    public boolean isFinished(){
        return resultIsValid;
    }

    public long getResult(){
        // Before any result exists, or after a new sync has reset it, this throws instead of
        // returning.
        if (resultIsValid){
            return result;
        }else {
            throw new RuntimeException("The result is not valid yet");
        }
    }


}
