/*
 * Concrete PaginatedData of Movie, the reply type for filtered, paged movie listings.
 */
package com.alnolia.anime.data;

public class MoviePaginList extends PaginatedData<Movie> {
}
