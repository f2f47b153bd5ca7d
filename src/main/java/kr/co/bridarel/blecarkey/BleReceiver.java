/*
 * Collects BLE scan batches delivered by broadcast, keeps the sightings of devices whose names
 * match a configured prefix and length, and starts BleOService once one device has been seen often
 * enough over a long enough span. Sightings build up per device name in a static map, so the count
 * carries over from one broadcast to the next. Each broadcast first records its matching results
 * and then checks every tracked name. If a name's list qualifies, it is cleared and the service
 * gets that name's newest ScanResult. If not, the list is replaced by its pruned copy.
 */
package kr.co.bridarel.blecarkey;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;

import kr.co.bridarel.blecarkey.common.Config;

public class BleReceiver extends BroadcastReceiver {

    /**
     * Age limit in milliseconds, since ages are measured with System.currentTimeMillis().
     * Sightings this old or older are dropped when a list is pruned.
     */
    private static final long RESULT_TIMEOUT = Config.DELAY_TIME;

    /**
     * Sightings per device name, in arrival order. The map is static, so it survives across
     * broadcasts and receiver instances for as long as the process lives.
     */
    static HashMap<String, ArrayList<ResultWithTime>> resultDic = new HashMap<String, ArrayList<ResultWithTime>>();


    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("[BleReceiver] Start ...");
        // A missing error extra gives the default -1, which means the intent carries results
        // rather than a scan failure.
        final int errorCode = intent
                .getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, -1);
        if (errorCode != -1) {
            Logger.d("[BleReceiver] BLE Scan Error error:%d", errorCode);
            return;
        }
        final ArrayList<ScanResult> scanResults = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
        if (scanResults.isEmpty()) {
            Logger.d("[BleReceiver] BLE Scan results is Empty");
            return;
        } else {
            // One timestamp is taken per broadcast, so every sighting in this batch gets the same
            // receivedTime.
            final long currentTime = System.currentTimeMillis();
            for (ScanResult result : scanResults) {
                BluetoothDevice device = result.getDevice();
                if (device != null) {
                    String name = device.getName();
                    Logger.d("[BleReceiver] name: "+name);

                    // A name must have exactly BT_DEVICE_NAME_LENGTH characters before its first
                    // BT_DEVICE_PREFIX_LENGTH characters are compared with BT_DEVICE_NAME. The
                    // length check also keeps substring within bounds. Null or wrong-length names
                    // are only logged.
                    if (name != null && name.length() == Config.BT_DEVICE_NAME_LENGTH ) {
                        if(Config.BT_DEVICE_NAME.equals(name.substring(0,Config.BT_DEVICE_PREFIX_LENGTH))) {
                            Logger.d("[BleReceiver] name: "+name);
                            ArrayList<ResultWithTime> resultWithTimes = resultDic.get(name);
                            if(resultWithTimes == null) {
                                resultWithTimes = new ArrayList<ResultWithTime>();
                            }
                            // The same device name can appear several times in one batch, and each
                            // appearance adds its own entry.
                            resultWithTimes.add(new ResultWithTime(currentTime,result));
                            resultDic.put(name,resultWithTimes);

                        } else {
                            Logger.d("[BleReceiver] Config.BT_DEVICE_NAME: "+Config.BT_DEVICE_NAME+", input: "+name);

                        }
                    } else {
                        if(name != null) {
                            Logger.d("[BleReceiver] length: " + name.length());
                        }
                    }
                }
            }
            // Every tracked name is checked, including names that got nothing in this batch, so
            // older sightings still count.
            for(String key : resultDic.keySet()) {
                ArrayList<ResultWithTime> resultWithTimes = resultDic.get(key);
                Logger.d("[BleReceiver] resultWithTimes.size(): " + resultWithTimes.size());

                // Lists at or below MIN_BATCH_SIZE are neither pruned nor acted on here, so they
                // keep growing until they pass the threshold.
                if (resultWithTimes.size() > Config.MIN_BATCH_SIZE) {
                    Logger.d("[BleReceiver] resultWithTimes.size() > MIN_BATCH_SIZE");
                    boolean fOldEntry = false;
                    ArrayList<ResultWithTime> newList = new ArrayList<ResultWithTime>();
                    for (ResultWithTime resultWithTime : resultWithTimes) {
                        // Entries younger than RESULT_TIMEOUT are kept. fOldEntry needs at least
                        // one kept entry older than 1000 ms. For example, sightings at now-1200,
                        // now-800, now-300 and now keep all four and set fOldEntry, so the service
                        // starts.
                        if (currentTime - resultWithTime.receivedTime < RESULT_TIMEOUT) {
                            newList.add(resultWithTime);
                            if (currentTime - resultWithTime.receivedTime > Config.MIN_DELAY_TIME) {
                                fOldEntry = true;
                            }
                        }
                    }
                    // Both conditions must hold. More than MIN_BATCH_SIZE sightings must be
                    // younger than RESULT_TIMEOUT, and at least one of them must be older than
                    // MIN_DELAY_TIME, so a burst arriving all at once does not start the service.
                    if (fOldEntry && newList.size() > Config.MIN_BATCH_SIZE) {
                        Logger.d("[BleReceiver] newList.size() > MIN_BATCH_SIZE");
                        // The list is emptied before the service starts, so the same sightings
                        // cannot start it again. A later start needs a fresh run of sightings.
                        resultDic.put(key, new ArrayList<ResultWithTime>());
                        final Intent workIntent = new Intent(context.getApplicationContext(),
                                BleOService.class);
                        // Only the newest kept ScanResult is passed, under the key normally used
                        // for a result list.
                        workIntent.putExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,
                                newList.get(newList.size() - 1).result);
                        // Below Android P a foreground start is always used. From P on,
                        // Config.__FOREGROUND_SERVICE chooses between a foreground start and a
                        // plain start.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                            context.startForegroundService(workIntent);
                            Logger.d("[BleReceiver] startForegroundService ..................................................................");
                        } else {
                            if (Config.__FOREGROUND_SERVICE) {
                                context.startForegroundService(workIntent);
                            } else {
                                context.startService(workIntent);
                            }
                            Logger.d("[BleReceiver] startService ..................................................................");

                        }
                    } else {
                        Logger.d("[BleReceiver] newList.size() <= MIN_BATCH_SIZE ..." + newList.size());
                        // Stale entries are dropped, and the younger ones wait for the next
                        // broadcast.
                        resultDic.put(key, newList);
                    }
                }
            }
        }
    }

}
