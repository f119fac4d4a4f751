package com.alnolia.anime.parser.impl.data;

public class KankanJson {
    public KankanJson$GSubMovieData[] submovies;
    public KankanJson$GMovieData movies;
}
