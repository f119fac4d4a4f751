/*
 * Shows a list-style popup below an anchor view using a PopupWindow. Callers add entries through
 * getItems().addItem, optionally set a listener and a width, and then call show or showAtOffset.
 * That call builds a new ListView backed by a MenuAdapter over the shared MenuItemList, installs
 * it as content, applies the window settings in prepareWindow and drops the window down from the
 * anchor. Choosing an entry reports it to the listener, if one is set, and then dismisses the
 * popup.
 */
package com.alnolia.anime.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alnolia.anime.R;

public class PopupMenu {
    private View anchor;
    private View contentView;
    private Context context;
    private PopupWindow popupWindow;

    /**
     * This value is read in prepareWindow each time the popup is shown, so a setWidth call applies
     * from the next show onward.
     */
    private int width;

    private MenuItemList items;

    private OnMenuItemClickListener listener;

    public PopupMenu(Context context, View anchor) {
        this.context = context;
        this.anchor = anchor;

        items = new MenuItemList();
        popupWindow = new PopupWindow(this.context);
        width = this.context.getResources().getDimensionPixelSize(
                R.dimen.pupup_menu_width);

        // A ColorDrawable made without arguments is transparent, so the window gets a background
        // with no visible colour.
        popupWindow.setBackgroundDrawable(new ColorDrawable());

        // a touch outside the window closes it
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_OUTSIDE is delivered only because prepareWindow makes the window
                // outside-touchable; returning true consumes the event.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popupWindow.dismiss();
                    return true;
                }

                return false;
            }
        });
    }

    public void show() {
        showAtOffset(0, 0);
    }

    public void showAtOffset(int xOffset, int yOffset) {
        // A fresh ListView and adapter are made on every show, so entries added since the last
        // show appear.
        ListView listView = (ListView) LayoutInflater.from(context).inflate(
                R.layout.popmenu_list, null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The listener's boolean result is not used, and the popup is dismissed whether or
                // not a listener is set.
                if (listener != null) {
                    MenuAdapter adapter = (MenuAdapter) parent.getAdapter();
                    listener.onMenuItemClick(adapter.getMenuItem(position));
                }

                dismiss();
            }
        });

        listView.setAdapter(new MenuAdapter(this.items));
        setContentView(listView);

        // This call must follow setContentView, otherwise prepareWindow throws
        // IllegalStateException.
        prepareWindow();

        popupWindow.showAsDropDown(anchor, xOffset, yOffset);
    }

    protected void prepareWindow() {
        if (contentView == null) {
            // This throw is reached only when prepareWindow is called before any content is set,
            // because showAtOffset always sets content first.
            throw new IllegalStateException("setContentView was not called");
        }

        popupWindow.setWidth(width);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(contentView);
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
        popupWindow.setContentView(contentView);
    }

    public void setMenuItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public static interface OnMenuItemClickListener {
        public boolean onMenuItemClick(MenuItem2 item);
    }

    private static final class MenuAdapter extends BaseAdapter {
        private MenuItemList items;

        private MenuAdapter(MenuItemList items) {
            this.items = items;
        }

        public Object getItem(int i) {
            return this.getMenuItem(i);
        }

        public long getItemId(int i) {
            // Reports the entry's own itemId rather than its list position.
            return this.getMenuItem(i).itemId;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call, and the passed-in view is not reused.
            TextView textView = (TextView) LayoutInflater.from(
                    viewGroup.getContext()).inflate(R.layout.menu_item, null);
            MenuItem2 item = this.getMenuItem(i);

            textView.setText(item.title);
            return textView;
        }

        public MenuItem2 getMenuItem(int i) {
            // Position i indexes the live list directly, so i must be below getCount.
            return this.items.getItems().get(i);
        }

        @Override
        public int getCount() {
            return this.items.getItems().size();
        }
    }

    public MenuItemList getItems() {
        return items;
    }
}
