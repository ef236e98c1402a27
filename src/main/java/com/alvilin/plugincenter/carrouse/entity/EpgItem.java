package com.alvilin.plugincenter.carrouse.entity;

/**
 * One programme of a channel's EPG.
 */
public class EpgItem {

    public String mChannelId;
    public String mSite;
    /**
     * Times are in milliseconds; Epg treats mEnd as exclusive.
     */
    public long mStart;
    public long mEnd;
    // the programme's HLS playlist and its request headers (Base64 of a JSON object)
    public String mUrl;
    public String mHeader;
}
