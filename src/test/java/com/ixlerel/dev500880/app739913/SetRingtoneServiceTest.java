/*
 * Checks that the ringtone service copies a bundled asset into the media store under the folder
 * for the chosen sound type, flags the entry for that type only, and makes it the system default.
 * It also checks that a missing asset ends in an error broadcast and stores nothing. A local
 * receiver registered before each test records every broadcast action in arrival order. setAs runs
 * the service on the calling thread and then drains the main looper so those broadcasts are
 * delivered.
 */
package com.ixlerel.dev500880.app739913;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every extra key and broadcast action is built from this prefix, so it must match the names
     * the service uses.
     */
    private static final String PREFIX = "com.ixlerel.dev500880.app739913.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so the list starts empty every time and holds
     * actions in the order received.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        // Only the success and error actions are recorded; any other action the service sends
        // never reaches the list.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void setAs(String asset, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(asset, "Tone A", "", AudioItem.TrackType.ASSET));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly, so the copy and registration are finished before this
        // returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so without this idle the list
        // would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachTypeIsCopiedRegisteredAndMadeDefault() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // These are the reference bytes that each stored copy must equal.
        byte[] tone = context.getAssets().open("tone_a.wav").readAllBytes();
        for (int i = 0; i < types.length; i++) {
            setAs("tone_a.wav", types[i]);
            // Each type gets two broadcasts, at 2i and 2i+1, and only the second is checked; for
            // the alarm (i = 2) that is index 5.
            setAs("tone_a.wav", types[i]); // a second time replaces the first copy
            assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(2 * i + 1));

            Uri entry = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            try (Cursor c = context.getContentResolver().query(entry, null, null, null, null)) {
                assertTrue(c.moveToFirst());
                // The relative path carries a trailing slash, for example the ringtones folder
                // name followed by "/".
                assertEquals(folders[i] + "/", c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
                assertEquals("tone_a.wav", c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
                try (InputStream copy = context.getContentResolver().openInputStream(entry)) {
                    assertArrayEquals(tone, copy.readAllBytes());
                }
                for (int j = 0; j < flags.length; j++) {
                    // Only the flag for the current type is 1; the flag's column name is the
                    // failure message.
                    assertEquals(flags[j], i == j ? 1 : 0, c.getInt(c.getColumnIndexOrThrow(flags[j])));
                }
            }
            try (Cursor all = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
                // One new row per type despite two calls proves the second copy replaced the
                // first: 1, 2, then 3 rows.
                assertEquals(i + 1, all.getCount());
            }
        }
    }

    @Test
    public void missingTrackGivesError() {
        // An unknown asset must give exactly one ERROR broadcast, leave the default unset and add
        // no media row.
        setAs("no_such_tone.wav", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(List.of(PREFIX + "ERROR"), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        try (Cursor all = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, all.getCount());
        }
    }
}
