/*
 * Full subject reply with its id, poster, intro text and movies.
 */
package com.alnolia.anime.data;

import java.util.ArrayList;

public class SubjectDetail {
    public int id;
    public String poster;
    public String intro;
    public ArrayList<Movie> items;
}
