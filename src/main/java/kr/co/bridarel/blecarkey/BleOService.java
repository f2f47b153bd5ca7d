/*
 * Runs as a foreground service that holds at most one GATT link to a registered car module, runs
 * the registration scan and removes modules, reporting to bound screens through Messengers. A
 * start intent carrying a scan result leads to connect(), and mGattCallback then updates the
 * Config connection fields and broadcasts command 201 or 206. Incoming messages add or drop
 * clients, echo pings, or route commands 113, 115, 116 and 118 to writePasswd, the register scan
 * and removeModule. These paths share the static sGatt, sRegisterScanCallback and sClients.
 */
package kr.co.bridarel.blecarkey;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

import kr.co.bridarel.blecarkey.common.Config;
import kr.co.bridarel.blecarkey.common.Util;

/**
 * Keeps the link to the selected car's module. Screens bind to it and talk through Messengers:
 * what=1/2 add/remove the replyTo client, what=3 is answered, what=8 carries a command in arg1,
 * its sub in arg2 and its payload in obj; results go to every client as what=4.
 */
public class BleOService extends Service {
    public enum DOOR_STATE { sUNKNOWN }

    /**
     * startForeground needs a non-zero id.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "connection";

    // Static: one client list, one link and one registration scan per process, whichever
    // instance of the service a start or a bind reaches.
    static final ArrayList<Messenger> sClients = new ArrayList<Messenger>();
    static BluetoothGatt sGatt = null;
    static ScanCallback sRegisterScanCallback = null;
    private final Messenger mMessenger = new Messenger(new IncomingHandler());

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Re-creating a channel with an existing id on every start does not add a second channel.
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.ConnectionChannel), NotificationManager.IMPORTANCE_LOW));
        startForeground(NOTIFICATION_ID, new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(getString(R.string.app_name))
                .build());
        // A start with no intent, or without this extra, only puts up the notification.
        ScanResult result = intent == null ? null
                : intent.getParcelableExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
        if (result != null) {
            connect(result.getDevice());
        }
        // The system does not recreate the service after killing it; only the next start brings it
        // back.
        return START_NOT_STICKY;
    }

    /** Connects only to a registered car whose slot is checked, and only while no link is up. */
    private void connect(BluetoothDevice device) {
        // Every slot is checked, but once sGatt is set no later slot matches, so only the first
        // matching slot connects.
        for (int i = 0; i < Config.NO_OF_RESERVE; i++) {
            if (sGatt == null && Config.reservedChecked[i]
                    && Config.reservedMac[i].equals(device.getAddress())) {
                Logger.d("[BleOService] connect " + device.getAddress());
                // autoConnect false makes a direct connection attempt instead of waiting in the
                // background for the device.
                sGatt = device.connectGatt(this, false, mGattCallback);
            }
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Config.isEasyCarConnected = true;
                Config.connectedDeviceName = gatt.getDevice().getName();
                // Service discovery must finish before writePasswd can find the characteristic; a
                // write sent earlier is answered 206 with sub 1.
                gatt.discoverServices();
                // 201 with sub 1 means connected; closeGatt sends 201 with sub 0.
                sendToClients(201, 1, null);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Any disconnect, from either side, clears sGatt so that connect() accepts a new
                // device.
                closeGatt();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
            // Sub 0 means written, 1 means failed; writePasswd reports its own failures with the
            // same 1.
            sendToClients(206, status == BluetoothGatt.GATT_SUCCESS ? 0 : 1, null);
        }
    };

    /**
     * Safe to call when sGatt is already null; it still resets Config and tells clients 201/0.
     */
    private void closeGatt() {
        if (sGatt != null) {
            sGatt.close();
            sGatt = null;
        }
        Config.isEasyCarConnected = false;
        Config.connectedDeviceName = "";
        sendToClients(201, 0, null);
    }

