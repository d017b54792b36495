/*
 * Connects FingerprintManager to the dialog's icon, status text and buttons. authenticateMe starts
 * a listen with a fresh CancellationSignal, and the system then calls the overridden
 * AuthenticationCallback methods. These update the views and, after short delays, report success,
 * failure or fallback through Callback. Every error, help message or failed match goes through
 * showError, which uses up one of three attempts and requests fallback when none remain.
 * nStrikesCounter is static and shared by all instances; the dialog resets it.
 */
package com.ca.mpn_android_lib.fingerprint;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ca.mpn_android_lib.R;

public class FingerPrintAuthHandler extends FingerprintManager.AuthenticationCallback {

    /**
     * Delay before an error outcome is reported, and how long a warning shows before the hint text
     * returns.
     */
    private static final long ERROR_TIMEOUT_MILLIS = 1600;
    /**
     * Lets the success icon and text show before the success callback runs.
     */
    private static final long SUCCESS_DELAY_MILLIS = 1300;

    private final FingerprintManager mFingerprintManager;
    private final ImageView mIcon;
    private final TextView mErrorTextView;
    private Callback mCallback;
    private CancellationSignal mCancellationSignal;
    private String fingerprintStatus;
    private String fingerPrintAuthFail,fingerPrintAuthSuccess;
    private Button enter_pin_button;
    private Button cancel_dialog_button;
    /**
     * Counts down in showError: the first two calls show a warning, and the third reaches 0 and
     * triggers fallback. It is never reset, so each handler allows three such events in total.
     */
    private int attempt=3;
    private  String pintoAuthenticateText;

    /**
     * Set when listening was cancelled by this handler itself.
     */
    private boolean mSelfCancelled;

    /**
     * Constructor for {@link FingerPrintAuthHandler}.
     */
    public FingerPrintAuthHandler(FingerprintManager fingerprintManager,Button enterPin,Button cancel,
                                  ImageView icon, TextView errorTextView, Callback callback, String fingerPrintAuthFail, String fingerPrintAuthSuccess,String pinToAuthenticate) {
        mFingerprintManager = fingerprintManager;
        enter_pin_button=enterPin;
        cancel_dialog_button=cancel;
        mIcon = icon;
        mErrorTextView = errorTextView;
        // Captures the hint already shown so mResetErrorTextRunnable can restore it after each
        // warning.
        fingerprintStatus= mErrorTextView.getText().toString();
        mCallback = callback;
        this.fingerPrintAuthFail=fingerPrintAuthFail;
        this.fingerPrintAuthSuccess=fingerPrintAuthSuccess;
        this.pintoAuthenticateText = pinToAuthenticate;
    }


    /**
     * Start listening for authentication events.
     */
    public void authenticateMe(FingerprintManager.CryptoObject cryptoObject) {
        // A cancelled CancellationSignal cannot be reused, so every listen gets a new one and
        // clears the self-cancel flag.
        mCancellationSignal = new CancellationSignal();
        mSelfCancelled = false;

            try {
                // authenticate throws SecurityException without the fingerprint permission; that
                // is reported as a failure with the exception message.
                mFingerprintManager.authenticate(cryptoObject, mCancellationSignal, 0, this, null);
                mIcon.setImageResource(R.mipmap.ic_action_fingerprint);
            }
            catch(SecurityException e) {
                if (mCallback != null) {
                    mCallback.onAuthenticationFailure(e.getMessage());
                }
            }


    }

    /**
     * Stop listening for authentication events.
     */
    public void stopListening() {
        // Nulling the signal makes repeated calls no-ops, so the dialog and showError may both
        // stop listening.
        if (mCancellationSignal != null) {
            mSelfCancelled = true;
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errString) {
        super.onAuthenticationError(errMsgId, errString);
        // Only errors the system raises by itself are shown and reported; after stopListening the
        // cancellation error is skipped.
        if (!mSelfCancelled) {
            showError(errString);
            // Reports failure after ERROR_TIMEOUT_MILLIS so the error stays visible before the
            // dialog closes.
            mIcon.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mCallback != null) {
                            nStrikesCounter++;
                            mCallback.onAuthenticationFailure(errString.toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }, ERROR_TIMEOUT_MILLIS);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        super.onAuthenticationHelp(helpMsgId, helpString);
        // Help messages also go through showError and so use up an attempt.
        showError(helpString);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        // Disabled so the user cannot cancel during the success delay.
        cancel_dialog_button.setEnabled(false);
        // Drops any pending hint reset so it cannot overwrite the success text.
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        mIcon.setImageResource(R.mipmap.ic_fingerprint_success);
        mErrorTextView.setTextColor(
                mErrorTextView.getResources().getColor(R.color.success_color, null));
        if (fingerPrintAuthSuccess!=null && !fingerPrintAuthSuccess.isEmpty()){
            mErrorTextView.setText(fingerPrintAuthSuccess);

        }
        else{
            mErrorTextView.setText(
                    mErrorTextView.getResources().getString(R.string.fingerPrintAuthSuccess));

        }

        mIcon.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mCallback != null) {
                        nStrikesCounter++;
                        mCallback.onAuthenticationSuccess();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, SUCCESS_DELAY_MILLIS);

    }

    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
        // Both branches count a strike; only the message differs between the custom and default
        // text.
        if (fingerPrintAuthFail!=null && !fingerPrintAuthFail.isEmpty()){
            nStrikesCounter++;
            showError(fingerPrintAuthFail);
        }
        else{
            nStrikesCounter++;
            showError(mErrorTextView.getResources().getString(R.string.fingerPrintAuthFail));

        }

    }

    /**
     * Static, so strikes from every handler instance add to one value until the dialog sets it
     * back to 0.
     */
    public static int nStrikesCounter=0;
    private void showError(CharSequence error) {
        // Example: at attempt 1 this makes 0, stops listening and schedules fallback after 1600 ms
        // instead of a text reset.
        attempt--;
        mIcon.setImageResource(R.mipmap.ic_fingerprint_error);
        mErrorTextView.setText(error);
        mErrorTextView.setTextColor(
                mErrorTextView.getResources().getColor(R.color.warning_color, null));
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        if(attempt == 0){
            stopListening();
            mErrorTextView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mCallback != null) {
                            mCallback.onAuthenticationFallback();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }, ERROR_TIMEOUT_MILLIS);
        }else {
            // The PIN button appears on the first problem and its text is set only once.
            if(enter_pin_button.getVisibility()!=View.VISIBLE) {
                enter_pin_button.setVisibility(View.VISIBLE);
                if(pintoAuthenticateText!=null && !pintoAuthenticateText.isEmpty()) {
                    enter_pin_button.setText(pintoAuthenticateText);
                }
                else{
                    enter_pin_button.setText(mErrorTextView.getResources().getString(R.string.userpin_dialog_message));
                }
            }
            // The removeCallbacks above ensures only the latest warning's reset is pending.
            mErrorTextView.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT_MILLIS);
        }
    }

    /**
     * Restores the hint colour, the original status text and the default icon.
     */
    private Runnable mResetErrorTextRunnable = new Runnable() {
        @Override
        public void run() {
            mErrorTextView.setTextColor(
                    mErrorTextView.getResources().getColor(R.color.hint_color, null));
            mErrorTextView.setText(fingerprintStatus);
            mIcon.setImageResource(R.mipmap.ic_action_fingerprint);
        }
    };

    /**
     * Implemented by the dialog; each method is called on a delayed post after the view updates.
     */
    public interface Callback {
        void onAuthenticationSuccess();
        void onAuthenticationFailure(String errorMessage);
        void onAuthenticationFallback();
    }
}
