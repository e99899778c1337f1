/*
 * Abstract base for activities that sets up shared services and offers helpers for dialogs,
 * network checks, status bar color and vibration. onCreate stores the activity as context,
 * initializes Paper storage, builds the progressBar dialog and creates the AnalyticsManager, so
 * subclasses must call super.onCreate before using context, analyticsManager or progressBar. The
 * loading indicator shown on demand is tracked in the dialog field: showProgress replaces any
 * loader already showing, and hideProgress dismisses it. The other dialogs are local to each call,
 * cannot be cancelled, and close themselves after running the given callback. attachBaseContext
 * wraps the base context with ViewPump so view inflation passes through its interceptors.
 */
package com.syrovel.NewImageFitness.activities

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.analytics.AnalyticsManager

import io.github.inflationx.viewpump.ViewPumpContextWrapper
import io.paperdb.Paper

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Created in onCreate; because it is lateinit, reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var analyticsManager: AnalyticsManager

    lateinit var context: Context
    /**
     * Holds the loader managed by showProgress and hideProgress; it is null until showProgress
     * first runs.
     */
    var dialog: Dialog? = null

    /**
     * Built by initProgress during onCreate and kept apart from dialog, so hideProgress does not
     * dismiss it.
     */
    var progressBar: Dialog? = null

    /**
     * Bound to the main looper, so runnables posted to it run on the UI thread.
     */
    protected var mHandler: Handler = Handler(Looper.getMainLooper())


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned before the helpers that read context, such as showProgress, can be called.
        context = this
        Paper.init(applicationContext)



        initProgress()

        analyticsManager = AnalyticsManager(applicationContext)


        Log.d("mixpanel", analyticsManager.mixpanel.toString())
    }



    /**
     * Any loader already showing is dismissed before the field is overwritten, so repeated calls
     * leave only one visible loader tracked by dialog. The loader is not cancelable, so the back
     * button cannot remove it and only hideProgress closes it.
     */
    fun showProgress() {
        if (dialog?.isShowing == true) {
            dialog?.dismiss()
        }
        dialog = Dialog(context)
        val inflater = LayoutInflater.from(context)
        val layout = inflater.inflate(R.layout.loader_layout, null)
        dialog?.setContentView(layout)
        dialog?.setCancelable(false)
        dialog?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.show()
    }


    fun hideProgress() {
        // Any exception thrown while dismissing is printed as a stack trace and does not propagate
        // to the caller.
        try {
            if (dialog != null) {
                if (dialog?.isShowing == true) {
                    dialog?.dismiss()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    fun hideSystemUI() {

        val decorView = window.decorView
        // Only layout flags are set: content extends under the status bar and insets stay stable.
        val uiOptions: Int = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        decorView.systemUiVisibility = uiOptions


    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    fun showAlert(message: String) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setMessage(message);
        builder.setPositiveButton("OK", positiveButtonClick)
        builder.show()
    }

    /**
     * Shared by every showAlert dialog; tapping OK only closes the dialog.
     */
    private val positiveButtonClick =
        { dialog: DialogInterface, which: Int ->
            dialog.dismiss()
        }

    /**
     * button1 is bound to the ios_logout view and button2 to ios_cancel, and each runs its
     * callback before dismissing. The dialog cannot be cancelled, so the user must tap one of the
     * two buttons.
     */
    fun doubleButtonDialog(
        msg: String?,
        button1Text: String = "OK",
        button2Text: String = "NO",
        button1Click: () -> Unit,
        button2Click: () -> Unit
    ) {

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.logout_dialog)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val text = dialog.findViewById(R.id.ios_text_logout) as TextView
        text.text = msg

        val button_Cancel = dialog.findViewById(R.id.ios_cancel) as TextView
        button_Cancel.text = button2Text
        button_Cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                button2Click()
                dialog.dismiss()
            }
        })

        val button_Logout = dialog.findViewById(R.id.ios_logout) as TextView
        button_Logout.text = button1Text

        button_Logout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                button1Click()
                dialog.dismiss()
            }
        })

        // When the activity is finishing, the dialog is built but never shown.
        if (!isFinishing) {
            dialog.show()
        }
    }

    /**
     * Follows the same pattern as doubleButtonDialog but uses the ios_dialog layout with one
     * button, and it shows without checking isFinishing.
     */
    fun singleButtonDialog(
        msg: String?,
        button1Text: String = "Ok",
        button1Click: () -> Unit
    ) {

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.ios_dialog)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));

        val text = dialog.findViewById(R.id.ios_text) as TextView
        text.text = msg

        val button_Ok = dialog.findViewById(R.id.ios_ok) as TextView
        button_Ok.text = button1Text;
        button_Ok.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                button1Click()
                dialog.dismiss()
            }
        })

        dialog.show()
    }

    /**
     * Called from onCreate; each call replaces progressBar with a new dialog that is not yet
     * shown.
     */
    fun initProgress() {
        progressBar = Dialog(this)
        progressBar!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressBar!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressBar!!.setContentView(R.layout.loader_layout)
        progressBar!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        progressBar!!.window!!.setGravity(Gravity.CENTER)
        progressBar!!.setCancelable(false)
    }


    /**
     * Returns true only when the service is a ConnectivityManager whose active network reports
     * connected; a missing active network yields false.
     */
    fun isNetworkAvailable(): Boolean {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE)
        if (connectivityManager is ConnectivityManager) {
            val networkInfo: NetworkInfo? =
                connectivityManager.activeNetworkInfo
            return networkInfo?.isConnected ?: false
        }
        return false;
    }

    /**
     * Builds the dialog on the passed context rather than on this activity; it cannot be
     * cancelled, so only the OK button closes it.
     */
    fun iosAlert(message: String, context: Context) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.ios_dialog)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
        dialog.setTitle("Title...")
        dialog.setCancelable(false)

        val button_Ok = dialog.findViewById(R.id.ios_ok) as TextView
        val text = dialog.findViewById(R.id.ios_text) as TextView
        text.text = message;
        // if button is clicked, close the custom dialog
        button_Ok.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
            }
        })

        dialog.show()
    }

    override fun onResume() {

        super.onResume()

    }

    /**
     * The color must be a string that Color.parseColor accepts, such as "#FF0000", or the call
     * throws IllegalArgumentException. Below Lollipop the method does nothing.
     */
    fun changeStatusBarColor(color: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.setStatusBarColor(Color.parseColor(color))
        }
    }

    /**
     * Gives one 500 ms vibration. API 26 and later use a one-shot VibrationEffect at default
     * amplitude, and older versions use the millisecond overload.
     */
    fun vibratePhone() {
        // Get instance of Vibrator from current Context
        val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            //deprecated in API 26
            v.vibrate(500)
        }
    }

}
