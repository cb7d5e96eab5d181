/*
 * Button carrying the uniqueOptionId string of the survey option row it belongs to.
 */
package app.lorronex.bethere.activities.createevent.business

import android.content.Context
import androidx.appcompat.widget.AppCompatButton

class OptionTrashButton(context: Context) : AppCompatButton(context) {
    var uniqueOptionId: String = ""
}
