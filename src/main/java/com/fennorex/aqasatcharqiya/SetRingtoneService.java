/*
 * Handles each request on the IntentService worker thread. It maps the requested sound type to a
 * public folder and a media-store flag, copies the audio into that folder, inserts a media-store
 * row for the copy and makes that row the default sound for the type. A broadcast then follows,
 * with its action left as RINGTONE_SET, or switched to ERROR when an IOException escapes any of
 * these steps.
 */
package com.fennorex.aqasatcharqiya;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound. The track's audio (an asset relative
 * to AUDIO_FOLDER, a file or a URL) is copied into the shared folder for RINGTONE_TYPE, registered
 * with the media store as that kind of sound and made the default. RINGTONE_SET tells of success,
 * ERROR with an ERROR_MESSAGE of a failure.
 */
public class SetRingtoneService extends IntentService
{
    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra("com.fennorex.aqasatcharqiya.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.fennorex.aqasatcharqiya.SetRingtoneService.AUDIO_FOLDER");
        // Any type other than notification or alarm, including the ringtone default, uses the
        // ringtone folder and flag.
        int type = intent.getIntExtra("com.fennorex.aqasatcharqiya.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);

        String directory = Environment.DIRECTORY_RINGTONES;
        String kind = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION)
        {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            kind = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        }
        else if (type == RingtoneManager.TYPE_ALARM)
        {
            directory = Environment.DIRECTORY_ALARMS;
            kind = MediaStore.Audio.AudioColumns.IS_ALARM;
        }

        // One intent carries either outcome; only its action and the message extra change in the
        // catch below.
        Intent broadcast = new Intent("com.fennorex.aqasatcharqiya.SetRingtoneService.RINGTONE_SET");
        try
        {
            File file = copy(item, folder, Environment.getExternalStoragePublicDirectory(directory));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            values.put(kind, true);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null uri from insert becomes an IOException, so it is reported through the ERROR
            // broadcast like a failed copy.
            if (uri == null)
            {
                throw new IOException("The media store did not take " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        catch (IOException e)
        {
            broadcast.setAction("com.fennorex.aqasatcharqiya.SetRingtoneService.ERROR");
            broadcast.putExtra("com.fennorex.aqasatcharqiya.extra.ERROR_MESSAGE", e.toString());
        }
        sendBroadcast(broadcast);
    }

    /**
     * Copies the item's audio into the directory under the last segment of its uri.
     */
    private File copy(AudioItem item, String folder, File directory) throws IOException
    {
        InputStream in;
        // Assets are looked up under the folder when it is non-empty: uri "sounds/bell.mp3" with
        // folder "audio" opens "audio/sounds/bell.mp3", and a null or empty folder opens the uri
        // as it is. A uri starting with "/" is read as a file, and any other uri as a URL.
        if (item.isAsset())
        {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        else if (item.uri.startsWith("/"))
        {
            in = new FileInputStream(item.uri);
        }
        else
        {
            in = new URL(item.uri).openStream();
        }

        directory.mkdirs();
        // The name is the uri's last path segment, so "sounds/bell.mp3" becomes bell.mp3 in the
        // directory, and an existing file of that name is overwritten.
        File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
        // The input is opened before this block and taken in as the first resource, so it is
        // closed even when opening the output file fails.
        try (InputStream source = in; OutputStream out = new FileOutputStream(file))
        {
            byte[] buffer = new byte[8192];
            for (int n = source.read(buffer); n > 0; n = source.read(buffer))
            {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }
}
