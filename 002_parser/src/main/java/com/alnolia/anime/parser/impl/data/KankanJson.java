package com.alnolia.anime.parser.impl.data;

public class KankanJson {
    public GSubMovieData[] submovies;
    public GMovieData movies;

    public static class GMovieData {
        public String[] subnames;
        public int[] subids;
    }

    public static class GSubMovieData {
        public long length;
        public String[] surls;
        public long[] length_r;
        public int submovieid;
    }
}
