/*
 * Runs one or two permission rounds, then hands control back to the adapter. onCreate asks, with
 * request code FOREGROUND, for the permissions named in the intent. A BACKGROUND round follows
 * only when every foreground permission was granted, background was asked for and the device runs
 * Android 10 or later; a rationale dialog may come before it. The round that ends finishes the
 * activity and calls onPermissionResult, which reads the permission state itself instead of these
 * grant results.
 */
package com.dorbefen.locationmanager.adapter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.dorbefen.locationmanager.config.TSConfig;

import java.util.Map;

/**
 * The library's own activity for asking location permissions: the foreground ones first, then
 * (when "background" is asked too) background location after the backgroundPermissionRationale
 * dialog. It answers BackgroundGeolocation and finishes.
 */
public class PermissionActivity extends Activity {
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_BACKGROUND = "background";
    private static final int FOREGROUND = 1, BACKGROUND = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), FOREGROUND);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Empty results, as from an interrupted request, count as denied, and a single denied
        // entry makes the round fail.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
        // ACCESS_BACKGROUND_LOCATION exists as a separate permission only from Android 10 (Q).
        boolean askBackground = requestCode == FOREGROUND && granted && getIntent().getBooleanExtra(EXTRA_BACKGROUND, false)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        if (!askBackground) {
            // The activity finishes before the adapter is told, and the waiters then read the
            // permission state.
            finish();
            BackgroundGeolocation.getInstance(this).onPermissionResult();
            return;
        }
        Map<String, String> rationale = TSConfig.getInstance(this).app().backgroundPermissionRationale;
        String[] background = {Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        // An empty rationale map asks straight away; missing title or message keys leave those
        // parts of the dialog null.
        if (rationale.isEmpty()) {
            requestPermissions(background, BACKGROUND);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(rationale.get("title"))
                .setMessage(rationale.get("message"))
                .setPositiveButton(orDefault(rationale.get("positiveAction"), "OK"), (d, w) -> requestPermissions(background, BACKGROUND))
                .setNegativeButton(orDefault(rationale.get("negativeAction"), "Cancel"), (d, w) -> onRequestPermissionsResult(BACKGROUND, background, new int[]{PackageManager.PERMISSION_DENIED}))
                .setCancelable(false)
                .show();
    }

    private static String orDefault(String value, String fallback) {
        return value == null ? fallback : value;
    }
}
