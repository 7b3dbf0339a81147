/*
 * Event describing a pager click: the item position and whether to go next or back.
 */
package com.mirero.webtopdf.events;

public class OnPagerClickEvent {

    public static final int ACTION_NEXT = 0;
    public static final int ACTION_PREV = 1;

    public int action;
    public int position;

    /**
     * Takes position first and action second, the reverse of the field order, so callers must pass
     * them in that order.
     */
    public OnPagerClickEvent(int position, int action) {
        this.action = action;
        this.position = position;
    }
}
