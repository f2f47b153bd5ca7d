/*
 * Tests the settings screen against the saved state: what it shows at start, deleting and checking
 * cars, persistence across a simulated restart, the privacy button and the limit of three
 * registered cars.
 */
package kr.co.bridarel.blecarkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import kr.co.bridarel.blecarkey.common.Config;

public class SettingsActivityTest extends AppTest {
    @Test
    public void startShowsTheSavedStateAndStartsTheBackgroundScan() {
        register(CAR_A, CAR_B);
        SettingsActivity activity = openSettings();
        assertEquals("Version: 2.1.10", text(activity, R.id.versionTextView));
        assertEquals("No password is registered.", text(activity, R.id.currentTextView));
        assertEquals("2 vehicle(s) registered", text(activity, R.id.registerStateTextView));
        assertEquals("Car 2", text(activity, R.id.register2TextView));
        assertTrue(((CheckBox) activity.findViewById(R.id.effectCheckBox)).isChecked());
        // The password button stays off while no car is linked.
        assertFalse(activity.findViewById(R.id.passwdButton).isEnabled());
        // The background scan started when the application starts sends its results to
        // BleReceiver.
        assertEquals(BleReceiver.class.getName(), shadowOf(scanner().getActiveScans().get(0)
                .pendingIntent()).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void deletingACarMovesTheLaterOnesUpAndRemovesItsBond() {
        register(CAR_A, CAR_B, CAR_C);
        BluetoothDevice carA = bondedDevice(CAR_A);
        SettingsActivity activity = openSettings();
        activity.findViewById(R.id.register1Button).performClick();
        confirm(latestDialog());
        // Slot 1 is deleted, B and C move up, and the last slot is freed; the labels and the count
        // follow.
        assertArrayEquals(new String[] {CAR_B, CAR_C, ""}, Config.reservedMac);
        assertEquals("Car 3", text(activity, R.id.register2TextView));
        assertEquals("2 vehicle(s) registered", text(activity, R.id.registerStateTextView));
        // The deleted car's bond is removed as well.
        assertEquals(BluetoothDevice.BOND_NONE, carA.getBondState());
    }

    @Test
    public void checkingACarUnchecksTheOthersAndUnbondsThem() {
        register(CAR_A, CAR_B);
        BluetoothDevice carA = bondedDevice(CAR_A);
        SettingsActivity activity = openSettings();
        // Checking slot 2 leaves only that slot checked and removes the bond of the car that lost
        // its check.
        activity.findViewById(R.id.register2CheckBox).performClick();
        idle(0);
        assertFalse(((CheckBox) activity.findViewById(R.id.register1CheckBox)).isChecked());
        assertFalse(Config.reservedChecked[0]);
        assertTrue(Config.reservedChecked[1]);
        assertEquals(BluetoothDevice.BOND_NONE, carA.getBondState());
    }

    @Test
    public void soundPasswordAndCarsSurviveARestart() {
        register(CAR_A, CAR_B);
        Config.passwdStr = "1234";
        SettingsActivity activity = openSettings();
        activity.findViewById(R.id.effectCheckBox).performClick();
        assertFalse(Config.fSoundEffect);
        // Resets the statics as a new process would, then reruns the application start so that
        // loadState reads what was saved.
        newProcess();
        RuntimeEnvironment.getApplication().onCreate();
        assertFalse(Config.fSoundEffect);
        assertEquals("1234", Config.passwdStr);
        assertEquals(CAR_A, Config.reservedMac[0]);
        assertEquals("Car 1", Config.reservedName[0]);
        // The saved false for slot 1 overrides the reset default of true.
        assertFalse(Config.reservedChecked[1]);
        // The restored password is shown masked.
        assertEquals("Registered password: 1 2 * *", text(openSettings(), R.id.currentTextView));
    }

    @Test
    public void privacyButtonOpensThePolicy() {
        SettingsActivity activity = openSettings();
        activity.findViewById(R.id.PrivacyButton).performClick();
        // The button opens the policy page with ACTION_VIEW.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://www.vendor.example/policy/privacy"), intent.getData());
    }

    @Test
    public void threeCarsGiveTheLimitMessageOnly() {
        register(CAR_A, CAR_B, CAR_C);
        openSettings().findViewById(R.id.addButton).performClick();
        Dialog dialog = latestDialog();
        assertEquals("Only three vehicles can be registered.", message(dialog));
        // With every slot taken, the dialog shows no positive button, so the add flow cannot go on
        // from it.
        assertFalse(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).isShown());
    }
}
