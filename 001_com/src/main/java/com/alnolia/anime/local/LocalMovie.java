/*
 * Holds a movie's title and id; equality and hash code use only the id, so two instances with the
 * same id count as one map key.
 */
package com.alnolia.anime.local;

public class LocalMovie {

	public String title;
	public int id;

	@Override
	public int hashCode() {
		return Integer.valueOf(id).hashCode();
	}

	@Override
	public boolean equals(Object o) {
		boolean result = true;
		if (o != this) {
			if (o instanceof LocalMovie) {
				LocalMovie movie = (LocalMovie) o;
				if (movie.id != id) {
					result = false;
				}
			} else {
				result = false;
			}
		}
		return result;
	}
}
