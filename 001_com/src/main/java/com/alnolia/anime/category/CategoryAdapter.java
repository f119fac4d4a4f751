/*
 * Feeds a grid of category tiles from a list of NameValue entries. setItems stores the list and
 * notifies the view, getCount and itemAt read it, and getView reuses inflated rows through a
 * ViewHolder kept in each row's tag. Each row is then bound to its entry's label and poster
 * through the shared ImageLoader. A null list counts as zero items.
 */
package com.alnolia.anime.category;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnolia.anime.R;
import com.alnolia.anime.data.NameValue;
import com.alnolia.anime.image.ImageLoader;

import java.util.List;

/**
 * 记录分类的adapter
 */
public class CategoryAdapter extends BaseAdapter {
    /**
     * Held by reference as given to setItems; null until the first call.
     */
    private List<NameValue> items;
    private ImageLoader imageLoader;

    public CategoryAdapter(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    @Override
    public Object getItem(int position) {
        return itemAt(position);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    public NameValue itemAt(int position) {
        // Returns null only when no list is set; otherwise an out-of-range position throws from
        // List.get.
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A fresh row is inflated and its child views are looked up once; a recycled row gets the
        // same holder back from its tag, so the lookups are not repeated while scrolling.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item, null);
            holder.container = (RelativeLayout) convertView.findViewById(R.id.category_contaner);
            holder.poster = (ImageView) convertView.findViewById(R.id.poster);
            holder.label = (TextView) convertView.findViewById(R.id.tv_label);
            holder.center = (TextView) convertView.findViewById(R.id.tv_center);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The entry is non-null here because getCount is zero whenever items is null, so getView
        // is not reached.
        holder.bind(itemAt(position), imageLoader);

        return convertView;
    }

    public void setItems(List<NameValue> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        RelativeLayout container;
        ImageView poster;
        TextView label;
        TextView center;

        public void bind(NameValue nameValue, ImageLoader imageLoader) {
        	   // The entry labelled 全部 gets the category_all_bg background with its text in
        	   // tv_center and the poster cleared; every other entry shows its label in tv_label.
        	   if (nameValue.label.equals("全部")) {
                   poster.setImageBitmap(null);
                   poster.setBackgroundDrawable(null);
                   container.setBackgroundResource(R.drawable.category_all_bg);
                   label.setVisibility(View.INVISIBLE);
                   center.setVisibility(View.VISIBLE);
                   center.setText(nameValue.label);
               } else {
            	    container.setBackgroundResource(R.drawable.xinfan_grid_bg);
                   label.setVisibility(View.VISIBLE);
                   label.setText(nameValue.label);
                   center.setVisibility(View.INVISIBLE);
               }

            // An empty or null poster URL skips the load entirely.
            if (!TextUtils.isEmpty(nameValue.poster)) {
                imageLoader.displayImage(nameValue.poster, poster);
            }
        }
    }
}
