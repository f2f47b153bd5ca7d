package kr.co.bridarel.blecarkey;

import android.bluetooth.le.ScanResult;

/**
 * A ScanResult with the time (System.currentTimeMillis) at which BleReceiver got it.
 */
public class ResultWithTime {
    public final long recevideTime;
    public final ScanResult result;

    public ResultWithTime(long recevideTime, ScanResult result) {
        this.recevideTime = recevideTime;
        this.result = result;
    }
}
