/*
 * Feeds the category grid from an in-memory list that grows through appendMovies and empties
 * through clearMovies, both driven by MovieListLoader. Each cell is bound through a recycled
 * ViewHolder. The holder loads the poster with the ImageLoader, which must be set before the first
 * getView, and builds two styled strings: a score with its integer part enlarged and an episode
 * line with the number colored.
 */
package com.alnolia.anime.category;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.logging.Logger;
import com.alnolia.anime.R;
import com.alnolia.anime.data.Movie;
import com.alnolia.anime.image.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * "影片列表" 影片网格的适配器。
 */
public class MovieGridAdapter extends BaseAdapter {

    private Context context;
    private List<Movie> movies;
    private String sourceTag;
    private static final Logger logger = Logger.getLogger(MovieGridAdapter.class);

    private ImageLoader imageLoader;

    /**
     * A null list is replaced by an empty one; otherwise the caller's list is kept and mutated
     * directly.
     */
    public MovieGridAdapter(Context context, ArrayList<Movie> movies) {
        if (null != movies) {
            this.movies = movies;
        } else {
            this.movies = new ArrayList<Movie>();
        }
        this.context = context;
    }

    public void setImageLoader(ImageLoader loader) {
        imageLoader = loader;
    }

    /** 追加电影信息列表 */
    public void appendMovies(List<Movie> movies, String tag) {
        // Null is ignored. The tag is overwritten on each append, and the items are copied into
        // this adapter's list before the grid is notified.
        if (null != movies) {
            this.sourceTag = tag;
            this.movies.addAll(movies);
            notifyDataSetChanged();
        }
    }

    /**
     * No notifyDataSetChanged here; the grid sees the empty list once something else notifies it,
     * such as the next appendMovies.
     */
    public void clearMovies(){
    	if(movies.size() > 0){
    		movies.clear();
    	}
    }
    
    @Override
    public int getCount() {
        return movies.size();
    }

    @Override
    public Object getItem(int index) {
        return getMovie(index);
    }

    /**
     * Returns null past the end instead of throwing; getView and the fragment's click listener
     * both check for it.
     */
    public Movie getMovie(int index) {
        Movie m = null;
        if (index < movies.size()) {
            m = movies.get(index);
        }
        return m;
    }

    @Override
    public long getItemId(int index) {
        Movie m = null;
        if (index < movies.size()) {
            m = movies.get(index);
        }
        // Falls back to the position when no movie exists there.
        return m != null ? m.id : index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are inflated and looked up only for a new cell; recycled cells reuse the holder
        // stored in their tag.
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.channel_movie_list_item, null);
            holder.poster = (ImageView) convertView.findViewById(R.id.poster);
            holder.tips = (TextView) convertView.findViewById(R.id.tips);
            holder.score = (TextView) convertView.findViewById(R.id.score);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Movie m = getMovie(position);
        if (m != null) {
            holder.bind(m, imageLoader);
        }
        return convertView;
    }

    private static class ViewHolder {
        ImageView poster;
        TextView tips;
        TextView score;
        TextView title;

        public void bind(Movie m, ImageLoader loader) {
            loader.displayImage(m.poster, poster);
            title.setText(m.title);
            score.setText(buildScoreText(m));
            tips.setText(buildEpisodeText(m));
        }
        
        //分数的整数部分用大号字体显示
        private SpannableStringBuilder buildScoreText(Movie m){
        	// A rating of 0 returns null, which leaves the score empty. Otherwise the span runs
        	// from 0 to the dot: for "8.5" the "8" is drawn at score_integer_size and ".5" at
        	// normal size.
        	SpannableStringBuilder ssb = null;
        	String ratings = String.valueOf(m.ratings);
        	if(!TextUtils.isEmpty(ratings) && m.ratings != 0){
        		ssb = new SpannableStringBuilder(ratings);
        		int dotIndex = ratings.indexOf(".");
        		// A leading dot would give an empty span, so the end moves to the last character
        		// instead.
        		if(dotIndex == 0){
        			dotIndex = ratings.length() - 1;
        		}
        		ssb.setSpan(new AbsoluteSizeSpan(score.getContext().getResources().getDimensionPixelSize(R.dimen.score_integer_size)), 0, dotIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        	}
        	return ssb;
        }

        
        private SpannableStringBuilder buildEpisodeText(Movie m){
        	SpannableStringBuilder ssb = null;
            // Previews show the genre string with no span.
            if (m.isPreview()) {
                ssb = new SpannableStringBuilder(tips.getContext().getResources().getString(R.string.genre));
            } else {
            	String template;
            	String content;
            	int startIndex;
            	int endIndex;
                if(m.isSerial()){
                	template = tips.getContext().getResources().getString(R.string.ep_update_to);
                	// The colored span starts where '%' sits in the template and is as long as the
                	// number's digits. This holds when no other format text comes before it: with
                	// '%' at index 3 and 12 episodes, indices 3 and 4 are colored.
                	startIndex = template.indexOf("%");
                	endIndex = startIndex + String.valueOf(m.episodeCount).length();
                	content = String.format(template, m.episodeCount);
                }else{
                	template = tips.getContext().getResources().getString(R.string.ep_complete);
                	startIndex = template.indexOf("%");
                	endIndex = startIndex + String.valueOf(m.totalEpisodeCount).length();
                	content = String.format(template, m.totalEpisodeCount);
                }
                ssb = new SpannableStringBuilder(content);
                ssb.setSpan(new ForegroundColorSpan(tips.getContext().getResources().getColor(R.color.numeric_color)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return ssb;
        }
    }
}
