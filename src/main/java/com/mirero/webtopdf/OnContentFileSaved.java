/*
 * Callback that receives the exported PDF File; ContentExporter passes it on to PdfPrint.
 */
package com.mirero.webtopdf;

import java.io.File;

public interface OnContentFileSaved {
    void onContentFileSaved(File contentFile);
}
