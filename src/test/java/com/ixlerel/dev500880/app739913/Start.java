package com.ixlerel.dev500880.app739913;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host that starts the app: runs the manifest's launcher activity under Robolectric and
 * prints what the screen shows. System property "screen" picks the activity by its class name
 * (the first launcher activity by default):
 * mvn -q test -Dtest=Start -Dscreen=Audioplayer_1589477960_42b377dd65
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        registerShippedAudio(context);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(launch, 0);
        String screen = System.getProperty("screen", "");
        String className = launchers.get(0).activityInfo.name;
        for (ResolveInfo info : launchers) {
            if (!screen.isEmpty() && info.activityInfo.name.endsWith(screen)) {
                className = info.activityInfo.name;
            }
        }
        launch.setClassName(context, className);
        Activity activity = Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        print(activity);
    }

    /**
     * Tells Robolectric's MediaPlayer stand-in about every audio file under assets/, so the app
     * can play them. An asset is known by its offset in the resource apk, which stays the same
     * however often it is opened.
     */
    static void registerShippedAudio(Context context) throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        register(context.getAssets(), "");
    }

    private static void register(AssetManager assets, String path) throws IOException {
        String[] names = assets.list(path);
        if (names == null || names.length == 0) {
            try (AssetFileDescriptor afd = assets.openFd(path)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                        new ShadowMediaPlayer.MediaInfo(durationMillis(afd.getLength()), 0));
            } catch (IOException notAFile) {
                // a folder without files, or a compressed non-audio file
            }
            return;
        }
        for (String name : names) {
            register(assets, path.isEmpty() ? name : path + "/" + name);
        }
    }

    /** The stand-in's play length of a file: its size at 128 kbit/s. */
    private static int durationMillis(long bytes) {
        return (int) (bytes * 8 / 128);
    }

    private static void print(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        RecyclerView.Adapter<?> adapter = recycler.getAdapter();
        System.out.println("Tracks: " + (adapter != null ? adapter.getItemCount() : 0));
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            System.out.println("  " + (recycler.getChildAdapterPosition(row) + 1) + ". " + text(row, R.id.row_title)
                    + " | " + text(row, R.id.row_description) + " " + text(row, R.id.row_state));
        }
        System.out.println("Now: " + text(activity.getWindow().getDecorView(), R.id.track_title));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        System.out.println("Time: " + text(activity.getWindow().getDecorView(), R.id.time_current) + " / "
                + text(activity.getWindow().getDecorView(), R.id.time_total)
                + "  seek bar " + seekBar.getProgress() + "/" + seekBar.getMax() + (seekBar.isEnabled() ? "" : " (disabled)"));
        System.out.println("Controls: " + (visible(activity, R.id.play) ? "[play]" : "") + (visible(activity, R.id.pause) ? "[pause]" : "")
                + " [prev] [next] shuffle " + tint(activity, R.id.indicator_shuffle) + ", repeat " + tint(activity, R.id.indicator_repeat));
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return (view != null && view.getVisibility() == View.VISIBLE ? String.valueOf(view.getText()) : "");
    }

    private static boolean visible(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private static String tint(Activity activity, int id) {
        ImageButton button = activity.findViewById(id);
        PorterDuffColorFilter filter = (PorterDuffColorFilter) button.getColorFilter();
        return (filter != null ? String.format("#%06X", filter.getColor() & 0xFFFFFF) : "untinted")
                + " " + activity.getResources().getResourceEntryName(shadowOf(button.getDrawable()).getCreatedFromResId());
    }
}
