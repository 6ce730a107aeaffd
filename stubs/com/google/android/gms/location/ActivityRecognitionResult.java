/*
 * Stand-in for Google Play services' com.google.android.gms.location.ActivityRecognitionResult:
 * reads the activity that ActivityRecognitionClient put in the PendingIntent's intent.
 */
package com.google.android.gms.location;

import android.content.Intent;

/**
 * Holds one activity read from two int extras, where Play services' result carries a list of
 * probable activities.
 */
public class ActivityRecognitionResult {
    static final String EXTRA_TYPE = "com.google.android.gms.location.EXTRA_ACTIVITY_TYPE";
    static final String EXTRA_CONFIDENCE = "com.google.android.gms.location.EXTRA_ACTIVITY_CONFIDENCE";

    private final DetectedActivity activity;

    private ActivityRecognitionResult(DetectedActivity activity) {
        this.activity = activity;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_TYPE);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) return null;
        return new ActivityRecognitionResult(new DetectedActivity(intent.getIntExtra(EXTRA_TYPE, DetectedActivity.UNKNOWN),
                intent.getIntExtra(EXTRA_CONFIDENCE, 0)));
    }

    public DetectedActivity getMostProbableActivity() { return activity; }
}
