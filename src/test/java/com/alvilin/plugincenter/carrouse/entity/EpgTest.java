/*
 * Parses a two-item guide (1000–2000 and 2000–3000) through Epg.getEpgFromJSONObject. It then
 * checks lookups by time, stepping to the next item, and when the guide is cached, read back
 * through Utils.getEpgFileLastModified.
 */
package com.alvilin.plugincenter.carrouse.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.alvilin.plugincenter.carrouse.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The guide's rules, parsed from what Utils.getEpgInfo returns, as CarrouseManager uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class EpgTest {

    private static final String GUIDE = "{\"items\":["
            + "{\"start\":1000,\"end\":2000,\"site\":\"open.qq.com\",\"url\":\"http://v/a.m3u8\",\"header\":\"e30=\"},"
            + "{\"start\":2000,\"end\":3000,\"site\":\"open.qq.com\",\"url\":\"http://v/b.m3u8\",\"header\":\"e30=\"}]}";

    private final Context mContext = RuntimeEnvironment.getApplication();

    private Epg parse(String content, boolean needSave) throws Exception {
        // Builds the fields the parser reads: content as a string, channel_id, need_save and
        // last_modify.
        JSONObject info = new JSONObject().put("content", content).put("channel_id", "7").put("need_save", needSave);
        return Epg.getEpgFromJSONObject(mContext, info.put("last_modify", "Thu, 01 Jan 1970 00:00:10 GMT"));
    }

    @Test
    public void itemsByTimeByNextAndAfterTime() throws Exception {
        Epg epg = parse(GUIDE, false);
        // 1500 falls in [1000, 2000), so a is found, with an offset of 1500 − 1000 = 500.
        EpgItem a = epg.getEpgItemByTime(mContext, 1500, false);
        assertEquals("http://v/a.m3u8", a.mUrl);
        assertEquals("7", a.mChannelId);
        assertEquals(500, epg.getTsOffset());
        assertSame(a, epg.getCurrentEpgItem());
        EpgItem b = epg.getNextEpgItem();
        assertEquals("http://v/b.m3u8", b.mUrl);
        // at the end of the guide the current item stays
        assertNull(epg.getNextEpgItem());
        assertSame(b, epg.getCurrentEpgItem());

        // With next set, 1500 gives b with offset 0. At 2500 the item after b would be index 2,
        // past the end, so the result is null. 3000 is not before any item's end, so it is null
        // too.
        assertSame(b, epg.getEpgItemByTime(mContext, 1500, true));
        assertEquals(0, epg.getTsOffset());
        assertNull(epg.getEpgItemByTime(mContext, 2500, true));
        assertNull(epg.getEpgItemByTime(mContext, 3000, false));

        // The first start after 1500 is 2000, which is b. At 2000, nothing starts strictly later.
        assertSame(b, epg.getVerifiedTimeEpgItem(mContext, 1500));
        assertNull(epg.getVerifiedTimeEpgItem(mContext, 2000));
    }

    @Test
    public void contentThatDoesNotParseGivesNull() throws Exception {
        assertNull(Epg.getEpgFromJSONObject(mContext, null));
        // "<html>" is not JSON, and an item without start fails getLong. Both fail before the save
        // step, so nothing is cached.
        assertNull(parse("<html>", true));
        assertNull(parse("{\"items\":[{\"url\":\"http://v/a.m3u8\"}]}", true));
        assertNull(Utils.getEpgFileLastModified(mContext, "7"));
    }

    @Test
    public void guideIsCachedOnlyWhenItCameFromTheServer() throws Exception {
        // With need_save false, nothing is cached; with it true, the last_modify string is stored
        // as given.
        parse(GUIDE, false);
        assertNull(Utils.getEpgFileLastModified(mContext, "7"));
        parse(GUIDE, true);
        assertEquals("Thu, 01 Jan 1970 00:00:10 GMT", Utils.getEpgFileLastModified(mContext, "7"));
    }
}
