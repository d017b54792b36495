/*
 * Runs PIN authentication for a transaction on a background thread and reports the result to a
 * callback. The constructor builds the task, and delegate() starts it. The task shows a progress
 * dialog, then chooses between auto-enrollment PIN verification and normal PIN authentication.
 * Back on the UI thread it dismisses the dialog, resets the requested screen orientation, and
 * calls success or failure.
 */
package com.ca.mpn_android_lib.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.ca.mobile3ds.AuthenticationHandler;
import com.ca.mobile3ds.beans.AuthenticationResponse;
import com.ca.mobile3ds.beans.TransactionDetailsResponse;
import com.ca.mpn_android_lib.R;
import com.ca.mpn_android_lib.fingerprint.AuthenticateTransactionCallback;
import com.ca.mpn_android_lib.fingerprint.FingerPrintAuthenticationCallback;

/**
 * Class which runs the user PIN authentication in the background
 */

public class AuthenticationDelegator {
	private LongRunningTask longRunningTask;

	/**
	 * Constructor for the class
	 */
	public AuthenticationDelegator(Context actContext, FingerPrintAuthenticationCallback
			authenticationCallback, TransactionDetailsResponse transactionDetails,
			String userPin) {
		// The task is built here, so the progress dialog is created from this context before
		// delegate() runs.
		longRunningTask = new LongRunningTask(actContext, authenticationCallback, transactionDetails, userPin);
	}


	/**
	 * Call this method from the Activity to start the authentication
	 */
	public void delegate() {
		// An AsyncTask can execute only once, so calling delegate() a second time on the same
		// instance throws IllegalStateException.
		longRunningTask.execute();
	}

	/**
	 * Async task that authenticates with the user PIN and reports the result to the callback
	 */

	private class LongRunningTask extends AsyncTask<String, String, AuthenticationResponse> {

		private Context actContext;
		private TransactionDetailsResponse transactionDetailsResponse;
		private String user_pin;
		private FingerPrintAuthenticationCallback fingerPrintAuthenticationCallback;
		private ProgressDialog progressDialog;


		public LongRunningTask(Context actContext, FingerPrintAuthenticationCallback
				authenticationCallback, TransactionDetailsResponse transactionDetails,
							   String userPin) {
			this.fingerPrintAuthenticationCallback = authenticationCallback;
			this.transactionDetailsResponse = transactionDetails;
			user_pin = userPin;
			this.actContext = actContext;
			// With a null context no dialog is made, and both onPreExecute and onPostExecute skip
			// the dialog steps.
			if (this.actContext != null) {
				progressDialog = new ProgressDialog(actContext);
			}
		}

		@Override
		protected void onPreExecute() {
			if (progressDialog != null) {
				progressDialog.setMessage(actContext.getResources().getString(R.string.PleaseWait));
				// The dialog cannot be dismissed by back or outside touches while the request
				// runs.
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
			}
		}

		@Override
		protected AuthenticationResponse doInBackground(String... params) {
			AuthenticationHandler authHandler = new AuthenticationHandler(actContext);
			AuthenticationResponse autheResp = new AuthenticationResponse();

			// The auto-enrollment branch is taken only when the id is non-null and non-empty; an
			// id of "" falls through to the normal flow.
			if(transactionDetailsResponse != null
					&& transactionDetailsResponse.getAutoEnrollId() != null
					&& transactionDetailsResponse.getAutoEnrollId().length() > 0){
				//Case: Auto Enrollment flow
				Log.i("SDK:AUTOENROLL","Autoenrollment flow for biometric starts");
				//call verify pin and pass the auto enrollment id
				autheResp = AuthenticationResponse.populateAutheResponseFromVerifyPinResp(
						authHandler.verifyPin(user_pin,transactionDetailsResponse,transactionDetailsResponse.getAutoEnrollId()));
			}else{
				//Normal flow
				autheResp = authHandler.authenticateUsingUserPin(transactionDetailsResponse,user_pin);
			}
			return autheResp;
		}

		@Override
		protected void onPostExecute(AuthenticationResponse autheResp) {
			// The isShowing check means the dialog is dismissed only if it is currently showing.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Enable screen rotations
			if (actContext != null) {
				((Activity) actContext)
						.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
			// Only an exact "SUCCESS" status counts as success; any other status passes the error
			// code to onAuthenticationFailure. Both branches cast the callback, so it must
			// implement AuthenticateTransactionCallback.
			if (autheResp.getStatus().equals("SUCCESS")) {
				((AuthenticateTransactionCallback) fingerPrintAuthenticationCallback)
						.onAuthenticationSuccess(autheResp);
			} else {
				((AuthenticateTransactionCallback) fingerPrintAuthenticationCallback)
						.onAuthenticationFailure(autheResp.getErrorCode());
			}



		}
	}
}
