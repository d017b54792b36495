package com.dorbevex.android.internal.activities;

import android.app.Activity;
import android.os.Bundle;

import com.dorbevex.android.internal.utils.InstallationChecker;

/**
 * Shows the SDK integration report of {@link InstallationChecker} in a dialog.
 */
public class FaSDKValidatorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InstallationChecker.displaySDKValidatorDialog(this);
    }
}
