/*
 * Tags every saved state with a fixed build number and, on create, strips the saved view hierarchy
 * when the stored number differs, before the framework gets to restore views from it.
 */
package com.mirero.webtopdf.ui;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base class for all the activities within this app. Stores the build's version
 * code in the saved instance state and drops the saved view hierarchy state when
 * it was saved by a different build.
 * <p>
 * Additionally handles restoreInstanceState exceptions thrown when the current
 * view hierarchy mismatches with the saved state.
 */
public class BaseActivity extends AppCompatActivity {

    private static final String WINDOW_HIERARCHY_TAG = "android:viewHierarchyState";

    private static final String KEY_STATE_VERSION_CODE = "webtopdf:state_version_code";

    private void dropViewStateOfOtherBuild(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        // determine version code of save instance state:
        final int savedVersionCode = savedInstanceState.getInt(KEY_STATE_VERSION_CODE, -1);

        // current version code
        int versionCode = 174;

        // drop view hierarchy state if save instance state states different version code
        if (savedVersionCode != versionCode) {
            savedInstanceState.remove(WINDOW_HIERARCHY_TAG);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate, because the framework restores views from this same
        // bundle afterward; removing the entry later would have no effect.
        dropViewStateOfOtherBuild(savedInstanceState);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Must equal the literal in dropViewStateOfOtherBuild; if the two differ, every restore
        // drops the view hierarchy.
        int versionCode = 174;
        outState.putInt(KEY_STATE_VERSION_CODE, versionCode);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // catch exceptions thrown when the current view hierarchy mismatches
        // with the saved view hierarchy
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (RuntimeException e) {
            // The failure is logged and swallowed, so the activity continues with the views'
            // default state instead of crashing.
            Log.w("BaseActivity", "restoring the view hierarchy of " + getClass().getSimpleName() + " failed", e);
        }
    }

}
