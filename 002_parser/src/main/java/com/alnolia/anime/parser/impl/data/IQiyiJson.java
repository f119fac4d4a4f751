package com.alnolia.anime.parser.impl.data;

public class IQiyiJson {
    /** 视频地址前缀 */
    public String du;
    public IQiyiJson$Tkl[] tkl;
}
