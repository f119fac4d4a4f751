package com.alnolia.anime.parser.impl.data;

public class TencentJson {
    public Fl fl;
    public Vl vl;

    public static class Ci {
        public int idx;
        public long cs;
        public String cd;
    }

    public static class Cl {
        public int fc;
        public Ci[] ci;
    }

    public static class Fi {
        public String id;
        public String sl;
        public String name;
        public String sb;
        public String br;
    }

    public static class Fl {
        public int cnt;
        public Fi[] fi;
    }

    public static class KeyJson {
        public String key;
        public String level;
        public String levelvalid;
        public String sha;
    }

    public static class Ui {
        public String vt;
        public String url;
        public String dt;
    }

    public static class Ul {
        public Ui[] ui;
    }

    public static class Vi {
        public Cl cl;
        public String lnk;
        public String td;
        public String br;
        public String sp;
        public long fs;
        public String fn;
        public Ul ul;
    }

    public static class Vl {
        public int cnt;
        public Vi[] vi;
    }
}
