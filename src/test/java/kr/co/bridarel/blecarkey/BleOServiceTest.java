/*
 * Tests the link, password and registration flows end to end. Each flow starts from a scan
 * sighting or a settings-screen button, passes through BleOService, and ends in what the screen
 * and Config show. A test registers cars, opens the screen and drives the Bluetooth shadows. It
 * then checks the GATT traffic, dialogs, toasts and static state.
 */
package kr.co.bridarel.blecarkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.appcompat.R.id;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import kr.co.bridarel.blecarkey.common.Config;

public class BleOServiceTest extends AppTest {
    private static final String NEW_MODULE = "AA:BB:CC:00:00:09";

    /**
     * Opens the password dialog, types passwd and presses confirm; the dialog is returned so a
     * test can check whether it is still showing.
     */
    private static Dialog enterPasswd(SettingsActivity activity, String passwd) {
        activity.findViewById(R.id.passwdButton).performClick();
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.passwdEditText)).setText(passwd);
        dialog.findViewById(R.id.confirmButton).performClick();
        idle(0);
        return dialog;
    }

    private static void askToAddACar(SettingsActivity activity) {
        // Presses add and accepts the prompt, which leads to the registration scan.
        activity.findViewById(R.id.addButton).performClick();
        confirm(latestDialog());
    }

    @Test
    public void theStartedServiceConnectsToTheCheckedCarAndTellsTheScreen() {
        register(CAR_A);
        SettingsActivity activity = openSettings();
        BleOService service = startService(sighting(CAR_A, MODULE_NAME, -50));
        // A service started from a scan must be in the foreground.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        BluetoothGatt gatt = shadowOf(device(CAR_A, MODULE_NAME)).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection(CAR_A);
        idle(0);
        assertTrue(Config.isEasyCarConnected);
        assertEquals(MODULE_NAME, Config.connectedDeviceName);
        // The screen enabled the password button on receiving 201 with sub 1.
        assertTrue(activity.findViewById(R.id.passwdButton).isEnabled());
        shadowOf(gatt).notifyDisconnection(CAR_A);
        idle(0);
        assertFalse(Config.isEasyCarConnected);
        // After the disconnection, 201 with sub 0 turns the button off again.
        assertFalse(activity.findViewById(R.id.passwdButton).isEnabled());
    }

    @Test
    public void onlyARegisteredCheckedCarIsConnected() {
        register(CAR_A, CAR_B);
        // CAR_B is registered but unchecked and CAR_C is not registered, so neither sighting opens
        // a link.
        startService(sighting(CAR_B, MODULE_NAME, -50));
        startService(sighting(CAR_C, MODULE_NAME, -50));
        assertTrue(shadowOf(device(CAR_B, MODULE_NAME)).getBluetoothGatts().isEmpty());
        assertTrue(shadowOf(device(CAR_C, MODULE_NAME)).getBluetoothGatts().isEmpty());
    }

    @Test
    public void aFourDigitPasswordIsWrittenToTheCarAndShownMasked() {
        register(CAR_A);
        SettingsActivity activity = openSettings();
        BluetoothGatt gatt = connect(CAR_A);
        enterPasswd(activity, "1234");
        // The four digits reach the module as their bytes.
        assertEquals("1234", new String(shadowOf(gatt).getLatestWrittenBytes()));
        assertEquals("The password is successfully registered.", message(latestDialog()));
        // Only the first two digits are shown; the rest are masked.
        assertEquals("Registered password: 1 2 * *", text(activity, R.id.currentTextView));
    }

    @Test
    public void shortOrRefusedPasswordsKeepTheOldOne() {
        register(CAR_A);
        Config.passwdStr = "5678";
        SettingsActivity activity = openSettings();
        BluetoothGatt gatt = connect(CAR_A);
        Dialog dialog = enterPasswd(activity, "123");
        // Three digits are refused before anything is written, and the dialog stays open.
        assertEquals("The password must have 4 digits.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.cancelButton).performClick();
        // A non-success status makes onCharacteristicWrite answer 206 with sub 1, so the old
        // password stays in place.
        shadowOf(gatt).setWriteCharacteristicResult(1);
        enterPasswd(activity, "1234");
        assertEquals("Failed to register the password.", message(latestDialog()));
        assertEquals("5678", Config.passwdStr);
    }

    @Test
    public void deletingTheConnectedCarDropsTheLink() {
        register(CAR_A);
        SettingsActivity activity = openSettings();
        BluetoothGatt gatt = connect(CAR_A);
        // Deleting slot 1 while linked must close the GATT and tell the screen the link is gone.
        activity.findViewById(R.id.register1Button).performClick();
        confirm(latestDialog());
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(Config.isEasyCarConnected);
        assertFalse(activity.findViewById(R.id.passwdButton).isEnabled());
    }

    @Test
    public void aNewModuleIsRegisteredUnderItsNicknameAndSelected() {
        register(CAR_A);
        SettingsActivity activity = openSettings();
        askToAddACar(activity);
        ScanCallback scan = scanner().getScanCallbacks().iterator().next();
        // An already registered MAC is skipped, so the scan keeps running.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sighting(CAR_A, MODULE_NAME, -50));
        idle(0);
        assertFalse(scanner().getScanCallbacks().isEmpty());
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                sighting(NEW_MODULE, "PhoneKey00000000000009", -50));
        idle(0);
        Dialog dialog = latestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(id.custom)).getChildAt(0)).setText("Blue");
        confirm(dialog);
        // The new module takes the first free slot and becomes the only checked one, and by then
        // the scan has ended.
        assertEquals(NEW_MODULE, Config.reservedMac[1]);
        assertEquals("Blue", Config.reservedName[1]);
        assertFalse(Config.reservedChecked[0]);
        assertTrue(Config.reservedChecked[1]);
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void noModuleIn25SecondsStopsTheScan() {
        SettingsActivity activity = openSettings();
        askToAddACar(activity);
        assertFalse(scanner().getScanCallbacks().isEmpty());
        // Twenty-five seconds of simulated time without a new module end the scan with a message.
        idle(25000);
        assertEquals("No new device found.", message(latestDialog()));
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void withLocationOffAddingACarOpensLocationSettings() {
        SettingsActivity activity = openSettings();
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        askToAddACar(activity);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }
}
