/*
 * Checked exception type that adds no fields or behavior to Exception.
 */
package com.alnolia.anime.error;

public class DataException extends Exception {
}
