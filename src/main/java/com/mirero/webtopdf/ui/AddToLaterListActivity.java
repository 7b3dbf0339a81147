/*
 * Takes text shared into the app, pulls a URL out of it with Utils.findUrl and adds that URL to
 * the save-later list, with the shared subject as the item's second value. It shows no layout and
 * finishes in every path, so it returns straight to the sharing app.
 */
package com.mirero.webtopdf.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mirero.webtopdf.R;
import com.mirero.webtopdf.SaveLaterList;
import com.mirero.webtopdf.helpers.Utils;
import com.mirero.webtopdf.model.SaveLaterItem;

public class AddToLaterListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String sharedText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        // The subject may be null; it is passed to SaveLaterItem as it is.
        String subject = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);

        // Empty or missing shared text stores nothing.
        if (TextUtils.isEmpty(sharedText)) {
            finish();
            return;
        }

        String url = Utils.findUrl(sharedText);

        // Text with no URL found ends the activity silently, with no toast and nothing stored.
        if (!TextUtils.isEmpty(url)) {
            Toast.makeText(getApplicationContext(), getString(R.string.added_to_save_later), Toast.LENGTH_SHORT).show();
            // The current time in milliseconds is stored as the item's timestamp.
            SaveLaterList.getInstance().addOrUpdateToSaveLater(getApplicationContext(), new SaveLaterItem(url, subject, System.currentTimeMillis(), false));
        }

        finish();
    }

}
