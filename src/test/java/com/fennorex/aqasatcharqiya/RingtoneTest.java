/*
 * Tests setting a track of Audio177402 as the default ringtone, notification sound or alarm sound
 * from its rows' context menus, with the permission dialogs and refusals along the way. A choice
 * reaches SetRingtoneService, whose answer is read back as the last broadcast. assertDefault then
 * checks the media store row behind the default URI, the copy in the public directory and the
 * copied bytes against the asset. Storage is mounted before each test. Robolectric shadows change
 * the write-settings app op, the storage permission, the phone type and the storage state to reach
 * each case.
 */
package com.fennorex.aqasatcharqiya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;

    /**
     * Writing settings is allowed (the app op's mode in Robolectric) and storage mounted.
     */
    @Before
    public void mountStorage()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new host for each test, made after storage is mounted.
        host = new Host();
    }

    /**
     * Long-presses the track's row: the entry of its context menu with this title, or null.
     */
    private MenuItem entry(Activity screen, int position, int title)
    {
        RecyclerView list = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu fills the menu as a long press would, from the row at this adapter
        // position; entries are matched by their title string.
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); ++i)
        {
            if (menu.getItem(i).getTitle().equals(screen.getString(title)))
            {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(Activity screen, int position, int title)
    {
        select(screen, entry(screen, position, title));
    }

    private void select(Activity screen, MenuItem entry)
    {
        // Settling after the selection lets the ringtone service answer before any check.
        screen.onContextItemSelected(entry);
        host.settle();
    }

    private void assertDefault(int type, String directory, String kind, String track) throws Exception
    {
        // The copy is expected in the public directory for this kind of sound, under the asset's
        // file name.
        File copy = new File(Environment.getExternalStoragePublicDirectory(directory), track);
        // The default URI for the type must resolve to a media store row whose data path is the
        // copy and whose kind flag, for example IS_ALARM, is 1.
        try (Cursor row = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type),
                new String[] {MediaStore.MediaColumns.DATA, kind}, null, null, null))
        {
            row.moveToFirst();
            assertEquals(copy.getPath(), row.getString(0));
            assertEquals(1, row.getInt(1));
        }
        try (InputStream asset = app.getAssets().open("Audio177402/" + track))
        {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        // The last broadcast sent is the service's success answer.
        Intent answer = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.fennorex.aqasatcharqiya.SetRingtoneService.RINGTONE_SET", answer.getAction());
    }

    @Test
    public void eachEntryWithTheGrantsMakesTheTracksCopyThatDefault() throws Exception
    {
        // With the storage permission granted and write settings allowed, each choice takes effect
        // without a dialog.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = host.launch(Audio177402.class).get();

        // Row 0, Tone A, becomes the ringtone; row 1, Tone B, then becomes both the notification
        // and the alarm sound.
        choose(screen, 0, R.string.audio_context_menu_ringtone);
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, "tone_a.wav");
        choose(screen, 1, R.string.audio_context_menu_notification_sound);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "tone_b.wav");
        choose(screen, 1, R.string.audio_context_menu_alarm_sound);
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.AudioColumns.IS_ALARM, "tone_b.wav");
    }

    private void setWriteSettings(int mode)
    {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private void answerDialog(int message)
    {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The latest dialog must show this message before its positive button is pressed.
        assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    @Test
    public void withoutGrantsTheScreenAsksForWriteSettingsThenStorageWithItsRationale() throws Exception
    {
        // Write settings refused and a rationale due for storage, so the screen asks for write
        // settings first and then explains the storage request.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Activity screen = host.launch(Audio177402.class).get();
        choose(screen, 1, R.string.audio_context_menu_notification_sound);

        answerDialog(R.string.write_settings_permission_request);
        // Accepting opens the system's write-settings screen for this package, started for a
        // result with request code 50.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.fennorex.aqasatcharqiya", settings.intent.getDataString());
        assertEquals(50, settings.requestCode);
        // The op is allowed before the result comes back, as the user would do in settings, so the
        // screen moves on to storage.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

        answerDialog(R.string.file_save_permission_request);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is handed back to the screen, which then sets Tone B as the notification
        // sound.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "tone_b.wav");
    }

    private void assertRefused(Activity screen, int group, int position, String toast)
    {
        // A bare item whose group picks the kind, as the toasts show (1 ringtone, 2 notification,
        // 3 alarm), and whose id is the row position.
        RoboMenuItem entry = new RoboMenuItem(position);
        entry.setGroupId(group);
        screen.onContextItemSelected(entry);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackThatCannotBeReadAnswersError()
    {
        // A FILE item whose path was never written, with the alarm type.
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra("com.fennorex.aqasatcharqiya.SetRingtoneService.AUDIO_ITEM",
                        new AudioItem(new File(app.getFilesDir(), "gone.wav").getPath(), "Gone", "", AudioItem.Source.FILE))
                .putExtra("com.fennorex.aqasatcharqiya.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        host.settle();
        // The only broadcast is the error, whose message names the file, and no alarm default is
        // set.
        Intent answer = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.fennorex.aqasatcharqiya.SetRingtoneService.ERROR", answer.getAction());
        assertTrue(answer.getStringExtra("com.fennorex.aqasatcharqiya.extra.ERROR_MESSAGE").contains("gone.wav"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusalsToastAndSetNothing()
    {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 0 a live stream named Radio and row 1 a file, in the playlist the screen shows, as
        // the refusals below bear out.
        host.service(AudioService.class).setPlaylist(new Playlist("Audio177402/playlist_651986_550641_177402",
                Arrays.asList(new AudioItem("tone_a.wav", "Radio", "", AudioItem.Source.LIVE_STREAM),
                        new AudioItem("tone_b.wav", "Tone B", "", AudioItem.Source.FILE))));
        Activity screen = host.launch(Audio177402.class).get();

        assertRefused(screen, 3, 0, "A live stream cannot be set as the alarm sound");
        // Position 2 is past the two rows.
        assertRefused(screen, 2, 2, "Could not get the selected track");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without a phone the ringtone entry is left out of the menu, and choosing it anyway is
        // refused.
        assertNull(entry(screen, 1, R.string.audio_context_menu_ringtone));
        assertRefused(screen, 1, 1, "A ringtone cannot be set on a device without a phone");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed the notification sound is refused; storage is mounted again for the
        // next case.
        assertRefused(screen, 2, 1, "The notification sound cannot be set without mounted storage");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Before its playlist manager answers, Audio177416 has no playlist.
        assertRefused(Robolectric.buildActivity(Audio177416.class).setup().get(), 2, 0, "There is no playlist");

        // Settling lets any pending work run, so the loop proves that none of the refusals set a
        // default.
        host.settle();
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM})
        {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
    }
}
