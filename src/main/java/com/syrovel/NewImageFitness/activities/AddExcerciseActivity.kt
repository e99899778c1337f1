/*
 * Loads workouts from the dashboard API using the filter values stored in Paper and shows them in
 * a list. The user can search them by title and tap items to collect them, and the collected list
 * is saved back to Paper on finish. onCreate reads the user data and any previously collected
 * list. onResume fetches again each time the screen is shown, and a successful response replaces
 * searchData and rebuilds the adapter. The search box filters searchData into the adapter, while
 * item taps and the finish button share localAddedList.
 */
package com.syrovel.NewImageFitness.activities

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.adapters.AddExcerciseAdapter
import com.syrovel.NewImageFitness.apiServices.RetrofitClientInstance
import com.syrovel.NewImageFitness.models.DashboardData
import com.syrovel.NewImageFitness.models.DashboardResponse
import com.syrovel.NewImageFitness.models.LoginUserData
import com.syrovel.NewImageFitness.models.WorkoutData

import io.paperdb.Paper

import java.util.Locale

import kotlinx.android.synthetic.main.activity_add_excercise.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddExcerciseActivity : BaseActivity() {
    var layoutManager: RecyclerView.LayoutManager? = null
    var searchData: ArrayList<WorkoutData>? = null
    /**
     * Starts from the stored "localaddedexcercises" list; if reading it throws, an empty list is
     * used instead.
     */
    lateinit var localAddedList : ArrayList<WorkoutData>
    var adapter: AddExcerciseAdapter? = null
    lateinit var added: ArrayList<WorkoutData>
    lateinit var userData: LoginUserData
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_excercise)
        changeStatusBarColor("#EF5736")
        // Must be read here because onResume, which runs after onCreate, uses userData.id for the
        // request.
        userData = Paper.book().read("userdata")
        searchData = ArrayList<WorkoutData>()
        added = ArrayList<WorkoutData>()
        // Listeners are attached before localAddedList is assigned, which works because they only
        // touch it when clicked.
        setEvents()
        try {
            localAddedList = Paper.book().read("localaddedexcercises")
        }catch (e: Exception){
            localAddedList = ArrayList<WorkoutData>()
        }


    }


    /**
     * Closes the screen with the leave animation instead of the default transition.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(0,R.anim.animation_leave)
    }
    fun setEvents(){
        edt_search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                filter(s.toString())
            }
        })
      // Because onResume fetches again whenever this screen returns, the list reloads after
      // FilterActivity closes.
      filter.setOnClickListener({
          var intent = Intent(context, FilterActivity::class.java)
          startActivity(intent)
          overridePendingTransition(R.anim.slide_up, R.anim.stay)
      })
        back.setOnClickListener({
            finish()
        })
        finish.setOnClickListener({
            // The list also holds entries stored by earlier visits, so it can pass this check
            // without a tap in this session; each tap appends, so one workout can appear more than
            // once.
            if(localAddedList.size>0){
                Paper.book().write("localaddedexcercises",localAddedList)
                finish()
            }
            else
                iosAlert("Please select atleast one excercise",this)

        })
    }
    /**
     * Reads the stored "addedexcercises" list and removes duplicates by passing it through a
     * HashSet, which uses WorkoutData's equality. It then flags matching workouts in list by id,
     * so with stored ids 3 and 7 and list ids 1, 3 and 5, only the item with id 3 gets idAdded set
     * to true. Empty lists give empty ranges such as 0..-1, so the loops are skipped.
     */
    fun setAdapter(list: ArrayList<WorkoutData>, dashboardData: DashboardData){
        var alreadyAdded : ArrayList<WorkoutData> = ArrayList<WorkoutData>()
        try {
            alreadyAdded   = Paper.book().read("addedexcercises")
            val set: HashSet<WorkoutData> = HashSet()
            set.addAll(alreadyAdded)
            alreadyAdded.clear()
            alreadyAdded.addAll(set)
        }catch (e: Exception){
            // Nothing stored yet, so no workout is already added
            alreadyAdded = ArrayList()
        }
        // Mark workouts that are already in the added list
        for(a in 0..alreadyAdded.size-1){
            for(b in 0..list.size-1){
                if(list[b].id==alreadyAdded[a].id){
                    list[b].idAdded = true
                }
            }
        }


        layoutManager = LinearLayoutManager(context)
        recyclerview.layoutManager = layoutManager
        // Each item tap appends that workout to localAddedList and vibrates; the list is only
        // written to Paper when finish is pressed.
        adapter = AddExcerciseAdapter(list,dashboardData,context!!,object:AddExcerciseAdapter.ItemListener{
            override fun onItemClickListener(data: WorkoutData) {
                localAddedList.add(data)
                vibratePhone()
            }

        })
        recyclerview.adapter = adapter
    }
    /**
     * Sends the request asynchronously, and Retrofit on Android delivers the callbacks on the main
     * thread, so the views can be updated there directly. onResume always asks for page "1".
     */
    fun getData(product_id: String, user_id: String, min: String, max: String, page: String, levelid: String, focusID: String){
        showProgress()
        val apiService = RetrofitClientInstance.getAPI()
        if (apiService != null) {
            val call = apiService.getDashboardData(product_id,user_id,min,max,page,levelid,focusID)
            if (call != null) {
                call.enqueue(object: Callback<DashboardResponse>{
                    override fun onResponse(
                        call: Call<DashboardResponse>?,
                        response: Response<DashboardResponse>?
                    ) {


                        val value = response?.body()

                        hideProgress()
                        // A body with success true and a non-empty workout list replaces the
                        // results. An empty list hides the RecyclerView and shows nodata. A failed
                        // or missing body shows its message, or the generic retry text when there
                        // is no body.
                        if (response?.body()?.success == true) {
                            if (value != null) {
                                if (value.success) {
                                    if(value.data.workout.size>0){
                                        recyclerview.visibility = View.VISIBLE
                                        nodata.visibility = View.GONE
                                        // searchData now points at the new results, so later
                                        // searches run over the latest response.
                                        searchData = value.data.workout
                                        setAdapter(value.data.workout,value.data)
                                    }
                                    else{
                                        recyclerview.visibility = View.GONE
                                        nodata.visibility = View.VISIBLE
                                    }




                                } else {
                                    singleButtonDialog(value.message,"Ok",{ })
                                }
                            } else {
                                iosAlert(getString(R.string.pleasetryagain),context!!)
                            }
                        } else {
                            if(value!=null)
                                iosAlert(value.message,context!!)
                            else
                                iosAlert(getString(R.string.pleasetryagain),context!!)

                        }
                    }

                    override fun onFailure(call: Call<DashboardResponse>?, t: Throwable?) {
                        // A network failure clears the progress indicator and shows the retry
                        // message; the list keeps its previous contents.
                        hideProgress()
                        iosAlert(getString(R.string.pleasetryagain),context!!)
                    }

                })
            }
        }
    }
    override fun onResume() {
        super.onResume()
        if (isNetworkAvailable()) {
            // Each filter value falls back to the given default when its key has never been
            // stored.
            val product_id=Paper.book().read("productid","")
            val user_id=userData.id
            val time_min=Paper.book().read("mintime","")
            val time_max=Paper.book().read("maxtime","")
            val levelid=Paper.book().read("levelid","")
            val focusid=Paper.book().read("focusid","")
            getData(product_id,user_id,time_min,time_max,"1",levelid,focusid)
        } else {
            iosAlert(getString(R.string.TXT_MSG_NETWORK_ERROR),context!!)
        }
    }
    /**
     * Matches titles containing text, ignoring case in the default locale, so "push" matches "Push
     * Ups". Empty text matches every title and restores the full list. Typing before the first
     * response changes nothing, because adapter is still null then.
     */
    fun filter(text: String) {
        val filterdNames = ArrayList<WorkoutData>()
        for (s in searchData!!) {
            if (s.title!!.toLowerCase(Locale.getDefault()).contains(text.toLowerCase(Locale.getDefault()))) {
                filterdNames.add(s)
            }
        }
        if (adapter != null) {
            adapter!!.updateList(filterdNames)
        }

    }

}
