/*
 * Loads the anime schedule in a background AsyncTask, groups its movies by the weekday of
 * publishAt, and feeds them to a ScheduleAdapter as one channel per weekday. Loads start from
 * onRefresh and from the empty-state listener when the adapter has no rows; each new load cancels
 * the previous one, and onDestroy cancels the last. After filling the adapter, showSchedules sets
 * ScheduleAdapter.currentDate from the schedule's date and selects today's section, scrolling to
 * it only while firstLoad is still set. initWeekdayMap runs in onCreate because both the grouping
 * and the today lookup depend on it.
 */
package com.alnolia.anime.schedule;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alnolia.logging.Logger;
import com.alnolia.anime.R;
import com.alnolia.anime.base.BaseFragment;
import com.alnolia.anime.data.Channel;
import com.alnolia.anime.data.DataProxy;
import com.alnolia.anime.data.Movie;
import com.alnolia.anime.data.Schedules;
import com.alnolia.anime.support.AppUtils;
import com.alnolia.anime.support.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class ScheduleFragment extends BaseFragment {

    private static final Logger LOG = Logger.getLogger(ScheduleFragment.class);
    private ListView listView;
    private ScheduleAdapter adapter;
    private ProgressBar progressBar;
    private AsyncTask<Void, Void, Schedules> loadTask;
    /**
     * Cleared by onRefresh as soon as it starts a load, before the result arrives; showSchedules
     * scrolls to today only while it is still true.
     */
    private boolean firstLoad = true;
    private Map<String,Integer> weekdayMap;

    /**
     * When the base class reports an empty state, reloads only if the adapter holds no rows.
     */
    private BaseFragment.OnEmptyListener refreshListener = new BaseFragment.OnEmptyListener() {

        @Override
        public void onEmpty(boolean isEmpty) {
            if (adapter != null) {
                if (adapter.isEmpty()) {
                    startLoad();
                }
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initWeekdayMap();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_schedules, container, false);
        initViews(rootView);
        setOnEmptyListener(refreshListener);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Fetches schedules off the main thread through DataProxy and handles them on the main thread;
     * a null result counts as failure, so it shows a toast and sets the empty view's state.
     */
    private class LoadScheduleTask extends AsyncTask<Void,Void,Schedules>{

        @Override
        protected Schedules doInBackground(Void... params) {
            return DataProxy.getInstance().loadSchedules();
        }

        @Override
        protected void onPostExecute(Schedules schedules) {
            onSchedulesLoaded(schedules);
        }

        protected void onSchedulesLoaded(Schedules schedules) {
            // Skips all view work once cancelled, so a task replaced by startLoad or stopped in
            // onDestroy does not touch the views.
            if(!isCancelled()){
                progressBar.setVisibility(View.GONE);
                if (schedules != null) {
                    showSchedules(schedules);
                } else {
                    ToastUtils.show(getActivity(), getString(R.string.load_data_fail2), Toast.LENGTH_LONG);
                    emptyView.setState(2);
                }
            }
        }
    }

    /**
     * Cancels any running load first so loadTask holds only the newest task; THREAD_POOL_EXECUTOR
     * runs it in parallel rather than on the default serial AsyncTask executor.
     */
    private void startLoad(){
        cancelLoad();
        loadTask = new LoadScheduleTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void cancelLoad(){
        if(loadTask != null){
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelLoad();
    }

    /**
     * Numbers 1 through 7 order the groups in showSchedules and are the section numbers the
     * adapter matches; keys are looked up with AppUtils.getWeekdayName results.
     */
    private void initWeekdayMap(){
        if(weekdayMap == null){
            weekdayMap = new HashMap<String,Integer>();
            weekdayMap.put("周一",1);
            weekdayMap.put("周二",2);
            weekdayMap.put("周三",3);
            weekdayMap.put("周四",4);
            weekdayMap.put("周五",5);
            weekdayMap.put("周六",6);
            weekdayMap.put("周日",7);
        }
    }

    private void initViews(View rootView) {
        listView = (ListView) rootView.findViewById(R.id.schedules_lv);
        ((ViewGroup)listView.getParent()).addView(emptyView);
        listView.setEmptyView(emptyView);
        adapter = new ScheduleAdapter(getActivity());
        listView.setAdapter(adapter);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_progress);
    }

    @Override
    protected void onRefresh() {
        LOG.debug("onRefresh");
        // While the empty view is showing, its state is set to 0 instead of showing the progress
        // bar.
        if (emptyView.getVisibility() == View.VISIBLE) {
            emptyView.setState(0);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
        startLoad();

        firstLoad = false;
    }

    /**
     * Builds one Channel per weekday present and hands them to the adapter; nothing changes when
     * items is null or empty.
     */
    private void showSchedules(Schedules schedules) {
        Movie[] itemsArray = schedules.items;
        if (itemsArray != null && itemsArray.length > 0) {
            List<Movie> movies = Arrays.asList(itemsArray);
            List<Channel> channels = new ArrayList<Channel>();
            // The comparator is plain ascending order, so groups come out by key; movies published
            // on days 3 and 1 yield channel 1 before channel 3.
            SortedMap<Integer,List<Movie>> map = new TreeMap(new Comparator<Integer>() {
                @Override
                public int compare(Integer o1, Integer o2) {
                    return o1.compareTo(o2);
                }
            });
            //按星期进行分组
            int count = movies.size();
            for(int i = 0;i < count;i++){
               Movie movie = movies.get(i);
               // Each day's group is a new ArrayList, so sorting it later leaves the items array
               // that Arrays.asList wraps untouched.
               int dayOfWeek = weekdayMap.get(AppUtils.getWeekdayName(movie.publishAt));
               if(map.containsKey(dayOfWeek)){
                   List<Movie> dayMovies = map.get(dayOfWeek);
                   dayMovies.add(movie);
               }else{
                   List<Movie> dayMovies = new ArrayList<Movie>();
                   dayMovies.add(movie);
                   map.put(dayOfWeek, dayMovies);
               }
            }
            //星期组内按照时间排序
            for (Map.Entry<Integer,List<Movie>> entry : map.entrySet()){
                List<Movie> dayMovies = entry.getValue();
                Collections.sort(dayMovies, new Comparator<Movie>() {
                    @Override
                    public int compare(Movie movie, Movie movie2) {
                        // Compares movie2 to movie, giving descending updatedAt: a movie updated
                        // at 200 comes before one updated at 100.
                        return Long.valueOf(movie2.updatedAt).compareTo(Long.valueOf(movie.updatedAt));
                    }
                });
                int dayOfWeek = entry.getKey();
                Channel channel = new Channel();
                channel.dayOfWeek = dayOfWeek;
                // Reverse lookup from number to weekday name for the header title; the values are
                // distinct, so at most one entry matches.
                for(Map.Entry<String,Integer> m : weekdayMap.entrySet()){
                    if(dayOfWeek == m.getValue()){
                        channel.title = m.getKey();
                        break;
                    }
                }
                channel.items = dayMovies;
                channels.add(channel);
            }

            // setChannels must run before getPositionForSection, since it clears the sections and
            // the selection that the lookup fills in again; the lookup both finds today's header
            // and marks it highlighted.
            adapter.setChannels(channels);
            ScheduleAdapter.currentDate = schedules.date;
            int currentDayOfWeek = weekdayMap.get(AppUtils.getWeekdayName(schedules.date));
            int defaultPosition = adapter.getPositionForSection(currentDayOfWeek);
            // Scrolls only when no onRefresh has run yet, so later refreshes keep the user's
            // scroll position.
            if (firstLoad) {
                listView.setSelection(defaultPosition);
            }
        } 
    }

}
