/*
 * Shows a three-column grid of filter products fetched for the logged-in user and saves the chosen
 * product's id under "productid" when Apply is tapped. onCreate needs a stored "userdata" entry,
 * because every later step keys on its id. It then sets the help overlay from a per-user flag,
 * starts the request and wires the buttons. The response fills product_id and reset_product_id and
 * builds the adapter, whose click listener keeps product_id in step with the grid.
 */
package com.syrovel.NewImageFitness.activities

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.adapters.ImageFilterProductsAdapter
import com.syrovel.NewImageFitness.apiServices.RetrofitClientInstance
import com.syrovel.NewImageFitness.models.FilterResponse
import com.syrovel.NewImageFitness.models.LoginUserData
import com.syrovel.NewImageFitness.models.ProductData
import io.paperdb.Paper
import kotlinx.android.synthetic.main.activity_how_to_filter.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HowToFilterActivity : BaseActivity() {

    /**
     * Current selection. It starts from the stored id and changes on each grid click or Reset.
     * Apply treats an empty string as no selection.
     */
    var product_id: String = ""
    /**
     * Id of the first product in the response. Reset falls back to it.
     */
    var reset_product_id: String = ""
    lateinit var userData: LoginUserData
    var productAdapter: ImageFilterProductsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_how_to_filter)
        // The !! means the activity throws at once if no user has been saved under "userdata".
        userData = Paper.book().read<LoginUserData>("userdata")!!
        // The key is per user, so for user id 42 it reads "isshowproductfilteroverlay42". It
        // defaults to true, so the overlay shows until a false value has been written for that
        // user.
        if (Paper.book().read("isshowproductfilteroverlay" + userData.id.toString(), true)!!) {
            overlay.visibility = View.VISIBLE
            clCheckbox.visibility = View.VISIBLE
        } else {
            overlay.visibility = View.GONE
            clCheckbox.visibility = View.GONE
        }
        changeStatusBarColor("#EF5736")
        getFilterData()

        setEvents()
    }

    fun getFilterData() {
        showProgress()
        val request = RetrofitClientInstance.API?.getFilters(userData.id)
        request?.enqueue(object : Callback<FilterResponse> {
            override fun onFailure(call: Call<FilterResponse>, t: Throwable) {
                hideProgress()
            }

            override fun onResponse(
                call: Call<FilterResponse?>,
                response: Response<FilterResponse?>
            ) {
                hideProgress()
                try {
                    // Errors inside this block are caught below and only logged. A missing stored
                    // "productid" or an empty product list at get(0) therefore leaves the grid
                    // unbuilt.
                    var resultResponse: FilterResponse? = response?.body()
                    hideProgress()
                    if (resultResponse != null) {
                        if (resultResponse.success) {
                            // This is read only after a successful response, so the adapter's
                            // initial highlight reflects the last id saved by Apply.
                            product_id = Paper.book().read("productid")!!
                            reset_product_id = resultResponse.data.products.get(0).id
                            setProductAdapter(resultResponse.data.products)
                        } else {
                            singleButtonDialog(resultResponse.message, "Ok", {})
                        }
                    } else {
                        singleButtonDialog(getString(R.string.pleasetryagain), "Ok", {})
                    }
                } catch (e: Exception) {
                    hideProgress()
                    Log.e("", "" + e.localizedMessage)
                }
            }
        })
    }

    fun setProductAdapter(list: ArrayList<ProductData>) {
        val layoutManager = GridLayoutManager(this, 3)
        products_recyclerview.layoutManager = layoutManager
        // If context is null, productAdapter stays null. The grid then gets no adapter, and
        // Reset's calls do nothing.
        productAdapter = context?.let {
            ImageFilterProductsAdapter(
                list,
                it,
                product_id,
                object : ImageFilterProductsAdapter.ItemListener {
                    // Only product_id changes here. Nothing is saved until Apply is tapped, so
                    // closing with the cross or Back discards the pick.
                    override fun onItemClickListener(selectedItem: ProductData) {
                        product_id = selectedItem.id
                        analyticsManager.updateProduct(selectedItem.title)
                    }
                },
            )
        }
        products_recyclerview!!.adapter = productAdapter
    }

    fun setEvents() {
        tv_apply.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // An empty id is only possible if no stored id, product or click ever supplied
                // one.
                if (product_id != "") {
                    Paper.book().write("productid", product_id)
                    finish()
                } else {
                    singleButtonDialog("Please select atleast one filter", "Ok", {})
                }
            }
        })

        tv_reset.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Sets both the activity's and the adapter's selection back to the first product.
                // Otherwise the highlight and the saved value would disagree.
                product_id = reset_product_id
                productAdapter?.update()
                productAdapter?.updateProductId(reset_product_id)
            }
        })

        cross.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })
        aivCheck.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The flag written always matches the new checkbox state: checked keeps the
                // overlay showing next time, and unchecked hides it.
                aivCheck.isSelected = !aivCheck.isSelected
                if (aivCheck.isSelected)
                    Paper.book().write("isshowproductfilteroverlay" + userData.id.toString(), true)
                else
                    Paper.book()
                        .write("isshowproductfilteroverlay" + userData.id.toString(), false)
            }
        })
        // The label toggles the same checkbox, so tapping either one has identical effects.
        atvCheckText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                aivCheck.isSelected = !aivCheck.isSelected
                if (aivCheck.isSelected)
                    Paper.book().write("isshowproductfilteroverlay" + userData.id.toString(), true)
                else
                    Paper.book()
                        .write("isshowproductfilteroverlay" + userData.id.toString(), false)
            }
        })
        overlay.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Dismissing writes the checkbox's current state even if it was never touched, and
                // then hides the overlay for this session only.
                if (aivCheck.isSelected)
                    Paper.book().write("isshowproductfilteroverlay" + userData.id.toString(), true)
                else
                    Paper.book()
                        .write("isshowproductfilteroverlay" + userData.id.toString(), false)
                overlay.visibility = View.GONE
                clCheckbox.visibility = View.GONE
            }
        })
    }

    override fun onBackPressed() {
        // finish() is called after super so the slide_down exit animation is applied when this
        // screen closes.
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.stay, R.anim.slide_down)
    }
}
