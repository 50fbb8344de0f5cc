package com.GalviTia.Jim;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * IntentService that reads the map that AudioCacheSaver wrote under FILENAME in the app's private
 * files, then broadcasts LOADED with it as AUDIO_CACHE, or ERROR when the file cannot be read,
 * with FILENAME.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.GalviTia.Jim.extra.FILENAME");
        Intent broadcastIntent = new Intent("com.GalviTia.Jim.AudioCacheLoader.broadcast.ERROR");

        try {
            AudioCacheMap cache = new AudioCacheMap();

            // On a first run nothing has been saved yet. That loads as an empty cache, so the
            // service takes this name as loaded and saves under it later; an ERROR would leave it
            // with no name, and nothing would ever be saved.
            if(getFileStreamPath(fileName).exists()) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));

                try {
                    cache = AudioCacheMap.readFrom(in);
                } finally {
                    in.close();
                }
            }

            broadcastIntent.setAction("com.GalviTia.Jim.AudioCacheLoader.broadcast.LOADED");
            broadcastIntent.putExtra("com.GalviTia.Jim.extra.AUDIO_CACHE", cache);
        } catch(IOException | IllegalArgumentException e) {
            // The ERROR action stays. valueOf throws IllegalArgumentException on an unknown status.
        }

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.GalviTia.Jim.extra.FILENAME", fileName);

        sendBroadcast(broadcastIntent);
    }
}
