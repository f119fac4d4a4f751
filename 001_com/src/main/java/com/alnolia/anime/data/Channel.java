/*
 * Data holder for a titled list of movies together with the weekday it belongs to.
 */
package com.alnolia.anime.data;

import java.util.List;

public class Channel {
    public String title;
    public List<Movie> items;
    //这一天是星期几
    public int dayOfWeek;
}
