package com.fennorex.aqasatcharqiya;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map AUDIO_CACHE to the file FILENAME in the app's storage and broadcasts
 * SAVED, or ERROR when it cannot be written.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioCacheMap map = intent.getParcelableExtra("com.fennorex.aqasatcharqiya.extra.AUDIO_CACHE");
        String result = "SAVED";
        try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(intent.getStringExtra("com.fennorex.aqasatcharqiya.extra.FILENAME"), MODE_PRIVATE)))
        {
            out.writeObject(map.items);
        }
        catch (IOException e)
        {
            result = "ERROR";
        }
        sendBroadcast(new Intent("com.fennorex.aqasatcharqiya.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
