package com.syrovel.NewImageFitness

import android.os.SystemClock
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import stubserver.StubServer

class MainActivityTest : AppTest() {

    @Test
    fun pagesChangeOnlyThroughTheBottomNavigation() {
        signUp()
        val main = start(MainActivity::class.java)
        val pager = main.findViewById<ViewPager>(R.id.view_pager)
        // a swipe from right to left
        val t = SystemClock.uptimeMillis()
        val w = pager.width.toFloat()
        for (i in 0..10) pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10,
            if (i == 0) MotionEvent.ACTION_DOWN else if (i == 10) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE, w * (0.9f - 0.08f * i), 100f, 0))
        waitFor { true }
        assertEquals(0, pager.currentItem)
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.howtodo
        assertEquals(3, pager.currentItem)
    }

    @Test
    fun serverErrorsAndAnswersAfterTheUserLeftAreHandled() {
        signUp()
        serverDown(500) { start(MainActivity::class.java) } // every tab gets an error status
        serverDown { // no connection: the home tab tells the user
            start(MainActivity::class.java)
            awaitDialog(retry)
        }
        // The user leaves the main screen before its tabs' answers come, or before their calls fail.
        for (fail in listOf(false, true)) {
            synchronized(StubServer::class.java) { // holds the stand-in's answers
                Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
                if (fail) dispatcher.cancelAll()
            }
            settle()
        }
    }
}
