/*
 * Receives Firebase Cloud Messaging messages and posts a system notification built from the
 * message's title and body. It does this only when no process named after the app's package is in
 * the foreground. Tapping the notification starts SplashActivity in a fresh task.
 * onMessageReceived checks foreground state through isAppOnForeground and then hands off to
 * showNotification, which sets up the Oreo channel before it builds and posts the notification.
 * The mNotificationManager field is assigned at the start of each showNotification call.
 */
package com.syrovel.NewImageFitness.firebaseServices;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.syrovel.NewImageFitness.R;
import com.syrovel.NewImageFitness.activities.SplashActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

public class MyAndroidFirebaseMsgService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseIIDService";
    private static final String DEFAULT_CHANNEL_ID = "default_01";

    /**
     * Alternates off and on durations in milliseconds, starting with a 100 ms wait. It is set only
     * on the channel, so it takes effect on Oreo and later.
     */
    private static final long[] NOTIFICATION_VIBRATION_PATTERN =
            { 100, 200, 300, 400, 500, 400, 300, 200, 400 };
    private NotificationManager mNotificationManager;

    public MyAndroidFirebaseMsgService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if(getApplicationContext() == null)
            return;
        // Only notify while the app is not in the foreground
        if(!isAppOnForeground(getApplicationContext(), getPackageName())){
            // Any exception, including from a null getNotification() on a data-only message, is
            // caught and logged here and does not leave onMessageReceived. In that case no
            // notification appears.
            try{
                showNotification(remoteMessage);
            }catch (Exception e){
                Log.e(TAG, "No notification shown", e);
            }

        }
    }

    @Override
    public void onNewToken(String token) {
    }

    public  void showNotification(RemoteMessage remoteMessage)
    {
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once. Auto-cancel also removes the
        // notification after the first tap.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);
        // Android Oreo requires a channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelDescription = getString(R.string.notification_channel_description_default);
            NotificationChannel channel = new NotificationChannel(DEFAULT_CHANNEL_ID,getString(R.string.notification_channel_default),
                        NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(channelDescription);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setVibrationPattern(NOTIFICATION_VIBRATION_PATTERN);
            // Creating a channel whose ID already exists does not reset the importance, lights or
            // vibration the user may have changed. Only the name and description are updated, so
            // changes to these settings reach existing installs only under a new channel ID.
            mNotificationManager.createNotificationChannel(channel);

        }
        // setPriority and setDefaults govern devices before Oreo. On Oreo and later, the channel's
        // importance and settings apply instead.
        Notification notification = new NotificationCompat.Builder(this,DEFAULT_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(remoteMessage.getNotification().getTitle())
                .setColor(getResources().getColor(R.color.black))
                .setContentText(remoteMessage.getNotification().getBody())
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_MAX)
                .setAutoCancel(true)
                .setChannelId(DEFAULT_CHANNEL_ID)
                .build();

        // Because the ID is fixed, each new message replaces the notification already shown rather
        // than adding a second one.
        int notificationId = 0;

        mNotificationManager.notify(notificationId, notification);
    }

    /**
     * Returns true only when a running process has exactly the given name and foreground
     * importance. A process named like pkg:sync does not match. A null process list counts as
     * background, so the notification is shown.
     */
    private boolean isAppOnForeground(Context context, String appPackageName){
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if(appProcesses == null) {
            return false;
        }
        for(ActivityManager.RunningAppProcessInfo appProcess : appProcesses){
            if(appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(appPackageName)){
                return true;
            }
        }
        return false;
    }
}
