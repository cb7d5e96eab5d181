/*
 * LinearLayout row tagged with a uniqueOptionId string, empty until assigned.
 */
package app.lorronex.bethere.activities.createevent.business

import android.content.Context
import android.widget.LinearLayout

class OptionView(context: Context) : LinearLayout(context) {
    var uniqueOptionId = ""

}
