/*
 * Packs and unpacks the task segment payload. The payload is a JSON array of url and duration
 * objects, deflated, then Base64-encoded in the URL-safe form without line breaks. decodeTaskUrls
 * and rewriteLocalPort reverse that chain with inflateBase64. rewriteLocalPort edits the decoded
 * text and repacks it. getStorageVolumes uses reflection to list writable, mounted storage
 * volumes, with internal ones placed before removable ones.
 */
package com.alnolia.mediaserver.download;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.storage.StorageManager;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;
import android.util.Log;

import com.alnolia.logging.Logger;
import com.alnolia.mediaserver.downloadengine.StorageStats;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskUtils {
    
    private static final Logger LOG = Logger.getLogger(TaskUtils.class);

    /**
     * urls and durations are parallel arrays. If durations is shorter, an
     * ArrayIndexOutOfBoundsException escapes. Each pair becomes one object with url and duration
     * keys.
     */
    public static String encodeTaskUrls(String[] urls, int[] durations) {
        JSONArray array = new JSONArray();
        try {
            for (int i = 0; i < urls.length; i++) {
                JSONObject obj = new JSONObject();
                obj.put("url", urls[i]);
                obj.put("duration", durations[i]);
                array.put(obj);
            }
        } catch (JSONException e) {
            LOG.error(e);
        }

        return deflateBase64(array.toString());
    }

    public static String rewriteLocalPort(String b64bodyString, int port) {
        String result = inflateBase64(b64bodyString);
        if (result != null) {
            // Logs the full decoded payload before and after the rewrite.
            Log.d("INFO", result);
            // Point every local proxy address at the new port.
            result = result.replaceAll("127\\.0\\.0\\.1:\\d+", String.format(Locale.US, "127.0.0.1:%d", port));
            Log.d("INFO", result);
            result = deflateBase64(result);
            return result;
        }
        return null;
    }

    /**
     * The segments encodeTaskUrls packed, as Uri query pairs url=..&duration=.. in order; null
     * when the data does not inflate to that JSON array.
     */
    public static String decodeTaskUrls(String b64bodyString) {
        String json = inflateBase64(b64bodyString);
        if (json == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(json);
            StringBuilder query = new StringBuilder();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // Example: segments ("a b", 10) and ("c", 5) give
                // url=a%20b&duration=10&url=c&duration=5.
                query.append(i > 0 ? "&" : "").append("url=").append(Uri.encode(obj.getString("url")))
                        .append("&duration=").append(obj.getInt("duration"));
            }
            return query.toString();
        } catch (JSONException e) {
            LOG.error(e);
        }
        return null;
    }

    /** The text deflateBase64 packed; null when it does not inflate. */
    private static String inflateBase64(String s) {
        // Reverses deflateBase64 by decoding Base64 first, then inflating the zlib stream. Bad
        // Base64 or bad compressed data raises an IOException, which is turned into null. The text
        // uses the platform default charset on both sides.
        InflaterInputStream iis = new InflaterInputStream(new Base64InputStream(
                new ByteArrayInputStream(s.getBytes()), Base64.URL_SAFE|Base64.NO_WRAP));
        try {
            return new String(IOUtils.toByteArray(iis));
        } catch (IOException e) {
            LOG.error(e);
        }
        return null;
    }

    private static String deflateBase64(String s) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Base64OutputStream b64os = new Base64OutputStream(baos, Base64.URL_SAFE|Base64.NO_WRAP);
        // Writes through three layers: the deflater feeds the Base64 encoder, which fills baos.
        DeflaterOutputStream dos = new DeflaterOutputStream(b64os);
        try {
            dos.write(s.getBytes());
            dos.finish();
            dos.flush();
            // close also closes the Base64 stream, which writes the final encoded characters. baos
            // is read only after this, so the tail is not lost.
            dos.close();
            return new String(baos.toByteArray());
        } catch (IOException e) {
            LOG.error(e);
        }
        return null;
    }
    
    @TargetApi(9)
    public static List<StorageStats> getStorageVolumes(Context context) {
        ArrayList<StorageStats> result = new ArrayList<StorageStats>();
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        try {
            Method getVolumeList = StorageManager.class.getMethod("getVolumeList");
            getVolumeList.setAccessible(true);
            Object[] storageVolumes;
            storageVolumes = (Object[]) getVolumeList.invoke(sm);
            if (storageVolumes != null && storageVolumes.length > 0) {
                for (int i = 0; i < storageVolumes.length; i++) {
                    Object storageVolumeElement = storageVolumes[i];
                    String path = (String)storageVolumeElement.getClass().getMethod("getPath").invoke(storageVolumeElement);
                    StorageStats stats = new StorageStats(path);
                    File pathFile = new File(stats.path);
                    if (!pathFile.exists() || !pathFile.isDirectory() || !pathFile.canWrite()) {
                        continue;
                    }
                    Method isRemovable = storageVolumeElement.getClass().getMethod("isRemovable");
                    try {
                        // If getVolumeState cannot be called, stats.state is not assigned here,
                        // and isMounted then decides on whatever state the object already holds.
                        Method getVolumeState = StorageManager.class.getMethod("getVolumeState", String.class);
                        stats.state = (String) getVolumeState.invoke(sm, stats.path);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    if (stats.isMounted()) {
                        // removable holds isRemovable. Non-removable volumes are inserted at index
                        // 0, so the most recently seen internal volume comes first.
                        stats.removable = (Boolean) isRemovable.invoke(storageVolumeElement);
                        if (!stats.removable) {
                            //make sure the internal storage is the first
                            result.add(0, stats);
                        } else {
                            result.add(stats);
                        }
                    }
                }
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        // Shrinks the list's backing array to the number of volumes found.
        result.trimToSize();
        return result;
    }
    
}
