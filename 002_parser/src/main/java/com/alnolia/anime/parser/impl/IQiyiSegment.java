package com.alnolia.anime.parser.impl;

import com.google.gson.Gson;
import com.alnolia.anime.parser.impl.data.IQiyiJson;
import com.alnolia.anime.parser.util.HttpHelper;
import com.alnolia.anime.parser.util.Md5;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IQiyiSegment {
	private int formatCode;
	private String path;
	private long duration;
	private long timestamp;
	private int fileType;
	private String extension;
	private String server;

	public IQiyiSegment(int formatCode, String path, long duration, long timestamp, int fileType, String server) {
		this.formatCode = formatCode;
		this.path = path;
		this.duration = duration;
		this.timestamp = timestamp;
		this.fileType = fileType;
		this.server = server;
		extension = "f4v";
	}

	/**
	 * The XOR value depends on the position modulo 3: 1 uses 121, 2 uses 72, and 0 uses 103.
	 */
	private int xorByPosition(int c, int i) {
		int m = i % 3;
		return m == 1 ? c ^ 121 : (m == 2 ? c ^ 72 : c ^ 103);
	}

	private String codePointsToString(int... codePoints) {
		return new String(codePoints, 0, codePoints.length);
	}

	/**
	 * Reads dash-separated hex bytes. Each byte is XORed by its index counted from the end, and
	 * the characters are kept in their original order.
	 */
	private String hexToString(String hex) {
		String result = "";

		String[] a = hex.split("-");
		for (int i = a.length - 1; i >= 0; --i) {
			int v = Integer.parseInt(a[a.length - i - 1], 16);
			v = xorByPosition(v, i);
			result = codePointsToString(v) + result;
		}

		return result;
	}

	/**
	 * Only playpath is used. The result is the last path element up to its first dot, or null when
	 * playpath is null or empty.
	 */
	private String extractFileName(String server, String formatId, String startTime, String type, String playpath,
			String timestamp, String duration) {
		String fileName = null;
		if (playpath != null && !playpath.equals("")) {
			String[] outpath = playpath.split("/");
			if (outpath != null && outpath.length > 0) {
				String[] out = outpath[outpath.length - 1].split("\\.");
				if (out != null && out.length > 0) {
					fileName = out[0];
				}
			}
		}
		return fileName;
	}

	public long getDuration() {
		return duration;
	}

	/**
	 * Returns null if any argument or the server is null. On success it also updates extension
	 * from the returned address.
	 */
	public String buildPlayUrl(String videoId, String prefix, String platform) {
		if (server != null && videoId != null && prefix != null && platform != null) {
			String flv;
			if ((this.fileType == IqiyiParser.FILE_TYPE_F4V) || (this.fileType == 5)) {
				if (platform.equals(IqiyiParser.PLATFORM))
					flv = prefix + hexToString(this.path);
				else
					flv = prefix + this.path;
			} else
				flv = prefix + this.path;
			String fileName = extractFileName(server, String.valueOf(formatCode), "0", "0", flv, String.valueOf(timestamp), String.valueOf(duration));

			String key = buildAuthKey(fetchServerTime(), fileName);

			// Example: with "a/b/c/d", the output is "a/b/c/<key>/d".
			String[] a = flv.split("/");

			StringBuilder builder = new StringBuilder();

			// the auth key goes in as an extra path part after the third part
			for (int i = 0; i < a.length; ++i) {
				builder.append(a[i]);
				if (i == 2) {
					builder.append("/" + key);
				}
				if (i < a.length - 1) {
					builder.append("/");
				}
			}

			builder.append("?start=&su=");
			builder.append(fetchUid());
			builder.append("&bt=&ct=1&e=&tn=");
			builder.append(new Random().nextInt(1000000));

			String addr = fetchAddress(builder.toString());

			if (addr == null) {
				return null;
			}

			String pattern = "/.*\\.(.+)\\?";
			Pattern p = Pattern.compile(pattern);
			Matcher m = p.matcher(addr);

			if (m.find()) {
				extension = m.group(1);
			}

			return addr;
		}

		return null;
	}

	/**
	 * The time is cut into 600-second buckets, so keys stay the same within a bucket. Example:
	 * times 1200 to 1799 give 2.
	 */
	public static String buildAuthKey(long time, String fileName) {
		long bucket = (long) Math.floor(time / 600d);
		return Md5.md5(String.valueOf(bucket) + ")(*&^flash@#$%a" + fileName);
	}

	public static String fetchUid() {
		String uid = null;
		String data = HttpHelper.get("http://data.video.qiyi.com/uid");

		if (data != null && !data.equals("")) {
			String regex = "\"uid\":\"(.*)\"";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(data);

			if (m.find()) {
				uid = m.group(1);
			}
		}

		return uid;
	}

	public static long fetchServerTime() {
		String data = HttpHelper.get("http://data.video.qiyi.com/t");

		if (data != null) {
			String regex = "\"t\":\"(\\d*)\"";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(data);

			if (m.find()) {
				// Integer.valueOf throws on an empty match or a value above Integer.MAX_VALUE.
				// Returns 0 when the request fails or the reply does not match.
				return Integer.valueOf(m.group(1));
			}
		}

		return 0;
	}

	public static String fetchAddress(String src) {
		String data = HttpHelper.get(src);
		if (data == null) {
			return null;
		}

		Gson gson = new Gson();
		IQiyiJson.AddressJson addrJson = null;
		try {
			addrJson = gson.fromJson(data, IQiyiJson.AddressJson.class);
		} catch (com.google.gson.JsonSyntaxException e) {
			e.printStackTrace();
		}

		if (addrJson != null) {
			return addrJson.l;
		}

		return null;
	}
}
