/*
 * Holds one Tencent video file's metadata and turns it into a playable URL. buildUrl appends the
 * file name when the base URL does not already contain the vid with .flv or .mp4, adds fixed query
 * parameters and a type chosen by urlType, and then calls fetchKey. fetchKey POSTs to the getkey
 * service, strips the QZOutputJson wrapper and parses the rest with Gson into a KeyJson. A URL
 * comes back only when that reply carries a key, and hasKey runs the same request just to test for
 * one. Each call makes a new request and nothing is cached.
 */
package com.alnolia.anime.parser.impl;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.alnolia.anime.parser.impl.data.TencentJson;
import com.alnolia.anime.parser.util.HttpHelper;

import java.util.HashMap;
import java.util.Random;

public class TencentVideoFile {

	private int id;
	private String title;
	private long fileSize;
	private long duration;
	private String name;
	private String vid;
	private String format;
	private String baseUrl;
	private String fileName;
	private String vType;
	private String spParam;
	private String urlType;

	public TencentVideoFile(int id, String title, long fileSize, long duration, String name, String vid, String format, String baseUrl, String fileName, String urlType, String vType, String spParam) {
		this.id = id;
		this.title = title;
		this.fileSize = fileSize;
		this.duration = duration;
		this.name = name;
		this.vid = vid;
		this.format = format;
		this.baseUrl = baseUrl;
		this.fileName = fileName;
		this.urlType = urlType;
		this.vType = vType;
		this.spParam = spParam;
		// A null spParam becomes "0", which buildUrl sends as sp.
		if (this.spParam == null) {
			this.spParam = "0";
		}
	}

	/**
	 * ran is a new random number for each request; the result is null when the reply is too short
	 * or its JSON is malformed.
	 */
	private TencentJson.KeyJson fetchKey(String vid, String vType, String format, String fileName) {
		TencentJson.KeyJson result = null;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("ran", String.valueOf(new Random().nextDouble()));
		params.put("vid", vid);
		params.put("vt", vType);
		params.put("platform", "11");
		params.put("filename", fileName);
		params.put("format", format);
		params.put("otype", "json");
		params.put("charge", "0");
		String url = "http://vv.video.qq.com/getkey";
		String result2 = HttpHelper.fetch(url, params, "POST");
		result2 = stripWrapper(result2);
		if (result2 != null) {
			try {
				result = new Gson().fromJson(result2, TencentJson.KeyJson.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				result = null;
			}
		}
		return result;
	}

	// Removes the "QZOutputJson=" prefix and the trailing character around the JSON body
	private String stripWrapper(String reply) {
		String OUTPUT_PREFIX = "QZOutputJson=";
		// A reply no longer than the prefix has no body to strip.
		if (reply != null && reply.length() > OUTPUT_PREFIX.length()) {
			// Example: "QZOutputJson={...};" becomes "{...}", since the last character is dropped
			// whatever it is.
			return reply.substring(OUTPUT_PREFIX.length(), reply.length() - 1);
		}
		return null;
	}

	public boolean hasKey() {
		TencentJson.KeyJson keyJson = fetchKey(vid, vType, format, fileName);
		return keyJson != null && keyJson.key != null;
	}

	public int getId() {
		return id;
	}

	public long getFileSize() {
		return fileSize;
	}

	public long getDuration() {
		return duration;
	}

	public String getName() {
		return name;
	}

	public String buildUrl() {
		String result = null;
		if (baseUrl != null) {
			String realUrl = baseUrl;
			if (realUrl.indexOf(vid + ".flv") == -1 && realUrl.indexOf(vid + ".mp4") == -1) {
				realUrl += fileName;
			}
			// Uses "&" when the URL already has a query, so sdtfrom joins it.
			if (realUrl.indexOf("?") != -1) {
				realUrl += "&sdtfrom=v1001";
			} else {
				realUrl += "?sdtfrom=v1001";
			}
			// "1" adds type tflv and "2" adds mp4; any other value adds no type.
			if (urlType.equals("1")) {
				realUrl += "&type=tflv";
			} else if (urlType.equals("2")) {
				realUrl += "&type=mp4";
			}
			TencentJson.KeyJson keyJson = fetchKey(vid, vType, format, fileName);
			// Without a key the method returns null, even when baseUrl is set.
			if (keyJson != null && keyJson.key != null) {
				realUrl += "&vkey=" + keyJson.key;
				if (keyJson.sha != null) {
					realUrl += "&sha=" + keyJson.sha;
				}
				if (keyJson.levelvalid != null) {
					// level is added only when levelvalid is "1" and level is present.
					if (keyJson.level != null) {
						if (keyJson.levelvalid.equals("1")) {
							realUrl += "&level=" + keyJson.level;
						}
					}
				}
				realUrl += "&platform=1";
				if (spParam != null) {
					realUrl += "&sp=" + spParam;
				} else {
					realUrl += "&sp=0";
				}
				// ocid is a random int from 0 up to, but not including, Integer.MAX_VALUE.
				realUrl += "&ocid=" + new Random().nextInt(Integer.MAX_VALUE);
				result = realUrl;
			}
		}
		return result;
	}
}
