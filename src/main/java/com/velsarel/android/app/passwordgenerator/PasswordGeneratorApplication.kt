/*
 * Gives the settings singleton the application context at startup, before any screen reads
 * AppSettings.instance.
 */
package com.velsarel.android.app.passwordgenerator

import android.app.Application
import com.velsarel.android.app.passwordgenerator.preference.AppSettings

class PasswordGeneratorApplication : Application()
{
    override fun onCreate()
    {
        super.onCreate()

        // Hand the application context to the settings, which are read on first use
        AppSettings.applicationContext = applicationContext
    }
}
