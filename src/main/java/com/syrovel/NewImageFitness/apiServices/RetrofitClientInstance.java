package com.syrovel.NewImageFitness.apiServices;

import android.os.Handler;
import android.os.Looper;

import com.syrovel.NewImageFitness.BuildConfig;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The one ApiInterface of the app, built against BuildConfig.BASE_URL. Callbacks run on the main
 * thread, as Retrofit does by itself only on Dalvik/ART.
 */
public class RetrofitClientInstance {

     public static final ApiInterface API = new Retrofit.Builder()
             .baseUrl(BuildConfig.BASE_URL)
             .client(new OkHttpClient())
             .callbackExecutor(new Handler(Looper.getMainLooper())::post)
             .addConverterFactory(GsonConverterFactory.create())
             .build()
             .create(ApiInterface.class);

     public static ApiInterface getAPI() {
          return API;
     }

     /**
      * A text/plain part for the multipart maps.
      */
     public static RequestBody toRequestBody(String value) {
          return RequestBody.create(value, MediaType.parse("text/plain"));
     }
}
