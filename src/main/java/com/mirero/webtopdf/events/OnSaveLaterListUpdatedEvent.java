/*
 * Event that carries the save-later list, kept as the same list reference the sender passed.
 */
package com.mirero.webtopdf.events;

import com.mirero.webtopdf.model.SaveLaterItem;

import java.util.List;

public class OnSaveLaterListUpdatedEvent {

    public List<SaveLaterItem> saveLaterItems;

    public OnSaveLaterListUpdatedEvent(List<SaveLaterItem> saveLaterItems) {
        this.saveLaterItems = saveLaterItems;
    }
}
