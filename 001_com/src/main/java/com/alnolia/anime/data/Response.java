/*
 * Generic reply envelope carrying an API version string and the payload.
 */
package com.alnolia.anime.data;

public class Response<T> {
    public String apiVersion;
    public T data;
}
