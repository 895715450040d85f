/*
 * Stand-in for the part of a phone that Robolectric (the host) leaves out: Robolectric records a
 * started service without running it and connects a bind only to a binder it was handed. Host
 * runs each started service through Robolectric's service controller, keeping one instance of a
 * service while it runs as a phone does, hands binds the binder of that instance, and lets the
 * main and background loopers run until the app is idle. Background tasks run on the caller.
 * The media store is MediaStoreProvider.
 * MediaPlayer is Robolectric's shadow, which plays a source for the time its media info gives: Host
 * gives a source opened from a descriptor (an asset or a file) the duration its WAV header tells.
 */
package com.fennorex.aqasatcharqiya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Host
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final Set<Class<?>> bound = new HashSet<>();
    private final Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<>();
    private int startId;

    public Host()
    {
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        DataSource.setFileDescriptorTransform((fd, offset) ->
        {
            String name = fd + "@" + offset;
            media.put(DataSource.toDataSource(name), wavInfo(fd, offset));
            return name;
        });
        ShadowMediaPlayer.setMediaInfoProvider(media::get);
        bind(AudioService.class, "com.fennorex.aqasatcharqiya.audio.action.START",
                "com.fennorex.aqasatcharqiya.audio.action.PLAY");
        bind(AudioCacheService.class, "com.fennorex.aqasatcharqiya.AudioCache.action.START");
    }

    /**
     * Hands binds of these actions to the service the host runs.
     */
    public void bind(Class<? extends Service> serviceClass, String... actions)
    {
        Service service = service(serviceClass);
        ComponentName name = new ComponentName(app, serviceClass);
        for (String action : actions)
        {
            Intent intent = new Intent(action).setComponent(name);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
        bound.add(serviceClass);
    }

    /**
     * The running instance of a service, created when it is not running.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass)
    {
        ServiceController<? extends Service> controller = running.get(serviceClass);
        if (controller == null)
        {
            controller = Robolectric.buildService(serviceClass).create();
            running.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    /**
     * Starts an activity as the launcher does and lets the app settle.
     */
    public <T extends Activity> ActivityController<T> launch(Class<T> activityClass)
    {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, activityClass);
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        settle();
        return controller;
    }

    /**
     * Runs the started services and the loopers until nothing is left to do.
     */
    public void settle()
    {
        for (int round = 0; round < 1000; ++round)
        {
            idleLoopers();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
            {
                return;
            }
            run(intent);
        }
        throw new IllegalStateException("the app did not settle");
    }

    private void idleLoopers()
    {
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper looper : ShadowLooper.getAllLoopers())
        {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
            {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void run(Intent intent)
    {
        Class<? extends Service> serviceClass;
        try
        {
            serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
        service(serviceClass);
        ServiceController<? extends Service> controller = running.get(serviceClass);
        controller.withIntent(intent).startCommand(0, ++startId);
        idleLoopers();
        Service service = controller.get();
        // A service that stopped itself after its last start is gone, unless a screen binds it.
        if (!bound.contains(serviceClass) && shadowOf(service).isStoppedBySelf()
                && (shadowOf(service).getStopSelfId() == startId || shadowOf(service).getStopSelfId() == 0))
        {
            controller.destroy();
            running.remove(serviceClass);
        }
    }

    /**
     * The duration of a WAV file's data from its header: data size over bytes per second.
     */
    private static ShadowMediaPlayer.MediaInfo wavInfo(FileDescriptor fd, long offset)
    {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        try
        {
            new FileInputStream(fd).getChannel().read(header, offset);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return new ShadowMediaPlayer.MediaInfo((int) (header.getInt(40) * 1000L / header.getInt(28)), 0);
    }
}
