/*
 * Keeps the registered modules as packed slots in Config's static arrays, and persists them
 * together with the password and the sound setting to private preferences. Registered MACs fill
 * the slots from the front, so the number of non-empty MACs is also the index of the first free
 * slot. addModule relies on this, and deleteModule keeps it true by shifting. loadState and
 * saveState need Config.context to be set first.
 */
package kr.co.bridarel.blecarkey.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * The registered cars sit at the front of Config's three reserved arrays; an empty MAC is a free
 * slot.
 */
public class Util {
    private static final String PREFS_NAME = "settings";

    /**
     * Returns an empty string for a free slot.
     */
    public static String getModuleMacaddress(int i) {
        return Config.reservedMac[i];
    }

    public static int getReservedNo() {
        int count = 0;
        for (String mac : Config.reservedMac) {
            // Counts slots, not positions, so the result is correct only while the slots stay
            // packed.
            if (mac.length() > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Checks every slot, free ones included; each slot must hold a non-null string.
     */
    public static boolean checkModuleWithMac(String mac) {
        for (String reservedMac : Config.reservedMac) {
            if (reservedMac.equals(mac)) {
                return true;
            }
        }
        return false;
    }

    /** Stores the module in the first free slot and checks that slot. */
    public static void addModule(String mac, String name) {
        // Example: slots A, B and empty give a count of 2, so the new module lands in slot 2; when
        // every slot is taken, nothing changes.
        int i = getReservedNo();
        if (i < Config.NO_OF_RESERVE) {
            Config.reservedMac[i] = mac;
            Config.reservedName[i] = name;
            Config.reservedChecked[i] = true;
        }
    }

    public static void updateModule(String mac, String name) {
        for (int i = 0; i < Config.NO_OF_RESERVE; i++) {
            // Renames every slot that holds this MAC; an unknown MAC changes nothing.
            if (Config.reservedMac[i].equals(mac)) {
                Config.reservedName[i] = name;
            }
        }
    }

    /** Removes slot i; the later slots move up and the last one is freed. */
    public static void deleteModule(int i) {
        // Example: deleting slot 0 of A, B, C gives B, C and a free, unchecked last slot, with the
        // names and checks moving along with the MACs.
        for (int j = i; j < Config.NO_OF_RESERVE - 1; j++) {
            Config.reservedMac[j] = Config.reservedMac[j + 1];
            Config.reservedName[j] = Config.reservedName[j + 1];
            Config.reservedChecked[j] = Config.reservedChecked[j + 1];
        }
        Config.reservedMac[Config.NO_OF_RESERVE - 1] = "";
        Config.reservedName[Config.NO_OF_RESERVE - 1] = "";
        Config.reservedChecked[Config.NO_OF_RESERVE - 1] = false;
    }

    public static Locale getLocale(Context context) {
        // The first locale in the configuration's list.
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    public static void saveState() {
        SharedPreferences.Editor editor = Config.context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("passwdStr", Config.passwdStr);
        editor.putBoolean("fSoundEffect", Config.fSoundEffect);
        for (int i = 0; i < Config.NO_OF_RESERVE; i++) {
            editor.putString("reservedName" + i, Config.reservedName[i]);
            editor.putString("reservedMac" + i, Config.reservedMac[i]);
            editor.putBoolean("reservedChecked" + i, Config.reservedChecked[i]);
        }
        // apply writes in the background, but later reads of these preferences in this process
        // already see the new values.
        editor.apply();
    }

    public static void loadState() {
        SharedPreferences prefs = Config.context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The current Config values serve as defaults, so a key that was never saved leaves its
        // field unchanged.
        Config.passwdStr = prefs.getString("passwdStr", Config.passwdStr);
        Config.fSoundEffect = prefs.getBoolean("fSoundEffect", Config.fSoundEffect);
        for (int i = 0; i < Config.NO_OF_RESERVE; i++) {
            Config.reservedName[i] = prefs.getString("reservedName" + i, Config.reservedName[i]);
            Config.reservedMac[i] = prefs.getString("reservedMac" + i, Config.reservedMac[i]);
            Config.reservedChecked[i] = prefs.getBoolean("reservedChecked" + i, Config.reservedChecked[i]);
        }
    }
}
