package com.dalsanix.dj.remix;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves a registered audio cache map to its file on a worker thread, in the foreground, and
 * answers each request with exactly one of SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public static final String ACTION_CANCEL = "com.dalsanix.dj.remix.AudioCacheSaver.action.CANCEL";
    public static final String BROADCAST_SAVED = "com.dalsanix.dj.remix.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.dalsanix.dj.remix.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.dalsanix.dj.remix.AudioCacheSaver.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.dalsanix.dj.remix.extra.FILENAME";

    private volatile CancelFlag task = new CancelFlag();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityUtils.init(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, notification(this, R.string.saving_audio_cache));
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
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        task = new CancelFlag();
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String reply = BROADCAST_ERROR;
        if (cache != null) {
            try {
                cache.save(this, fileName, task);
                reply = task.isCancelled() ? BROADCAST_CANCELLED : BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = reply(reply, intent);
        result.putExtra(EXTRA_FILENAME, fileName != null ? fileName : "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** A reply that carries the request's extras. */
    static Intent reply(String action, Intent request) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            reply.putExtras(request.getExtras());
        }
        return reply;
    }

    /** The silent, ongoing notification of the cache's foreground work, on channel audio_cache. */
    static Notification notification(Context context, int textResId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    context.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(textResId))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }
}
