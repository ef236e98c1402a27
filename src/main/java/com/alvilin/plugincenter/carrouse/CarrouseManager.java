/*
 * Serves a looping channel as a local live HLS stream built from scheduled programme segments.
 * getPlayUrl starts the proxy server, loads the channel's schedule and fills a segment queue for
 * the programme airing now. It then schedules timed refreshes on a background handler thread. Each
 * refresh drops the head segment and bumps the media sequence, so getM3u8 exposes a sliding
 * six-segment window. Once ten minutes or less remain, the refresh tops the queue up from the next
 * schedule entry. Start-up, refresh and getM3u8 are synchronized on the instance, so a playlist
 * read does not interleave with those updates.
 */
package com.alvilin.plugincenter.carrouse;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alvilin.plugincenter.carrouse.entity.Epg;
import com.alvilin.plugincenter.carrouse.entity.EpgItem;
import com.alvilin.plugincenter.carrouse.entity.Ts;
import com.alvilin.plugincenter.carrouse.proxy.ProxyServer;

import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONObject;

public class CarrouseManager {
    
    /**
     * Filled with mSquence, so each refresh advances EXT-X-MEDIA-SEQUENCE in step with the dropped
     * head segment. It has no trailing newline, which getM3u8 adds.
     */
    private static final String M3U8_HEADER = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-MEDIA-SEQUENCE:%d\n#EXT-X-TARGETDURATION:15";
    
    /**
     * Once more than this many top-ups in a row have failed, checkAndGetNextEpgM3u8 stops retrying
     * the schedule's current entry and moves to the next one.
     */
    private static final int MAX_FAILED_TIME = 6;
    /**
     * In milliseconds. The queue is topped up whenever it holds no more than this much playback.
     */
    private static final int TIME_10_MIN = 10 * 60 * 1000;
    // send 6 ts to m3u8 
    private static final int M3U8_SIZE = 6;
    
    private static final int ACTION_REFRESH_TS = 1;
    
    private static CarrouseManager sInstance;
    
    /**
     * Media sequence number of the queue head. It rises by one per dropped segment, and stop
     * resets it to 0.
     */
    private int mSquence = 0;
    /**
     * Segments still to be played, head first. getM3u8 reads the first six, and each refresh
     * removes the head.
     */
    private LinkedList<Ts> mTsList = new LinkedList<Ts>();
    private Handler mTsHandler;
    private ProxyServer mServer;
    private String mChannelId;
    private Epg mEpg;
    private int mFailedTime;
    /**
     * Schedule entry whose segments were last appended. It is compared with the schedule's current
     * entry to choose what to fetch next.
     */
    private EpgItem mCurreEpgItem;
    private Context mContext;

    private CarrouseManager(Context ctxt) {
        mServer = ProxyServer.getInstance(this);
        mContext = ctxt;
    }

    /**
     * Lazily creates the single instance. Only the context passed on the first call is kept.
     */
    public static CarrouseManager getInstance(Context ctxt) {
        if (sInstance == null) {
            sInstance = new CarrouseManager(ctxt);
        }
        return sInstance;
    }
    
