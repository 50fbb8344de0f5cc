package com.GalviTia.Jim;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * IntentService that writes the AUDIO_CACHE map to FILENAME in the app's private files, then
 * broadcasts SAVED, or ERROR when the file cannot be written, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.GalviTia.Jim.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.GalviTia.Jim.extra.AUDIO_CACHE");
        Intent broadcastIntent = new Intent("com.GalviTia.Jim.AudioCacheSaver.broadcast.ERROR");

        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));

            try {
                cache.writeTo(out);
            } finally {
                out.close();
            }

            broadcastIntent.setAction("com.GalviTia.Jim.AudioCacheSaver.broadcast.SAVED");
        } catch(IOException e) {
            // The ERROR action stays
        }

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.GalviTia.Jim.extra.FILENAME", fileName);

        sendBroadcast(broadcastIntent);
    }
}
