/*
 * Shows a coach screen whose body is a layout resource passed by id in the intent. newIntent
 * stores that id, onCreate inflates it into the screen's content container, and the single button
 * closes the activity.
 */
package com.mirero.webtopdf.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.mirero.webtopdf.R;

public class CoachActivity extends AppCompatActivity {

    public static final String EXTRA_CONTENT_LAYOUT_ID = "content_layout_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coach);

        // The id must come from newIntent; without the extra the value is -1, which is not a
        // layout resource.
        int contentLayoutId = getIntent().getIntExtra(EXTRA_CONTENT_LAYOUT_ID, -1);
        ViewGroup contentContainer = findViewById(R.id.activity_coach_content);
        LayoutInflater inflater = LayoutInflater.from(this);
        // With a non-null root, the inflated layout is attached as a child of the container.
        inflater.inflate(contentLayoutId, contentContainer);

        findViewById(R.id.activity_coach_button).setOnClickListener(v -> finish());
    }

    /**
     * The layout id is stored under EXTRA_CONTENT_LAYOUT_ID, the key onCreate reads back.
     */
    public static Intent newIntent(Activity activity, int contentLayoutId) {
        Intent intent = new Intent(activity, CoachActivity.class);
        intent.putExtra(EXTRA_CONTENT_LAYOUT_ID, contentLayoutId);

        return intent;
    }

    @Override
    protected void onDestroy() {
        finish();
        super.onDestroy();
    }
}
