/*
 * Settings screen for the password, the stored vehicle modules and the sound effect, driven by
 * Messenger traffic with BleOService. The activity binds in onResume and unbinds in onPause. On
 * connect it registers its own Messenger. Each user action goes out through sendMessageToService
 * as a numbered command, and most actions also open a blocking progress dialog with a timeout.
 * Replies arrive in HandlerFromService and go to updateStatus, which acts only while a progress
 * dialog is open. The timeout Runnable calls updateStatus with a failure code itself, so each
 * request ends either with the service's reply or with a synthetic failure, whichever comes first.
 * Module state lives in Config and is saved through Util.saveState.
 */
package kr.co.bridarel.blecarkey;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

import kr.co.bridarel.blecarkey.common.Config;
import kr.co.bridarel.blecarkey.common.Util;

public class SettingsActivity extends AppCompatActivity {
    private FrameLayout setFrameLayout = null;
    private TextView passwdCurrentTextView = null;
    private TextView passwdContentsTextView = null;
    private Button passwdButton = null;
    private CheckBox effectCheckBox = null;
    private Button effectButton = null;
    private TextView versionTextView = null;
    private TextView registerStateTextView = null;
    /**
     * Slot i of the view arrays and their id arrays describes the same registration row. The loops
     * index them up to NO_OF_RESERVE, so that value must not exceed the three ids listed.
     */
    private TextView registerTextViews[] = new TextView[Config.NO_OF_RESERVE];
    private int registerTextViewIds[] = {
            R.id.register1TextView,
            R.id.register2TextView,
            R.id.register3TextView};
    private Button registerDeleteButtons[] = new Button[Config.NO_OF_RESERVE];
    private int registerDeleteButtonIds[] = {
            R.id.register1Button,
            R.id.register2Button,
            R.id.register3Button};

    private CheckBox registerCheckBoxes[] = new CheckBox[Config.NO_OF_RESERVE];
    private int registerCheckBoxesIds[] = {
            R.id.register1CheckBox,
            R.id.register2CheckBox,
            R.id.register3CheckBox};

    private Button addButton = null;
    /**
     * The dialog of the one request waiting for a reply, or null when none is waiting.
     * updateStatus uses this null check to ignore replies that arrive after a timeout.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Set as soon as bindService is called, before the connection arrives, so doUnbindService
     * unbinds even if onServiceConnected never ran.
     */
    private boolean mIsBound = false;
    /**
     * Null until onServiceConnected and again after a disconnect. Commands sent while it is null
     * are silently dropped.
     */
    private Messenger mMessengerToService = null;
    private final Messenger mMessengerFromService = new Messenger(new HandlerFromService());

    /**
     * The newly entered password is held here until the service reports success. Only then is it
     * copied into Config.passwdStr.
     */
    private String passwdStr = null;

    private Button exitButton = null;

    private TextView privacyTextButton;
    private Button privacyButton = null;


