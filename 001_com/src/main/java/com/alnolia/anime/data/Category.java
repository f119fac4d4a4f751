/*
 * Data holder for a category page: a link template plus its NameValue entries.
 */
package com.alnolia.anime.data;

public class Category {

    public String pageLinkTemplate;
    public NameValue[] items;
}
