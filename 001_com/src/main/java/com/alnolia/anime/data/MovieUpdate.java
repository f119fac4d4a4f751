/*
 * Holder for the episode-progress entries returned by the movie update query.
 */
package com.alnolia.anime.data;

public class MovieUpdate {

    public MovieUpdateItem[] items;
}
