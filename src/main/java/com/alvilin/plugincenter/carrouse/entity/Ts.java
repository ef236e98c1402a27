package com.alvilin.plugincenter.carrouse.entity;

import java.util.Locale;

/**
 * One TS segment of a programme: its address and its duration in milliseconds.
 */
public class Ts {

    public int mDuration;
    public String mUrl;

    /**
     * The segment's two playlist lines, without the final line break.
     */
    @Override
    public String toString() {
        // Locale.US keeps the decimal point a dot: 9500 ms gives "#EXTINF:9.500,".
        return String.format(Locale.US, "#EXTINF:%.3f,\n%s", mDuration / 1000.0, mUrl);
    }
}
