package com.fennorex.aqasatcharqiya;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the cache map from the file FILENAME in the app's storage and broadcasts it as
 * AUDIO_CACHE with LOADED, or ERROR when the file cannot be read. A file not saved yet gives an
 * empty map, so a screen's first cache starts out empty.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent)
    {
        AudioCacheMap map = new AudioCacheMap();
        map.setDirectory(this);
        String result = "LOADED";
        try (ObjectInputStream in = new ObjectInputStream(openFileInput(intent.getStringExtra("com.fennorex.aqasatcharqiya.extra.FILENAME"))))
        {
            map.items = (HashMap<String, CacheItem>) in.readObject();
        }
        catch (FileNotFoundException e)
        {
            // not saved yet: the empty map
        }
        catch (IOException | ClassNotFoundException e)
        {
            result = "ERROR";
        }
        sendBroadcast(new Intent("com.fennorex.aqasatcharqiya.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent)
                .putExtra("com.fennorex.aqasatcharqiya.extra.AUDIO_CACHE", map));
    }
}
