/*
 * Shows a reading-appearance panel whose font size, theme and font style buttons edit the
 * ViewSettings instance fetched in onCreate. Every click then posts a ViewSettingsUpdatedEvent on
 * the default EventBus so subscribers can redraw. The size label and the activated state of the
 * two font-style buttons mirror the settings and are refreshed inside the click handler. The panel
 * fades and slides in on the first start that has a view.
 */
package com.mirero.webtopdf.ui;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mirero.webtopdf.R;
import com.mirero.webtopdf.ViewSettings;
import com.mirero.webtopdf.events.ViewSettingsUpdatedEvent;

import org.greenrobot.eventbus.EventBus;

public class ViewSettingsFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "ViewSettingsFragment";

    private TextView mSizeTextView;
    private View mRomanImageButton;
    private View mSansImageButton;

    private ViewSettings mSettings;
    /**
     * Set once and never saved, so a recreated fragment animates again while a restarted one does
     * not.
     */
    private boolean alreadyAnimated;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreateView and every click handler read this field, so it must be set before the view
        // is built.
        mSettings = ViewSettings.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        View settings = v.findViewById(R.id.view_settings_layout);
        settings.setVisibility(View.VISIBLE);

        v.findViewById(R.id.increase_font).setOnClickListener(this);
        v.findViewById(R.id.decrease_font).setOnClickListener(this);
        v.findViewById(R.id.theme_day).setOnClickListener(this);
        v.findViewById(R.id.theme_sepia).setOnClickListener(this);
        v.findViewById(R.id.theme_grey).setOnClickListener(this);
        v.findViewById(R.id.theme_night).setOnClickListener(this);
        // Taps on the panel background reach the default branch of onClick, which changes nothing
        // but still posts the update event.
        v.findViewById(R.id.view_settings_layout).setOnClickListener(this);
        
        mSizeTextView = v.findViewById(R.id.view_settings_size_text);
        updateSizeTextView();
        
        mRomanImageButton = v.findViewById(R.id.font_style_roman);
        mRomanImageButton.setOnClickListener(this);
        mSansImageButton = v.findViewById(R.id.font_style_sans);
        mSansImageButton.setOnClickListener(this);
        
        // Compares style classes; any style whose class is not roman's activates the sans button,
        // so exactly one starts activated.
        if (mSettings.getFontStyle().getStyleClass().equals(ViewSettings.FontStyle.ROMAN.getStyleClass())) {
            mRomanImageButton.setActivated(true);
        } else {
            mSansImageButton.setActivated(true);
        }

        return v;
    }

    /**
     * Depends on mSizeTextView, which is only assigned in onCreateView, so it must not be called
     * before the view exists.
     */
    public void updateSizeTextView() {
        // Converts the multiplier to a rounded percentage, e.g. 1.15 times 100 rounds to 115 and
        // shows "115%".
        int sizePercent = Math.round(mSettings.getFontSizeMultiplier() * 100f);
        mSizeTextView.setText(sizePercent + "%");
    }

    @Override
    public void onStart() {
        super.onStart();

        if (alreadyAnimated) {
            return;
        }

        // Returns without setting the flag, so a later start that has a view can still run the
        // animation.
        if (getView() == null) return;

        alreadyAnimated = true;
        View view = getView().findViewById(R.id.view_settings_layout);

        // Starts fully transparent and 48 times getDensityMultiplier below its place, e.g. 96
        // pixels with a multiplier of 2, then moves up to 0 over 200 ms.
        ObjectAnimator slideInAnimator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 48 * ViewSettings.getDensityMultiplier(getContext()), 0f));
        slideInAnimator.setDuration(200);
        slideInAnimator.start();

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.increase_font:
                mSettings.increaseFont(getContext());
                updateSizeTextView();
                break;
            case R.id.decrease_font:
                mSettings.decreaseFont(getContext());
                updateSizeTextView();
                break;
            case R.id.theme_day:
                // changeTheme runs only when the theme actually changes; a tap on the current
                // theme still posts the event below.
                if (mSettings.getTheme() != ViewSettings.Theme.DAY) {
                    mSettings.changeTheme(ViewSettings.Theme.DAY);
                }
                break;
            case R.id.theme_sepia:
                if (mSettings.getTheme() != ViewSettings.Theme.SEPIA) {
                    mSettings.changeTheme(ViewSettings.Theme.SEPIA);
                }
                break;
            case R.id.theme_grey:
                if (mSettings.getTheme() != ViewSettings.Theme.GREY) {
                    mSettings.changeTheme(ViewSettings.Theme.GREY);
                }
                break;
            case R.id.theme_night:
                if (mSettings.getTheme() != ViewSettings.Theme.NIGHT) {
                    mSettings.changeTheme(ViewSettings.Theme.NIGHT);
                }
                break;
            case R.id.font_style_roman:
                // Font style is applied unconditionally, and the two buttons are toggled so only
                // the chosen one stays activated.
                mSettings.changeFontStyle(ViewSettings.FontStyle.ROMAN);
                mSansImageButton.setActivated(false);
                mRomanImageButton.setActivated(true);
                break;

            case R.id.font_style_sans:
                mSettings.changeFontStyle(ViewSettings.FontStyle.SANS);
                mSansImageButton.setActivated(true);
                mRomanImageButton.setActivated(false);
                break;
            default:
                break;
        }

        // Posted after every click, including no-op theme taps and background taps.
        EventBus.getDefault().post(new ViewSettingsUpdatedEvent());
    }

    public static ViewSettingsFragment getInstance() {
        return new ViewSettingsFragment();
    }
}
