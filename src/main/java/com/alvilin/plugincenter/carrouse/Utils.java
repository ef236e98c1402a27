/*
 * Fetches EPG content for a channel over HTTP and keeps a copy in the app's private "epg"
 * directory, with the file's modification time set to the server's Last-Modified value. getEpgInfo
 * sends the cached file's time as If-Modified-Since and falls back to the cached file when no new
 * body arrives. saveEpgWithLastModified writes the body and sets that time, so the next request is
 * conditional. Other helpers give an estimated server clock cached for 30 minutes, HTTP clients
 * with uniform timeouts, gzip-aware response streams, request headers decoded from Base64 JSON,
 * date formatting, and logging switched on by a marker file.
 */
package com.alvilin.plugincenter.carrouse;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

	/**
	 * Base address that getEpgDomain appends the channel id to.
	 */
	private static final String CARROUSE_DOMAIN 				= 	"http://lunbo.epg-service.example/v1/channels/";
	/**
	 * Thirty minutes in milliseconds: 30 * 60 * 1000 = 1,800,000.
	 */
	private static final long TIME_30_MIN                            =  30 * 60 * 1000;
	/**
	 * Last server time fetched by getServerTime; it is read together with sServerTimeAt, the local
	 * clock reading at the moment of that fetch.
	 */
	private static long sServerTime;
	/**
	 * Starts at 0, so on the first call expired equals the whole current time, which is over 30
	 * minutes and forces a fetch.
	 */
	private static long sServerTimeAt;
	
	/**
	 * Stays null until isDebugModel first checks the marker file, then keeps that answer for as
	 * long as the class stays loaded.
	 */
	private static Boolean sDebug = null;
	
	/**
	 * The three HTTP date forms, tried in this order by parseDate.
	 */
	private static final String[] DATE_PATTERNS = {
		"EEE, dd MMM yyyy HH:mm:ss Z",
		"EEEE, dd-MMM-yy HH:mm:ss Z",
		"EEE MMM d HH:mm:ss yyyy"
	};

	private static final TimeZone GMT_ZONE = TimeZone.getTimeZone("GMT");
	/**
	 * Shared calendar; each formatModifyTime call overwrites its time before formatting.
	 */
	private static final Calendar GMT_CALENDAR = Calendar.getInstance(GMT_ZONE);

 	private static final String TAG = "proxy";
	
	/**
	 * Uses the default locale and time zone; only formatTime uses it.
	 */
	private static final SimpleDateFormat TIME_FORMATER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Debug mode means a file named Debug exists at the root of external storage. The check runs
	 * once, so later changes to the file go unseen, and any error counts as not debug.
	 */
	private static boolean isDebugModel() {
		if (sDebug == null) {
			try {
				File file = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() +"/Debug");
				if (file.exists()) {
					sDebug = true;
					Log.i(TAG,"is debug model >>>>>>>>>>>>>.");
				} else {
					sDebug = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				sDebug = false;
			}
		}
		return sDebug;
	}
	
	public static String formatTime(long time) {
		return TIME_FORMATER.format(new Date(time));
	}	

	/**
	 * Prints only in debug mode and skips null or empty messages.
	 */
	public static void logcat(String message) {
		if (isDebugModel() && !TextUtils.isEmpty(message)) {
			Log.i(TAG,message);
		}
	}
	
	/**
	 * Ignores null and prints any close error instead of throwing; the two overloads below behave
	 * the same way.
	 */
	public static final void safeClose(Closeable closeable) {
		try {
			if (closeable != null)
				closeable.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void safeClose(Socket closeable) {
		try {
			if (closeable != null)
				closeable.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void safeClose(ServerSocket closeable) {
		try {
			if (closeable != null)
				closeable.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null instead of throwing when decoding fails, for example on a malformed escape such
	 * as "%zz" or on null input; "+" decodes to a space.
	 */
	public static final String decodePercent(String content) {
		String decodedContent = null;
		try {
			decodedContent = URLDecoder.decode(content, "UTF8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return decodedContent;
	}

	/**
	 * Builds an HTTP date in GMT with English names; for example, 0 gives "Thu, 01 Jan 1970
	 * 00:00:00 GMT". getEpgInfo sends this form as If-Modified-Since.
	 */
	public static final String formatModifyTime(long modifyTime) {
		GMT_CALENDAR.setTimeInMillis(modifyTime);
		return String
				.format(Locale.US, "%ta, %<td %<tb %<tY %<tT GMT", GMT_CALENDAR);
	}


	/**
	 * Returns null when the canonical path leaves the epg directory, as with an id like "../x", or
	 * when resolving the path fails. The trailing separator in base stops a sibling directory
	 * whose name starts with the same characters from passing the prefix test.
	 */
	private static File getEpgFile(Context context, String channelId) {
		File dir = context.getDir("epg", Context.MODE_PRIVATE);
		File file = new File(dir, channelId);
		try {
			String base = dir.getCanonicalPath() + File.separator;
			if (file.getCanonicalPath().startsWith(base)) {
				return file;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null for an empty id, a rejected id or a missing file.
	 */
	public static final String getEpgFileLastModified(Context context, String channelId) {
		String lastModifyDate = null;
		if (!TextUtils.isEmpty(channelId)) {
			File file = getEpgFile(context, channelId);
			if (file != null && file.exists()) {
				lastModifyDate = formatModifyTime(file.lastModified());
			}
		}
		return lastModifyDate;
	}

	/**
	 * parseDate never returns null, so an unparseable date still sets the file time, using the
	 * epoch value 0.
	 */
	private static final boolean setFileLastModified(File file, String modifyDate) {
		if (!TextUtils.isEmpty(modifyDate) && file != null && file.exists()) {
			Date date = parseDate(modifyDate);
			if (date != null)
				return file.setLastModified(date.getTime());
		}
		return false;
	}

	/**
	 * Stops at the first pattern that parses. When every pattern fails, it returns Date(0) rather
	 * than null.
	 */
	private static final Date parseDate(String date) {
		Date result = null;
		SimpleDateFormat dateFormat;
		for (String format : DATE_PATTERNS) {
			try {
				dateFormat = new SimpleDateFormat(format, Locale.US);
				dateFormat.setTimeZone(GMT_ZONE);
				result = dateFormat.parse(date);
				break;
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		if (result == null)
			result = new Date(0);
		return result;
	}

	/**
	 * Sets the modification time only after writing and flushing, because writing the content
	 * would itself change that time. The body is encoded in the platform default charset, and any
	 * failure is only logged.
	 */
	public static void saveEpgWithLastModified(Context ctx, String channelId, String content, String modifyDate) {
		FileOutputStream fos = null;
		try {
			if (ctx != null && !TextUtils.isEmpty(channelId) && !TextUtils.isEmpty(content)) {
				File file = getEpgFile(ctx, channelId);
				if (file != null) {
					if (!file.exists()) {
						file.createNewFile();
					}
					fos = new FileOutputStream(file);
					fos.write(content.getBytes());
					fos.flush();
					setFileLastModified(file, modifyDate);
				} else {
					logcat("can't write cache file: " + channelId);
				}
			}
		} catch (Exception e) {
			logcat("can't write cache file: " + channelId);
		} finally {
			Utils.safeClose(fos);
		}
	}


	/**
	 * Returns the first header's value, or an empty string when there are no such headers.
	 */
	private static final String getHeader(Header[] headers) {
		if (headers != null && headers.length >= 1) {
			return headers[0].getValue();
		}
		return "";
	}

	private static String getEpgDomain(String channelId) {
		return CARROUSE_DOMAIN + channelId;
	}

	/**
	 * Only a 200 response with a non-empty body counts as new content; a 304, any other status or
	 * an exception falls back to the cached file. In the result, need_save is true only for
	 * network content, and last_modify is set only when new content came with a non-empty header.
	 * Returns null when neither source gives text.
	 */
	public static JSONObject getEpgInfo(Context context, String carrouselId) {
		InputStream is;
		String lastModified = null;
		String epgContent = null;
		boolean isNewEpg = true;
		try {
			String url = getEpgDomain(carrouselId);
			lastModified = getEpgFileLastModified(context, carrouselId);
			logcat("******* read string from " + url + ", last modified is " + lastModified);
			HttpGet httpGet = new HttpGet(url);
			httpGet.addHeader("Accept-Encoding", "gzip");
			// Allows 6000 ms for both connecting and reading.
			HttpClient client = createHttpClient(6000);
			if (!TextUtils.isEmpty(lastModified)) {
				httpGet.addHeader("If-Modified-Since", lastModified);
			}

			HttpResponse response = client.execute(httpGet);
			int code = response.getStatusLine().getStatusCode();
			logcat("statusCode is " + code);
			switch (code) {
			case HttpStatus.SC_OK:
				logcat("get epg from service $$$$$$$$$$$$$$$$$$");
				is = Utils.getInputStream(response);
				if (is != null) {
					epgContent = Utils.getStringFromInputStream(is);
					if (!TextUtils.isEmpty(epgContent))
						lastModified = Utils.getHeader(response.getHeaders("Last-Modified"));
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// nothing fresh from the server: fall back to the cached file, which needs no saving
			if (TextUtils.isEmpty(epgContent)) {
				// A missing cache file yields a null stream; the reader returns "" for it, so the
				// method then returns null.
				isNewEpg = false;
				is = getEpgFileInputStream(context, carrouselId);
				epgContent = getStringFromInputStream(is);
			}
			if (!TextUtils.isEmpty(epgContent)) {
				JSONObject epgJson = new JSONObject();
				epgJson.put("content", epgContent);
				epgJson.put("channel_id", carrouselId);
				epgJson.put("need_save", isNewEpg);
				if (isNewEpg && !TextUtils.isEmpty(lastModified))
					epgJson.put("last_modify", lastModified);
				return epgJson;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null when the id is rejected, the file is missing or opening it fails.
	 */
	private static InputStream getEpgFileInputStream(Context context, String carrouselId) {
		File file;
		try {
			file = getEpgFile(context, carrouselId);
			if (file != null && file.exists()) {
				return new FileInputStream(file);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * For example, with server time 5,000,000 fetched at local time 1,000,000, a call at local
	 * time 1,600,000 gives expired = 600,000 and returns 5,600,000.
	 */
	public static long getServerTime() {
		long now = System.currentTimeMillis();
		long expired = now - sServerTimeAt;
		// A server time fetched less than 30 minutes ago is returned moved on by the local time
		// since; a clock set backwards (expired <= 0) forces a new request.
		if (expired <= 0 || expired >= TIME_30_MIN) {
			try {
				InputStream is;
				HttpGet httpGet = new HttpGet("http://time.epg-service.example/time");
				HttpClient client = Utils.createHttpClient(3000);
				HttpResponse response = client.execute(httpGet);
				if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					is = Utils.getInputStream(response);
					String timeStr = getStringFromInputStream(is);
					if (!TextUtils.isEmpty(timeStr)) {
						JSONObject timeObj = new JSONObject(timeStr);
						// A reply without a "time" field falls back to the local clock, which is
						// then cached as if the server had sent it.
						long serverTime = timeObj.optLong("time", System.currentTimeMillis());
						if (serverTime > 0) {
							sServerTime = serverTime;
							sServerTimeAt = now;
							return serverTime;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// On failure the cached pair is left unchanged, so the next call tries the server
			// again.
			return System.currentTimeMillis();
		}
		return sServerTime + expired;
	}

	/**
	 * Joins lines without separators, so line breaks are lost, and decodes with the default
	 * charset. Returns "" for a null stream, or if an error occurs before the read completes.
	 * Always closes the passed stream, so callers must not reuse it.
	 */
	public static final String getStringFromInputStream(final InputStream inputStream) {
		String result = "";
		BufferedReader reader = null;
		try {
			if (inputStream != null) {
				// available() is used only as a starting capacity, not as the length.
				StringBuilder sBuilder = new StringBuilder(inputStream.available());
				reader = new BufferedReader(new InputStreamReader(inputStream));
				String inputLine = "";
				while ((inputLine = reader.readLine()) != null) {
					sBuilder.append(inputLine);
				}
				result = sBuilder.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			safeClose(inputStream);
			safeClose(reader);
		}
		return result;
	}

	/**
	 * Unzips the body only when the first Content-Encoding value is exactly "gzip". Returns null
	 * when there is no response or entity, or when opening the body fails.
	 */
	public static InputStream getInputStream(HttpResponse httpResponse) {
		InputStream inputStream = null;
		if (httpResponse != null) {
			try {
				HttpEntity entity = httpResponse.getEntity();

				if (entity != null) {
					Header[] headerEncodeing = httpResponse.getHeaders("Content-Encoding");
					if (headerEncodeing.length > 0 && "gzip".equals(headerEncodeing[0].getValue())) {
						logcat("============gzip=====================");
						inputStream = new GZIPInputStream(entity.getContent());
					} else {
						inputStream = entity.getContent();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return inputStream;
	}

	private static final HttpParams createHttpParams(int timeout) {
		final HttpParams params = new BasicHttpParams();

		// Turns off stale checking and uses one timeout for both connecting and reading, with
		// 8192-byte socket buffers.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
		HttpConnectionParams.setSocketBufferSize(params, 8192);

		return params;
	}

	public static final DefaultHttpClient createHttpClient() {
		return createHttpClient(10000);
	}
	
	/**
	 * Each call builds a new client and connection manager, with only plain http registered, on
	 * port 80.
	 */
	public static final DefaultHttpClient createHttpClient(int timeout) {

		final SchemeRegistry supportedSchemes = new SchemeRegistry();

		final SocketFactory sf = PlainSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("http", sf, 80));

		final HttpParams httpParams = createHttpParams(timeout);

		final ClientConnectionManager ccm = new ThreadSafeClientConnManager(
				httpParams, supportedSchemes);

		return new DefaultHttpClient(ccm, httpParams);
	}
	/**
	 * Returns null when either argument is empty. Entries with an empty key or value are skipped.
	 * If decoding or JSON parsing fails, the request built so far is still returned, with any
	 * headers already added.
	 */
	public static HttpGet createHttpGet(String reqUrl, String headerStr) {
		HttpGet httpGet = null;
		try {
			if (!TextUtils.isEmpty(reqUrl) && !TextUtils.isEmpty(headerStr)) {
				httpGet = new HttpGet(reqUrl);
				// headers arrive as a Base64-encoded JSON object of name/value pairs
				String headerParams = new String(Base64.decode(headerStr.getBytes(), Base64.NO_WRAP));
				if (headerParams != null) {
					JSONObject headerObj = new JSONObject(headerParams);
					JSONArray keys = headerObj.names();
					if (keys != null && keys.length() > 0) {
						String key = null;
						String value = null;
						for (int i = 0; i < keys.length(); i++) {
							key = keys.optString(i);
							value = headerObj.optString(key);
							if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
								httpGet.addHeader(key, value);
							}
							logcat("header:" + key + "\t" + value);
						}
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return httpGet;
	}


	
	/**
	 * Returns null for a non-200 status or any exception. The body is read through EntityUtils,
	 * without the gzip handling of getInputStream.
	 */
	public static String getStringFromHttpRequest(HttpUriRequest httpRequest, int timeOut) {
		String resultStr = null;
		try {
			HttpClient httpClient = Utils.createHttpClient(timeOut);
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				resultStr = EntityUtils.toString(httpResponse.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultStr;
	}	

}
