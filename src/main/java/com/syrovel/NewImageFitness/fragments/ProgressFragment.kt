/*
 * Shows the user's progress: a list of completed workouts, plus a workout count, a calorie total
 * and a line chart of calories per workout for a chosen period. When the host activity is created,
 * the fragment wires up the four period tabs, reads the stored user from Paper and starts two
 * Retrofit requests. Each request shows the MainActivity spinner when it starts and hides it in
 * its callbacks. A graph answer either fills the count, total and chart, or zeroes them and clears
 * the chart when the server reports no success. graphType records the last period asked for, so
 * answers for earlier periods are dropped, and the fragment must be hosted by MainActivity because
 * context is cast to it before each request.
 */
package com.syrovel.NewImageFitness.fragments

import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syrovel.NewImageFitness.MainActivity
import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.adapters.CompleteWorkoutAdapter
import com.syrovel.NewImageFitness.analytics.AnalyticsManager
import com.syrovel.NewImageFitness.apiServices.RetrofitClientInstance
import com.syrovel.NewImageFitness.models.CompleteWorkoutResponse
import com.syrovel.NewImageFitness.models.GraphData
import com.syrovel.NewImageFitness.models.GraphReponsePojo
import com.syrovel.NewImageFitness.models.LoginUserData
import com.syrovel.NewImageFitness.models.WorkoutData
import com.github.mikephil.charting.charts.Chart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet

import io.paperdb.Paper

