/*
 * Shows a workout dashboard for the filter values held in the Paper store. On each resume it reads
 * those values and, if the network is up, requests dashboard data through the Retrofit service
 * while the host MainActivity shows its progress indicator. The response fills the title,
 * description and cover, regroups the workouts and passes them to a new WorkoutAdapter. The filter
 * icon opens FilterActivity; an OK result is reported to analytics, and the following resume
 * reloads with the new values. userData and analyticsManager are set in onActivityCreated, and
 * onResume and onActivityResult read them.
 */
package com.syrovel.NewImageFitness.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrovel.NewImageFitness.MainActivity
import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.activities.FilterActivity
import com.syrovel.NewImageFitness.adapters.WorkoutAdapter
import com.syrovel.NewImageFitness.analytics.AnalyticsManager
import com.syrovel.NewImageFitness.analytics.Event
import com.syrovel.NewImageFitness.apiServices.RetrofitClientInstance
import com.syrovel.NewImageFitness.models.DashboardData
import com.syrovel.NewImageFitness.models.DashboardResponse
import com.syrovel.NewImageFitness.models.LoginUserData
import com.syrovel.NewImageFitness.models.WorkoutData
import com.syrovel.NewImageFitness.newImageUtills.loadCoverUrl
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView
import io.paperdb.Paper
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomeFragment: Fragment() {

    /**
     * Replaced by the list from each successful response and then regrouped in place, so it ends
     * up as the same object as that response's workout list.
     */
    lateinit var workoutList:ArrayList<WorkoutData>
    lateinit var userData: LoginUserData
    var adapter: WorkoutAdapter? = null
    var layoutManager: RecyclerView.LayoutManager? = null
    lateinit var analyticsManager: AnalyticsManager


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The !! throws if nothing is stored under "userdata", so a logged-in user is required
        // before this screen appears.
        userData = Paper.book().read<LoginUserData>("userdata")!!

        workoutList= ArrayList()
        // The cover container is sized from the screen width as width × 0.728, so a 1080 px wide
        // screen gives a 786 px tall header.
        val displayMetrics = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        val width = displayMetrics.widthPixels

        (requireView().findViewById(R.id.cl) as ConstraintLayout).layoutParams=ConstraintLayout.LayoutParams(width,(width*0.728).toInt())

        (requireView().findViewById(R.id.filter) as AppCompatImageView).setOnClickListener {
            val i=Intent(context,FilterActivity::class.java)
            // 12345 is the request code that onActivityResult matches to recognise the filter
            // result.
            startActivityForResult(i,12345)
            activity!!.overridePendingTransition(R.anim.slide_up, R.anim.stay)
        }
        // Analytics is only set up while attached to an activity; onActivityResult uses
        // analyticsManager without checking this.
        if (activity != null){
            analyticsManager = AnalyticsManager(activity!!)
            analyticsManager.setIdentity(userData)
        }


    }
    /**
     * Each call creates a new layout manager and adapter, replacing any earlier ones on the
     * RecyclerView.
     */
    fun setAdapter(list:ArrayList<WorkoutData>, dashboardData: DashboardData){
        layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerview).layoutManager = layoutManager
        adapter = WorkoutAdapter(list, dashboardData,context!!)
        requireView().findViewById<RecyclerView>(R.id.recyclerview).adapter = adapter
    }
    /**
     * All filter values are passed as strings straight to getDashboardData; if getAPI returns
     * null, no request is sent.
     */
    fun getData(product_id:String, user_id:String, min:String, max:String, page:String, levelid:String, focusID:String){

        // The cast throws unless the fragment is hosted by MainActivity, which supplies the
        // progress and alert helpers.
        val cntxt = context!! as MainActivity
        cntxt.showProgress()
        val  service =  RetrofitClientInstance.getAPI()
        val call = service?.getDashboardData(product_id,user_id,min,max,page,levelid,focusID)
        call?.enqueue(object: Callback<DashboardResponse> {
            override fun onResponse(call: Call<DashboardResponse>, response: Response<DashboardResponse>?) {
                val resp= response?.body()
                // Nothing to show once the user has left this screen
                (context as MainActivity? ?: return).hideProgress()
                // Error alerts: a body with success not true shows the server's message, and a
                // missing body shows the generic retry text.
                if (response != null && response.body()?.success == true) {


                    if (resp != null){
                        if (resp.success == true) {

                            // Because this assigns the reference, the clear and adds below change
                            // resp.data.workout too, and the size check further down sees the
                            // regrouped list.
                            workoutList = resp.data.workout
                            requireView().findViewById<AppCompatTextView>(R.id.tv_title).text=resp.data.product_title
                            requireView().findViewById<AppCompatTextView>(R.id.tv_desc).text=resp.data.cover_text
                            requireView().findViewById<AppCompatTextView>(R.id.float_btn).text=resp.data.product_title
                            requireView().findViewById<AppCompatTextView>(R.id.rv_title).text=resp.data.product_title+" Workouts"

                            // The cover is only loaded for a non-empty URL, so an empty value
                            // leaves whatever image the layout already shows.
                            if (resp.data.cover_image!="")
                                requireView().findViewById<PorterShapeImageView>(R.id.cover).loadCoverUrl(resp.data.cover_image)

                            var listOne:ArrayList<WorkoutData> = ArrayList()
                            var listTwo:ArrayList<WorkoutData> = ArrayList()

                            if (workoutList.size>0) {
                                // Workouts longer than 60 go into listOne and the rest into
                                // listTwo, keeping their order. For durations 90, 45 and 75, the
                                // result is 90, 75, a header row, then 45. A duration of exactly
                                // 60 counts as short, and a non-numeric duration throws during
                                // toInt.
                                for (i in 0..(workoutList.size-1)){
                                    // sort workouts according to time
                                    if (workoutList[i].duration.toString().toInt() > 60)
                                        listOne.add(workoutList[i])
                                    else
                                        listTwo.add(workoutList[i])
                                }

                                workoutList.clear()

                            }
                            if (listOne.size>0)
                                workoutList.addAll(listOne)

                            if (listTwo.size>0) {
                                var header:String=resources.getString(R.string.header_text)
                                // The header row has empty text fields and carries the header
                                // string in its last argument; it is only added when short
                                // workouts exist.
                                val emptyRow= WorkoutData("","","","","","","", "","","","","","", "","","","","","", "",false,true,header)
                                workoutList.add(emptyRow)
                                workoutList.addAll(listTwo)
                            }

                            // An empty response list skips regrouping and shows the nodata text in
                            // place of the list.
                            if (resp.data.workout.size > 0) {
                                requireView().findViewById<RecyclerView>(R.id.recyclerview).visibility= View.VISIBLE
                                requireView().findViewById<AppCompatTextView>(R.id.nodata).visibility= View.GONE
                                setAdapter(workoutList,resp.data)
                            } else {
                                requireView().findViewById<RecyclerView>(R.id.recyclerview).visibility= View.GONE
                                requireView().findViewById<AppCompatTextView>(R.id.nodata).visibility= View.VISIBLE
                            }

                        } else {
                            (context!! as MainActivity).singleButtonDialog(resp.message,"Ok"){}
                        }
                    } else
                        (context!! as MainActivity).iosAlert(getString(R.string.pleasetryagain),context!!)
                } else if (resp != null)
                    (context!! as MainActivity).iosAlert(resp.message,context!!)
                else
                    (context!! as MainActivity).iosAlert(getString(R.string.pleasetryagain),context!!)
            }

            // If the fragment has already detached, the failure is dropped without hiding progress
            // or alerting.
            override fun onFailure(call: Call<DashboardResponse>, t: Throwable) {
                val cntxt = context as MainActivity? ?: return
                cntxt.hideProgress()
                cntxt.iosAlert(getString(R.string.pleasetryagain), cntxt)
            }
        })



    }

    /**
     * Every resume re-requests page "1" using the stored filters, with "" for any key not yet
     * saved. This includes returning from FilterActivity, so the new filter takes effect here.
     */
    override fun onResume() {
        super.onResume()
        if (context != null) {
            val cntxt= context as MainActivity
            if (cntxt.isNetworkAvailable()) {
                getData(Paper.book().read("productid", ""), userData.id, Paper.book().read("mintime", ""), Paper.book().read("maxtime", ""), "1",
                    Paper.book().read("levelid", ""), Paper.book().read("focusid", ""))
            } else{
                cntxt.iosAlert(getString(R.string.TXT_MSG_NETWORK_ERROR),context!!)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for the filter request is handled; the values are read back from Paper
        // rather than from the returned Intent.
        if(Activity.RESULT_OK == resultCode && requestCode == 12345){
            var proId = Paper.book().read("productid","")
            var proName = Paper.book().read("productname","")
            var maxTime = Paper.book().read("maxtime","")
            var minTime = Paper.book().read("mintime","")
            var levelId = Paper.book().read("levelid","")
            var focusId = Paper.book().read("focusid","")

            // The JSON keys are the property names sent with the FILTERED_WORKOUTS event.
            var props = JSONObject()
            props.put("Product id",proId)
            props.put("Product name", proName)
            props.put("levels id",levelId)
            props.put("focus id",focusId)
            props.put("min",minTime)
            props.put("max",maxTime)
            analyticsManager.track(Event.FILTERED_WORKOUTS,props)

            // The product is only updated in analytics when a non-blank name was stored.
            if (proName.isNotBlank()){
                analyticsManager.updateProduct(proName)
            }
        }
    }
}
