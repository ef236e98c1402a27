package com.alvilin.plugincenter.carrouse.entity;

import android.content.Context;

import com.alvilin.plugincenter.carrouse.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A channel's programme guide; it keeps track of the item being played.
 */
public class Epg {

    public String mChannelId;
    private ArrayList<EpgItem> mItems = new ArrayList<EpgItem>();
    private int mCurrentIndex = -1;
    private long mTsOffset;

    /**
     * Parses what Utils.getEpgInfo returns; content that came from the server (need_save) is
     * cached with its last modification date. Null when there is nothing to parse.
     */
    public static Epg getEpgFromJSONObject(Context ctx, JSONObject info) {
        // Any failure, including a missing "content" key, falls to the catch below and gives null.
        if (info == null) {
            return null;
        }
        try {
            String content = info.getString("content");
            Epg epg = new Epg();
            epg.mChannelId = info.optString("channel_id");
            // "content" is itself a JSON string and is parsed a second time here.
            JSONArray items = new JSONObject(content).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject obj = items.getJSONObject(i);
                EpgItem item = new EpgItem();
                item.mChannelId = epg.mChannelId;
                // start and end are required: one item without them makes the whole guide null.
                // The other fields default to "".
                item.mStart = obj.getLong("start");
                item.mEnd = obj.getLong("end");
                item.mSite = obj.optString("site");
                item.mUrl = obj.optString("url");
                item.mHeader = obj.optString("header");
                epg.mItems.add(item);
            }
            // Saved only after every item has parsed, so a guide that fails is never cached.
            if (info.optBoolean("need_save")) {
                Utils.saveEpgWithLastModified(ctx, epg.mChannelId, content, info.optString("last_modify", null));
            }
            return epg;
        } catch (Exception e) {
            Utils.logcat("can't parse epg: " + e);
        }
        return null;
    }

    public boolean isValid() {
        return !mItems.isEmpty();
    }

    /**
     * The item on air at time, or the one after it when next is true; it becomes the current item.
     */
    public EpgItem getEpgItemByTime(Context ctx, long time, boolean next) {
        for (int i = 0; i < mItems.size(); i++) {
            EpgItem item = mItems.get(i);
            // Ends are exclusive, so a time equal to one item's end belongs to the next item. The
            // first match in list order wins.
            if (item.mStart <= time && time < item.mEnd) {
                int index = next ? i + 1 : i;
                // Asking for the next item past the last gives null and leaves the current index
                // and offset as they were.
                if (index >= mItems.size()) {
                    return null;
                }
                mCurrentIndex = index;
                // For item 1000..2000 and time 1500 the offset is 500. The next item is played
                // from its beginning, so its offset is 0.
                mTsOffset = next ? 0 : time - item.mStart;
                return mItems.get(index);
            }
        }
        return null;
    }

    /**
     * How far into the current item the time given to getEpgItemByTime was, in milliseconds.
     */
    public long getTsOffset() {
        return mTsOffset;
    }

    public EpgItem getCurrentEpgItem() {
        if (mCurrentIndex >= 0 && mCurrentIndex < mItems.size()) {
            return mItems.get(mCurrentIndex);
        }
        return null;
    }

    /**
     * Moves on to the item after the current one; null at the end of the guide.
     */
    public EpgItem getNextEpgItem() {
        // At the end of the guide the current item stays current.
        if (mCurrentIndex + 1 < mItems.size()) {
            mCurrentIndex++;
            return mItems.get(mCurrentIndex);
        }
        return null;
    }

    /**
     * The first item that starts after time, made current.
     */
    public EpgItem getVerifiedTimeEpgItem(Context ctx, long time) {
        for (int i = 0; i < mItems.size(); i++) {
            // Strictly after: for time 2000, an item starting at 2000 is skipped. mTsOffset is
            // left as it was.
            if (mItems.get(i).mStart > time) {
                mCurrentIndex = i;
                return mItems.get(i);
            }
        }
        return null;
    }
}
