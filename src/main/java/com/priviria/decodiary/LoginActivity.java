/*
 * Drives a number pad that fills input one digit at a time, checks the PIN once it reaches
 * Utils.PASSWORD_LENGTH, and can also listen for a fingerprint. The mode read in onCreate decides
 * what a full PIN or a recognised fingerprint does: unlock, confirm a new PIN, or return RESULT_OK
 * for the fingerprint check. The fingerprint listener is cancelled in onDestroy through the
 * CancellationSignal kept here.
 */
package com.priviria.decodiary;

import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.priviria.utils.Utils;

/**
 * Lock screen and PIN set-up. "btn_mode" 2 unlocks with the PIN in "password" (or a fingerprint
 * when LOGIN_FINGERPRINT is on), 1 asks for a new PIN twice and returns it as "resultPassword",
 * 7 checks that a fingerprint is recognised before the fingerprint lock is turned on.
 */
public class LoginActivity extends BaseActivity {

    /**
     * A missing btn_mode extra means 2, the lock screen.
     */
    private int btnMode;
    private String password;
    /** mode 1: the PIN typed first, to be typed again */
    private String firstPin;
    /**
     * Digits typed so far; it is emptied before each check, so the next try starts from nothing.
     */
    private final StringBuilder input = new StringBuilder();
    private TextView title, message;
    private ImageView[] dots;
    private CancellationSignal cancelSignal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        btnMode = getIntent().getIntExtra("btn_mode", 2);
        password = getIntent().getStringExtra("password");

        title = findViewById(R.id.login_title);
        message = findViewById(R.id.login_message);
        dots = new ImageView[]{findViewById(R.id.login_dot_1), findViewById(R.id.login_dot_2),
                findViewById(R.id.login_dot_3), findViewById(R.id.login_dot_4)};

        // Mode 7 has no pad or dots, so only the fingerprint or Back can end it.
        if (btnMode == 7) {
            title.setText(getString(R.string.login_06));
            findViewById(R.id.login_dots).setVisibility(View.GONE);
            findViewById(R.id.login_pad).setVisibility(View.GONE);
            startFingerprint();
        } else if (btnMode == 1) {
            title.setText(getString(R.string.login_01));
        } else {
            title.setText(getString(R.string.login_03));
            // The lock screen offers the fingerprint only when the user turned it on; the pad
            // works either way.
            if (Utils.pref.getBoolean("LOGIN_FINGERPRINT", false)) startFingerprint();
        }
        backPressedCallback();
    }

    /**
     * Called from the pad buttons, where each digit button carries its digit as its tag. Delete on
     * an empty input does nothing, and digits past the PIN length are ignored.
     */
    public void loginNumberClick(View v) {
        if (v.getId() == R.id.login_delete) {
            if (input.length() > 0) input.deleteCharAt(input.length() - 1);
        } else if (input.length() < Utils.PASSWORD_LENGTH) {
            input.append(v.getTag().toString());
        }
        showDots();
        if (input.length() == Utils.PASSWORD_LENGTH) {
            // The input is cleared before the check and the dots are redrawn after it, so a wrong
            // PIN leaves an empty row for the next try.
            String pin = input.toString();
            input.setLength(0);
            checkPin(pin);
            showDots();
        }
    }

    private void checkPin(String pin) {
        // Mode 1 needs the same PIN twice: the first is kept in firstPin, a matching second is
        // returned, and a mismatch drops firstPin and starts over.
        if (btnMode == 1) {
            if (firstPin == null) {
                firstPin = pin;
                title.setText(getString(R.string.login_02));
                message.setText("");
            } else if (firstPin.equals(pin)) {
                setResult(RESULT_OK, new Intent().putExtra("resultPassword", pin));
                nFinish();
            } else {
                firstPin = null;
                title.setText(getString(R.string.login_01));
                message.setText(getString(R.string.login_05));
            }
        } else if (pin.equals(password)) {
            unlock();
        } else {
            message.setText(getString(R.string.login_04));
        }
    }

    private void showDots() {
        // Dot i lights when at least i+1 digits are typed; for example, two digits light the first
        // two dots.
        for (int i = 0; i < dots.length; i++) {
            dots[i].setSelected(i < input.length());
        }
    }

    /** The screens below must not lock again when they resume after this one. */
    private void unlock() {
        Utils.lockState = false;
        Utils.lockState2 = false;
        nFinish();
    }

    private void startFingerprint() {
        FingerprintManager manager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        // Without a sensor or an enrolled finger, mode 7 shows a message and closes without
        // RESULT_OK, so the caller does not turn the fingerprint lock on; the other modes just
        // keep the pad.
        if (manager == null || !manager.isHardwareDetected() || !manager.hasEnrolledFingerprints()) {
            if (btnMode == 7) {
                Utils.showToast(this, getString(R.string.login_08));
                nFinish();
            }
            return;
        }
        // The icon shows only when listening actually starts.
        findViewById(R.id.login_fingerprint).setVisibility(View.VISIBLE);
        cancelSignal = new CancellationSignal();
        // No crypto object is passed, so success only means that an enrolled finger matched.
        manager.authenticate(null, cancelSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                if (btnMode == 7) {
                    setResult(RESULT_OK);
                    nFinish();
                } else {
                    unlock();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                // A finger that is not recognised leaves the sensor listening and only shows a
                // message.
                message.setText(getString(R.string.login_07));
            }
        }, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the sensor from listening after the screen closes; cancelSignal is null when the
        // fingerprint was never started.
        if (cancelSignal != null) cancelSignal.cancel();
    }

    private void nFinish() {
        finish();
        // Closes with the fade-out animation and no enter animation.
        overridePendingTransition(0, R.anim.n_fade_out);
    }

    /** Back leaves the lock screen only by closing the app; the other modes are cancelled. */
    private void backPressedCallback() {
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (btnMode == 2) {
                    // finishAffinity closes this screen and the ones under it in the task, so Back
                    // cannot reach the locked content.
                    finishAffinity();
                } else {
                    nFinish();
                }
            }
        });
    }
}
