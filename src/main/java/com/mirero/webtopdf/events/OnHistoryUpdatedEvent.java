/*
 * Event that carries a history list, kept as the same reference the sender passed.
 */
package com.mirero.webtopdf.events;

import com.mirero.webtopdf.model.HistoryItem;

import java.util.List;

public class OnHistoryUpdatedEvent {

    public List<HistoryItem> history;

    public OnHistoryUpdatedEvent(List<HistoryItem> history) {
        this.history = history;
    }
}
