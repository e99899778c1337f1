/*
 * Both touch entry points are gated on one flag. With paging off, onInterceptTouchEvent never
 * takes touches from the children and onTouchEvent reports them unhandled, so a drag cannot move
 * the pages.
 */
package com.syrovel.NewImageFitness.newImageUtills

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager whose swipe paging can be turned off; setCurrentItem still changes pages.
 */
class NonSwipeableViewPager(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    /**
     * Starts enabled, so the pager acts like a plain ViewPager until setPagingEnabled(false).
     */
    private var pagingEnabled = true

    fun setPagingEnabled(enabled: Boolean) {
        pagingEnabled = enabled
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean = pagingEnabled && super.onTouchEvent(ev)

    /**
     * The && short-circuits, so while disabled ViewPager sees no part of the gesture.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = pagingEnabled && super.onInterceptTouchEvent(ev)
}
