package com.alnolia.anime.parser.impl;

import java.util.List;

public class PlayInfo {
	public String host;
	public String vid;
	public String sourceTag;
	public String key;
	public String kParam;
	public String extra;
	public List<PlayItem> items;
	
	public String buildUrl(int index) {
		String url = "http://" + host + "/" + index + "/" + vid + "?fpp.ver=1.3.0.4";
		
		if (key != null) {
			url += "&key=" + key;
		}
		if (kParam != null) {
			url += "&k=" + kParam;
		}
		url += "&type=web.fpp";
		
		return url;
	}
}
