/*
 * Gathers stateless helpers used across the app: they hide the keyboard, clip images to circles,
 * format event dates, read stored strings into enums or nullable numbers and booleans, load fonts,
 * and convert screen units. Most string parsers treat the literal text "null" like a missing value
 * and fall back to a default or null for unknown text, so matching is exact and case-sensitive.
 * getDateAndTimeText builds on the three date formatters below it. The only shared mutable state
 * is the double-back exit flag, which the main looper's delayed reset and the back handler both
 * touch.
 */
package app.lorronex.bethere.utils

import android.app.Activity
import android.content.Context
import android.content.res.AssetManager
import android.content.res.Resources
import android.graphics.Outline
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewOutlineProvider
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import app.lorronex.bethere.AccountType
import app.lorronex.bethere.R
import app.lorronex.bethere.activities.onboarding.GenderType
import app.lorronex.bethere.model.CoverBackgroundType
import app.lorronex.bethere.model.FontType
import app.lorronex.bethere.model.PhotoType

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Does nothing when no view has focus, because the window token is taken from the focused view.
 */
fun hideKeyboard(activity: Activity) {
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    //Find the currently focused view, so we can grab the correct window token from it.
    var view: View? = activity.currentFocus
    // Focus is cleared after hiding, so a focused text field does not keep its cursor.
    view?.run {
        imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        view.clearFocus()
    }
}

/**
 * Any text other than the three exact names, including different casing, becomes NotDisclosed
 * rather than null.
 */
fun stringToGenderType(string: String): GenderType = when (string) {
    "Nonbinary" -> GenderType.Nonbinary
    "Man" -> GenderType.Man
    "Woman" -> GenderType.Woman
    else -> GenderType.NotDisclosed
}

/**
 * Unlike stringToGenderType, unknown or missing text gives null, so callers can tell "no filter"
 * apart from a chosen gender.
 */
fun stringToEventGenderType(value: String?): GenderType? = when (value) {
    "Nonbinary" -> GenderType.Nonbinary
    "Man" -> GenderType.Man
    "Woman" -> GenderType.Woman
    null -> null
    else -> null
}

/**
 * Unknown names fall back to SolidColor. stringToPhotoType falls back to Gallery and
 * stringToAccountType to Person in the same way.
 */
fun stringToCoverBackgroundType(string: String): CoverBackgroundType = when (string) {
    "Photo" -> CoverBackgroundType.Photo
    "Gradient" -> CoverBackgroundType.Gradient
    "SolidColor" -> CoverBackgroundType.SolidColor
    else -> CoverBackgroundType.SolidColor
}

fun stringToPhotoType(string: String): PhotoType = when (string) {
    "Unsplash" -> PhotoType.Unsplash
    "Gallery" -> PhotoType.Gallery
    else -> PhotoType.Gallery
}

fun stringToAccountType(string: String): AccountType = when (string) {
    "Business" -> AccountType.Business
    "Person" -> AccountType.Person
    else -> AccountType.Person
}

/**
 * The oval fills the whole view bounds, so a non-square view is clipped to an ellipse. It is
 * computed each time the outline is asked for, so it follows later size changes.
 */
fun ImageView.makeCircular() {
    outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View?, outline: Outline?) {
            outline?.setOval(0, 0, view!!.width, view.height)
        }
    }
    clipToOutline = true
}

/**
 * With an English locale this gives a short weekday, a short month, the day without padding and a
 * four-digit year. A new formatter is made on each call because SimpleDateFormat is not
 * thread-safe to share.
 */
fun getOnlyDateFormatted(date: Date): String {
    //EEE - Show day Sun, Mon, etc.
    //MMMM - Show the full month name e.g. January, February
    //MMM - Show the 3 letter month name e.g. Jan, Feb
    //dd MMM yyyy  - 12 Jan 2020
    val df: DateFormat = SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault())
    return df.format(date)
}

