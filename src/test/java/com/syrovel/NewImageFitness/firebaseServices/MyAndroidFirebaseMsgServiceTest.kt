/*
 * A Robolectric test that a push message shows a notification only when the app's process is not
 * in the foreground, and that the notification opens SplashActivity. The same message is delivered
 * twice, first with the process marked foreground and then cached, so exactly one notification
 * must exist afterwards.
 */
package com.syrovel.NewImageFitness.firebaseServices

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.syrovel.NewImageFitness.AppTest
import com.syrovel.NewImageFitness.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MyAndroidFirebaseMsgServiceTest : AppTest() {

    @Test
    fun notifiesOnlyInBackgroundAndTheNotificationOpensTheApp() {
        val service = Robolectric.setupService(MyAndroidFirebaseMsgService::class.java)
        // The "gcm.notification." keys are where RemoteMessage reads a notification's title and
        // body from the bundle.
        val message = RemoteMessage(Bundle().apply {
            putString("gcm.notification.e", "1")
            putString("gcm.notification.title", "New workout")
            putString("gcm.notification.body", "Try it today")
        })
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        for (importance in listOf(RunningAppProcessInfo.IMPORTANCE_FOREGROUND, RunningAppProcessInfo.IMPORTANCE_CACHED)) {
            // This process list decides what importance the service sees for the app on each
            // delivery.
            shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(
                listOf(RunningAppProcessInfo(app.packageName, 1, null).also { it.importance = importance }))
            service.onMessageReceived(message)
        }
        // single() fails if the foreground delivery also posted a notification, or if neither did.
        val shown = notifications.allNotifications.single()
        assertEquals("New workout", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Try it today", shown.extras.getString(Notification.EXTRA_TEXT))
        // The notification's content intent targets SplashActivity.
        assertEquals(SplashActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)
    }
}
