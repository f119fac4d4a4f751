/*
 * Holds a snapshot of one download task. The snapshot is carried over Binder as a Parcelable or
 * built from a JSON task record. writeToParcel and CREATOR must handle the fields in the same
 * order. The remark field is neither parcelled nor parsed, so it never crosses the process
 * boundary. Equality and hashing use only taskName.
 */
package com.alnolia.mediaserver.download;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskInfo implements android.os.Parcelable {
    
    /**
     * Reads taskId, state, taskName, fileSize, downloadedSize, downloadRate, failedCode, extra and
     * data. This is the write order and also the constructor's parameter order, so the three must
     * change together.
     */
    public static final Parcelable.Creator<TaskInfo> CREATOR = new Parcelable.Creator<TaskInfo>() {
        
        @Override
        public TaskInfo createFromParcel(Parcel source) {
            return new TaskInfo(
                    source.readLong(),
                    source.readInt(),
                    source.readString(),
                    source.readLong(), 
                    source.readLong(), 
                    source.readInt(),
                    source.readInt(),
                    source.readString(), 
                    source.readString()
                    );
        }
        
        @Override
        public TaskInfo[] newArray(int size) {
            return new TaskInfo[size];
        }
    };
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(taskId);
        dest.writeInt(state);
        dest.writeString(taskName);
        dest.writeLong(fileSize);
        dest.writeLong(downloadedSize);
        dest.writeInt(downloadRate);
        dest.writeInt(failedCode);
        dest.writeString(extra);
        dest.writeString(data);
    }
    
    /**
     * Hashing and equality use only the name, so two records with the same name but different ids
     * are equal. Both throw NullPointerException when taskName is null.
     */
    @Override
    public int hashCode() {
        return taskName.hashCode();
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (o instanceof TaskInfo) {
            return ((TaskInfo)o).taskName.equals(this.taskName);
        }
        return false;
    }
    
    public static long UNSET_ID = -1;
    
    public long taskId;
    public long fileSize;
    public long downloadedSize;
    public String taskName;
    public String extra;
    public String remark;
    public int downloadRate;
    public String data;
    public int state;
    public int failedCode;
    
    public TaskInfo(long taskId, int state, String taskName, long fileSize,
            long downloadedSize, int downloadRate, int failedCode, String extra, String data) {
        super();
        this.taskId = taskId;
        this.taskName = taskName;
        this.state = state;
        this.fileSize = fileSize;
        this.downloadedSize = downloadedSize;
        this.downloadRate = downloadRate;
        this.failedCode = failedCode;
        this.extra = extra;
        this.data = data;
    }
    
    /**
     * The id and both sizes come as JSON strings and are parsed with Long.parseLong, which throws
     * NumberFormatException rather than JSONException on bad text. userData is itself a JSON
     * string that holds data and extra.
     */
    public TaskInfo(JSONObject o) throws JSONException {
        taskId = Long.parseLong(o.getString("id"));
        taskName = o.getString("name");
        state = o.getInt("state");
        fileSize = Long.parseLong(o.getString("fileSize"));
        downloadedSize = Long.parseLong(o.getString("downloadedSize"));
        downloadRate = o.getInt("downloadRate");
        failedCode = o.getInt("failedCode");
        parseUserData(o.getString("userData"));
    }

    /**
     * Returns null when any entry is malformed, never a partial array. "[]" gives a zero-length
     * array. A NumberFormatException from an entry is not caught here and reaches the caller.
     */
    public static TaskInfo[] parseList(String jsonStr) {
        TaskInfo[] result = null;
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            result = new TaskInfo[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                TaskInfo taskInfo = new TaskInfo(jsonObject);
                result[i] = taskInfo;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }
    
    /**
     * If the inner JSON fails to parse, both fields stay null. If data is present but extra is
     * missing, data is already set when the exception hits, so only extra stays null.
     */
    private void parseUserData(String jsonStr) {
        JSONObject jsObject;
        try {
            jsObject = new JSONObject(jsonStr);
            data = jsObject.getString("data");
            extra = jsObject.getString("extra");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
}