/**
 * Hours are zero-padded on a 12-hour clock, so 19:05 prints as "07:05 PM". The AM/PM text comes
 * from the default locale.
 */
fun getTimeFormatted(date: Date): String {
    // hh:mm a 12h time format
    // HH:mm 24 hour time format
    val df: DateFormat = SimpleDateFormat("hh:mm a", Locale.getDefault())
    return df.format(date)
}

fun getDateFormatted(date: Date): String {
    // EEE - Show day Sun, Mon, etc.
    // MMMM - Show the full month name e.g. January, February
    // MMM - Show the 3 letter month name e.g. Jan, Feb
    // dd MMMM yyyy  - 12 January 2020
    val df: DateFormat = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
    return df.format(date)
}

fun getDateText(startDate: Date): String {
    return getOnlyDateFormatted(startDate)
}

/**
 * Joins the formatters into an event range. For a start of 7:30 PM and an end of 9:00 PM on the
 * same day, it gives "<date> @ 07:30 PM - 09:00 PM". When the end falls on another day, the second
 * date is repeated before its time.
 */
fun getDateAndTimeText(
    startDate: Date,
    endDate: Date
): String {
    val cal = Calendar.getInstance()

    val time1 = getTimeFormatted(startDate)
    val date1 = getDateFormatted(startDate)
    cal.time = startDate
    val y1 = cal[Calendar.YEAR]
    val m1 = cal[Calendar.MONTH]
    val d1 = cal[Calendar.DAY_OF_MONTH]

    val time2 = getTimeFormatted(endDate)
    val date2 = getDateFormatted(endDate)
    cal.time = endDate
    val y2 = cal[Calendar.YEAR]
    val m2 = cal[Calendar.MONTH]
    val d2 = cal[Calendar.DAY_OF_MONTH]

    // Calendar fields are compared in the default time zone, the same zone the formatters use, so
    // "same day" agrees with the printed dates.
    val isSameDay = (y1 == y2) && (m1 == m2) && (d1 == d2)

    return if (isSameDay)
        "$date1 @ $time1 - $time2"
    else
        "$date1 @ $time1 - $date2 @ $time2"
}

fun isValidUrl(url: String): Boolean {
    val pattern = "((http|https)://)(www.)?[a-zA-Z0-9@:%._\\+~#?&//=]{2,256}\\.[a-z]{2,6}\\b([-a-zA-Z0-9@:%._\\+~#?&//=]*)".toRegex()
    return pattern.matches(url)
}

@JvmName("isValidUrlOf")
fun String.isValidUrl(): Boolean = isValidUrl(this)

/**
 * Text that is neither "null" nor a number throws NumberFormatException instead of returning null.
 */
fun stringToFloat(string: String): Float? {
    return if (string != "null")
        string.toFloat()
    else
        null
}

/**
 * Handles both a real null and the text "null". Other text that is not a number still throws.
 */
fun stringToDoubleOptional(value: String?): Double? {
    return if (value != "null" && value != null)
        value.toDouble()
    else
        null
}

/**
 * An empty string is kept as an empty string. Only the exact text "null" becomes null.
 */
fun stringToStringOptional(string: String): String? {
    return if (string != "null")
        string
    else
        null
}

/**
 * Anything other than exactly "true", such as "True", "null" or "", reads as false.
 */
fun stringToBoolean(string: String): Boolean {
    return when (string) {
        "true" -> true
        "false" -> false
        else -> false
    }
}

/**
 * Returns null for any text that is not exactly "true" or "false".
 */
fun stringToBooleanOptional(string: String): Boolean? {
    return when (string) {
        "true" -> true
        "false" -> false
        else -> null
    }
}

/**
 * Parsing goes through Float, so "1.9" becomes 1. Integers above 16,777,216 are first rounded to
 * the nearest Float value.
 */
fun stringToLong(string: String): Long? {
    return if (string != "null")
        string.toFloat().toLong()
    else
        null
}

