package com.ixletra.os;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Radio playback controls in the notification shade. The page reports each playback change through
 * MainActivity's IxleTraAndroid interface, which calls setState; the notification's actions come
 * back here as broadcasts and are handed to the listener, which MainActivity passes to the page.
 */
public class Playback extends BroadcastReceiver {
    public interface ControlListener { void onControl(String action); }

    /** Set by MainActivity; receives "previous", "play", "pause" or "next". */
    public static ControlListener listener;

    private static final String CHANNEL = "ixletra_playback";
    private static final int NOTIFICATION_ID = 7301;

    public static void setState(Context context, String title, String artist,
                                boolean playing, boolean active) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // One notification at most: inactive playback removes it.
        if (!active) { nm.cancel(NOTIFICATION_ID); return; }
        nm.createNotificationChannel(new NotificationChannel(
            CHANNEL, "Radio playback", NotificationManager.IMPORTANCE_LOW));
        // The notification's own tap brings the running MainActivity back to the front.
        Intent open = new Intent(context, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Notification n = new Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.splash_logo)
            .setContentTitle(title)
            .setContentText(artist)
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
            .addAction(action(context, android.R.drawable.ic_media_previous, "Previous", "previous"))
            .addAction(playing
                ? action(context, android.R.drawable.ic_media_pause, "Pause", "pause")
                : action(context, android.R.drawable.ic_media_play, "Play", "play"))
            .addAction(action(context, android.R.drawable.ic_media_next, "Next", "next"))
            .build();
        nm.notify(NOTIFICATION_ID, n);
    }

    /** Each control is an explicit broadcast to this receiver whose intent action is the word. */
    private static Notification.Action action(Context context, int icon, String label, String word) {
        Intent i = new Intent(context, Playback.class).setAction(word);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(
            android.graphics.drawable.Icon.createWithResource(context, icon), label, pi).build();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null && intent.getAction() != null) listener.onControl(intent.getAction());
    }
}
