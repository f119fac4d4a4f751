/*
 * Short subject entry with id, title and poster, as listed in Featured.
 */
package com.alnolia.anime.data;

public class Subject {
    public int id;
    public String title;
    public String poster;
}
