package com.alnolia.anime.parser.impl;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * ep 参数的加解密：固定密钥的 RC4，外加 Base64
 */
public class YoukuCrypto
{
  // 解开服务器下发的 ep
  private static final String DECODE_KEY = "becaf9be";
  // 生成取分段地址时的 ep
  private static final String ENCODE_KEY = "bf7e5f01";

  private static byte[] rc4(String key, byte[] data)
  {
    int[] box = new int[256];
    for (int i = 0; i < 256; i++)
    {
      box[i] = i;
    }
    for (int i = 0, j = 0; i < 256; i++)
    {
      j = (j + box[i] + key.charAt(i % key.length())) % 256;
      int t = box[i];
      box[i] = box[j];
      box[j] = t;
    }
    byte[] out = new byte[data.length];
    for (int k = 0, i = 0, j = 0; k < data.length; k++)
    {
      i = (i + 1) % 256;
      j = (j + box[i]) % 256;
      int t = box[i];
      box[i] = box[j];
      box[j] = t;
      out[k] = (byte) (data[k] ^ box[(box[i] + box[j]) % 256]);
    }
    return out;
  }

  /**
   * Base64 解码后 RC4 解密，得到 "sid_token"；失败时返回 null
   */
  public static String decodeEp(String ep)
  {
    try
    {
      return new String(rc4(DECODE_KEY, Base64.decode(ep, Base64.DEFAULT)), "ISO-8859-1");
    }
    catch (IllegalArgumentException e)
    {
      e.printStackTrace();
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * RC4 加密后 Base64 编码，再做 URL 编码以便直接放入查询参数；失败时返回 null
   */
  public static String makeEp(String text)
  {
    try
    {
      String b64 = Base64.encodeToString(rc4(ENCODE_KEY, text.getBytes("ISO-8859-1")), Base64.NO_WRAP);
      return URLEncoder.encode(b64, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }
    return null;
  }
}
