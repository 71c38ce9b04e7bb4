/*
 * Estimates the offset between this device's clock and a peer's over the CLOCK_SYNC channel,
 * through a handshake run by two instances. The initiator sends a request, the peer resets its
 * result and confirms, and the initiator then sends timestamped probes one at a time, each reply
 * triggering the next, until enough samples are collected. It averages the chosen samples, keeps
 * the result and sends it to the peer, which stores the negated value. Callers poll isFinished
 * before getResult.
 */
package com.beltatra.unity;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClockSynchroniser implements MessageReceiver {

    /**
     * Probes collected before results are computed; only the first numberOfProcessedInformations
     * of them, after sorting, enter the averages.
     */
    int numberOfRepititions = 100;
    int numberOfProcessedInformations = 5;

    List<TimeSyncInformation> timeSyncInformations = new ArrayList<TimeSyncInformation>();

    /**
     * Send time of the single outstanding probe; one field suffices because the next probe is sent
     * only after the previous reply arrives.
     */
    long sendingTime;

    BluetoothMessageHandler bluetoothMessageHandler;

    private Long result;
    private boolean resultIsValid = false;

    private static final String LOGTAG = "Unity";

    /**
     * If registration throws, the exception is only printed and construction still completes.
     */
    ClockSynchroniser(BluetoothMessageHandler bluetoothMessageHandler) {
        this.bluetoothMessageHandler = bluetoothMessageHandler;

        try {
            this.bluetoothMessageHandler.registerMessageReceiver(BluetoothPluginMessageType.CLOCK_SYNC, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void receiveMessage(byte[] message) {
        TimeSyncMessageType type = ClockSynchroniserUtils.getTypeOfMessage(message);

        // Content is the message without its header; only the reply and result cases use it.
        byte[] content = MessageProcessingUtils.removeHeaderFromMessage(message);

        switch (type) {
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
                processTimeSyncReply(content);
                break;
            case TIME_SYNC_RESULT:
                storeResultOfTimeSync(content);
                break;
        }
    }

    public void initiateTimeSync() {
        Log.i(LOGTAG, "Sending Time Sync Request");
        byte[] message = ClockSynchroniserUtils.appendHeaderToByteArray(TimeSyncMessageType.TIME_SYNC_REQUEST.getId(), new byte[]{0});
        bluetoothMessageHandler.sendClockSyncMessage(message);
    }

    private void confirmTimeSync() {
        Log.i(LOGTAG, "Confirming Time Sync Request");
        // Clears any earlier result so isFinished reports false until the new result arrives.
        result = null;
        resultIsValid = false;
        byte[] message = ClockSynchroniserUtils.appendHeaderToByteArray(TimeSyncMessageType.TIME_SYNC_REQUEST_CONFIRMATION.getId(), new byte[]{0});
        bluetoothMessageHandler.sendClockSyncMessage(message);
    }

    private void startTimeSync() {
        Log.i(LOGTAG, "Starting Time Sync");
        timeSyncInformations.clear();
        result = null;
        resultIsValid = false;
        sendTimeSyncMessage();
    }

    private void sendTimeSyncMessage() {

        sendingTime = System.currentTimeMillis();
        byte[] content = ClockSynchroniserUtils.convertTimeToByteArray(sendingTime);
        byte[] message = ClockSynchroniserUtils.appendHeaderToByteArray(TimeSyncMessageType.TIME_SYNC.getId(), content);
        bluetoothMessageHandler.sendClockSyncMessage(message);
    }

    private void answerTimesyncMessage() {
        byte[] content = ClockSynchroniserUtils.convertTimeToByteArray(System.currentTimeMillis());
        byte[] message = ClockSynchroniserUtils.appendHeaderToByteArray(TimeSyncMessageType.TIME_SYNC_REPLY.getId(), content);
        bluetoothMessageHandler.sendClockSyncMessage(message);
    }

    private void processTimeSyncReply(byte[] message) {
        long remoteTime = ClockSynchroniserUtils.convertByteArrayToTime(message);

        // Pairs the local send time, the peer's reply time and the local receive time into one
        // sample.
        timeSyncInformations.add(new TimeSyncInformation(sendingTime, remoteTime, System.currentTimeMillis()));

        if (timeSyncInformations.size() < numberOfRepititions) {
            sendTimeSyncMessage();
        } else {
            processResults();
        }
    }

    private void processResults() {
        Log.i(LOGTAG, "Finished Timesync, Calculating Result ...");
        Collections.sort(timeSyncInformations);

        long pingSum = 0;
        long deltaTime1Sum = 0;

        for (int i = 0; i < numberOfProcessedInformations; i++) {
            TimeSyncInformation timeSyncInformation = timeSyncInformations.get(i);
            pingSum += timeSyncInformation.pingTime;
            deltaTime1Sum += timeSyncInformation.deltaTime1;
        }

        // Integer division truncates; with a ping sum of 207 over 5 samples the average is 41.
        long pingAverage = pingSum / numberOfProcessedInformations;
        long deltaAverage1 = deltaTime1Sum / numberOfProcessedInformations;

        // Subtracts half the average ping; with deltaAverage1 100 and pingAverage 41, 41/2 is 20
        // and the result is 80.
        result = deltaAverage1 - pingAverage / 2;
        resultIsValid = true;

        sendTimeSyncResultToSecondDevice(this.result);
    }

    private void sendTimeSyncResultToSecondDevice(long result) {
        Log.i(LOGTAG, "Sending Result to second Device. Result: " + result);
        byte[] content = ClockSynchroniserUtils.convertTimeToByteArray(result);
        byte[] message = ClockSynchroniserUtils.appendHeaderToByteArray(TimeSyncMessageType.TIME_SYNC_RESULT.getId(), content);
        bluetoothMessageHandler.sendClockSyncMessage(message);
    }

    private void storeResultOfTimeSync(byte[] message) {
        long result = ClockSynchroniserUtils.convertByteArrayToTime(message);
        this.resultIsValid = true;
        // Negated so the peer holds the opposite-signed offset; a received 80 is stored as -80.
        this.result = -result;
        Log.i(LOGTAG, "Received Result: " + this.result);
    }

    public boolean isFinished() {
        return resultIsValid;
    }

    public long getResult() {
        // Throws until either processResults or storeResultOfTimeSync has set the result.
        if (!resultIsValid) throw new RuntimeException("The result is not valid yet");
        return this.result;
    }
}
