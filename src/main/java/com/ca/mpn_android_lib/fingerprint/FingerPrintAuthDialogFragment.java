/*
 * Shows a fingerprint prompt dialog and, after a matched fingerprint, either completes a
 * transaction authentication or generates an OTP, depending on the callback it was given. The
 * caller picks one initAuthenticationDialog overload and any text setters before the dialog shows.
 * onCreateView builds the view and creates a FingerPrintAuthHandler and a decryption CryptoObject.
 * onResume starts listening and onPause stops it. The handler reports back through the Callback
 * methods here. Success decrypts a value with the fingerprint-unlocked cipher and passes it on.
 * Failure and fallback reset the shared strike counter, record PIN fallback for a transaction if
 * there is one, dismiss the dialog and notify the caller's callback.
 */
package com.ca.mpn_android_lib.fingerprint;

import android.app.DialogFragment;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ca.mobile3ds.AuthenticationHandler;
import com.ca.mobile3ds.authentication.biometric.fingerprint.CipherUtil;
import com.ca.mobile3ds.authentication.biometric.fingerprint.CryptoUtil;
import com.ca.mobile3ds.beans.AccountDetails;
import com.ca.mobile3ds.beans.OTPResponse;
import com.ca.mobile3ds.beans.TransactionDetailsResponse;
import com.ca.mobile3ds.util.Mobile3DSException;
import com.ca.mobile3ds.util.TransAuthMethod;
import com.ca.mobile3ds.util.TransAuthMethod.TransAuthEnum;
import com.ca.mpn_android_lib.R;
import com.ca.mpn_android_lib.utils.AuthenticationDelegator;

import java.util.HashMap;

import javax.crypto.Cipher;

public class FingerPrintAuthDialogFragment extends DialogFragment implements FingerPrintAuthHandler.Callback {
    /**
     * Its runtime type picks the success path: an AuthenticateTransactionCallback takes the
     * transaction path, and any other callback is cast to GenerateOTPCallback for OTP generation.
     */
    private FingerPrintAuthenticationCallback mFingerPrintAuthenticationCallback;
    /**
     * Set only by the overloads that take AccountDetails and used only on the OTP path.
     */
    private AccountDetails mAccountDetails;
    /**
     * Non-null only after a transaction overload; when set, cancel-to-PIN, failure and fallback
     * record the PIN fallback method under its transaction id.
     */
    private TransactionDetailsResponse mTransactionDetailsResponse;
    private FingerPrintAuthHandler mFingerPrintAuthHandler;
    private Button enter_pin_view_button;
    private Button mCancelButton;
    /**
     * Replaced in onCreateView when a decryption cipher is obtained, so a value passed to an init
     * overload is used only if that step throws.
     */
    private FingerprintManager.CryptoObject mCryptoObject;
    private FingerprintManager mFingerPrintManager;
    private TextView dialog_title_view;
    private TextView dialog_message_view;
    private ImageView finger_print_icon_view;
    private TextView finger_print_status_view;
    /**
     * Assigned in onCreateView, so the listeners and callbacks that use it rely on the view having
     * been created.
     */
    private TransAuthMethod authMethod = null;
    /**
     * Each of these texts falls back to a string resource when it is null or empty.
     */
    private String fingerPrintTitle, fingerPrintMessage, touchSensorText, buttonText, fingerPrintAuthFail, fingerPrintAuthSuccess;
    private String pintoAuthenticateText;
    /**
     * When non-empty, sent to OTP generation under the key "signing_data"; otherwise the
     * two-argument generateOTP is used.
     */
    private String transactionSignData;

    /**
     * Must be called before the dialog shows, because the listeners and success path dereference
     * the callback without a null check.
     */
    public void initAuthenticationDialog(FingerPrintAuthenticationCallback fingerPrintAuthenticationCallback, AccountDetails accountDetails, FingerprintManager.CryptoObject cryptoObject) {
        mFingerPrintAuthenticationCallback = fingerPrintAuthenticationCallback;
        mAccountDetails = accountDetails;
        mCryptoObject = cryptoObject;
    }

    public void initAuthenticationDialog(FingerPrintAuthenticationCallback fingerPrintAuthenticationCallback, TransactionDetailsResponse transactionDetailsResponse, FingerprintManager.CryptoObject cryptoObject) {
        mFingerPrintAuthenticationCallback = fingerPrintAuthenticationCallback;
        mTransactionDetailsResponse = transactionDetailsResponse;
        mCryptoObject = cryptoObject;
    }


    /**
     * Overloads without a CryptoObject rely on onCreateView to build one from the decryption
     * cipher.
     */
    public void initAuthenticationDialog(FingerPrintAuthenticationCallback fingerPrintAuthenticationCallback, AccountDetails accountDetails) {
        mFingerPrintAuthenticationCallback = fingerPrintAuthenticationCallback;
        mAccountDetails = accountDetails;
     }
    public void initAuthenticationDialog(FingerPrintAuthenticationCallback fingerPrintAuthenticationCallback, TransactionDetailsResponse transactionDetailsResponse) {
        mFingerPrintAuthenticationCallback = fingerPrintAuthenticationCallback;
        mTransactionDetailsResponse = transactionDetailsResponse;
    }

