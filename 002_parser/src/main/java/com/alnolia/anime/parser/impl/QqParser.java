package com.alnolia.anime.parser.impl;

import com.google.gson.Gson;
import com.alnolia.anime.parser.IParser;
import com.alnolia.anime.parser.impl.data.TencentJson;
import com.alnolia.anime.parser.util.HttpHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * qq.com parser
 */
public class QqParser implements IParser {
	private String infoUrl = "http://vv.video.qq.com/getinfo?otype=json&platform=11&vids=";
	private PlaybackStats stats = new PlaybackStats();
	/** clip files per quality 1 to 3, null when the video lacks it */
	private List<List<TencentVideoFile>> files = new ArrayList<List<TencentVideoFile>>();
	private String videoId;

	public QqParser() {
		for (int i = 0; i < 3; ++i) {
			files.add(null);
		}
	}

	/**
	 * sd, hd and shd are the smooth, base and high formats; other formats are not kept.
	 */
	private int qualityOf(String name) {
		if ("sd".equals(name)) {
			return 1;
		} else if ("hd".equals(name)) {
			return 2;
		} else if ("shd".equals(name)) {
			return 3;
		}
		return 0;
	}

	/**
	 * Fetches the info of the video, for one format when defn is not null. The reply is JSON
	 * wrapped as "QZOutputJson=...;". Returns null when the request or parsing fails.
	 */
	private TencentJson fetchInfo(String vid, String defn) {
		String url = infoUrl + vid;
		if (defn != null) {
			url += "&defn=" + defn;
		}
		String data = HttpHelper.get(url);
		String prefix = "QZOutputJson=";
		if (data == null || !data.startsWith(prefix) || !data.endsWith(";")) {
			return null;
		}

		TencentJson json = null;
		try {
			json = new Gson().fromJson(data.substring(prefix.length(), data.length() - 1), TencentJson.class);
		} catch (com.google.gson.JsonSyntaxException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Reads the format list, then the clips of each known format. Returns true if at least one
	 * format has clips.
	 */
	private boolean loadSegments(String vid) {
		boolean success = false;
		TencentJson json = fetchInfo(vid, null);
		if (json == null || json.fl == null || json.fl.fi == null) {
			return false;
		}

		for (TencentJson.Fi fi : json.fl.fi) {
			int quality = qualityOf(fi.name);
			if (quality == 0) {
				continue;
			}
			TencentJson info = fetchInfo(vid, fi.name);
			if (info == null || info.vl == null || info.vl.vi == null || info.vl.vi.length == 0) {
				continue;
			}
			TencentJson.Vi vi = info.vl.vi[0];
			if (vi.cl == null || vi.cl.ci == null || vi.cl.ci.length == 0 || vi.ul == null || vi.ul.ui == null
					|| vi.ul.ui.length == 0 || vi.fn == null) {
				continue;
			}
			TencentJson.Ui ui = vi.ul.ui[0];
			// clips are named by their index, with the extension of the whole file
			String extension = vi.fn.substring(vi.fn.lastIndexOf('.'));
			String urlType = extension.equals(".mp4") ? "2" : "1";

			List<TencentVideoFile> list = new ArrayList<TencentVideoFile>();
			for (TencentJson.Ci ci : vi.cl.ci) {
				// cd is in seconds
				long duration = (long) (Double.parseDouble(ci.cd) * 1000);
				list.add(new TencentVideoFile(ci.idx, vi.fn, ci.cs, duration, fi.name, vid, fi.id, ui.url, ci.idx
						+ extension, urlType, ui.vt, vi.sp));
			}
			files.set(quality - 1, list);
			stats.setDuration((long) (Double.parseDouble(vi.td) * 1000));
			success = true;
		}

		return success;
	}

	private List<TencentVideoFile> filesOf(int quality) {
		return quality > 0 && quality <= files.size() ? files.get(quality - 1) : null;
	}

	private TencentVideoFile fileAt(int quality, int segment) {
		List<TencentVideoFile> list = filesOf(quality);
		if (list != null && segment >= 0 && segment < list.size()) {
			return list.get(segment);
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
		for (int i = 0; i < files.size(); ++i) {
			if (files.get(i) != null) {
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

			if (loadSegments(videoId)) {
				url = parse(quality, segment);
			}
		}
		return url;
	}

	@Override
	public long getSegmentDuration(int quality, int segment) {
		TencentVideoFile f = fileAt(quality, segment);
		return f != null ? f.getDuration() : 0;
	}

	@Override
	public int getSegmentSize(int quality) {
		List<TencentVideoFile> list = filesOf(quality);
		return list != null ? list.size() : 0;
	}

	@Override
	public String[] getVirtualPath(int quality) {
		int size = getSegmentSize(quality);
		if (size == 0) {
			return null;
		}
		String[] vs = new String[size];
		for (int i = 0; i < size; ++i) {
			vs[i] = "/" + "qq.com" + "/" + videoId + "/" + quality + "/" + i;
		}
		return vs;
	}

	/**
	 * The vid comes from the URL's vid parameter, or else from the page.
	 */
	@Override
	public boolean init(String url) {
		Matcher m = Pattern.compile("[?&]vid=(\\w+)").matcher(url);
		if (m.find()) {
			videoId = m.group(1);
		} else {
			String data = HttpHelper.get(url);
			if (data == null) {
				return false;
			}
			m = Pattern.compile("vid\\s*:\\s*\"(\\w+)\"").matcher(data);
			if (!m.find()) {
				return false;
			}
			videoId = m.group(1);
		}
		return loadSegments(videoId);
	}

	@Override
	public String parse(int quality, int segment) {
		TencentVideoFile f = fileAt(quality, segment);
		return f != null ? f.buildUrl() : null;
	}
}
