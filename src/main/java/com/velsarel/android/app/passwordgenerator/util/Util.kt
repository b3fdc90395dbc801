/*
 * Small helpers shared by activities: clamping input to bounds, recreating an activity, and sizing
 * a status bar placeholder from window insets.
 */
package com.velsarel.android.app.passwordgenerator.util

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

object Util
{
    // Hold a value within min..max
    fun clamp(value: Int, min: Int, max: Int): Int
    {
        // clamp(999, 1, 20) gives 20 and clamp(0, 1, 20) gives 1; coerceIn throws
        // IllegalArgumentException when min is greater than max.
        return value.coerceIn(min, max)
    }

    // Reopen the activity, so that it shows the newly saved theme
    fun refreshActivity(activity: Activity)
    {
        activity.recreate()
    }

    // Give the status bar placeholder the status bar's height and the colour, keeping the
    // toolbar and the content below the status bar
    fun setStatusBarColor(placeholder: View, mainLayout: View, color: Int)
    {
        placeholder.setBackgroundColor(color)
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { _, insets ->
            placeholder.layoutParams.height = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            placeholder.requestLayout()
            insets
        }
    }
}
