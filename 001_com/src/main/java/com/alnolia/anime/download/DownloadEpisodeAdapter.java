/*
 * Feeds the download screen's episode grid, one cell per episode showing its index. Each cell's
 * state comes from two places: a DownloadManager2 task named "movieId_index" makes it selected,
 * and a pick in selectedPositions with no task makes it disabled. setSelectedPositions stores the
 * list it is given, so the caller's later changes show on the next redraw.
 */
package com.alnolia.anime.download;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alnolia.logging.Logger;
import com.alnolia.anime.R;
import com.alnolia.anime.data.Episode;
import com.alnolia.mediaserver.download.TaskInfo;

import java.util.ArrayList;
import java.util.List;

public class DownloadEpisodeAdapter extends BaseAdapter {

    private static final Logger logger = Logger.getLogger(DownloadEpisodeAdapter.class);
    private Episode[] episodes;
    private LayoutInflater inflater;
    /**
     * Grid positions the user has picked; replaced by setSelectedPositions.
     */
    private List<Integer> selectedPositions = new ArrayList<Integer>();
    private int movieId;

    public DownloadEpisodeAdapter(Context context, int movieId, Episode[] episodes) {
        this.episodes = episodes;
        this.movieId = movieId;
        inflater = LayoutInflater.from(context);
    }

    public void setEpisodes(Episode[] episodes) {
        this.episodes = episodes;
        notifyDataSetChanged();
    }

    public void setSelectedPositions(List<Integer> selectedPositions) {
        this.selectedPositions = selectedPositions;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return episodes != null ? episodes.length : 0;
    }

    public Episode getEpisode(int position) {
        // Positions at or past the end give null; with no array, getCount is 0 and the array is
        // never touched.
        return position < getCount() ? episodes[position] : null;
    }

    @Override
    public Object getItem(int position) {
        return getEpisode(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.download_episode_item, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.tv_episode_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Episode episode = getEpisode(position);
        // Empty cells get blank text.
        if (episode != null) {
            bindItem(holder, episode, position);
            holder.title.setText(String.valueOf(episode.index));
        } else {
            holder.title.setText("");
        }
        return convertView;
    }

    /**
     * Existing tasks win over picks. For movie 12 and episode index 3 the looked-up name is
     * "12_3". If found, the cell is selected; if not and the position is picked, it is disabled.
     */
    private void bindItem(ViewHolder holder, Episode episode, int position) {
        TaskInfo task;
        // Resets both flags first, because a recycled view may still carry another cell's state.
        holder.title.setEnabled(true);
        holder.title.setSelected(false);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(movieId).append('_').append(episode.index);
        String taskName = stringBuilder.toString();
        task = DownloadManager2.getInstance().findTask(taskName);
        if (task != null) {
            holder.title.setSelected(true);
        } else if (selectedPositions.contains(position)) {
            holder.title.setEnabled(false);
        }
    }

    final class ViewHolder {
        TextView title;
    }
}
