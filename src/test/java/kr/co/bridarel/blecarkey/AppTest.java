/*
 * Base for the Robolectric tests. Before each test it resets the static state the app keeps, and
 * it provides helpers that play the system's part. The helpers register cars into slots, advance
 * the paused main looper, open the settings screen, and build devices and scan sightings. They
 * also start BleOService the way a scan broadcast would, and read and confirm dialogs. connect
 * builds on startService and the GATT shadows to give a linked module that offers the password
 * characteristic.
 */
package kr.co.bridarel.blecarkey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import kr.co.bridarel.blecarkey.common.Config;

/** The process state that a new start would have, and the steps that the tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String CAR_A = "AA:BB:CC:00:00:01";
    static final String CAR_B = "AA:BB:CC:00:00:02";
    static final String CAR_C = "AA:BB:CC:00:00:03";
    /**
     * Tests that expect a connection or a service start use this name for the module.
     */
    static final String MODULE_NAME = "PhoneKey00000000000001";

    @Before
    public void newProcess() {
        // Static fields outlive a single test, so each test starts from these values, with all
        // three slots checked as on a fresh start.
        Config.passwdStr = "";
        Config.fSoundEffect = true;
        Config.isEasyCarConnected = false;
        Config.connectedDeviceName = "";
        Config.reservedName = new String[] {"", "", ""};
        Config.reservedMac = new String[] {"", "", ""};
        Config.reservedChecked = new boolean[] {true, true, true};
        BleReceiver.resultDic.clear();
        BleOService.sClients.clear();
        BleOService.sGatt = null;
        BleOService.sRegisterScanCallback = null;
    }

    static void register(String... macs) {
        for (int i = 0; i < macs.length; i++) {
            Config.reservedMac[i] = macs[i];
            Config.reservedName[i] = "Car " + (i + 1);
            // Only the first registered car is checked. Example: register(CAR_A, CAR_B) leaves
            // slot 0 checked and slot 1 unchecked.
            Config.reservedChecked[i] = i == 0;
        }
    }

    static void idle(long millis) {
        // Runs every main-looper task that falls due within millis of simulated time, which lets
        // tests reach the 25-second and 60-second timeouts without waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static SettingsActivity openSettings() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Runs the tasks the activity posted during setup.
        idle(0);
        return activity;
    }

    static String text(SettingsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static BluetoothDevice device(String mac, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        // Each call sets the name on the returned device's shadow.
        shadowOf(device).setName(name);
        return device;
    }

    static BluetoothDevice bondedDevice(String mac) {
        BluetoothDevice device = device(mac, MODULE_NAME);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // Bonded, so a test can check that deleting its car or unchecking it leaves the device at
        // BOND_NONE.
        shadowOf(device).setCreatedBond(true);
        return device;
    }

    static ScanResult sighting(String mac, String name, int rssi) {
        // The sighting carries no scan record and a zero timestamp; tests vary only the MAC, the
        // name and the RSSI.
        return new ScanResult(device(mac, name), null, rssi, 0);
    }

    static ShadowBluetoothLeScanner scanner() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        return shadowOf(scanner);
    }

    /** The host's part: the started BleOService gets the intent that BleReceiver sent. */
    static BleOService startService(ScanResult result) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BleOService.class)
                .putExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, result);
        // create followed by startCommand with flags 0 and start ID 1 runs onStartCommand with
        // this intent.
        return Robolectric.buildService(BleOService.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * Starts the service with a sighting of the module, which accepts the link and offers its
     * password characteristic.
     */
    static BluetoothGatt connect(String mac) {
        startService(sighting(mac, MODULE_NAME, -50));
        // The first GATT opened on that device, which onStartCommand created through connect.
        BluetoothGatt gatt = shadowOf(device(mac, MODULE_NAME)).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(Config.BT_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(Config.BT_PASSWD_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // Offered on discovery, so writePasswd can later find the characteristic.
        shadowOf(gatt).addDiscoverableService(service);
        // Fires STATE_CONNECTED, which starts discovery and sends 201 to the screens; idle(0) then
        // delivers the messages.
        shadowOf(gatt).notifyConnection(mac);
        idle(0);
        return gatt;
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String message(Dialog dialog) {
        // Reads the message text of an AlertDialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void confirm(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }
}
