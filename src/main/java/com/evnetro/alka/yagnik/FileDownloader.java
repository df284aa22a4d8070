/*
 * Each intent is handled on the IntentService worker thread. The status code and content type are
 * checked before the target file is opened, the body is streamed into it in reads of up to 8192
 * bytes with throttled progress broadcasts, and any IOException deletes the file and reports
 * ERROR. The static broadcast helper is also the reply channel of the cache loader, saver and
 * updater.
 */
package com.evnetro.alka.yagnik;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads FROM_URI into TO_PATH over HTTP(S), one intent at a time. It broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED or ERROR, each carrying every extra it was started with. An answer
 * that is not 2xx, or whose content type is listed in UNACCEPTABLE_MIME_TYPES, is an ERROR and
 * leaves no file behind.
 */
public class FileDownloader extends IntentService{
	private static final String BROADCAST_PREFIX = "com.evnetro.alka.yagnik.FileDownloader.broadcast.";
	/**
	 * A progress broadcast goes out when this many ms have passed since the last one, or when the
	 * byte count reaches the declared length.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	public FileDownloader(){
		super("FileDownloader");
	}

	/**
	 * Sends a local broadcast with the default category and every extra of the source intent.
	 */
	static void broadcast(Context context, String action, Intent source){
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(source);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent){
		if(intent == null){
			return;
		}
		// TO_PATH is read before the try, so a missing extra throws from new File(null) with no
		// broadcast.
		File file = new File(intent.getStringExtra("com.evnetro.alka.yagnik.extra.TO_PATH"));
		broadcast(this, BROADCAST_PREFIX + "DOWNLOADING", intent);
		HttpURLConnection connection = null;
		try{
			connection = (HttpURLConnection) new URL(intent.getStringExtra(
					"com.evnetro.alka.yagnik.extra.FROM_URI")).openConnection();
			String accept = intent.getStringExtra("com.evnetro.alka.yagnik.extra.ACCEPT_HEADER");
			if(accept != null){
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if(code < 200 || code > 299){
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String contentType = connection.getContentType();
			List<String> unacceptable = intent.getStringArrayListExtra(
					"com.evnetro.alka.yagnik.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared, lowercased: "text/html; charset=utf-8" becomes
			// "text/html", so list entries must be lowercase types without parameters.
			if(contentType != null && unacceptable != null
					&& unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())){
				throw new IOException("Unacceptable content type " + contentType);
			}
			// getContentLength gives -1 when the length is unknown; then downloaded never equals
			// total and only the time rule sends progress.
			long total = connection.getContentLength();
			long downloaded = 0;
			long lastProgress = 0;
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)){
				byte[] buffer = new byte[8192];
				for(int count; (count = in.read(buffer)) != -1; ){
					out.write(buffer, 0, count);
					downloaded += count;
					long now = System.currentTimeMillis();
					// lastProgress starts at 0, so the first read always reports; with a
					// 20000-byte body, progress is also sent when downloaded reaches 20000.
					if(now - lastProgress >= PROGRESS_INTERVAL_MILLIS || downloaded == total){
						lastProgress = now;
						// Progress extras go on a copy, so the DOWNLOADED and ERROR broadcasts
						// never carry them.
						Intent progress = new Intent(intent);
						progress.putExtra("com.evnetro.alka.yagnik.extra.PROGRESS_BYTES", downloaded);
						progress.putExtra("com.evnetro.alka.yagnik.extra.TOTAL_BYTES", total);
						broadcast(this, BROADCAST_PREFIX + "PROGRESS", progress);
					}
				}
			}
			broadcast(this, BROADCAST_PREFIX + "DOWNLOADED", intent);
		}catch(IOException e){
			file.delete();
			Intent error = new Intent(intent);
			error.putExtra("com.evnetro.alka.yagnik.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
			broadcast(this, BROADCAST_PREFIX + "ERROR", error);
		}finally{
			if(connection != null){
				connection.disconnect();
			}
		}
	}
}
