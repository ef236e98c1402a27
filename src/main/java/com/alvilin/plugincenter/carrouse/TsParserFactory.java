/*
 * Caches one ITsParser per site string and hands it to callers. release frees every cached parser
 * and empties the cache, so later lookups create parsers afresh.
 */
package com.alvilin.plugincenter.carrouse;

import android.content.Context;

import com.alvilin.plugincenter.carrouse.parsers.QQNewTsParser;

import java.util.HashMap;
import java.util.Iterator;

public class TsParserFactory {

    private static HashMap<String,ITsParser> sTsParsers = new HashMap<String, ITsParser>(); 
    
    private static final String SITE_QQ = "open.qq.com";
    
    public static ITsParser getTsParser(Context ctxt, String site) {
        ITsParser parser = null;
        // A null parser is not cached, so the next lookup for that site tries again.
        if (sTsParsers.containsKey(site)) {
            parser = sTsParsers.get(site);
        } else {
            parser = createTsParser(ctxt, site);
            if (parser != null) {
                sTsParsers.put(site, parser);
            }
        }
        return parser;
    }
    
    private static ITsParser createTsParser(Context ctxt, String site) {
        ITsParser parser = null;
        // Both branches return the QQNewTsParser instance, so any site string, including an
        // unknown one, maps to it.
        if (SITE_QQ.equalsIgnoreCase(site)) {
            parser = QQNewTsParser.getInstance(ctxt);
        } else {
            parser = QQNewTsParser.getInstance(ctxt);
        }
        return parser;
    }
    
    public static void release() {
        Iterator<ITsParser> iterator = sTsParsers.values().iterator();
        while (iterator.hasNext()) {
            ITsParser parser = iterator.next();
            if (parser != null) {
                parser.release();
            }
        }
        sTsParsers.clear();
    }
}
