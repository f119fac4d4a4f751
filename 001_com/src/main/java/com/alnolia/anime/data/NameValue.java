/*
 * Category entry that pairs a name with a label and a poster.
 */
package com.alnolia.anime.data;

public class NameValue {
    public String name;
    public String label;
    public String poster;
}
