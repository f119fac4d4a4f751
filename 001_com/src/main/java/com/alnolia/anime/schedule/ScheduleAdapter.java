/*
 * Flattens weekday channels into one ListView list: each channel contributes a placeholder header
 * row followed by its movies, with header positions kept in separatorPositions and a day-of-week
 * to position table in sections. getView inflates and binds one of two layouts per row type, and
 * data rows open the detail screen on click. getPositionForSection both looks up a day's header
 * and records it as the selected one. That selection, together with the static currentDate,
 * decides which header and which rows are drawn in the highlight colour. setChannels fills the
 * list and resets the selection.
 */
package com.alnolia.anime.schedule;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.alnolia.anime.R;
import com.alnolia.anime.data.Channel;
import com.alnolia.anime.data.Movie;
import com.alnolia.anime.detail.DetailActivity;
import com.alnolia.anime.stat.VvEvent;
import com.alnolia.anime.support.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class ScheduleAdapter extends BaseAdapter implements SectionIndexer {

    /**
     * Reference date for highlighting, shared by every instance; buildInfoText compares each
     * movie's updatedAt against it by calendar day through AppUtils.isSameDay, and
     * ScheduleFragment assigns it after each load.
     */
    public static long currentDate;


    private List<Movie> movies;

    /**
     * Positions in movies that hold header rows, kept sorted so getSelectedSectionMovies can find
     * the next header above a position with higher().
     */
    private TreeSet<Integer> separatorPositions;

    private LayoutInflater inflater;

    /**
     * One entry per channel in insertion order, tying a day-of-week number to its header position
     * for getPositionForSection.
     */
    private List<SectionInfo> sections;

    /**
     * Position of the header row currently marked selected, or -1 for none; set by
     * getPositionForSection and reset by clearItems.
     */
    private int selectedIndex = -1;

    private int normalColor;
    private int premiereColor;

    public ScheduleAdapter(Context context) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        movies = new ArrayList<Movie>();
        separatorPositions = new TreeSet<Integer>();
        sections = new ArrayList<SectionInfo>();
        normalColor = context.getResources().getColor(R.color.local_download_filename_color);
        premiereColor = context.getResources().getColor(R.color.xinfan_premiere_time_color);
    }

    private static class SectionInfo {
        String title;
        int dayOfWeek;
        int position;
    }

    private static final int TYPE_DATA = 0;
    private static final int TYPE_SEPARATOR = 1;

    @Override
    public int getItemViewType(int position) {
        return separatorPositions.contains(position) ? TYPE_SEPARATOR : TYPE_DATA;
    }

    /**
     * Two types let ListView recycle header and data rows separately, so a convertView handed to
     * getView always carries the holder for its own layout.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Header rows are not clickable; ItemClickListener checks the same rule before opening the
     * detail screen.
     */
    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != TYPE_SEPARATOR;
    }

    @Override
    public int getCount() {
        return movies == null ? 0 : movies.size();
    }

    public Movie getMovie(int position) {
        return movies == null ? null : movies.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getMovie(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Holds the row position captured at bind time; getView creates a fresh one on every bind
     * because a recycled view may now show a different position.
     */
    private class ItemClickListener implements View.OnClickListener {
        private ItemClickListener(int position) {
            this.position = position;
        }

        private int position;

        @Override
        public void onClick(View v) {
            Movie movie = movies.get(position);
            if (isEnabled(position) ) {
                DetailActivity.start(v.getContext(), movie, VvEvent.Referer.SCHEDULES);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        int type = getItemViewType(position);
        // The holder is created once per inflated view and kept as its tag: a separator fills only
        // titleView and pointView, a data row fills titleView, infoView and container.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case TYPE_DATA:
                    convertView = inflater.inflate(R.layout.schedules_item, null);
                    holder.container = (LinearLayout) convertView.findViewById(R.id.item_contaner);
                    holder.titleView = (TextView) convertView.findViewById(R.id.title);
                    holder.infoView = (TextView) convertView.findViewById(R.id.tv_movie_info);
                    break;
                case TYPE_SEPARATOR:
                    convertView = inflater.inflate(R.layout.schedules_separator_item, null);
                    holder.titleView = (TextView) convertView.findViewById(R.id.textSeparator);
                    holder.pointView = (ImageView) convertView.findViewById(R.id.iv_point);
                    break;
                default:
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        switch (type) {
            case TYPE_DATA:
                holder.container.setOnClickListener(new ItemClickListener(position));
                holder.bind(movies.get(position));
                break;
            case TYPE_SEPARATOR:
                holder.titleView.setText(movies.get(position).title);
                // Only the selected header gets the highlight colour and solid point; the else
                // branch resets both because a recycled separator may still carry the selected
                // look.
                if(position == selectedIndex){
                    holder.titleView.setTextColor(premiereColor);
                    holder.pointView.setImageResource(R.drawable.point_solid);
                }else{
                    holder.titleView.setTextColor(normalColor);
                    holder.pointView.setImageResource(R.drawable.point_hollow);
                }
                break;

            default:
                break;
        }
        return convertView;
    }

    private class ViewHolder {
        TextView titleView;
        TextView infoView;
        LinearLayout container;
        ImageView pointView;

        public void bind(Movie movie) {
            titleView.setText(movie.title);
            infoView.setText(buildInfoText(movie));
        }

        /**
         * Formats the episode line and colours the part after the fullwidth colon; if the text has
         * no such colon, indexOf gives -1, startIndex becomes 0 and the whole line is coloured.
         */
        private SpannableStringBuilder buildInfoText(Movie movie) {
            String info = null;
            int startIndex = 0;
            int endIndex = 0;
            // Serial movies show episodeCount, others totalEpisodeCount, each in its own resource
            // format.
            if (movie.isSerial()) {
                info = String.format(infoView.getContext().getResources()
                        .getString(R.string.short_update_info2), movie.episodeCount);
                startIndex = info.indexOf("\uff1a") + 1;
                endIndex = info.length();
            } else {
                info = String.format(infoView.getContext().getResources()
                        .getString(R.string.short_ep_complete2), movie.totalEpisodeCount);
                startIndex = info.indexOf("\uff1a") + 1;
                endIndex = info.length();
            }

            SpannableStringBuilder builder = new SpannableStringBuilder(info);
            List<Movie> movies = getSelectedSectionMovies();
            //只有星期时间和当前时间一致且为选中movies才显示不同颜色
            if(isSameDayAsCurrent(movie.updatedAt) && movies != null && movies.contains(movie)){
                ForegroundColorSpan span = new ForegroundColorSpan(infoView.getContext().getResources().getColor(R.color.xinfan_premiere_time_color));
                builder.setSpan(span, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleView.setTextColor(premiereColor);
            }else{
                titleView.setTextColor(normalColor);
            }
            return builder;
        }

        private boolean isSameDayAsCurrent(long date){
            return AppUtils.isSameDay(date,ScheduleAdapter.currentDate);
        }
    }

    /**
     * Rebuilds the flat list from scratch, each channel adding its header row and then its movies.
     * Example: channels with 2 and 3 movies give headers at 0 and 3 and seven rows in all.
     * selectedIndex stays -1 until getPositionForSection runs again.
     */
    public void setChannels(List<Channel> channels) {
        clearItems();
        for (Channel channel : channels) {
            addChannel(channel);
            addChannelMovies(channel);
        }
        notifyDataSetChanged();
    }

    private void clearItems() {
        selectedIndex = -1;
        if (!movies.isEmpty()) {
            movies.clear();
        }

        if (!separatorPositions.isEmpty()) {
            separatorPositions.clear();
        }

        if (!sections.isEmpty()) {
            sections.clear();
        }
    }

    /**
     * The header is a placeholder Movie carrying the channel title with id Integer.MAX_VALUE; its
     * index is the slot just appended, recorded both in separatorPositions and in the new
     * SectionInfo.
     */
    private void addChannel(Channel channel) {
        Movie movie = new Movie();
        movie.title = channel.title;
        movie.id = Integer.MAX_VALUE;
        movies.add(movie);

        int position = movies.size() == 0 ? 0 : (movies.size() - 1);
        separatorPositions.add(position);

        SectionInfo sectionInfo = new SectionInfo();
        sectionInfo.title = channel.title;
        sectionInfo.dayOfWeek = channel.dayOfWeek;
        sectionInfo.position = position;

        sections.add(sectionInfo);
    }

    /**
     * Items are appended right after their header, so a channel's rows run up to the next header
     * position.
     */
    private void addChannelMovies(Channel channel) {
        movies.addAll(channel.items);
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * Treats section as a day-of-week number and returns the first matching header position, or -1
     * if none; as a side effect it marks that header selected, which getView and buildInfoText
     * read for highlighting.
     */
    @Override
    public int getPositionForSection(int section) {
        int position = -1;
        for (int i = 0; i < sections.size(); ++i) {
            if (sections.get(i).dayOfWeek == section) {
                position = sections.get(i).position;
                selectedIndex = position;
                break;
            }
        }

        return position;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    /**
     * Returns the rows from the selected header up to, but not including, the next header, or to
     * the end for the last section; the header row itself is included. With headers at 0 and 3 in
     * seven rows, selectedIndex 3 gives subList(3, 7). Returns null when nothing is selected. The
     * result is a view backed by movies.
     */
    private List<Movie> getSelectedSectionMovies(){
        //最后一个section,直接返回selectedIndex到列表最后的Movie集合
        Integer nextSeparator = separatorPositions.higher(selectedIndex);
        List<Movie> movies=null;
        if(selectedIndex != -1){
            int end = nextSeparator != null ? nextSeparator.intValue() :this.movies.size();
            movies = this.movies.subList(selectedIndex, end);
        }
        return movies;
    }
}
