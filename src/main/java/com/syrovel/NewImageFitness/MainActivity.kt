/*
 * Runs the app's main tabbed screen: on creation it loads the logged-in user from Paper storage,
 * adds that user's id to a persisted map of logged-in users, starts an asynchronous filter
 * request, and connects a five-page ViewPager to a bottom navigation bar. The navigation listener
 * maps each menu item to a fixed page index, so the order in which fragments are added to the
 * adapter must match those indexes. Two tutorial overlays, one for the home page and one for the
 * plans page, are shown or hidden from per-user Paper flags that default to true. The checkbox,
 * label and overlay click handlers write those flags, and onResume re-reads them for whichever of
 * the two pages is current.
 */
package com.syrovel.NewImageFitness

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.syrovel.NewImageFitness.activities.BaseActivity
import com.syrovel.NewImageFitness.analytics.Screen
import com.syrovel.NewImageFitness.apiServices.RetrofitClientInstance
import com.syrovel.NewImageFitness.fragments.HomeFragment
import com.syrovel.NewImageFitness.fragments.HowToFragment
import com.syrovel.NewImageFitness.fragments.PlansFragment
import com.syrovel.NewImageFitness.fragments.ProfileFragment
import com.syrovel.NewImageFitness.fragments.ProgressFragment
import com.syrovel.NewImageFitness.models.FilterResponse
import com.syrovel.NewImageFitness.models.LoginUserData
import com.google.android.material.bottomnavigation.BottomNavigationView

import io.paperdb.Paper

