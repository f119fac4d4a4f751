/*
 * Feeds a list of new-release movies grouped by channel, flattening each channel into a header row
 * followed by its movies. updateChannels rebuilds that flat list and records each header's index
 * in separatorPositions. getItemViewType, isEnabled and getView all use that set to choose between
 * the header layout and the movie card. ViewHolder fills movie cards, including styled score and
 * update text, and each row gets a click listener that opens the detail screen for non-header
 * rows.
 */
package com.alnolia.anime.xinfan;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.anime.R;
import com.alnolia.anime.image.ImageLoader;
import com.alnolia.anime.data.Channel;
import com.alnolia.anime.data.Movie;
import com.alnolia.anime.detail.DetailActivity;
import com.alnolia.anime.stat.VvEvent;
import com.alnolia.anime.support.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class XinfanAdapter extends BaseAdapter {

    private ImageLoader imageLoader;
    private LayoutInflater inflater;

    /**
     * Holds both real movies and placeholder Movie objects standing for channel headers; the two
     * are told apart only through separatorPositions.
     */
    private List<Movie> movies;

    /**
     * Indexes in movies that are headers; the set ignores duplicates and gives ordered lookups.
     */
    private TreeSet<Integer> separatorPositions;

    public XinfanAdapter(Context context, ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        movies = new ArrayList<Movie>();
        separatorPositions = new TreeSet<Integer>();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is a header and 0 a movie card; getViewTypeCount's 2 must cover both values for
        // view recycling to work.
        return separatorPositions.contains(position) ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows report themselves as disabled, so the list does not treat them as
        // selectable.
        return getItemViewType(position) != 1;
    }

    @Override
    public int getCount() {
        return movies == null ? 0 : movies.size();
    }

    @Override
    public Object getItem(int position) {
        return getMovie(position);
    }

    public Movie getMovie(int position) {
        return movies == null ? null : movies.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int type = getItemViewType(position);
        ViewHolder holder = null;
        View view = convertView;
        // The ListView recycles views per view type, so a reused view's tag holds a holder of the
        // matching layout.
        if (view == null) {
            holder = new ViewHolder();
            switch (type) {
                case 0:
                    view = inflater.inflate(R.layout.xinfan_grid_item, null);
                    
                    holder.poster = (ImageView) view.findViewById(R.id.poster);
                    holder.score = (TextView) view.findViewById(R.id.score);
                    holder.title = (TextView) view.findViewById(R.id.tv_movie_name);
                    holder.type = (TextView) view.findViewById(R.id.tv_movie_type);
                    holder.intro = (TextView) view.findViewById(R.id.tv_movie_intro);
                    holder.badge = (ImageView) view.findViewById(R.id.badge);
                    holder.time = (TextView) view.findViewById(R.id.tv_movie_time);
                    break;
                case 1:
                    view = inflater.inflate(R.layout.xinfan_separator_item, null);
                    holder.title = (TextView) view.findViewById(R.id.textSeparator);
                    break;
            }
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // A new listener is set on every bind so a recycled view captures the position it now
        // shows.
        view.setOnClickListener(new ItemClickListener(position));
        switch (type) {
            case 0:
                holder.bind(movies.get(position), imageLoader);
                break;
            case 1:
                // Header rows show only the title copied from the channel in addSeparator.
                holder.title.setText(movies.get(position).title);
                break;

            default:
                break;
        }

        return view;
    }

    public void updateChannels(List<Channel> channels) {
        //清空老的数据信息
        clearData();
        // For channel A with 3 movies and channel B with 2, movies becomes A, a1, a2, a3, B, b1,
        // b2 and separatorPositions holds 0 and 4.
        for (Channel channel : channels) {
            addSeparator(channel);
            addChannelItems(channel);
        }
        notifyDataSetChanged();
    }

    private void clearData() {
        if (!movies.isEmpty()) {
            movies.clear();
        }
        if (!separatorPositions.isEmpty()) {
            separatorPositions.clear();
        }
    }

    private void addSeparator(Channel channel) {
        Movie item = new Movie();
        item.title = channel.title;
        item.id = Integer.MAX_VALUE;
        movies.add(item);
        // After the add, the header sits in the last slot, so its index is size - 1.
        separatorPositions.add(movies.size() == 0 ? 0 : movies.size() - 1);
    }

    private void addChannelItems(Channel channel) {
        // channel.items must not be null, since addAll throws on a null collection.
        movies.addAll(channel.items);
    }

    private static class ViewHolder {
        ImageView poster;
        TextView score;
        TextView title;
        TextView type;
        TextView intro;
        ImageView badge;
        TextView time;

        public void bind(Movie item, ImageLoader imageLoader) {
            // Every field is rewritten on each bind so nothing from a recycled row's previous
            // movie is left behind; the badge visibility is set inside buildUpdateInfo.
            imageLoader.displayImage(item.poster, poster);
            title.setText(item.title);
            intro.setText(item.summary);
            score.setText(buildScore(item));
            time.setText(buildUpdateInfo(item));
            bindTags(item);
        }

        private void bindTags(Movie item) {
            final String[] tags = item.tags;
            if (tags != null && tags.length > 0) {
                final StringBuilder tagsBuilder = new StringBuilder();
                for (String tag : tags) {
                    // Each tag is followed by a space, so tags A and B become "A B " before going
                    // into the category format; with no tags the fallback text is used.
                    tagsBuilder.append(tag).append(" ");
                }
                type.setText(String.format(type.getContext().getResources().getString(R.string.category), tagsBuilder.toString()));
            } else {
                type.setText(String.format(type.getContext().getResources().getString(R.string.category), "未知"));
            }
        }

        private SpannableStringBuilder buildScore(Movie item) {
            // A rating of 0 returns null, which sets the score view to empty text.
            final String scoreStr = String.valueOf(item.ratings);
            SpannableStringBuilder styledText = null;
            if (!TextUtils.isEmpty(scoreStr) && item.ratings != 0) {
                styledText = new SpannableStringBuilder(scoreStr);
                int start = 0;
                // The enlarged span runs from the start to the dot; for the text "8.5" it covers
                // indexes 0 to 1, the "8".
                int end = scoreStr.indexOf(".");
                if (end == 0) {
                    end = scoreStr.length() - 1;
                }
                final Resources resources = score.getContext().getResources();
                final int size = resources.getDimensionPixelSize(R.dimen.xinfan_score_integer_size);
                styledText.setSpan(new AbsoluteSizeSpan(size), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return styledText;
        }

        private SpannableStringBuilder buildUpdateInfo(Movie item) {
            // Preview items show the badge and premiere date. Serial items show the episode count,
            // colored. All others show the total episode count without color.
            final String updateInfo;
            boolean isColored = true;
            if (item.isPreview()) {
                badge.setVisibility(View.VISIBLE);
                updateInfo = String.format(time.getContext().getResources().getString(R.string.common_movie_premiere_time),
                        AppUtils.formatDateShort(item.publishAt));
            } else {
                badge.setVisibility(View.GONE);
                if (item.isSerial()) {
                    updateInfo = String.format(time.getContext().getResources().getString(R.string.short_update_info), item.episodeCount);
                } else {
                    updateInfo = String.format(time.getContext().getResources().getString(R.string.short_ep_complete), item.totalEpisodeCount);
                    isColored = false;
                }
            }
            // Styling starts after the full-width colon. If the formatted text has none, indexOf
            // gives -1, start becomes 0 and the whole text is styled.
            final int colonPosition = updateInfo.indexOf("：");
            final int start = colonPosition + 1;
            return styleText(updateInfo, start, updateInfo.length(), isColored);
        }

        private SpannableStringBuilder styleText(String text, int start, int end, boolean isColored) {
            final SpannableStringBuilder style = new SpannableStringBuilder(text);
            final Resources resources = time.getContext().getResources();
            if (isColored) {
                final int color = resources.getColor(R.color.xinfan_premiere_time_color);
                style.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            final int size = resources.getDimensionPixelSize(R.dimen.update_info_font_size);
            // The size span is always applied, and the color span only when isColored.
            style.setSpan(new AbsoluteSizeSpan(size), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return style;
        }
    }

    /**
     * Opens the detail screen for the movie at the captured position with the new-arrival referer;
     * header rows return early.
     */
    private class ItemClickListener implements View.OnClickListener {

        private int position;

        private ItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            final Movie movie = movies.get(position);
            if (!isEnabled(position)) {
                return;
            }
            DetailActivity.start(v.getContext(), movie, VvEvent.Referer.NEW_ARRIVIAL);
        }
    }
}
