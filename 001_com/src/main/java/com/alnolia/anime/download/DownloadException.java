/*
 * Checked exception that adds no members to Exception.
 */
package com.alnolia.anime.download;

public class DownloadException extends Exception {

}
