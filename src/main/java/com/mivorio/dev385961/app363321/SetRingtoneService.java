package com.mivorio.dev385961.app363321;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it (a packaged
 * asset from folder/uri, or the cache's downloaded copy of a remote file) into the public folder
 * for that sound type, enters the copy in MediaStore as that type and sets it through
 * RingtoneManager. Broadcasts RINGTONE_SET locally when done, ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev385961.app363321.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev385961.app363321.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev385961.app363321.SetRingtoneService.RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = "com.mivorio.dev385961.app363321.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.mivorio.dev385961.app363321.SetRingtoneService.ERROR";

    /** The cache map file Audio43220 makes current in the cache service. */
    private static final String CACHE_MAP_FILE = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean done = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            if (item != null) {
                try {
                    done = setSound(item, folder, type);
                } catch (IOException | SecurityException e) {
                    e.printStackTrace();
                }
            }
        }

        Intent result = new Intent(done ? ACTION_RINGTONE_SET : ACTION_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directoryType;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directoryType = Environment.DIRECTORY_RINGTONES; break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directoryType = Environment.DIRECTORY_NOTIFICATIONS; break;
            case RingtoneManager.TYPE_ALARM:
                directoryType = Environment.DIRECTORY_ALARMS; break;
            default:
                return false;
        }

        // The source: the packaged asset, or the downloaded copy the cache holds
        InputStream in;
        String fileName = item.uri != null ? Uri.parse(item.uri).getLastPathSegment() : null;
        if (item.isAsset()) {
            String assetPath = item.uri;
            if (folder != null && !"".equals(folder))
                assetPath = folder + "/" + assetPath;
            in = getAssets().open(assetPath);
        } else {
            AudioCacheMap cacheMap = AudioCacheService.getMap(CACHE_MAP_FILE);
            if (cacheMap == null || !cacheMap.hasFile(item.uri))
                return false;
            File cached = new File(cacheMap.getFilePath(item.uri));
            if (fileName == null || fileName.length() == 0)
                fileName = cached.getName();
            in = new FileInputStream(cached);
        }

        File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        File file;
        try {
            if (!directory.isDirectory() && !directory.mkdirs())
                return false;
            file = new File(directory, fileName);
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                    out.write(buffer, 0, n);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        // One MediaStore entry per file: an earlier entry for the same path is replaced. The
        // public folders are on external storage, so the entry goes to the external volume.
        String path = file.getAbsolutePath();
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + " = ?", new String[]{path});

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri entry = resolver.insert(contentUri, values);
        if (entry == null)
            return false;

        RingtoneManager.setActualDefaultRingtoneUri(this, type, entry);
        return true;
    }

    /** From the file's extension; "audio/*" where it names no known type. */
    private static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String mimeType = null;
        if (dot >= 0)
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileName.substring(dot + 1).toLowerCase(Locale.US));
        return mimeType != null ? mimeType : "audio/*";
    }
}
