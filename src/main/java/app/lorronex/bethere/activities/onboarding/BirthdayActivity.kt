/*
 * Collects a birth date as three numeric fields during onboarding, checks it, and forwards it with
 * the account type and name to the profile photo screen. onCreate reads the required "accountType"
 * and "name" extras, binds the views, and routes both the Next button and the Done or Enter key on
 * the year field to handleNext. As the user types, MyTextWatcher caps each field's length, moves
 * focus forward once day or month holds two digits, and runs checkIfCorrect when the year reaches
 * four digits. checkIfCorrect is the one validator: it sets isChecking and disables Next while it
 * runs, then reports problems through an inline error or a dialog.
 */
package app.lorronex.bethere.activities.onboarding

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.StyleSpan
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import app.lorronex.bethere.AccountType
import app.lorronex.bethere.R

import java.util.Calendar

class BirthdayActivity : AppCompatActivity()
{

    private lateinit var backButton: Button
    private lateinit var nextButton: Button

    private lateinit var welcomeTextView: TextView
    private lateinit var dayEditText: EditText
    private lateinit var monthEditText: EditText
    private lateinit var yearEditText: EditText
    private lateinit var errorTextView: TextView
    private lateinit var errorImageView: ImageView
    private lateinit var greenCheckImageView: ImageView

