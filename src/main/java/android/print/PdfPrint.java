package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import com.mirero.webtopdf.OnContentFileSaved;

import java.io.File;
import java.io.IOException;

/**
 * Prints a document adapter (a WebView's) straight into a PDF file, without the print dialog.
 * It lives in android.print because the layout and write callbacks have package-private
 * constructors.
 */
public class PdfPrint {

    private final PrintAttributes mPrintAttributes;

    public PdfPrint(PrintAttributes printAttributes) {
        mPrintAttributes = printAttributes;
    }

    /**
     * Lays the document out with the attributes given to the constructor, writes all its pages to
     * folder/fileName, then hands the file to the listener, which may be null.
     */
    public void print(final PrintDocumentAdapter printAdapter, final File folder, final String fileName,
                      final OnContentFileSaved listener) {
        final File file = new File(folder, fileName);
        printAdapter.onStart();
        printAdapter.onLayout(null, mPrintAttributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                final ParcelFileDescriptor descriptor;
                try {
                    descriptor = ParcelFileDescriptor.open(file,
                            ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
                } catch (IOException e) {
                    e.printStackTrace();
                    printAdapter.onFinish();
                    return;
                }
                printAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, descriptor, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                close(descriptor);
                                printAdapter.onFinish();
                                if (listener != null) {
                                    listener.onContentFileSaved(file);
                                }
                            }

                            @Override
                            public void onWriteFailed(CharSequence error) {
                                close(descriptor);
                                printAdapter.onFinish();
                            }
                        });
            }
        }, null);
    }

    private static void close(ParcelFileDescriptor descriptor) {
        try {
            descriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
