package com.evnetro.alka.yagnik;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the map registered under FILENAME to the app file of that name as JSON, then
 * broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService{
	/**
	 * Broadcast actions are this prefix plus SAVED or ERROR.
	 */
	private static final String BROADCAST_PREFIX = "com.evnetro.alka.yagnik.AudioCacheSaver.broadcast.";

	public AudioCacheSaver(){
		super("AudioCacheSaver");
	}

	/**
	 * Puts the service in the foreground with a notification on the "audio_cache" channel, as a
	 * service started with startForegroundService must.
	 */
	static void enterForeground(Service service){
		// On Android 8 and later, the "audio_cache" notification channel must already exist for
		// this notification to be shown.
		service.startForeground(R.id.audio_cache_file_notification,
				new NotificationCompat.Builder(service, "audio_cache")
						.setContentTitle(service.getString(R.string.status_saving))
						.setCategory(NotificationCompat.CATEGORY_SERVICE)
						.setSmallIcon(android.R.drawable.stat_sys_download)
						.build());
	}

	/**
	 * Writes the map as a JSON array of its items, least recently used first.
	 */
	static void write(AudioCacheMap map, OutputStream out) throws IOException{
		JSONArray array = new JSONArray();
		try{
			// The map's lock keeps the items fixed while they are copied. Iterating entrySet does
			// not change the access order.
			synchronized(map){
				for(Map.Entry<String, CacheItem> entry : map.items.entrySet()){
					CacheItem item = entry.getValue();
					array.put(new JSONObject()
							.put("uri", entry.getKey())
							.put("filename", item.filename)
							.put("downloaded", item.downloaded)
							.put("priority", item.priority));
				}
			}
		}catch(JSONException e){
			throw new IOException(e);
		}
		// The bytes are written after the lock is released.
		out.write(array.toString().getBytes(StandardCharsets.UTF_8));
	}

	@Override
	protected void onHandleIntent(Intent intent){
		if(intent == null){
			return;
		}
		enterForeground(this);
		String filename = intent.getStringExtra("com.evnetro.alka.yagnik.extra.FILENAME");
		// When no map is registered under the name, the result is ERROR and the file is not
		// touched.
		AudioCacheMap map = AudioCacheService.getMap(filename);
		String result = "ERROR";
		if(map != null){
			// MODE_PRIVATE replaces any earlier content of the file.
			try(OutputStream out = openFileOutput(filename, MODE_PRIVATE)){
				write(map, out);
				result = "SAVED";
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		FileDownloader.broadcast(this, BROADCAST_PREFIX + result, intent);
	}
}
