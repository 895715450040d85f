/*
 * Stand-in for the phone's launcher: starts each MAIN/LAUNCHER activity of the manifest under
 * Robolectric (the host), with the services the app starts or binds run by Host, and prints what
 * each screen shows.
 */
package com.fennorex.aqasatcharqiya;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launcher
{
    public static void main(String[] args)
    {
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures())
        {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception
    {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Unlike a phone's launcher, which starts only the activity a user picks, this starts
        // every MAIN/LAUNCHER activity in turn, each under a new Host, and prints each screen's
        // text.
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(home, 0))
        {
            Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Activity activity = new Host().launch(screen).get();
            System.out.println(describe(activity));
        }
    }

    /**
     * The screen as text: its title, its track rows, the now-playing line and the visible controls.
     */
    static String describe(Activity activity)
    {
        StringBuilder text = new StringBuilder();
        text.append("== ").append(((AppCompatActivity) activity).getSupportActionBar().getTitle())
                .append(" (").append(activity.getClass().getSimpleName()).append(")\n");
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); ++i)
        {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.title);
            TextView description = row.findViewById(R.id.description);
            text.append("  track ").append(i + 1).append(": ").append(title.getText())
                    .append(row.isActivated() ? " [current]" : "")
                    .append(" - ").append(description.getText()).append('\n');
        }
        text.append("  now playing: ").append(((TextView) activity.findViewById(R.id.track_title)).getText()).append('\n');
        text.append("  time: ").append(((TextView) activity.findViewById(R.id.time_current)).getText()).append(" / ")
                .append(((TextView) activity.findViewById(R.id.time_total)).getText()).append('\n');
        text.append("  controls:");
        int[] ids = {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat};
        for (int id : ids)
        {
            View control = activity.findViewById(id);
            if (control.getVisibility() == View.VISIBLE)
            {
                text.append(' ').append(activity.getResources().getResourceEntryName(id));
            }
        }
        return text.append('\n').toString();
    }
}