    /**
     * Function: Get the local address to replace the original m3u8 address
     * 
     * @param jsonObject
     * @return String
     */
    public String getPlayUrl(JSONObject jsonObject) {
        try {
            if (!mServer.isAlive()) {
                mServer.start();
            }
            
            // The refresh is scheduled and the loopback playlist URL on the server's port is
            // returned only when the queue is filled. Otherwise, or if anything throws (such as a
            // url with too few slash-separated parts), the caller gets the string error.
            if (startM3u8TsService(jsonObject)) {
                loopRefreshTsList();
                return String.format("http://127.0.0.1:%d?type=m3u8", mServer.getPort());
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "error";
    }
    
    /**
     * Cancels the pending refresh and resets the counters, but keeps the queue and the channel id.
     * A later getPlayUrl for the same channel therefore reuses the queue without refetching.
     */
    public void stop() {
        if (mTsHandler != null) {
            mTsHandler.removeCallbacksAndMessages(null);
        }
        mFailedTime = 0;
        mSquence = 0;
    }
    
    /**
     * Also quits the handler thread's looper; the next use makes a new handler thread.
     */
    public void release() {
        try {
            TsParserFactory.release();
            if (mTsHandler != null) {
                mTsHandler.removeCallbacksAndMessages(null);
                Looper looper = mTsHandler.getLooper();
                looper.quit();
                mTsHandler = null;
            }
            if (mServer != null) {
                mServer.release();
            }
            mTsList.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Fills the queue for the requested channel and returns true only when segments are available.
     */
    private synchronized boolean startM3u8TsService(JSONObject jsonObject) {
        
        if (jsonObject != null) {
            String url = jsonObject.optString("url");
            String id = url.split("/")[5];
            // A new channel discards the old queue. The same channel with queued segments is
            // already running, so nothing is refetched.
            if (!id.equals(mChannelId)) {
                mChannelId = id;
                mTsList.clear();
            } else if (!mTsList.isEmpty()) {
                return true;
            }
            JSONObject epgInfo = Utils.getEpgInfo(mContext, mChannelId);
            mEpg = Epg.getEpgFromJSONObject(mContext, epgInfo);
            if (mEpg != null && mEpg.isValid() && TextUtils.equals(mChannelId, mEpg.mChannelId)) {
                long curTime = Utils.getServerTime();
                EpgItem epgItem = mEpg.getEpgItemByTime(mContext, curTime, false);
                if (epgItem != null && TextUtils.equals(mChannelId, epgItem.mChannelId)) {
                    ITsParser parser = TsParserFactory.getTsParser(mContext, epgItem.mSite);
                    if (parser != null) {
                        LinkedList<Ts> list = parser.getTsList(epgItem);
                        if (list == null || list.isEmpty()) {
                            return false;
                        }
                        // Drops the segments that ended before the offset into the current
                        // programme. A positive result means the offset lies past the whole
                        // programme, so the next entry is played from its start instead.
                        long offset = seekTo(list, mEpg.getTsOffset());
                        if (offset > 0) {
                            epgItem = mEpg.getNextEpgItem();
                            if (epgItem == null) {
                                epgItem = mEpg.getVerifiedTimeEpgItem(mContext, curTime);
                            }
                            if (epgItem != null && TextUtils.equals(mChannelId, epgItem.mChannelId)) {
                                list = parser.getTsList(epgItem);
                                if (list != null && !list.isEmpty() && TextUtils.equals(mChannelId, epgItem.mChannelId)) {
                                    mTsList.addAll(list);
                                    mCurreEpgItem = epgItem;
                                    return true;
                                }
                            }
                        } else if (TextUtils.equals(mChannelId, epgItem.mChannelId)) {
                            mTsList.addAll(list);
                            mCurreEpgItem = epgItem;
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public synchronized String getM3u8() {
        StringBuilder builder = new StringBuilder(String.format(M3U8_HEADER, mSquence));
        builder.append("\n");
        // Takes at most six entries. A shorter queue yields a shorter playlist, and an empty queue
        // yields just the header.
        for (int i = 0; i < M3U8_SIZE && i < mTsList.size(); i++) {
            builder.append(mTsList.get(i).toString());
            builder.append("\n");
        }
        return builder.toString();
    }
    
    private synchronized void loopRefreshTsList() {
        
        if (!mTsList.isEmpty()) {
            Ts ts = mTsList.getFirst();
            // Fires 100 ms before the head segment ends; for example, a 10000 ms segment gives a
            // 9900 ms delay. Durations of 100 ms or less use the full duration.
            int delay = ts.mDuration - 100;
            if (delay > 0) {
                sendTsMessage(ACTION_REFRESH_TS, delay);
            } else {
                sendTsMessage(ACTION_REFRESH_TS, ts.mDuration);
            }
        }
    }
    
    /**
     * Runs on the handler thread. The head is advanced and the next refresh scheduled before the
     * fetch below, so the fetch time does not push back the next refresh.
     */
    private synchronized void refreshTsList() {
        
        if (!mTsList.isEmpty()) {
            mTsList.removeFirst();
            mSquence += 1;
            loopRefreshTsList();
        }
        
        // with the queue empty nothing was scheduled above, so the segments fetched now start it
        boolean empty = mTsList.isEmpty();
        checkAndGetNextEpgM3u8();
        if (empty) {
            loopRefreshTsList();
        }
    }
    
    /**
     * Returns true when queued playback totals at most ten minutes. For example, 50 segments of
     * 10000 ms sum to 500000 ms, under 600000, so a top-up is needed. It returns false as soon as
     * the running sum exceeds the limit.
     */
    private boolean isNeedGetNextEpgM3u8() {
        int totalTime = TIME_10_MIN;
        for (Ts ts : mTsList) {
            totalTime -= ts.mDuration;
            if (totalTime < 0) {
                Utils.logcat("it has enough ts do not need parse next epg >> ");
                return false;
            }
        }
        return true;
    }
    
    private boolean getEpgItemM3u8(EpgItem epgItem) {
        ITsParser parser = TsParserFactory.getTsParser(mContext, epgItem.mSite);
        if (parser != null) {
            LinkedList<Ts> list = parser.getTsList(epgItem);
            if (list != null && !list.isEmpty()) {
                mTsList.addAll(list);
                mCurreEpgItem = epgItem;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Used when the loaded schedule has no next entry. It reloads the schedule and fetches the
     * entry chosen by server time. The new schedule replaces mEpg only if that entry yields
     * segments.
     */
    private boolean refreshEpgAndGetM3u8() {
        Utils.logcat("epg play finished try refresh epg###########");
        JSONObject epgInfo = Utils.getEpgInfo(mContext, mChannelId);
        Epg tempEpg = Epg.getEpgFromJSONObject(mContext, epgInfo);
        if (tempEpg != null) {
            EpgItem nextEpgItem = tempEpg.getEpgItemByTime(mContext, Utils.getServerTime(), true);
            if (nextEpgItem != null) {
                ITsParser nextParser = TsParserFactory.getTsParser(mContext, nextEpgItem.mSite);
                if (nextParser != null) {
                    LinkedList<Ts> nexttslist = nextParser.getTsList(nextEpgItem);
                    if (nexttslist != null && !nexttslist.isEmpty()) {
                        mEpg = tempEpg;
                        mCurreEpgItem = nextEpgItem;
                        mTsList.addAll(nexttslist);
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    private void checkAndGetNextEpgM3u8() {
        if (isNeedGetNextEpgM3u8()) {
            boolean getSuccess = false;
            Utils.logcat("before 10 min to parse next epg >> ");
            if (mEpg != null && mCurreEpgItem != null) {
                EpgItem currEpgItem = mEpg.getCurrentEpgItem();
                EpgItem nextEpgItem;
                // Moves to the next entry when failures exceed the limit, when the schedule has no
                // current entry, or when the current entry is the one already queued. Otherwise it
                // catches up to the schedule's current entry.
                if (mFailedTime > MAX_FAILED_TIME || currEpgItem == null || mCurreEpgItem.equals(currEpgItem)) {
                    nextEpgItem = mEpg.getNextEpgItem();
                    mFailedTime = 0;
                } else {
                    nextEpgItem = currEpgItem;
                }
                if (nextEpgItem != null) {
                    getSuccess = getEpgItemM3u8(nextEpgItem);
                } else {
                    getSuccess = refreshEpgAndGetM3u8();
                }
                if (getSuccess) {
                    mFailedTime = 0;
                } else {
                    // Consecutive failures accumulate until the limit forces a move to the next
                    // entry.
                    mFailedTime++;
                }
            }
        }
    }
    
    /**
     * Skips delta ms into the list, removing segments that end before that point. With durations
     * 10000 and 10000 and a delta of 15000, it removes the first and returns -5000. With a delta
     * of 25000, both are removed and 5000 is returned. A null list or a non-positive delta returns
     * delta unchanged.
     */
    private long seekTo(LinkedList<Ts> tslist, long delta) {
        Utils.logcat("seek to >>>>>>>>>>>>> " + delta);
        if (tslist != null && delta > 0) {
            Iterator<Ts> iterator = tslist.iterator();
            while (iterator.hasNext()) {
                Ts ts = iterator.next();
                delta -= ts.mDuration;
                if (delta <= 0) {
                    return delta;
                }
                iterator.remove();
                Utils.logcat("this ts is time out remove : " + ts);
            }
        }
        return delta;
    }
    
    private void sendTsMessage(int message, int delay) {
        // Removing first leaves at most one pending message of this kind.
        getTsHandler().removeMessages(message);
        getTsHandler().sendEmptyMessageDelayed(message, delay);
        Utils.logcat("send message " + getMessage(message) + "  delay: " + delay);
    }
    
    private Handler getTsHandler() {
        // Created on first use, and again after release has set it to null.
        if (mTsHandler == null) {
            HandlerThread thread = new HandlerThread("ts_thread");
            thread.start();
            mTsHandler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Exceptions are printed rather than rethrown, so a failed refresh does not
                    // propagate out of the handler thread's message loop.
                    try {
                        switch (msg.what) {
                            case ACTION_REFRESH_TS:
                                refreshTsList();
                                break;
    
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
        return mTsHandler;
    }
    
    /**
     * Label used only for logging.
     */
    private String getMessage(int message) {
        String msg;
        switch (message) {
        case ACTION_REFRESH_TS:
            msg = "MSG_REFRESH_TS";
            break;

        default:
            msg = "MSG_UNKNOWN";
            break;
        }
        return msg;
    }
}
