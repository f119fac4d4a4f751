package com.alnolia.anime.parser.impl.data;

public class SohuJson {
    public String allot;
    public String prot;
    public String catcode;
    public Data data;

    public static class Data {
        public String superVid;
        public String highVid;
        public String norVid;
        public String oriVid;
        public int totalBlocks;
        public String[] hc;
        public String[] ck;
        public String[] clipsURL;
        public String[] su;
        public long[] clipsBytes;
        public double[] clipsDuration;
        public double totalDuration;
    }
}
