package com.evnetro.alka.yagnik;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Records a download that finished for a cache file other than the current one: marks KEY
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else that file) and
 * saves that file. It answers SAVED or ERROR with the extras it was started with.
 */
public class AudioCacheUpdater extends IntentService{
	private static final String BROADCAST_PREFIX = "com.evnetro.alka.yagnik.AudioCacheUpdater.broadcast.";

	public AudioCacheUpdater(){
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent){
		if(intent == null){
			return;
		}
		// The service enters the foreground before any work, once for every intent.
		AudioCacheSaver.enterForeground(this);
		String result = "ERROR";
		// Any other action skips the work and still answers ERROR.
		if("com.evnetro.alka.yagnik.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())){
			String filename = intent.getStringExtra("com.evnetro.alka.yagnik.extra.AUDIO_CACHE_FILENAME");
			String key = intent.getStringExtra("com.evnetro.alka.yagnik.extra.KEY");
			String path = intent.getStringExtra("com.evnetro.alka.yagnik.extra.PATH");
			try{
				AudioCacheMap map = AudioCacheService.getMap(filename);
				if(map == null){
					// A missing file throws FileNotFoundException, which is an IOException, so the
					// answer is ERROR.
					map = AudioCacheLoader.read(getFileStreamPath(filename));
				}
				// Only the name is kept. pathOf rebuilds the path under getFolder, so PATH's
				// directory is dropped.
				map.setFilename(key, new File(path).getName());
				map.setDownloaded(key, true);
				try(OutputStream out = openFileOutput(filename, MODE_PRIVATE)){
					AudioCacheSaver.write(map, out);
				}
				result = "SAVED";
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		FileDownloader.broadcast(this, BROADCAST_PREFIX + result, intent);
	}
}
