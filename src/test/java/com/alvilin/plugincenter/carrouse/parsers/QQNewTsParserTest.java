/*
 * Writes one playlist into a temporary folder served by StandInServer. It gets the parser from
 * TsParserFactory for the item's site, then checks the durations, the resolved addresses, and a
 * null result when the playlist is not served.
 */
package com.alvilin.plugincenter.carrouse.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alvilin.plugincenter.carrouse.ITsParser;
import com.alvilin.plugincenter.carrouse.TsParserFactory;
import com.alvilin.plugincenter.carrouse.entity.EpgItem;
import com.alvilin.plugincenter.carrouse.entity.Ts;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

/**
 * Programme playlists, served by the stand-in in stubs/, read into segments.
 */
@RunWith(RobolectricTestRunner.class)
public class QQNewTsParserTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private LinkedList<Ts> parse(String name) {
        EpgItem item = new EpgItem();
        item.mUrl = "http://lunbo.epg-service.example/vod/" + name;
        item.mHeader = "e30=";
        // TsParserFactory chooses the parser by the site string.
        ITsParser parser = TsParserFactory.getTsParser(RuntimeEnvironment.getApplication(), "open.qq.com");
        return parser.getTsList(item);
    }

    @Test
    public void durationsAndAddressesOrNullWhenTheRequestFails() throws Exception {
        mFolder.newFolder("vod");
        // The first segment has a title after its duration, a tag between #EXTINF and its address,
        // and a relative address. The second has an integer duration and an absolute address.
        Files.write(new File(mFolder.getRoot(), "vod/p.m3u8").toPath(), ("#EXTM3U\n#EXT-X-TARGETDURATION:10\n"
                + "#EXTINF:9.5,first\n#EXT-X-DISCONTINUITY\nseg/one.ts\n#EXTINF:4,\nhttp://cdn.example/two.ts\n").getBytes());
        HttpServer standIn = StandInServer.start(mFolder.getRoot());
        try {
            LinkedList<Ts> list = parse("p.m3u8");
            assertEquals(2, list.size());
            assertEquals(9500, list.get(0).mDuration);
            assertEquals("http://lunbo.epg-service.example/vod/seg/one.ts", list.get(0).mUrl);
            assertEquals(4000, list.get(1).mDuration);
            assertEquals("http://cdn.example/two.ts", list.get(1).mUrl);
            // StandInServer answers 404 for a file that doesn't exist.
            assertNull(parse("missing.m3u8"));
        } finally {
            standIn.stop(0);
        }
    }
}
