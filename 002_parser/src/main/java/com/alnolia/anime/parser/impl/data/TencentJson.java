package com.alnolia.anime.parser.impl.data;

public class TencentJson {
    public TencentJson$Fl fl;
    public TencentJson$Vl vl;
}
