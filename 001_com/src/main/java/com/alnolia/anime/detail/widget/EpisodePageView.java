/*
 * Shows one page of episode titles in a grid. The caller passes the full episode array with a
 * start and an exclusive end index. The inner adapter turns each grid position into the array
 * index start + position. Taps go to OnEpisodeClickListener with that episode and its array index.
 * setSelectedItem gives one index a fixed highlight color. The grid and adapter are built in every
 * constructor, so the setters can be used right after construction.
 */
package com.alnolia.anime.detail.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnolia.logging.Logger;
import com.alnolia.anime.R;
import com.alnolia.anime.data.Episode;

public class EpisodePageView extends RelativeLayout {

    private static final Logger logger = Logger.getLogger(EpisodePageView.class);
    private EpisodeAdapter adapter;
    private GridView episodeGrid;
    private Episode[] episodes;
    private OnEpisodeClickListener clickListener;

    /**
     * Receives taps; pos is the index into the whole episode array, not the position of the cell
     * in the grid.
     */
    public interface OnEpisodeClickListener {

        public void onEpisodeClick(Episode episode, int pos);
    }

    public EpisodePageView(Context context) {
        this(context, null);
    }

    public EpisodePageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EpisodePageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public void setEpisodeClickListener(OnEpisodeClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * The end index is exclusive, so 0..20 shows 20 items. The range is stored before setEpisodes
     * notifies, so the grid refreshes with the new range.
     */
    public void setEpisodePage(Episode[] episodes, int startPos, int endPos) {
        this.episodes = episodes;
        adapter.setRange(startPos, endPos);
        adapter.setEpisodes(episodes);
    }

    /**
     * The same number is used two ways: the adapter compares it with array indexes to color a
     * title, and the grid uses it as a position to select.
     */
    public void setSelectedItem(int selectedPos) {
        adapter.setSelectedId(selectedPos);
        episodeGrid.setSelection(selectedPos);
    }

    private void initViews() {
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this view as root attaches the layout here, so findViewById below can
        // find the grid.
        inflater.inflate(R.layout.episode_grid, this);

        // 使GridView居中
        setGravity(Gravity.CENTER_HORIZONTAL);

        episodeGrid = (GridView) findViewById(R.id.grid);
        adapter = new EpisodeAdapter(context);
        episodeGrid.setAdapter(adapter);
        episodeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (clickListener != null) {
                    // Both values use the page offset: with a page of 20..40, tapping the third
                    // cell (position 2) reports episodes[22] and pos 22.
                    clickListener.onEpisodeClick(adapter.getEpisode(position), (int) adapter.getItemId(position));
                }
            }
        });
    }

    private static final class EpisodeAdapter extends BaseAdapter {

        private Resources resources;
        private Episode[] episodes;
        /**
         * start and end mark the page inside episodes; end is exclusive.
         */
        private int start;
        private int end;
        /**
         * Array index whose title gets the highlight color; it starts at 0, so index 0 is colored
         * until setSelectedId is called.
         */
        private int selectedId;

        public EpisodeAdapter(Context context) {
            resources = context.getResources();
        }

        @Override
        public int getCount() {
            // A range of 20..40 gives 20 cells; the count comes only from the range, not from
            // episodes.
            return end - start;
        }

        public Episode getEpisode(int pos) {
            // Adds start to turn a grid position into an array index; returns null while no array
            // has been set.
            return episodes == null ? null : episodes[start + pos];
        }

        @Override
        public Object getItem(int position) {
            return getEpisode(position);
        }

        @Override
        public long getItemId(int position) {
            return start + position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row keeps its ViewHolder in the tag, so the title view is looked up once
            // per inflated row.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.episode_item, null);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.episode_title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Episode episode = getEpisode(position);
            holder.title.setText(episode.getEpisodeIndexTitle());
            // Compares with the array index start + position, so the highlight stays with the
            // episode, not with the cell.
            if (selectedId == getItemId(position)) {
                holder.title.setTextColor(0xfff1504f);
            } else {
                holder.title.setTextColor(resources.getColor(R.color.episode_title_selector));
            }
            return convertView;
        }

        public void setEpisodes(Episode[] episodes) {
            this.episodes = episodes;
            notifyDataSetChanged();
        }

        /**
         * Stores the range without notifying; the grid only redraws on the next setEpisodes or
         * setSelectedId.
         */
        private void setRange(int start, int end) {
            this.start = start;
            this.end = end;
        }

        public void setSelectedId(int selectedId) {
            this.selectedId = selectedId;
            notifyDataSetChanged();
        }
    }

    private static final class ViewHolder {

        TextView title;
    }

}
