package com.alnolia.anime.parser.impl.data;

public class YoukuJson {
    public YoukuJson$Data[] data;
}
