/*
 * Wraps two platform constructors in static methods: createExifInterface reads EXIF data from a
 * stream for ImageHelper, and createNotificationChannel builds a NotificationChannel. touch() has
 * an empty body.
 */
package com.garbenia.carcosts.common;

import android.app.NotificationChannel;
import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * API version dependent methods for ImageHelper
 *
 */
public final class ImageHelperApi {

    public static void touch() { }

    public static ExifInterface createExifInterface(InputStream inputStream) throws IOException {
        return new ExifInterface(inputStream);
    }

    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

} // ImageHelperApi