import java.util.ArrayList

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProgressFragment : Fragment() {
    /**
     * Replaced with a new instance each time setAdapter runs, which happens only for a successful,
     * non-empty completed-workouts answer.
     */
    var layoutManager: RecyclerView.LayoutManager? = null
    var adapter: CompleteWorkoutAdapter? = null
    /**
     * Set from Paper in onActivityCreated; both request methods read userData.id, so calling them
     * earlier throws because the property is still uninitialized.
     */
    lateinit var userData: LoginUserData
    /**
     * Created only when the fragment has an activity; in the shown code it is read only by the
     * graph callback for period "4".
     */
    lateinit var analyticsManager: AnalyticsManager
    // the period of the graph asked for last
    var graphType = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_progress, container, false)

    }

    /**
     * Runs after onCreateView, so requireView() inside setEvents already finds the inflated
     * layout.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val displayMetrics = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        val width = displayMetrics.widthPixels

        setEvents()
        // This read must come before the two requests below, since both send userData.id.
        userData = Paper.book().read("userdata")
        getCompleteWorkoutsData()
        // "1" is the code the today tab sends, so the first chart shows the same period as that
        // tab.
        getGraphData("1")
        // Set up after the graph request has only been enqueued; the response arrives in a later
        // callback, and for "4" that callback uses analyticsManager.
        if (getActivity() != null) {
            analyticsManager = AnalyticsManager(requireActivity())
            analyticsManager.setIdentity(userData)
        }
    }

    /**
     * Builds one cubic line data set from the entries, restyles the chart and replaces its data.
     * It looks the chart up again by id for each setting, and all styling is reapplied on every
     * call. The "Income" label is never visible because the legend is turned off at the end.
     */
    fun setGraph(entries: List<Entry>) {
        val linesData: MutableList<ILineDataSet> = ArrayList()
        val calorieData = LineDataSet(entries, "Income")
        calorieData.color = Color.rgb(241, 138, 106)
        calorieData.lineWidth = 1f
        calorieData.valueTextColor = Color.rgb(55, 70, 73)
        calorieData.valueTextSize = 10f
        calorieData.mode = LineDataSet.Mode.CUBIC_BEZIER
        linesData.add(calorieData)
        // PAINT_INFO is the paint for the chart's informational text, such as its no-data message;
        // it is set to black here and again in resetChart.
        val paint: Paint = requireView().findViewById<LineChart>(R.id.mLineGraph).getPaint(Chart.PAINT_INFO)
        paint.color = resources.getColor(R.color.black)
        requireView().findViewById<LineChart>(R.id.mLineGraph).setTouchEnabled(true)
        requireView().findViewById<LineChart>(R.id.mLineGraph).setDragEnabled(true)
        // Dragging stays on while scaling and pinch zoom are off.
        requireView().findViewById<LineChart>(R.id.mLineGraph).setScaleEnabled(false)
        requireView().findViewById<LineChart>(R.id.mLineGraph).setPinchZoom(false)
        requireView().findViewById<LineChart>(R.id.mLineGraph).setDrawGridBackground(false)
        requireView().findViewById<LineChart>(R.id.mLineGraph).setExtraLeftOffset(15f)
        requireView().findViewById<LineChart>(R.id.mLineGraph).setExtraRightOffset(15f)
        requireView().findViewById<LineChart>(R.id.mLineGraph).xAxis.setDrawGridLines(false)
        requireView().findViewById<LineChart>(R.id.mLineGraph).axisLeft.setDrawGridLines(false)
        requireView().findViewById<LineChart>(R.id.mLineGraph).axisRight.setDrawGridLines(false)

        requireView().findViewById<LineChart>(R.id.mLineGraph).axisRight.isEnabled = false
        requireView().findViewById<LineChart>(R.id.mLineGraph).axisLeft.isEnabled = true
        // The x axis is switched on again a few lines below, so it ends up shown at the bottom.
        requireView().findViewById<LineChart>(R.id.mLineGraph).xAxis.isEnabled = false
        val xAxis = requireView().findViewById<LineChart>(R.id.mLineGraph).xAxis
        // A step of 1 matches the whole-number x positions produced by getCalorieEntries.
        xAxis.granularity = 1f
        xAxis.setCenterAxisLabels(true)

        xAxis.isEnabled = true
        xAxis.setDrawGridLines(false)
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        calorieData.circleRadius = 4f
        calorieData.setDrawValues(true)
        calorieData.circleHoleColor = resources.getColor(R.color.orange)
        calorieData.circleColor = resources.getColor(R.color.orange)
        // The gradient fill is applied only on API 18 and above; on older devices the line is
        // drawn without a fill.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            calorieData.setDrawFilled(true)

            // set the gradient of the filled area
            val drawable = ContextCompat.getDrawable(context!!, R.drawable.graph_gradient)
            calorieData.fillDrawable = drawable
        }

        val data = LineData(linesData)
        // Assigning data replaces whatever the chart showed before; animateX draws the line left
        // to right over 2000 ms.
        requireView().findViewById<LineChart>(R.id.mLineGraph).data = data
        requireView().findViewById<LineChart>(R.id.mLineGraph).animateX(2000)
        requireView().findViewById<LineChart>(R.id.mLineGraph).invalidate()
        requireView().findViewById<LineChart>(R.id.mLineGraph).legend.isEnabled = false
        requireView().findViewById<LineChart>(R.id.mLineGraph).description.isEnabled = false
    }

    private val sampleEntries: List<Entry>
        private get() {
            val entries: MutableList<Entry> = ArrayList()

            entries.add(Entry(1f, 98f))
            entries.add(Entry(2f, 98f))
            entries.add(Entry(3f, 98f))
            entries.add(Entry(4f, 158f))
            entries.add(Entry(5f, 158f))
            entries.add(Entry(6f, 158f))
            entries.add(Entry(7f, 158f))
            entries.add(Entry(8f, 158f))

            return entries.subList(0, 8)
        }

    /**
     * Creates a fresh layout manager and adapter for each list, so no state carries over from an
     * earlier adapter.
     */
    fun setAdapter(list: ArrayList<WorkoutData>) {
        layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerview).setLayoutManager(layoutManager)
        adapter = CompleteWorkoutAdapter(list, context!!)
        requireView().findViewById<RecyclerView>(R.id.recyclerview).setAdapter(adapter)
    }

    /**
     * Loads the completed workouts. A non-empty successful list shows the heading and fills the
     * RecyclerView. An empty or unsuccessful answer hides the heading and keeps any earlier
     * adapter. A null body opens a retry dialog.
     */
    fun getCompleteWorkoutsData() {
        (context as MainActivity).showProgress()
        val apiInterface = RetrofitClientInstance.API
        val call = apiInterface?.getCompleteWorkouts(userData.id, "1")
        call?.enqueue(object : Callback<CompleteWorkoutResponse?> {
            override fun onResponse(
                call: Call<CompleteWorkoutResponse?>,
                response: Response<CompleteWorkoutResponse?>?
            ) {
                // Nothing to show once the user has left this screen
                (context as MainActivity? ?: return).hideProgress()
                try {
                    val completeWorkoutResponse = response?.body()
                    (context as MainActivity).hideProgress()
                    if (completeWorkoutResponse != null) {
                        if (completeWorkoutResponse.success) {
                            if(completeWorkoutResponse.data.size>0) {
                                requireView().findViewById<AppCompatTextView>(R.id.label_complete_workouts)
                                    .setVisibility(View.VISIBLE)
                                setAdapter(completeWorkoutResponse.data)
                            }else{
                                requireView().findViewById<AppCompatTextView>(R.id.label_complete_workouts)
                                    .setVisibility(View.GONE)
                            }
                        } else {
                            requireView().findViewById<AppCompatTextView>(R.id.label_complete_workouts)
                                .setVisibility(View.GONE)
                        }
                    } else {
                        (context as MainActivity).singleButtonDialog(
                            getString(R.string.pleasetryagain),
                            "Ok"
                        ) { }
                    }
                } catch (ex: Exception) {
                    (context as MainActivity).hideProgress()
                    // Exceptions from the view lookups, such as requireView() after the view is
                    // destroyed, are caught here and only logged.
                    Log.e("", "" + ex.localizedMessage)
                }
            }

            // A network failure only hides the spinner; unlike a null body, it opens no dialog.
            override fun onFailure(call: Call<CompleteWorkoutResponse?>, t: Throwable) {
                (context as MainActivity? ?: return).hideProgress()
            }
        })
    }

    /**
     * The spinner is shown per call, so switching tabs quickly enqueues overlapping requests; only
     * the answer for the last period asked for is shown, and it hides the spinner.
     */
    fun getGraphData(type: String) {
        // graphType is set before the call is enqueued. If the user taps week ("2") and then month
        // ("3"), the "2" answer finds graphType == "3" and returns. Tapping the same tab twice
        // lets both answers through, and each one redraws.
        graphType = type
        (context as MainActivity).showProgress()
        val apiInterface = RetrofitClientInstance.API
        val call = apiInterface?.getGraphData(userData.id, type)
        call?.enqueue(object : Callback<GraphReponsePojo?> {
            override fun onResponse(
                call: Call<GraphReponsePojo?>,
                response: Response<GraphReponsePojo?>?
            ) {
                // Nothing to show once the user has left this screen, nor for a period that a
                // later tap has replaced (its own answer hides the spinner)
                if (type != graphType) return
                (context as MainActivity? ?: return).hideProgress()
                try {
                    val graphResponse = response?.body()
                    (context as MainActivity).hideProgress()
                    if (graphResponse != null) {
                        if (graphResponse.success) {
                            // The count is the number of items returned for the period, not a
                            // server-side total.
                            requireView().findViewById<AppCompatTextView>(R.id.workout_count)
                                .setText(graphResponse.data.size.toString() + " Workouts")
                            // "4" is the lifetime tab, so only the lifetime count is sent to
                            // analytics.
                            if(type=="4") {
                                analyticsManager.updateWorkout(graphResponse.data.size.toString())
                            }
                            // Each calorie value is converted with toInt before it is added; for
                            // example, values 120 and 80 give "200 Calories burned".
                            var calorieSum = 0
                            for (i in 0 until graphResponse.data.size) {
                                calorieSum += graphResponse.data[i].calorie.toInt()
                            }
                            requireView().findViewById<AppCompatTextView>(R.id.calories_Sum)
                                .setText(calorieSum.toString() + " Calories burned")
                            // The chart plots one point per returned item, in server order.
                            setGraph(getCalorieEntries(graphResponse.data))
                        } else {
                            // An unsuccessful answer clears the chart and writes zero totals, so
                            // figures from an earlier period are not left on screen.
                            resetChart()
                            requireView().findViewById<AppCompatTextView>(R.id.workout_count)
                                .setText( "0 Workouts")
                            requireView().findViewById<AppCompatTextView>(R.id.calories_Sum)
                                .setText( "0 Calories burned")
                        }
                    } else {
                        (context as MainActivity).singleButtonDialog(
                            getString(R.string.pleasetryagain),
                            "Ok"
                        ) { }
                    }
                } catch (ex: Exception) {
                    (context as MainActivity).hideProgress()
                    Log.e("", "" + ex.localizedMessage)
                }
            }

            override fun onFailure(call: Call<GraphReponsePojo?>, t: Throwable) {
                (context as MainActivity? ?: return).hideProgress()
            }
        })
    }

    /**
     * Marks a tab as active with the orange background and white text; unselected restores the
     * white background and dark text.
     */
    fun selected(tv: TextView) {
        tv.setBackgroundDrawable(resources.getDrawable(R.drawable.orange_shadow_bg))
        tv.setTextColor(resources.getColor(R.color.white))
    }

    fun unselected(tv: TextView) {
        tv.setBackgroundDrawable(resources.getDrawable(R.drawable.white_shadow))
        tv.setTextColor(resources.getColor(R.color.lightblack))
    }

    /**
     * Each tab deselects the other three, selects itself and requests its period: today "1", week
     * "2", month "3", lifetime "4". A new period code must be added both here and in any type
     * checks in getGraphData.
     */
    fun setEvents(){
        requireView().findViewById<AppCompatTextView>(R.id.today).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                unselected(requireView().findViewById<AppCompatTextView>(R.id.week))
                unselected(requireView().findViewById<AppCompatTextView>(R.id.month))
                unselected(requireView().findViewById<AppCompatTextView>(R.id.lifetime))
                selected(requireView().findViewById<AppCompatTextView>(R.id.today))
                getGraphData("1")
            }
        })
        requireView().findViewById<AppCompatTextView>(R.id.week).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                unselected(requireView().findViewById<AppCompatTextView>(R.id.today))
                unselected(requireView().findViewById<AppCompatTextView>(R.id.month))
                unselected(requireView().findViewById<AppCompatTextView>(R.id.lifetime))
                selected(requireView().findViewById<AppCompatTextView>(R.id.week))
                getGraphData("2")
            }
        })
        requireView().findViewById<AppCompatTextView>(R.id.month).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                unselected(requireView().findViewById<AppCompatTextView>(R.id.week))
                unselected(requireView().findViewById<AppCompatTextView>(R.id.today))
                unselected(requireView().findViewById<AppCompatTextView>(R.id.lifetime))
                selected(requireView().findViewById<AppCompatTextView>(R.id.month))
                getGraphData("3")
            }
        })
        requireView().findViewById<AppCompatTextView>(R.id.lifetime).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                unselected(requireView().findViewById<AppCompatTextView>(R.id.week))
                unselected(requireView().findViewById<AppCompatTextView>(R.id.month))
                unselected(requireView().findViewById<AppCompatTextView>(R.id.today))
                selected(requireView().findViewById<AppCompatTextView>(R.id.lifetime))
                getGraphData("4")
            }
        })
    }

    /**
     * Turns each item into a point whose x is its index from 0 and whose y is its calorie value;
     * for example, calories 150 and 90 give (0,150) and (1,90). subList(0, list.size) covers the
     * whole list, and an empty list gives no entries.
     */
    fun getCalorieEntries(list: ArrayList<GraphData>): List<Entry> {
        val entries: MutableList<Entry> = java.util.ArrayList()
        for (i in 0 until list.size) {
            entries.add(Entry(i.toFloat(), list[i].calorie.toFloat()))
        }

        return entries.subList(0, list.size)
    }

    /**
     * Resets zoom and drag with fitScreen, empties any existing data, removes the x-axis value
     * formatter and clears the chart so it shows its no-data text. That text is then painted black
     * before the redraw.
     */
    private fun resetChart() {

        requireView().findViewById<LineChart>(R.id.mLineGraph).fitScreen()
        requireView().findViewById<LineChart>(R.id.mLineGraph).getData()?.clearValues()
        val xAxis: XAxis = requireView().findViewById<LineChart>(R.id.mLineGraph).getXAxis()
        xAxis.setValueFormatter(null)
        requireView().findViewById<LineChart>(R.id.mLineGraph).notifyDataSetChanged()
        requireView().findViewById<LineChart>(R.id.mLineGraph).clear()
        val p: Paint = requireView().findViewById<LineChart>(R.id.mLineGraph).getPaint(Chart.PAINT_INFO)
        p.setColor(getResources().getColor(R.color.black))
        requireView().findViewById<LineChart>(R.id.mLineGraph).invalidate()
    }
}
