package kr.co.bridarel.blecarkey.common;

import android.content.Context;

import java.util.UUID;

import kr.co.bridarel.blecarkey.BleOService;

public class Config {
  public static final String __LOGTAG               = "BLE"; // TAG for debug
  public static final String BT_DEVICE_NAME         = "PhoneKey"; // The prefix of Bluetooth device name
  public static final int BT_DEVICE_PREFIX_LENGTH   = BT_DEVICE_NAME.length(); // The length of above prefix
  /**
   * The 8-character prefix "PhoneKey" plus 14 more characters gives a total name length of 22.
   */
  public static final int BT_DEVICE_NAME_LENGTH     = BT_DEVICE_PREFIX_LENGTH + 14; // Total length of Bluetooth device name
  public static final int BUTTON_DISABLE_TIME       = 1000;
  public static final int BT_DELAY_TIME             = 1200;
  public static final int diffOpenConnect           = 18;
  /**
   * Built from the two times above plus 2900, so 1000 + 1200 + 2900 = 5100. Changing either of the
   * two times also changes this value.
   */
  public static final int DELAY_TIME                = BUTTON_DISABLE_TIME + BT_DELAY_TIME + 2900;
  public static final boolean __DEVICE_RSSI         = true;

  public static final boolean __AUTO_CONNECT        = false; // if true auto running mode otherwise manual
  public static final boolean __PAIRING             = true;
  public static final boolean __CRYPT               = true;   // enable encryption & decryption
  public static final boolean __NORDIC              = true;   // use Nordic Bluetooth library
  public static final boolean __FIND_WITH_NAME      = true;   // whether find and connect device with BT name or uuid
  public static final boolean __UI_ONLY             = false;   // UI only mode. no Action
  public static final boolean __STATUS              = true;   // whether check Car Door status
  /**
   * Unlike the other switches, this one and the next are not final, so they can change at runtime.
   */
  public static boolean __FOREGROUND_SERVICE        = true;
  public static boolean __USE_RECEIVER              = true;
  public static final boolean __UDP_DEBUG           = false;
  public static final boolean __DEBUG               = false; // debug mode

  public static String deviceId = "";
  public static boolean fAutoMode = true;
  public static float   frameRate = 1.0f;
  public static int        openLimit = 3;
  public static int screenWidth = 1080;
  public static String      statusMessage = "";

  public static BleOService.DOOR_STATE    doorState = BleOService.DOOR_STATE.sUNKNOWN;
  public static boolean                   isEasyCarConnected = false;
  /**
   * This is a boxed Boolean. Assigning null here makes any later read that unboxes it throw
   * NullPointerException.
   */
  public static Boolean fPauseAutoFunction = false;
  // with valet
  public static boolean fValetMode   = false;
  public static boolean fHighSignal  = false;
  public static boolean fSoundEffect = true;
  public static String passwdStr    = "";

  // paired car info
  public static String[] reservedName   = {"", "", ""};
  /**
   * Each reserved array holds NO_OF_RESERVE entries. If that count changes, resize all three
   * arrays with it.
   */
  public static String[] reservedMac   = {"","", ""};
  public static boolean[] reservedChecked = {true, true, true};
  public static String connectedDeviceName = "";
  public static int                   debugStatus = 0;
  public static Boolean fDidShowPrivacy = false;

  public static Context context;

  /**
   * A short holds at most 32767, so a larger port would not fit here.
   */
  public static final short DEBUG_SERVER_PORT = 9999;
  public static final String DEBUG_SERVER_IP = "203.0.113.7";
  public static final int MIN_BATCH_SIZE = 3;
  public static final int MIN_DELAY_TIME = 1000;
  public static final int NO_OF_RESERVE = 3;
  // GATT service of the car's module and its characteristic that takes the password
  public static final UUID BT_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
  public static final UUID BT_PASSWD_CHARACTERISTIC_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");

  public static final double kalman_process_noise = 10.0d;
  public static final double kalman_sensor_noise = 60.0d;
  public static final double kalman_estimated_error = 20.0d;
  public static final double kalman_intial_value = -100.0d;
  public static final double kalman_sensor_noise_slow = 60.0d;
}
