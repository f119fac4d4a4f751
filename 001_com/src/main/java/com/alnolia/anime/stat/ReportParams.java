/*
 * Collects a report as ordered name-value pairs, which toString() renders as a UTF-8 form-encoded
 * query string.
 */
package com.alnolia.anime.stat;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import com.alnolia.anime.support.AppUtils;

public class ReportParams {

	private List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
	
	public ReportParams(String eventName, Context context) {
		addPair("u", eventName);
		addValue(AppUtils.getMacAddress(context));
		addValue(AppUtils.getVersionName(context));
	}

	/**
	 * Names come from the list size, so after "u" the MAC address is u1, the version u2 and a
	 * subclass's first value u3; reordering calls renumbers every later field.
	 */
	public void addValue(String value) {
		addPair("u" + params.size(), value);
	}

	public void addInt(int value) {
		addValue(Integer.toString(value));
	}

	public void addLong(long value) {
		addValue(Long.toString(value));
	}

	public void addBoolean (Boolean value) {
		addValue(value ? "1" : "0");
	}
	
	private void addPair(String name, String value) {
		params.add(new BasicNameValuePair(name, value));
	}

	@Override
	public String toString() {
		return URLEncodedUtils.format(params, "utf-8");
	}

}
