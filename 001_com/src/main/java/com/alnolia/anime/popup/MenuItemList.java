/*
 * Ordered store for popup-menu entries: addItem creates an entry, appends it and returns it, and
 * getItems hands out the live list that the adapter reads.
 */
package com.alnolia.anime.popup;

import java.util.ArrayList;
import java.util.List;

public class MenuItemList {
    private final List<MenuItem2> items;

    public MenuItemList() {
        items = new ArrayList<MenuItem2>();
    }

    public MenuItem2 addItem(int groupId, int itemId, int order,
            CharSequence title) {
        MenuItem2 item = new MenuItem2(groupId, itemId, order, title);
        items.add(item);
        return item;
    }

    public List<MenuItem2> getItems() {
        return items;
    }
}
