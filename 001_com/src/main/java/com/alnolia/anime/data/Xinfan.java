/*
 * Pairs a long date with an array of Channel items.
 */
package com.alnolia.anime.data;

public class Xinfan {
    public long date;
    public Channel[] items;
}
