/*
 * Interprets paths that start with "@drawable/", "@raw/" or "@sdcard/", mapping the prefix to a
 * type constant and stripping it to get a name. getResourceId turns drawable and raw names into
 * Android resource identifiers. Every method checks the prefixes in the same order.
 */
package com.bribero.core.io;

import android.content.Context;

public class FileSource {
    // source types
    public static final int DRAWABLE = 0;
    public static final int RAW = 1;
    public static final int SDCARD = 2;

    // source prefixes
    public static final String DRAWABLE_PREFIX = "@drawable/";
    public static final String RAW_PREFIX = "@raw/";
    public static final String SDCARD_PREFIX = "@sdcard/";

    public static int getType(String filePath) {
        if(filePath.startsWith(DRAWABLE_PREFIX)) return DRAWABLE;
        if(filePath.startsWith(RAW_PREFIX)) return RAW;
        if(filePath.startsWith(SDCARD_PREFIX)) return SDCARD;
        // Unprefixed paths get -1, which is none of the three constants.
        return -1;
    }

    public static String getId(String filePath) {
        if(filePath.startsWith(DRAWABLE_PREFIX)) return filePath.substring(DRAWABLE_PREFIX.length());
        if(filePath.startsWith(RAW_PREFIX)) return filePath.substring(RAW_PREFIX.length());
        if(filePath.startsWith(SDCARD_PREFIX)) return filePath.substring(SDCARD_PREFIX.length());
        return filePath;
    }

    /**
     * Returns the same value as getId for every input.
     */
    public static String getPath(String filePath) {
        if(filePath.startsWith(DRAWABLE_PREFIX)) return filePath.substring(DRAWABLE_PREFIX.length());
        if(filePath.startsWith(RAW_PREFIX)) return filePath.substring(RAW_PREFIX.length());
        if(filePath.startsWith(SDCARD_PREFIX)) return filePath.substring(SDCARD_PREFIX.length());
        return filePath;
    }

    public static int getResourceId(Context context, String filePath) {
        int type = getType(filePath);
        String filePathNoPrefix = getId(filePath);
        // The default "raw" also applies to SDCARD and unprefixed paths. For example,
        // "@drawable/logo" looks up "logo" of type "drawable", and getIdentifier returns 0 when no
        // such resource exists.
        String resourceTypeString = "raw";
        if(type == RAW) resourceTypeString = "raw";
        else if(type == DRAWABLE) resourceTypeString = "drawable";

        return context.getResources().getIdentifier(filePathNoPrefix, resourceTypeString, context.getPackageName());
    }

}
