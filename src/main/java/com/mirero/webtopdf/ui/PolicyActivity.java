/*
 * Shows a policy page bundled in the app's assets in a WebView, chosen from the data URI of the
 * launching intent. A toolbar up button closes the screen, and a second button opens the ad
 * consent form through AdsHelper. The chosen asset path is kept in mLink and saved across
 * recreation.
 */
package com.mirero.webtopdf.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mirero.webtopdf.AdsHelper;
import com.mirero.webtopdf.R;

import java.util.List;

public class PolicyActivity extends AppCompatActivity {

    private static final String EXTRA_KEY_LINK = "EXTRA_KEY_LINK";
    private static final String PATH_PREFIX = "file:///android_asset/policy/";
    private SharedPreferences mSharedPreferences;
    private String mLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
        Toolbar toolbar = findViewById(R.id.activity_main_address_field_block);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        if (savedInstanceState == null && getIntent() != null && getIntent().getData() != null) {
            setTitle(getIntent().getData().getAuthority());
            List<String> params = getIntent().getData().getPathSegments();
            if (params != null && params.size() > 0) mLink = PATH_PREFIX + params.get(0);
        } else if (savedInstanceState != null) {
            mLink = savedInstanceState.getString(EXTRA_KEY_LINK);
        }
        WebView webView = findViewById(R.id.webview);
        if (webView != null) {
            // UTF-8 is set as the default encoding before loading, so asset pages that declare no
            // charset are decoded as UTF-8.
            webView.getSettings().setDefaultTextEncodingName("UTF-8");
            webView.loadUrl(mLink);
        }

        View consentButton = findViewById(R.id.consent_button);
        consentButton.setOnClickListener(v -> AdsHelper.getInstance().displayConsentForm(PolicyActivity.this));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_KEY_LINK, mLink);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, which has already read the same value from this bundle and loaded
        // it.
        super.onRestoreInstanceState(savedInstanceState);
        mLink = savedInstanceState.getString(EXTRA_KEY_LINK);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this screen, which returns to whatever opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
