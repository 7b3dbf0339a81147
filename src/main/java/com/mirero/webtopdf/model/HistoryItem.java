package com.mirero.webtopdf.model;

/**
 * A visited page: its URL, the title it reported and the time of the visit.
 */
public class HistoryItem {
    private String mUrl;
    private String mTitle;
    private long mDate;

    public HistoryItem(String url, String title, long date) {
        mUrl = url;
        mTitle = title;
        mDate = date;
    }

    public String getUrl() {
        return mUrl;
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
}
