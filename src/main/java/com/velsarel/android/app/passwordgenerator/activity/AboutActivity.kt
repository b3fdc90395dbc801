/*
 * Shows the about screen in the user's chosen theme, with the installed package's version name
 * placed into a formatted string.
 */
package com.velsarel.android.app.passwordgenerator.activity

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.velsarel.android.app.passwordgenerator.R
import com.velsarel.android.app.passwordgenerator.preference.AppSettings

class AboutActivity : AppCompatActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // Set the user selected app theme
        setTheme(AppSettings.instance.getAppThemeId())
        // The theme has to be set before setContentView, or the layout is inflated with the
        // manifest theme.
        setContentView(R.layout.activity_about)

        // Show the version name of the package
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName
        findViewById<TextView>(R.id.textViewVersion).text = getString(R.string.about_activity_version, versionName)
    }
}
