/*
 * Holds one file or folder entry as plain public fields set once by the constructor, keeping the
 * DocumentFile it came from alongside its URI string, name, timestamp and size.
 */
package com.mirero.webtopdf.model;

import androidx.documentfile.provider.DocumentFile;

public class MySimpleFile {
    public String name;
    public boolean isFolder;
    public String uriString;
    public long lastModified;
    public long size;

    public DocumentFile documentFile;

    /**
     * Arguments take the URI string first and the name second, an order that differs from the
     * field declarations.
     */
    public MySimpleFile(String uriString, String name, boolean isFolder, long lastModified, long size, DocumentFile documentFile) {
        this.name = name;
        this.isFolder = isFolder;
        this.lastModified = lastModified;
        this.uriString = uriString;
        this.documentFile = documentFile;
        this.size = size;
    }
}
