/*
 * Two read-only lookup tables that map a MIME type string to its file extension, one for images
 * and one for video.
 */
package jp.co.velsafen.htbapp.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * MIME TYPEと拡張子対応
 *
 */
public class MyMimeTypeUtils {

    /**
     * Raw Map type, so get returns Object and callers cast it to String. Keys must match exactly,
     * including case, and an unknown type gives null.
     */
    public static final Map IMAGE_MAP;
    public static final Map VIDEO_MAP;

    static {
        Map<String, String> map = new HashMap<String, String>();
        map.put("image/bmp", "bmp");
        map.put("image/gif", "gif");
        map.put("image/vnd.microsoft.icon", "ico");
        map.put("image/jpeg", "jpg");
        map.put("image/png", "png");
        map.put("image/svg+xml", "svg");
        map.put("image/tiff", "tif");
        map.put("image/webp", "webp");
        // The unmodifiable view makes put or remove throw UnsupportedOperationException.
        IMAGE_MAP = Collections.unmodifiableMap(map);
    }

    static {
        Map<String, String> map = new HashMap<String, String>();
        map.put("video/x-msvideo", "avi");
        map.put("video/mpeg", "mpeg");
        map.put("video/ogg", "ogv");
        map.put("video/mp2t", "ts");
        map.put("video/webm", "webm");
        map.put("video/3gpp", "3gp");
        map.put("video/3gpp2", "3g2");
        // Flash is grouped with video even though its MIME type is under application.
        map.put("application/x-shockwave-flash", "swf");
        map.put("video/mp4", "mp4");
        map.put("video/quicktime", "mov");
        VIDEO_MAP = Collections.unmodifiableMap(map);
    }
}
