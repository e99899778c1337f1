/*
 * Screen names for AnalyticsManager.screenView, which sends the title as the "Screen" property.
 */
package com.syrovel.NewImageFitness.analytics

enum class Screen(val title: String) {
    PROGRESS_FRAGMENT("Progress"),
    PLANS_FRAGMENT("My plans"),
    HOW_TO_FRAGMENT("How to"),
    PROFILE_FRAGMENT("Profile"),
    DETAIL_SCREEN("Workout detail")
}
