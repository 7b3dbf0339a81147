/*
 * Shared constant values for the app: SharedPreferences keys, file-name markers and extensions,
 * MIME types, folder names and ad unit identifiers. They are referenced statically from other
 * classes. FILE_PROVIDER is computed from BuildConfig.APPLICATION_ID, so the provider authority
 * follows the application id.
 */
package com.mirero.webtopdf;

public class Constants {

    public static final long   MILLIS_24_HOURS                = 86400000L; /* 24 * 60 * 60 * 1000 */
    public static final String EMAIL_FEEDBACK                 = "feedback@apps.example";
    public static final String CLEAN_VIEW_MARKER              = "+";
    public static final String DUPLICATE_MARKER               = "_";
    /**
     * The two extension constants must change together: the dotted form is for appending to a file
     * name, the bare form is the extension alone.
     */
    public static final String CONTENT_FILE_DOT_EXTENSION     = ".pdf";
    public static final String CONTENT_FILE_EXTENSION         = "pdf";
    /**
     * These strings are the keys under which values are stored in SharedPreferences. Renaming one
     * leaves previously stored values under the old key, where they are no longer read.
     */
    public static final String PREF_DO_NOT_ASK_RATING         = "pref_do_not_ask_rating";
    public static final String PREF_DATE_RATING_ASKED         = "pref_date_rating_asked";
    public static final String PREF_SAVES_LEFT_BEFOR_AD       = "pref_saves_left_before_ad";
    public static final String PREF_ASK_FOLDER_TO_SAVE        = "ask_folder_on_save";
    public static final String PREF_FOLDER_TO_SAVE            = "folder_to_save";
    public static final String PREF_REQUEST_DESKTOP            = "pref_request_desktop_version";
    public static final String PREF_LOAD_IMAGES               = "image_loading";
    public static final String PREF_PDF_LANDSCAPE             = "pref_pdf_landscape";
    public static final String PREF_DRIVE_UPLOAD              = "pref_drive_upload";
    public static final String PREF_COACH_MAIN_SHOWN          = "coach_main_shown";
    public static final String PREF_COACH_EXPORT_SHOWN        = "coach_export_shown";
    public static final String INTENT_VIEW_CONTENT_TYPE       = "application/pdf";
    public static final String CONTENT_SAVE_FOLDER            = "web_to_pdf";
    /**
     * The type of the content files that are shared and uploaded.
     */
    public static final String MIME_MY_CONTENT                = "application/pdf";
    public static final String TYPE_TEXT_PLAIN                = "text/plain";
    /**
     * Evaluates to the application id plus ".fileprovider", which is
     * com.mirero.webtopdf.fileprovider in this build.
     */
    public static final String FILE_PROVIDER                  = BuildConfig.APPLICATION_ID + ".fileprovider";
    public static final String DRIVE_FOLDER_NAME              = "Web to Pdf Files";
    public static final String EXPORT_INNER_TEMP_FOLDER       = "pdf_export";
    public static final String DEFAULT_CONTENT_FILE_NAME_PREFIX = "Web_to_PDF_";


    public static final String APP_ID_REAL = "ca-app-pub-0000000000000000~0000000000";
    public static final String UNIT_ID_INTERSTITIAL = "ca-app-pub-0000000000000000/0000000000";
}
