/*
 * An AppCompatEditText styled as a multi-line answer box, carrying a uniqueId string. Every
 * constructor calls init, so fields inflated from XML and fields built in code get the same
 * padding, colours and background. They also all get at least three lines with no upper line
 * limit.
 */
package app.lorronex.bethere.fragments.fullevent

import android.content.Context
import android.graphics.Color
import android.text.InputType
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import app.lorronex.bethere.R

class AnswerEditText : AppCompatEditText {
    var uniqueId = ""

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet?)
            : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        init(attrs, defStyleAttr)
    }

    private fun init(attrs: AttributeSet?, defStyleAttr: Int) {
        // These padding values are raw pixels rather than dp, so the visible padding shrinks as
        // screen density rises.
        setPadding(16, 16, 16, 16)

        setTextSize(16f)
        setTextColor(Color.WHITE)

        setBackgroundResource(R.drawable.rounded_dark_gray2d_gray_border)

        minLines = 3
        maxLines = Integer.MAX_VALUE

        isVerticalScrollBarEnabled = true
        scrollBarStyle = View.SCROLLBARS_INSIDE_INSET
        overScrollMode = View.OVER_SCROLL_ALWAYS

        gravity = Gravity.TOP or Gravity.START

        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
    }
}
