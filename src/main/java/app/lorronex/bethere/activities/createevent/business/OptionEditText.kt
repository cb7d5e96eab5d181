package app.lorronex.bethere.activities.createevent.business

import android.content.Context
import androidx.appcompat.widget.AppCompatEditText

/**
 * Carries the option id that QuestionContainer reports with each text change.
 */
class OptionEditText(context: Context) : AppCompatEditText(context) {
    // this Edit Text maintains what option it points too
    var uniqueOptionId: String = ""
}
