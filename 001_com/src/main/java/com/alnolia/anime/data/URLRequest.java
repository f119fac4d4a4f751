package com.alnolia.anime.data;

/**
 * A request address for URLLoader, which reads it back through toString().
 */
public class URLRequest {
    private final String url;
    // The second constructor argument, kept as given (DataProxy passes 1); URLLoader does not read it.
    private final int type;

    public URLRequest(String url, int type) {
        this.url = url;
        this.type = type;
    }

    @Override
    public String toString() {
        return url;
    }
}
