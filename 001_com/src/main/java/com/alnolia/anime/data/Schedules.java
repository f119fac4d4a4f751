/*
 * Schedule holder with the current weekday, a date value and the scheduled movies.
 */
package com.alnolia.anime.data;

public class Schedules {
    public int curDayOfWeek;
    public long date;
    public Movie[] items;
}
