/*
 * Runs on the IntentService worker, one intent at a time. It reads the track, the playlist folder
 * and the ringtone type from the intent's extras, and opens the track as an asset or as a URL
 * stream. It then builds the MediaStore columns and hands stream and columns to addToMediaStore on
 * Android 10 and up, or to copyToFolder below that. Both return the new entry's content URI, which
 * RingtoneManager makes the default for the type. An IOException on any step is caught and leaves
 * the broadcast at ERROR.
 */
package com.ixlerel.dev500880.app739913;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it into the shared
 * Ringtones, Notifications or Alarms folder, adds the copy to the MediaStore (replacing an
 * earlier copy of the same name) and sets it through RingtoneManager. The outcome is broadcast
 * locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        // The name passed here is the name IntentService gives its worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.ixlerel.dev500880.app739913.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.ixlerel.dev500880.app739913.SetRingtoneService.AUDIO_FOLDER");
        // With no type extra the track becomes the ringtone.
        int type = intent.getIntExtra("com.ixlerel.dev500880.app739913.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The action starts as ERROR and is replaced only after the default has been set, so every
        // IOException below still ends in an ERROR broadcast.
        String action = "com.ixlerel.dev500880.app739913.SetRingtoneService.ERROR";
        try {
            String directory;
            // Each supported type has its own public folder; any other type, such as TYPE_ALL, is
            // turned into an IOException and so gives ERROR.
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    directory = Environment.DIRECTORY_RINGTONES;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    directory = Environment.DIRECTORY_NOTIFICATIONS;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    directory = Environment.DIRECTORY_ALARMS;
                    break;
                default:
                    throw new IOException("Invalid type: " + type);
            }
            // an asset lies in the playlist folder, if there is one; other tracks are URLs
            InputStream in = (item.isAsset()
                    ? getAssets().open(AudioItem.assetPath(folder, item.uri))
                    : new URL(item.uri).openStream());
            try {
                String name = Uri.parse(item.uri).getLastPathSegment();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                // The extension is taken after the last dot and lower-cased, so "bell.MP3" looks
                // up "mp3"; with no dot, lastIndexOf gives -1, the substring starts at 0 and the
                // whole name is looked up.
                values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)));
                // Exactly one of the three flags is true, the one that matches the type, and the
                // copy is not marked as music.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
                // Scoped storage from Android 10 on means the copy goes through the MediaStore;
                // older versions write the file directly and register it afterwards.
                Uri uri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? addToMediaStore(in, directory, values)
                        : copyToFolder(in, directory, values));
                // This line is reached only with a non-null URI, because both helpers throw when
                // the insert is refused.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = "com.ixlerel.dev500880.app739913.SetRingtoneService.RINGTONE_SET";
            } finally {
                // The input is closed here on every path, because copy closes only its output.
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * From Android 10 on: the MediaStore entry is made in the folder first and the track written
     * through it.
     */
    private Uri addToMediaStore(InputStream in, String directory, ContentValues values) throws IOException {
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The folder name gets a trailing slash, for example "Ringtones/", and the same string is
        // used in the delete selection, so only entries in that folder are matched.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
        // Deleting before the insert means a second run with the same name replaces the entry
        // instead of adding another.
        deleteEntries(table, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                new String[] {values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME), directory + "/"});
        // A null URI from insert is turned into an IOException and so into an ERROR broadcast.
        Uri uri = resolver.insert(table, values);
        if (uri == null) {
            throw new IOException("MediaStore refused " + values);
        }
        // The bytes are written through the new entry's own output stream, after the entry exists.
        copy(in, resolver.openOutputStream(uri));
        return uri;
    }

    /**
     * Before Android 10: the track is copied into the shared folder and the file then registered.
     */
    private Uri copyToFolder(InputStream in, String directory, ContentValues values) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs runs only when the folder is missing, and its failure stops the copy before any
        // file is opened.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File file = new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // The file is written first so that its SIZE column can hold the real length.
        copy(in, new FileOutputStream(file));
        String path = file.getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // The table is picked from the path, so a file on other storage goes to that volume's
        // table.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // Earlier entries are matched by absolute path, so a rewrite of the same file replaces its
        // entry.
        deleteEntries(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        Uri uri = getContentResolver().insert(table, values);
        if (uri == null) {
            throw new IOException("MediaStore refused " + path);
        }
        return uri;
    }

    /** Removes the earlier entries (and on Android 10 and up their files) that the selection finds. */
    private void deleteEntries(Uri table, String selection, String[] args) {
        // Only _ID is fetched; each row found is deleted by its own id URI.
        Cursor cursor = getContentResolver().query(table, new String[] {MediaStore.MediaColumns._ID}, selection, args, null);
        // A null cursor means nothing is deleted and the insert goes ahead.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                getContentResolver().delete(ContentUris.withAppendedId(table, cursor.getLong(0)), null, null);
            }
            cursor.close();
        }
    }

    /**
     * Copies in 8192-byte chunks until read returns -1. The output is closed in finally even when
     * a read or write throws; closing the input is left to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
