/*
 * Shows a filter screen for products, levels, focus areas and a duration range, and saves the
 * chosen values to Paper storage for the screen that opened it. In onCreate the saved choices are
 * read first, then the filter options are loaded from the cached "filterdata" entry or, failing
 * that, from the server. Either loader fills the reset defaults and builds three Flexbox lists and
 * the range seekbar. List taps and seekbar moves change fields in memory, except that level and
 * focus taps also write their lists to storage at once. Apply, Reset and the close button then
 * write these fields under the same storage keys that onCreate read.
 */
package com.syrovel.NewImageFitness.activities

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.adapters.FilterFocusAdapter
import com.syrovel.NewImageFitness.adapters.FilterLevelAdapter
import com.syrovel.NewImageFitness.adapters.FilterProductsAdapter
import com.syrovel.NewImageFitness.apiServices.RetrofitClientInstance
import com.syrovel.NewImageFitness.models.FilterResponse
import com.syrovel.NewImageFitness.models.FocusData
import com.syrovel.NewImageFitness.models.LevelData
import com.syrovel.NewImageFitness.models.LoginUserData
import com.syrovel.NewImageFitness.models.ProductData
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import io.paperdb.Paper
import java.util.ArrayList
import kotlinx.android.synthetic.main.activity_filter.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Keeps three sets of choices: the working one (product_id, level_list, focus_list, min, max), the
 * defaults Reset returns to (reset_*), and the level and focus lists read at start (old_*), which
 * closing without Apply writes back.
 */
class FilterActivity : BaseActivity() {

    var productAdapter: FilterProductsAdapter? = null
    var levelAdapter: FilterLevelAdapter? = null
    var focusAdapter: FilterFocusAdapter? = null
    /**
     * Set on every Apply tap, even when the check fails. The close button then stores the working
     * level and focus lists instead of the old ones.
     */
    var isApply = false
    /**
     * Assigned from the cache in onCreate or after a successful server reply; product_name checks
     * isInitialized before reading it.
     */
    lateinit var filterResponse: FilterResponse

