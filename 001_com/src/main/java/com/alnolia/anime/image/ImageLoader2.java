/*
 * Contract for loading a URL's image into an ImageView with a placeholder resource.
 */
package com.alnolia.anime.image;

import android.widget.ImageView;

public interface ImageLoader2 {

    void load(String url, ImageView imageView, int placeHolderResource);
}
