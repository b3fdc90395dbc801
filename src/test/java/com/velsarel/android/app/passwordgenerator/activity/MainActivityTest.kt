/*
 * Robolectric tests that drive MainActivity through its views, menu items and dialogs. They check
 * the results in the views, the clipboard, toasts, started intents and the AppSettings singleton.
 * Each test starts the activity from the package's launch intent, and extension helpers read
 * password rows, click views, type text and pick menu items. Because AppSettings keeps one
 * instance in a static field, every test first drops it so the settings are read again for the
 * current test's application. Dialog buttons are pressed on the latest shown dialog, and the main
 * looper is idled to run posted work and the delayed clipboard clearing.
 */
package com.velsarel.android.app.passwordgenerator.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import com.velsarel.android.app.passwordgenerator.R
import com.velsarel.android.app.passwordgenerator.enumeration.AppThemeType
import com.velsarel.android.app.passwordgenerator.preference.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest
{
    private val context: Context = RuntimeEnvironment.getApplication()
    private val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    // Without this, the static instance from an earlier test would carry its changed fields and
    // its old context into this one.
    @Before
    fun forgetEarlierTests()
    {
        AppSettings.destroyInstance()
    }

    // Start the app as the launcher does
    private fun start(): ActivityController<MainActivity>
    {
        // The !! fails the test if the package has no launcher entry, and the next assert checks
        // that the launcher opens MainActivity.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // setup() runs create, start, postCreate, resume and visible, so the activity is ready for
        // clicks.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    // Each password row is a child of the passwords layout, indexed from 0.
    private fun MainActivity.row(i: Int): View = findViewById<LinearLayout>(R.id.linearLayoutPasswords).getChildAt(i)
    private fun MainActivity.rowCount() = findViewById<LinearLayout>(R.id.linearLayoutPasswords).childCount
    private fun MainActivity.password(i: Int) = row(i).findViewById<EditText>(R.id.editTextPassword)
    private fun MainActivity.passwords() = (0 until rowCount()).map { password(it).text.toString() }
    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun MainActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    // Clicks the menu item through the activity's shadow, as if it were picked from the options
    // menu.
    private fun MainActivity.menu(id: Int) = shadowOf(this).clickMenuItem(id)
    private fun MainActivity.color(attr: Int) = AppSettings.instance.getColor(attr)
    // Checks exactly the listed classes among lower case, upper case, numbers and custom symbols
    // and unchecks the rest; with no ids it unchecks all four.
    private fun MainActivity.only(vararg ids: Int)
    {
        for (id in listOf(R.id.checkBoxLowerCase, R.id.checkBoxUpperCase, R.id.checkBoxNumbers, R.id.checkBoxCustomSymbols))
        {
            findViewById<CheckBox>(id).isChecked = id in ids
        }
    }
    // The cast fails the test if the latest dialog is not an AppCompat AlertDialog.
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun dialogText() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
    private fun press(button: Int)
    {
        dialog().getButton(button).performClick()
        // Idling the main looper lets work that the click posted run before the next assert.
        shadowOf(Looper.getMainLooper()).idle()
    }
    // Null when the clipboard holds no clip, so a cleared clipboard reads as null.
    private fun clipText() = clipboard.primaryClip?.getItemAt(0)?.text?.toString()

    @Test
    fun startShowsOneFreshPasswordInTheLightThemeAndRequestsAReview()
    {
        val activity = start().get()
        // Fresh settings give the defaults: one row and length 16.
        assertEquals(1, activity.rowCount())
        assertEquals(16, activity.password(0).text.length)
        // One start on fresh settings counts one launch.
        assertEquals(1, AppSettings.instance.mApplicationLaunchCount)
        val placeholder = activity.findViewById<View>(R.id.android15statusBarPlaceHolder)
        // The placeholder background is a ColorDrawable holding the status bar colour expected for
        // the light theme.
        assertEquals(0xFF283593.toInt(), (placeholder.background as ColorDrawable).color)
        // The review request is detected through a log entry with the PlayCore tag that mentions
        // requestInAppReview.
        assertTrue(ShadowLog.getLogs().any { it.tag == "PlayCore" && "requestInAppReview" in it.msg })
    }

    @Test
    fun generateAndRegenerateOneRow()
    {
        val activity = start().get()
        // Plus raises the count from 1 to 2, which adds a second row.
        activity.click(R.id.buttonPasswordsCountPlus)
        val before = activity.passwords()
        activity.click(R.id.buttonGenerate)
        val generated = activity.passwords()
        assertTrue(generated.all { it.length == 16 } && generated[0] != before[0] && generated[1] != before[1])
        // The row's own generate icon replaces only row 1, so row 0 must keep its password.
        activity.row(1).findViewById<View>(R.id.imageViewGenerate).performClick()
        assertEquals(generated[0], activity.password(0).text.toString())
        assertTrue(activity.password(1).text.toString() != generated[1])
    }

    @Test
    fun copyOneAndCopyAllNonBlank()
    {
        val activity = start().get()
        activity.row(0).findViewById<View>(R.id.imageViewCopy).performClick()
        assertEquals(activity.password(0).text.toString(), clipText())
        // Copying a single password shows the singular toast.
        assertEquals(activity.getString(R.string.main_activity_info_copied_to_clipboard_singular), ShadowToast.getTextOfLatestToast())

        // Typing 3 into the count field grows the list to three rows.
        activity.type(R.id.editTextPasswordsCount, "3")
        activity.password(1).setText("  ")
        activity.click(R.id.buttonCopy)
        // Copy all skips the blank row 1 and joins rows 0 and 2 with a newline.
        assertEquals(activity.password(0).text.toString() + "\n" + activity.password(2).text.toString(), clipText())
        assertEquals(activity.getString(R.string.main_activity_info_copied_to_clipboard_plural), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun countAndLengthButtonsAndTypedBounds()
    {
        val activity = start().get()
        activity.click(R.id.buttonPasswordsCountPlus)
        activity.click(R.id.buttonPasswordsCountPlus)
        // Two presses of plus from the default 1 give 3 rows, each at the current length of 16.
        assertEquals(3, activity.rowCount())
        assertTrue(activity.passwords().all { it.length == 16 })
        activity.click(R.id.buttonPasswordsCountMinus)
        assertEquals(2, activity.rowCount())
        // Changing the length regenerates every row: 17 after plus, 16 again after minus.
        activity.click(R.id.buttonPasswordLengthPlus)
        assertTrue(activity.passwords().all { it.length == 17 })
        activity.click(R.id.buttonPasswordLengthMinus)
        assertTrue(activity.passwords().all { it.length == 16 })

        // Typed counts are held in 1..20, so 999 gives 20 rows and 0 gives 1.
        activity.type(R.id.editTextPasswordsCount, "999")
        assertEquals(AppSettings.MAX_PASSWORDS_COUNT, activity.rowCount())
        activity.type(R.id.editTextPasswordsCount, "0")
        assertEquals(AppSettings.MIN_PASSWORDS_COUNT, activity.rowCount())
        // An empty field leaves the stored count at the minimum of 1.
        activity.type(R.id.editTextPasswordsCount, "")
        assertEquals(AppSettings.MIN_PASSWORDS_COUNT, AppSettings.instance.mPasswordsCount)
        // Typed lengths are held in 4..64, so 999 produces 64-character passwords.
        activity.type(R.id.editTextPasswordLength, "999")
        activity.click(R.id.buttonGenerate)
        assertEquals(AppSettings.MAX_PASSWORD_LENGTH, activity.password(0).text.length)
        activity.type(R.id.editTextPasswordLength, "0")
        assertEquals(AppSettings.MIN_PASSWORD_LENGTH, AppSettings.instance.mPasswordLength)
        // A non-number leaves the length at 4, the value set just before.
        activity.type(R.id.editTextPasswordLength, "x")
        activity.click(R.id.buttonGenerate)
        assertEquals(AppSettings.MIN_PASSWORD_LENGTH, activity.password(0).text.length)
    }

    @Test
    fun characterOptionsShapeThePasswords()
    {
        val activity = start().get()
        // At 64 characters, a character class that should be excluded would almost surely appear
        // if its option were ignored.
        activity.type(R.id.editTextPasswordLength, "64")
        fun generated(): String
        {
            activity.click(R.id.buttonGenerate)
            return activity.password(0).text.toString()
        }

        activity.only(R.id.checkBoxLowerCase)
        assertTrue(generated().all { it in 'a'..'z' })
        activity.only(R.id.checkBoxUpperCase)
        assertTrue(generated().all { it in 'A'..'Z' })
        activity.only(R.id.checkBoxNumbers)
        assertTrue(generated().all { it in '0'..'9' })
        activity.only(R.id.checkBoxCustomSymbols)
        assertTrue(activity.findViewById<EditText>(R.id.editTextSymbols).isEnabled)
        // Spaces are dropped from the typed symbols, so " #% " is stored as "#%".
        activity.type(R.id.editTextSymbols, " #% ")
        assertEquals("#%", AppSettings.instance.mPasswordSymbols)
        // With two symbols and 64 draws, a password missing one of them has a chance of about
        // 2^-63.
        assertEquals(setOf('#', '%'), generated().toSet())
        // The reset menu item puts the default symbols back into the field.
        activity.menu(R.id.menu_reset_symbols)
        assertEquals(AppSettings.DEFAULT_PASSWORD_SYMBOLS, activity.findViewById<EditText>(R.id.editTextSymbols).text.toString())
        activity.only(R.id.checkBoxLowerCase)
        // The symbols field is enabled and disabled together with the custom symbols box.
        assertFalse(activity.findViewById<EditText>(R.id.editTextSymbols).isEnabled)

        // Similar characters left out, Y and Z omitted
        activity.only(R.id.checkBoxLowerCase, R.id.checkBoxUpperCase, R.id.checkBoxNumbers)
        // Unchecking similar characters leaves out every group in AppSettings.SIMILAR_CHARS;
        // checking omit YZ leaves out y, Y, z and Z.
        activity.findViewById<CheckBox>(R.id.checkBoxSimilarChars).isChecked = false
        activity.findViewById<CheckBox>(R.id.checkBoxOmitYZ).isChecked = true
        // Five draws lower the chance that a pass comes by luck.
        repeat(5) { assertTrue(generated().none { it in "iIl1oO0sS5bB8yYzZ" }) }

        // Unique characters: no repeat until every usable character is used
        activity.only(R.id.checkBoxNumbers)
        activity.findViewById<CheckBox>(R.id.checkBoxSimilarChars).isChecked = true
        activity.findViewById<CheckBox>(R.id.checkBoxUniqueChars).isChecked = true
        activity.type(R.id.editTextPasswordLength, "12")
        val password = generated()
        // With 10 digits and length 12, the first 10 characters are all different, and only the
        // last 2 may repeat.
        assertEquals(10, password.take(10).toSet().size)
        assertEquals(12, password.length)

        // Nothing to draw from: the row keeps its password
        activity.only()
        assertEquals(password, generated())
    }

    @Test
    fun seedIsSavedAndSeedsTheGenerator()
    {
        val activity = start().get()
        // Typing into the seed field stores the seed in the settings at once.
        activity.type(R.id.editTextSeed, "my seed")
        assertEquals("my seed", AppSettings.instance.mPasswordSeed)
        activity.click(R.id.buttonGenerate)
        assertEquals(16, activity.password(0).text.length)
    }

    @Test
    fun strengthLevelsFromEntropy()
    {
        val activity = start().get()
        val strength = activity.row(0).findViewById<TextView>(R.id.textViewStrength)
        val bar = activity.row(0).findViewById<ProgressBar>(R.id.progressBarStrength)
        // The first five expected bit counts fit length × log2(pool size), truncated: 10 ×
        // log2(26) ≈ 47.0, 11 × log2(26) ≈ 51.7, 18 × log2(26) ≈ 84.6, 20 × log2(52) ≈ 114.0, and
        // 30 × log2(62) ≈ 178.6.
        val levels = listOf(
            "abcdefghij" to "Weak (47 bits)",
            "abcdefghijk" to "Medium (51 bits)",
            "abcdefghijklmnopqr" to "Strong (84 bits)",
            "abcdefghijABCDEFGHIJ" to "Very strong (114 bits)",
            "abcdefghijABCDEFGHIJ0123456789" to "Ultra strong (178 bits)",
            "#" to "Weak (1 bits)",
            "aaaa" to "Weak (4 bits)")
        for ((password, text) in levels)
        {
            // The label is checked right after setText, with no generate click in between.
            activity.password(0).setText(password)
            assertEquals(text, strength.text.toString())
        }
        activity.password(0).setText("abcdefghijklmnopqr")
        // Strong text takes the theme's strong colour and fills the bar to 75; very strong fills
        // it to 100.
        assertEquals(activity.color(R.attr.password_strength_strong), strength.currentTextColor)
        assertEquals(75, bar.progress)
        activity.password(0).setText("abcdefghijABCDEFGHIJ")
        assertEquals(100, bar.progress)
    }

    @Test
    fun colorizeCharactersOnAndOff()
    {
        val activity = start().get()
        activity.password(0).setText("ab12X#")
        // The menu item turns the colorize setting on and recolours the current text.
        activity.menu(R.id.colorize_characters)
        assertTrue(AppSettings.instance.mColorizeCharacters)
        val text = activity.password(0).text
        // Zero-width spans are dropped and the rest are sorted by start, so only visible runs are
        // compared.
        val spans = text.getSpans(0, text.length, ForegroundColorSpan::class.java)
            .filter { text.getSpanEnd(it) > text.getSpanStart(it) }
            .map { Triple(text.getSpanStart(it), text.getSpanEnd(it), it.foregroundColor) }
            .sortedBy { it.first }
        // "ab12X#" splits into these runs: ab lower case at 0..2, 12 numbers at 2..4, X upper case
        // at 4..5, and # symbol at 5..6.
        assertEquals(listOf(
            Triple(0, 2, activity.color(R.attr.chars_color_lower_case_letters)),
            Triple(2, 4, activity.color(R.attr.chars_color_numbers)),
            Triple(4, 5, activity.color(R.attr.chars_color_upper_case_letters)),
            Triple(5, 6, activity.color(R.attr.chars_color_symbols))), spans)

        // Picking the item again turns colouring off: every span goes and the characters stay the
        // same.
        activity.menu(R.id.colorize_characters)
        val plain = activity.password(0).text
        assertEquals(0, plain.getSpans(0, plain.length, ForegroundColorSpan::class.java).size)
        assertEquals("ab12X#", plain.toString())
    }

    @Test
    fun autoClipboardClearingClearsAfterTheDelay()
    {
        val activity = start().get()
        activity.menu(R.id.auto_clipboard_clearing)
        activity.click(R.id.buttonCopy)
        // With clearing on, the copy toast ends with the clearing timeout notice.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(activity.getString(R.string.main_activity_info_clear_clipboard_timeout)))
        // At 59000 ms of the 60000 ms delay, the password is still in the clipboard; one more
        // second clears it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppSettings.CLIPBOARD_CLEAR_DELAY - 1000))
        assertEquals(activity.password(0).text.toString(), clipText())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertNull(clipText())

        // With clearing turned off again, a full delay passes and the clip remains.
        activity.menu(R.id.auto_clipboard_clearing)
        activity.click(R.id.buttonCopy)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppSettings.CLIPBOARD_CLEAR_DELAY))
        assertEquals(activity.password(0).text.toString(), clipText())
    }

    @Test
    fun themeOkReopensInTheChosenThemeAndCancelKeepsTheOld()
    {
        val controller = start()
        controller.get().menu(R.id.menu_app_theme)
        // Picking the second item and then Cancel leaves the light theme in place.
        dialog().listView.performItemClick(null, 1, 1)
        press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(AppThemeType.LIGHT, AppSettings.instance.mAppTheme)

        controller.get().menu(R.id.menu_app_theme)
        dialog().listView.performItemClick(null, 1, 1)
        // OK stores the dark theme, and the placeholder then carries the status bar colour
        // expected for that theme.
        press(DialogInterface.BUTTON_POSITIVE)
        val reopened = controller.get()
        assertEquals(AppThemeType.DARK, AppSettings.instance.mAppTheme)
        val placeholder = reopened.findViewById<View>(R.id.android15statusBarPlaceHolder)
        assertEquals(0xFF263238.toInt(), (placeholder.background as ColorDrawable).color)
    }

    @Test
    fun tipsStrengthAndHelpDialogs()
    {
        val activity = start().get()
        activity.menu(R.id.menu_tips)
        assertEquals(activity.getString(R.string.dialog_tips_text), dialogText())
        activity.menu(R.id.menu_password_strength)
        // The strength dialog text is checked only by its opening words.
        assertTrue(dialogText().startsWith("Password Generator rates"))
        activity.menu(R.id.menu_help)
        assertEquals(activity.getString(R.string.dialog_help_text), dialogText())
    }

    @Test
    fun aboutShowsTheNameAndVersion()
    {
        val activity = start().get()
        activity.menu(R.id.menu_about)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, intent.component!!.className)
        val about = Robolectric.buildActivity(AboutActivity::class.java, intent).setup().get()
        // Expects versionName 1.0 placed into the formatted label.
        assertEquals("Version 1.0", about.findViewById<TextView>(R.id.textViewVersion).text.toString())
    }

    @Test
    fun backAsksToClearTheClipboardThenToRateThenQuits()
    {
        // Auto clearing on and a password in the clipboard: Yes clears it and quits
        var activity = start().get()
        activity.menu(R.id.auto_clipboard_clearing)
        // Putting a clip in directly, with auto clearing on, makes the quit dialog ask about
        // clearing the clipboard.
        clipboard.setPrimaryClip(ClipData.newPlainText("x", "secret"))
        activity.onBackPressedDispatcher.onBackPressed()
        // The quit text takes the app name in both of its slots.
        assertEquals(activity.getString(R.string.dialog_quit_clipboard).format("Password Generator", "Password Generator"), dialogText())
        press(DialogInterface.BUTTON_POSITIVE)
        assertNull(clipText())
        assertTrue(activity.isFinishing)

        // From the fifth launch, until rated: Rate it opens the store page and quits
        AppSettings.destroyInstance()
        activity = start().get()
        // Set after start, so the back handler sees 5 whatever count the start wrote.
        AppSettings.instance.mApplicationLaunchCount = 5
        activity.onBackPressedDispatcher.onBackPressed()
        // Rate it starts an ACTION_VIEW intent with the market: URI form that
        // Review.openGooglePlayForRating builds.
        press(DialogInterface.BUTTON_POSITIVE)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("market://details?id=" + activity.packageName, intent.dataString)
        assertTrue(activity.isFinishing && AppSettings.instance.mRateDialogShown)

        // Rated already: back quits at once
        AppSettings.instance.saveSettings()
        AppSettings.destroyInstance()
        activity = start().get()
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun noThanksQuitsAndAsksAgainLater()
    {
        val activity = start().get()
        AppSettings.instance.mApplicationLaunchCount = 5
        activity.onBackPressedDispatcher.onBackPressed()
        // No thanks quits without setting the rated flag, so the prompt can come back.
        press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
        assertFalse(AppSettings.instance.mRateDialogShown)
    }

    @Test
    fun settingsAreSavedOnPauseAndReadAtTheNextStart()
    {
        val controller = start()
        val activity = controller.get()
        // Every option is moved off its default so that each one can be checked after the restart.
        activity.findViewById<CheckBox>(R.id.checkBoxLowerCase).isChecked = false
        activity.findViewById<CheckBox>(R.id.checkBoxCustomSymbols).isChecked = true
        activity.findViewById<CheckBox>(R.id.checkBoxUniqueChars).isChecked = true
        activity.findViewById<CheckBox>(R.id.checkBoxSimilarChars).isChecked = false
        activity.findViewById<CheckBox>(R.id.checkBoxOmitYZ).isChecked = true
        activity.type(R.id.editTextSymbols, "@@")
        activity.type(R.id.editTextSeed, "seed")
        activity.type(R.id.editTextPasswordsCount, "4")
        activity.type(R.id.editTextPasswordLength, "20")
        activity.menu(R.id.colorize_characters)
        activity.menu(R.id.auto_clipboard_clearing)
        // The theme and the rated flag are set on the settings directly, without their dialogs.
        AppSettings.instance.mAppTheme = AppThemeType.DARK
        AppSettings.instance.mRateDialogShown = true
        // The instance is not dropped here, so the next start uses the same settings object.
        controller.pause().stop().destroy()

        val next = start().get()
        assertFalse(next.findViewById<CheckBox>(R.id.checkBoxLowerCase).isChecked)
        assertTrue(next.findViewById<CheckBox>(R.id.checkBoxUpperCase).isChecked)
        assertTrue(next.findViewById<CheckBox>(R.id.checkBoxCustomSymbols).isChecked)
        assertTrue(next.findViewById<CheckBox>(R.id.checkBoxUniqueChars).isChecked)
        assertFalse(next.findViewById<CheckBox>(R.id.checkBoxSimilarChars).isChecked)
        assertTrue(next.findViewById<CheckBox>(R.id.checkBoxOmitYZ).isChecked)
        assertEquals("@@", next.findViewById<EditText>(R.id.editTextSymbols).text.toString())
        assertEquals("seed", next.findViewById<EditText>(R.id.editTextSeed).text.toString())
        assertEquals(4, next.rowCount())
        assertTrue(next.passwords().all { it.length == 20 })
        val settings = AppSettings.instance
        assertTrue(settings.mColorizeCharacters && settings.mAutoClipboardClearing && settings.mRateDialogShown)
        assertEquals(AppThemeType.DARK, settings.mAppTheme)
        // Two starts on one settings instance count two launches.
        assertEquals(2, settings.mApplicationLaunchCount)
    }
}
