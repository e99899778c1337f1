/*
 * Declares the HTTP calls the app makes to its backend: login and registration, the workout
 * dashboard and filters, progress graph data, how-to content, completing and reporting workouts,
 * password and profile changes, settings, and user-built programs. Retrofit turns each method into
 * a request to a path relative to its base URL and parses the reply into the named response model.
 * A method only returns a Call, and nothing is sent until the caller executes or enqueues it. A
 * Call can run once. Every identifier, page number and flag is passed as a String.
 */
package com.syrovel.NewImageFitness.apiServices;

import com.syrovel.NewImageFitness.models.CommonResponse;
import com.syrovel.NewImageFitness.models.CompleteWorkoutResponse;
import com.syrovel.NewImageFitness.models.DashboardResponse;
import com.syrovel.NewImageFitness.models.FilterResponse;
import com.syrovel.NewImageFitness.models.GraphReponsePojo;
import com.syrovel.NewImageFitness.models.HowToResponse;
import com.syrovel.NewImageFitness.models.LoginResponse;
import com.syrovel.NewImageFitness.models.ProgramDetailResponse;
import com.syrovel.NewImageFitness.models.ProgramsRespons;

import java.util.HashMap;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Query;

public interface ApiInterface {



     /**
      * Multipart calls send each map entry as one part named by its key, so the caller chooses the
      * part names and builds each RequestBody. The login, register and both profile calls all
      * answer with LoginResponse.
      */
     @Multipart
     @POST("User/login")
     Call<LoginResponse> loginWithEmail(@PartMap HashMap<String, RequestBody> map);

     @Multipart
     @POST("User/register")
     Call<LoginResponse> registerEmail(@PartMap HashMap<String, RequestBody> map);

     @FormUrlEncoded
     @POST("Workout/workout_v2")
     Call<DashboardResponse> getDashboardData(
     @Field("product_id") String product_id,
     @Field("user_id") String userId,
     @Field("min") String min,
     @Field("max") String max,
     @Field("page") String page,
     @Field("level") String level,
     @Field("focus") String focus
     );

     @GET("Filter/filters_v2")
     Call<FilterResponse> getFilters(
     @Query("user_id") String user_id
     );

     @GET("Complete/progress")
     Call<GraphReponsePojo> getGraphData(
     @Query("user_id") String user_id,
     @Query("type") String type
     );


     @FormUrlEncoded
     @POST("Workout/howto")
     Call<HowToResponse>getHowToData(
     @Field("user_id") String user_id,
     @Field("product_id") String product_id
     );

     @FormUrlEncoded
     @POST("Complete/add_complete_workout")
     Call<CommonResponse>completeWorkoutApi(
     @Field("workout_id") String workout_id,
     @Field("user_id") String user_id
     );

     @FormUrlEncoded
     @POST("Report/add_report")
     Call<CommonResponse>reportApi(
     @Field("workout_id") String workout_id,
     @Field("user_id") String user_id,
     @Field("report_feedback") String report_feedback
     );

     /**
      * Posts to the same path as reportApi with one extra howTo field, which is the only thing
      * that tells the two kinds of report apart in the request.
      */
     @FormUrlEncoded
     @POST("Report/add_report")
     Call<CommonResponse>reportApiFromHowTo(
     @Field("workout_id") String workout_id,
     @Field("user_id") String user_id,
     @Field("report_feedback") String report_feedback,
     @Field("howTo") String howTo
     );

     @FormUrlEncoded
     @POST("User/forgot_password")
     Call<CommonResponse>forgotPass(
     @Field("email") String email
     );

     @FormUrlEncoded
     @POST("User/change_password")
     Call<CommonResponse> changePass(
     @Field("user_id") String user_id,
     @Field("old_password") String old_password,
     @Field("new_password") String new_password
     );

     @Multipart
     @POST("User/edit_profile")
     Call<LoginResponse> editProfile(@PartMap HashMap<String, RequestBody> map);

     @Multipart
     @POST("User/update_profile_pic")
     Call<LoginResponse> editProfilePic(@PartMap HashMap<String, RequestBody> map);

     @FormUrlEncoded
     @POST("User/user_settings")
     Call<CommonResponse> userSettings(
     @Field("user_id") String user_id,
     @Field("push_status") String push_status,
     @Field("autoplay_video") String autoplay_video
     );

     /**
      * The page number goes in the query string, because GET requests here carry no body.
      */
     @GET("Complete/completed_workouts_user")
     Call<CompleteWorkoutResponse> getCompleteWorkouts(
     @Query("user_id") String user_id,
     @Query("page") String page
     );

     @FormUrlEncoded
     @POST("Workout/programs")
     Call<ProgramsRespons> getPlans(
     @Field("user_id") String user_id
     );

     @FormUrlEncoded
     @POST("Workout/programs_detail")
     Call<ProgramDetailResponse> getPlanDetail(
     @Field("user_id") String user_id,
     @Field("program_id") String program_id
     );

     @FormUrlEncoded
     @POST("Workout/create_program")
     Call<CommonResponse>add_paln(
     @Field("user_id") String user_id,
     @Field("name") String name,
     @Field("description") String description,
     @Field("exercise_id") String exercise_id
     );

     /**
      * DELETE sends both identifiers as query parameters, since this call has no body.
      */
     @DELETE("Workout/remove_program")
     Call<CommonResponse> remove_plan(
     @Query("user_id") String user_id,
     @Query("program_id") String program_id
     );
     /**
      * Takes the same fields as add_paln plus program_id, which selects the existing program to
      * change.
      */
     @FormUrlEncoded
     @POST("Workout/update_program")
     Call<CommonResponse> update_paln(
     @Field("user_id") String user_id,
     @Field("name") String name,
     @Field("description") String description,
     @Field("exercise_id") String exercise_id,
     @Field("program_id") String program_id
     );
}
