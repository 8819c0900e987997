package com.ixlerel.dev500880.app739913;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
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

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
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
        Host host = new Host();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        List<ResolveInfo> launchers = host.app.getPackageManager().queryIntentActivities(launch, 0);
        String screen = System.getProperty("screen", "");
        // Throws when the manifest has no launcher activity.
        String className = launchers.get(0).activityInfo.name;
        for (ResolveInfo info : launchers) {
            // An empty property keeps the first launcher. Otherwise the last activity whose name
            // ends with it wins.
            if (!screen.isEmpty() && info.activityInfo.name.endsWith(screen)) {
                className = info.activityInfo.name;
            }
        }
        launch.setClassName(host.app, className);
        // Gets the same launch intent the platform would give it.
        Activity activity = Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), launch).setup().get();
        host.run();
        print(activity);
    }

    /**
     * What the platform does for the app and Robolectric leaves to its host: the shipped audio
     * for the MediaPlayer stand-in, the real AudioService for bindService, and every intent
     * given to startService handed to a real instance of its service.
     */
    static class Host {
        final Application app = RuntimeEnvironment.getApplication();
        final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        private int startId;

        Host() throws IOException {
            // Must come before any activity or service exists, so that the first prepare finds the
            // audio.
            registerShippedAudio(app);
            ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
            // Kept in the map so that startService intents for AudioService reach this bound
            // instance instead of a second one.
            services.put(AudioService.class.getName(), audio);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                    audio.get().onBind(new Intent(app, AudioService.class)));
        }

        AudioService audioService() {
            return (AudioService) services.get(AudioService.class.getName()).get();
        }

        /** Runs started services and every looper until nothing is left to do. */
        void run() throws Exception {
            // Repeats until one pass finds the main looper idle and no service started, because
            // each kind of work can create the other.
            boolean busy;
            do {
                // A worker looper's idle() waits for the work in hand, which may post to main.
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    if (looper != Looper.getMainLooper()) {
                        shadowOf(looper).idle();
                    }
                }
                // Read before idling, so a pass that ran main-looper work goes round again in case
                // that work started a service or posted to a worker.
                busy = !shadowOf(Looper.getMainLooper()).isIdle();
                shadowOf(Looper.getMainLooper()).idle();
                Intent intent = shadowOf(app).getNextStartedService();
                if (intent != null) {
                    busy = true;
                    String name = intent.getComponent().getClassName();
                    if (!services.containsKey(name)) {
                        // One instance per service class, created on its first intent and reused
                        // for every later one.
                        services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
                    }
                    // startId counts up from 1 across all services, as the platform's ids only
                    // ever rise.
                    services.get(name).withIntent(intent).startCommand(0, ++startId);
                }
            } while (busy);
        }
    }

    /**
     * Tells Robolectric's MediaPlayer stand-in about every audio file under assets/, so the app
     * can play them. An asset is known by its offset in the resource apk, which stays the same
     * however often it is opened.
     */
    static void registerShippedAudio(Context context) throws IOException {
        // Keys every descriptor by its offset alone, so a descriptor the app opens later matches
        // the one registered here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        register(context.getAssets(), "");
    }

    private static void register(AssetManager assets, String path) throws IOException {
        String[] names = assets.list(path);
        // A folder lists its entries, while a file lists none and ends the recursion.
        if (names != null && names.length > 0) {
            for (String name : names) {
                register(assets, path.isEmpty() ? name : path + "/" + name);
            }
            return;
        }
        // Only files with a WAV header are registered; every other asset is left unknown to the
        // player.
        int duration = wavDurationMillis(assets, path);
        if (duration >= 0) {
            // Not closed: closing an asset descriptor fails under Robolectric on this JDK.
            AssetFileDescriptor afd = assets.openFd(path);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    new ShadowMediaPlayer.MediaInfo(duration, 0));
        }
    }

    /** The play length of a WAV file from its header, -1 for any other file. */
    private static int wavDurationMillis(AssetManager assets, String path) throws IOException {
        try (DataInputStream in = new DataInputStream(assets.open(path))) {
            // The canonical 44-byte PCM header. A shorter file throws EOFException and counts as
            // not WAV.
            byte[] header = new byte[44];
            in.readFully(header);
            ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            if (!new String(header, 0, 4, "US-ASCII").equals("RIFF") || !new String(header, 8, 4, "US-ASCII").equals("WAVE")) {
                return -1;
            }
            // The data size sits at byte 40 and the byte rate at byte 28. For example, 88200 bytes
            // at 44100 bytes/s gives 2000 ms. Long arithmetic keeps sizes over about 2.1 MB from
            // overflowing.
            return (int) (buffer.getInt(40) * 1000L / buffer.getInt(28));
        } catch (IOException notAWavFile) {
            return -1;
        }
    }

    private static void print(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        RecyclerView.Adapter<?> adapter = recycler.getAdapter();
        System.out.println("Tracks: " + (adapter != null ? adapter.getItemCount() : 0));
        // Only rows laid out as children are printed, numbered from 1 by their adapter position.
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
        // Hidden and missing views both print as empty.
        return (view != null && view.getVisibility() == View.VISIBLE ? String.valueOf(view.getText()) : "");
    }

    private static boolean visible(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private static String tint(Activity activity, int id) {
        ImageButton button = activity.findViewById(id);
        PorterDuffColorFilter filter = (PorterDuffColorFilter) button.getColorFilter();
        // Drops alpha: 0xFF2196F3 prints as "#2196F3", followed by the icon's resource name.
        return (filter != null ? String.format("#%06X", filter.getColor() & 0xFFFFFF) : "untinted")
                + " " + activity.getResources().getResourceEntryName(shadowOf(button.getDrawable()).getCreatedFromResId());
    }
}
