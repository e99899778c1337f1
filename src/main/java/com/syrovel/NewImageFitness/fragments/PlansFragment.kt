/*
 * Shows the signed-in user's workout plans fetched from a remote API, and deletes a plan when one
 * of its list rows reports a click. onActivityCreated loads the stored user and wires two buttons
 * that open CreatePlanActivity. onResume then calls getPlans, which either fills the RecyclerView
 * through setAdapter or shows the nodata view. A row click runs removePlan, which removes that row
 * and fetches the list again once the server confirms. The callbacks cast context to MainActivity,
 * so the fragment expects that host, and they return early when context is null after the fragment
 * is detached.
 */
package com.syrovel.NewImageFitness.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syrovel.NewImageFitness.MainActivity
import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.activities.CreatePlanActivity
import com.syrovel.NewImageFitness.adapters.PlansAdapter
import com.syrovel.NewImageFitness.apiServices.RetrofitClientInstance
import com.syrovel.NewImageFitness.models.CommonResponse
import com.syrovel.NewImageFitness.models.LoginUserData
import com.syrovel.NewImageFitness.models.ProgramData
import com.syrovel.NewImageFitness.models.ProgramsRespons
import com.syrovel.NewImageFitness.models.WorkoutData

import io.paperdb.Paper

import kotlinx.android.synthetic.main.fragment_favourite.view.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PlansFragment : Fragment() {
    /**
     * Set in onActivityCreated and read by getPlans and removePlan for the user id, so it must be
     * assigned before onResume triggers the first fetch.
     */
    lateinit var userData: LoginUserData

    /**
     * Written to the "localaddedexcercises" Paper key before CreatePlanActivity opens, so that
     * screen starts with no stored exercises.
     */
    lateinit var empty_list: ArrayList<WorkoutData>
    var layoutManager: RecyclerView.LayoutManager? = null
    var adapter: PlansAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The fragment_favourite layout supplies the create_plan, add, recyclerview and nodata
        // views used below.
        return inflater.inflate(R.layout.fragment_favourite, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        empty_list = ArrayList()
        // Requires a LoginUserData already stored under "userdata", because casting a missing
        // value to this non-null type throws.
        userData = Paper.book().read("userdata") as LoginUserData

        setEvents()
    }

    fun setEvents() {
        requireView().create_plan.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                // Overwrites the stored exercise list with empty_list. This class only ever sets
                // empty_list to a new empty list.
                Paper.book().write("localaddedexcercises", empty_list)
                var intent = Intent(context, CreatePlanActivity::class.java)
                startActivity(intent)
                (context as Activity).overridePendingTransition(R.anim.enter, R.anim.exit)
            }
        })

        // The add button does the same as create_plan: it clears the stored exercises and opens
        // the same screen with the same transition.
        requireView().add.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                Paper.book().write("localaddedexcercises", empty_list)
                var intent = Intent(context, CreatePlanActivity::class.java)
                startActivity(intent)
                (context as Activity).overridePendingTransition(R.anim.enter, R.anim.exit)
            }
        })
    }

    fun setAdapter(list:ArrayList<ProgramData>) {
        // Each call builds a new layout manager and adapter and replaces the old ones, so every
        // non-empty fetch rebuilds the list from scratch.
        layoutManager = LinearLayoutManager(context)
        requireView().recyclerview.layoutManager = layoutManager
        adapter = PlansAdapter(list, context!!, object : PlansAdapter.ItemListener {
            override fun onItemClickListener(data: ProgramData, pos: Int) {
                // A click on a row deletes that plan; pos is passed on so removePlan can take out
                // the matching row locally before fetching again.
                removePlan(data.id,pos)
            }
        })
        requireView().recyclerview.adapter = adapter
    }

    /**
     * isLoaderShow decides whether the host's progress indicator is shown and then hidden around
     * this request.
     */
    fun getPlans(isLoaderShow:Boolean) {
        if(isLoaderShow){
            (context as MainActivity).showProgress()
        }
        var api = RetrofitClientInstance.getAPI()
        // If getAPI returns null, the safe calls skip the request entirely.
        api?.getPlans(userData.id)?.enqueue(object :Callback<ProgramsRespons>{
            override fun onFailure(call: Call<ProgramsRespons>, t: Throwable) {
                if (context == null) return // the user has left this screen
                if(isLoaderShow){
                    (context as MainActivity).hideProgress()
                }
            }

            override fun onResponse(
                call: Call<ProgramsRespons>,
                response: Response<ProgramsRespons>?
            ) {
                // The body is read before the detach check, and both branches below use it.
                var data = response?.body()
                if (context == null) return // the user has left this screen

                if (isLoaderShow) {
                    (context as MainActivity).hideProgress()
                }

                // A successful body with plans shows the list, and a successful body with an empty
                // list shows nodata. For example, a body of {success:false} goes to the else
                // branch, where data is non-null, so nodata is shown. A response with no body
                // leads to the "please try again" alert.
                if (response != null && response.body()?.success == true) {


                    if (data != null) {
                        if (data.success) {
                            if(data.data.size > 0){
                                requireView().recyclerview.visibility = View.VISIBLE
                                requireView().nodata.visibility = View.GONE
                                setAdapter(data.data)
                            }
                            else{
                                requireView().recyclerview.visibility = View.GONE
                                requireView().nodata.visibility = View.VISIBLE
                            }

                        }
                        else{
                            requireView().recyclerview.visibility = View.GONE
                            requireView().nodata.visibility = View.VISIBLE
                        }
                    } else {
                        (context as MainActivity).iosAlert(getString(R.string.pleasetryagain), context!!)

                    }
                } else {
                    if (data != null) {
                        requireView().recyclerview.visibility = View.GONE
                        requireView().nodata.visibility = View.VISIBLE
                    }
                    else{
                        (context as MainActivity).iosAlert(getString(R.string.pleasetryagain), context!!)

                    }
                }
            }

        })



    }

    override fun onResume() {
        super.onResume()
        // The list is fetched on every resume, so a plan made in CreatePlanActivity appears on
        // return.
        getPlans(true)
    }

    /**
     * position is the row index captured when the row was clicked; it is used only after the
     * server reports success.
     */
    fun removePlan(program_id:String,position: Int){
        (context as MainActivity).showProgress()
        val api = RetrofitClientInstance.getAPI()
        api?.remove_plan(userData.id,program_id)?.enqueue(object: Callback<CommonResponse>{
            override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                (context as MainActivity? ?: return).hideProgress()
            }

            override fun onResponse(
                call: Call<CommonResponse>,
                response: Response<CommonResponse>?
            ) {
                // Nothing to show once the user has left this screen
                (context as MainActivity? ?: return).hideProgress()

                // Catches exceptions thrown while building the dialogs, for example from getString
                // after the fragment is detached.
                try {
                    var data = response?.body()
                    (context as MainActivity).hideProgress()

                    if(data != null ){

                        if(data.success){

                            (context as MainActivity).singleButtonDialog(data.message,"Ok"){
                                // The row is removed right away, and then the whole list is
                                // fetched again with the loader shown.
                                adapter?.remove(position)
                                getPlans(true)

                            }

                        } else{
                            (context as MainActivity).singleButtonDialog(data.message,"Ok"){
                            }

                        }
                    }
                    else{
                        (context as MainActivity).singleButtonDialog(getString(R.string.pleasetryagain),"Ok"){

                        }
                    }

                }
                catch (e: Exception) {
                    (context as MainActivity).hideProgress()
                    // Only logs the message, with an empty tag; the user is not told about the
                    // error.
                    Log.e("", "" + e.localizedMessage)
                }
            }

        })


    }
}
