/*
 * Plain popup-menu entry that stores group, id, order and title; getItemId returns the id that the
 * adapter also reports.
 */
package com.alnolia.anime.popup;

public class MenuItem2 {
    public int groupId;
    public int itemId;
    public int order;
    public CharSequence title;

    public MenuItem2(int groupId, int itemId, int order, CharSequence title) {
        this.groupId = groupId;
        this.itemId = itemId;
        this.order = order;
        this.title = title;
    }

    public int getItemId() {
        return itemId;
    }
}