    private void writePasswd(String passwd) {
        BluetoothGattService service = sGatt == null ? null : sGatt.getService(Config.BT_SERVICE_UUID);
        BluetoothGattCharacteristic characteristic = service == null ? null
                : service.getCharacteristic(Config.BT_PASSWD_CHARACTERISTIC_UUID);
        if (characteristic == null) {
            sendToClients(206, 1, null);
            return;
        }
        // getBytes uses the platform default charset.
        characteristic.setValue(passwd.getBytes());
        if (!sGatt.writeCharacteristic(characteristic)) {
            sendToClients(206, 1, null);
        }
    }

    private BluetoothAdapter getAdapter() {
        return ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Scans for a "PhoneKey" module that no slot holds yet and answers 205 with its MAC. */
    private void startRegisterScan() {
        // Stopping first keeps at most one registration callback registered with the scanner.
        stopRegisterScan();
        sRegisterScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                String name = result.getDevice().getName();
                String mac = result.getDevice().getAddress();
                // The identity check drops results that reach a callback already replaced or
                // stopped by stopRegisterScan.
                if (sRegisterScanCallback == this && name != null
                        && name.length() == Config.BT_DEVICE_NAME_LENGTH
                        && name.startsWith(Config.BT_DEVICE_NAME)
                        && !Util.checkModuleWithMac(mac)) {
                    // Stopping before replying means only the first matching device is answered
                    // with 205.
                    stopRegisterScan();
                    sendToClients(205, 0, mac);
                }
            }
        };
        getAdapter().getBluetoothLeScanner().startScan(sRegisterScanCallback);
    }

    private void stopRegisterScan() {
        if (sRegisterScanCallback != null) {
            getAdapter().getBluetoothLeScanner().stopScan(sRegisterScanCallback);
            sRegisterScanCallback = null;
        }
    }

    /** Drops the link if it is to this module and removes the phone's bond with it. */
    private void removeModule(String mac) {
        if (sGatt != null && sGatt.getDevice().getAddress().equals(mac)) {
            sGatt.disconnect();
            // close() unregisters the callback, so the disconnect event may never arrive;
            // closeGatt sends the 201/0 update directly.
            closeGatt();
        }
        BluetoothDevice device = getAdapter().getRemoteDevice(mac);
        try {
            // removeBond is not part of the public API, so it is looked up and invoked by
            // reflection; any failure is only logged.
            device.getClass().getMethod("removeBond").invoke(device);
        } catch (Exception e) {
            Logger.d("[BleOService] removeBond failed: " + e);
        }
    }

    private void sendToClients(int command, int sub, Object object) {
        sendToClients(4, command, sub, object);
    }

    private void sendToClients(int what, int arg1, int arg2, Object object) {
        // Walking backwards lets a dead client be removed at i without skipping the next entry. A
        // new Message is obtained for each send because one Message cannot be sent twice.
        for (int i = sClients.size() - 1; i >= 0; i--) {
            try {
                sClients.get(i).send(Message.obtain(null, what, arg1, arg2, object));
            } catch (RemoteException e) {
                sClients.remove(i);
            }
        }
    }

    class IncomingHandler extends Handler {
        IncomingHandler() {
            // On the main looper, client registration and commands run on the main thread.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Duplicates are not checked, so a client added twice gets every broadcast
                    // twice until it is removed twice.
                    sClients.add(msg.replyTo);
                    break;
                case 2:
                    sClients.remove(msg.replyTo);
                    break;
                case 3:
                    // Replies to all clients, not just the sender, echoing arg1 back as what=3.
                    sendToClients(3, msg.arg1, 0, null);
                    break;
                case 8:
                    handleCommand(msg.arg1, msg.arg2, msg.obj);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Commands other than 113, 115, 116 and 118 are only logged.
     */
    private void handleCommand(int command, int sub, Object object) {
        Logger.d("[BleOService] command:" + command + " sub:" + sub);
        switch (command) {
            case 113:
                writePasswd((String) object);
                break;
            case 115:
                // Sub 0 starts the scan; any other value stops it.
                if (sub == 0) {
                    startRegisterScan();
                } else {
                    stopRegisterScan();
                }
                break;
            case 116:
            case 118:
                removeModule((String) object);
                break;
        }
    }
}
