/*
 * Tests how BleReceiver turns the background scan broadcasts into a start of BleOService.
 * Sightings are sent through the scan's PendingIntent with real pauses between them. Each test
 * then checks whether a service start was requested, and with which result.
 */
package kr.co.bridarel.blecarkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

public class BleReceiverTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * What the system does with the app's background scan: a broadcast through its PendingIntent.
     * BleReceiver reads the wall clock, so the pause before the next one is real.
     */
    private void broadcast(long pauseAfter, Intent extras) throws Exception {
        // The extras are filled into the saved intent, as the system does with scan results.
        scanner().getActiveScans().get(0).pendingIntent().send(app, 0, extras);
        idle(0);
        Thread.sleep(pauseAfter);
    }

    private void broadcast(long pauseAfter, ScanResult... results) throws Exception {
        // Wraps the sightings in the list extra that the scanner uses.
        broadcast(pauseAfter, new Intent().putParcelableArrayListExtra(
                BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, new ArrayList<ScanResult>(Arrays.asList(results))));
    }

    private String startedService() {
        Intent started = shadowOf(app).getNextStartedService();
        // Null when no service start was requested.
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void sightingsOverASecondStartTheServiceWithTheNewest() throws Exception {
        // Four sightings from -60 to -57 dBm, 400 ms apart, span more than a second, so the
        // service starts with the newest one, -57.
        for (int rssi = -60; rssi < -56; rssi++) {
            broadcast(400, sighting(CAR_A, MODULE_NAME, rssi));
        }
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BleOService.class.getName(), started.getComponent().getClassName());
        ScanResult result = started.getParcelableExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
        assertEquals(-57, result.getRssi());
    }

    @Test
    public void errorsEmptyListsAndOtherNamesStartNothing() throws Exception {
        // An error code and an empty list carry no sighting.
        broadcast(0, new Intent().putExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 2));
        broadcast(0);
        for (int i = 0; i < 4; i++) {
            // One name has the wrong prefix and the other the wrong length, so neither counts
            // however often it is seen.
            broadcast(400, sighting(CAR_A, "OtherKey00000000000001", -60),
                    sighting(CAR_B, "PhoneKey0001", -60));
        }
        assertNull(startedService());
    }

    @Test
    public void aBatchNeedsASightingOlderThanASecond() throws Exception {
        for (int i = 0; i < 4; i++) {
            // The four quick sightings span well under a second; the 1100 ms pause afterwards
            // makes them older than a second, so the fifth sighting starts the service.
            broadcast(i == 3 ? 1100 : 0, sighting(CAR_A, MODULE_NAME, -60));
        }
        assertNull(startedService());
        broadcast(0, sighting(CAR_A, MODULE_NAME, -60));
        assertEquals(BleOService.class.getName(), startedService());
    }

    @Test
    public void aStaleSightingDoesNotCountAsTheOlderOne() throws Exception {
        ArrayList<ResultWithTime> stale = new ArrayList<ResultWithTime>();
        // A six-second-old sighting is seeded under the module's name; the test expects it not to
        // count as the older sighting, so four fresh ones start nothing.
        stale.add(new ResultWithTime(System.currentTimeMillis() - 6000, sighting(CAR_A, MODULE_NAME, -60)));
        BleReceiver.resultDic.put(MODULE_NAME, stale);
        ScanResult now = sighting(CAR_A, MODULE_NAME, -60);
        broadcast(0, now, now, now, now);
        assertNull(startedService());
    }
}
