package com.alnolia.anime.parser.impl;

import com.alnolia.anime.parser.util.HttpHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * tudou.com parser: 土豆的页面带有优酷的视频编码，取到后交给 YoukuParser，虚拟路径也就是优酷的
 */
public class TudouParser extends YoukuParser
{
  @Override
  public boolean init(String url)
  {
    String data = HttpHelper.get(url);
    if (data == null)
    {
      return false;
    }

    // 页面中的 vcode: "XMTIz..."
    Pattern p = Pattern.compile("vcode\\s*[:=]\\s*[\"']([^\"']+)[\"']");
    Matcher m = p.matcher(data);

    String videoId = null;
    if (m.find())
    {
      videoId = m.group(1);
    }
    return loadVideo(videoId);
  }
}
