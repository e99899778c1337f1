/*
 * Robolectric tests of reporting a video. report presses flag on a screen, opens the
 * ReportActivity it starts, types the message and sends it. sent waits for the thank-you dialog,
 * presses OK and checks that the report screen closes. Reports are sent from a workout detail
 * screen and from a how-to detail screen, and empty or blank messages must be refused.
 */
package com.syrovel.NewImageFitness.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.syrovel.NewImageFitness.AppTest
import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.apiServices.RetrofitClientInstance.API
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class ReportActivityTest : AppTest() {

    /** Flags [screen], types [message] and sends it. */
    private fun report(screen: Activity, message: String): ReportActivity {
        click(screen, R.id.flag)
        val report = start(ReportActivity::class.java, awaitScreen(ReportActivity::class.java))
        report.findViewById<EditText>(R.id.edt_report).setText(message)
        click(report, R.id.tv_resetp)
        return report
    }

    /**
     * Dismissing the thank-you dialog must finish the report screen.
     */
    private fun sent(report: ReportActivity) {
        waitFor { dialogText() == "Thank you, your report has been sent" }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ios_ok).performClick()
        assertTrue(report.isFinishing)
    }

    @Test
    fun reportsAWorkoutAndAHowToVideo() {
        val user = signUp()
        // The first dashboard workout goes in as "data" and the whole dashboard as "obj", which
        // are the extras DetailActivity is started with here.
        val dash = API.getDashboardData("1", user.id, "", "", "1", "", "").execute().body()!!.data
        sent(report(start(DetailActivity::class.java, Intent().putExtra("data", dash.workout[0]).putExtra("obj", dash)), "Video freezes"))
        // A how-to id is no workout id: the server takes it only with the howTo flag.
        val howTo = API.getHowToData(user.id, "1").execute().body()!!.data[0].workout[0]
        sent(report(start(HowToDetailActivity::class.java, Intent().putExtra("data", howTo)), "No sound"))
    }

    @Test
    fun anEmptyOrBlankMessageIsRefusedAndNothingSent() {
        signUp()
        // The report screen is started directly with workout id 1 and "from" set to "workout",
        // without pressing a flag button.
        val report = start(ReportActivity::class.java, Intent().putExtra("workoutId", "1").putExtra("from", "workout"))
        // A message of only spaces must be refused just like an empty one.
        for (message in listOf("", "   ")) {
            report.findViewById<EditText>(R.id.edt_report).setText(message)
            click(report, R.id.tv_resetp)
        }
        // A request would have shown the loader dialog too.
        assertEquals(listOf("Message cant be empty", "Message cant be empty"),
            ShadowDialog.getShownDialogs().map { it.findViewById<TextView>(R.id.ios_text)?.text.toString() })
    }
}
