/*
 * Generic page of items carrying the page index, page size and total counts.
 */
package com.alnolia.anime.data;

public class PaginatedData<T> {
    public int itemsPerPage;
    public int pageIndex;
    public int totalItems;
    public T[] items;
    public int totalPages;
}
