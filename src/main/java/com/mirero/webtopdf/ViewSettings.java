/*
 * Holds reader display settings (theme, font style and a font-size step) in a lazily created
 * singleton backed by the default SharedPreferences, and builds a CSS string from them. The step
 * is an integer clamped to 12–30. getFontSizeMultiplier divides it by 20, and generateCss scales a
 * 120% base body size by that factor. Theme and FontStyle map to body class names, and Theme also
 * maps to color resources. The CSS holds rules for every theme and font class at once, selected by
 * the class set on body. Font changes are saved at once; the theme is read from preferences but
 * has no setter here.
 */
package com.mirero.webtopdf;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import java.util.Locale;

public class ViewSettings {

    /**
     * Stored key strings, kept exactly as spelled; changing one loses the value saved under the
     * old key.
     */
    private static final String PREF_THEME = "prefThem";
    private static final String PREF_FONT_STYLE = "prefFontStyle";
    private static final String PREF_FONT_MULTIPLIER = "preFontMultiplier";

    private static ViewSettings mInstance;

    private Theme mTheme;
    private int mFontSizeMultiplier;
    private FontStyle mFontStyle;

    private SharedPreferences mPrefs;

    private ViewSettings(Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default step of 20 gives a factor of 1.0. Out-of-range stored values are clamped, so
        // 8 becomes 12 and 40 becomes 30.
        mFontSizeMultiplier = mPrefs.getInt(PREF_FONT_MULTIPLIER, 20);
        if (mFontSizeMultiplier < 12) mFontSizeMultiplier = 12;
        if (mFontSizeMultiplier > 30) mFontSizeMultiplier = 30;

        // A stored name that matches no enum constant makes valueOf throw
        // IllegalArgumentException.
        mTheme = Theme.valueOf(mPrefs.getString(PREF_THEME, Theme.DAY.name()));
        mFontStyle = FontStyle.valueOf(mPrefs.getString(PREF_FONT_STYLE, FontStyle.ROMAN.name()));

        generateCss(context);
    }

    /**
     * Only the first call's context is used to open preferences; contexts passed later are only
     * used for color lookups in the methods that take them.
     */
    public static ViewSettings getInstance(Context context) {
        if (mInstance == null) {
            synchronized (ViewSettings.class) {
                if (mInstance == null) {
                    mInstance = new ViewSettings(context);
                }
            }
        }
        return mInstance;
    }

    public void increaseFont(Context context) {
        // At the upper limit it returns without saving, so repeated presses at 30 cause no
        // preference writes.
        if (mFontSizeMultiplier == 30) return;
        mFontSizeMultiplier++;
        if (mFontSizeMultiplier > 30) mFontSizeMultiplier = 30;
        saveFontMultiplier(context);
    }

    public void decreaseFont(Context context) {
        // At the lower limit it returns without saving.
        if (mFontSizeMultiplier == 12) return;
        mFontSizeMultiplier--;
        if (mFontSizeMultiplier < 12) mFontSizeMultiplier = 12;
        saveFontMultiplier(context);
    }

    public float getFontSizeMultiplier() {
        // Maps the step to a scale factor: 12 gives 0.6, 20 gives 1.0 and 30 gives 1.5.
        return (float) mFontSizeMultiplier / 20;
    }

    public void changeFontStyle(FontStyle style) {
        mFontStyle = style;
        // Uses commit, which writes synchronously on the calling thread; the font size is saved
        // with apply instead.
        mPrefs.edit().putString(PREF_FONT_STYLE, style.name()).commit();
    }

    public FontStyle getFontStyle() {
        return mFontStyle;
    }

    /**
     * The preference is written asynchronously with apply.
     */
    private synchronized void saveFontMultiplier(Context context) {
        mPrefs.edit().putInt(PREF_FONT_MULTIPLIER, mFontSizeMultiplier).apply();
        generateCss(context);
    }

    public String generateCss(Context context) {
        int dayTextColor = Theme.DAY.getTextColor(context);
        String dayLinksColor = intToHex(Theme.DAY.getLinksColor(context));
        int sepiaTextColor = Theme.SEPIA.getTextColor(context);
        int greyTextColor = Theme.GREY.getTextColor(context);
        int nightTextColor = Theme.NIGHT.getTextColor(context);

        // The body size is a percentage. For example, step 12 gives round(120 × 0.6) = 72%, step
        // 20 gives 120% and step 30 gives 180%.
        int fontSize = Math.round(120 * getFontSizeMultiplier());
        int linksFontSize = 80;
        int h2FontSize = 90;
        // Arguments must follow the order of the placeholders in CSS. Locale.US keeps the %d
        // values in ASCII digits whatever the device locale is.
        return String.format(Locale.US, CSS, fontSize, dayLinksColor, linksFontSize, h2FontSize,
                intToHex(dayTextColor),
                intToHex(sepiaTextColor),
                intToHex(greyTextColor),
                intToHex(nightTextColor));
    }

    private String intToHex(int color) {
        // The mask drops the alpha byte and the format pads to six hex digits, so 0xFF336699
        // becomes "#336699" and 0xFF0000FF becomes "#0000FF".
        return String.format("#%06X", 0xFFFFFF & color);
    }

