package com.alnolia.anime.parser.impl;

import com.google.gson.Gson;
import com.alnolia.anime.parser.IParser;
import com.alnolia.anime.parser.impl.data.LetvJson;
import com.alnolia.anime.parser.util.HttpHelper;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * letv.com parser
 */
public class LetvParser implements IParser {
	/**
	 * The query string is completed with a random number in fetchTime, so each time request has a
	 * different URL.
	 */
	private String timeUrl = "http://api.letv.com/time?tn=";
	private String playUrl = "http://api.letv.com/mms/out/video/play?id=";
	private String backupPlayUrl = "http://" + System.getProperty("letv.fallback.host", "117.121.58.221")
			+ "/mms/out/video/play?id=";
	private String domain = "www.letv.com";
	private PlaybackStats stats = new PlaybackStats();
	private SegmentInfo[] segments = new SegmentInfo[3];
	private String videoId;

	public LetvParser() {
		for (int i = 0; i < segments.length; ++i) {
			segments[i] = null;
		}
		videoId = null;
	}

	/**
	 * Returns the integer in the {"stime":N} reply, or 0 when the request fails or the reply does
	 * not match. The 0 is still passed to makeTkey.
	 */
	private int fetchTime() {
		int time = 0;

		double rand = new Random().nextDouble();
		String url = timeUrl + rand;
		String data = HttpHelper.get(url);
		if (data != null) {
			String regex = "\\{\"stime\":(\\d+)\\}";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(data);

			if (m.find()) {
				time = Integer.parseInt(m.group(1));
			}
		}

		return time;
	}

	/**
	 * The time is rotated by 10, XORed with the fixed key, and the result rotated by 12. The same
	 * time always gives the same tkey.
	 */
	private int makeTkey(int time) {
		int key = 773625421;
		return rotateRight(key ^ rotateRight(time, 10), 12);
	}

	/**
	 * Each pass shifts one bit right and moves the old low bit into bit 31, so move equal to 32
	 * gives back the input. Example: 1 after one pass becomes 0x80000000.
	 */
	private int rotateRight(int num, int move) {
		for (int i = 0; i < move; ++i) {
			num = (num >>> 1) + ((num & 1) << 31);
		}

		return num;
	}

	/**
	 * Tries playUrl first. Only when that request returns null does it fetch a fresh time and tkey
	 * and try backupPlayUrl. Returns null only when both fail.
	 */
	private String fetchPlayXml(String vid) {

		int time = fetchTime();
		int tkey = makeTkey(time);
		String url = playUrl + vid + "&platid=1" + "&splatid=101" + "&domain=" + domain + "&format=1" + "&tkey="
				+ tkey;

		String data = HttpHelper.get(url);
		if (data == null) {
			time = fetchTime();
			tkey = makeTkey(time);
			url = backupPlayUrl + vid + "&platid=1" + "&splatid=101" + "&domain=" + domain + "&format=1" + "&tkey="
					+ tkey;
			data = HttpHelper.get(url);

			if (data == null) {
				return null;
			}
		}

		return data;
	}

	/**
	 * Fills segments[0], [1] and [2] for rates 350, 1000 and 1300. Each entry is set only when its
	 * location resolves, and slots from an earlier call are never cleared. Returns true if at
	 * least one slot was set in this call.
	 */
	private boolean loadSegments(String vid, boolean match) {
		boolean success = false;
		String data = fetchPlayXml(vid);

		if (data != null) {
			// The greedy (.*) runs to the last ]]></playurl> on the line.
			String regex = "<playurl><!\\[CDATA\\[(.*)\\]\\]></playurl>";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(data);

			if (m.find()) {
				data = m.group(1);

				Gson gson = new Gson();
				LetvJson json = null;
				try {
					json = gson.fromJson(data, LetvJson.class);
				} catch (com.google.gson.JsonSyntaxException e) {
					e.printStackTrace();
				}

				if (json != null && json.dispatch != null) {
					// json.duration is in seconds and becomes milliseconds here. A non-numeric
					// value throws NumberFormatException, which nothing here catches.
					stats.setDuration(Long.valueOf(json.duration) * 1000);

					String url;
					if (json.dispatch._350 != null && json.dispatch._350.length > 0) {
						url = json.dispatch._350[0];
						// Only the first dispatch URL of each rate is used.
						url = url.replaceAll("tss=ios", "tss=no");
						url += "&ctv=pc&m3v=1&termid=1&format=1&hwtype=un&ostype=Windows7&tag=letv&sign=letv&expect=1&tn="
								+ new Random().nextDouble() + "&pay=0&rateid=" + "350";
						String loc = resolveLocation(url);

						if (loc != null) {
							SegmentInfo segment = new SegmentInfo();
							segment.setDuration(Long.valueOf(json.duration) * 1000);
							segment.setIndex(0);
							segment.setQuality("350");
							segment.setUrl(loc);

							segments[0] = segment;
							stats.setSegmentCount("350", 1);

							success = true;
						}
					}

					if (json.dispatch._1000 != null && json.dispatch._1000.length > 0) {
						url = json.dispatch._1000[0];
						url = url.replaceAll("tss=ios", "tss=no");
						url += "&ctv=pc&m3v=1&termid=1&format=1&hwtype=un&ostype=Windows7&tag=letv&sign=letv&expect=1&tn="
								+ new Random().nextDouble() + "&pay=0&rateid=" + "1000";
						String loc = resolveLocation(url);

						if (loc != null) {
							SegmentInfo segment = new SegmentInfo();
							segment.setDuration(Long.valueOf(json.duration) * 1000);
							segment.setIndex(0);
							segment.setQuality("1000");
							segment.setUrl(loc);

							segments[1] = segment;
							stats.setSegmentCount("1000", 1);

							success = true;
						}
					}

					if (json.dispatch._1300 != null && json.dispatch._1300.length > 0) {
						url = json.dispatch._1300[0];
						url = url.replaceAll("tss=ios", "tss=no");
						url += "&ctv=pc&m3v=1&termid=1&format=1&hwtype=un&ostype=Windows7&tag=letv&sign=letv&expect=1&tn="
								+ new Random().nextDouble() + "&pay=0&rateid=" + "1300";
						String loc = resolveLocation(url);

						if (loc != null) {
							SegmentInfo segment = new SegmentInfo();
							segment.setDuration(Long.valueOf(json.duration) * 1000);
							segment.setIndex(0);
							segment.setQuality("1300");
							segment.setUrl(loc);

							segments[2] = segment;
							stats.setSegmentCount("1300", 1);

							success = true;
						}
					}
				}
			}
		}

		return success;
	}

