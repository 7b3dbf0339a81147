/*
 * Stand-in for the WebView's renderer under Robolectric, whose WebView loads nothing, calls no
 * client, answers no script and prints nothing. Registered in robolectric.properties, so the tests
 * and the start both get it. loadUrl fetches the page (http, https, file and android_asset URLs; of an MHT file its HTML part)
 * and reports onPageStarted, progress, the page's <title> and onPageFinished to the clients;
 * evaluateJavascript of an outerHTML script answers the fetched HTML as a JSON string;
 * createPrintDocumentAdapter writes a one-page PDF naming the page's title and address.
 */
package com.mirero.webtopdf.stubs;

import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.jsoup.Jsoup;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@Implements(WebView.class)
public class RendererShadowWebView extends ShadowWebView {

    private static final String ASSET_PREFIX = "file:///android_asset/";

    @RealObject
    private WebView mWebView;
    private String mHtml = "";
    private String mTitle = "";

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        // Loading the page that is showing again reloads it, with no new history entry.
        boolean reload = url.equals(getUrl());
        super.loadUrl(url, additionalHttpHeaders);
        if (!reload) {
            pushEntryToHistory(url);
        }
        render(url);
    }

    @Implementation
    @Override
    protected void goBack() {
        super.goBack();
        render(getUrl());
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        // As in a real WebView, the load is an entry of its history.
        pushEntryToHistory(historyUrl == null || historyUrl.isEmpty() ? "about:blank" : historyUrl);
        mHtml = data == null ? "" : data;
        mTitle = Jsoup.parse(mHtml).title();
    }

    @Implementation
    @Override
    protected String getTitle() {
        return mTitle;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        super.evaluateJavascript(script, resultCallback);
        if (script.contains("outerHTML") && resultCallback != null) {
            String json = toJsonString(mHtml);
            new Handler(Looper.getMainLooper()).post(() -> resultCallback.onReceiveValue(json));
        }
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        return new PdfAdapter(documentName);
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter() {
        return new PdfAdapter("document");
    }

    private void render(String url) {
        mHtml = fetch(url);
        // An MHT archive shows its HTML part (given as it is, not decoded).
        String page = mHtml.toLowerCase();
        String address = String.valueOf(url).toLowerCase();
        int start = page.indexOf("<html");
        int end = page.lastIndexOf("</html>");
        if ((address.endsWith(".mht") || address.endsWith(".mhtml")) && start >= 0 && end > start) {
            mHtml = mHtml.substring(start, end + "</html>".length());
        }
        mTitle = Jsoup.parse(mHtml).title();
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (getWebViewClient() != null) getWebViewClient().onPageStarted(mWebView, url, null);
            if (getWebChromeClient() != null) {
                getWebChromeClient().onProgressChanged(mWebView, 10);
                getWebChromeClient().onReceivedTitle(mWebView, mTitle);
                getWebChromeClient().onProgressChanged(mWebView, 100);
            }
            if (getWebViewClient() != null) getWebViewClient().onPageFinished(mWebView, url);
        });
    }

    /** The page's text, or an empty page when it can't be had, as a WebView shows an error page. */
    private String fetch(String url) {
        if (url == null) {
            return "";
        }
        try (InputStream in = url.startsWith(ASSET_PREFIX)
                ? mWebView.getContext().getAssets().open(url.substring(ASSET_PREFIX.length()))
                : url.startsWith("file:") ? new FileInputStream(Uri.parse(url).getPath())
                : url.startsWith("http:") || url.startsWith("https:") ? new URL(url).openStream() : null) {
            if (in == null) {
                return "";
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** As a WebView answers a script's string: quoted, with JSON escapes. */
    private static String toJsonString(String text) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c == '\n') {
                json.append("\\n");
            } else if (c < 0x20 || c == '<' || c > 0x7e) {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        return json.append('"').toString();
    }

    /** Prints the page as one PDF page, of the media size that the layout asked for. */
    private class PdfAdapter extends PrintDocumentAdapter {
        private final String mName;
        private PrintAttributes mAttributes;

        PdfAdapter(String name) {
            mName = name;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                             LayoutResultCallback callback, Bundle extras) {
            mAttributes = newAttributes;
            callback.onLayoutFinished(new PrintDocumentInfo.Builder(mName)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build(), true);
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                            WriteResultCallback callback) {
            PrintAttributes.MediaSize size = mAttributes.getMediaSize();
            // As in a real WebView, the pages are written after onWrite returns. The caller owns the
            // descriptor and closes it.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    FileOutputStream out = new FileOutputStream(destination.getFileDescriptor());
                    out.write(pdf(size.getWidthMils() * 72 / 1000, size.getHeightMils() * 72 / 1000,
                            mTitle, String.valueOf(getUrl())));
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (IOException e) {
                    callback.onWriteFailed(e.getMessage());
                }
            });
        }
    }

    private static byte[] pdf(int width, int height, String title, String address) {
        String text = "BT /F1 14 Tf 36 " + (height - 56) + " Td (" + pdfText(title) + ") Tj 0 -22 Td ("
                + pdfText(address) + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "]"
                        + " /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** PDF string text: printable ASCII, with ( ) and \ escaped. */
    private static String pdfText(String text) {
        StringBuilder result = new StringBuilder();
        for (char c : (text == null ? "" : text).toCharArray()) {
            result.append(c == '(' || c == ')' || c == '\\' ? "\\" + c : c < 0x20 || c > 0x7e ? "?" : String.valueOf(c));
        }
        return result.toString();
    }
}
