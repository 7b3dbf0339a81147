/*
 * Event object that carries a full bookmark list, kept as the same list reference the sender
 * passed.
 */
package com.mirero.webtopdf.events;

import com.mirero.webtopdf.model.Bookmark;

import java.util.List;

public class OnBookmarksUpdatedEvent {

    public List<Bookmark> bookmarks;

    public OnBookmarksUpdatedEvent(List<Bookmark> bookmarks) {
        this.bookmarks = bookmarks;
    }
}
