/*
 * Pairs a fixed page URL with its parsed jsoup Document, which setDocument can replace while the
 * URL stays the same.
 */
package com.mirero.webtopdf.model;

import org.jsoup.nodes.Document;

public class Article {
    private final String mUrl;
    private Document mDocument;

    public Article(String url, Document document) {
        mDocument = document;
        mUrl = url;
    }

    public Document getDocument() {
        return mDocument;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setDocument(Document newDocument) {
        mDocument = newDocument;
    }
}
