/*
 * Binds suggestion rows from a cursor's "content" column into search_suggest_item views. The last
 * row is turned into a prompt to search for that text. Position lookups go through getCursorAt, so
 * getContent and getMovieId read from the single shared cursor moved to the requested row;
 * subclasses such as RecordAdapter override the column reads and bindView.
 */
package com.alnolia.anime.search;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.alnolia.logging.Logger;
import com.alnolia.anime.R;

/**
 * 搜索建议的 Adapter
 */
class SuggestAdapter extends ResourceCursorAdapter {
    private static final Logger logger = Logger.getLogger(SuggestAdapter.class);

    @Override
    public Object getItem(int position) {
        return getCursorAt(position);
    }

    public SuggestAdapter(Context context, Cursor cursor) {
        // The true argument turns on auto-requery, so the list refreshes when the cursor's content
        // changes.
        super(context, R.layout.search_suggest_item, cursor, true);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    public Cursor getCursorAt(int position) {
        // CursorAdapter.getItem moves the shared cursor to the position and returns that same
        // object, so values must be read before another position is requested.
        return (Cursor) super.getItem(position);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView textView = (TextView) view.findViewById(R.id.suggest);
        String text = cursor.getString(cursor.getColumnIndex("content"));

        // Only the final row becomes the search prompt: with three rows, the row at position 2
        // whose content is abc shows 搜索"abc" with the search icon.
        if(cursor.getPosition() == getCount() - 1){
            text = "搜索" + quote(text);
            Drawable drawable = context.getResources().getDrawable(R.drawable.search);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            textView.setCompoundDrawables(drawable, null, null, null);
        }else{
            // Drawables are cleared on the other rows because recycled views may still carry the
            // icon from an earlier last row.
            textView.setCompoundDrawables(null, null, null, null);
        }
        textView.setText(text);
    }

    public String getContent(int position) {
        Cursor cursor = getCursorAt(position);
        return cursor != null ? cursor.getString(cursor.getColumnIndex("content"))
                : null;
    }

    public int getMovieId(int position) {
        Cursor cursor = getCursorAt(position);
        return cursor != null ? cursor.getInt(cursor.getColumnIndex("movie_id")) : -1;
    }

    private String quote(String content){
        return "\""+content+"\"";
    }
}
