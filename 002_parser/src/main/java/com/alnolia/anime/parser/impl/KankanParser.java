package com.alnolia.anime.parser.impl;

import android.util.Base64;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.alnolia.anime.parser.IParser;
import com.alnolia.anime.parser.impl.data.KankanJson;
import com.alnolia.anime.parser.util.HttpHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KankanParser implements IParser {
	private final String urlTemplate = "http://api.movie.alnolia.com/vodjs/subdata/%d/%d/%d.js";
	private PlaybackStats stats = new PlaybackStats();
	private SparseArray<List<SegmentInfo>> segmentsByQuality = new SparseArray<List<SegmentInfo>>();

	/**
	 * Keeps only the subids whose subname contains the episode label taken from the requested
	 * subid's name. If no label is found, the list falls back to just the requested subid. Sets
	 * subnames to null, so call this only once for a given json.
	 */
	private KankanJson filterSubmovies(KankanJson json, int subid) {
		if (json.movies != null) {
			String subName = null;

			// This loop assumes subids and subnames are parallel arrays of equal length.
			for (int i = 0; i < json.movies.subids.length; ++i) {
				if (json.movies.subids[i] == subid) {
					String regex = "(\u7b2c[0-9]+\u96c6|\u8bdd)";
					Pattern p = Pattern.compile(regex);
					Matcher m = p.matcher(json.movies.subnames[i]);

					if (m.find()) {
						subName = m.group(1);
					}
					break;
				}
			}

			int[] subids = new int[json.movies.subids.length];
			int k = 0;
			if (subName != null) {
				for (int i = 0; i < json.movies.subnames.length; ++i) {
					if (json.movies.subnames[i].contains(subName)) {
						subids[k++] = json.movies.subids[i];
					}
				}
			}

			if (k == 0) {
				subids = new int[1];
				subids[0] = subid;
				k = 1;
			}

			json.movies.subids = new int[k];
			for (int i = 0; i < k; ++i) {
				json.movies.subids[i] = subids[i];
			}

			json.movies.subnames = null;
		}

		return json;
	}

	private KankanJson parseMovieData(String data) {
		String movie = null;

		String regex = "var G_SUBMOVIE_DATA = (.+);";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(data);

		if (m.find()) {
			movie = "submovies:" + m.group(1);
		}

		regex = "var G_MOVIE_DATA = (.+);";
		p = Pattern.compile(regex);
		m = p.matcher(data);

		String movies = null;
		if (m.find()) {
			movies = "movies:" + m.group(1);
		}

		// The two captured values are joined into one object as {submovies:...,movies:...}. If a
		// pattern does not match, the literal text null takes its place.
		movie = "{" + movie + "," + movies + "}";

		KankanJson json = null;
		Gson gson = new Gson();

		try {
			json = gson.fromJson(movie, KankanJson.class);
		} catch (com.google.gson.JsonSyntaxException e) {
			e.printStackTrace();
		}

		return json;
	}

	private void loadSubdata(int movieid, KankanJson json) {
		// Integer division by 1000 gives the first path level. Example: movieid 71234 gives idh
		// 71.
		int idh = (int) Math.floor(Double.valueOf(movieid) / 1000);

		long duration = 0;
		// Stops at the first failed download and returns without setting the duration. Segments
		// added before that point remain.
		for (int i = 0; i < json.movies.subids.length; ++i) {
			String url = String.format(Locale.US, urlTemplate, idh, movieid, json.movies.subids[i]);
			String data = HttpHelper.get(url);

			if (data != null) {
				String exp = "submoviedata_" + json.movies.subids[i] + "=(\\{.+\\})";
				Pattern p = Pattern.compile(exp);
				Matcher m = p.matcher(data);
				data = null;

				if (m.find()) {
					data = m.group(1);
				}

				Gson gson = new Gson();
				KankanJson.GSubMovieData subdata = null;

				try {
					subdata = gson.fromJson(data, KankanJson.GSubMovieData.class);
				} catch (com.google.gson.JsonSyntaxException e) {
					e.printStackTrace();
				}

				if (subdata != null) {
					// The lengths are in seconds, and the total across all subids is stored in
					// milliseconds.
					duration += subdata.length * 1000L;

					for (int j = 0; j < subdata.surls.length; ++j) {
						String uri = subdata.surls[j];
						long length = subdata.length_r[j];

						// Only the first three surls are used, as qualities 1 to 3. surls and
						// length_r must be parallel arrays.
						if (uri != null && !uri.isEmpty() && j < 3) {
							SegmentInfo s = new SegmentInfo();
							s.setIndex(json.movies.subids[i]);
							s.setQuality(String.valueOf(j + 1));
							s.setUrl(uri);
							s.setDuration(length * 1000);

							addSegment(s);
						}
					}
				}
			} else {
				return;
			}
		}

		stats.setDuration(duration);
	}

	/**
	 * Inserts after the last entry with a smaller index, so each list stays in ascending order
	 * when it starts sorted. If an entry with the same index already exists, the first one added
	 * is kept.
	 */
	private void addSegment(SegmentInfo segment) {
		List<SegmentInfo> segments = segmentsByQuality.get(Integer.parseInt(segment.getQuality()));

		if (segments == null) {
			segments = new ArrayList<SegmentInfo>();
			segmentsByQuality.put(Integer.parseInt(segment.getQuality()), segments);
		}

		// keep each quality's list ordered by index, skipping duplicates
		int pos = segments.size();
		for (int i = 0; i < segments.size(); ++i) {
			SegmentInfo t = segments.get(i);
			if (t.getIndex() == segment.getIndex()) {
				return;
			}
			if (t.getIndex() < segment.getIndex()) {
				pos = i + 1;
			}
		}

		segments.add(pos, segment);
	}

	private void collectSubmovies(KankanJson json) {
		if (json == null || json.submovies == null) {
			return;
		}

		for (int i = 0; i < json.submovies.length; ++i) {
			KankanJson.GSubMovieData submovie = json.submovies[i];

			if (submovie == null) {
				continue;
			}

			boolean found = false;
			for (int j = 0; j < json.movies.subids.length; ++j) {
				if (json.movies.subids[j] == submovie.submovieid) {
					found = true;
					break;
				}
			}
			if (!found) {
				continue;
			}

			// Each matching submovie overwrites the duration, so the last match wins. loadSubdata
			// later replaces the value with its total if it finishes.
			stats.setDuration(submovie.length * 1000L);

			for (int j = 0; j < submovie.surls.length; ++j) {
				String url = submovie.surls[j];
				long length = submovie.length_r[j];

				if (url != null && !url.isEmpty() && j < 3) {
					SegmentInfo s = new SegmentInfo();
					s.setIndex(submovie.submovieid);
					s.setQuality(String.valueOf(j + 1));
					s.setUrl(url);
					s.setDuration(length * 1000);

					addSegment(s);
				}
			}
		}
	}

	@Override
	public long getDuration() {
		return stats.getDuration();
	}

	@Override
	public int[] getQualities() {
		int[] qualities = new int[segmentsByQuality.size()];

		for (int i = 0; i < segmentsByQuality.size(); ++i) {
			qualities[i] = segmentsByQuality.keyAt(i);
		}

		return qualities;
	}

	@Override
	public String[] getRealUrl(int quality) {
		List<SegmentInfo> segments = segmentsByQuality.get(quality);
		if (segments != null) {
			String[] urls = new String[segments.size()];

			for (int i = 0; i < segments.size(); ++i) {
				SegmentInfo s = segments.get(i);
				if (s != null) {
					urls[i] = s.getUrl();
				}
			}

			return urls;
		}

		return null;
	}

	@Override
	public String getRealUrlByVirtualPath(String path) {
		String[] parts = path.split("/");
		if (parts.length < 3) {
			return null;
		}

		// Reverses getVirtualPath: the third path element is the segment URL in URL-safe Base64,
		// decoded with the platform default charset.
		byte[] b = Base64.decode(parts[2].getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
		return new String(b);
	}

	@Override
	public long getSegmentDuration(int quality, int segment) {
		List<SegmentInfo> segments = segmentsByQuality.get(quality);

		if (segments != null) {
			// List.get throws IndexOutOfBoundsException for an out-of-range segment instead of
			// returning null.
			SegmentInfo s = segments.get(segment);

			if (s != null) {
				return s.getDuration();
			}
		}

		return 0;
	}

	@Override
	public int getSegmentSize(int quality) {
		List<SegmentInfo> segments = segmentsByQuality.get(quality);
		return segments != null ? segments.size() : 0;
	}

	@Override
	public String[] getVirtualPath(int quality) {
		List<SegmentInfo> segments = segmentsByQuality.get(quality);

		if (segments != null) {
			String[] paths = new String[segments.size()];

			for (int i = 0; i < segments.size(); ++i) {
				SegmentInfo s = segments.get(i);
				if (s != null) {
					String b64 = Base64.encodeToString(s.getUrl().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
					paths[i] = "/" + "alnolia.com" + "/" + b64;
				}
			}

			return paths;
		}

		return null;
	}

	@Override
	public boolean init(String url) {
		String movieid = null;
		String subid = null;
		String regex = "/(\\d+)\\.shtml";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(url);

		if (m.find()) {
			movieid = m.group(1);
		}

		regex = "subid=(\\d+)";
		p = Pattern.compile(regex);
		m = p.matcher(url);

		if (m.find()) {
			subid = m.group(1);
		}

		if (movieid == null || subid == null) {
			return false;
		}

		String data = HttpHelper.getText(url, "gb2312");
		if (data == null) {
			return false;
		}

		KankanJson json = parseMovieData(data);
		if (json == null || json.movies == null) {
			return false;
		}

		json = filterSubmovies(json, Integer.parseInt(subid));
		// The submovies embedded in the page are added first. Because addSegment keeps the first
		// entry for an index, downloaded subdata for the same index is ignored.
		collectSubmovies(json);
		loadSubdata(Integer.parseInt(movieid), json);

		if (segmentsByQuality.size() > 0) {
			return true;
		}

		return false;
	}

	@Override
	public String parse(int quality, int segment) {
		List<SegmentInfo> segments = segmentsByQuality.get(quality);

		if (segments != null) {
			SegmentInfo s = segments.get(segment);

			if (s != null) {
				return s.getUrl();
			}
		}

		return null;
	}

}
