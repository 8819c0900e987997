package com.ixlerel.dev500880.app739913;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * Ringtones, Notifications or Alarms folder, adds the copy to the MediaStore and sets it through
 * RingtoneManager. The outcome is broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.ixlerel.dev500880.app739913.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.ixlerel.dev500880.app739913.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.ixlerel.dev500880.app739913.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = "com.ixlerel.dev500880.app739913.SetRingtoneService.ERROR";
        try {
            File file = copyTrack(item, folder, type);
            Uri uri = addToMediaStore(file, item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = "com.ixlerel.dev500880.app739913.SetRingtoneService.RINGTONE_SET";
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Copies an asset (relative to the playlist folder, if any) or a track by URL into the
     * shared folder of the type, under the track's file name.
     */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        String directory;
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
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else {
            in = new URL(item.uri).openStream();
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /**
     * Replaces any earlier MediaStore entry of the file by one marked with the type.
     */
    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(table, values);
        if (uri == null) {
            throw new IOException("MediaStore refused " + path);
        }
        return uri;
    }
}