    public void setFingerPrintMessage(String fingerPrintMessage) {
        this.fingerPrintMessage = fingerPrintMessage;
    }

    public void setFingerPrintTitle(String fingerPrintTitle) {
        this.fingerPrintTitle = fingerPrintTitle;
    }

    public void setFingerPrintTouchSensorText(String touchSensorText) {
        this.touchSensorText = touchSensorText;
    }
    public void setFingerPrintCancelButtonText(String buttonText) {
        this.buttonText = buttonText;
    }
    public void setFingerPrintAuthenticationFailureText(String fingerPrintAuthenticationFailureText) {
        this.fingerPrintAuthFail = fingerPrintAuthenticationFailureText;
    }
    public void setFingerPrintAuthenticationSuccessText(String fingerPrintAuthenticationSuccessText) {
        this.fingerPrintAuthSuccess = fingerPrintAuthenticationSuccessText;
    }
    public void setPinAuthenticationText(String pinAuthenticationText){this.pintoAuthenticateText = pinAuthenticationText;}
    public void setTransactionSignData(String transactionSignData){this.transactionSignData=transactionSignData;}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes so the fields set by the init methods
        // and setters are not lost.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Orientation stays locked while the prompt is up; dismissDialogue sets it back to
        // unspecified.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // With back and outside taps disabled, the dialog closes only through its buttons or the
        // handler's callbacks.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        authMethod = TransAuthMethod.getInstance(getActivity().getApplicationContext());
        final View view = inflater.inflate(R.layout.safp_fingerprint_authentication_dialog_view, container, false);
        dialog_title_view = (TextView) view.findViewById(R.id.dialogue_view_title);
        // Each custom text is used only if non-null and non-empty; an empty string gets the
        // resource default, just like null.
        if (fingerPrintTitle != null && !fingerPrintTitle.isEmpty()) {
            dialog_title_view.setText(fingerPrintTitle);

        } else {
            dialog_title_view.setText(getResources().getString(R.string.fingerprint_dialog_title));

        }
        enter_pin_view_button = (Button) view.findViewById(R.id.enter_pin_prompt_button);
        mCancelButton = (Button) view.findViewById(R.id.cancel_button);
        dialog_message_view = (TextView) view.findViewById(R.id.dialogue_view_message);
        if (fingerPrintMessage != null && !fingerPrintMessage.isEmpty()) {
            dialog_message_view.setText(fingerPrintMessage);
        } else {
            dialog_message_view.setText(getResources().getString(R.string.fingerprint_dialog_message));

        }
        finger_print_icon_view = (ImageView) view.findViewById(R.id.fingerprint_icon);
        finger_print_status_view = (TextView) view.findViewById(R.id.fingerprint_status);

        if (touchSensorText != null && !touchSensorText.isEmpty()) {
            finger_print_status_view.setText(touchSensorText);
        } else {
            finger_print_status_view.setText(getResources().getString(R.string.fingerprint_hint));

        }
        if (buttonText != null && !buttonText.isEmpty()) {
            mCancelButton.setText(buttonText);
        } else {
            mCancelButton.setText(getResources().getString(R.string.CancelText));

        }