/**
 * Unlike stringToLong, a decimal such as "1.5" throws NumberFormatException here.
 */
fun stringToInt(value: String?): Int? = if (value != null && value != "null")
    value.toInt()
else
    null

/**
 * Matching is exact on the enum names. Any other name returns null.
 */
fun stringToFontType(string: String): FontType? {
    when (string) {
        "Antonio" -> return FontType.Antonio
        "Lato" -> return FontType.Lato
        "Roboto" -> return FontType.Roboto
        "Monoton" -> return FontType.Monoton
        "PermanentMarker" -> return FontType.PermanentMarker
        "BebasNeue" -> return FontType.BebasNeue
        "FredokaOne" -> return FontType.FredokaOne
        "Knewave" -> return FontType.Knewave
        "Poppins" -> return FontType.Poppins
        "PressStart2P" -> return FontType.PressStart2P
    }
    return null
}

/**
 * Each branch loads a bundled font resource. When isBold is set, Typeface.create asks for a bold
 * style of it. For Roboto this loads the light weight.
 */
fun getTypeFace(
    fontType: FontType,
    isBold: Boolean,
    assets: AssetManager,
    context: Context
): Typeface? {
    val font: Typeface?
    when (fontType) {
        FontType.Antonio -> {
            font = ResourcesCompat.getFont(context, R.font.antonio_semibold)
            return if (isBold) Typeface.create(font, Typeface.BOLD)
            else font
        }
        FontType.Lato -> {
            font = ResourcesCompat.getFont(context, R.font.lato_regular)
            return if (isBold) Typeface.create(font, Typeface.BOLD)
            else font
        }
        FontType.Roboto -> {
            font = ResourcesCompat.getFont(context, R.font.roboto_light)
            return if (isBold) Typeface.create(font, Typeface.BOLD)
            else font
        }
        FontType.Monoton -> {
            font = ResourcesCompat.getFont(context, R.font.monoton_regular)
            return if (isBold) Typeface.create(font, Typeface.BOLD)
            else font
        }
        FontType.PermanentMarker -> {
            font = ResourcesCompat.getFont(context, R.font.permanentmarker_regular)
            return if (isBold) Typeface.create(font, Typeface.BOLD)
            else font
        }
        FontType.Knewave -> {
            font = ResourcesCompat.getFont(context, R.font.knewave_regular)
            return if (isBold) Typeface.create(font, Typeface.BOLD)
            else font
        }
        FontType.BebasNeue -> {
            font = ResourcesCompat.getFont(context, R.font.bebasneue_regular)
            return if (isBold) Typeface.create(font, Typeface.BOLD)
            else font
        }
        FontType.Poppins -> {
            font = ResourcesCompat.getFont(context, R.font.poppins_semibold)
            return if (isBold) Typeface.create(font, Typeface.BOLD)
            else font
        }
        FontType.PressStart2P -> {
            font = ResourcesCompat.getFont(context, R.font.pressstart2p_regular)
            return if (isBold) Typeface.create(font, Typeface.BOLD)
            else font
        }
        FontType.FredokaOne -> {
            font = ResourcesCompat.getFont(context, R.font.fredokaone_regular)
            return if (isBold) Typeface.create(font, Typeface.BOLD)
            else font
        }
    }
}

/**
 * Matches getTypeFace except that Roboto loads the bold weight.
 */
