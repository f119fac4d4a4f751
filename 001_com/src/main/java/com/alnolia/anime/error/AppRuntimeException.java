/*
 * Unchecked exception type with no fields or constructors of its own.
 */
package com.alnolia.anime.error;

public class AppRuntimeException extends RuntimeException {
}