        // Stops the sensor before dismissing so no late handler callback reaches a dismissed
        // dialog, then reports fallback to the caller.
        enter_pin_view_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFingerPrintAuthHandler != null) {
                    mFingerPrintAuthHandler.stopListening();
                }

                if (mTransactionDetailsResponse != null) {
                    // The trailing 0 is passed the same way at every recording site in this class.
                    authMethod.setAuthMethodForTransaction(mTransactionDetailsResponse.getTransactionId(),TransAuthEnum.FALLBACK_PIN_AUTH_METHOD.getAuthMethod(), 0);
                }
                dismissDialogue();
                mFingerPrintAuthenticationCallback.onAuthenticationFallback();
            }
        });


        // Cancel records no auth method, unlike the PIN button, and reports cancellation rather
        // than fallback.
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFingerPrintAuthHandler != null) {
                    mFingerPrintAuthHandler.stopListening();
                }
                dismissDialogue();
                mFingerPrintAuthenticationCallback.onAuthenticationCancelled();
            }
        });


        // The handler is created before the cipher. If getCipher throws, onAuthenticationFallback
        // can still stop the handler. It runs once the view is attached, that is once the dialog
        // shows, so that the dialog can be dismissed.
        try {
            mFingerPrintManager = getActivity().getSystemService(FingerprintManager.class);
            // The handler reads the status view's current text as its reset text, so the custom or
            // default hint must be set above first.
            mFingerPrintAuthHandler = new FingerPrintAuthHandler(mFingerPrintManager, enter_pin_view_button, mCancelButton, finger_print_icon_view, finger_print_status_view, this,fingerPrintAuthFail, fingerPrintAuthSuccess,pintoAuthenticateText);
            mCryptoObject = new FingerprintManager.CryptoObject(getCipher(getActivity())) ;
        } catch (Mobile3DSException | NullPointerException exception) {
            System.out.println(exception.getMessage());
            view.post(new Runnable() {
                @Override
                public void run() {
                    onAuthenticationFallback();
                }
            });
        }

        return view;

    }


    /**
     * Only the decryption cipher is built here; onAuthenticationSuccess uses the same cipher, once
     * unlocked, to decrypt.
     */
    private Cipher getCipher(Context mContext) throws Mobile3DSException {
        // Setting up a CryptoObject throws various exceptions that need to be handled.
        return CipherUtil.getDecryptionCipher(mContext);
    }

    /**
     * Starts a new listen on every resume, pairing with onPause so the sensor is released whenever
     * the fragment leaves the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mFingerPrintAuthHandler != null) {
            mFingerPrintAuthHandler.authenticateMe(mCryptoObject);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mFingerPrintAuthHandler != null) {
            mFingerPrintAuthHandler.stopListening();
        }
    }

    /**
     * Safe to call more than once or after detach: it checks the activity and whether the dialog
     * is showing, and prints any dismiss exception so callers still go on to notify their
     * callback.
     */
    private void dismissDialogue() {
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        try {
            if (getDialog() != null && getDialog().isShowing()) {
                getDialog().dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Called by the handler after its success delay; the cipher in mCryptoObject must already be
     * unlocked by the matched fingerprint for decrypt to work.
     */
    @Override
    public void onAuthenticationSuccess() {
        if (mFingerPrintAuthenticationCallback instanceof AuthenticateTransactionCallback) {
            try {
                // The decrypted text goes to AuthenticationDelegator along with the transaction
                // details.
                String cipherText=CryptoUtil.decrypt(getActivity(), mCryptoObject.getCipher());
                authMethod.setAuthMethodForTransaction(mTransactionDetailsResponse.getTransactionId(),TransAuthEnum.BIOMETRIC_AUTH_METHOD.getAuthMethod(), 0);
                // Resets the static counter shared by all handler instances before the next prompt
                // starts.
                FingerPrintAuthHandler.nStrikesCounter=0;
                // Dismisses before delegating so the dialog is gone by the time the delegate runs.
                dismissDialogue();
                AuthenticationDelegator authenticationDelegator = new AuthenticationDelegator(getActivity(), mFingerPrintAuthenticationCallback, mTransactionDetailsResponse, cipherText);
                authenticationDelegator.delegate();
            } catch (Mobile3DSException ex) {
                ex.printStackTrace();
                // A decrypt failure turns into PIN fallback rather than a failure report.
                onAuthenticationFallback();
            }
        } else {
            // OTP path: the decrypted PIN and account details go to generateOTP, with signing data
            // added only when it was set.
            AuthenticationHandler authenticationHandler = new AuthenticationHandler(getActivity());
            OTPResponse response;
            try {
                String CipherPin = CryptoUtil.decrypt(getActivity(), mCryptoObject.getCipher());
                if(transactionSignData!=null && !transactionSignData.isEmpty()) {
                    HashMap<String,String> signingData=new HashMap<>();
                    signingData.put("signing_data",transactionSignData);
                    response = authenticationHandler.generateOTP(mAccountDetails, CipherPin, signingData);
                }
                else {
                    response = authenticationHandler.generateOTP(mAccountDetails, CipherPin);
                }
                // The dialog is dismissed only after generateOTP returns, so a throwing call skips
                // straight to fallback, which dismisses it.
                dismissDialogue();
                ((GenerateOTPCallback) mFingerPrintAuthenticationCallback).onAuthenticationSuccess(response);
            } catch (Mobile3DSException ex) {
                onAuthenticationFallback();
            }
        }
    }

    /**
     * Dismisses, stops the sensor, records PIN fallback for a transaction, resets the strike
     * counter, then forwards the handler's error text unchanged.
     */
    @Override
    public void onAuthenticationFailure(String errorMessage) {
        dismissDialogue();
        mFingerPrintAuthHandler.stopListening();
        if (mTransactionDetailsResponse != null) {
            authMethod.setAuthMethodForTransaction(mTransactionDetailsResponse.getTransactionId(),TransAuthEnum.FALLBACK_PIN_AUTH_METHOD.getAuthMethod(), 0);
        }
        FingerPrintAuthHandler.nStrikesCounter=0;
        mFingerPrintAuthenticationCallback.onAuthenticationFailure(errorMessage);
    }

    /**
     * Reached when the handler runs out of attempts, on decrypt or OTP errors, and from the post
     * scheduled when cipher setup throws; mFingerPrintAuthHandler is dereferenced here.
     */
    @Override
    public void onAuthenticationFallback() {
        dismissDialogue();
        if (mTransactionDetailsResponse != null) {
            authMethod.setAuthMethodForTransaction(mTransactionDetailsResponse.getTransactionId(),TransAuthEnum.FALLBACK_PIN_AUTH_METHOD.getAuthMethod(), 0);
        }
        FingerPrintAuthHandler.nStrikesCounter=0;
        mFingerPrintAuthHandler.stopListening();
        mFingerPrintAuthenticationCallback.onAuthenticationFallback();
    }


}
