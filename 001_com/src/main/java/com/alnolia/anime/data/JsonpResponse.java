/*
 * Generic reply envelope; Gson maps the JSON field "rtn" to returnCode.
 */
package com.alnolia.anime.data;

import com.google.gson.annotations.SerializedName;

public class JsonpResponse<T> {
    @SerializedName("rtn")
    public int returnCode;
    public T data;
}
