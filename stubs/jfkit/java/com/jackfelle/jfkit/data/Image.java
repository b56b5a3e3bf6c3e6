// Stand-in for the outside library com.jackfelle.jfkit (lazily loaded image), written from the app's call sites.
package com.jackfelle.jfkit.data;

import android.graphics.Bitmap;

/**
 * An image and its optional thumbnail, each loaded on first request by its loader (either loader
 * may be null) and kept once loaded.
 */
public class Image {

    /** Loads a bitmap; may return null. */
    public interface ImageLoader {
        Bitmap execute();
    }

    private Bitmap _image;
    private final ImageLoader _imageLoader;
    private Bitmap _thumbnail;
    private final ImageLoader _thumbnailLoader;

    public Image(ImageLoader imageLoader, ImageLoader thumbnailLoader) {
        _imageLoader = imageLoader;
        _thumbnailLoader = thumbnailLoader;
    }

    /** The full image, or null when there is no loader or it gave nothing. */
    public synchronized Bitmap getImage() {
        if (_image == null && _imageLoader != null) {
            _image = _imageLoader.execute();
        }
        return _image;
    }

    public ImageLoader getImageLoader() {
        return _imageLoader;
    }

    /** The thumbnail, or null when there is no loader or it gave nothing. */
    public synchronized Bitmap getThumbnail() {
        if (_thumbnail == null && _thumbnailLoader != null) {
            _thumbnail = _thumbnailLoader.execute();
        }
        return _thumbnail;
    }
}
