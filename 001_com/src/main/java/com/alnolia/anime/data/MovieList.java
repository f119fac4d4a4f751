/*
 * Holder for a plain array of movies, used for search and suggestion replies.
 */
package com.alnolia.anime.data;

public class MovieList {
    public Movie[] items;
}
