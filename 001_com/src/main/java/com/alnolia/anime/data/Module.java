/*
 * Module version-check reply; toString prints all four fields on one bracketed line.
 */
package com.alnolia.anime.data;

public class Module {
    public boolean update;
    public String url;
    public String version;
    public String md5;

    @Override
    public String toString() {
        return "[update:" + update + " ,url:" + url + " ,version:" + version + " ,md5:" + md5 + "]";
    }
}
