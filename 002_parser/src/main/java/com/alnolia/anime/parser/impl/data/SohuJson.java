package com.alnolia.anime.parser.impl.data;

public class SohuJson {
    public String allot;
    public String prot;
    public String catcode;
    public SohuJson$Data data;
}
