package com.velsarel.android.app.passwordgenerator.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.velsarel.android.app.passwordgenerator.R
import com.velsarel.android.app.passwordgenerator.enumeration.AppThemeType
import com.velsarel.android.app.passwordgenerator.preference.AppSettings
import com.velsarel.android.app.passwordgenerator.util.Review
import com.velsarel.android.app.passwordgenerator.util.Util
import java.security.SecureRandom
import java.util.Random
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class MainActivity : AppCompatActivity()
{
    /*
     * Inner classes
     */

    // Click listener for a dialog
    private inner class DialogClickListener(private val action: Int,
                                            private val originalTheme: AppThemeType?) : DialogInterface.OnClickListener
    {
        override fun onClick(dialog: DialogInterface?, which: Int)
        {
            // Note: the "which" parameter does not correspond to predefined button types!
            when (action)
            {
                1 ->
                {
                    // Quit the app
                    clearClipboard()
                    // The clipboard is cleared synchronously before finishing, so any pending
                    // delayed clear is no longer needed.
                    finish()
                }

                2 ->
                {
                    // Rate the app and quit app
                    AppSettings.instance.mRateDialogShown = true
                    Review.openGooglePlayForRating(this@MainActivity, packageName)
                    // The flag is set before leaving, so the rating prompt is not offered again.
                    finish()
                }

                3 ->
                {
                    // Quit the app
                    finish()
                }

                4 ->
                {
                    // Restore the original app theme
                    AppSettings.instance.mAppTheme = originalTheme!!
                }
            }
        }
    }

    // Click listener for single choice items in a dialog
    private class ThemeChoiceListener : DialogInterface.OnClickListener
    {
        override fun onClick(dialog: DialogInterface?, which: Int)
        {
            // Note: the "which" parameter does not correspond to predefined button types!
            // Note 2: temporarily save the selected app theme
            AppSettings.instance.mAppTheme = AppThemeType.values()[which]
        }
    }

    // Click listener for confirmation of app theme change
    private inner class ThemeConfirmListener(private val oldTheme: AppThemeType) : DialogInterface.OnClickListener
    {
        override fun onClick(dialog: DialogInterface?, which: Int)
        {
            // Note: the "which" parameter does not correspond to predefined button types!
            if (oldTheme != AppSettings.instance.mAppTheme)
            {
                // Save new app theme and refresh the app
                AppSettings.instance.applyTheme()
                Util.refreshActivity(this@MainActivity)
            }
        }
    }

    // Click listener for buttons
    private inner class ButtonClickListener(private val action: Int) : View.OnClickListener
    {
        override fun onClick(v: View)
        {
            when (action)
            {
                // Password length minus button
                0 ->
                {
                    if (AppSettings.instance.mPasswordLength > AppSettings.MIN_PASSWORD_LENGTH)
                    {
                        AppSettings.instance.mPasswordLength -= 1
                        // setText runs the length watcher, which stores a clamped value. That
                        // watcher does not regenerate, so the next call is needed.
                        passwordLengthEditText!!.setText(AppSettings.instance.mPasswordLength.toString())
                        updateGeneratedPasswords()
                    }
                }
                // Password length plus button
                1 ->
                {
                    if (AppSettings.instance.mPasswordLength < AppSettings.MAX_PASSWORD_LENGTH)
                    {
                        AppSettings.instance.mPasswordLength += 1
                        passwordLengthEditText!!.setText(AppSettings.instance.mPasswordLength.toString())
                        updateGeneratedPasswords()
                    }
                }
                // Generate all passwords button
                2 ->
                {
                    updateGeneratedPasswords()
                }
                // Copy all passwords button
                3 ->
                {
                    val allPasswords = passwordEditTexts
                            .filter { it.text.trim().toString() != "" }
                            .map { it.text.trim().toString() }
                            .joinToString("\n")
                    // Blank rows are skipped and the rest are joined one per line. Nothing is
                    // copied if all rows are blank.
                    if (allPasswords != "")
                    {
                        copyToClipboard(allPasswords, true)
                    }
                }
                // Passwords count minus button
                4 ->
                {
                    if (AppSettings.instance.mPasswordsCount > AppSettings.MIN_PASSWORDS_COUNT)
                    {
                        AppSettings.instance.mPasswordsCount -= 1
                        // setText runs the count watcher, which already rebuilds the rows and
                        // regenerates. The two calls below then run the same work again.
                        passwordsCountEditText!!.setText(AppSettings.instance.mPasswordsCount.toString())
                        updatePasswordLayouts(false)
                        updateGeneratedPasswords()
                    }
                }
                // Passwords count plus button
                5 ->
                {
                    if (AppSettings.instance.mPasswordsCount < AppSettings.MAX_PASSWORDS_COUNT)
                    {
                        AppSettings.instance.mPasswordsCount += 1
                        passwordsCountEditText!!.setText(AppSettings.instance.mPasswordsCount.toString())
                        updatePasswordLayouts(false)
                        updateGeneratedPasswords()
                    }
                }
            }
        }
    }

    // Checkbox listener that saves the state of the selected option
    private class CheckBoxCheckedListener(private val checkboxType: Int) : CompoundButton.OnCheckedChangeListener
    {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean)
        {
            when (checkboxType)
            {
                0 -> AppSettings.instance.mPasswordUseLowerCase = isChecked
                1 -> AppSettings.instance.mPasswordUseUpperCase = isChecked
                2 -> AppSettings.instance.mPasswordUseNumbers = isChecked
                3 -> AppSettings.instance.mPasswordUseUniqueChars = isChecked
                4 -> AppSettings.instance.mPasswordUseSimilarChars = isChecked
                5 -> AppSettings.instance.mPasswordOmitYZ = isChecked
            }
        }
    }

    // Checkbox listener that saves the symbols option and enables or disables the symbols field
    private inner class CustomSymbolsCheckedListener : CompoundButton.OnCheckedChangeListener
    {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean)
        {
            AppSettings.instance.mPasswordUseSymbols = isChecked
            // The symbols field is disabled when unchecked, but its text is kept and its watcher
            // still saves changes.
            symbolsEditText!!.isEnabled = isChecked
            updateGeneratedPasswords()
        }
    }

    // Click listener for generate and copy icons on a password row
    private inner class PasswordRowClickListener(private val editText: EditText,
                                                 private val action: Int) : View.OnClickListener
    {
        override fun onClick(v: View)
        {
            when (action)
            {
                // Generate one password
                0 ->
                {
                    val newPassword = generatePassword(AppSettings.instance.mPasswordLength, seedEditText!!.text.toString())
                    // When no characters are available, the row keeps its current text.
                    if (newPassword != "")
                    {
                        editText.setText(newPassword)
                    }
                }
                // Copy one password
                1 ->
                {
                    // The copy is trimmed, so leading and trailing whitespace typed into a row is
                    // not copied.
                    if (editText.text.trim().toString() != "")
                    {
                        copyToClipboard(editText.text.trim().toString(), false)
                    }
                }
            }
        }
    }

    /*
     * Properties
     */

    private var mainLayout: LinearLayout? = null
    private var passwordsLayout: LinearLayout? = null

    private var lowerCaseCheckBox: CheckBox? = null
    private var upperCaseCheckBox: CheckBox? = null
    private var numbersCheckBox: CheckBox? = null
    private var customSymbolsCheckBox: CheckBox? = null
    private var uniqueCharsCheckBox: CheckBox? = null
    private var similarCharsCheckBox: CheckBox? = null
    private var omitYZCheckBox: CheckBox? = null

    private var symbolsEditText: EditText? = null
    private var passwordsCountEditText: EditText? = null
    private var passwordLengthEditText: EditText? = null
    private var seedEditText: EditText? = null

    private val passwordEditTexts: MutableList<EditText> = ArrayList()
    private val generateButtons: MutableList<ImageView> = ArrayList()
    private val copyButtons: MutableList<ImageView> = ArrayList()
    private val strengthTextViews: MutableList<TextView> = ArrayList()
    private val strengthProgressBars: MutableList<ProgressBar> = ArrayList()

    private var passwordsCountMinusButton: Button? = null
    private var passwordsCountPlusButton: Button? = null
    private var passwordLengthMinusButton: Button? = null
    private var passwordLengthPlusButton: Button? = null
    private var generateButton: Button? = null
    private var copyButton: Button? = null

    private val secureRandom = SecureRandom()
    private val handler = Handler(Looper.getMainLooper())

    /*
     * Methods overrides
     */

    override fun onCreate(savedInstanceState: Bundle?)
    {
        // Clear the exit animation listener of the system splash screen (available since API level 31)
        if (SDK_INT >= Build.VERSION_CODES.S)
        {
            splashScreen.clearOnExitAnimationListener()
        }

        super.onCreate(savedInstanceState)

        // Set the user selected app theme
        setTheme(AppSettings.instance.getAppThemeId())
        // The theme is applied by setTheme above, which must happen before the layout is inflated
        // so the views use it.
        setContentView(R.layout.activity_main)

        // Increase application launch counter
        AppSettings.instance.mApplicationLaunchCount += 1

        // Set the existing Toolbar as ActionBar
        setSupportActionBar(findViewById(R.id.toolbar))

        // Sets the app status bar color (required since the API level is at least 35)
        mainLayout = findViewById(R.id.linearLayoutMain)
        if (mainLayout != null && SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
        {
            // On API 35 and above the layout must contain the status bar placeholder, otherwise !!
            // throws.
            Util.setStatusBarColor(
                mainLayout!!.findViewById<View>(R.id.android15statusBarPlaceHolder)!!,
                mainLayout!!,
                AppSettings.instance.getColor(R.attr.primary_dark))
        }

        passwordsLayout = findViewById(R.id.linearLayoutPasswords)
        symbolsEditText = findViewById(R.id.editTextSymbols)
        passwordsCountEditText = findViewById(R.id.editTextPasswordsCount)
        passwordLengthEditText = findViewById(R.id.editTextPasswordLength)
        seedEditText = findViewById(R.id.editTextSeed)

        val symbols = symbolsEditText
        if (symbols != null)
        {
            // Set the symbols textedit field initial values
            symbols.isEnabled = AppSettings.instance.mPasswordUseSymbols
            symbols.setText(AppSettings.instance.mPasswordSymbols)

            // Trim spaces on either side of the symbols text (handle changes after typing input)
            symbols.addTextChangedListener(object : TextWatcher
            {
                override fun afterTextChanged(editable: Editable)
                {
                    // Trim spaces on either side of the symbols text
                    val value = editable.toString()
                    var start = 0
                    var end = value.length - 1
                    var lastEmpty = false

                    while (start <= end)
                    {
                        // Control characters and space, codes 0 to 32, count as blank. The first
                        // loop phase moves start past leading blanks, and the second moves end
                        // back past trailing ones.
                        val isBlank = value[if (!lastEmpty) start else end].code <= 32
                        if (!lastEmpty)
                        {
                            if (isBlank)
                            {
                                start++
                            }
                            else
                            {
                                lastEmpty = true
                            }
                        }
                        else
                        {
                            if (isBlank)
                            {
                                end--
                            }
                            else
                            {
                                break
                            }
                        }
                    }
                    // For example, "  #$ " is stored as "#$". All-blank or empty text leaves start
                    // == end + 1, which gives an empty string. Only the stored setting is trimmed;
                    // the field text is not.
                    AppSettings.instance.mPasswordSymbols = value.subSequence(start, end + 1).toString()
                }

                override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int)
                {
                }

                override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int)
                {
                }
            })
        }

        val passwordsCount = passwordsCountEditText
        if (passwordsCount != null)
        {
            // Set the passwords count textedit field initial value
            passwordsCount.setText(AppSettings.instance.mPasswordsCount.toString())

            // Verify the passwords count value (handle changes after typing input)
            passwordsCount.addTextChangedListener(object : TextWatcher
            {
                override fun afterTextChanged(editable: Editable)
                {
                    try
                    {
                        // The clamp only affects the stored value. Out-of-range text stays visible
                        // in the field.
                        AppSettings.instance.mPasswordsCount = Util.clamp(editable.toString().toInt(),
                            AppSettings.MIN_PASSWORDS_COUNT,
                            AppSettings.MAX_PASSWORDS_COUNT)
                    }
                    catch (e: NumberFormatException)
                    {
                        // Empty or non-numeric text, such as a cleared field while typing, falls
                        // back to the minimum count without rewriting the field.
                        AppSettings.instance.mPasswordsCount = AppSettings.MIN_PASSWORDS_COUNT
                    }

                    // Rebuilding the rows discards every existing password, so the rows must be
                    // regenerated straight afterwards.
                    updatePasswordLayouts(false)
                    updateGeneratedPasswords()
                }

                override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int)
                {
                }

                override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int)
                {
                }
            })
        }

        val passwordLength = passwordLengthEditText
        if (passwordLength != null)
        {
            // Verify the password Length value (handle changes after typing input)
            passwordLength.addTextChangedListener(object : TextWatcher
            {
                override fun afterTextChanged(editable: Editable)
                {
                    try
                    {
                        // Typed lengths are clamped into range but do not regenerate passwords.
                        // The new length takes effect on the next generate.
                        AppSettings.instance.mPasswordLength = Util.clamp(editable.toString().toInt(),
                            AppSettings.MIN_PASSWORD_LENGTH,
                            AppSettings.MAX_PASSWORD_LENGTH)
                    }
                    catch (e: NumberFormatException)
                    {
                        AppSettings.instance.mPasswordLength = AppSettings.MIN_PASSWORD_LENGTH
                    }
                }

                override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int)
                {
                }

                override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int)
                {
                }
            })
            // The watcher is attached before this setText, so the stored length is clamped once at
            // startup.
            passwordLength.setText(AppSettings.instance.mPasswordLength.toString())
        }

        val seed = seedEditText
        if (seed != null)
        {
            // Set the seed textedit field initial values
            seed.setText(AppSettings.instance.mPasswordSeed)

            // Save the password seed value (handle changes after typing input)
            seed.addTextChangedListener(object : TextWatcher
            {
                override fun afterTextChanged(editable: Editable)
                {
                    AppSettings.instance.mPasswordSeed = editable.toString()
                }

                override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int)
                {
                }

                override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int)
                {
                }
            })
        }

        lowerCaseCheckBox = findViewById(R.id.checkBoxLowerCase)
        upperCaseCheckBox = findViewById(R.id.checkBoxUpperCase)
        numbersCheckBox = findViewById(R.id.checkBoxNumbers)
        customSymbolsCheckBox = findViewById(R.id.checkBoxCustomSymbols)
        uniqueCharsCheckBox = findViewById(R.id.checkBoxUniqueChars)
        similarCharsCheckBox = findViewById(R.id.checkBoxSimilarChars)
        omitYZCheckBox = findViewById(R.id.checkBoxOmitYZ)

        val lowerCaseLettersCheckBox = lowerCaseCheckBox
        if (lowerCaseLettersCheckBox != null)
        {
            // Listeners are attached before isChecked is set, so the stored value is written back
            // to AppSettings unchanged.
            lowerCaseLettersCheckBox.setOnCheckedChangeListener(CheckBoxCheckedListener(0))
            lowerCaseLettersCheckBox.isChecked = AppSettings.instance.mPasswordUseLowerCase
        }

        val upperCaseLettersCheckBox = upperCaseCheckBox
        if (upperCaseLettersCheckBox != null)
        {
            upperCaseLettersCheckBox.setOnCheckedChangeListener(CheckBoxCheckedListener(1))
            upperCaseLettersCheckBox.isChecked = AppSettings.instance.mPasswordUseUpperCase
        }

        val numbersCheckBox = numbersCheckBox
        if (numbersCheckBox != null)
        {
            numbersCheckBox.setOnCheckedChangeListener(CheckBoxCheckedListener(2))
            numbersCheckBox.isChecked = AppSettings.instance.mPasswordUseNumbers
        }

        val symbolsCheckBox = customSymbolsCheckBox
        if (symbolsCheckBox != null)
        {
            // A regeneration triggered here finds no password rows yet, because the rows are
            // created at the end of onCreate.
            symbolsCheckBox.setOnCheckedChangeListener(CustomSymbolsCheckedListener())
            symbolsCheckBox.isChecked = AppSettings.instance.mPasswordUseSymbols
        }

        val uniqueCharsCheckBox = uniqueCharsCheckBox
        if (uniqueCharsCheckBox != null)
        {
            uniqueCharsCheckBox.setOnCheckedChangeListener(CheckBoxCheckedListener(3))
            uniqueCharsCheckBox.isChecked = AppSettings.instance.mPasswordUseUniqueChars
        }

        val similarCharsCheckBox = similarCharsCheckBox
        if (similarCharsCheckBox != null)
        {
            similarCharsCheckBox.setOnCheckedChangeListener(CheckBoxCheckedListener(4))
            similarCharsCheckBox.isChecked = AppSettings.instance.mPasswordUseSimilarChars
        }

        val omitYZCheckBox = omitYZCheckBox
        if (omitYZCheckBox != null)
        {
            omitYZCheckBox.setOnCheckedChangeListener(CheckBoxCheckedListener(5))
            omitYZCheckBox.isChecked = AppSettings.instance.mPasswordOmitYZ
        }

        passwordsCountMinusButton = findViewById(R.id.buttonPasswordsCountMinus)
        passwordsCountPlusButton = findViewById(R.id.buttonPasswordsCountPlus)
        passwordLengthMinusButton = findViewById(R.id.buttonPasswordLengthMinus)
        passwordLengthPlusButton = findViewById(R.id.buttonPasswordLengthPlus)
        generateButton = findViewById(R.id.buttonGenerate)
        copyButton = findViewById(R.id.buttonCopy)

        passwordsCountMinusButton?.setOnClickListener(ButtonClickListener(4))
        passwordsCountPlusButton?.setOnClickListener(ButtonClickListener(5))
        passwordLengthMinusButton?.setOnClickListener(ButtonClickListener(0))
        passwordLengthPlusButton?.setOnClickListener(ButtonClickListener(1))
        generateButton?.setOnClickListener(ButtonClickListener(2))
        copyButton?.setOnClickListener(ButtonClickListener(3))

        // Intercept the activity back button, optionally clear the clipboard and optionally ask
        // the user to rate the app before quitting the app
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true)
        {
            override fun handleOnBackPressed()
            {
                handleOnBack()
            }
        })

        // Update the layout for inputting passwords based on the selected passwords count and
        // create one initial strong password
        updatePasswordLayouts(true)
        // The rows must exist before generating, because updateGeneratedPasswords only fills
        // existing rows.
        updateGeneratedPasswords()

        // Show the in-app rating dialog
        Review.showInAppReview(this)
    }

    // Create the options menu
    override fun onCreateOptionsMenu(menu: Menu): Boolean
    {
        menuInflater.inflate(R.menu.main, menu)

        // Check the menu item based on the current setting
        val clipboardClearing = menu.findItem(R.id.auto_clipboard_clearing)
        clipboardClearing?.isChecked = AppSettings.instance.mAutoClipboardClearing

        // Check the menu item based on the current setting
        val colorizeCharacters = menu.findItem(R.id.colorize_characters)
        colorizeCharacters?.isChecked = AppSettings.instance.mColorizeCharacters

        return true
    }

    // Clean up the AppSettings instance
    override fun onDestroy()
    {
        super.onDestroy()

        // The settings instance is released after super.onDestroy(). Changes are persisted in
        // onPause.
        AppSettings.destroyInstance()
    }

    // Called when the configuration of the app has changed (e.g. screen rotated 90 degrees)
    override fun onConfigurationChanged(newConfig: Configuration)
    {
        super.onConfigurationChanged(newConfig)
    }

    // Handle selecting item on the options menu
    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        return when (item.itemId)
        {
            // Main menu
            R.id.menu_about ->
            {
                // Start the "About" activity
                startActivity(Intent(this, AboutActivity::class.java))
                true
            }

            R.id.colorize_characters ->
            {
                // Toggle enabled state of the character colorizing and check or uncheck the menu
                // item based on the current setting
                AppSettings.instance.mColorizeCharacters = !AppSettings.instance.mColorizeCharacters
                item.isChecked = AppSettings.instance.mColorizeCharacters

                // Preserve selection, deselect the text and update the password character colors
                for (passwordEditText in passwordEditTexts)
                {
                    // setText moves the cursor, so the selection is read first and restored
                    // afterwards.
                    val textStart = passwordEditText.selectionStart
                    val textEnd = passwordEditText.selectionEnd
                    val text = passwordEditText.text
                    // Setting the text again runs the row's text watchers, which rebuild or remove
                    // the colour spans under the new setting.
                    passwordEditText.setText("")
                    passwordEditText.setText(text)
                    passwordEditText.setSelection(textStart, textEnd)
                }

                true
            }

            R.id.menu_app_theme ->
            {
                // Create a new "Select app theme" dialog
                val savedAppTheme = AppSettings.instance.mAppTheme
                val appThemes = resources.getStringArray(R.array.app_theme)
                val alertDialogBuilder = AlertDialog.Builder(this)
                alertDialogBuilder.setTitle(getString(R.string.main_activity_menu_app_theme))
                // The list index is used as the AppThemeType ordinal in both directions, so the
                // app_theme array must list themes in enum order.
                alertDialogBuilder.setSingleChoiceItems(appThemes, AppSettings.instance.mAppTheme.ordinal,
                    ThemeChoiceListener())
                alertDialogBuilder.setNegativeButton(R.string.dialog_button_cancel,
                    DialogClickListener(4, savedAppTheme))
                alertDialogBuilder.setPositiveButton(R.string.dialog_button_ok,
                    ThemeConfirmListener(savedAppTheme))
                alertDialogBuilder.show()

                true
            }

            R.id.menu_tips ->
            {
                // Create a new "Tips" dialog
                val alertDialogBuilder = AlertDialog.Builder(this)
                alertDialogBuilder.setTitle(R.string.main_activity_menu_tips)
                alertDialogBuilder.setMessage(R.string.dialog_tips_text)
                alertDialogBuilder.setPositiveButton(R.string.dialog_button_ok, null)
                alertDialogBuilder.show()

                true
            }

            R.id.menu_password_strength ->
            {
                // Create a new "Password strength" dialog
                val alertDialogBuilder = AlertDialog.Builder(this)
                alertDialogBuilder.setTitle(R.string.main_activity_menu_password_strength)
                val desc = getString(R.string.dialog_password_strength_text)
                // app_name is passed twice, so the format string can use it in two places.
                alertDialogBuilder.setMessage(String.format(desc, getString(R.string.app_name), getString(R.string.app_name)))
                alertDialogBuilder.setPositiveButton(R.string.dialog_button_ok, null)
                alertDialogBuilder.show()

                true
            }

            R.id.menu_help ->
            {
                // Create a new "Help" dialog
                val alertDialogBuilder = AlertDialog.Builder(this)
                alertDialogBuilder.setTitle(R.string.main_activity_menu_help)
                alertDialogBuilder.setMessage(getString(R.string.dialog_help_text))
                alertDialogBuilder.setPositiveButton(R.string.dialog_button_ok, null)
                alertDialogBuilder.show()
                true
            }

            R.id.auto_clipboard_clearing ->
            {
                // Toggle enabled state of the clipboard auto clearing and check or uncheck the menu
                // item based on the current setting
                AppSettings.instance.mAutoClipboardClearing = !AppSettings.instance.mAutoClipboardClearing
                item.isChecked = AppSettings.instance.mAutoClipboardClearing
                true
            }

            R.id.menu_reset_symbols ->
            {
                // Reset the defined symbols
                symbolsEditText!!.setText(AppSettings.DEFAULT_PASSWORD_SYMBOLS)
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    // Called when the Activity is hidden partially or completely
    override fun onPause()
    {
        // Settings are saved on every pause, not only when quitting.
        super.onPause()

        // Save the settings
        AppSettings.instance.saveSettings()
    }

    // Called when the Activity becomes visible again
    override fun onResume()
    {
        super.onResume()
    }

    /*
     * Methods
     */

    private fun handleOnBack()
    {
        // The clipboard prompt takes priority over the rating prompt. Answering No only dismisses
        // it, and the app stays open.
        if (AppSettings.instance.mAutoClipboardClearing && hasDataInClipboard())
        {
            // App asks to clear clipboard
            val alertDialogBuilder = AlertDialog.Builder(this)
            val clearText = getString(R.string.dialog_quit_clipboard)
            // app_name is passed twice here as well, matching the clipboard prompt's format
            // string.
            alertDialogBuilder.setMessage(String.format(clearText, getString(R.string.app_name), getString(R.string.app_name)))
            alertDialogBuilder.setPositiveButton(getString(R.string.dialog_button_yes), DialogClickListener(1, null))
            alertDialogBuilder.setNegativeButton(getString(R.string.dialog_button_no), null)
            alertDialogBuilder.show()
        }
        else if (!AppSettings.instance.mRateDialogShown &&
            AppSettings.instance.mApplicationLaunchCount >= 5)
        {
            // App asks to rate the app and then quit
            val alertDialogBuilder = AlertDialog.Builder(this)
            val rateText = getString(R.string.dialog_quit_rate)
            alertDialogBuilder.setMessage(String.format(rateText, getString(R.string.app_name)))
            // Only Rate it sets mRateDialogShown. No thanks quits without setting it, so the
            // prompt returns on a later back press.
            alertDialogBuilder.setPositiveButton(getString(R.string.dialog_button_rate_it), DialogClickListener(2, null))
            alertDialogBuilder.setNegativeButton(getString(R.string.dialog_button_no_thanks), DialogClickListener(3, null))
            alertDialogBuilder.show()
        }
        else
        {
            // Used when we don't ask to quit the app
            finish()
        }
    }

    // Empty the clipboard
    private fun clearClipboard()
    {
        val clipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager

        if (SDK_INT >= Build.VERSION_CODES.P)
        {
            clipboardManager.clearPrimaryClip()
        }
        else
        {
            // Below API 28 there is no clearPrimaryClip, so the clipboard is overwritten with an
            // empty text clip instead.
            clipboardManager.setPrimaryClip(ClipData.newPlainText(AppSettings.CLIPBOARD_LABEL, ""))
        }
    }

    // Copy text to the clipboard, show an info message and optionally schedule an auto-clearing
    private fun copyToClipboard(text: String, hasMultiplePasswords: Boolean)
    {
        val clipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager.setPrimaryClip(ClipData.newPlainText(AppSettings.CLIPBOARD_LABEL, text))

        // Show the password was copied message and clearing timeout message (if it is enabled)
        val pluralMsg = getString(R.string.main_activity_info_copied_to_clipboard_plural)
        val singularMsg = getString(R.string.main_activity_info_copied_to_clipboard_singular)
        val timeoutMsg = getString(R.string.main_activity_info_clear_clipboard_timeout)
        val timeoutText = if (AppSettings.instance.mAutoClipboardClearing) " $timeoutMsg" else ""
        val message = if (hasMultiplePasswords) pluralMsg else singularMsg
        Toast.makeText(this, "${message}${timeoutText}", Toast.LENGTH_LONG).show()

        if (AppSettings.instance.mAutoClipboardClearing)
        {
            // Restart the clipboard auto-clearing delay
            handler.removeCallbacksAndMessages(null)
            // Removing every pending message first keeps at most one clear scheduled, timed from
            // the latest copy. This handler posts nothing else.
            handler.postDelayed({ clearClipboard() }, AppSettings.CLIPBOARD_CLEAR_DELAY)
        }
    }

    // Regenerate the passwords in all password rows
    private fun updateGeneratedPasswords()
    {
        for (i in 0 until passwordEditTexts.size)
        {
            val passwordLength = AppSettings.instance.mPasswordLength
            val newPassword = generatePassword(passwordLength, seedEditText!!.text.toString())
            // An empty result leaves the previous password in the row.
            if (newPassword != "")
            {
                passwordEditTexts[i].setText(newPassword)

                // Move the cursor of the first password row to the end of the input
                if (i == 0)
                {
                    // Only the first row's cursor is moved to the end.
                    passwordEditTexts[i].setSelection(passwordEditTexts[i].text.length)
                }
            }
        }
    }

    // Generate a password of the specified length, seeded by the specified seed if it is not empty
    private fun generatePassword(length: Int, seed: String): String
    {
        var dataSet = ""
        var dataSetLength = 0
        val password = StringBuilder()
        // An empty seed uses the shared generator. Otherwise a new SecureRandom is built from the
        // seed bytes on every call.
        val randomGenerator: Random = if (seed == "")
        {
            secureRandom
        }
        else
        {
            SecureRandom(seed.toByteArray())
        }

        // The pool is built from the live checkbox states rather than from AppSettings, so every
        // checkbox must have been found in the layout.
        if (lowerCaseCheckBox!!.isChecked)
        {
            dataSet += AppSettings.PASSWORD_LOWER_CASE
            dataSetLength += AppSettings.PASSWORD_LOWER_CASE.length
        }
        if (upperCaseCheckBox!!.isChecked)
        {
            dataSet += AppSettings.PASSWORD_UPPER_CASE
            dataSetLength += AppSettings.PASSWORD_UPPER_CASE.length
        }
        if (numbersCheckBox!!.isChecked)
        {
            dataSet += AppSettings.PASSWORD_NUMBERS
            dataSetLength += AppSettings.PASSWORD_NUMBERS.length
        }
        if (customSymbolsCheckBox!!.isChecked)
        {
            // Trim input symbols characters on both side
            val input = symbolsEditText!!.text.toString()
            var start = 0
            var end = input.length - 1
            var lastEmpty = false

            while (start <= end)
            {
                // This uses the same trimming as the symbols field watcher, applied to the live
                // field text.
                val isBlank = input[if (!lastEmpty) start else end].code <= 32
                if (!lastEmpty)
                {
                    if (isBlank)
                    {
                        start++
                    }
                    else
                    {
                        lastEmpty = true
                    }
                }
                else
                {
                    if (isBlank)
                    {
                        end--
                    }
                    else
                    {
                        break
                    }
                }
            }

            // Count the custom input characters not yet in the data set and add them to the data set
            val customSymbols = input.subSequence(start, end + 1).toString()
            var uniqueDataSet = dataSet
            for (i in customSymbols.indices)
            {
                val char = customSymbols[i].toString()
                if (!uniqueDataSet.contains(char))
                {
                    uniqueDataSet = "$uniqueDataSet$char"
                    // dataSetLength counts distinct characters, so a symbol already in a character
                    // class or typed twice adds nothing. For example, "#a#" on top of the
                    // lower-case letters adds 1.
                    dataSetLength += 1
                }
            }

            // All trimmed symbols are appended, duplicates included, so a repeated symbol is drawn
            // more often even though it counted once in dataSetLength.
            dataSet += customSymbols
        }

        if (!similarCharsCheckBox!!.isChecked)
        {
            // Remove all similar characters from the data set if selected to omit them
            for (i in AppSettings.SIMILAR_CHARS.indices)
            {
                for (j in AppSettings.SIMILAR_CHARS[i].indices)
                {
                    val originalDataSetLength = dataSet.length
                    // Each similar character is turned into a regular expression and every
                    // occurrence is removed from the data set.
                    dataSet = AppSettings.SIMILAR_CHARS[i][j].toString().toRegex().replace(dataSet, "")
                    if (originalDataSetLength > dataSet.length)
                    {
                        // One distinct character is subtracted however many copies the regex
                        // removed, keeping dataSetLength a count of distinct characters.
                        dataSetLength -= 1
                    }
                }
            }
        }

        if (omitYZCheckBox!!.isChecked)
        {
            // Remove all Y and Z characters from the data set if selected to omit them
            for (i in AppSettings.YZ_CHARS.indices)
            {
                val originalDataSetLength = dataSet.length
                // As with similar characters, one regex pass removes every copy of each Y/Z
                // character and counts it once.
                dataSet = AppSettings.YZ_CHARS[i].toString().toRegex().replace(dataSet, "")
                if (originalDataSetLength > dataSet.length)
                {
                    dataSetLength -= 1
                }
            }
        }

        // Generate password
        if (dataSet != "")
        {
            // At least MIN_PASSWORD_LENGTH characters are generated even if a smaller length is
            // passed in.
            val safeLength = max(length, AppSettings.MIN_PASSWORD_LENGTH)
            for (j in 0 until safeLength)
            {
                var char = dataSet[randomGenerator.nextInt(dataSet.length)]
                // Repeats are refused only while the password is shorter than the number of
                // distinct usable characters. Once every distinct character has been used, repeats
                // are allowed, so the retry loop below always ends. For example, a length of 12
                // with 10 distinct characters gives 10 distinct characters followed by 2 repeats.
                if (uniqueCharsCheckBox!!.isChecked && password.length < dataSetLength)
                {
                    // Keep randomly generating a character until one that is not already in
                    // password is found
                    while (password.contains(char.toString()))
                    {
                        char = dataSet[randomGenerator.nextInt(dataSet.length)]
                    }
                }

                password.append(char)
            }
        }

        // This is empty when no character class is checked, or when every selected character was
        // removed as similar or Y/Z. Callers then leave the row text unchanged.
        return password.toString()
    }

    // Update the password row layouts
    private fun updatePasswordLayouts(addFocus: Boolean)
    {
        // Remove existing layouts and row arrays
        passwordsLayout!!.removeAllViews()
        // The parallel lists are cleared together so that index i refers to the same row in each
        // of them.
        passwordEditTexts.clear()
        generateButtons.clear()
        copyButtons.clear()
        strengthTextViews.clear()
        strengthProgressBars.clear()

        for (i in 0 until AppSettings.instance.mPasswordsCount)
        {
            // Inflate a new password layout from XML
            val row = layoutInflater.inflate(R.layout.layout_password, /* root = */ null) as LinearLayout
            passwordsLayout!!.addView(row)

            // Find the newly inflated layout elements
            val passwordEditText: EditText = row.findViewById(R.id.editTextPassword)
            val strengthTextView: TextView = row.findViewById(R.id.textViewStrength)
            val strengthProgressBar: ProgressBar = row.findViewById(R.id.progressBarStrength)
            val generateButton: ImageView = row.findViewById(R.id.imageViewGenerate)
            val copyButton: ImageView = row.findViewById(R.id.imageViewCopy)

            // If we need to add focus, select the first row
            if (i == 0 && addFocus)
            {
                // Focus is only requested on the initial build, so rebuilding after a count change
                // does not move focus.
                passwordEditText.requestFocus()
            }

            // Colorize characters in the password if it is enabled
            passwordEditText.addTextChangedListener(object : TextWatcher
            {
                override fun afterTextChanged(editable: Editable)
                {
                    // Remove all character color spans from the current password
                    val spans: Array<ForegroundColorSpan> = editable.getSpans(0,
                        passwordEditText.text.length,
                        ForegroundColorSpan::class.java)
                    for (span in spans)
                    {
                        // Spans from the previous colouring are removed first, so spans do not
                        // pile up on each edit and turning colouring off leaves plain text.
                        editable.removeSpan(span)
                    }

                    if (AppSettings.instance.mColorizeCharacters)
                    {
                        // Add character color spans based on the character class
                        var spanStart = 0
                        // -1 matches no real class, so the first character always starts a new
                        // run.
                        var charClassStart = -1
                        for (spanEnd in editable.indices)
                        {
                            // Get the character class (0 numbers, 1 lower case, 2 upper case, 3 symbols)
                            val charClass = if (editable[spanEnd] in '0'..'9')
                            {
                                0
                            }
                            else if (editable[spanEnd] in 'a'..'z')
                            {
                                1
                            }
                            else if (editable[spanEnd] in 'A'..'Z')
                            {
                                2
                            }
                            else
                            {
                                3
                            }

                            // Setting color spans based on changing character classes
                            if (charClass != charClassStart || spanEnd == editable.length - 1)
                            {
                                // This closes the span for the previous class. It normally ends
                                // before spanEnd, but includes the last character when that
                                // character continues the same class. On the first character
                                // charClassStart is -1, which adds an empty 0..0 span. For "ab12"
                                // the spans are 0..0, 0..2 (lower case) and 2..4 (numbers).
                                editable.setSpan(
                                    ForegroundColorSpan(getCharsColor(charClassStart)),
                                    spanStart,
                                    spanEnd + (if (charClass == charClassStart && spanEnd == editable.length - 1) 1 else 0),
                                    0)

                                // Setting color span for the last single character with its
                                // own character class
                                if (charClass != charClassStart && spanEnd == editable.length - 1)
                                {
                                    // A final character whose class differs from the one before
                                    // would otherwise get no span, so it gets its own
                                    // one-character span.
                                    editable.setSpan(
                                        ForegroundColorSpan(getCharsColor(charClass)),
                                        spanEnd,
                                        spanEnd + 1,
                                        0)
                                }

                                // Move the character span start position and character class
                                spanStart = spanEnd
                                charClassStart = charClass
                            }
                        }
                    }
                }

                override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int)
                {
                }

                override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int)
                {
                    // Update password strength indicator, text and progress bar color
                    val passwordStrength = resources.getStringArray(R.array.other_password_strength)
                    // Reading passwordEditText here refers to this row's own field, captured by
                    // the closure.
                    val entropy = getPasswordEntropy(passwordEditText.text.toString())

                    val (textColor, strengthIndex) = when
                    {
                        // The thresholds are checked from the highest down, so the first match
                        // wins. 48, 80, 112 and 170 map to indices 1 to 4.
                        entropy >= 170 -> Pair(AppSettings.instance.getColor(R.attr.password_strength_ultra_strong), 4)
                        entropy >= 112 -> Pair(AppSettings.instance.getColor(R.attr.password_strength_very_strong), 3)
                        entropy >= 80 -> Pair(AppSettings.instance.getColor(R.attr.password_strength_strong), 2)
                        entropy >= 48 -> Pair(AppSettings.instance.getColor(R.attr.password_strength_medium), 1)
                        else -> Pair(AppSettings.instance.getColor(R.attr.password_strength_weak), 0)
                    }

                    // The other_password_strength array must have at least five entries for
                    // strengthIndex 0 to 4.
                    val text = passwordStrength[strengthIndex]

                    strengthTextView.setTextColor(textColor)
                    strengthTextView.text = getString(R.string.main_activity_textview_strength,
                        text,
                        entropy)

                    strengthProgressBar.progressDrawable.setColorFilter(textColor, PorterDuff.Mode.SRC_IN)
                    // The bar fills at 112 bits. For example, 56 gives 50, and anything from 112
                    // upward is capped at 100.
                    strengthProgressBar.progress = min((entropy * (100f / 112f)).roundToInt(), 100)
                }
            })

            // Set generate button
            generateButton.setBackgroundResource(AppSettings.instance.rippleBackground)
            generateButton.setOnClickListener(PasswordRowClickListener(passwordEditText, 0))

            // Set copy button
            copyButton.setBackgroundResource(AppSettings.instance.rippleBackground)
            copyButton.setOnClickListener(PasswordRowClickListener(passwordEditText, 1))
            passwordEditTexts.add(passwordEditText)
            generateButtons.add(generateButton)
            copyButtons.add(copyButton)
            // Each row's strength views are kept in the same order as passwordEditTexts.
            strengthTextViews.add(strengthTextView)
            strengthProgressBars.add(strengthProgressBar)
        }
    }

    // Determine the character color for defined character class
    private fun getCharsColor(charClass: Int): Int
    {
        // Any other value, including the -1 used for the first empty span, gets the symbols
        // colour.
        return when(charClass)
        {
            0 -> AppSettings.instance.getColor(R.attr.chars_color_numbers)
            1 -> AppSettings.instance.getColor(R.attr.chars_color_lower_case_letters)
            2 -> AppSettings.instance.getColor(R.attr.chars_color_upper_case_letters)
            else -> AppSettings.instance.getColor(R.attr.chars_color_symbols)
        }
    }

    // Determine the password entropy
    private fun getPasswordEntropy(text: String): Int
    {
        var uniqueCharsCount = 0
        var dataSetLength = 0
        var dataSet = ""
        var hasLowerCase = false
        var hasUpperCase = false
        var hasNumber = false

        // Count the unique characters of the text (first occurrences only)
        for (i in text.indices)
        {
            // Only a character's first occurrence is counted. For example, "abca" gives 3.
            if (i == text.indexOf(text[i]))
                uniqueCharsCount++
        }

        for (s in text)
        {
            val c = s.toString()

            // Add the character class length all lowercase chars
            if (!hasLowerCase && c in AppSettings.PASSWORD_LOWER_CASE)
            {
                hasLowerCase = true
                dataSetLength += AppSettings.PASSWORD_LOWER_CASE.length
            }
            // Add the character class length all uppercase chars
            else if (!hasUpperCase && c in AppSettings.PASSWORD_UPPER_CASE)
            {
                hasUpperCase = true
                dataSetLength += AppSettings.PASSWORD_UPPER_CASE.length
            }
            // Add the character class length all numbers
            else if (!hasNumber && c in AppSettings.PASSWORD_NUMBERS)
            {
                hasNumber = true
                dataSetLength += AppSettings.PASSWORD_NUMBERS.length
            }
            // For every other unique character, outside the three classes, increase the length of
            // the data set
            else if (c !in AppSettings.PASSWORD_LOWER_CASE + AppSettings.PASSWORD_UPPER_CASE +
                AppSettings.PASSWORD_NUMBERS && c !in dataSet)
            {
                dataSetLength += 1
                dataSet += c
            }
        }

        // Calculate the entropy based on the length of the data set and the length of the
        // password (based on the number of unique characters) count
        val entropy = (log10(dataSetLength.toDouble()) / log10(2.0) * uniqueCharsCount).toInt()
        // The entropy is log2(data set size) times the number of unique characters, truncated. For
        // example, a 64-character set with 10 unique characters gives 6 * 10 = 60. An empty text
        // yields NaN, which converts to 0. A non-empty text that truncates to 0, such as a single
        // character whose set size is 1, is reported as 1 so that it never shows zero.
        return if (entropy == 0 && text.isNotEmpty()) 1 else entropy
    }

    // Check if there is data in the clipboard
    fun hasDataInClipboard(): Boolean
    {
        val clipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // A clip whose first item is the empty string counts as no data. This matches what
        // clearClipboard writes below API 28, so a cleared clipboard does not prompt again.
        return clipboardManager.primaryClip?.itemCount != null &&
                clipboardManager.primaryClip?.itemCount != 0 &&
                clipboardManager.primaryClip?.getItemAt(0)?.text != ""
    }

    /*
     * Constants
     */

    companion object
    {
        const val defaultIndex = 0
    }
}
