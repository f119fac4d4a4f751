/*
 * Maps video source sites to enum constants, each with a host name and a numeric index. The two
 * getSourceHost lookups scan all constants in declaration order and fall back to UNKNOW when
 * nothing matches, which the download worker relies on when reporting parse failures.
 */
package com.alnolia.anime.source;

public final class SourceHosts {

	/** 视频来源站点 */
	public static enum SourceHost {
		UNKNOW("未知", 0),

		YOUKU("youku.com", 1),

		IQIYI("iqiyi.com", 2),

		SOHU("sohu.com", 3),

		TUDOU("tudou.com", 4),

		TENCENT("qq.com", 5),

		LETV("letv.com", 6),

		KANKAN("alnolia.com", 7),

		PPTV("pptv.com", 8);

		private String host;
		private int index;

		SourceHost(String host, int index) {
			this.host = host;
			this.index = index;
		}

		public int getIndex() {
			return index;
		}

		public String getHost() {
			return host;
		}

		/**
		 * get SourceHost by host name, or UNKNOW if none matches
		 */
		public static SourceHost getSourceHost(String host) {
			SourceHost[] hosts = values();
			for (SourceHost h : hosts) {
				// Exact, case-sensitive match; a null host matches no constant and yields UNKNOW.
				if (h.host.equals(host)) {
					return h;
				}
			}
			return UNKNOW;
		}

		/**
		 * get SourceHost by index, or UNKNOW if none matches
		 */
		public static SourceHost getSourceHost(int index) {
			SourceHost[] hosts = values();
			for (SourceHost h : hosts) {
				// Indices are unique, so at most one constant can match.
				if (h.index == index) {
					return h;
				}
			}
			return UNKNOW;
		}

	}

}
