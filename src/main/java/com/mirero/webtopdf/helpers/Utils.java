/*
 * Static helpers for an Android app that works with PDF files and web addresses. They read screen
 * metrics and hand files to other apps through view or send intents. They also format file sizes,
 * pull a web address out of free text, and start feedback, text-sharing and browser intents. When
 * a file goes to another app, Android N and later use a content URI from the app's FileProvider,
 * while older versions use a plain file URI. The only shared state is the cached shortest screen
 * side.
 */
package com.mirero.webtopdf.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.mirero.webtopdf.Constants;
import com.mirero.webtopdf.R;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class Utils {

    /**
     * Prefixes that findUrl searches for; HTTP is also put in front of text that contains neither.
     */
    private static final String HTTP = "http://";
    private static final String HTTPS = "https://";
    /**
     * Shortest screen side in pixels, cached for the process; -1 means it has not been computed
     * yet.
     */
    private static int sScreenShortestSide = -1;

    public static float getDensityMultiplier(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        return displayMetrics.density;
    }

    /**
     * The shortest side of the screen.
     */
    public static int getScreenShortestSide(Context context) {
        // Computed on the first call only, and later calls return the cached value whatever
        // context they pass. If no window manager is available, the metrics stay at zero and 0 is
        // cached.
        if (sScreenShortestSide == -1) {
            DisplayMetrics displayMetrics = getDisplayMetrics(context);
            int w = displayMetrics.widthPixels;
            int h = displayMetrics.heightPixels;
            sScreenShortestSide = h <= w ? h : w;
        }

        return sScreenShortestSide;
    }

    /**
     * Without a window manager, the new DisplayMetrics keeps its zero defaults.
     */
    private static DisplayMetrics getDisplayMetrics(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(metrics);
        }

        return metrics;
    }

    public static void sharePDF(Activity activity, File file) {
        // From Android N, passing a file URI to another app throws, so the file is exposed through
        // the FileProvider with a read grant. Older versions pass the file URI with the view
        // content type, wrapped in a chooser.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context context = activity.getApplicationContext();
            Uri uri = FileProvider.getUriForFile(context,
                    Constants.FILE_PROVIDER, file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.fromFile(file);
            intent.setDataAndType(uri, Constants.INTENT_VIEW_CONTENT_TYPE);
            intent = Intent.createChooser(intent, "Open File");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }

    /**
     * The file is first copied to internal storage, and the copy is what gets sent. If the copy
     * fails, a toast is shown and nothing is sent.
     */
    public static void sendPDF(Activity activity, File file) {
        File fileFromInternalStorage = StorageHelper.copyFromExternalToInternal(activity, file);
        if (fileFromInternalStorage == null) {
            Toast.makeText(activity, R.string.failed_to_open_file, Toast.LENGTH_LONG).show();
            return;
        }
        sendFile(activity, fileFromInternalStorage, activity.getString(R.string.export));
    }

    /**
     * The receiver gets the file as an EXTRA_STREAM content URI with read permission, typed with
     * the app's own MIME constant.
     */
    private static void sendFile(Activity activity, File file, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity,
                Constants.FILE_PROVIDER,
                file));
        intent.setType(Constants.MIME_MY_CONTENT);
        activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    /**
     * Same split as sharePDF, except the chooser title comes from a string resource.
     */
    public static void viewPdf(Activity activity, File pdf, String chooserTitle) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = FileProvider.getUriForFile(activity, Constants.FILE_PROVIDER, pdf);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.fromFile(pdf);
            intent.setDataAndType(uri, Constants.INTENT_VIEW_CONTENT_TYPE);
            intent = Intent.createChooser(intent, activity.getString(R.string.open_file));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }

    /**
     * Integer division truncates at each step: 1,572,864 bytes gives 1536 Kb and then "1 Mb", and
     * anything under 1024 bytes gives "0 Kb".
     */
    public static String getFileSize(File file) {
        String humanFriendlySize;
        long fileSizeKb = file.length() / 1024;
        if (fileSizeKb >= 1024) {
            humanFriendlySize = (fileSizeKb / 1024) + " Mb";
        } else {
            humanFriendlySize = fileSizeKb + " Kb";
        }
        return humanFriendlySize;
    }

    public static boolean isUrlValid(String inputUrl) {
        try {
            new URL(inputUrl);
        } catch (MalformedURLException e) {
            return false;
        }
        return true;
    }

    public static void sendFeedback(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // The address and subject are URI-encoded so spaces and symbols in the subject survive the
        // mailto URI.
        intent.setData(Uri.parse("mailto:" + Uri.encode("appsupport@mail.example") +
                "?subject=" + Uri.encode(activity.getString(R.string.app_feedback))));
        activity.startActivity(Intent.createChooser(intent,
                activity.getString(R.string.send_feedback_chooser_title)));
    }

    public static void shareText(Activity activity, String text, String subject, String chooserTitle) {
        Intent myIntent = new Intent(Intent.ACTION_SEND);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myIntent.putExtra(Intent.EXTRA_TEXT, text);
        myIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        myIntent.setType(Constants.TYPE_TEXT_PLAIN);
        activity.startActivity(Intent.createChooser(myIntent, chooserTitle));
    }

    /**
     * There is no chooser and no check for a handler, so startActivity throws
     * ActivityNotFoundException if no app can view the URI.
     */
    public static void openUrlInBrowser(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static String findUrl(String source) {
        int startIndex = source.indexOf(HTTP);
        int httpsIndex = source.indexOf(HTTPS);
        if (startIndex == -1 || (httpsIndex != -1 && httpsIndex < startIndex)) {
            startIndex = httpsIndex;
        }

        if (startIndex == -1) {
            source = HTTP + source;
            startIndex = 0;
        }

        String url = source.substring(startIndex);
        // The URL ends at the first space or newline, whichever comes first.
        int endIndex = url.indexOf(" ");
        int newLineIndex = url.indexOf("\n");
        if (endIndex == -1 || (newLineIndex != -1 && newLineIndex < endIndex)) {
            endIndex = newLineIndex;
        }

        if (endIndex == -1) {
            endIndex = url.length();
        }

        url = url.substring(0, endIndex);
        return isUrlValid(url) ? url : null;
    }
}
