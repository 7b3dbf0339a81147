/*
 * Event carrying the URL of saved content together with a context.
 */
package com.mirero.webtopdf.events;

import android.content.Context;

public class OnContentSavedEvent {

    public Context context;
    public String url;

    public OnContentSavedEvent(Context context, String url) {
        // Keeps only the application context, so the event holds no Activity; a null context
        // throws here.
        this.context = context.getApplicationContext();
        this.url = url;
    }
}