    /**
     * Read from "productid" at start and changed by taps in the product list; stays in memory
     * until Apply or Reset stores it.
     */
    var product_id: String = ""
    /**
     * Level items whose isSelect flags mark the current choice. The level adapter's listener
     * replaces the whole list on each tap.
     */
    lateinit var level_list: ArrayList<LevelData>
    lateinit var focus_list: ArrayList<FocusData>
    /**
     * Duration bounds as strings of the seekbar's whole-number values, which getDurationString
     * formats as seconds.
     */
    var min: String = ""
    var max: String = ""
    // title of the product whose id is the selected product_id
    var product_name: String = ""
        get() {
            // "" until filterResponse is loaded, or when no product has product_id. The setter
            // stores a value that this getter never reads.
            return if (!::filterResponse.isInitialized) "" else filterResponse.data.products.firstOrNull {
                it.id == product_id
            }?.title ?: ""
        }
        set(value) {
            field = value
        }
    /**
     * Filled by getFilterDataFromLocal or getFilterData: the first product's id, lists with only
     * their first item selected, and the full duration range.
     */
    var reset_product_id: String = ""
    lateinit var reset_level_list: ArrayList<LevelData>
    lateinit var reset_focus_list: ArrayList<FocusData>
    var reset_min: String = ""
    var reset_max: String = ""
  lateinit var userData : LoginUserData
     /**
      * Read again from the same keys as level_list and focus_list. The close button writes these
      * back when Apply was never tapped, which undoes the immediate writes made by list taps.
      */
     lateinit var old_focus_list: ArrayList<FocusData>
     lateinit var old_level_list: ArrayList<LevelData>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter)
        // The id in this entry makes the overlay flag key belong to one user.
        userData = Paper.book().read("userdata")

        changeStatusBarColor("#EF5736")

        // Defaults to true, so the help overlay shows until the user stores false.
        val isdraw = Paper.book().read("isshowfilteroverlay" + userData.id, true)
        if (isdraw) {
            overlay.visibility = View.VISIBLE
            clCheckbox.visibility = View.VISIBLE
        } else {
            overlay.visibility = View.GONE
            clCheckbox.visibility = View.GONE
        }



        // Saved choices are read before any filter data loads, so product_id is already set when
        // setProductAdapter hands it to the product adapter.
        product_id = Paper.book().read("productid", "")
        // Any exception while reading the stored level lists leaves both lists empty.
        try {
            level_list = Paper.book().read("levelidlist")
            old_level_list = Paper.book().read("levelidlist")
        } catch (e: Exception) {
            level_list = ArrayList()
            old_level_list = ArrayList()
        }
        try {
            focus_list = Paper.book().read("focusidlist")
            old_focus_list = Paper.book().read("focusidlist")
        } catch (e: Exception) {
            focus_list = ArrayList()
            old_focus_list= ArrayList()
        }
        // The reset lists have to exist before either loader below appends to them.
        reset_level_list = ArrayList()
        reset_focus_list = ArrayList()
        // If the cached data is missing or its setup throws (for example with no products), the
        // screen falls back to the asynchronous server request. In that case seekbar setup
        // finishes after onCreate returns.
        try {
            filterResponse = Paper.book().read("filterdata")
            getFilterDataFromLocal(filterResponse)
        } catch (e: Exception) {
            getFilterData()
        }
        setEvents()

        // Toggles the checkbox once at start. The overlay and checkbox handlers later store this
        // selected state as the per-user flag.
        aivCheck.isSelected = !aivCheck.isSelected

        // Both seekbar listeners format the thumbs and store min and max the same way, so the
        // labels follow the thumbs and Apply saves the last reported pair. For example, values 90
        // and 600 show "01min 30secs" and "10min".
        seekbar.setOnRangeSeekbarFinalValueListener { minValue, maxValue ->
            Log.e("CRS=>", minValue.toString() + " : " + maxValue.toString())
            val mintime = getDurationString(minValue.toString().toInt())
            val maxtime = getDurationString(maxValue.toString().toInt())

            val_min.text = mintime
            val_max.text = maxtime
            min = minValue.toString()
            max = maxValue.toString()


        }
        seekbar.setOnRangeSeekbarChangeListener { minValue, maxValue ->
            Log.e("CRS=>", minValue.toString() + " : " + maxValue.toString())


            val mintime = getDurationString(minValue.toString().toInt())
            val maxtime = getDurationString(maxValue.toString().toInt())

            val_min.text =mintime
            val_max.text = maxtime
            min = minValue.toString()
            max = maxValue.toString()


        }


    }


    /**
     * Requests the filters for the current user. On success the reply is cached under "filterdata"
     * so later opens take the local path, and then the same setup as getFilterDataFromLocal runs.
     */
    fun getFilterData() {
        //getting filter data
        showProgress()
        val apiInterface = RetrofitClientInstance.API
        apiInterface?.getFilters(userData.id)?.enqueue(object : Callback<FilterResponse> {
            override fun onFailure(call: Call<FilterResponse>?, t: Throwable?) {
                hideProgress()
                iosAlert(getString(R.string.pleasetryagain), this@FilterActivity)
            }

            override fun onResponse(
                call: Call<FilterResponse>?,
                response: Response<FilterResponse>?
            ) {
                hideProgress()
                try {
                    val res = response?.body()
                    hideProgress()
                    if (res != null) {
                        if (res.success) {
                            // The reply is cached before setup, so a failure further down still
                            // leaves the data for the next open.
                            Paper.book().write("filterdata", res)
                            filterResponse = res
                            // An empty product list throws here, and the catch below only logs, so
                            // none of the lists are built.
                            reset_product_id = res.data.products[0].id
                            // Marks only the first level as selected on the same objects given to
                            // the level adapter, and keeps references to them as the reset list.
                            // For example, three levels become true, false, false.
                            for (i in 0..res.data.level.size - 1) {
                                if (i == 0) {
                                    res.data.level[i].isSelect = true
                                    reset_level_list.add(res.data.level[i])
                                } else {
                                    res.data.level[i].isSelect = false
                                    reset_level_list.add(res.data.level[i])
                                }
                            }
                            for (i in 0..res.data.focus.size - 1) {
                                if (i == 0) {
                                    res.data.focus[i].isSelect = true
                                    reset_focus_list.add(res.data.focus[i])
                                } else {
                                    res.data.focus[i].isSelect = false
                                    reset_focus_list.add(res.data.focus[i])
                                }
                            }
                            reset_min = res.data.duration.min
                            reset_max = res.data.duration.max
                            //setting product adapter
                            setProductAdapter(res.data.products)
                            setLevelAdapter(res.data.level)
                            setFocusAdapter(res.data.focus)
                            // The range is applied before the start thumbs are placed, and apply
                            // runs again once they are set.
                            seekbar.setMinValue(res.data.duration.min.toFloat())
                            seekbar.setMaxValue(res.data.duration.max.toFloat())

                            seekbar.apply()

                            // A stored "mintime" of "" means nothing was saved, so the thumb
                            // starts at the range minimum. Otherwise the saved value is restored
                            // and also kept as min.
                            if (Paper.book().read<String>("mintime", "").equals("")) {
                                seekbar.setMinStartValue(res.data.duration.min.toFloat())
                                val_min.text = getDurationString(res.data.duration.min.toInt())
                                min = res.data.duration.min
                            } else {
                                seekbar.setMinStartValue(
                                    Paper.book().read<String>("mintime", "").toFloat()
                                )
                                val_min.text =
                                    getDurationString(
                                        Paper.book().read<String>("mintime", "").toInt()
                                    )
                                min = Paper.book().read("mintime", "")
                            }
                            if (Paper.book().read<String>("maxtime", "").equals("")) {
                                seekbar.setMaxStartValue(res.data.duration.max.toFloat())
                                val_max.text = getDurationString(res.data.duration.max.toInt())
                                max = res.data.duration.max
                            } else {
                                seekbar.setMaxStartValue(
                                    Paper.book().read<String>("maxtime", "").toFloat()
                                )
                                val_max.text =
                                    getDurationString(
                                        Paper.book().read<String>("maxtime", "").toInt()
                                    )
                                max = Paper.book().read("maxtime", "")
                            }
                            seekbar.apply()
                        } else {
                            // The server's own message is shown when success is false.
                            singleButtonDialog(res.message, "Ok") {

                            }
                        }
                    } else {
                        singleButtonDialog(getString(R.string.pleasetryagain), "Ok") {

                        }
                    }
                } catch (e: Exception) {
                    hideProgress()
                    Log.e("", "" + e.localizedMessage)
                }
            }

        })
    }

    /**
     * Lays the products out as chips in wrapping rows and passes product_id so the adapter knows
     * the saved product. Taps change product_id only in memory. If context is null the adapter is
     * null and the list stays empty.
     */
    fun setProductAdapter(list: java.util.ArrayList<ProductData>) {
        val layoutManager = FlexboxLayoutManager(this)
        layoutManager.flexDirection = FlexDirection.ROW
        layoutManager.justifyContent = JustifyContent.FLEX_START
        products_recyclerview.layoutManager = layoutManager
        productAdapter = if (context != null) FilterProductsAdapter(
            list,
            context!!,
            product_id,
            object : FilterProductsAdapter.ItemListener {
                override fun onItemClickListener(selectedItem: ProductData) {
                    product_id = selectedItem.id
                    analyticsManager.updateProduct(selectedItem.title)

                }

            }) else null
        products_recyclerview!!.adapter = productAdapter
    }

    /**
     * Unlike the product list, each tap writes the list the adapter reports to "levelidlist" at
     * once. This is why the close button must restore old_level_list when Apply was never tapped.
     */
    fun setLevelAdapter(list: java.util.ArrayList<LevelData>) {
        val layoutManager = FlexboxLayoutManager(this)
        layoutManager.flexDirection = FlexDirection.ROW
        layoutManager.justifyContent = JustifyContent.FLEX_START
        level_recyclerview.layoutManager = layoutManager
        levelAdapter = if (context != null) FilterLevelAdapter(list,
            context!!,
            "0",
            object : FilterLevelAdapter.ItemListener {
                override fun onItemClickListener(list: java.util.ArrayList<LevelData>) {
                    level_list = list
                    Paper.book().write("levelidlist", level_list)
                }

            }) else null
        level_recyclerview!!.adapter = levelAdapter
    }

    /**
     * Same layout and immediate "focusidlist" writes as the level list, applied to focus items.
     */
    fun setFocusAdapter(list: ArrayList<FocusData>) {
        val layoutManager = FlexboxLayoutManager(this)
        layoutManager.flexDirection = FlexDirection.ROW
        layoutManager.justifyContent = JustifyContent.FLEX_START
        focus_recyclerview.layoutManager = layoutManager
        focusAdapter = if (context != null) FilterFocusAdapter(list,
            context!!,
            "0",
            object : FilterFocusAdapter.ItemListener {
                override fun onItemClickListener(list: java.util.ArrayList<FocusData>) {
                    focus_list = list
                    Paper.book().write("focusidlist", focus_list)
                }

            }) else null
        focus_recyclerview!!.adapter = focusAdapter
    }

    fun setEvents() {
        // If all checks pass, the working choice is stored under the keys onCreate reads, and the
        // screen returns RESULT_OK with its incoming intent.
        tv_apply.setOnClickListener {
            isApply = true
            // Apply needs one of the loaded products and at least one selected level and one
            // selected focus. An empty joined id string counts as nothing selected.
            if (product_name == "") {
                singleButtonDialog(
                    "Please select atleast one filter from each category",
                    "Ok"
                ) {

                }
            } else if (getCommaSeparatedLevelIds(level_list) == "") {
                singleButtonDialog(
                    "Please select atleast one filter from each category",
                    "Ok"
                ) {

                }
            } else if (getCommaSeparatedFocusIds(focus_list) == "") {
                singleButtonDialog(
                    "Please select atleast one filter from each category",
                    "Ok"
                ) {

                }
            } else {
                Paper.book().write("mintime", min)
                Paper.book().write("maxtime", max)
                Paper.book().write("productid", product_id)
                // "levelid" and "focusid" hold the joined ids of the selected items, for example
                // "2,5".
                Paper.book().write("levelid", getCommaSeparatedLevelIds(level_list))
                Paper.book().write("focusid", getCommaSeparatedFocusIds(focus_list))
                // The getter looks product_id up in filterResponse, which the check above found.
                Paper.book().write("productname", product_name)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
        tv_reset.setOnClickListener {
            // The reset values are written to storage at once, so they persist even if the screen
            // is then closed without Apply. Before a successful load there is nothing to reset to.
            if (reset_min == "") return@setOnClickListener
            product_id = reset_product_id
            level_list = reset_level_list
            focus_list = reset_focus_list
            Paper.book().write("mintime", reset_min)
            Paper.book().write("maxtime", reset_max)
            // product_id was just set to reset_product_id, so this stores the first product's
            // id and title.
            Paper.book().write("productid", product_id)
            Paper.book().write("productname", product_name)
            seekbar.setMinStartValue(reset_min.toFloat())
            seekbar.setMaxStartValue(reset_max.toFloat())
            seekbar.apply()
            Paper.book().write("levelid", getCommaSeparatedLevelIds(reset_level_list))
            Paper.book().write("focusid", getCommaSeparatedFocusIds(reset_focus_list))

            Paper.book().write("levelidlist", reset_level_list)
            Paper.book().write("focusidlist", reset_focus_list)
            // The adapters are refreshed after storage is written. The product adapter also
            // receives the default id, because it was built with the previous product_id.
            productAdapter?.update()
            productAdapter?.updateProductId(reset_product_id)
            levelAdapter?.update()
            focusAdapter?.update()
        }
        // After any Apply tap the working level and focus lists are stored; otherwise the lists
        // read at start are. Product and duration are not written here, so they keep their last
        // stored values.
        cross.setOnClickListener {
            if (isApply){
                Paper.book().write("levelid", getCommaSeparatedLevelIds(level_list))
                Paper.book().write("focusid", getCommaSeparatedFocusIds(focus_list))

                Paper.book().write("levelidlist", level_list)
                Paper.book().write("focusidlist", focus_list)

            }else{
                Paper.book().write("levelid", getCommaSeparatedLevelIds(old_level_list))
                Paper.book().write("focusid", getCommaSeparatedFocusIds(old_focus_list))

                Paper.book().write("levelidlist", old_level_list)
                Paper.book().write("focusidlist", old_focus_list)
            }
            // Leaves through onBackPressed, which plays the slide-down exit animation.
            onBackPressed()
        }

        // The tick and its label toggle the same state and store it under the per-user key, so the
        // next open shows or hides the overlay to match.
        aivCheck.setOnClickListener {
            aivCheck.isSelected = !aivCheck.isSelected
            print("aivCheck.isSelected =" + aivCheck.isSelected)
            if (aivCheck.isSelected) {
                Paper.book().write("isshowfilteroverlay" + userData.id, true)
            }
            else
            {
                Paper.book().write("isshowfilteroverlay" + userData.id, false)
            }

        }

        atvCheckText.setOnClickListener {
            aivCheck.isSelected = !aivCheck.isSelected
            if (aivCheck.isSelected) {
                Paper.book().write("isshowfilteroverlay" + userData.id, true)
            }
            else
            {
                Paper.book().write("isshowfilteroverlay" + userData.id, false)
            }
        }
        // Stores the current tick state once more, then hides the overlay and checkbox for the
        // rest of this visit.
        overlay.setOnClickListener {

            if (!aivCheck.isSelected)
            {
                Paper.book().write("isshowfilteroverlay" + userData?.id, false)
            }else
            {
                Paper.book().write("isshowfilteroverlay" + userData?.id, true)
            }

            overlay.visibility = View.GONE
            clCheckbox.visibility = View.GONE
        }
    }

    /**
     * Joins the ids of selected items in list order; for example, ids 1, 2 and 3 with 1 and 3
     * selected give "1,3". An empty list or no selection gives "", which Apply treats as no
     * choice. An exception during the loop is swallowed, and the ids gathered so far are joined.
     */
    fun getCommaSeparatedLevelIds(list: ArrayList<LevelData>): String {
        val stringList = ArrayList<String>()
        try {
            for (i in 0..list.size - 1) {
                if (list[i].isSelect) {
                    stringList.add(list[i].id)
                }
            }
        } catch (e: Exception) {

        }
        return java.lang.String.join(",", stringList)
    }

    /**
     * Same joining rule as for levels, applied to focus items.
     */
    fun getCommaSeparatedFocusIds(list: ArrayList<FocusData>): String {
        val stringList = ArrayList<String>()
        try {
            for (i in 0..list.size - 1) {
                if (list[i].isSelect) {
                    stringList.add(list[i].id)
                }
            }
        } catch (e: Exception) {

        }
        return java.lang.String.join(",", stringList)
    }

    /**
     * Runs on cached data the same setup as the success branch of getFilterData. It runs
     * synchronously inside the try in onCreate, so any exception thrown here sends onCreate to
     * getFilterData.
     */
    fun getFilterDataFromLocal(filters: FilterResponse) {
        reset_product_id = filters.data.products[0].id
        for (i in 0..filters.data.level.size - 1) {
            if (i == 0) {
                filters.data.level[i].isSelect = true
                reset_level_list.add(filters.data.level[i])
            } else {
                filters.data.level[i].isSelect = false
                reset_level_list.add(filters.data.level[i])
            }
        }
        for (i in 0..filters.data.focus.size - 1) {
            if (i == 0) {
                filters.data.focus[i].isSelect = true
                reset_focus_list.add(filters.data.focus[i])
            } else {
                filters.data.focus[i].isSelect = false
                reset_focus_list.add(filters.data.focus[i])
            }
        }
        reset_min = filters.data.duration.min
        reset_max = filters.data.duration.max
        //setting product adapter
        setProductAdapter(filters.data.products)
        setLevelAdapter(filters.data.level)
        setFocusAdapter(filters.data.focus)
        seekbar.setMinValue(filters.data.duration.min.toFloat())
        seekbar.setMaxValue(filters.data.duration.max.toFloat())

        seekbar.apply()

        // A stored "" means no saved minimum, so the thumb starts at the range minimum. Otherwise
        // the saved value sets the thumb, the label and min.
        if (Paper.book().read<String>("mintime", "").equals("")) {
            seekbar.setMinStartValue(filters.data.duration.min.toFloat())
            val_min.text = getDurationString(filters.data.duration.min.toInt())
            min = filters.data.duration.min
        } else {
            seekbar.setMinStartValue(Paper.book().read<String>("mintime", "").toFloat())
            val_min.text =
                getDurationString(Paper.book().read<String>("mintime", "").toInt())
            min = Paper.book().read("mintime", "")
        }
        if (Paper.book().read<String>("maxtime", "").equals("")) {
            seekbar.setMaxStartValue(filters.data.duration.max.toFloat())
            val_max.text = getDurationString(filters.data.duration.max.toInt())
            max = filters.data.duration.max
        } else {
            seekbar.setMaxStartValue(Paper.book().read<String>("maxtime", "").toFloat())
            val_max.text =
                getDurationString(Paper.book().read<String>("maxtime", "").toInt())
            max = Paper.book().read("maxtime", "")
        }
        seekbar.apply()
    }

    /**
     * Finishes the screen and replaces the default exit animation with a slide-down.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        finish()
        overridePendingTransition(R.anim.stay, R.anim.slide_down)
    }

    /**
     * Treats input as seconds, and % 3600 drops whole hours. Examples: 45 gives "45secs", 120
     * gives "02min", 150 gives "02min 30secs", 0 gives "00secs", and 3700 gives "01min 40secs".
     */
    private fun getDurationString(input: Int): String {


        val minutes = input % 3600 / 60

        val seconds = input % 60

        return if (twoDigitString(minutes) == "00")
            twoDigitString(seconds) + "secs"
        else if (twoDigitString(seconds) == "00")
            twoDigitString(minutes) + "min"
        else
            twoDigitString(minutes) + "min" + " " + twoDigitString(seconds) + "secs"

    }

    /**
     * Pads values 0 to 9 with a leading zero, so 7 gives "07" while 42 stays "42".
     * getDurationString only passes values from 0 to 59.
     */
    private fun twoDigitString(number: Int): String {

        if (number == 0) {
            return "00"
        }

        return if (number / 10 == 0) {
            "0$number"
        } else number.toString()

    }
}