    private lateinit var accountType: AccountType
    private lateinit var name: String
    /**
     * Set at the start of checkIfCorrect and cleared on each of its return paths; handleNext
     * returns at once while it is set.
     */
    private var isChecking: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_birthday)

        val accountTypeString = intent.getStringExtra("accountType")
        // A missing extra fails the non-null assertion, and a string that names no AccountType
        // constant makes valueOf throw, so this screen cannot open without both extras.
        this.accountType = AccountType.valueOf(accountTypeString!!)

        this.name = intent.getStringExtra("name")!!

        backButton = findViewById<Button>(R.id.back_button_BirthdayActivity)
        nextButton = findViewById<Button>(R.id.next_button_BirthdayActivity)

        welcomeTextView = findViewById<TextView>(R.id.welcome_textView_BirthdayActivity)
        dayEditText = findViewById<EditText>(R.id.day_editText_BirthdayActivity)
        monthEditText = findViewById<EditText>(R.id.month_editText_BirthdayActivity)
        yearEditText = findViewById<EditText>(R.id.year_editText_BirthdayActivity)
        errorTextView = findViewById<TextView>(R.id.error_textView_BirthdayActivity)
        errorImageView = findViewById<ImageView>(R.id.error_imageView_BirthdayActivity)
        greenCheckImageView = findViewById<ImageView>(R.id.greenCheck_imageView_BirthdayActivity)

        setupWelcomeText()
        setupEditTexts()
        hideError()
        hideGreenCheck()

        dayEditText.requestFocus()
        // Returning true consumes the Done action or the Enter key press, so pressing it runs the
        // same path as Next and nothing else.
        yearEditText.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
            ) {
                handleNext()
                true
            } else {
                false
            }
        }

        backButton.setOnClickListener {
            finish()
        }

        nextButton.setOnClickListener {
            handleNext()
        }
    }

    private fun setupWelcomeText() {
        val baseText = getString(R.string.birthday_title_1)
        val boldText = getString(R.string.birthday_title_2)
        val normalText = getString(R.string.birthday_title_3)

        val spannableStringBuilder = SpannableStringBuilder()

        spannableStringBuilder.append(baseText)

        // The +1 skips the space that starts spaceName, so the bold span covers only the name:
        // with a base text of length 2 and the name "Ann", the span runs from 3 to 6.
        val boldStart = baseText.length + 1
        val spaceName = " $name"
        spannableStringBuilder.append(spaceName)

        spannableStringBuilder.setSpan(
            StyleSpan(Typeface.BOLD),
            boldStart,
            boldStart + name.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // With SPAN_EXCLUSIVE_EXCLUSIVE, text appended at the end of the span does not inherit the
        // bold style. The second title part is joined to the name without a separator, and a line
        // break comes before the last part.
        spannableStringBuilder.append("$boldText\n")

        spannableStringBuilder.append(normalText)
        welcomeTextView.text = spannableStringBuilder
    }

    private fun showGreenCheckView() {
        greenCheckImageView.visibility = View.VISIBLE
    }

    private fun hideGreenCheck() {
        greenCheckImageView.visibility = View.GONE
    }

    private fun showError() {
        errorImageView.visibility = View.VISIBLE
        errorTextView.visibility = View.VISIBLE
    }

    private fun hideError() {
        errorImageView.visibility = View.GONE
        errorTextView.visibility = View.GONE
    }

    /**
     * Returns true only when all three fields parse as integers, form a real calendar date, and
     * pass both age checks. A parse or date failure shows the inline error. An age failure instead
     * shows a dialog and leaves the inline error hidden. Each failure hides the green check.
     */
    private fun checkIfCorrect(): Boolean {
        isChecking = true
        nextButton.isEnabled = false

        val day = dayEditText.text.toString().toIntOrNull()
        val month = monthEditText.text.toString().toIntOrNull()
        val year = yearEditText.text.toString().toIntOrNull()

        if (day != null && month != null && year != null && isValidDate(day, month, year)) {
            errorTextView.text = ""
            hideError()

            // The minimum age is checked before the maximum, so a date that fails both shows only
            // the 16-year dialog.
            if (!isAtLeastSixteenYearsOld(day, month, year)) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(R.string.invalidBirthday)
                    .setMessage(R.string.sixteenOlder)
                    .setPositiveButton("OK", null)
                    .show()
                    .getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(Color.DKGRAY)
                isChecking = false
                nextButton.isEnabled = true
                hideGreenCheck()
                return false
            }
            if (isMoreThanHundredYearsOld(day, month, year)) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(R.string.invalidBirthday)
                    .setMessage(R.string.younger100)
                    .setPositiveButton("OK", null)
                    .show()
                    .getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(Color.DKGRAY)
                isChecking = false
                nextButton.isEnabled = true
                hideGreenCheck()
                return false
            }
            showGreenCheckView()
            isChecking = false
            nextButton.isEnabled = true
            return true
        } else {
            errorTextView.text = getString(R.string.pleaseValidDate)
            showError()
            isChecking = false
            nextButton.isEnabled = true
            hideGreenCheck()
            return false
        }
    }


    /**
     * Navigation happens only when validation succeeds. At that point all three fields parse, so
     * the 0 fallbacks below are not reached on this path.
     */
    fun handleNext() {
        if (isChecking){
            return
        }
        if (checkIfCorrect()){
            val intent = Intent(this, ProfilePhotoActivity::class.java)
            intent.putExtra("accountType", accountType.name)
            intent.putExtra("name", name)
            dayEditText.text?.let { intent.putExtra("birthDay", it.toString().toIntOrNull() ?: 0) }
            monthEditText.text?.let { intent.putExtra("birthMonth", it.toString().toIntOrNull() ?: 0) }
            yearEditText.text?.let { intent.putExtra("birthYear", it.toString().toIntOrNull() ?: 0) }
            startActivity(intent)
        }
    }

    /**
     * The year is not range-checked here; the age checks bound it. February follows the Gregorian
     * leap rule: a year divisible by 400 gets 29 days, one divisible by 100 but not by 400 gets
     * 28, and any other year divisible by 4 gets 29.
     */
    private fun isValidDate(day: Int, month: Int, year: Int): Boolean {
        if (month !in 1..12) return false
        val daysInMonth = when (month) {
            2 -> if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) 29 else 28
            4, 6, 9, 11 -> 30
            else -> 31
        }
        return day in 1..daysInMonth
    }

    private fun isAtLeastSixteenYearsOld(day: Int, month: Int, year: Int): Boolean {
        val today = Calendar.getInstance().time
        // Calendar months are zero-based, hence month - 1. The date was already validated, so set
        // does not roll over into another month.
        val birthdate = Calendar.getInstance().apply {
            time = today
            set(year, month - 1, day)
        }.time
        // minBirthDate is today moved back exactly 16 years; a later birthdate means the person is
        // younger than 16.
        val minBirthDate = Calendar.getInstance().apply {
            time = today
            add(Calendar.YEAR, -16)
        }.time
        // "Not after" lets someone who turns 16 today pass. The birthdate keeps the time of day
        // of today, so both dates share the same clock time and only the
        // calendar date decides.
        return !birthdate.after(minBirthDate)
    }

    /**
     * Computes whole years of age. Example: if the current year minus the birth year is 101 and
     * the birthday has not yet come this year, the age is 100, which is not more than 100, so the
     * date passes.
     */
    private fun isMoreThanHundredYearsOld(day: Int, month: Int, year: Int): Boolean {
        val today = Calendar.getInstance()
        val age = today.get(Calendar.YEAR) - year
        // Calendar months are zero-based, the entered month is one-based
        val currentMonth = today.get(Calendar.MONTH) + 1
        val hadBirthdayThisYear = currentMonth > month ||
            (currentMonth == month && today.get(Calendar.DAY_OF_MONTH) >= day)
        return (if (hadBirthdayThisYear) age else age - 1) > 100
    }

    fun setupEditTexts(){
        dayEditText.addTextChangedListener(MyTextWatcher(dayEditText))
        monthEditText.addTextChangedListener(MyTextWatcher(monthEditText))
        yearEditText.addTextChangedListener(MyTextWatcher(yearEditText))
        // Selecting all text on focus lets the next keystroke replace the old value. This matters
        // when afterTextChanged moves focus into a field that is already filled.
        dayEditText.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                (view as EditText).selectAll()
            }
        }
        monthEditText.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                (view as EditText).selectAll()
            }
        }
        yearEditText.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                (view as EditText).selectAll()
            }
        }
    }

    /**
     * One instance is attached to each field, and the watched view's id picks the length limit and
     * the focus step.
     */
    inner class MyTextWatcher(private val view: View) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            // Do nothing
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Blank text or text containing any non-digit is left untouched here; checkIfCorrect
            // rejects it later when it fails to parse.
            if (s.isNullOrBlank()) return
            if (!s.all { it in "0123456789" }) return

            when (view.id) {
                R.id.day_editText_BirthdayActivity, R.id.month_editText_BirthdayActivity -> {
                    // Pasting "123" into the day field leaves "12". setText fires this watcher
                    // again, but the shortened text is within the limit, so the recursion stops
                    // after one pass.
                    if (s.length > 2) (view as EditText).setText(s.subSequence(0, 2).toString())
                }
                R.id.year_editText_BirthdayActivity -> {
                    if (s.length > 4) (view as EditText).setText(s.subSequence(0, 4).toString())
                }
            }
        }

        override fun afterTextChanged(s: Editable?) {
            // Any edit clears the inline error, so it stays visible only until the user changes a
            // field.
            hideError()
            val text = s.toString()
            when (view.id) {
                R.id.day_editText_BirthdayActivity, R.id.month_editText_BirthdayActivity -> {
                    if (text.length == 2) {
                        // A two-digit day moves focus to the month field, and a two-digit month
                        // moves it to the year field.
                        if (view.id == R.id.day_editText_BirthdayActivity) monthEditText.requestFocus() else yearEditText.requestFocus()
                    }
                }
                R.id.year_editText_BirthdayActivity -> {
                    // The result is ignored, so finishing the year only gives feedback (the green
                    // check, the inline error or a dialog) and never navigates; moving on still
                    // needs Next or Done.
                    if (text.length == 4) checkIfCorrect()
                }
            }
        }
    }
}
