/*
 * Builds a full-height vertical card entirely in code: a profile image with a warning badge, a
 * status message, labelled rows for name, username or email, who checked the user in and when, and
 * a close button. The init block creates every child once and adds it in display order. After
 * that, the user, checkedInBy and checkedInDate setters write into those children, and they can be
 * set in any order. Tapping close hides the card, resets the three properties and then calls
 * closeErrorPopup on the delegate, if one is set.
 */
package app.lorronex.bethere.fragments.ticket

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.lorronex.bethere.R
import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.dpToPixels
import app.lorronex.bethere.utils.makeCircular
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class UserAlreadyCheckedInPopupView(context: Context) : LinearLayout(context) {

    /**
     * Pixel size passed to Picasso's resize so the photo is decoded close to the 120 dp image
     * frame. It comes from the imported extension, not from the private dpToPixels below.
     */
    val dp120 = 120f.dpToPixels()

    /**
     * Receives closeErrorPopup after the close button hides the card. When it is null, closing
     * only hides and resets the view.
     */
    var userAlreadyCheckedInPopupViewDelegate: UserAlreadyCheckedInPopupViewDelegate? = null

    private val imageContainer: RelativeLayout
    private val profileImageView: ImageView
    private val unavailableImageView: ImageView
    private val messageLabel: TextView
    private val nameTitleLabel: TextView
    private val nameLabel: TextView
    private val usernameTitleLabel: TextView
    private val usernameLabel: TextView
    private val checkedInByTitleLabel: TextView
    private val checkedInByLabel: TextView
    private val dateTimeTitleLabel: TextView
    private val dateTimeLabel: TextView
    private val spacerView: View
    private val closeButton: Button

    /**
     * Children are added in the top-to-bottom order they should appear, because a vertical
     * LinearLayout stacks them in insertion order.
     */
    init {
        orientation = VERTICAL
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        background =
            ContextCompat.getDrawable(context, R.drawable.rounded_dark_gray2d_gray_border)
        // Turning off clipping here and on imageContainer lets the badge, pushed past the image
        // corner by negative margins, draw outside its parent's bounds instead of being cut off.
        clipChildren = false

        // Initialize imageContainer
        imageContainer = RelativeLayout(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
            clipChildren = false
        }

        // Initialize profileImageView
        profileImageView = ImageView(context).apply {
            layoutParams = RelativeLayout.LayoutParams(dpToPixels(120f, context), dpToPixels(120f, context)).apply {
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                topMargin = dpToPixels(32f, context)
            }
            setImageDrawable(ContextCompat.getDrawable(context, R.drawable.placeholder_profileimage))
            // The generated id must exist before the badge below is built, because the badge's
            // ALIGN_BOTTOM and ALIGN_RIGHT rules anchor to this id.
            id = View.generateViewId()
        }
        imageContainer.addView(profileImageView)

        // Initialize unavailableImageView
        unavailableImageView = ImageView(context).apply {
            layoutParams = RelativeLayout.LayoutParams(dpToPixels(48f, context), dpToPixels(48f, context)).apply {
                addRule(RelativeLayout.ALIGN_BOTTOM, profileImageView.id)
                addRule(RelativeLayout.ALIGN_RIGHT, profileImageView.id)
                // Negative margins push the 48 dp badge 12 dp past the image's bottom-right corner
                // so it overlaps the edge. At density 2.625, -12 dp gives -31 px, because toInt
                // truncates toward zero.
                bottomMargin = dpToPixels(-12f, context)
                rightMargin = dpToPixels(-12f, context)
            }
            setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_warning
                )
            )
            id = View.generateViewId()
        }
        imageContainer.addView(unavailableImageView)

        addView(imageContainer)

        // Initialize messageLabel
        messageLabel = TextView(context).apply {
            setupTextView(16f, this, 18f, Typeface.DEFAULT)
            text = context.getString(R.string.scanTicketController_alreadyCheckedIn)
        }
        // Inside apply, this is the TextView, but addView resolves to this LinearLayout's method
        // because TextView has none, so the label is appended to the card.
        messageLabel.apply {
            addView(this)
        }

        // Initialize nameTitleLabel
        nameTitleLabel = TextView(context).apply {
            // Titles get a 12 dp gap above them and values get 4 dp, which keeps each value tight
            // under its own title.
            setupTextView(12f, this, 16f, Typeface.DEFAULT_BOLD)
            // The colour is set after setupTextView, which paints every label white. Reversing the
            // two calls would lose the title colour.
            setTextColor(context.getColor(R.color.yellowMustard))
            text = context.getString(R.string.scanTicketController_name)
        }
        addView(nameTitleLabel)

        // Initialize nameLabel
        nameLabel = TextView(context).apply {
            setupTextView(4f, this, 16f, Typeface.DEFAULT)
        }
        addView(nameLabel)

        // Initialize usernameTitleLabel
        usernameTitleLabel = TextView(context).apply {
            setupTextView(12f, this, 16f, Typeface.DEFAULT_BOLD)
            setTextColor(context.getColor(R.color.yellowMustard))
            text = context.getString(R.string.scanTicketController_username)
        }
        addView(usernameTitleLabel)

        // Initialize usernameLabel
        usernameLabel = TextView(context).apply {
            setupTextView(4f, this, 16f, Typeface.DEFAULT)
            text = context.getString(R.string.scanTicketController_username)

        }
        addView(usernameLabel)

        // Initialize checkedInByTitleLabel
        checkedInByTitleLabel = TextView(context).apply {
            setupTextView(12f, this, 16f, Typeface.DEFAULT_BOLD)
            setTextColor(context.getColor(R.color.yellowMustard))
            text = context.getString(R.string.csv_checkedInBy)
        }
        addView(checkedInByTitleLabel)

        // Initialize checkedInByLabel
        checkedInByLabel = TextView(context).apply {
            setupTextView(4f, this, 16f, Typeface.DEFAULT)
            // Shown until checkedInBy receives a non-null value, and restored when it is set back
            // to null.
            text = "N/A"

        }
        addView(checkedInByLabel)

        // Initialize dateTimeTitleLabel
        dateTimeTitleLabel = TextView(context).apply {
            setupTextView(12f, this, 16f, Typeface.DEFAULT_BOLD)
            setTextColor(context.getColor(R.color.yellowMustard))
            text = context.getString(R.string.scanTicketController_timeCheckedin)
        }
        addView(dateTimeTitleLabel)

        // Initialize dateTimeLabel
        dateTimeLabel = TextView(context).apply {
            setupTextView(4f, this, 16f, Typeface.DEFAULT)
        }
        addView(dateTimeLabel)

        // Initialize spacerView
        spacerView = View(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                0
            ).apply {
                // A height of zero with weight 1 makes the spacer take all the vertical space the
                // other children leave, which pins the close button to the bottom of the card.
                weight = 1f
            }
        }
        addView(spacerView)

        // Initialize closeButton
        closeButton = Button(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                dpToPixels(48f, context)
            ).apply {
                marginStart = dpToPixels(16f, context)
                marginEnd = dpToPixels(16f, context)
                bottomMargin = dpToPixels(24f, context)
            }
            text = context.getString(R.string.close)
            background = ContextCompat.getDrawable(context, R.drawable.rounded_yellow)
            // Closing goes through hidePopup so that hiding, resetting and notifying the delegate
            // happen in one place.
            setOnClickListener {
                hidePopup()
            }
            isAllCaps = false
            typeface = Typeface.DEFAULT_BOLD
        }
        addView(closeButton)
    }

    /**
     * Fills the name, identifier and message rows and picks the image source. Null only clears the
     * stored field, so the labels keep their last text until the next non-null user.
     */
    var user: User? = null
        set(value) {
            field = value
            if (value != null) {
                // Email users get their uid as the identifier and a fixed envelope icon instead of
                // a downloaded photo.
                if (value.isEmailUser) {
                    nameLabel.text = value.name
                    // Each comma becomes a dot, so "a,b,c" is shown as "a.b.c".
                    usernameLabel.text = value.uid.replace(",", ".")
                    usernameTitleLabel.text =
                        context.getString(R.string.scanTicketController_email)
                    // Built from the label just set, so the message starts with the converted uid
                    // followed by the localized already-checked-in text.
                    messageLabel.text = "${usernameLabel.text} ${context.getString(R.string.scanTicketController_alreadyCheckedIn)}"
                    // Cancels any pending load from an earlier non-email user, so that load cannot
                    // finish later and replace the envelope icon.
                    Picasso.get().cancelRequest(profileImageView)
                    profileImageView.setImageDrawable(
                        context.getDrawable(R.drawable.email_envelope_user)
                    )
                } else {
                    nameLabel.text = value.name
                    usernameLabel.text = value.username
                    usernameTitleLabel.text =
                        context.getString(R.string.scanTicketController_username)
                    messageLabel.text = "${value.username} ${context.getString(R.string.scanTicketController_alreadyCheckedIn)}"

                    // ifEmpty turns an empty URL into null. Picasso treats null as "show the
                    // placeholder", whereas an empty path string makes it throw.
                    Picasso.get().load(value.profileImageURL.ifEmpty { null })
                        .resize(dp120, dp120)
                        .centerCrop()
                        .placeholder(R.drawable.ic_userprofile)
                        .into(profileImageView)
                    profileImageView.makeCircular()
                }
            }
        }

    /**
     * The label always gets text, falling back to N/A, so a reused card never shows an earlier
     * checker.
     */
    var checkedInBy: String? = null
        set(value) {
            field = value
            if (value != null) {
                checkedInByLabel.text = value
            } else {
                checkedInByLabel.text = "N/A"
            }

        }

    var checkedInDate: Date? = null
        set(value) {
            field = value
            if (value != null) {
                // Formats as two-digit day, month and four-digit year, then 24-hour hours:minutes,
                // in the device's default locale. A new formatter is created on each call.
                val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
                dateTimeLabel.text = dateFormat.format(value)
            }  else {
                dateTimeLabel.text = "N/A"
            }
        }

    /**
     * Hides the card first, then resets checkedInBy and checkedInDate to N/A and clears the user
     * field, and finally notifies the delegate, if one is set.
     */
    private fun hidePopup() {
        visibility = GONE
        user = null
        checkedInBy = null
        checkedInDate = null
        userAlreadyCheckedInPopupViewDelegate?.closeErrorPopup()
    }

    /**
     * Applies the shared label style: full width, the given top margin in dp, 24 dp side margins,
     * a size in sp through TextView.textSize, white text and the given typeface. Callers set any
     * other colour afterwards.
     */
    private fun setupTextView(marginTop: Float, textView: TextView, textSize: Float, typeface: Typeface) {
        textView.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = dpToPixels(marginTop, textView.context)
            marginStart = dpToPixels(24f, textView.context)
            marginEnd = dpToPixels(24f, textView.context)
        }
        textView.textSize = textSize
        textView.setTextColor(Color.WHITE)
        textView.typeface = typeface
    }

    /**
     * Multiplies dp by the display density and truncates. For example, 120 dp at density 2.75
     * gives 330 px, and 4 dp at density 1.5 gives 6 px.
     */
    private fun dpToPixels(dp: Float, context: Context): Int {
        return (dp * context.resources.displayMetrics.density).toInt()
    }
}