fun getFont(
    fontType: FontType,
    isBold: Boolean,
    context: Context
): Typeface? {
    val font: Typeface?
    when (fontType) {
        FontType.Antonio -> {
            font = ResourcesCompat.getFont(context, R.font.antonio_semibold)
            return if (isBold) Typeface.create(font, Typeface.BOLD)
            else font
        }
        FontType.Lato -> {
            font = ResourcesCompat.getFont(context, R.font.lato_regular)
            return if (isBold) Typeface.create(font, Typeface.BOLD)
            else font
        }
        FontType.Roboto -> {
            font = ResourcesCompat.getFont(context, R.font.roboto_bold)
            return if (isBold) Typeface.create(font, Typeface.BOLD)
            else font
        }
        FontType.Monoton -> {
            font = ResourcesCompat.getFont(context, R.font.monoton_regular)
            return if (isBold) Typeface.create(font, Typeface.BOLD)
            else font
        }
        FontType.PermanentMarker -> {
            font = ResourcesCompat.getFont(context, R.font.permanentmarker_regular)
            return if (isBold) Typeface.create(font, Typeface.BOLD)
            else font
        }
        FontType.Knewave -> {
            font = ResourcesCompat.getFont(context, R.font.knewave_regular)
            return if (isBold) Typeface.create(font, Typeface.BOLD)
            else font
        }
        FontType.BebasNeue -> {
            font = ResourcesCompat.getFont(context, R.font.bebasneue_regular)
            return if (isBold) Typeface.create(font, Typeface.BOLD)
            else font
        }
        FontType.Poppins -> {
            font = ResourcesCompat.getFont(context, R.font.poppins_semibold)
            return if (isBold) Typeface.create(font, Typeface.BOLD)
            else font
        }
        FontType.PressStart2P -> {
            font = ResourcesCompat.getFont(context, R.font.pressstart2p_regular)
            return if (isBold) Typeface.create(font, Typeface.BOLD)
            else font
        }
        FontType.FredokaOne -> {
            font = ResourcesCompat.getFont(context, R.font.fredokaone_regular)
            return if (isBold) Typeface.create(font, Typeface.BOLD)
            else font
        }
    }
}

/**
 * Armed by the first back press and reset by a delayed task on the main looper. It is shared by
 * every caller of checkIfUserWantsToExitApp.
 */
var doubleBackToExitPressedOnce = false
/**
 * The first press shows a toast and arms the flag. A second press before the reset calls
 * finishAffinity, which finishes this activity and those below it in the same affinity. The
 * context must be a FragmentActivity, or the cast throws.
 */
fun checkIfUserWantsToExitApp(context: Context?) {
    if (doubleBackToExitPressedOnce) {
        (context as FragmentActivity).finishAffinity()
    }
    val message = (context as FragmentActivity).getString(R.string.press_back_exit_app)
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    doubleBackToExitPressedOnce = true
    // The second press counts only while the short toast is on screen, about two seconds.
    Handler(Looper.getMainLooper()).postDelayed({ doubleBackToExitPressedOnce = false }, 2000L)
}

private fun findAndRemoveFragment(
    context: Context?,
    fragmentManager: FragmentManager?,
    fragmentTransaction: FragmentTransaction?,
    tag: String,
    tabCounter: Int,
    debugTag: String
) {
    // Fragments are tagged by base tag and tab number, so tag "home" with counter 2 looks up
    // "home_2".
    val tabTag =  tag + "_" + tabCounter
    Log.d(debugTag, "fragmentTag is $tabTag")
    val frag: Fragment? = fragmentManager?.findFragmentByTag(tabTag)
    frag?.let {
        Log.d(debugTag, "removed $tabTag")
        // The removal is committed only when a fragment with that tag exists. A null manager or
        // transaction makes the whole call do nothing.
        fragmentTransaction?.remove(frag)?.commit()
    }
}

/**
 * Reads the system display metrics, not those of an activity's own configuration.
 */
fun getScreenWidth(): Int {
    return Resources.getSystem().displayMetrics.widthPixels
}

fun getScreenHeight(): Int {
    return Resources.getSystem().displayMetrics.heightPixels
}

/**
 * Scales by screen density, then truncates. At density 2.75, 10 dp is 27.5 and returns 27.
 */
fun dpToPixels(dp: Float): Int {
    val metrics: DisplayMetrics = Resources.getSystem().displayMetrics
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics).toInt()
}

@JvmName("dpToPixelsOf")
fun Float.dpToPixels(): Int = dpToPixels(this)
