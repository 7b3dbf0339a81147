/*
 * Mutable bookmark record holding a URL, a title, a date as a long and a pinned flag. Equality and
 * hash code use only the URL, so bookmarks with the same URL match in sets and maps whatever their
 * title or flag. A null URL makes hashCode throw.
 */
package com.mirero.webtopdf.model;

public class Bookmark {

    private String mUrl;
    private String mTitle;
    private long mDate;
    private boolean mPinned;

    public Bookmark(String url, String title, long date, boolean pinned) {
        mUrl = url;
        mTitle = title;
        mDate = date;
        mPinned = pinned;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public long getDate() {
        return mDate;
    }

    public void setDate(long date) {
        mDate = date;
    }

    public boolean isPinned() {
        return mPinned;
    }

    public void setPinned(boolean pinned) {
        this.mPinned = pinned;
    }

    @Override
    public boolean equals(Object object) {
        // Requires the exact class, so an instance of a subclass never equals a Bookmark.
        return object != null &&
                object.getClass() == Bookmark.class &&
                ((Bookmark) object).getUrl().equals(getUrl());
    }

    @Override
    public int hashCode() {
        return getUrl().hashCode();
    }

}
