package com.alnolia.anime.parser.impl;

import com.alnolia.anime.parser.impl.data.YoukuJson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 一种画质（stream type）的全部分段
 */
public class YoukuStream
{
  private String streamType;
  private String videoId;
  private String fileKey;
  private long clientIp;
  private List<YoukuSegment> segments = new ArrayList<YoukuSegment>();

  public YoukuStream(String streamType, YoukuJson.Data data, String fileKey, String sid, String token)
  {
    this.streamType = streamType;
    this.fileKey = fileKey;
    this.clientIp = data.ip;
    this.videoId = pick(data.stream_ids == null ? null : new String[] { data.stream_ids.flv, data.stream_ids.flvhd,
        data.stream_ids.mp4, data.stream_ids.hd2, data.stream_ids.hd3 });

    YoukuJson.Seg[] segs = null;
    if (data.segs != null)
    {
      segs = pick(new YoukuJson.Seg[][] { data.segs.flv, data.segs.flvhd, data.segs.mp4, data.segs.hd2, data.segs.hd3 });
    }
    String streamFileId = data.streamfileids == null ? null : pick(new String[] { data.streamfileids.flv,
        data.streamfileids.flvhd, data.streamfileids.mp4, data.streamfileids.hd2, data.streamfileids.hd3 });
    if (segs != null && streamFileId != null)
    {
      String fileId = decodeFileId(streamFileId, data.seed);
      for (YoukuJson.Seg seg : segs)
      {
        segments.add(new YoukuSegment(segmentFileId(fileId, Integer.valueOf(seg.no)), seg, sid, token, this));
      }
    }
  }

  private static final String[] TYPES = { "flv", "flvhd", "mp4", "hd2", "hd3" };

  // 按 streamType 从 flv, flvhd, mp4, hd2, hd3 的顺序中取值
  private <T> T pick(T[] values)
  {
    for (int i = 0; values != null && i < TYPES.length; i++)
    {
      if (TYPES[i].equals(streamType))
      {
        return values[i];
      }
    }
    return null;
  }

  /**
   * 用 seed 打乱字母表，streamfileids 是以 '*' 分隔的字母表下标
   */
  static String decodeFileId(String streamFileId, long seed)
  {
    StringBuilder source = new StringBuilder("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ/\\:._-1234567890");
    StringBuilder mixed = new StringBuilder();
    while (source.length() > 0)
    {
      seed = (seed * 211 + 30031) % 65536;
      int index = (int) (seed * source.length() / 65536);
      mixed.append(source.charAt(index));
      source.deleteCharAt(index);
    }
    StringBuilder fileId = new StringBuilder();
    for (String index : streamFileId.split("\\*"))
    {
      if (index.length() > 0)
      {
        fileId.append(mixed.charAt(Integer.parseInt(index)));
      }
    }
    return fileId.toString();
  }

  // 第 9、10 位替换为两位十六进制的分段序号
  private static String segmentFileId(String fileId, int no)
  {
    if (fileId.length() < 10)
    {
      return fileId;
    }
    return fileId.substring(0, 8) + String.format(Locale.US, "%02X", no) + fileId.substring(10);
  }

  public List<YoukuSegment> getSegments()
  {
    return segments;
  }

  public String getVideoId()
  {
    return videoId;
  }

  // mp4 之外的格式都以 flv 取地址
  public String getStreamTag()
  {
    return "mp4".equals(streamType) ? "mp4" : "flv";
  }

  public int getHdLevel()
  {
    if ("mp4".equals(streamType))
    {
      return 1;
    }
    if ("hd2".equals(streamType))
    {
      return 2;
    }
    if ("hd3".equals(streamType))
    {
      return 3;
    }
    return 0;
  }

  public String getFileKey()
  {
    return fileKey;
  }

  public long getClientIp()
  {
    return clientIp;
  }
}
