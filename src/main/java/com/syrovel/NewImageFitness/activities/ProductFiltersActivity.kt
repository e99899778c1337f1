/*
 * Shows a product filter screen: on create it fetches the user's filters over Retrofit, lists the
 * returned products in a three-column grid and tracks the chosen product in product_id. Apply
 * saves that id to Paper and opens MainActivity. The network callback seeds product_id and
 * reset_product_id with the first product's id and writes product, level and focus data to Paper,
 * so Apply and Reset depend on that response having arrived. An overlay and a checkbox panel
 * appear depending on the stored isshowproductfilteroverlay flag, and the checkbox state is saved
 * back under that key.
 */
package com.syrovel.NewImageFitness.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrovel.NewImageFitness.MainActivity
import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.adapters.ImageFilterProductsAdapter
import com.syrovel.NewImageFitness.apiServices.RetrofitClientInstance
import com.syrovel.NewImageFitness.models.FilterResponse
import com.syrovel.NewImageFitness.models.FocusData
import com.syrovel.NewImageFitness.models.LevelData
import com.syrovel.NewImageFitness.models.LoginUserData
import com.syrovel.NewImageFitness.models.ProductData
import io.paperdb.Paper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProductFiltersActivity : BaseActivity() {
    /**
     * Built in setProductAdapter and null until the filter response is handled, so Reset's calls
     * on it do nothing before then.
     */
    var productAdapter: ImageFilterProductsAdapter? = null

    var userData: LoginUserData? = null

    /**
     * Currently selected product id; it stays "" until the filter response is handled, which is
     * the case Apply rejects with a dialog.
     */
    var product_id = ""

    /**
     * First product id from the response, restored by Reset.
     */
    var reset_product_id = ""

    /**
     * Filled from the response with every entry given true as its third argument; both lists are
     * also written to Paper.
     */
    lateinit var level_list: ArrayList<LevelData>
    lateinit var focus_list: ArrayList<FocusData>


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_filters)

        // The flag defaults to true when nothing is stored, so the overlay and checkbox panel show
        // on the first visit and stay hidden once false has been written.
        if(Paper.book().read("isshowproductfilteroverlay",true)){
            findViewById<AppCompatImageView>(R.id.overlay).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clCheckbox).visibility = View.VISIBLE
        } else {
            findViewById<AppCompatImageView>(R.id.overlay).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clCheckbox).visibility = View.GONE
        }

        changeStatusBarColor("#EF5736")

        level_list = ArrayList()
        focus_list = ArrayList()

        // May be null when no user is stored; getFilterData then does nothing and product_id stays
        // "".
        userData = Paper.book().read("userdata")

        getFilterData()
        setEvents()
    }

    /**
     * The request is skipped without any message when userData, the API instance or the call is
     * null; the callbacks hide the progress indicator whatever the outcome.
     */
    fun getFilterData(){
        if(userData != null){
            showProgress()
            val apiInterface = RetrofitClientInstance.API
            val call = apiInterface?.getFilters(userData!!.id)
            if (call != null) {
                call.enqueue(object : Callback<FilterResponse> {
                    override fun onResponse(
                            call: Call<FilterResponse>?,
                            response: Response<FilterResponse>?
                    ) {
                        hideProgress()
                        try {
                            val filterResponse = response?.body()

                            hideProgress()

                            if(filterResponse != null) {
                                if (filterResponse!!.success) {
                                    // products is read at index 0, so an empty list throws here;
                                    // the catch below logs it and no adapter, levels or focuses
                                    // are set up.
                                    Paper.book().write("productid",filterResponse?.data?.products!!.get(0).id)
                                    product_id = filterResponse?.data?.products!!.get(0).id

                                    reset_product_id = filterResponse?.data?.products!!.get(0).id

                                    // The adapter is built after product_id is set, so the first
                                    // product's id is passed in as the selected id.
                                    setProductAdapter(filterResponse!!.data.products)

                                        var levels: ArrayList<LevelData> = ArrayList()

                                        // The range 0..size-1 visits each level; with size 0 it is
                                        // 0..-1 and empty, so levelidlist is not written.
                                        // level_list and the Paper entry are rewritten on every
                                        // pass and end holding the full list.
                                        for (i in 0..filterResponse?.data?.level!!.size - 1) {
                                            levels.add(
                                                    LevelData(
                                                            filterResponse?.data?.level!!.get(i).id,
                                                            filterResponse?.data?.level!!.get(i).name,
                                                            true
                                                    )
                                            )
                                            level_list = levels
                                            Paper.book().write("levelidlist",levels)
                                        }

                                    var focuses: ArrayList<FocusData> = ArrayList()

                                    // Same pattern as levels: with an empty focus list nothing is
                                    // written to focusidlist.
                                    for (i in 0..filterResponse?.data?.focus!!.size - 1) {
                                        focuses.add(
                                                FocusData(
                                                        filterResponse?.data?.focus!!.get(i).id,
                                                        filterResponse?.data?.focus!!.get(i).name,
                                                        true
                                                )
                                        )
                                        focus_list = focuses
                                        Paper.book().write("focusidlist",focuses)
                                    }
                                    } else {
                                        // A response with success false shows the server's
                                        // message; a null body instead shows the generic retry
                                        // string.
                                        singleButtonDialog(
                                                filterResponse.message,
                                                "Ok"
                                        ) { }
                                }
                            } else {
                                singleButtonDialog(
                                        getString(R.string.pleasetryagain),
                                        "Ok"
                                ) { }
                            }
                        } catch (e: Exception) {
                            // Any exception in handling the body, including a failed !! check,
                            // ends here with only a log entry and no dialog.
                            hideProgress()
                            Log.e("", "" + e.localizedMessage)
                        }
                    }

                    // A network failure only hides progress: no dialog is shown and product_id
                    // keeps its previous value.
                    override fun onFailure(call: Call<FilterResponse>, t: Throwable) {
                        hideProgress()
                    }
                })
            }
        }
    }

    /**
     * Item clicks only change the product_id field and report the title to analyticsManager; Paper
     * is not written until Apply or Reset.
     */
    fun setProductAdapter(list: ArrayList<ProductData>){
        val layoutManager =
            GridLayoutManager(this,3)
        findViewById<RecyclerView>(R.id.products_recyclerview).layoutManager = layoutManager
        // When context is null no adapter is created and the RecyclerView is given a null adapter.
        productAdapter = context?.let {
            ImageFilterProductsAdapter(list, it, product_id, object : ImageFilterProductsAdapter.ItemListener {
                override fun onItemClickListener(selectedItem: ProductData) {
                    product_id = selectedItem.id
                    analyticsManager.updateProduct(selectedItem.title)
                }
            })
        }
        findViewById<RecyclerView>(R.id.products_recyclerview)!!.adapter = productAdapter
    }


    fun setEvents(){
        findViewById<AppCompatTextView>(R.id.tv_apply).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Only an empty id is rejected; after a successful load product_id holds the first
                // product's id or the last clicked one.
                if(product_id.equals("")){
                    singleButtonDialog(
                        "Please select atleast one filter",
                        "Ok"
                    ) { }
                } else {
                    // Apply stores the chosen product, blanks the time range, level and focus keys
                    // with empty strings, then starts MainActivity and finishes this screen.
                    Paper.book().write("mintime","")
                    Paper.book().write("maxtime","")
                    Paper.book().write("productid",product_id)
                    Paper.book().write("levelid","")
                    Paper.book().write("focusid","")
                    val intent = Intent(this@ProductFiltersActivity, MainActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            }

        })

        findViewById<AppCompatTextView>(R.id.tv_reset).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Reset returns to the first product from the response and writes it to Paper at
                // once, unlike item clicks, then hands that id to the adapter.
                product_id = reset_product_id
                Paper.book().write("productid",product_id)
                productAdapter?.update()
                productAdapter?.updateProductId(reset_product_id)
            }
        })

        findViewById<AppCompatImageView>(R.id.cross).setOnClickListener{
        }

        findViewById<AppCompatImageView>(R.id.aivCheck).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // aivCheck and atvCheckText have identical listeners: each tap flips the box's
                // selection and persists the new state, so tapping the text acts like tapping the
                // box.
                findViewById<AppCompatImageView>(R.id.aivCheck).isSelected = !findViewById<AppCompatImageView>(R.id.aivCheck).isSelected
                if(findViewById<AppCompatImageView>(R.id.aivCheck).isSelected) {
                    Paper.book().write("isshowproductfilteroverlay", true)
                } else {
                    Paper.book().write("isshowproductfilteroverlay", false)
                }
            }
        })

        findViewById<AppCompatTextView>(R.id.atvCheckText).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                findViewById<AppCompatImageView>(R.id.aivCheck).isSelected = !findViewById<AppCompatImageView>(R.id.aivCheck).isSelected
                if(findViewById<AppCompatImageView>(R.id.aivCheck).isSelected) {
                    Paper.book().write("isshowproductfilteroverlay", true)
                } else {
                    Paper.book().write("isshowproductfilteroverlay", false)
                }
            }
        })

        findViewById<AppCompatImageView>(R.id.overlay).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Tapping the overlay saves the checkbox state again and hides the overlay and
                // panel for this visit; the next onCreate reads the saved flag.
                if(findViewById<AppCompatImageView>(R.id.aivCheck).isSelected) {
                    Paper.book().write("isshowproductfilteroverlay", true)
                } else {
                    Paper.book().write("isshowproductfilteroverlay", false)
                }
                findViewById<AppCompatImageView>(R.id.overlay).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.clCheckbox).visibility = View.GONE
            }
        })
    }

}
