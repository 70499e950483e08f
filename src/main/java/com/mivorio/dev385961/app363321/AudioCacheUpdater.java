package com.mivorio.dev385961.app363321;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Applies a download that finished under another map file than the current one: SET_DOWNLOADED
 * marks KEY downloaded at PATH (pinned) in the map of AUDIO_CACHE_FILENAME (the registered map,
 * else the one in the file, else a new one) and writes that file. Answers SAVED, CANCELLED (the
 * map file was merged into another and deleted) or ERROR, carrying all the request's extras back.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev385961.app363321.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA = "com.mivorio.dev385961.app363321.extra.";
    private static final String BROADCAST = "com.mivorio.dev385961.app363321.AudioCacheUpdater.broadcast.";
    private static final int NOTIFICATION_ID = 0x5A7F;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    // Started with startForegroundService, so it enters the foreground at once
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, AudioCacheSaver.workNotification(this));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result;
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            result = "ERROR";
        } else if (AudioCacheService.isNotFound(this, filename)) {
            result = "CANCELLED";
        } else {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getMap(filename);
                if (map == null) {
                    map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
                }
                map.setPath(key, path);
                map.setPinned(key, true);
                map.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
                map.writeTo(file);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent answer = new Intent(BROADCAST + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
