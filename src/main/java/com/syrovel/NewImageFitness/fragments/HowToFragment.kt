/*
 * Fetches the logged-in user's workouts for the stored product id, shows them in a list, and opens
 * a filter screen from a button. Once the activity exists, the fragment reads the saved user from
 * Paper and wires the filter click. It then refetches on every resume. The response callback
 * merges each returned entry's workouts into the shared results list, builds a new adapter and
 * switches between the list and the no-data view. The progress overlay and alerts go through the
 * host, which is cast to MainActivity.
 */
package com.syrovel.NewImageFitness.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syrovel.NewImageFitness.MainActivity
import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.activities.HowToFilterActivity
import com.syrovel.NewImageFitness.adapters.HowToAdapter
import com.syrovel.NewImageFitness.apiServices.RetrofitClientInstance
import com.syrovel.NewImageFitness.models.HowToResponse
import com.syrovel.NewImageFitness.models.LoginUserData
import com.syrovel.NewImageFitness.models.WorkoutData

import io.paperdb.Paper

import kotlinx.android.synthetic.main.fragment_how_to.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HowToFragment : Fragment() {

    lateinit var userData: LoginUserData
    lateinit var results: ArrayList<WorkoutData>

    var adapter: HowToAdapter? = null
    var layoutManager: RecyclerView.LayoutManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_how_to, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // If nothing is stored under "userdata", the non-null cast throws, so a user must be saved
        // before this screen opens.
        userData = Paper.book().read("userdata") as LoginUserData
        results = ArrayList<WorkoutData>()
        // onResume runs after this, so userData and results are ready before getData first uses
        // them.
        setEvents()
    }

    override fun onResume() {
        super.onResume()
        // Reloads each time the screen comes back, including when the filter screen started by
        // setEvents closes.
        getData(true)
    }

    fun setAdapter(list: ArrayList<WorkoutData>) {
        layoutManager = LinearLayoutManager(context)
        recyclerview.layoutManager = layoutManager
        // The adapter holds the same results instance that getData clears and refills; the !!
        // throws if the fragment has no context.
        adapter = context?.let { HowToAdapter(list, it) }!!
        recyclerview.adapter = adapter

    }

    fun getData(isLoaderShow: Boolean) {
        // Clearing first keeps repeated resumes from appending duplicate workouts to the shared
        // list.
        results.clear()
        if (isLoaderShow) {
            (context as MainActivity).showProgress()
        }
        RetrofitClientInstance.API?.getHowToData(userData.id, Paper.book().read("productid", ""))?.enqueue(object :Callback<HowToResponse> {
            override fun onFailure(call: Call<HowToResponse>?, t: Throwable?) {
                // The call is asynchronous, so the fragment may already be detached when it
                // finishes.
                if (context == null) return // the user has left this screen
                if (isLoaderShow) {
                    (context as MainActivity).hideProgress()
                }
            }

            override fun onResponse(call: Call<HowToResponse>?, response: Response<HowToResponse>?) {
                val res = response?.body()
                if (context == null) return // the user has left this screen
                if (isLoaderShow) {
                    (context as MainActivity).hideProgress()
                }
                // A body with success true takes this branch; for example, two entries holding 3
                // and 2 workouts give a five-item list, and zero entries show the no-data view.
                if (response != null && response.body()?.success == true) {
                    if (res != null) {
                        if (res.success) {
                            if (res.data.size > 0) {
                                recyclerview.visibility = View.VISIBLE
                                nodata.visibility = View.GONE

                                // Collect the workouts of every dashboard entry into one list
                                for (q in 0..res.data.size - 1) {
                                    results.addAll(res.data[q].workout)
                                }
                                setAdapter(results)
                            } else {
                                recyclerview.visibility = View.GONE
                                nodata.visibility = View.VISIBLE
                            }
                        } else {
                            recyclerview.visibility = View.GONE
                            nodata.visibility = View.VISIBLE
                        }
                    } else {
                        (context as MainActivity).iosAlert(
                            getString(R.string.pleasetryagain),
                            context!!
                        )
                    }
                } else {
                    // A body without success shows the no-data view; a missing body, as on an
                    // error status, shows the retry alert instead.
                    if (res != null) {
                        recyclerview.visibility = View.GONE
                        nodata.visibility = View.VISIBLE
                    } else {
                        (context as MainActivity).iosAlert(
                            getString(R.string.pleasetryagain),
                            context!!
                        )
                    }
                }
            }

        })
    }

    fun setEvents() {
        filter.setOnClickListener {
            val intent = Intent(context, HowToFilterActivity::class.java)
            startActivity(intent)
            // Slides the filter screen up while this screen stays in place.
            activity!!.overridePendingTransition(R.anim.slide_up, R.anim.stay)
        }
    }

}
