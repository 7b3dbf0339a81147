/*
 * Mutable record of a page kept for saving later: a URL, a title, a date as a long and a saved
 * flag. As with Bookmark, equals and hashCode compare only the URL, so the flag and title never
 * affect matching. A null URL makes hashCode throw.
 */
package com.mirero.webtopdf.model;

public class SaveLaterItem {
    private String mUrl;
    private String mTitle;
    private long mDate;
    private boolean mIsSaved;


    public boolean isSaved() {
        return mIsSaved;
    }

    public void setIsSaved(boolean isSaved) {
        this.mIsSaved = isSaved;
    }

    public SaveLaterItem(String url, String title, long date, boolean isSaved) {
        mUrl = url;
        mTitle = title;
        mDate = date;
        mIsSaved = isSaved;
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
        mTitle = title;
    }

    public long getDate() {
        return mDate;
    }

    public void setDate(long date) {
        mDate = date;
    }

    @Override
    public boolean equals(Object object) {
        // Requires the exact class, so a subclass instance never matches.
        return object != null &&
                object.getClass() == SaveLaterItem.class &&
                ((SaveLaterItem) object).getUrl().equals(getUrl());
    }

    @Override
    public int hashCode() {
        return getUrl().hashCode();
    }

}
