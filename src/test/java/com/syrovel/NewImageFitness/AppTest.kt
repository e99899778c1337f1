package com.syrovel.NewImageFitness

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.facebook.internal.FacebookInitProvider
import com.sun.net.httpserver.HttpServer
import com.github.dhaval2404.imagepicker.ImagePickerActivity
import com.google.firebase.provider.FirebaseInitProvider
import com.syrovel.NewImageFitness.apiServices.RetrofitClientInstance
import com.syrovel.NewImageFitness.models.LoginUserData
import io.paperdb.Paper
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowImageDecoder
import retrofit2.Retrofit
import stubserver.StubServer
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.lang.reflect.Proxy
import java.util.UUID

/** Robolectric's legacy ImageDecoder lacks SDK 35's file-descriptor nCreate, which ImageView.setImageURI(file) reaches: read the file as a stream. */
@Implements(ImageDecoder::class)
class FdImageDecoder : ShadowImageDecoder() {
    companion object {
        @Implementation(minSdk = 34) @JvmStatic
        fun nCreate(fd: FileDescriptor, length: Long, preferAnimation: Boolean, src: ImageDecoder.Source): ImageDecoder =
            nCreate(FileInputStream(fd), ByteArray(8192), preferAnimation, src)
    }
}

/** Starts the app's host the way the system does, with the stand-in server on this machine. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startHost() {
        StubServer.start()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "robolectric")
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "fitness.app.fittcube.firebaseinitprovider")
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "fitness.app.fittcube.FacebookInitProvider")
        Paper.init(app)
        Paper.book().destroy() // Paper keeps its book's folder across tests
    }

    /**
     * The app's requests outlive its screens, and their answers are posted to the main looper that the next test
     * shares: a late answer would run in that test (such as ProfileFragment writing its user back to "userdata").
     * So each test ends only once the app's client has nothing in flight and the main looper has nothing left to run.
     */
    @After
    fun settle() = waitFor { dispatcher.runningCallsCount() == 0 && dispatcher.queuedCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle }

    /** The dispatcher of the app's client, reached through Retrofit's proxy handler. */
    val dispatcher: Dispatcher get() {
        val handler = Proxy.getInvocationHandler(RetrofitClientInstance.API)
        val retrofit = handler.javaClass.getDeclaredField("this\$0").apply { isAccessible = true }.get(handler) as Retrofit
        return (retrofit.callFactory() as OkHttpClient).dispatcher
    }

    /**
     * Runs [block] while the server is down: it takes no connection, or given a [status] it answers every request
     * with that status and no body. The stand-in then starts afresh, without what the test stored there.
     */
    fun serverDown(status: Int? = null, block: () -> Unit) {
        StubServer.stop()
        val down = status?.let { code ->
            HttpServer.create(InetSocketAddress("127.0.0.1", 8089), 0).apply { createContext("/") { it.sendResponseHeaders(code, -1); it.close() }; start() }
        }
        try {
            block()
            settle()
        } finally {
            down?.stop(0)
            StubServer.start()
        }
    }

    /** Runs the main looper until [done] holds, while the app's requests finish on their threads. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    fun <T : Activity> start(type: Class<T>, intent: Intent = Intent()): T =
        Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get()

    fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** The next screen the app started, by class name, or null. */
    fun nextScreen(): String? = shadowOf(app).nextStartedActivity?.component?.className

    fun <T : Activity> awaitScreen(type: Class<T>): Intent {
        var next: Intent? = null
        waitFor { next = shadowOf(app).nextStartedActivity; next != null }
        assertEquals(type.name, next!!.component!!.className)
        return next!!
    }

    /** The text of the app's newest one- or two-button dialog. */
    fun dialogText(): String? {
        val dialog: Dialog = ShadowDialog.getLatestDialog() ?: return null
        return (dialog.findViewById<TextView?>(R.id.ios_text) ?: dialog.findViewById<TextView?>(R.id.ios_text_logout))?.text?.toString()
    }

    fun awaitDialog(message: String) = waitFor { ShadowDialog.getLatestDialog()?.isShowing == true && dialogText() == message }

    val retry get() = app.getString(R.string.pleasetryagain)

    /** Waits for the app's [message] dialog and taps its button. */
    fun answer(message: String) {
        awaitDialog(message)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ios_ok).performClick()
    }

    /** What the server answers to a log-in with e-mail. */
    fun serverLogin(email: String, password: String = "secret1") = RetrofitClientInstance.API.loginWithEmail(
        hashMapOf("email" to part(email), "password" to part(password), "logintype" to part("normal"))).execute().body()!!

    /** Picks a picture as a user does: [view] opens the picker, which hands back the file chosen in the system's chooser. */
    fun pickPicture(a: Activity, view: Int) {
        val png = File(app.cacheDir, "me.png")
        png.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        click(a, view)
        val pick = shadowOf(a).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(ImagePickerActivity::class.java, pick.intent).setup().get()
        shadowOf(picker).receiveResult(shadowOf(picker).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        shadowOf(a).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        shadowOf(app).clearNextStartedActivities()
    }

    fun part(value: String): RequestBody = RetrofitClientInstance.toRequestBody(value)

    /** A new user of the server, signed up as RegisterActivity does, with the session it writes. */
    fun signUp(password: String = "secret1", firstTime: Boolean = false): LoginUserData {
        val map = hashMapOf(
            "first_name" to part("Ann"), "last_name" to part("Lee"), "email" to part("u" + UUID.randomUUID() + "@example.com"),
            "password" to part(password), "logintype" to part("normal"), "device_id" to part("d"), "device_type" to part("0"),
            "device_token" to part(""), "firebase" to part("1"))
        val user = RetrofitClientInstance.API.registerEmail(map).execute().body()!!.data
        Paper.book().write("islogin", true)
        Paper.book().write("isfirsttime", firstTime)
        Paper.book().write("userdata", user)
        Paper.book().write("productid", "1")
        return user
    }
}
