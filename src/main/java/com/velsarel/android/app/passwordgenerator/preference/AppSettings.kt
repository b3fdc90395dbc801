/*
 * Holds the user's generator and app settings in one lazily created instance, and reads each field
 * once from the private preferences file when that instance is built. Screens change the public
 * fields directly and then store them: saveSettings writes every field in one edit, and applyTheme
 * writes only the theme. The instance can be built only after applicationContext is set.
 * destroyInstance drops it, so the next access reads the stored values again and any unsaved
 * changes are lost. getColor resolves theme attributes through Resources.Theme objects cached per
 * style id.
 */
package com.velsarel.android.app.passwordgenerator.preference

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.util.TypedValue
import com.velsarel.android.app.passwordgenerator.R
import com.velsarel.android.app.passwordgenerator.enumeration.AppThemeType

class AppSettings private constructor(private val context: Context)
{
    /*
     * Properties
     */

    private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Defaults apply when a key was never saved: 16 characters, one password, lower case, upper
     * case and numbers on, symbols off.
     */
    var mPasswordLength = preferences.getInt("passwordLength", 16)
    var mPasswordsCount = preferences.getInt("passwordsCount", 1)
    var mPasswordUseLowerCase = preferences.getBoolean("passwordUseLowerCase", true)
    var mPasswordUseUpperCase = preferences.getBoolean("passwordUseUpperCase", true)
    var mPasswordUseNumbers = preferences.getBoolean("passwordUseNumbers", true)
    var mPasswordUseSymbols = preferences.getBoolean("passwordUseSymbols", false)
    var mPasswordUseUniqueChars = preferences.getBoolean("passwordUseUniqueChars", false)
    var mPasswordUseSimilarChars = preferences.getBoolean("passwordUseSimilarChars", true)
    var mPasswordOmitYZ = preferences.getBoolean("passwordOmitYZ", false)
    /**
     * getString returns the given default when the key is absent, so the !! holds for a missing
     * key.
     */
    var mPasswordSymbols: String = preferences.getString("passwordSymbols", DEFAULT_PASSWORD_SYMBOLS)!!
    var mPasswordSeed: String = preferences.getString("passwordSeed", "")!!
    /**
     * The theme is stored as the enum ordinal and mapped back by index into values().
     */
    var mAppTheme = AppThemeType.values()[preferences.getInt(KEY_APP_THEME, AppThemeType.LIGHT.ordinal)]
    var mAutoClipboardClearing = preferences.getBoolean("autoClipboardClearing", false)
    var mColorizeCharacters = preferences.getBoolean("colorizeCharacters", false)
    var mRateDialogShown = preferences.getBoolean("rateDialogShown", false)
    var mApplicationLaunchCount = preferences.getInt("applicationLaunchCount", 0)

    // Built themes by style id, for getColor
    private val themes = HashMap<Int, Resources.Theme>()

    // Background of the password row icons
    val rippleBackground = R.drawable.ripple_background

    /*
     * Methods
     */

    // Style of the selected app theme
    fun getAppThemeId(): Int
    {
        // The when is used as a value over the enum, so a new theme type will not compile until it
        // gets a style here.
        return when (mAppTheme)
        {
            AppThemeType.LIGHT -> R.style.AppTheme_Light
            AppThemeType.DARK -> R.style.AppTheme_Dark
        }
    }

    // Colour of a theme attribute in the selected app theme; each theme is built once, as the
    // password rows ask for colours on every edit
    fun getColor(attr: Int): Int
    {
        // A theme change gives a new style id and so a new cached entry; the theme built for the
        // old id stays in the map.
        val theme = themes.getOrPut(getAppThemeId())
        {
            context.resources.newTheme().apply { applyStyle(getAppThemeId(), true) }
        }
        val typedValue = TypedValue()
        // resolveRefs set to true follows references, so data holds the final value, which for a
        // colour attribute is the ARGB int.
        theme.resolveAttribute(attr, typedValue, true)
        return typedValue.data
    }

    // Save the selected app theme
    fun applyTheme()
    {
        // apply() writes in the background; every other changed field stays unsaved until
        // saveSettings.
        preferences.edit().putInt(KEY_APP_THEME, mAppTheme.ordinal).apply()
    }

    // Save all settings
    fun saveSettings()
    {
        // One editor and one apply make all keys land together, including the launch count and the
        // rated flag.
        preferences.edit()
            .putInt("passwordLength", mPasswordLength)
            .putInt("passwordsCount", mPasswordsCount)
            .putBoolean("passwordUseLowerCase", mPasswordUseLowerCase)
            .putBoolean("passwordUseUpperCase", mPasswordUseUpperCase)
            .putBoolean("passwordUseNumbers", mPasswordUseNumbers)
            .putBoolean("passwordUseSymbols", mPasswordUseSymbols)
            .putBoolean("passwordUseUniqueChars", mPasswordUseUniqueChars)
            .putBoolean("passwordUseSimilarChars", mPasswordUseSimilarChars)
            .putBoolean("passwordOmitYZ", mPasswordOmitYZ)
            .putString("passwordSymbols", mPasswordSymbols)
            .putString("passwordSeed", mPasswordSeed)
            .putInt(KEY_APP_THEME, mAppTheme.ordinal)
            .putBoolean("autoClipboardClearing", mAutoClipboardClearing)
            .putBoolean("colorizeCharacters", mColorizeCharacters)
            .putBoolean("rateDialogShown", mRateDialogShown)
            .putInt("applicationLaunchCount", mApplicationLaunchCount)
            .apply()
    }

    /*
     * Constants
     */

    companion object
    {
        private const val PREFERENCES_NAME = "settings"
        private const val KEY_APP_THEME = "appTheme"

        // Bounds for clamping typed and stepped values: length 4..64, count 1..20.
        const val MIN_PASSWORD_LENGTH = 4
        const val MAX_PASSWORD_LENGTH = 64
        const val MIN_PASSWORDS_COUNT = 1
        const val MAX_PASSWORDS_COUNT = 20
        const val DEFAULT_PASSWORD_SYMBOLS = "!#$%&*+-=?@^_~"
        const val CLIPBOARD_LABEL = "password"
        // In milliseconds, so 60000 is one minute.
        const val CLIPBOARD_CLEAR_DELAY = 60000L
        const val PASSWORD_LOWER_CASE = "abcdefghijklmnopqrstuvwxyz"
        const val PASSWORD_UPPER_CASE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
        const val PASSWORD_NUMBERS = "0123456789"
        // Groups of look-alike characters; each is used as a regular expression of itself
        val SIMILAR_CHARS = arrayOf("iIl1", "oO0", "sS5", "bB8")
        const val YZ_CHARS = "yYzZ"

        // Set by the application at its start
        lateinit var applicationContext: Context

        private var sInstance: AppSettings? = null

        // The settings, read from the saved values on first use
        val instance: AppSettings
            get()
            {
                // Reading applicationContext before the application has set it throws
                // UninitializedPropertyAccessException.
                if (sInstance == null)
                {
                    sInstance = AppSettings(applicationContext)
                }
                return sInstance!!
            }

        // Release the instance; the next use reads the saved values again
        fun destroyInstance()
        {
            sInstance = null
        }
    }
}
