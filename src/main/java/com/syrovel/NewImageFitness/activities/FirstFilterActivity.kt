/*
 * Shows a filter screen that loads products, levels, focuses and a duration range from the API for
 * the stored user, displays them in three Flexbox lists and a range seekbar, and saves the chosen
 * filters to Paper storage before opening MainActivity. The activity fields product_id,
 * level_list, focus_list, min and max hold the current selection. Adapter click callbacks, both
 * seekbar listeners, and the Apply and Reset handlers all read or replace these fields. onCreate
 * must read "productid" and "userdata" before getFilterData runs, because the response callback
 * fills the adapters, the seekbar and the reset bounds used later by Reset.
 */
package com.syrovel.NewImageFitness.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener
import com.syrovel.NewImageFitness.MainActivity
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
import kotlinx.android.synthetic.main.activity_first_filter.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FirstFilterActivity : BaseActivity() {

    /**
     * Id of the selected product, or "" when none. It is seeded from storage, replaced by product
     * clicks, cleared by Reset, and written to storage on Apply or when a load finds it empty.
     */
    var product_id=""
    /**
     * Current seekbar range as text, set by either seekbar listener or from stored or server
     * values after a load. Apply writes it to "mintime" and "maxtime".
     */
    var min=""
    var max=""
    /**
     * Server duration bounds from the last successful load. They stay "" until then, and Reset
     * returns early in that case.
     */
    var reset_min=""
    var reset_max=""
    /**
     * Selection state for levels and focuses. After a load, or after a click on an item, each list
     * is replaced by a whole new list rather than edited in place.
     */
    lateinit var level_list:ArrayList<LevelData>
    lateinit var focus_list:ArrayList<FocusData>
    /**
     * Null until a load completes, or when context is null at that point, so Reset checks each one
     * before calling update().
     */
    var productAdapter:FilterProductsAdapter?=null
    var levelAdapter:FilterLevelAdapter?=null
    var focusAdapter:FilterFocusAdapter?=null
    lateinit var userData: LoginUserData


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_first_filter)
        changeStatusBarColor("#EF5736")
        level_list=ArrayList()
        focus_list=ArrayList()
        // The "" default makes a first run start with no product, which getFilterData then fills
        // with the first product from the server.
        product_id= Paper.book().read("productid","")!!
        // A stored user is required here, because its id is the only argument of the filter
        // request.
        userData= Paper.book().read("userdata")!!
        // The request is asynchronous, so setEvents wires Apply while level_list and focus_list
        // are still empty. Apply then fails validation until data arrives.
        getFilterData()
        setEvents()

        // Both listeners write the same fields and labels. The change listener fires while
        // dragging and the final-value listener fires on release, so min and max always hold the
        // last reported range.
        seekbar.setOnRangeSeekbarFinalValueListener(object: OnRangeSeekbarFinalValueListener {
            override fun finalValue(minValue: Number, maxValue: Number) {
                Log.e("CRS=>", "$minValue : $maxValue")
                min=minValue.toString()
                max=maxValue.toString()

                val tv_min=findViewById<AppCompatTextView>(R.id.val_min)
                tv_min.text=minValue.toString()
                val tv_max=findViewById<AppCompatTextView>(R.id.val_max)
                tv_max.text=maxValue.toString()
            }
        })

        seekbar.setOnRangeSeekbarChangeListener(object: OnRangeSeekbarChangeListener {
            override fun valueChanged(minValue: Number, maxValue: Number) {
                Log.e("CRS=>", "$minValue : $maxValue")
                min=minValue.toString()
                max=maxValue.toString()

                val tv_min=findViewById<AppCompatTextView>(R.id.val_min)
                tv_min.text=minValue.toString()
                val tv_max=findViewById<AppCompatTextView>(R.id.val_max)
                tv_max.text=maxValue.toString()
            }
        })

    }


    fun getFilterData(){
        // Every path through the callbacks below calls hideProgress, including the catch and
        // network failure.
        showProgress()
        val api = RetrofitClientInstance.getAPI()
        if (api != null) {
            val call: Call<FilterResponse>? = api.getFilters(userData.id)
            call?.enqueue(object : Callback<FilterResponse> {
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
                                // A load with no stored product makes the first product the stored
                                // and selected one. An empty product list throws here and is only
                                // logged by the catch below.
                                if(product_id=="") {
                                    Paper.book().write("productid",res.data.products[0].id)
                                    product_id=res.data.products[0].id
                                }
                                // The upper index is size-1, so 3 levels loop over 0..2. With 0
                                // levels the range 0..-1 is empty, and level_list keeps its
                                // previous contents.
                                var lv_size=res.data.level.size-1
                                var levels=ArrayList<LevelData>()
                                // the first level starts out selected
                                for(i in 0..lv_size){
                                    if(i==0) {
                                        levels.add(
                                            LevelData(
                                                res.data.level[i].id,
                                                res.data.level[i].name,
                                                true
                                            )
                                        )
                                    } else {
                                        levels.add(
                                            LevelData(
                                                res.data.level[i].id,
                                                res.data.level[i].name,
                                                false
                                            )
                                        )
                                    }
                                    // This runs on every pass but holds the same list object, so
                                    // after the loop level_list and "levelidlist" contain every
                                    // level with only the first one selected.
                                    level_list=levels
                                    Paper.book().write("levelidlist", level_list)
                                }

                                // Built the same way as levels: size-1 as the upper index, an
                                // empty range for no focuses, and only index 0 selected.
                                var fc_size=res.data.focus.size-1
                                var focuses=ArrayList<FocusData>()
                                // the first focus starts out selected
                                for(i in 0..fc_size){
                                    if(i==0){
                                        focuses.add(FocusData(res.data.focus[i].id, res.data.focus[i].name,true))
                                    } else {
                                        focuses.add(FocusData(res.data.focus[i].id, res.data.focus[i].name,false))
                                    }
                                    focus_list=focuses
                                    Paper.book().write("focusidlist", focus_list)
                                }

                                // The bounds are kept as strings. The later toFloat calls throw on
                                // non-numeric text, and the catch below only logs this, leaving
                                // the seekbar and labels partly set.
                                reset_min=res.data.duration.min
                                reset_max=res.data.duration.max

                                setProductAdapter(res.data.products)
                                setLevelAdapter(levels)
                                setFocusAdapter(focuses)

                                // The new bounds are applied first, then the start values are set
                                // from storage or the server, then apply() runs again so the
                                // thumbs reflect them.
                                seekbar.setMinValue(res.data.duration.min.toFloat())
                                seekbar.setMaxValue(res.data.duration.max.toFloat())
                                seekbar.apply()
                                // "mintime" is empty until Apply or Reset writes it. For example,
                                // with no stored value and a server min of "5", the left thumb
                                // starts at 5, the label shows 5 and min becomes "5".
                                if(Paper.book().read<String>("mintime","")==""){
                                    seekbar.setMinStartValue(res.data.duration.min.toFloat())
                                    val tv_min=findViewById<AppCompatTextView>(R.id.val_min)
                                    tv_min.text=res.data.duration.min
                                    min=res.data.duration.min
                                } else {
                                    seekbar.setMinStartValue(Paper.book().read<String>("mintime","")!!.toFloat())
                                    val tv_min=findViewById<AppCompatTextView>(R.id.val_min)
                                    tv_min.text=Paper.book().read<String>("mintime","")
                                    min=Paper.book().read<String>("mintime","")!!
                                }
                                // Same choice for the right thumb: a stored "maxtime" wins over
                                // the server max.
                                if(Paper.book().read<String>("maxtime","")==""){
                                    seekbar.setMaxStartValue(res.data.duration.max.toFloat())
                                    val tv_max=findViewById<AppCompatTextView>(R.id.val_max)
                                    tv_max.text=res.data.duration.max
                                    max=res.data.duration.max
                                } else {
                                    seekbar.setMaxStartValue(Paper.book().read<String>("maxtime","")!!.toFloat())
                                    val tv_max=findViewById<AppCompatTextView>(R.id.val_max)
                                    tv_max.text=Paper.book().read<String>("maxtime","")
                                    max=Paper.book().read<String>("maxtime","")!!
                                }
                                seekbar.apply()


                            } else {
                                // The server answered with success false, so its own message is
                                // shown.
                                singleButtonDialog(res.message, "Ok") { }
                            }
                        } else {
                            // A missing body, such as from an error status, gives only a generic
                            // retry message.
                            singleButtonDialog(getString(R.string.pleasetryagain), "Ok") { }
                        }
                    } catch (e: Exception) {
                        hideProgress()
                        Log.e("", "" + e.localizedMessage)
                    }
                }

                // A network failure only clears the progress indicator, and no dialog is shown.
                override fun onFailure(call: Call<FilterResponse>?, t: Throwable) {
                    hideProgress()
                }
            }
            )
        }
    }


    /**
     * Lays products out in wrapping left-aligned rows. The current product_id is passed to the
     * adapter along with the list.
     */
    fun setProductAdapter(list: ArrayList<ProductData>) {
        val layoutManager = FlexboxLayoutManager(this)
        layoutManager.setFlexDirection(FlexDirection.ROW)
        layoutManager.setJustifyContent(JustifyContent.FLEX_START)
        products_recyclerview!!.setLayoutManager(layoutManager)
        if(context!=null){
            productAdapter=FilterProductsAdapter(list,context!!,product_id,object: FilterProductsAdapter.ItemListener {
                override fun onItemClickListener(selectedItem: ProductData) {
                    // A product click changes only the in-memory id. It reaches storage only on
                    // Apply, while the click is reported to analytics by title at once.
                    product_id=selectedItem.id
                    analyticsManager.updateProduct(selectedItem.title)
                }
            })
        } else {
            productAdapter=null
        }
        products_recyclerview!!.adapter=productAdapter
    }

        /**
         * Level clicks hand back a whole list that replaces level_list. Unlike product clicks, it
         * is also saved to "levelidlist" immediately.
         */
        fun setLevelAdapter(list: ArrayList<LevelData>) {
            val layoutManager = FlexboxLayoutManager(this)
            layoutManager.setFlexDirection(FlexDirection.ROW)
            layoutManager.setJustifyContent(JustifyContent.FLEX_START)
            level_recyclerview!!.setLayoutManager(layoutManager)
            if(context!=null){
                levelAdapter=FilterLevelAdapter(list,context!!,"0",object: FilterLevelAdapter.ItemListener {
                    override fun onItemClickListener(list: ArrayList<LevelData>) {
                        level_list=list
                        Paper.book().write("levelidlist", level_list)
                    }
                })
            } else {
                levelAdapter=null
            }
            level_recyclerview!!.adapter=levelAdapter
        }

        /**
         * Mirrors setLevelAdapter for focuses, saving each returned list to "focusidlist" on
         * click.
         */
        fun setFocusAdapter(list: ArrayList<FocusData>) {
            val layoutManager = FlexboxLayoutManager(this)
            layoutManager.setFlexDirection(FlexDirection.ROW)
            layoutManager.setJustifyContent(JustifyContent.FLEX_START)
            focus_recyclerview!!.setLayoutManager(layoutManager)
            if(context!=null){
                focusAdapter=FilterFocusAdapter(list,context!!,"0",object: FilterFocusAdapter.ItemListener {
                    override fun onItemClickListener(list: ArrayList<FocusData>) {
                        focus_list=list
                        Paper.book().write("focusidlist", focus_list)
                    }
                })
            } else {
                focusAdapter=null
            }
            focus_recyclerview!!.adapter=focusAdapter
        }



    fun setEvents(){

        findViewById<AppCompatTextView>(R.id.tv_apply).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {

                // Apply needs a product, at least one selected level and at least one selected
                // focus, and shows the same message whichever check fails.
                if(product_id==""){
                    singleButtonDialog("Please select atleast one filter from each category","Ok"){}
                } else if(getCommaSeparatedLevelIds(level_list).equals("")){
                    singleButtonDialog("Please select atleast one filter from each category","Ok"){}
                } else if(getCommaSeparatedFocusIds(focus_list).equals("")){
                    singleButtonDialog("Please select atleast one filter from each category","Ok"){}
                } else{
                    // Each value is persisted before MainActivity starts, and this activity
                    // finishes so Back does not return to it.
                    Paper.book().write("mintime",min)
                    Paper.book().write("maxtime",max)
                    Paper.book().write("productid", product_id)
                    Paper.book().write("levelid", getCommaSeparatedLevelIds(level_list))
                    Paper.book().write("focusid", getCommaSeparatedFocusIds(focus_list))

                    val intent=Intent(this@FirstFilterActivity,MainActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            }
        })

        findViewById<AppCompatTextView>(R.id.tv_reset).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Once reset, the in-memory lists are empty, so Apply fails validation until the
                // user taps items again. Before a successful load there is no range to reset to.
                if(reset_min=="") return
                // Reset clears the in-memory selection and moves the thumbs back to the last
                // loaded server bounds.
                product_id=""
                level_list=ArrayList()
                focus_list=ArrayList()
                Paper.book().write("mintime",reset_min)
                Paper.book().write("maxtime",reset_max)
                seekbar.setMinStartValue(reset_min.toFloat())
                seekbar.setMaxStartValue(reset_max.toFloat())
                seekbar.apply()
                // The stored product and the id strings become "", so the next getFilterData picks
                // the first product again.
                Paper.book().write("productid", product_id)
                Paper.book().write("levelid", "")
                Paper.book().write("focusid", "")
                Paper.book().write("levelidlist", "")
                Paper.book().write("focusidlist", "")
                // update() is called on each adapter that exists, after the fields above have been
                // cleared.
                if(productAdapter!=null)
                    productAdapter!!.update()
                if(levelAdapter!=null)
                    levelAdapter!!.update()
                if(focusAdapter!=null)
                    focusAdapter!!.update()
            }
        })

        findViewById<AppCompatImageView>(R.id.cross).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
            }
        })


    }

    /**
     * Joins the ids of selected levels with commas. For example, ids "3" selected, "7" unselected
     * and "9" selected give "3,9". An empty list or one with no selection gives "", which Apply
     * treats as nothing chosen.
     */
    fun getCommaSeparatedLevelIds(list: ArrayList<LevelData>): String {
        val ids: MutableList<String> = ArrayList()
        try {
            for (i in list.indices) {
                if (list[i].isSelect) {
                    ids.add(list[i].id)
                }
            }
        } catch (e: Exception) {
        }
        // join on an empty id list returns an empty string, not null.
        return java.lang.String.join(",", ids)
    }

    /**
     * Same rule as getCommaSeparatedLevelIds, applied to focus items.
     */
    fun getCommaSeparatedFocusIds(list: ArrayList<FocusData>): String {
        val ids: MutableList<String> = ArrayList()
        try {
            for (i in list.indices) {
                if (list[i].isSelect) {
                    ids.add(list[i].id)
                }
            }
        } catch (e: Exception) {
        }
        return java.lang.String.join(",", ids)
    }
}
