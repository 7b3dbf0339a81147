/*
 * Turns the page shown in a WebView into a PDF print job. It reads the landscape preference to
 * choose A4 portrait or landscape, then builds print attributes with a 300 dpi resolution and no
 * margins. It empties the temporary export folder and passes the WebView's print adapter to
 * PdfPrint, together with that folder, a file name derived from the page title and the caller's
 * OnContentFileSaved listener. The returned File is built from the same folder and name given to
 * PdfPrint.
 */
package com.mirero.webtopdf;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.print.PdfPrint;
import android.print.PrintAttributes;
import android.webkit.WebView;

import com.mirero.webtopdf.helpers.StorageHelper;

import java.io.File;

public class ContentExporter {

    public static File exportContent(WebView webView, String webPageTitle, OnContentFileSaved onContentFileSavedListener) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(webView.getContext().getApplicationContext());
        // make pdf wider if landscape preference is on
        boolean isLandscape = sharedPref.getBoolean(Constants.PREF_PDF_LANDSCAPE, false);
        // A4 is the base size; asLandscape swaps its width and height, so the landscape page is
        // wider than it is tall.
        PrintAttributes.MediaSize size = PrintAttributes.MediaSize.ISO_A4;
        if (isLandscape) {
            size = size.asLandscape();
        }
        String jobName = webView.getContext().getString(R.string.app_name) + " Document";
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(size)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();

        File exportFolder = StorageHelper.getExportTempContentFolder(webView.getContext().getApplicationContext());

        // clean up the folder before passing it to the new PdfPrint instance
        StorageHelper.clearFolder(exportFolder);

        PdfPrint pdfPrint = new PdfPrint(attributes);

        String contentFileName = StorageHelper.getContentFileName(webPageTitle, false);

        // WebView.createPrintDocumentAdapter(String) exists only from API 21, so older devices use
        // the no-argument form and the job name is not passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pdfPrint.print(webView.createPrintDocumentAdapter(jobName), exportFolder, contentFileName, onContentFileSavedListener);
        } else {
            pdfPrint.print(webView.createPrintDocumentAdapter(), exportFolder, contentFileName, onContentFileSavedListener);
        }


        // This must use the same folder and name as the print call, so that callers get the path
        // of the file PdfPrint was asked to write.
        return new File(exportFolder, contentFileName);
    }
}
