package com.fennorex.aqasatcharqiya;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET, one file at a time on the worker thread. It
 * broadcasts DOWNLOADING once the reply is accepted, then DOWNLOADED, CANCELLED or ERROR (with
 * ERROR_MESSAGE); each broadcast carries the request's extras. A reply of one of the
 * UNACCEPTABLE_MIME_TYPES is refused, and a file not fully downloaded is deleted.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.fennorex.aqasatcharqiya.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.fennorex.aqasatcharqiya.extra.FROM_URI";
    private static final String BROADCAST = "com.fennorex.aqasatcharqiya.FileDownloader.broadcast.";

    /**
     * FROM_URI of the last CANCEL. onStartCommand sets it on the main thread, so it reaches the
     * download running on the worker thread; the worker clears it when it comes to the CANCEL.
     */
    private volatile String cancelledUri;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelledUri = intent.getStringExtra(EXTRA_FROM_URI);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelledUri = null;
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        File toFile = new File(intent.getStringExtra("com.fennorex.aqasatcharqiya.extra.TO_PATH"));
        String result = "DOWNLOADED";
        String message = null;
        try
        {
            URLConnection connection = new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.fennorex.aqasatcharqiya.extra.ACCEPT_HEADER"));
            try (InputStream in = connection.getInputStream())
            {
                String type = String.valueOf(connection.getContentType()).split(";")[0];
                if (intent.getStringArrayListExtra("com.fennorex.aqasatcharqiya.extra.UNACCEPTABLE_MIME_TYPES").contains(type))
                {
                    throw new IOException("unacceptable reply " + type + " from " + fromUri);
                }
                sendBroadcast(new Intent(BROADCAST + "DOWNLOADING").addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
                try (OutputStream out = new FileOutputStream(toFile))
                {
                    byte[] buffer = new byte[8192];
                    for (int count; !fromUri.equals(cancelledUri) && (count = in.read(buffer)) != -1; )
                    {
                        out.write(buffer, 0, count);
                    }
                }
                if (fromUri.equals(cancelledUri)) result = "CANCELLED";
            }
        }
        catch (IOException e)
        {
            result = "ERROR";
            message = e.toString();
        }
        if (!"DOWNLOADED".equals(result)) toFile.delete();
        sendBroadcast(new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent)
                .putExtra("com.fennorex.aqasatcharqiya.extra.ERROR_MESSAGE", message));
    }
}
