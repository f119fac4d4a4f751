package com.alnolia.anime.parser.impl;

import com.google.gson.Gson;
import com.alnolia.anime.parser.IParser;
import com.alnolia.anime.parser.impl.data.IQiyiJson;
import com.alnolia.anime.parser.util.HttpHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * iqiyi.com parser
 */
public class IqiyiParser implements IParser {
	/**
	 * tvid, vid, then a random number from 0 to 999999, so each request URL differs.
	 */
	private String infoUrl = "http://data.video.qiyi.com/vms?tvid=%s&vid=%s&tn=%d";
	/** fs lists f4v files, whose paths come hex-encoded for platform "01" */
	static final int FILE_TYPE_F4V = 4;
	static final String PLATFORM = "01";
	private PlaybackStats stats = new PlaybackStats();
	private List<List<IQiyiSegment>> segments = new ArrayList<List<IQiyiSegment>>();
	private String tvId;
	private String videoId;
	private String prefix;

	public IqiyiParser() {
		// One slot per quality 1 to 3. A slot stays null until a format fills it, and getQualities
		// reports only filled slots.
		for (int i = 0; i < 3; ++i) {
			segments.add(null);
		}
	}

	/**
	 * bid 1, 2 and 4 are the smooth, base and high formats; other formats are not kept.
	 */
	private int qualityOf(int bid) {
		switch (bid) {
		case 1:
			return 1;
		case 2:
			return 2;
		case 4:
			return 3;
		}
		// 0 marks a format that loadSegments skips.
		return 0;
	}

	/**
	 * Fetches the info JSON of the video and keeps the f4v segments of each known format. Returns
	 * true if at least one format has segments.
	 */
	private boolean loadSegments(String tvid, String vid) {
		boolean success = false;
		String url = String.format(infoUrl, tvid, vid, new Random().nextInt(1000000));
		String data = HttpHelper.get(url);
		if (data == null) {
			return false;
		}

		IQiyiJson json = null;
		try {
			json = new Gson().fromJson(data, IQiyiJson.class);
		} catch (com.google.gson.JsonSyntaxException e) {
			e.printStackTrace();
		}

		// Only the first tkl entry is read.
		if (json != null && json.du != null && json.tkl != null && json.tkl.length > 0 && json.tkl[0].vs != null) {
			prefix = json.du;
			// One timestamp, in seconds, shared by every segment of this load.
			long timestamp = System.currentTimeMillis() / 1000;
			for (IQiyiJson.Vs vs : json.tkl[0].vs) {
				int quality = qualityOf(vs.bid);
				if (quality == 0 || vs.fs == null || vs.fs.length == 0) {
					continue;
				}
				List<IQiyiSegment> list = new ArrayList<IQiyiSegment>();
				long duration = 0;
				for (IQiyiJson.Fs fs : vs.fs) {
					list.add(new IQiyiSegment(vs.bid, fs.l, fs.d, timestamp, FILE_TYPE_F4V, prefix));
					duration += fs.d;
				}
				// Slot is quality minus 1, so bid 4 fills slot 2.
				segments.set(quality - 1, list);
				stats.setSegmentCount(String.valueOf(quality), list.size());
				// fs.d is in milliseconds; every format covers the whole video
				stats.setDuration(duration);
				success = true;
			}
		}

		return success;
	}

	private IQiyiSegment segmentAt(int quality, int segment) {
		// Out of range gives null, which parse returns as null and getSegmentDuration as 0.
		if (quality > 0 && quality <= segments.size()) {
			List<IQiyiSegment> list = segments.get(quality - 1);
			if (list != null && segment >= 0 && segment < list.size()) {
				return list.get(segment);
			}
		}
		return null;
	}

	@Override
	public long getDuration() {
		return stats.getDuration();
	}

	@Override
	public int[] getQualities() {
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < segments.size(); ++i) {
			if (segments.get(i) != null) {
				list.add(i + 1);
			}
		}
		int[] ret = new int[list.size()];
		for (int i = 0; i < ret.length; ++i) {
			ret[i] = list.get(i);
		}
		return ret;
	}

	@Override
	public String[] getRealUrl(int quality) {
		// Always null, so callers play through the virtual paths.
		return null;
	}

	@Override
	public String getRealUrlByVirtualPath(String path) {
		// "/iqiyi.com/123/ab/2/0" splits into "", "iqiyi.com", "123", "ab", "2", "0", which is six
		// parts.
		String[] parts = path.split("/");
		String url = null;
		if (parts.length >= 6) {
			// Overwrites the ids and fetches the info JSON again on every call. Non-numeric
			// quality or segment parts throw NumberFormatException.
			tvId = parts[2];
			videoId = parts[3];
			int quality = Integer.parseInt(parts[4]);
			int segment = Integer.parseInt(parts[5]);

			if (loadSegments(tvId, videoId)) {
				url = parse(quality, segment);
			}
		}
		return url;
	}

	@Override
	public long getSegmentDuration(int quality, int segment) {
		IQiyiSegment s = segmentAt(quality, segment);
		return s != null ? s.getDuration() : 0;
	}

	@Override
	public int getSegmentSize(int quality) {
		return stats.getSegmentCount(String.valueOf(quality));
	}

	@Override
	public String[] getVirtualPath(int quality) {
		int size = getSegmentSize(quality);
		// Also 0 for a quality that was never loaded.
		if (size == 0) {
			return null;
		}
		String[] vs = new String[size];
		for (int i = 0; i < size; ++i) {
			vs[i] = "/" + "iqiyi.com" + "/" + tvId + "/" + videoId + "/" + quality + "/" + i;
		}
		return vs;
	}

	@Override
	public boolean init(String url) {
		String data = HttpHelper.get(url);
		if (data == null) {
			return false;
		}

		// Only the first match of each attribute is used. Both must be on the page.
		Matcher tm = Pattern.compile("data-player-tvid=\"(\\d+)\"").matcher(data);
		Matcher vm = Pattern.compile("data-player-videoid=\"(\\w+)\"").matcher(data);
		if (!tm.find() || !vm.find()) {
			return false;
		}
		tvId = tm.group(1);
		videoId = vm.group(1);
		return loadSegments(tvId, videoId);
	}

	@Override
	public String parse(int quality, int segment) {
		IQiyiSegment s = segmentAt(quality, segment);
		if (s != null) {
			return s.buildPlayUrl(videoId, prefix, PLATFORM);
		}
		return null;
	}
}