    public Theme getTheme() {
        return mTheme;
    }

    // format arguments: body font size, links color, "h2 a" and "h3 a" font sizes,
    // then text colors for day, sepia, grey and night themes
    public static final String CSS = "body {font-size: %d%%; word-wrap: break-word; font-weight: 400; padding-right:0.2em; padding-left:0.2em; padding-bottom:4em; }" +
            "h1 {font-size: 140%%; font-weight: 400; padding-top: 1em;}" +
            "h2 {font-size: 125%%; font-weight: 400; margin-top: 1em;}" +
            "h3 {font-size: 112%%; font-weight: 600; margin-top: 1em;}" +
            "h4 {font-size: 100%%; font-weight: 600; margin-top: 1em;}" +
            "h5 {font-size: 100%%; font-weight: 600; margin-top: 1em;}" +
            "h6 {font-size: 100%%; font-weight: 600; margin-top: 1em;}" +
            "strong {font-weight: 600;}" +
            "hr {display: none}" +
            "p {font-weight: 400;}" +
            "small {font-size: 80%%;}" +
            "small.sitename {border-bottom: 1px solid rgba(107, 107, 107, 0.9); display: block; padding-bottom: 0.5em; margin-top: 1em; opacity: 0.7;}" +
            "a {color: %s; text-decoration: none;}" +
            "h2 a {font-size: %d%%;}" +
            "h3 a {font-size: %d%%;}" +
            "img {width: 100%%; margin: 1em auto;} " +
            "picture {width: 100%%; margin: 1em auto;} " +
            "span {word-wrap: break-word;}" +
            "blockquote {border-left: 3px solid rgba(107, 107, 107, 0.5); font-style: italic; margin-left: 1em; padding-left: 0.5em}" +
            "ul {margin-left: -0.5em;}" +
            "ol {margin-left: -0.5em;}" +
            "li {padding-top: 0.5em;}" +
            "figcaption * {font-size: 75%%; opacity: 0.7;}" +
            "table, th, td {}" +
            "td {padding: 10px;}" +
            "body.day{color: %s;}" +
            "body.sepia{color: %s;}" +
            "body.grey{color: %s;}" +
            "body.night{color: %s;}" +
            "body.roman{font-family: serif; line-height: 1.5;}" +
            "body.sans{font-family: sans-serif; line-height: 1.5; }";

    /**
     * Each style class must match a body.<class> rule in CSS (roman or sans), or that style gets
     * no font-family.
     */
    public enum FontStyle {
        ROMAN {
            @Override
            public String getStyleClass() {
                return "roman";
            }
        },
        SANS {
            @Override
            public String getStyleClass() {
                return "sans";
            }
        };

        public abstract String getStyleClass();
    }

    /**
     * Each style class must match a body.<class> color rule in CSS. generateCss reads the text
     * color of every theme but only the DAY link color, and none of the background colors.
     */
    public enum Theme {
        DAY {
            @Override
            public int getTextColor(Context context) {
                return ContextCompat.getColor(context, R.color.colorDarkText);
            }

            @Override
            public int getBackgroundColor(Context context) {
                return ContextCompat.getColor(context, R.color.colorLightBackground);
            }

            @Override
            public int getLinksColor(Context context) {
                return ContextCompat.getColor(context, R.color.colorAccent);
            }

            @Override
            public String getStyleClass() {
                return "day";
            }
        },
        SEPIA {
            @Override
            public int getTextColor(Context context) {
                return ContextCompat.getColor(context, R.color.colorSepiaText);
            }

            @Override
            public int getBackgroundColor(Context context) {
                return ContextCompat.getColor(context, R.color.colorSepiaBackground);
            }

            @Override
            public int getLinksColor(Context context) {
                return ContextCompat.getColor(context, R.color.colorDarkLinks);
            }

            @Override
            public String getStyleClass() {
                return "sepia";
            }
        },
        GREY {
            @Override
            public int getTextColor(Context context) {
                return ContextCompat.getColor(context, R.color.colorGreyText);
            }

            @Override
            public int getBackgroundColor(Context context) {
                return ContextCompat.getColor(context, R.color.colorGreyBackground);
            }

            @Override
            public int getLinksColor(Context context) {
                return ContextCompat.getColor(context, R.color.colorDarkLinks);
            }

            @Override
            public String getStyleClass() {
                return "grey";
            }
        },
        NIGHT {
            @Override
            public int getTextColor(Context context) {
                return ContextCompat.getColor(context, R.color.colorLightText);
            }

            @Override
            public int getLinksColor(Context context) {
                return ContextCompat.getColor(context, R.color.colorLightLinks);
            }

            @Override
            public int getBackgroundColor(Context context) {
                return ContextCompat.getColor(context, R.color.colorBlack);
            }

            @Override
            public String getStyleClass() {
                return "night";
            }
        };

        /**
         * Each constant supplies its own resource lookups through ContextCompat.getColor, so
         * adding a theme requires all four methods plus a matching CSS rule and argument.
         */
        public abstract int getBackgroundColor(Context context);

        public abstract int getLinksColor(Context context);

        public abstract String getStyleClass();

        public abstract int getTextColor(Context context);
    }
}
