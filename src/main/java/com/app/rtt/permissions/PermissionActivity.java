/*
 * Requests the permissions passed in the "permissions" extra of the intent that getIntent builds,
 * then finishes with RESULT_OK only when every one was granted, and with RESULT_CANCELED
 * otherwise.
 */
package com.app.rtt.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

/**
 * Asks for the permissions it is given and returns RESULT_OK when all are granted.
 */
public class PermissionActivity extends Activity {
    /**
     * Request code for the single request this activity makes; the result callback does not check
     * it.
     */
    private static final int REQUEST = 1;

    public static Intent getIntent(Context context, String[] permissions) {
        return new Intent(context, PermissionActivity.class).putExtra("permissions", permissions);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getIntent().getStringArrayExtra("permissions");
        // A missing or empty list finishes at once as cancelled, without asking the user.
        if (permissions == null || permissions.length == 0) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ActivityCompat.requestPermissions(this, permissions, REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as when the request is interrupted, counts as not granted;
        // otherwise every entry must be PERMISSION_GRANTED.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
        setResult(granted ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
