/*
 * Two ways to ask for a store rating: opening the store listing through an ACTION_VIEW intent, or
 * running the Play in-app review flow. That flow first requests a ReviewInfo and launches only
 * when the request succeeds.
 */
package com.velsarel.android.app.passwordgenerator.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.google.android.play.core.review.ReviewManagerFactory

object Review
{
    // Open the app's page in the store app, or on the web where no app takes the link
    fun openGooglePlayForRating(activity: Activity, packageName: String)
    {
        try
        {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        }
        catch (e: ActivityNotFoundException)
        {
            // Same package id in the web form of the listing, for a browser to open.
            activity.startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }

    // Ask for the in-app review; without the Play Store the request fails and nothing is shown
    fun showInAppReview(activity: Activity)
    {
        val reviewManager = ReviewManagerFactory.create(activity)
        reviewManager.requestReviewFlow().addOnCompleteListener { request ->
            if (request.isSuccessful)
            {
                // request.result is the ReviewInfo that launchReviewFlow needs; it is read only on
                // success.
                reviewManager.launchReviewFlow(activity, request.result)
            }
        }
    }
}
