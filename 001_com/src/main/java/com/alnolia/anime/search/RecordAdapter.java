/*
 * Adapts the search-history cursor for the suggestion list by reusing SuggestAdapter's row layout
 * and cursor access while reading the "record" column instead of "content". Every history row gets
 * the same leading icon.
 */
package com.alnolia.anime.search;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.alnolia.anime.R;

public class RecordAdapter extends SuggestAdapter {
    public RecordAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public String getContent(int position) {
        Cursor cursor = getCursorAt(position);
        // CursorAdapter.getItem returns null when the adapter has no valid cursor, so this yields
        // null rather than throwing.
        return cursor != null ? cursor.getString(cursor.getColumnIndex("record"))
                : null;
    }

    @Override
    public int getMovieId(int position) {
        Cursor cursor = getCursorAt(position);
        // The logic matches the parent's version: -1 marks a position with no cursor behind it.
        return cursor != null ? cursor.getInt(cursor.getColumnIndex("movie_id")) : -1;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView textView = (TextView) view.findViewById(R.id.suggest);
        String text = cursor.getString(cursor.getColumnIndex("record"));
        Drawable drawable = context.getResources().getDrawable(R.drawable.search_record);
        // setCompoundDrawables draws nothing unless the drawable has bounds, so the intrinsic size
        // is set first.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        textView.setCompoundDrawables(drawable, null, null, null);
        textView.setText(text);
    }
}
