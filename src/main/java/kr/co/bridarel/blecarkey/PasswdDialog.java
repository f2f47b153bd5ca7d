/*
 * Shows a password entry dialog whose outcome the caller reads after dismissal from needSave and
 * getPasswdString. Confirm sets needSave and closes only when the text is exactly PASSWD_LENGTH
 * characters long; otherwise a toast is shown and the dialog stays open. Cancel and the auto-close
 * timer posted in onCreate both dismiss without setting needSave, and stopTimer removes the
 * pending auto-close.
 */
package kr.co.bridarel.blecarkey;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Asks for a 4-digit password. needSave is set when the user confirms one; a dialog left open for
 * AUTO_CLOSE_TIME closes itself unsaved.
 */
public class PasswdDialog extends Dialog {
    public static final int PASSWD_LENGTH = 4;
    public static final long AUTO_CLOSE_TIME = 60000L;

    /**
     * Never reset to false, so a reused instance keeps true after one confirm.
     */
    public boolean needSave = false;
    private EditText passwdEditText;
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    private final Runnable autoClose = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public PasswdDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_passwd);
        passwdEditText = findViewById(R.id.passwdEditText);
        findViewById(R.id.confirmButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the length is compared; for example "12" shows the toast, while any four
                // characters pass.
                if (getPasswdString().length() == PASSWD_LENGTH) {
                    needSave = true;
                    dismiss();
                } else {
                    Toast.makeText(getContext(), R.string.PasswordMustBeFourDigits,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // onCreate runs only on the first show, so showing the same dialog again does not restart
        // the timer.
        timerHandler.postDelayed(autoClose, AUTO_CLOSE_TIME);
    }

    public String getPasswdString() {
        // passwdEditText is assigned in onCreate, so this only works after the dialog has been
        // shown once.
        return passwdEditText.getText().toString();
    }

    public void stopTimer() {
        timerHandler.removeCallbacks(autoClose);
    }
}
