/*
 * Builds a named workout plan from exercises kept in Paper storage and posts it to the server.
 * onResume reloads the exercise list from the "localaddedexcercises" key into finalList and
 * rebuilds the RecyclerView adapter, whose callback writes changes back to that same key.
 * Long-press drags reorder finalList in place through itemTouchCallback. Both add buttons store
 * finalList under "addedexcercises" before opening AddExcerciseActivity. Save validates the two
 * text fields, then add_program sends the user id, the texts and the ids of finalList in their
 * current order, so the drag order is the order submitted.
 */
package com.syrovel.NewImageFitness.activities

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.adapters.RemoveExcerciseAdapter
import com.syrovel.NewImageFitness.analytics.Event
import com.syrovel.NewImageFitness.apiServices.RetrofitClientInstance
import com.syrovel.NewImageFitness.models.CommonResponse
import com.syrovel.NewImageFitness.models.LoginUserData
import com.syrovel.NewImageFitness.models.WorkoutData

import io.paperdb.Paper

import java.util.ArrayList
import java.util.Collections

import kotlinx.android.synthetic.main.activity_create_plan.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreatePlanActivity : BaseActivity() {
    var excercise_ids: String = ""
    /**
     * Read from the Paper key "userdata" in onCreate; add_program needs it there before any save,
     * because its id is sent with the plan.
     */
    lateinit var userData: LoginUserData
    lateinit var data: ArrayList<WorkoutData>
    /**
     * The list in on-screen order: reloads replace it, the adapter callback swaps in the adapter's
     * list, and drags reorder it; save sends its ids.
     */
    lateinit var finalList: ArrayList<WorkoutData>
    var layoutManager: RecyclerView.LayoutManager? = null
    var adapter: RemoveExcerciseAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_plan)
        data = ArrayList()
        finalList = ArrayList()
        userData = Paper.book().read("userdata")
        changeStatusBarColor("#EF5736")
        setEvents()

    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(0, R.anim.animation_leave)
    }

    fun setEvents() {
        back.setOnClickListener {
            finish()
        }
        save.setOnClickListener {
            // Only the first empty field is reported, name before description, and the network is
            // checked only once both are filled.
            if (edt_name.text.toString().isEmpty()){
                iosAlert("Please enter name of plan",context=this)
            }else if (edt_desc.text.toString().isEmpty()){
                iosAlert("Please enter description of plan",context=this)
            }else{
                if (isNetworkAvailable()){
                    add_program(edt_name.text.toString(),edt_desc.text.toString())
                }else{
                    val message = getString(R.string.TXT_MSG_NETWORK_ERROR)
                    iosAlert(message,context=this)
                }
            }
        }
        create_plan.setOnClickListener {
            // finalList is handed over through Paper rather than the Intent, so it must be written
            // before the new screen starts.
            Paper.book().write("addedexcercises", finalList)
            val intent = Intent(this, AddExcerciseActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.enter, R.anim.exit);
        }
        add_button.setOnClickListener {
            Paper.book().write("addedexcercises", finalList)
            val intent = Intent(this, AddExcerciseActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.enter, R.anim.exit);
        }
    }
    /**
     * The adapter gets finalList, which drags reorder and which is what gets saved.
     */
    fun setAdapter(array: ArrayList<WorkoutData>) {
        layoutManager = LinearLayoutManager(context)
        recyclerview.setLayoutManager(layoutManager)
        adapter = RemoveExcerciseAdapter(array, context!!, object : RemoveExcerciseAdapter.ItemListener {
            // Whenever the adapter reports its list, that list becomes finalList and is persisted,
            // so the next onResume reload shows the same contents.
            override fun onItemClickListener(data: ArrayList<WorkoutData>) {
                finalList = data
                Paper.book().write("localaddedexcercises", data)
                vibratePhone()
            }
        })
        recyclerview.adapter = adapter
        itemTouchHelper.attachToRecyclerView(recyclerview)

    }

    override fun onResume() {
        super.onResume()
        // Any exception while reading falls back to an empty list, which leads to the nodata view
        // below.
        try {
            data = Paper.book().read("localaddedexcercises")
        } catch (e: Exception) {
            data = ArrayList()
        }
        try {
            finalList = Paper.book().read("localaddedexcercises")
        } catch (e: Exception) {
            finalList = ArrayList()
        }
        // data and finalList come from the same key, so checking data's size decides whether
        // finalList is shown.
        if (data.size > 0) {
            nodata.visibility = View.GONE
            setAdapter(finalList)
        } else {
            nodata.visibility = View.VISIBLE
        }
    }
    fun add_program(name: String,desc: String) {
        showProgress()
        val apiService = RetrofitClientInstance.API
        // The ids go out comma-joined in the current finalList order, for example "5,9".
        val call = apiService?.add_paln(userData.id, name, desc, getCommaSeparatedIds(finalList))
        call?.enqueue(object : Callback<CommonResponse> {
            // On a failure the spinner is hidden and the retry message is shown.
            override fun onFailure(call: Call<CommonResponse>?, t: Throwable?) {
                hideProgress()
                iosAlert(getString(R.string.pleasetryagain),context=this@CreatePlanActivity)
            }
            override fun onResponse(call: Call<CommonResponse>?, response: Response<CommonResponse>?) {
                val data = response?.body()
                hideProgress()
                // Success needs both a response and a body whose success flag is true; anything
                // else goes to the error branch.
                if (response != null && response.body()?.success == true) {
                    if (data != null) {
                        if (data.success!!){
                            // The third tracked value is the exercise count as text, for example
                            // "3" for a three-item plan.
                            analyticsManager.track(Event.ADD_WORKOUT_MY_PLANS,"Added Workouts",finalList.size.toString())
                            // Tapping Ok closes the screen only after a successful save.
                            singleButtonDialog(data.message,"Ok", button1Click = {
                                finish()
                            })
                        }else {
                            singleButtonDialog(data.message,"Ok", button1Click = {

                            })
                        }
                    } else {
                        val message = getString(R.string.pleasetryagain)
                        iosAlert(message,context=this@CreatePlanActivity)
                    }
                } else {
                    // A body that exists but is not successful shows its own message; a missing
                    // body shows the generic retry text.
                    if (data != null) {
                        iosAlert(data.message,context=this@CreatePlanActivity)
                    } else {
                        val message = getString(R.string.pleasetryagain)
                        iosAlert(message,context=this@CreatePlanActivity)
                    }
                }
            }
        })
    }
    /**
     * Produces the ids in list order separated by commas, so ids 5 and 9 give "5,9" and an empty
     * list gives an empty string.
     */
    fun getCommaSeparatedIds(workouts: ArrayList<WorkoutData>): String {
        val ids = ArrayList<String?>()
        try {
            for (i in 0..workouts.size - 1) {
                ids.add(workouts[i].id)
            }
        } catch (e: Exception) {
        }
        return ids.joinToString(",")

    }
    /**
     * Must stay declared above itemTouchHelper, because properties initialize top to bottom and
     * the helper is built from this callback.
     */
    private val itemTouchCallback: ItemTouchHelper.Callback = object : ItemTouchHelper.Callback() {
        override fun isLongPressDragEnabled(): Boolean {
            return true
        }

        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {
            // Rows move only vertically; swipe flags of 0 turn swiping off, so onSwiped is not
            // triggered.
            val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
            val swipeFlags = 0
            return makeMovementFlags(dragFlags, swipeFlags)
        }

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            // The positions are reported step by step while the row crosses neighbours; returning
            // true accepts each step so dragging continues.
            onItemMoved(viewHolder.adapterPosition, target.adapterPosition)
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, i: Int) {}
        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            // A non-idle state means a drag has just begun on one of the adapter's rows.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder is RemoveExcerciseAdapter.ViewHolder) {
                onItemSelected(viewHolder)
            }
            super.onSelectedChanged(viewHolder, actionState)
        }

        // Runs when the drag ends, after the helper resets the row's view.
        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            if (viewHolder is RemoveExcerciseAdapter.ViewHolder) {
                onItemReleased(viewHolder)
            }
        }
    }
    // One helper for the list, so rebuilding the adapter on each resume attaches no second one
    private val itemTouchHelper = ItemTouchHelper(itemTouchCallback)

    private fun onItemReleased(myViewHolder: RemoveExcerciseAdapter.ViewHolder) {
        val itemView = myViewHolder.itemView
        itemView?.setBackgroundResource(R.drawable.white_round_bg)
    }

    // Moves the item one step at a time so the others keep their order
    private fun onItemMoved(initialPosition: Int, finalPosition: Int) {
        // Swapping each adjacent pair shifts the rows between the two positions by one: moving
        // index 1 to 3 in [A,B,C,D] gives [A,C,D,B].
        if (initialPosition < finalPosition) {
            for (i in initialPosition until finalPosition) {
                Collections.swap(finalList, i, i + 1)
            }
        } else {
            // Walking downward does the reverse: moving index 3 to 1 in [A,B,C,D] gives [A,D,B,C].
            var i = initialPosition
            while (i >= finalPosition + 1) {
                Collections.swap(finalList, i, i - 1)
                --i
            }
        }
        // Only the move is announced rather than a full refresh, so the dragged row keeps its drag
        // state.
        recyclerview.adapter?.notifyItemMoved(initialPosition, finalPosition)
    }

    fun onItemSelected(myViewHolder: RemoveExcerciseAdapter.ViewHolder) {
        val itemView = myViewHolder.itemView
        itemView?.setBackgroundResource(R.drawable.white_round_bg)
    }
}
