package com.alnolia.anime.parser.impl.data;

public class IQiyiJson {
    /** 视频地址前缀 */
    public String du;
    public Tkl[] tkl;

    public static class AddressJson {
        public String l;
    }

    public static class Fs {
        public String l;
        public long d;
        public long b;
    }

    public static class Tkl {
        public Vs[] vs;
    }

    public static class Vs {
        public String vid;
        public int bid;
        public Fs flvs[];
        public Fs fs[];
    }
}
