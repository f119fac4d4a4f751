/*
 * Holds update details: the latest version, featured strings, an int type, a download URL, and
 * four named int codes from 0 to 3.
 */
package com.alnolia.anime.data;

public class UpdateInfo {
    public static final int NO_UPGRADE = 0;
    public static final int UPDATE_NOT_TIPS = 1;
    public static final int UPDATE_TIPS = 2;
    public static final int UPDATE_FOURCE = 3;

    
    public String latestVersion;
    public String[] featured;
    public int type;
    public String latestUrl;
}
