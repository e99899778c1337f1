/*
 * Analytics event names; each title is the event name that AnalyticsManager.track sends to
 * Mixpanel.
 */
package com.syrovel.NewImageFitness.analytics

enum class Event(val title: String) {
    LOGIN("Login"),
    REGISTOR("Sign up"),
    FILTERED_WORKOUTS("Filtered workouts"),
    PLAY_VIDEO_WORKOUT("Play video workout"),
    COMPLETE_WORKOUT("Complete workout"),
    ADD_WORKOUT_MY_PLANS("Add workout to my plans")
}