	/**
	 * Returns the "location" field of the JSON reply, or null when the request or parsing fails.
	 */
	private String resolveLocation(String url) {
		String data = HttpHelper.get(url);
		if (data == null) {
			return null;
		}

		Gson gson = new Gson();
		LetvJson json = null;
		try {
			json = gson.fromJson(data, LetvJson.class);
		} catch (com.google.gson.JsonSyntaxException e) {
			e.printStackTrace();
		}

		if (json != null) {
			return json.location;
		}

		return null;
	}

	@Override
	public long getDuration() {
		return stats.getDuration();
	}

	/**
	 * Qualities are slot numbers plus one (1 to 3), in slot order, for filled slots only. Example:
	 * with only slots 0 and 2 filled, this returns {1, 3}.
	 */
	@Override
	public int[] getQualities() {
		int[] qualities = new int[segments.length];
		int i, k;

		for (i = 0, k = 0; i < segments.length; ++i) {
			if (segments[i] != null) {
				qualities[k++] = i + 1;
			}
		}

		int[] ret = new int[k];
		for (i = 0; i < k; ++i) {
			ret[i] = qualities[i];
		}
		return ret;
	}

	@Override
	public String[] getRealUrl(int quality) {
		return null;
	}

	@Override
	public String getRealUrlByVirtualPath(String path) {
		String[] parts = path.split("/");
		String url = null;
		if (parts.length >= 5) {
			videoId = parts[2];
			int quality = Integer.parseInt(parts[3]);
			int segment = Integer.parseInt(parts[4]);

			// Every call loads the segments from the network again and overwrites videoId.
			if (loadSegments(videoId, true)) {
				url = parse(quality, segment);
			}
		}
		return url;
	}

	@Override
	public long getSegmentDuration(int quality, int segment) {
		// Each quality has a single segment, so only index 0 is valid.
		if (quality > 0 && quality <= segments.length && segment == 0) {
			SegmentInfo s = segments[quality - 1];
			if (s != null) {
				return s.getDuration();
			}
		}

		return 0;
	}

	@Override
	public int getSegmentSize(int quality) {
		if (quality < 1 || quality > segments.length || segments[quality - 1] == null) {
			return 0;
		}

		return 1;
	}

	@Override
	public String[] getVirtualPath(int quality) {
		if (quality > 0 && quality <= segments.length) {
			String[] vs = new String[1];
			if (segments[quality - 1] != null) {
				// This path is the input format that getRealUrlByVirtualPath splits.
				vs[0] = "/" + "letv.com" + "/" + videoId + "/" + quality + "/" + 0;
				return vs;
			}
		}

		return null;
	}

	@Override
	public boolean init(String vidUrl) {
		boolean success = false;
		String vid = null;
		String data = HttpHelper.get(vidUrl);

		if (data != null) {
			// Takes the first "vid:<digits>," that follows whitespace in the page.
			String regex = "\\svid:(\\d+),";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(data);

			if (m.find()) {
				vid = m.group(1);
			}

			if (vid != null) {
				videoId = vid;
				success = loadSegments(vid, true);
			}
		}

		return success;
	}

	@Override
	public String parse(int quality, int segment) {
		if (quality > 0 && quality <= segments.length && segment == 0) {
			SegmentInfo s = segments[quality - 1];
			if (s != null) {
				return s.getUrl();
			}
		}

		return null;
	}

}
