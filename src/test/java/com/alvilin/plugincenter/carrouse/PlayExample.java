package com.alvilin.plugincenter.carrouse;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: what a player does with a carousel channel's address (-Dchannel.url). It is not
 * part of the test run; the README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayExample {

    @Test
    public void play() throws Exception {
        JSONObject json = new JSONObject().put("url", System.getProperty("channel.url"));
        String url = CarrouseManager.getInstance(RuntimeEnvironment.getApplication()).getPlayUrl(json);
        System.out.println("play url: " + url);
        // Prints the playlist as the proxy serves it at that moment.
        try (InputStream is = new URL(url).openStream()) {
            System.out.println(new String(is.readAllBytes()));
        }
    }
}
