package com.dalsanix.dj.remix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the registered map
 * of that file if there is one, else the file itself, loaded and saved again. Each request gets
 * exactly one of SAVED, CANCELLED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.dalsanix.dj.remix.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String ACTION_CANCEL = "com.dalsanix.dj.remix.AudioCacheUpdater.action.CANCEL";
    public static final String BROADCAST_SAVED = "com.dalsanix.dj.remix.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.dalsanix.dj.remix.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.dalsanix.dj.remix.AudioCacheUpdater.broadcast.ERROR";

    private volatile CancelFlag task = new CancelFlag();

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityUtils.init(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.notification(this, R.string.saving_audio_cache));
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            task.cancel();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        task = new CancelFlag();
        String fileName = intent.getStringExtra("com.dalsanix.dj.remix.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dalsanix.dj.remix.extra.KEY");
        String path = intent.getStringExtra("com.dalsanix.dj.remix.extra.PATH");
        String reply = BROADCAST_ERROR;
        if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                synchronized (AudioCacheMap.lockFor(fileName)) {
                    AudioCacheMap cache = AudioCacheService.getCache(fileName);
                    if (cache == null) {
                        cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                        cache.load(this, fileName, task);
                    }
                    if (!task.isCancelled()) {
                        cache.setDownloaded(key, true);
                        cache.setState(key, CacheItem.ItemState.DOWNLOADED);
                        cache.setFileName(key, new File(path).getName());
                        cache.save(this, fileName, task);
                    }
                }
                reply = task.isCancelled() ? BROADCAST_CANCELLED : BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = AudioCacheSaver.reply(reply, intent);
        result.putExtra("com.dalsanix.dj.remix.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
