/*
 * Stores favorites keyed by movie id. save inserts or updates and returns the row id, while exists
 * and deleteFavorite use only movieId and ignore the rest of the passed favorite.
 */
package com.alnolia.anime.database;

import android.content.Context;

public class FavoriteDao extends BaseDao<Favorite> {

    public FavoriteDao(Context context) {
        super(context, Favorite.class, 200);
    }

    public long save(Favorite favorite) {
        if (favorite.isNewRecord()) {
            favorite.id = insert(favorite, null);
        } else {
            update(favorite);
        }
        return favorite.id;
    }
    
    public boolean exists(Favorite favorite) {
        Favorite f = findByMovieId(favorite.movieId);
        return (f != null);
    }

    public int deleteFavorite(Favorite favorite) {
        // Removes every favorite row with that movie_id, not just the row whose id matches.
        return deleteBy("movie_id", String.valueOf(favorite.movieId));
    }
    
    public Favorite findByMovieId(int movieId) {
        return findBy("movie_id", String.valueOf(movieId));
    }
}
