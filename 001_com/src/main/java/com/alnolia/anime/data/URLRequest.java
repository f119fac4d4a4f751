package com.alnolia.anime.data;

/**
 * A request address for URLLoader, which reads it back through toString().
 */
public class URLRequest {
    private final String url;

    /**
     * URLLoader does not read the type (DataProxy passes 1).
     */
    public URLRequest(String url, int type) {
        // Only the address is kept; the type cannot be read back.
        this.url = url;
    }

    @Override
    public String toString() {
        return url;
    }
}
