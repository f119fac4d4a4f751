package com.alnolia.anime.parser.impl.data;

public class YoukuJson {
    public Data[] data;

    public static class Data {
        public String ep;
        public String[] streamtypes;
        public StreamFileIds streamfileids;
        public String key1;
        public String key2;
        public StreamIds stream_ids;
        public StreamSize streamsizes;
        public long ip;
        public Segs segs;
        public long seed;
        public String title;
        public int error_code;
        public String seconds;
    }

    public static class ObjJson {
        public String server;
    }

    public static class Seg {
        /** 分段序号 */
        public String no;
        /** 分段时长（秒） */
        public String seconds;
        /** 分段大小 */
        public String size;
        public String k2;
        /** 视频url验证key, 如果空就用segments外层的K */
        public String k;
    }

    public static class Segs {
        public Seg[] flv;
        public Seg[] flvhd;
        public Seg[] mp4;
        public Seg[] hd2;
        public Seg[] hd3;
    }

    public static class StreamFileIds {
        public String flv;
        public String hd2;
        public String hd3;
        public String mp4;
        public String flvhd;
    }

    public static class StreamIds {
        public String flv;
        public String hd2;
        public String hd3;
        public String mp4;
        public String flvhd;
    }

    public static class StreamSize {
        public String hd2;
        public String hd3;
        public String flvhd;
        public String flv;
        public String mp4;
    }
}
