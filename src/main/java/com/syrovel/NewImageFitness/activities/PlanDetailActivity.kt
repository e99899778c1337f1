/*
 * Shows one workout plan fetched from the server, lets the user edit its name, description and
 * exercise order, and saves it back. finalList is the shared working list: the detail response
 * replaces it, the adapter callback replaces it, onResume appends exercises left under the
 * localaddedexcercises key, and long-press drags reorder it in place. Save sends its ids in their
 * current order along with the edited text, and play turns each entry's media JSON into a video
 * URL for FullVideoActivity. Paper keys carry lists between this screen and the other screens, so
 * each key is emptied or rewritten before another screen opens.
 */
package com.syrovel.NewImageFitness.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.adapters.RemoveExcerciseAdapter
import com.syrovel.NewImageFitness.apiServices.RetrofitClientInstance
import com.syrovel.NewImageFitness.models.CommonResponse
import com.syrovel.NewImageFitness.models.LoginUserData
import com.syrovel.NewImageFitness.models.ProgramDetailResponse
import com.syrovel.NewImageFitness.models.WorkoutData

import io.paperdb.Paper

import java.util.Collections

import kotlinx.android.synthetic.main.activity_plan_detail.*

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PlanDetailActivity : BaseActivity() {

    /**
     * Read from Paper in onCreate, and its id goes with every request, so it must be set before
     * getDetail runs.
     */
    lateinit var userData: LoginUserData
    /**
     * Filled from the intent; a missing extra becomes the text "null", because toString is called
     * on a nullable value.
     */
    var planId: String = ""
    var plan_name: String = ""
    /**
     * Exercises found under localaddedexcercises, read again on every resume.
     */
    lateinit var local_list: ArrayList<WorkoutData>
    /**
     * Working exercise list; its order is what save sends and what play follows.
     */
    lateinit var finalList: ArrayList<WorkoutData>
    /**
     * Never filled; it is written to Paper to empty a key.
     */
    lateinit var empty_list: ArrayList<WorkoutData>
    /**
     * Video URLs rebuilt from finalList on each play tap, one per exercise in the same order.
     */
    lateinit var videos_list: ArrayList<String>
    var adapter: RemoveExcerciseAdapter? = null
    var layoutManager : RecyclerView.LayoutManager? = null
    /**
     * The lists are created before getDetail and setEvents, so the listeners and onResume, which
     * runs right after onCreate, never read an unset lateinit.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plan_detail)
        changeStatusBarColor("#EF5736")
        finalList = ArrayList()
        local_list = ArrayList()
        empty_list = ArrayList()
        videos_list = ArrayList()
        userData = Paper.book().read("userdata")
        planId = intent.getStringExtra("planId").toString()
        plan_name = intent.getStringExtra("planname").toString()
        label.text = plan_name
        getDetail(planId)
        setEvents()
    }

    /**
     * Loads the plan asynchronously, so the callback usually runs after onResume has already shown
     * the empty state. A server error shows the body's message when a body exists and otherwise a
     * generic retry text, while a transport failure only hides the progress.
     */
    fun getDetail(program_id: String){
        showProgress()
        val apiService = RetrofitClientInstance.getAPI()
        val call: Call<ProgramDetailResponse>? = apiService?.getPlanDetail(userData.id, program_id)
        call?.enqueue(object :
            Callback<ProgramDetailResponse> {
            override fun onResponse(call: Call<ProgramDetailResponse>, response: Response<ProgramDetailResponse>?) {
                val detailResponse: ProgramDetailResponse? = response?.body()
                hideProgress()
                if (response != null && response.body()?.success == true){
                    if(detailResponse != null){
                        if (detailResponse.success){
                            edt_name.setText(detailResponse.data.name)
                            edt_desc.setText(detailResponse.data.description)
                            // Replaces the list rather than merging, so anything appended to the
                            // old list before this callback runs is dropped.
                            finalList = detailResponse.data.exercises
                            if (finalList.size > 0){
                                setAdapter(finalList!!)
                                label_excercise.visibility = View.VISIBLE
                                add_button.visibility = View.VISIBLE
                                nodata.visibility = View.GONE
                                play.visibility = View.VISIBLE
                            }else{
                                play.visibility = View.GONE
                                label_excercise.visibility = View.GONE
                                add_button.visibility = View.GONE
                                nodata.visibility = View.VISIBLE
                            }
                        }else{
                            singleButtonDialog(detailResponse.message, "Ok"){
                            }
                        }
                    }else{
                        iosAlert(getString(R.string.pleasetryagain), this@PlanDetailActivity)
                    }
                }else{
                    if (detailResponse != null){
                        iosAlert(detailResponse.message, this@PlanDetailActivity)
                    }else{
                        iosAlert(getString(R.string.pleasetryagain), this@PlanDetailActivity)
                    }
                }
            }
            override fun onFailure(call: Call<ProgramDetailResponse>, t: Throwable) {
                hideProgress()
            }
        })
    }

    /**
     * Builds a new layout manager and adapter on every call. The adapter callback hands back a
     * list that becomes finalList, and the play, label, add and no-data views are toggled by
     * whether that list is empty.
     */
    fun setAdapter(list: ArrayList<WorkoutData>){
        layoutManager = LinearLayoutManager(context)
        recyclerview.layoutManager = layoutManager
        adapter = RemoveExcerciseAdapter(list, context!!, object :
            RemoveExcerciseAdapter.ItemListener {
            override fun onItemClickListener(data: ArrayList<WorkoutData>) {
                finalList = data
                if (finalList.size > 0){
                    play.visibility = View.VISIBLE
                    label_excercise.visibility = View.VISIBLE
                    add_button.visibility = View.VISIBLE
                    nodata.visibility = View.GONE
                }else{
                    play.visibility = View.GONE
                    label_excercise.visibility = View.GONE
                    add_button.visibility = View.GONE
                    nodata.visibility = View.VISIBLE
                }
                vibratePhone()
            }
        })
        recyclerview.adapter = adapter
        itemTouchHelper.attachToRecyclerView(recyclerview)
    }

    fun update_program(name: String, desc: String){
        showProgress()
        val apiService = RetrofitClientInstance.getAPI()
        // Ids are sent in finalList's current order, so a drag reorder is saved as the new plan
        // order.
        val call: Call<CommonResponse>? = apiService?.update_paln(userData.id, name, desc, getCommaSeparatedIds(finalList),planId)
        call?.enqueue(object :
            Callback<CommonResponse> {
            override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>?) {
                val updateResponse: CommonResponse? = response?.body()
                hideProgress()
                if (response != null && response.body()?.success == true){
                    if(updateResponse != null){
                        if (updateResponse.success){
                            // Only a confirmed save closes the screen, and only after the user
                            // dismisses the dialog.
                            singleButtonDialog(updateResponse.message, "Ok"){
                                finish()
                            }
                        }else{
                            singleButtonDialog(updateResponse.message, "Ok"){
                            }
                        }
                    }else{
                        iosAlert(getString(R.string.pleasetryagain), this@PlanDetailActivity)
                    }
                }else{
                    if (updateResponse != null){
                        iosAlert(updateResponse.message, this@PlanDetailActivity)
                    }else{
                        iosAlert(getString(R.string.pleasetryagain), this@PlanDetailActivity)
                    }
                }
            }
            override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                hideProgress()
            }
        })
    }

    /**
     * Collects each exercise id and joins them with commas placed only between items. For example,
     * ids 4, 9 and 12 give "4,9,12".
     */
    fun getCommaSeparatedIds(list: ArrayList<WorkoutData>): String {
        val ids = ArrayList<String>()
        try {
            for (i in 0..list.size - 1) {
                ids.add(list.get(i).id)
            }
        }catch(e: Exception){
        }
        return java.lang.String.join(",",ids)
    }


    fun setEvents(){
        back.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
        save.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Only the length is checked, so text made of spaces passes. The name is checked
                // before the description, so only the first empty field is reported.
                if ("${edt_name.text}".length == 0){
                    iosAlert("Please enter name of plan", this@PlanDetailActivity)
                }else if ("${edt_desc.text}".length == 0){
                    iosAlert("Please enter description of plan", this@PlanDetailActivity)
                }else{
                    if (isNetworkAvailable()) {
                        update_program("${edt_name.text}", "${edt_desc.text}")
                    }else{
                        iosAlert(getString(R.string.TXT_MSG_NETWORK_ERROR),this@PlanDetailActivity)
                    }
                }
            }
        })

        add_button.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Emptying this key first means that when this screen resumes, only what the next
                // screen writes there is appended. The current list is stored under
                // addedexcercises before the picker starts.
                Paper.book().write("localaddedexcercises", empty_list)
                Paper.book().write("addedexcercises", finalList)
                val intent = Intent(this@PlanDetailActivity, AddExcerciseActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.enter, R.anim.exit)
            }
        })

        create_plan.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Same steps as add_button, so both buttons open the picker with the same stored
                // lists.
                Paper.book().write("localaddedexcercises", empty_list)
                Paper.book().write("addedexcercises", finalList)
                val intent = Intent(this@PlanDetailActivity, AddExcerciseActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.enter, R.anim.exit)
            }
        })

        play.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Clears the pending-additions key so a return from the player appends nothing.
                Paper.book().write("localaddedexcercises", empty_list)
                videos_list.clear()
                if (finalList.size > 0){
                    for (i in 0..finalList.size - 1){
                        // decodeVideo returns an empty string on bad JSON, so an entry is still
                        // added and the positions stay aligned with finalList.
                        videos_list.add(decodeVideo(finalList.get(i).media!!))
                    }
                }
                // The whole URL list goes through Paper rather than the intent.
                Paper.book().write("playallvideos", videos_list)
                val intent = Intent(this@PlanDetailActivity, FullVideoActivity::class.java)
                startActivity(intent)
            }
        })
    }

    /**
     * Runs after onCreate and after returning from any screen opened here.
     */
    override fun onResume() {
        super.onResume()
        // Append exercises picked in AddExcerciseActivity to the current plan
        try {
            local_list = Paper.book().read<ArrayList<WorkoutData>>("localaddedexcercises")
        }catch (e: Exception){
            local_list = ArrayList()
        }
        // Picked items are appended after the existing ones. The key is emptied once they are
        // taken, so a later resume does not append them again.
        for (i in 0..local_list.size - 1){
            finalList.add(local_list.get(i))
        }
        Paper.book().write("localaddedexcercises", empty_list)
        if (finalList.size > 0){
            // A new adapter is built on every resume, even when nothing was appended, so the rows
            // always reflect finalList as it now stands.
            setAdapter(finalList)
            play.visibility = View.VISIBLE
            label_excercise.visibility = View.VISIBLE
            add_button.visibility = View.VISIBLE
            nodata.visibility = View.GONE
        }else{
            play.visibility = View.GONE
            label_excercise.visibility = View.GONE
            add_button.visibility = View.GONE
            nodata.visibility = View.VISIBLE
        }
    }

    /**
     * Turns one exercise's media string into a URL; any JSONException is logged and yields an
     * empty string.
     */
    fun decodeVideo(str: String): String {
        try {
            // Every backslash is stripped first, so escaped quotes such as \" become plain quotes
            // and the text parses as an object holding a "media" array.
            val jsonObject = JSONObject(str.replace("\\",""))

            // Only the first media entry is read, and later entries are ignored. An empty array
            // throws JSONException and yields an empty string.
            val mediaObject:JSONObject  = jsonObject.getJSONArray("media").getJSONObject(0)
            return mediaObject.getString("uploadedUrl")
        } catch (e: JSONException) {
            Log.d("Error", e.toString());
            return ""
        }
    }

    // Long-press drag to reorder exercises vertically; swiping is disabled
    private val itemTouchCallback: ItemTouchHelper.Callback = object : ItemTouchHelper.Callback() {
        // Drag starts on long press, so no drag handle is needed.
        override fun isLongPressDragEnabled(): Boolean {
            return true
        }

        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {
            // Only vertical drags are allowed, and the swipe flags are 0, so onSwiped is never
            // triggered.
            val dragFlags =
                ItemTouchHelper.UP or ItemTouchHelper.DOWN
            return makeMovementFlags(dragFlags, 0)
        }

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            // Returning true accepts every move, so the row follows the finger step by step and
            // onItemMoved runs once per step.
            onItemMoved(viewHolder.adapterPosition, target.adapterPosition)
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

        // Any non-idle state, meaning a drag has started, styles the picked row. Only this
        // adapter's ViewHolder type is handled.
        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder is RemoveExcerciseAdapter.ViewHolder) {
                onItemSelected(viewHolder)
            }
            super.onSelectedChanged(viewHolder, actionState)
        }

        // Called when the drag ends, after the library resets the row, so the release styling is
        // applied last.
        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            if (viewHolder is RemoveExcerciseAdapter.ViewHolder) {
                onItemReleased(viewHolder)
            }
        }
    }
    // One helper for the list, so rebuilding the adapter on each resume attaches no second one
    private val itemTouchHelper = ItemTouchHelper(itemTouchCallback)

    /**
     * Moves the item one slot at a time with swaps, so the rows between the two positions shift by
     * one. For a move from 1 to 3, the swaps are (1,2) then (2,3): the item lands at 3, and the
     * items at 2 and 3 end at 1 and 2. A move from 3 to 1 swaps (3,2) then (2,1).
     */
    private fun onItemMoved(fromPos: Int, toPos: Int) {
        if (fromPos < toPos) {
            for (i in fromPos until toPos) {
                Collections.swap(finalList, i, i + 1)
            }
        } else {
            for (i in fromPos downTo toPos + 1) {
                Collections.swap(finalList, i, i - 1)
            }
        }
        // Tells the adapter about the move after finalList has already been reordered.
        recyclerview.adapter?.notifyItemMoved(fromPos, toPos)
    }

    /**
     * Sets the background when a drag starts.
     */
    fun onItemSelected(myViewHolder: RemoveExcerciseAdapter.ViewHolder) {
        myViewHolder.itemView?.setBackgroundResource(R.drawable.white_round_bg)
    }

    /**
     * Sets the same background on drop that onItemSelected set on pickup.
     */
    private fun onItemReleased(myViewHolder: RemoveExcerciseAdapter.ViewHolder) {
        myViewHolder.itemView?.setBackgroundResource(R.drawable.white_round_bg)
    }
}
