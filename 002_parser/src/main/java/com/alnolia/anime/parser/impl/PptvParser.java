/*
 * Resolves a PPTV page into per-quality streams and their segment URLs. init fetches the page and
 * pulls vid and pid with regexes, then load reads the play host from the player script and
 * requests the play XML. parseItems turns that XML into one PptvStream per item tag that has
 * vip="0", a rid and an ft, and attaches host, signature key, extra text, kParam and segments by
 * the most recent dt or dragdata "ft". The fields items, vid, pid and durationSeconds are shared
 * state written by load, so init or getRealUrlByVirtualPath has to succeed before the quality and
 * segment getters are used. The quality numbers exposed to callers are the "ft" value plus one.
 */
package com.alnolia.anime.parser.impl;

import com.alnolia.anime.parser.IParser;
import com.alnolia.anime.parser.util.Codec;
import com.alnolia.anime.parser.util.HttpHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PptvParser implements IParser {

	/**
	 * Stays null until load succeeds, and is replaced only by a non-empty parsed list.
	 */
	private List<PptvStream> items = null;
	/**
	 * Written by parseItems as soon as the channel tag is read, even if the parse fails later and
	 * the list is dropped.
	 */
	private long durationSeconds = 0;
	/**
	 * Set by load, and also by getRealUrlByVirtualPath from the path; getVirtualPath uses it to
	 * build paths.
	 */
	private String vid;
	private String pid;

	// XORs each character into one of the four byte positions of the result
	private long hashString(String string) {
		// Example: "ab" gives 97 ^ (98 << 8) = 25185; the fifth character wraps back to shift 0.
		String chars[] = string.split("");
		chars = dropFirst(chars);
		long result = 0;
		for (int i = 0; i < chars.length; i++) {
			long code = chars[i].charAt(0);
			result = result ^ (code << (i % 4 * 8));
		}
		return result;
	}

	/**
	 * Returns the first stream whose sourceTag equals type, so a later duplicate tag is never
	 * reached; a null type, a null list or no match gives null.
	 */
	private PptvStream findItem(List<PptvStream> items, String type) {
		if (type == null || items == null) {
			return null;
		}
		for (int i = 0; i < items.size(); i++) {
			PptvStream item = items.get(i);
			if (item.sourceTag.equals(type)) {
				return item;
			}
		}
		return null;
	}

	private String generateVvid() {
		String str = "";
		for (int i = 0; i < 8; i++) {
			// Math.round of a value in [0, 15) yields 0 to 15, which is always a valid index into
			// the 16 digits.
			str += "0123456789abcdef".charAt((int) Math.round(Math.random() * 15.0));
		}
		for (int i = 0; i < 3; i++) {
			str += "-";
			for (int j = 0; j < 4; j++) {
				str += "0123456789abcdef".charAt((int) Math.round(Math.random() * 15.0));
			}
		}
		str += "-";
		// The cast keeps the low 32 bits of the millisecond time; padding with seven zeros and
		// keeping the last 8 characters fixes the width, e.g. "1a2b" becomes "00001a2b".
		String timstr = "0000000" + Integer.toString((int) new Date().getTime(), 16);
		str += timstr.substring(timstr.length() - 8);
		for (int i = 0; i < 4; i++) {
			str += "0123456789abcdef".charAt((int) Math.round(Math.random() * 15.0));
		}
		return str;
	}

	// Pads the hex timestamp to 16 characters, encrypts it and encodes the result
	private String buildSignature(long time) {
		// toHexString always returns 8 characters, so the padding below is always 8.
		String timeHexStr = toHexString(time);
		String timeHexArray[] = timeHexStr.split("");
		timeHexArray = dropFirst(timeHexArray);
		int paddingLength = 16 - timeHexArray.length;
		if (paddingLength < 0) {
			paddingLength = 0;
		}
		// Eight characters with code 8 are appended, giving one 16-character block for
		// xxteaEncrypt.
		String timeFixStr = pad(timeHexStr, paddingLength);
		String key = "qqqqqww";
		if (key.length() < 16) {
			// The 7-character key gets nine characters with code 9 appended, to 16 characters.
			key = pad(key, 16 - key.length());
		}
		String encrypted = xxteaEncrypt(timeFixStr, key);
		// getBytes uses the platform default charset, so characters above 127 in the encrypted
		// text are encoded by that charset before Codec.run.
		encrypted = new String(Codec.run(encrypted.getBytes(), true));
		return encrypted;
	}

	private String pad(String code, int padCount) {
		for (int i = 0; i < padCount; i++) {
			code += (char) padCount;
		}
		return code;
	}

	/**
	 * dt records which quality the following sh, st, bwt, key and sgm tags belong to, so those
	 * tags only attach to a stream created earlier by an item tag. A NumberFormatException, an XML
	 * error or an IO error makes the whole result null.
	 */
	private List<PptvStream> parseItems(InputStream is) {
		List<PptvStream> items = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();
			PptvStream currentItem = null;
			String dt = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String nodeName = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					items = new ArrayList<PptvStream>();
					break;
				case XmlPullParser.START_TAG:
					if ("channel".equals(nodeName)) {
						// A missing or non-numeric dur throws NumberFormatException, which
						// discards every stream.
						durationSeconds = Integer.parseInt(parser.getAttributeValue(null, "dur"));
					} else if ("item".equals(nodeName)) {
						String rid = parser.getAttributeValue(null, "rid");
						String type = parser.getAttributeValue(null, "ft");
						String vip = parser.getAttributeValue(null, "vip");
						if (vip != null && vip.equals("0") && rid != null && type != null) {
							currentItem = new PptvStream();
							currentItem.vid = rid;
							currentItem.sourceTag = type;
							currentItem.segments = new ArrayList<PptvSegment>();
							items.add(currentItem);
						}
					} else if ("dt".equals(nodeName)) {
						dt = parser.getAttributeValue(null, "ft");
					} else if ("sh".equals(nodeName)) {
						currentItem = findItem(items, dt);
						if (currentItem != null) {
							currentItem.host = parser.nextText();
						}
					} else if ("st".equals(nodeName)) {
						currentItem = findItem(items, dt);
						// Only the first st for a stream sets its key; later ones are skipped.
						if (currentItem != null && currentItem.key == null) {
							String now = parser.nextText();
							// The server time text is parsed by Date(String), and the milliseconds
							// are divided by 1000 to give the seconds that buildSignature encodes.
							long t = new Date(now).getTime();
							t = t / 1000;
							currentItem.key = buildSignature(t);
						}
					} else if ("bwt".equals(nodeName)) {
						currentItem = findItem(items, dt);
						if (currentItem != null) {
							currentItem.extra = parser.nextText();
						}
					} else if ("key".equals(nodeName)) {
						currentItem = findItem(items, dt);
						if (currentItem != null) {
							currentItem.kParam = parser.nextText();
						}
					} else if ("dragdata".equals(nodeName)) {
						// dragdata switches the current ft, so the sgm tags that follow attach to
						// that quality.
						dt = parser.getAttributeValue(null, "ft");
					} else if ("sgm".equals(nodeName)) {
						currentItem = findItem(items, dt);
						if (currentItem != null) {
							PptvSegment segment = new PptvSegment();
							// Any missing or non-numeric sgm attribute throws
							// NumberFormatException and discards the whole list.
							segment.index = Integer.parseInt(parser.getAttributeValue(null, "no"));
							segment.headerLength = Long.parseLong(parser.getAttributeValue(null, "hl"));
							segment.duration = Double.parseDouble(parser.getAttributeValue(null, "dur"));
							segment.fileSize = Long.parseLong(parser.getAttributeValue(null, "fs"));
							segment.offset = Long.parseLong(parser.getAttributeValue(null, "os"));
							currentItem.segments.add(segment);
						}
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			items = null;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			items = null;
		} catch (IOException e) {
			e.printStackTrace();
			items = null;
		}
		return items;
	}

	/**
	 * Stores vid and pid first, so they stay changed even when the load fails.
	 */
	private boolean load(String vid, String pid) {
		this.vid = vid;
		this.pid = pid;
		String code = HttpHelper.get("http://player.aplus.pptv.com/jsplayer/pid/" + pid + ".js");
		if (code == null) {
			return false;
		}
		// Takes the first string in the script's "ph" array as the play host.
		Pattern pHostRegex = Pattern.compile("\"ph\":\\[\"([^\"]+)");
		Matcher m = pHostRegex.matcher(code);
		String pHost = null;
		if (m.find()) {
			pHost = m.group(1);
		}
		if (pHost == null) {
			return false;
		}
		// Adds the scheme only when the host has none.
		if (pHost.indexOf("http://") < 0) {
			pHost = "http://" + pHost;
		}
		String url = pHost + "/webplay3-0-" + vid + ".xml?ft=-1&zone=8&pid=" + pid + "&version=4&vvid="
				+ generateVvid() + "&type=web.fpp" + "&o=0&rnd=" + Math.random();
		String xml = HttpHelper.get(url);
		if (xml == null) {
			return false;
		}
		List<PptvStream> items = parseItems(new ByteArrayInputStream(xml.getBytes()));
		// On a failed or empty parse the previous items are kept.
		if (items == null || items.size() <= 0) {
			return false;
		}
		this.items = items;
		return true;
	}

	/**
	 * Returns a copy without the leading "" that older split("") gives; arrays without it are
	 * returned as they are.
	 */
	private String[] dropFirst(String arr[]) {
		if (arr.length == 0 || arr[0].length() > 0) {
			return arr;
		}
		String ret[] = new String[arr.length - 1];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = arr[i + 1];
		}
		return ret;
	}

	/**
	 * Returns exactly 8 lowercase hex digits of the low 32 bits of value, e.g. 255 gives
	 * "000000ff".
	 */
	private String toHexString(long value) {
		long digit = 8;
		long mask = (1 << 4) - 1;
		String hex[] = new String[(int) digit];
		String chars[] = "0123456789abcdef".split("");
		chars = dropFirst(chars);
		for (int i = 0; i < digit; i++) {
			long j = value >>> ((digit - 1 - (i % 8)) * 4);
			hex[i] = chars[(int) (j & mask)];
		}
		StringBuffer result = new StringBuffer();
		for (String str : hex) {
			result.append(str);
		}
		return result.toString();
	}

	// Runs 32 TEA-style rounds over the first 8 characters of each 16-character block
	private String xxteaEncrypt(String plainText, String key) {
		String v[];
		long k0 = hashString(key);
		long sum = 0;
		v = plainText.split("");
		v = dropFirst(v);

		// k1, k2 and k3 are k0 rotated by 8, 16 and 24 bits.
		long k1 = (k0 << 8) | (k0 >>> (32 - 8));
		long k2 = (k0 << 16) | (k0 >>> 16);
		long k3 = (k0 << 24) | (k0 >>> 8);
		String result = "";

		// Only whole 16-character blocks are processed, so shorter input gives an empty result;
		// buildSignature's 16-character input is exactly one block.
		for (long chunkStart = 0; chunkStart + 16 <= v.length; chunkStart += 16) {
			// Characters 0 to 3 are packed into x1 low byte first, and characters 4 to 7 into x2.
			long kk = v[(int) chunkStart].charAt(0);
			kk |= v[(int) (chunkStart + 1)].charAt(0) << 8;
			kk |= v[(int) (chunkStart + 2)].charAt(0) << 16;
			kk |= v[(int) (chunkStart + 3)].charAt(0) << 24;
			long x1 = kk;
			kk = 0;
			kk |= v[(int) (chunkStart + 4)].charAt(0) << 0;
			kk |= v[(int) (chunkStart + 5)].charAt(0) << 8;
			kk |= v[(int) (chunkStart + 6)].charAt(0) << 16;
			kk |= v[(int) (chunkStart + 7)].charAt(0) << 24;
			long x2 = kk;

			// sum restarts for each block, so every block gets the same round constants.
			sum = 0;
			for (int round = 0; round < 32; round++) {
				sum += 2654435769L;
				x1 += ((x2 << 4) + k0) ^ (x2 + sum) ^ ((x2 >>> 5) + k1);
				x2 += ((x1 << 4) + k2) ^ (x1 + sum) ^ ((x1 >>> 5) + k3);
			}

			// Emits the low 32 bits of x1 and then x2 as 8 characters, low byte first, each masked
			// to 0 to 255.
			result += (char) (((x1 >>> 0) & 0xff));
			result += (char) (((x1 >>> 8) & 0xff));
			result += (char) (((x1 >>> 16) & 0xff));
			result += (char) (((x1 >>> 24) & 0xff));
			result += (char) (((x2 >>> 0) & 0xff));
			result += (char) (((x2 >>> 8) & 0xff));
			result += (char) (((x2 >>> 16) & 0xff));
			result += (char) (((x2 >>> 24) & 0xff));
		}
		result += plainText.substring(8, 8);
		return result;
	}

	@Override
	public int[] getQualities() {
		// Keeps parse order, e.g. streams with ft "0" and "1" give {1, 2}.
		int qualities[] = new int[items.size()];
		for (int i = 0; i < items.size(); i++) {
			PptvStream item = items.get(i);
			qualities[i] = Integer.parseInt(item.sourceTag) + 1;
		}
		return qualities;
	}

	@Override
	public int getSegmentSize(int quality) {
		for (int i = 0; i < items.size(); i++) {
			PptvStream item = items.get(i);
			if (Integer.parseInt(item.sourceTag) == quality - 1) {
				return item.segments.size();
			}
		}
		return 0;
	}

	@Override
	public long getSegmentDuration(int quality, int segment) {
		for (int i = 0; i < items.size(); i++) {
			PptvStream item = items.get(i);
			if (Integer.parseInt(item.sourceTag) == quality - 1) {
				PptvSegment seg = item.segments.get(segment);
				return (long) (seg.duration * 1000);
			}
		}
		return 0;
	}

	@Override
	public long getDuration() {
		return durationSeconds * 1000;
	}

	@Override
	public boolean init(String url) {
		String code = HttpHelper.get(url);
		if (code == null) {
			return false;
		}
		// Both the numeric "vid" value and the pid from the player script path are required before
		// load runs.
		Pattern vidRegex = Pattern.compile("\"vid\":(\\d+)");
		Matcher m = vidRegex.matcher(code);
		String vid = null;
		if (m.find()) {
			vid = m.group(1);
		}
		String pid = null;
		Pattern pidRegex = Pattern.compile("jsplayer/pid/(\\d+).js");
		m = pidRegex.matcher(code);
		if (m.find()) {
			pid = m.group(1);
		}
		if (vid == null || pid == null) {
			return false;
		}
		return load(vid, pid);
	}

	@Override
	public String[] getVirtualPath(int quality) {
		int length = 0;
		for (int i = 0; i < items.size(); i++) {
			PptvStream item = items.get(i);
			if (Integer.parseInt(item.sourceTag) == quality - 1) {
				length = item.segments.size();
				break;
			}
		}
		String[] realUrls = new String[length];
		for (int i = 0; i < realUrls.length; i++) {
			realUrls[i] = "/pptv.com/" + vid + "/" + pid + "/" + String.valueOf(quality) + "/" + String.valueOf(i);
		}
		return realUrls;
	}

	@Override
	public String getRealUrlByVirtualPath(String virtualPath) {
		String result = null;
		// "/pptv.com/123/45/2/0" splits into "", "pptv.com", "123", "45", "2", "0", so indexes 2
		// to 5 hold vid, pid, quality and segment; fewer than six parts gives null.
		String parts[] = virtualPath.split("/");
		if (parts.length >= 6) {
			vid = parts[2];
			pid = parts[3];
			int quality = Integer.parseInt(parts[4]);
			int segment = Integer.parseInt(parts[5]);
			// Reloads the play XML on each call, so a fresh signature key comes from the current
			// server time.
			if (load(vid, pid)) {
				result = parse(quality, segment);
			}
		}
		return result;
	}

	@Override
	public String parse(int qualityIndex, int segment) {
		String realUrl = null;
		for (int i = 0; i < items.size(); i++) {
			PptvStream item = items.get(i);
			if (Integer.parseInt(item.sourceTag) == qualityIndex - 1) {
				realUrl = item.getUrl(segment);
				break;
			}
		}
		return realUrl;
	}

	@Override
	public String[] getRealUrl(int quality) {
		return null;
	}
}
