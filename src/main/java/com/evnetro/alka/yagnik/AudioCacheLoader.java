package com.evnetro.alka.yagnik;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app file named FILENAME into a new map and registers it under that name. It
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService{
	/**
	 * Broadcast actions are this prefix plus LOADED, FILE_NOT_FOUND or ERROR.
	 */
	private static final String BROADCAST_PREFIX = "com.evnetro.alka.yagnik.AudioCacheLoader.broadcast.";

	public AudioCacheLoader(){
		super("AudioCacheLoader");
	}

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	static String readText(InputStream in) throws IOException{
		// The try-with-resources closes the caller's stream even when a read fails.
		try(InputStream input = in){
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for(int count; (count = input.read(buffer)) != -1; ){
				out.write(buffer, 0, count);
			}
			// All bytes are buffered before decoding, so a multi-byte UTF-8 character split across
			// two reads still decodes correctly.
			return out.toString("UTF-8");
		}
	}

	/**
	 * Reads a map written by AudioCacheSaver.write.
	 */
	static AudioCacheMap read(File file) throws IOException{
		// The map has the default capacity and no removal listener. A file with more items than
		// that pushes out the earliest ones as they are read, and deletes those items' files
		// without notice.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		try{
			JSONArray array = new JSONArray(readText(new FileInputStream(file)));
			for(int indx = 0; indx < array.length(); indx++){
				JSONObject item = array.getJSONObject(indx);
				String fromUri = item.getString("uri");
				// A missing "filename" stays null, which pathOf treats as having no file.
				map.setFilename(fromUri, item.optString("filename", null));
				// "uri", "downloaded" and "priority" are required. A missing one throws
				// JSONException, and the whole read fails as an IOException.
				map.setDownloaded(fromUri, item.getBoolean("downloaded"));
				map.setPriority(fromUri, item.getInt("priority"));
			}
		}catch(JSONException e){
			throw new IOException(e);
		}
		return map;
	}

	@Override
	protected void onHandleIntent(Intent intent){
		if(intent == null){
			return;
		}
		String filename = intent.getStringExtra("com.evnetro.alka.yagnik.extra.FILENAME");
		File file = getFileStreamPath(filename);
		String result = "FILE_NOT_FOUND";
		if(file.exists()){
			try{
				AudioCacheService.registerMap(filename, read(file));
				result = "LOADED";
			}catch(IOException e){
				e.printStackTrace();
				result = "ERROR";
			}
		}
		// Every extra of the request comes back, so FILENAME and MERGE_AND_DELETE reach the
		// receiver unchanged.
		FileDownloader.broadcast(this, BROADCAST_PREFIX + result, intent);
	}
}
