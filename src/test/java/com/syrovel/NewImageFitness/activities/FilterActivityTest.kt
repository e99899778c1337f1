/*
 * Tests the three filter screens, ProductFiltersActivity, FirstFilterActivity and FilterActivity.
 * Each test checks what the screen writes to Paper (productid, levelid, focusid, mintime, maxtime
 * and productname), which screen it starts next, and the dialog when a category is left empty. It
 * also checks how the duration labels render the seek bar range. Selections are made by tapping
 * list rows, and each stored id is the row position plus one.
 */
package com.syrovel.NewImageFitness.activities

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar
import com.syrovel.NewImageFitness.AppTest
import com.syrovel.NewImageFitness.MainActivity
import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.adapters.WorkoutAdapter
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class FilterActivityTest : AppTest() {

    /** Row [pos] of list [id] once the app has filled and laid it out. */
    private fun row(a: Activity, id: Int, pos: Int): View {
        var v: View? = null
        // Polls until the holder exists, because the lists fill only after their data arrives.
        waitFor { v = a.findViewById<RecyclerView>(id).findViewHolderForAdapterPosition(pos)?.itemView; v != null }
        return v!!
    }

    /** Taps product [pos] of a filter screen (its label takes the click). */
    private fun product(a: Activity, pos: Int) = row(a, R.id.products_recyclerview, pos).findViewById<View>(R.id.label).performClick()

    /**
     * Raw Paper strings for each key, with null where nothing is stored.
     */
    private fun stored(vararg keys: String) = keys.map { Paper.book().read<String>(it) }

    /**
     * The duration labels beside the seek bar, min first.
     */
    private fun labels(a: Activity) = listOf(text(a, R.id.val_min), text(a, R.id.val_max))

    /** The user moves the duration thumbs to [min] and [max] seconds. */
    private fun range(a: Activity, min: Float, max: Float) =
        a.findViewById<CrystalRangeSeekbar>(R.id.seekbar).run { setMinStartValue(min); setMaxStartValue(max); apply() }

    @Test
    fun productChoiceOnFirstUseWithItsOverlayOptOut() {
        // Sets isfirsttime, as for a user who has not reached the main screen yet.
        signUp(firstTime = true)
        var a = start(ProductFiltersActivity::class.java)
        // Read anew each time, since a is reassigned below.
        val overlay = { a.findViewById<View>(R.id.overlay).visibility }
        assertEquals(View.VISIBLE, overlay())
        click(a, R.id.aivCheck) // "Show this tip again" ticked
        click(a, R.id.overlay)
        assertEquals(View.GONE, overlay())
        val second = row(a, R.id.products_recyclerview, 1)
        assertEquals("Full Body Burn", second.findViewById<TextView>(R.id.label).text)
        second.performClick()
        click(a, R.id.tv_apply)
        assertEquals(MainActivity::class.java.name, nextScreen())
        assertTrue(a.isFinishing)
        // The second row is stored as productid "2".
        assertEquals("2", Paper.book().read<String>("productid"))
        // Because the tip was ticked to show again, it comes back on the next start.
        a = start(ProductFiltersActivity::class.java)
        assertEquals(View.VISIBLE, overlay())
        click(a, R.id.overlay) // dismissed unticked: not shown again
        a = start(ProductFiltersActivity::class.java)
        assertEquals(View.GONE, overlay())
    }

    @Test
    fun firstFilterNeedsALevelAndAFocusThenStoresTheChoice() {
        signUp(firstTime = true)
        val a = start(FirstFilterActivity::class.java)
        row(a, R.id.level_recyclerview, 2).performClick() // Advanced, besides the preselected Beginner
        row(a, R.id.focus_recyclerview, 0).performClick() // Core off: no focus left
        click(a, R.id.tv_apply)
        // Validation blocks apply and starts no screen.
        assertEquals("Please select atleast one filter from each category", dialogText())
        assertNull(nextScreen())
        row(a, R.id.focus_recyclerview, 1).performClick()
        row(a, R.id.focus_recyclerview, 3).performClick()
        // The third product, stored later as "3".
        product(a, 2)
        // The full range, 30 to 1800 seconds; this screen shows the labels as plain seconds.
        assertEquals(listOf("30", "1800"), labels(a))
        range(a, 90f, 600f)
        assertEquals(listOf("90", "600"), labels(a))
        click(a, R.id.tv_apply)
        assertEquals(MainActivity::class.java.name, nextScreen())
        // Level positions 0 and 2 give "1,3", and focus positions 1 and 3 give "2,4".
        assertEquals(listOf("90", "600", "3", "1,3", "2,4"), stored("mintime", "maxtime", "productid", "levelid", "focusid"))
        // Back on the screen the applied product stays chosen, and Reset brings back the whole range.
        val b = start(FirstFilterActivity::class.java)
        // Waits for the lists to load before reading the labels.
        row(b, R.id.level_recyclerview, 0)
        assertEquals(listOf("3", "90", "600"), stored("productid") + labels(b))
        click(b, R.id.tv_reset)
        assertEquals(listOf("30", "1800"), labels(b))
    }

    @Test
    fun applyNeedsAnOfferedProductAndResetNeedsLoadedFilters() {
        signUp()
        Paper.book().write("productid", "9") // no longer offered
        var f = start(FilterActivity::class.java)
        row(f, R.id.level_recyclerview, 1).performClick()
        row(f, R.id.focus_recyclerview, 1).performClick()
        click(f, R.id.tv_apply)
        // Stored product 9 matches no offered product, so apply refuses.
        assertEquals("Please select atleast one filter from each category", dialogText())
        // With no cached filterdata, the screen has to ask the server for filters, and that
        // request fails below.
        Paper.book().delete("filterdata")
        serverDown(500) {
            f = start(FilterActivity::class.java)
            awaitDialog(retry)
            // Reset with nothing loaded leaves nothing chosen, so apply still refuses.
            click(f, R.id.tv_reset)
            click(f, R.id.tv_apply)
            assertEquals("Please select atleast one filter from each category", dialogText())
        }
        // Nothing was written: productid keeps "9" and mintime was never stored.
        assertEquals(listOf("9", null), stored("productid", "mintime"))
    }

    @Test
    fun filterFromHomeReloadsTheListThenResetsAndCloses() {
        signUp()
        val p = start(ProductFiltersActivity::class.java) // as after sign-up: every level and focus chosen
        // Waits for the products to load before applying.
        row(p, R.id.products_recyclerview, 0)
        click(p, R.id.tv_apply)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val home = main.get().homeFragment.requireView()
        // Titles in the home list's WorkoutAdapter, or null before the adapter is set.
        val titles = { (home.findViewById<RecyclerView>(R.id.recyclerview).adapter as WorkoutAdapter?)?.results?.map { it.title } }
        waitFor { titles() != null }
        fun filter(): FilterActivity {
            home.findViewById<View>(R.id.filter).performClick()
            // The filter button starts FilterActivity for a result; the test starts that intent by
            // hand.
            return start(FilterActivity::class.java, shadowOf(main.get()).nextStartedActivityForResult.intent)
        }
        var f = filter()
        product(f, 1)
        row(f, R.id.level_recyclerview, 0).performClick() // Beginner off
        range(f, 90f, 1200f)
        // Here the labels are formatted: 90 s shows as "01min 30secs" and 1200 s as "20min".
        assertEquals(listOf("01min 30secs", "20min"), labels(f))
        click(f, R.id.tv_apply)
        assertTrue(f.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(f).resultCode)
        // With Beginner off, the levels are "2,3", and all four focus ids stay chosen.
        assertEquals(listOf("2", "Full Body Burn", "2,3", "1,2,3,4", "90", "1200"),
            stored("productid", "productname", "levelid", "focusid", "mintime", "maxtime"))
        // The result arrives between pause and resume, as it does when returning from another
        // screen.
        main.pause()
        shadowOf(main.get()).receiveResult(f.intent, Activity.RESULT_OK, shadowOf(f).resultIntent)
        main.resume()
        // Home reloads under the stored filter, and only one workout matches.
        waitFor { titles() == listOf("Leg Day Blast") }

        f = filter()
        row(f, R.id.products_recyclerview, 0)
        click(f, R.id.tv_reset)
        // Reset brings back 30 s and 1800 s, shown as "30secs" and "30min".
        assertEquals(listOf("30secs", "30min"), labels(f))
        // Reset writes level and focus "1" and the full range to Paper straight away.
        assertEquals(listOf("1", "1", "30", "1800"), stored("levelid", "focusid", "mintime", "maxtime"))
        click(f, R.id.cross) // closing restores the levels and focus areas found on entry
        assertTrue(f.isFinishing)
        // The values found on entry are back in Paper.
        assertEquals(listOf("2,3", "1,2,3,4"), stored("levelid", "focusid"))
    }
}
