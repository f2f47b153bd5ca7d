/*
 * Restores the saved settings into Config when the process starts, then starts a background
 * Bluetooth LE scan whose results the system delivers as broadcasts to BleReceiver, so sightings
 * arrive even while no screen is open.
 */
package kr.co.bridarel.blecarkey;

import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;

import kr.co.bridarel.blecarkey.common.Config;
import kr.co.bridarel.blecarkey.common.Util;

public class BleCarKeyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before loadState, which reads the preferences through Config.context.
        Config.context = getApplicationContext();
        Util.loadState();
        // background scan: every batch of results is broadcast to BleReceiver
        BluetoothLeScanner scanner = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE))
                .getAdapter().getBluetoothLeScanner();
        // The scanner is null while Bluetooth is off, and then no background scan starts.
        if (scanner != null) {
            // Mutable, so the system can add the scan results as extras to the broadcast intent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                    new Intent(this, BleReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            // With null filters, every advertising device is reported.
            scanner.startScan(null, new ScanSettings.Builder().build(), pendingIntent);
        }
    }
}