    private CompoundButton.OnCheckedChangeListener checkedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean nowChecked) {
            // The view tag must be a 1-based numeric string. For example, tag "2" gives slot index
            // 1.
            int i = Integer.parseInt((String) compoundButton.getTag())-1;
            Logger.d("[SettingsActivity]: OnCheckedChangeListener() i: "+i+", isChecked:"+nowChecked);
            if(nowChecked == false) {
                String macStr = Util.getModuleMacaddress(i);
                if(macStr != null && macStr.length() > 0) {
                    // remove all bonding for this module
                    sendMessageToService(118, 0, macStr);
                }
            } else {
                // Checking one box unchecks every other checked box. Each setChecked(false) fires
                // this listener again for that slot, which sends its own unbond command and clears
                // its flag, so at most one slot stays checked.
                for(int i2=0;i2<Config.NO_OF_RESERVE;i2++) {
                    if (i != i2 && Config.reservedChecked[i2]) {
                        registerCheckBoxes[i2].setChecked(false);
                    }
                }
            }
            // The flag is stored after the loop above, so the recursive calls for other slots run
            // before this slot's flag changes.
            Config.reservedChecked[i] = nowChecked;
            Util.saveState();
        }
    };

    private View.OnClickListener deleteAction = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Tags are 1-based like the checkbox tags, so tag "1" deletes slot 0.
            int i = Integer.parseInt((String) view.getTag())-1;
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            builder.setTitle(getString(R.string.DeleteRegistration));
            builder.setMessage(R.string.AreYouSureYouWantToDelete);
            builder.setPositiveButton(getString(R.string.AlertButtonConfirm),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int id) {
                            // The MAC is read before deleteModule removes the slot. Afterwards it
                            // could no longer be looked up by index.
                            String macStr = Util.getModuleMacaddress(i);
                            Util.deleteModule(i);
                            if(macStr != null && macStr.length() > 0
                                    && Util.checkModuleWithMac(macStr) == false) {
                                // remove bonding once no registration uses this module
                                sendMessageToService(116,
                                        0,macStr);
                            }
                            updateUi();
                        }
                    });
            builder.setNegativeButton(getString(R.string.AlertButtonCancel),
                    null);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setFrameLayout = findViewById(R.id.setFrameLayout);
        // The whole settings frame is scaled by one shared factor from Config.
        setFrameLayout.setScaleX(Config.frameRate);
        setFrameLayout.setScaleY(Config.frameRate);

        passwdCurrentTextView = findViewById(R.id.currentTextView);
        passwdContentsTextView = findViewById(R.id.passwdTextView);
        passwdButton = findViewById(R.id.passwdButton);
        passwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PasswdDialog passwdDialog = new PasswdDialog(SettingsActivity.this);
                passwdDialog.setCancelable(true);

                passwdDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

                passwdDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // The timer is stopped on every dismissal, whether the dialog was saved or
                        // cancelled.
                        passwdDialog.stopTimer();
                        // The password is sent only when the dialog marked it for saving. The
                        // progress dialog that follows gives the service 5000 ms to reply before
                        // progressDialogShow reports failure.
                        if (passwdDialog.needSave) {
                            passwdStr = passwdDialog.getPasswdString();
                            // register password
                            sendMessageToService(113,0,passwdStr);
                            progressDialogShow(getString(R.string.PasswordRegistration),
                                    getString(R.string.PasswordIsBeingRegistered),
                                    5000);
                        }
                    }
                });
                passwdDialog.show();
            }
        });

        addButton = findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setTitle(R.string.VehicleRegistration);
                // When every slot is taken, the dialog shows only a message with no buttons, and
                // nothing is sent.
                if(Util.getReservedNo() >= Config.NO_OF_RESERVE){
                    builder.setMessage(R.string.OnlyTwoVehicleCanBeRegistered);
                } else {
                    LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    boolean fGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    // Registration is blocked while the GPS provider is off. The confirm button
                    // opens the system location settings.
                    if(!fGPSEnabled) {
                        builder.setMessage("위치 정보 사용이 꺼져 있습니다.위치 정보 사용을 켜야 차량등록이 가능합니다.");
                        builder.setPositiveButton(R.string.AlertButtonConfirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        });
                    } else {
                        builder.setMessage(R.string.PressTheButtonOfThePhoneKey);
                        builder.setPositiveButton(R.string.AlertButtonConfirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // request scan for a module to register
                                sendMessageToService(115,0,null);
                                // The vehicle search gets 25000 ms. On timeout, progressDialogShow
                                // reports no device found and sends command 115 again, this time
                                // with arg1 1.
                                progressDialogShow(getString(R.string.VehicleRegistration),
                                        getString(R.string.LookingForModuleToBeRegistered),
                                        25000);
                            }
                        });
                    }
                }
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
        privacyButton = findViewById(R.id.PrivacyButton);
        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/policy/privacy"));
                startActivity(intent);
            }
        });
        Locale locale = Util.getLocale(this);
        // Locale.equals matches only a locale equal to Locale.KOREAN, which is the language alone
        // with no country. Any other value gets the smaller button text.
        if(locale.equals(Locale.KOREAN)) {
            passwdButton.setTextSize(24.0f);
            addButton.setTextSize(24.0f);
        } else {
            passwdButton.setTextSize(20.0f);
            addButton.setTextSize(20.0f);
        }

        registerStateTextView = findViewById(R.id.registerStateTextView);
        for(int i=0;i<Config.NO_OF_RESERVE;i++) {
            registerTextViews[i] = findViewById(registerTextViewIds[i]);
            registerDeleteButtons[i] = findViewById(registerDeleteButtonIds[i]);
            registerDeleteButtons[i].setOnClickListener(deleteAction);
            registerCheckBoxes[i] = findViewById(registerCheckBoxesIds[i]);
            registerCheckBoxes[i].setOnCheckedChangeListener(checkedChangeListener);
        }

        effectCheckBox = findViewById(R.id.effectCheckBox);
        effectCheckBox.setChecked(Config.fSoundEffect);
        effectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean nowChecked) {
                Config.fSoundEffect = nowChecked;
                Util.saveState();
            }
        });

        versionTextView = findViewById(R.id.versionTextView);
        // Left empty if the package info cannot be read, so the label then shows nothing.
        String versionStr = "";
        PackageManager packageManager = getPackageManager();
        if (packageManager != null) {
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                versionStr += "Version: "+packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        versionTextView.setText(versionStr);
    }

    /**
     * Opens a non-cancelable progress dialog, stores it as the pending request, and schedules a
     * timeout after delay milliseconds. The timeout picks its failure code from the title:
     * password gives 206, vehicle gives 205 and remote control gives 208. It then reports that
     * failure through updateStatus, which dismisses the dialog and shows the failure alert.
     */
    private void progressDialogShow(final String title, String message, final int delay) {
        progressDialog = new ProgressDialog(SettingsActivity.this);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The dialog is captured here because progressDialog may later be cleared by a reply or
        // replaced by another request. The timeout compares against this copy so it acts only on
        // its own dialog.
        final ProgressDialog finalProgressDialog = progressDialog;

        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.d("[SettingsActivity]: progressDialogShow time out ...  title: "+title);
                // treat the request as failed if the same dialog is still showing
                if(progressDialog != null && finalProgressDialog.equals(progressDialog)) {
                    // The title string is the only link back to the request type, so titles passed
                    // to progressDialogShow must match one of these resource strings exactly.
                    if(title.equals(getString(R.string.PasswordRegistration))) {
                        Logger.d("[SettingsActivity]: progressDialogShow time out ...  run update status passwd");
                        updateStatus(206,
                                1,null);
                    } else if(title.equals(getString(R.string.VehicleRegistration))) {
                        Logger.d("[SettingsActivity]: progressDialogShow time out ...  run update status vihicle");
                        updateStatus(205,
                                1,null);
                        // After a vehicle search times out, command 115 is sent with arg1 set to
                        // 1, where the request that started the search used 0.
                        sendMessageToService(115,1,null);

                    } else if(title.equals(getString(R.string.RemoconRegistration))) {
                        Logger.d("[SettingsActivity]: progressDialogShow time out ...  run update status remocon");
                        updateStatus(208,
                                1,null);
                    } else {
                        Logger.d("[SettingsActivity]: progressDialogShow time out ...  unknown title");
                    }
                }
            }
        },delay);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d("[SettingsActivity]: onResume");
        // The activity binds on every resume and unbinds on every pause. This keeps the binding
        // and the reply-Messenger registration limited to while the screen is in the foreground.
        doBindService();
        updateUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d("[SettingsActivity] onPause");
        doUnbindService();
        Util.saveState();
    }

    private void updateUi() {
        if(Config.passwdStr == null || Config.passwdStr.length() == 0) {
            passwdCurrentTextView.setText(R.string.PasswordRegistrationThereIsNoRegistered);
        } else {
            // Only the first two characters are shown, followed by a fixed "* *", so this branch
            // needs a password of at least two characters.
            passwdCurrentTextView.setText(getString(R.string.RegisteredPassword)+" "
                    +Config.passwdStr.substring(0,1)+" "
                    +Config.passwdStr.substring(1,2)+" "
                    +"* *");
        }
        // The password can be changed only while Config.isEasyCarConnected is set. Command 201 in
        // updateStatus calls this method again to refresh that state.
        if(Config.isEasyCarConnected) {
            passwdContentsTextView.setText(R.string.IfaBeepSoundsInTheCarAfter);
            passwdButton.setEnabled(true);
        } else {
            passwdContentsTextView.setText(R.string.PleaseBeRegistrationAfterConnecting);
            passwdButton.setEnabled(false);
        }

        // Filled slots are assumed to be packed from index 0. With two registrations, rows 0 and 1
        // are shown and row 2 is hidden.
        int reservedNo = Util.getReservedNo();
        if(reservedNo == 0) {
            registerStateTextView.setText(R.string.VehicleRegistrationThereIsNoRegistered);
        } else {
            registerStateTextView.setText(reservedNo+" "+getString(R.string.VehicleIsRegistered));
        }

        for(int i=0;i<Config.NO_OF_RESERVE;i++) {
            if(i < reservedNo) {
                registerTextViews[i].setVisibility(View.VISIBLE);
                registerDeleteButtons[i].setVisibility(View.VISIBLE);
                registerTextViews[i].setText(Config.reservedName[i]);
                registerCheckBoxes[i].setVisibility(View.VISIBLE);
                // setChecked fires checkedChangeListener whenever the box differs from the stored
                // flag. That listener saves state again and, for a box turning unchecked, sends
                // command 118.
                registerCheckBoxes[i].setChecked(Config.reservedChecked[i]);
            } else {
                registerTextViews[i].setVisibility(View.INVISIBLE);
                registerDeleteButtons[i].setVisibility(View.INVISIBLE);
                registerCheckBoxes[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mMessengerToService = new Messenger (service);
            try {
                // The first message has what 1 and carries this activity's Messenger as replyTo,
                // so the service has somewhere to send replies. The second has what 3 and carries
                // this object's hashCode in arg1.
                Message msg = Message.obtain(null,1);
                msg.replyTo = mMessengerFromService;
                mMessengerToService.send(msg);
                msg = Message.obtain(null,3,hashCode(),0);
                mMessengerToService.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the outgoing Messenger is cleared here. mIsBound stays true, so doUnbindService
            // still unbinds later.
            mMessengerToService = null;
        }
    };

    protected void doBindService() {
        // Establish a connection with the service.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            bindService(new Intent(SettingsActivity.this,
                    BleOService.class), mConnection, Context.BIND_AUTO_CREATE );
        } else {
            bindService(new Intent(SettingsActivity.this,
                    BleOService.class), mConnection, Context.BIND_AUTO_CREATE );
        }
        mIsBound = true;
    }

    protected void doUnbindService() {
        // Message what 2 with the same replyTo is sent before unbinding. It is skipped when the
        // service never connected.
        if (mIsBound) {
            // If we have received the service, and hence registered with it,
            // then now is the time to unregister.
            if (mMessengerToService != null) {
                try {
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = mMessengerFromService;
                    mMessengerToService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                    e.printStackTrace();
                }
            }
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    /**
     * Every command goes out as a what 8 message. The command number goes in arg1, the caller's
     * arg1 in arg2, and the payload in obj. Nothing is sent, and no error is raised, while the
     * service is not connected.
     */
    protected void sendMessageToService(int what, int arg1, Object object) {
        if(mMessengerToService != null) {
            try {
                Message message = Message.obtain(null, 8, what, arg1, object);
                mMessengerToService.send(message);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service
                // has crashed
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when a request was pending. Callers use this so each request shows at most
     * one result alert.
     */
    private boolean dismissProgressDialog() {
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
            return true;
        }
        return false;
    }

    /**
     * Handles a result with command codes 206 (password), 205 (vehicle), 208 (remote control) and
     * 201 (connection), where sub 0 means success and 1 failure. The three registration results
     * show an alert only if their progress dialog was still open. A reply that arrives after its
     * timeout has already reported failure is ignored. Any other sub value shows the alert with
     * just its title.
     */
    private void updateStatus(int command, int sub, Object object ) {
        Logger.d("[SettingsActivity] updateStatus command:"+command);
        switch (command) {
            case 206:
            {
                // password registration result
                if(dismissProgressDialog()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setTitle(getString(R.string.PasswordRegistration));
                    switch (sub) {
                        case 0: {
                            // Config takes the password only on success. A failed or timed-out
                            // request leaves the previously stored password in place.
                            Config.passwdStr = passwdStr;
                            Util.saveState();
                            updateUi();
                            builder.setMessage(R.string.PasswordIsSuccessfullyRegistered);
                            builder.setPositiveButton(getString(R.string.AlertButtonConfirm),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    });
                            break;
                        }
                        case 1: {
                            builder.setMessage(R.string.FailedToRegisterPassword);
                            builder.setPositiveButton(getString(R.string.AlertButtonConfirm),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    });
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
                break;
            }
            case 205:
            {
                // vehicle registration result
                if(dismissProgressDialog()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setTitle(getString(R.string.VehicleRegistration));
                    switch (sub) {
                        case 0:
                        {
                            // On success the obj payload is the module's MAC address as a String.
                            String macStr = (String) object;
                            final EditText edittext = new EditText(SettingsActivity.this);
                            edittext.setSingleLine(true);
                            builder.setView(edittext);
                            builder.setMessage(R.string.PleaseEnterTheVehicleNickname);
                            builder.setCancelable(false);
                            // The new module becomes the only checked one, since every existing
                            // flag is cleared before it is added.
                            for(int i=0;i<Config.NO_OF_RESERVE;i++) {
                                Config.reservedChecked[i] = false;
                            }
                            // The module is stored and saved with the default name right away, so
                            // it stays registered even before a nickname is entered. The dialog
                            // cannot be cancelled, so the user must confirm a name.
                            Util.addModule(macStr, getString(R.string.Vehicle));
                            Util.saveState();
                            builder.setPositiveButton(getString(R.string.AlertButtonConfirm),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            String nickNameStr = edittext.getText().toString();
                                            Logger.d("[Settings] nickName: " + nickNameStr + ",mac:" + macStr);
                                            // An empty nickname falls back to the same default
                                            // name used when the module was added.
                                            if (nickNameStr.length() == 0) {
                                                nickNameStr = getString(R.string.Vehicle);
                                            }
                                            Util.updateModule(macStr, nickNameStr);
                                            Util.saveState();
                                            updateUi();
                                        }
                                    });
                            break;
                        }
                        case 1:
                        {
                            builder.setMessage(R.string.NoNewDeviceFound);
                            builder.setPositiveButton(getString(R.string.AlertButtonConfirm),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    });
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
                break;
            }
            case 208:
            {
                // remote control registration result
                if(dismissProgressDialog()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setTitle(getString(R.string.RemoconRegistration));
                    switch (sub) {
                        case 0: {
                            updateUi();
                            builder.setMessage(R.string.RemoconIsSuccessfullyRegistered);
                            builder.setPositiveButton(getString(R.string.AlertButtonConfirm),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    });
                            break;
                        }
                        case 1: {
                            builder.setMessage(R.string.FailedToRegisterRemocon);
                            builder.setPositiveButton(getString(R.string.AlertButtonConfirm),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    });
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
                break;
            }
            case 201:
            {
                // connection state changed
                Logger.d("[SettingsActivity] connect command sub:"+sub);
                switch (sub) {
                    case 1: {
                        // The screen refreshes only when the password button's enabled state
                        // disagrees with sub. That means sub 1 while the button is disabled, or
                        // any other sub while it is enabled.
                        if(!passwdButton.isEnabled()) {
                            updateUi();
                        }
                        break;
                    }
                    default: {
                        if(passwdButton.isEnabled()) {
                            updateUi();
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Runs on the thread that creates the activity, so updateStatus touches views on that thread.
     * Message what 4 carries a result as arg1 (command), arg2 (sub) and obj (payload). Messages 3
     * and 7 are only logged.
     */
    class HandlerFromService extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    Logger.d("in Settings Activity");
                    break;
                case 4:
                    updateStatus(msg.arg1,msg.arg2,msg.obj);
                    break;
                case 7:
                    String statusStr = (String) msg.obj;
                    Logger.d("[Settings] statusStr:"+statusStr);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
