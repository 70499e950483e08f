/*
 * Runs as an IntentService, so each request is handled on its own worker thread, one after
 * another. The answer goes only through LocalBroadcastManager, so only receivers inside this
 * process hear it, and the answer's action tells the outcome.
 */
package com.mivorio.dev385961.app363321;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache map file from the app's files, registers the map under the file's name with
 * AudioCacheService and answers LOADED, FILE_NOT_FOUND or ERROR, carrying FILENAME and
 * MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev385961.app363321.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev385961.app363321.extra.MERGE_AND_DELETE";
    /**
     * The answer's action is this prefix plus the result, for example the prefix followed by
     * LOADED.
     */
    private static final String BROADCAST = "com.mivorio.dev385961.app363321.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // A missing or empty name answers ERROR without touching any file.
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try {
                    // The map is registered only when readFrom succeeds; a wrong format header or
                    // an unknown state raises IOException and answers ERROR.
                    AudioCacheService.registerMap(filename, AudioCacheMap.readFrom(file));
                    result = "LOADED";
                } catch (IOException e) {
                    result = "ERROR";
                }
            }
        }

        Intent answer = new Intent(BROADCAST + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, filename);
        // Echoed back as sent, false when the request did not carry it.
        answer.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
