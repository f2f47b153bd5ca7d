package kr.co.bridarel.blecarkey;

import android.bluetooth.le.ScanResult;

/**
 * A ScanResult with the time (System.currentTimeMillis) at which BleReceiver got it.
 */
public class ResultWithTime {
    public final long receivedTime;
    public final ScanResult result;

    public ResultWithTime(long receivedTime, ScanResult result) {
        this.receivedTime = receivedTime;
        this.result = result;
    }
}
