/*
 * Takes a file URI from the launching or a newly delivered intent, resolves its MIME type, copies
 * it on one background thread, then on the main thread either opens the export screen with the
 * copy's absolute path or shows an error toast and closes. The executor and main-thread handler
 * are the shared state, and onDestroy stops the executor.
 */
package com.mirero.webtopdf.ui;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.mirero.webtopdf.R;
import com.mirero.webtopdf.helpers.StorageHelper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An intermediate activity that copies the incoming file into app-owned storage
 * on a background thread before launching {@link ExportActivity} with the path
 * to the internal file.
 */
public class ImportMhtActivity extends BaseActivity {

    private static final String TAG = "ImportMht";

    /**
     * A single thread runs imports one at a time in arrival order, so a second intent's copy waits
     * behind the first.
     */
    private final ExecutorService mIoExecutor = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_import_mht);

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replacing the stored intent matters because importAndOpen falls back to
        // getIntent().getType(); without this it would read the old intent's type.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        Uri uri = extractUri(intent);
        if (uri == null) {
            Log.w(TAG, "No file URI in " + intent);
            failAndFinish();
            return;
        }

        importAndOpen(uri);
    }

    /**
     * Precedence is the data URI, then EXTRA_STREAM, then the first ClipData item; further clip
     * items are ignored, and null means nothing usable was found.
     */
    private Uri extractUri(Intent intent) {
        if (intent == null) {
            return null;
        }

        if (intent.getData() != null) {
            return intent.getData();
        }

        Uri streamed = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (streamed != null) {
            return streamed;
        }

        ClipData clipData = intent.getClipData();
        if (clipData != null && clipData.getItemCount() > 0) {
            return clipData.getItemAt(0).getUri();
        }

        return null;
    }

    private void importAndOpen(Uri uri) {
        String mimeType;
        try {
            mimeType = getContentResolver().getType(uri);
        } catch (Exception e) {
            Log.w(TAG, "Couldn't resolve the type of " + uri, e);
            mimeType = null;
        }
        // A resolver that throws or has no type falls back to the type the intent declares, which
        // may also be null.
        if (mimeType == null) {
            mimeType = getIntent().getType();
        }
        // The lambda below needs an effectively final copy, since mimeType is reassigned above.
        final String resolvedType = mimeType;


        mIoExecutor.execute(() -> {
            File imported = StorageHelper.copyUriToInternal(getApplicationContext(), uri, resolvedType);

            mMainHandler.post(() -> {
                // The copy may outlive the activity; starting the next screen or showing a toast
                // from a finished one is skipped.
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                // A null result, a missing file and a zero-byte file are all treated as a failed
                // import.
                if (imported == null || !imported.exists() || imported.length() == 0) {
                    Log.w(TAG, "Import produced no readable file for " + uri);
                    failAndFinish();
                    return;
                }

                Intent export = ExportActivity.newIntentForFile(ImportMhtActivity.this, imported.getAbsolutePath());
                startActivity(export);
                finish();
            });
        });
    }

    private void failAndFinish() {
        Toast.makeText(this, R.string.failed_to_open_file, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Interrupts a running copy and drops queued ones; a result that still gets posted is
        // caught by the isDestroyed check.
        mIoExecutor.shutdownNow();
        super.onDestroy();
    }
}