import kotlinx.android.synthetic.main.activity_main.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : BaseActivity() {
    /**
     * Maps each user id that has opened this screen to true; it is persisted under "loginuserlist"
     * and grows by the current user on every onCreate.
     */
    var users_map: HashMap<String, Boolean> = HashMap()
    lateinit var userData: LoginUserData
    lateinit var homeFragment: HomeFragment
    lateinit var progressFragment: ProgressFragment
    lateinit var favouriteFragment: PlansFragment
    lateinit var profileFragment: ProfileFragment
    lateinit var howToFragment: HowToFragment
    lateinit var myViewPageStateAdapter: MyViewPageStateAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Set on every open of this screen, not only the first.
        Paper.book().write("isfirsttime", false)
        // Requires a LoginUserData already stored under "userdata"; the non-null cast throws if
        // the entry is missing.
        userData = Paper.book().read<Any>("userdata") as LoginUserData

        try {
            // When nothing is stored yet, the cast of null throws, the exception is caught, and
            // the empty map from the field initializer is kept.
            users_map = Paper.book().read<Any>("loginuserlist") as HashMap<String, Boolean>
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (users_map == null) {
            users_map = HashMap()
        }

        // Marking the current id and writing the whole map back keeps the list across launches; a
        // repeat login just overwrites the same key.
        users_map[userData.id] = true
        Paper.book().write("loginuserlist", users_map)

        // The request is only enqueued here, and its result is stored later on the callback, so
        // the pager is set up without waiting for it.
        getFilterData()
        setUpViewPager()
        setEvents()
        changeStatusBarColor("#EF5736")

        // The default of true means the overlay keeps appearing until the user dismisses it with
        // the checkbox unselected.
        val isshowdashboardoverlay = Paper.book()
                .read<Any>("isshowdashboardoverlay" + userData.id, true) as Boolean
        if (isshowdashboardoverlay) {
            overlay.visibility = View.VISIBLE
            clCheckbox.visibility = View.VISIBLE
        } else {
            overlay.visibility = View.GONE
            clCheckbox.visibility = View.GONE
        }


    }

    /**
     * Each call creates new fragment instances and builds a new adapter around them.
     */
    fun setUpViewPager() {

        homeFragment = HomeFragment()

        progressFragment = ProgressFragment()

        favouriteFragment = PlansFragment()

        profileFragment = ProfileFragment()

        howToFragment = HowToFragment()

        setStatePageAdapter()

        val navigation = findViewById<BottomNavigationView>(R.id.bottom_navigation)
        navigation.setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {

                // The item is checked by hand because the listener returns false below.
                menuItem.isChecked = true
                when (menuItem.itemId) {
                    R.id.home -> {
                        view_pager.setCurrentItem(0, false)
                        // Only the home and profile items swap in an active drawable when they are
                        // selected.
                        menuItem.icon = resources.getDrawable(R.drawable.home_active)
                        val isshowdashboardoverlay = Paper.book()
                                .read<Any>("isshowdashboardoverlay" + userData.id, true) as Boolean
                        if (isshowdashboardoverlay) {
                            overlay.visibility = View.VISIBLE
                            clCheckbox.visibility = View.VISIBLE
                        } else {
                            overlay.visibility = View.GONE
                            clCheckbox.visibility = View.GONE
                        }
                    }
                    R.id.progress -> {
                        analyticsManager.screenView(Screen.PROGRESS_FRAGMENT)
                        view_pager.setCurrentItem(1, false)
                    }
                    R.id.favourite -> {
                        analyticsManager.screenView(Screen.PLANS_FRAGMENT)
                        view_pager.setCurrentItem(2, false)
                        val isshowplansoverlay = Paper.book()
                                .read<Any>("isshowplansoverlay" + userData.id, true) as Boolean
                        if (isshowplansoverlay) {
                            overlayplans.visibility = View.VISIBLE
                            clCheckboxplans.visibility = View.VISIBLE
                        } else {
                            overlayplans.visibility = View.GONE
                            clCheckboxplans.visibility = View.GONE
                        }
                    }

                    R.id.howtodo -> {
                        analyticsManager.screenView(Screen.HOW_TO_FRAGMENT)
                        view_pager.setCurrentItem(3, false)
                    }

                    R.id.profile -> {
                        analyticsManager.screenView(Screen.PROFILE_FRAGMENT)
                        view_pager.setCurrentItem(4, false)
                        menuItem.icon = resources.getDrawable(R.drawable.account_active)
                    }
                }
                // With false, the bottom bar does not mark the item as selected on its own, which
                // is why isChecked is set at the top.
                return false
            }
        })
    }

    private fun setStatePageAdapter() {
        // With five pages, a limit of 4 keeps every other page alive next to the current one. For
        // example, while on page 0, pages 1 to 4 stay loaded.
        view_pager.offscreenPageLimit = 4
        view_pager.setPagingEnabled(false)
        myViewPageStateAdapter = MyViewPageStateAdapter(supportFragmentManager)
        // The add order fixes the indexes used by the navigation listener: home 0, progress 1,
        // plans 2, how-to 3, profile 4.
        myViewPageStateAdapter.addFragment(homeFragment)
        myViewPageStateAdapter.addFragment(progressFragment)
        myViewPageStateAdapter.addFragment(favouriteFragment)
        myViewPageStateAdapter.addFragment(howToFragment)
        myViewPageStateAdapter.addFragment(profileFragment)
        view_pager.adapter = myViewPageStateAdapter
    }

    /**
     * Holds prebuilt fragment instances in a list and hands the same instance back from getItem
     * for its position.
     */
    class MyViewPageStateAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        val fragmentList: MutableList<Fragment> = ArrayList()
        val fragmentTitleList: MutableList<String> = ArrayList()

        override fun getItem(position: Int): Fragment {
            return fragmentList[position]
        }

        override fun getCount(): Int {
            return fragmentList.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return fragmentTitleList[position]
        }

        fun addFragment(fragment: Fragment) {
            fragmentList.add(fragment)
        }

        /**
         * Empties the list and notifies the pager, so getCount drops to zero.
         */
        fun clearList() {
            fragmentList.clear()
            notifyDataSetChanged()

        }
    }


    /**
     * Shows the progress indicator and requests filters for the current user. A successful
     * response is stored under "filterdata". A network failure only hides the indicator and shows
     * no message.
     */
    fun getFilterData() {
        showProgress()
        val apiService = RetrofitClientInstance.API
        apiService?.getFilters(userData.id)?.enqueue(object : Callback<FilterResponse> {
            override fun onFailure(call: Call<FilterResponse>, t: Throwable) {
                hideProgress()
            }

            override fun onResponse(call: Call<FilterResponse>, response: Response<FilterResponse>) {
                hideProgress()
                try {
                    var data: FilterResponse? = null

                    if (response != null)
                        data = response.body()

                    hideProgress()
                    // There are three outcomes. A body with success true is cached. A body with
                    // success false shows the server's message. A null body shows the generic
                    // retry text.
                    if (data != null) {
                        if (data.success) {
                            Paper.book().write("filterdata", data)
                        } else {
                            singleButtonDialog(data.message, "Ok") {}
                        }
                    } else {
                        singleButtonDialog(getString(R.string.pleasetryagain), "Ok") {}
                    }
                } catch (e: Exception) {
                    hideProgress()
                    Log.e("", "" + e.localizedMessage)
                }
            }
        })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only request code 101 with RESULT_OK refreshes the progress page. It reloads completed
        // workouts and the graph data with the argument "1".
        if (requestCode == 101) {
            Log.v("ProjectDetails", "REQUEST_PICK_IMAGE called")
            if (resultCode == Activity.RESULT_OK) {
                try {
                    if (progressFragment != null) {
                        progressFragment.getCompleteWorkoutsData()
                        progressFragment.getGraphData("1")
                    }
                } catch (e: Exception) {
                    Log.e("", "" + e.localizedMessage)
                }
            }
        }
    }

    /**
     * Wires the tutorial overlays. For each overlay, the check icon and its label toggle the same
     * selection and write it straight to the per-user flag. Tapping the overlay writes the flag
     * again from the icon's state and hides the overlay. For example, tapping the dashboard
     * overlay with the icon unselected stores false, so the next onResume on page 0 keeps it
     * hidden.
     */
    fun setEvents() {
        aivCheck.setOnClickListener {
            aivCheck.isSelected = !aivCheck.isSelected
            if (!aivCheck.isSelected) {
                Paper.book().write("isshowdashboardoverlay" + userData.id, false)
            } else {
                Paper.book().write("isshowdashboardoverlay" + userData.id, true)
            }
        }

        // The label mirrors the icon's handler, so tapping either one toggles the same state.
        atvCheckText.setOnClickListener {
            aivCheck.isSelected = !aivCheck.isSelected
            if (!aivCheck.isSelected) {
                Paper.book().write("isshowdashboardoverlay" + userData.id, false)
            } else {
                Paper.book().write("isshowdashboardoverlay" + userData.id, true)
            }
        }

        // The flag is written here as well as on toggle, so dismissing without touching the
        // checkbox still records the icon's current selection.
        overlay.setOnClickListener {
            if (aivCheck.isSelected) {
                Paper.book().write("isshowdashboardoverlay" + userData.id, true)
            } else {
                Paper.book().write("isshowdashboardoverlay" + userData.id, false)
            }
            overlay.visibility = View.GONE
            clCheckbox.visibility = View.GONE
        }



        // The plans overlay follows the same rule: selected means keep showing, and it is stored
        // under its own per-user key.
        aivCheckplans.setOnClickListener {
            aivCheckplans.isSelected = !aivCheckplans.isSelected
            if (aivCheckplans.isSelected) {
                Paper.book().write("isshowplansoverlay" + userData.id, true)
            } else {
                Paper.book().write("isshowplansoverlay" + userData.id, false)
            }
        }

        atvCheckTextplans.setOnClickListener {
            aivCheckplans.isSelected = !aivCheckplans.isSelected
            if (aivCheckplans.isSelected) {
                Paper.book().write("isshowplansoverlay" + userData.id, true)
            } else {
                Paper.book().write("isshowplansoverlay" + userData.id, false)
            }
        }

        // Hides only the plans overlay and its checkbox; the dashboard overlay keeps its own
        // state.
        overlayplans.setOnClickListener {
            if (aivCheckplans.isSelected) {
                Paper.book().write("isshowplansoverlay" + userData.id, true)
            } else {
                Paper.book().write("isshowplansoverlay" + userData.id, false)
            }
            overlayplans.visibility = View.GONE
            clCheckboxplans.visibility = View.GONE
        }
    }

    /**
     * Coming back to the screen re-applies the stored flag only when page 0 or page 2 is current.
     * On the other pages the overlays are left as they were.
     */
    override fun onResume() {
        super.onResume()
        if(view_pager.currentItem == 0){
            val isshowdashboardoverlay = Paper.book()
                    .read<Any>("isshowdashboardoverlay" + userData.id, true) as Boolean
            if (isshowdashboardoverlay) {
                overlay.visibility = View.VISIBLE
                clCheckbox.visibility = View.VISIBLE
            } else {
                overlay.visibility = View.GONE
                clCheckbox.visibility = View.GONE
            }
        } else if(view_pager.currentItem == 2){
            val isshowplansoverlay = Paper.book()
                    .read<Any>("isshowplansoverlay" + userData.id, true) as Boolean
            if (isshowplansoverlay) {
                overlayplans.visibility = View.VISIBLE
                clCheckboxplans.visibility = View.VISIBLE
            } else {
                overlayplans.visibility = View.GONE
                clCheckboxplans.visibility = View.GONE
            }
        }
    }
}
