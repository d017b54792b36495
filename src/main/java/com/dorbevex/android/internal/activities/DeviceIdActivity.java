/*
 * Shows the device ID in a full-screen layout built in code and lets the user register it with the
 * server, copy it to the clipboard, or leave by relaunching the app. The registration token comes
 * from the user-info part of the URI that launched the activity and is kept across recreation
 * through the saved instance state. Tapping the register button starts a RegisterTask on a
 * background thread, which calls the hub's RequestManager once the SDK component is initialised.
 * The response goes back to the UI thread, where processRegistrationResponse writes a success or
 * error message into resultText. A cancelable progress dialog stays up for the length of the
 * request, and cancelling it cancels the task.
 */
package com.dorbevex.android.internal.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.norlenor.internal.FaInternalComponent;
import com.norlenor.internal.NorleNorInternal;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.network.RequestManager;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("setText")
public class DeviceIdActivity extends Activity implements DialogInterface.OnCancelListener {

    private static String KEY_TOKEN = "token";
    /**
     * Null only if reading the launch URI throws; it is empty when the URI or its user info is
     * missing, and the register button rejects both cases through TextUtils.isEmpty.
     */
    private String token;
    private ProgressDialog progressDialog;
    private RegisterTask registerTask;
    private TextView resultText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout mLinearLayout = new LinearLayout(this);
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mLinearLayout.setPadding(50, 50, 50, 50);
        mLinearLayout.setGravity(Gravity.CENTER);
        resultText = new TextView(this);
        resultText.setTextSize(18);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 100, 0, 100);
        resultText.setLayoutParams(lp);
        resultText.setGravity(Gravity.CENTER);
        final TextView textView = new TextView(this);
        textView.setTextSize(24);
        textView.setTextColor(Color.parseColor("#f05841"));
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 100, 0, 100);
        textView.setLayoutParams(lp);
        textView.setGravity(Gravity.CENTER);
        // Selectable so the user can also copy the ID by hand, besides the clipboard button.
        textView.setText("Device ID : \n\n\n " + Configuration.getDeviceId());
        textView.setTextIsSelectable(true);

        // The registration token is carried in the user-info part of the launch URI
        try {
            Uri uri = getIntent().getData();
            if (uri == null) {
                token = "";
            } else {
                String userInfo = uri.getUserInfo();
                if (userInfo != null) {
                    // Keeps the part before any "@": user info "abc" gives "abc", and "abc@x" also
                    // gives "abc".
                    token = userInfo.split("@")[0];
                } else {
                    token = "";
                }
            }
        } catch (Exception e) {

        }

        final Button button = new Button(this);
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 100, 0, 100);
        button.setTextSize(20);
        button.setText("Register my device Id");
        button.setLayoutParams(lp);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty token means the activity was not opened through a URI with user info,
                // so nothing can be registered.
                if (TextUtils.isEmpty(token)) {
                    Toast.makeText(DeviceIdActivity.this, "Unknown error occurred", Toast.LENGTH_LONG).show();
                } else {
                    progressDialog = ProgressDialog.show(DeviceIdActivity.this, "Device registration", " Waiting", true);
                    // Made cancelable so a back press during the request reaches onCancel and
                    // stops the task.
                    progressDialog.setCancelable(true);
                    progressDialog.setOnCancelListener(DeviceIdActivity.this);
                    registerTask = new RegisterTask();
                    registerTask.execute(token);
                }
            }
        });

        Button sendAsMail = new Button(this);
        sendAsMail.setTextSize(20);
        sendAsMail.setText("Copy in clipboard");
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 100, 0, 100);
        sendAsMail.setLayoutParams(lp);

        sendAsMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // The device ID is used as both the clip label and the clip text.
                    ClipData clip = ClipData.newPlainText(Configuration.getDeviceId(), Configuration.getDeviceId());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(v.getContext(), "Device Id copied", Toast.LENGTH_SHORT).show();
                }
            }
        });

        final Button dismiss = new Button(this);
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 100, 0, 100);
        dismiss.setTextSize(20);
        dismiss.setText("Dismiss");
        dismiss.setLayoutParams(lp);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts the host app from its launcher activity; the flags clear the current
                // task so this screen is not left on the back stack. If the package has no launch
                // intent, nothing happens.
                Intent i = v.getContext().getPackageManager().
                        getLaunchIntentForPackage(v.getContext().getPackageName());
                if (i != null) {
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    v.getContext().startActivity(i);
                }
            }
        });
        mLinearLayout.addView(resultText);
        mLinearLayout.addView(textView);
        mLinearLayout.addView(button);
        mLinearLayout.addView(sendAsMail);
        mLinearLayout.addView(dismiss);


        setContentView(mLinearLayout);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Interrupts the running request; AsyncTask then skips onPostExecute, so the result
        // message is not shown.
        registerTask.cancel(true);
    }

    private class RegisterTask extends AsyncTask<String, String, JSONObject> implements FaInternalComponent {

        private RequestManager requestManager;


        @Override
        public void init(@NonNull Hub hub) {
            // Stores the RequestManager that doInBackground uses; doInBackground reaches it only
            // after componentInit returns true.
            this.requestManager = hub.getRequestManager();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject res = null;
            // If the SDK is not initialised the task returns null, which onPostExecute shows as
            // the connection error message.
            if (!NorleNorInternal.componentInit(this)) {
                Log.d(getClass().getName(), "NorleNor SDK not initialized...");
            } else {
                res = requestManager.registerDevice(params[0]);
            }
            return res;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            if (response != null) {
                processRegistrationResponse(response);
            } else {
                resultText.setTextColor(Color.RED);
                resultText.setText("Could not connect to the server to register the device. " +
                        "Check your connection and the status initialization of NorleNor SDK.");
            }
            progressDialog.dismiss();
        }
    }

    private void processRegistrationResponse(JSONObject json) {
        // A missing or non-boolean "success" counts as failure.
        boolean succes = json.optBoolean("success", false);

        if (succes) {
            try {
                // Expects result.device.name; if any level is missing, the success message is
                // still shown, just without a name.
                JSONObject result = json.getJSONObject("result");
                JSONObject device = result.getJSONObject("device");
                String name = device.getString("name");
                resultText.setText("Your device is successfully registered under the name: \n\n " + name);
            } catch (JSONException e) {
                e.printStackTrace();
                resultText.setText("Your device is successfully registered !");
            }
        } else {
            resultText.setTextColor(Color.RED);
            // A missing errorId reads as 0. Code 3 shows the server message alone; every other
            // code adds a generic prefix before it.
            int errorId = json.optInt("errorId", 0);
            if (errorId == 3) {
                resultText.setText(json.optString("error_message"));
            } else {
                resultText.setText(" An error occurred when registering your device id :" + json.optString("error_message"));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(KEY_TOKEN, token);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Replaces the token read from the URI in onCreate, which runs earlier, with the value
        // saved before recreation.
        token = savedInstanceState.getString(KEY_TOKEN);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        if (registerTask != null) {
            // Cancels without interrupting, so a request already sent may finish, but its result
            // is not delivered to the destroyed UI.
            registerTask.cancel(false);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }



}
