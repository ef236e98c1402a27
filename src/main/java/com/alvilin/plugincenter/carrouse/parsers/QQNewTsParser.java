/*
 * Fetches an EPG item's HLS media playlist with the item's own request headers and turns each
 * #EXTINF line and the address line after it into a Ts with a duration in milliseconds and an
 * absolute URL. One shared instance lives in a static field: getInstance creates it when the field
 * is empty, and release empties it so the next getInstance builds a new one. The Context passed in
 * is not kept. getTsList returns null when the request can't be built, the body can't be fetched,
 * or any step of the parsing throws.
 */
package com.alvilin.plugincenter.carrouse.parsers;

import android.content.Context;

import com.alvilin.plugincenter.carrouse.ITsParser;
import com.alvilin.plugincenter.carrouse.Utils;
import com.alvilin.plugincenter.carrouse.entity.EpgItem;
import com.alvilin.plugincenter.carrouse.entity.Ts;

import java.net.URI;
import java.util.LinkedList;

import org.apache.http.client.methods.HttpGet;

/**
 * Reads an EPG item's HLS media playlist into its TS segments.
 */
public class QQNewTsParser implements ITsParser {

    private static final int TIMEOUT = 10000;
    private static final String TAG_EXTINF = "#EXTINF:";

    private static QQNewTsParser sInstance;

    private QQNewTsParser(Context ctxt) {
    }

    public static QQNewTsParser getInstance(Context ctxt) {
        if (sInstance == null) {
            sInstance = new QQNewTsParser(ctxt);
        }
        return sInstance;
    }

    @Override
    public LinkedList<Ts> getTsList(EpgItem epgItem) {
        try {
            HttpGet request = Utils.createHttpGet(epgItem.mUrl, epgItem.mHeader);
            // A null request from Utils.createHttpGet is treated the same as a failed fetch, so
            // both end in the log line and a null result.
            String content = request == null ? null : Utils.getStringFromHttpRequest(request, TIMEOUT);
            if (content == null) {
                Utils.logcat("can't get m3u8: " + epgItem.mUrl);
                return null;
            }
            // Segment lines are resolved against the playlist's own URL: seg/one.ts under
            // .../vod/p.m3u8 becomes .../vod/seg/one.ts, while an absolute http address stays as
            // it is.
            URI base = URI.create(epgItem.mUrl);
            LinkedList<Ts> list = new LinkedList<Ts>();
            // Holds the segment whose #EXTINF has been read but whose address line has not come
            // yet.
            Ts ts = null;
            for (String line : content.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith(TAG_EXTINF)) {
                    // The duration is the text between the tag and the first comma, so
                    // "#EXTINF:9.5,first" gives 9.5 and then 9500 ms. A number that won't parse
                    // throws, and the whole list is lost.
                    String duration = line.substring(TAG_EXTINF.length()).split(",")[0].trim();
                    ts = new Ts();
                    ts.mDuration = (int) Math.round(Double.parseDouble(duration) * 1000);
                } else if (ts != null && !line.isEmpty() && !line.startsWith("#")) {
                    // Blank lines and other tags do not clear ts, so a tag such as
                    // #EXT-X-DISCONTINUITY between an #EXTINF and its address keeps the pair. An
                    // address with no pending #EXTINF is ignored.
                    ts.mUrl = base.resolve(line).toString();
                    list.add(ts);
                    ts = null;
                }
            }
            // An #EXTINF with no address after it is dropped. A playlist without segments gives an
            // empty list, not null.
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void release() {
        sInstance = null;
    }
}
