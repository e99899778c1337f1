/*
 * Wraps one MixpanelAPI instance. Screen views go out as a "Screen view" event whose "Screen"
 * property holds the Screen title. Other events go out under their Event title with the properties
 * the caller passes. setIdentity ties later events to the user's id and fills in the profile's
 * name and e-mail.
 */
package com.syrovel.NewImageFitness.analytics

import android.content.Context
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.models.LoginUserData
import org.json.JSONObject

/**
 * Sends screens, events and the user's identity to Mixpanel. Token and server URL are string
 * resources; the server URL points at this machine.
 */
class AnalyticsManager(context: Context) {

    val mixpanel: MixpanelAPI = MixpanelAPI.getInstance(context, context.getString(R.string.mixpanel_token), false)

    init {
        // Runs once per instance right after mixpanel is built, so every call below goes to the
        // server named in resources.
        mixpanel.setServerURL(context.getString(R.string.mixpanel_server_url))
    }

    fun screenView(screen: Screen) {
        mixpanel.track("Screen view", JSONObject().put("Screen", screen.title))
    }

    fun track(event: Event, key: String, value: String) {
        // For a single property: track(Event.LOGIN, "method", "email") sends {"method":"email"}
        // under "Login".
        track(event, JSONObject().put(key, value))
    }

    fun track(event: Event, props: JSONObject) {
        mixpanel.track(event.title, props)
    }

    fun setIdentity(user: LoginUserData) {
        mixpanel.identify(user.id)
        // The dollar signs are escaped so Kotlin keeps the reserved Mixpanel profile keys literal
        // instead of reading them as string templates.
        mixpanel.people.set(JSONObject().put("\$email", user.email).put("\$first_name", user.first_name).put("\$last_name", user.last_name))
    }

    fun updateProduct(product: String) {
        mixpanel.people.set("Product", product)
    }

    fun updateWorkout(workout: String) {
        mixpanel.people.set("Completed workouts", workout)
    }
}
