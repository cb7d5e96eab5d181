/*
 * Builds a full-height vertical card in code: a user's photo with a badge, a message pairing the
 * username with a not-registered text, name, username and time rows, and a close button. Children
 * are created once in init and stacked in insertion order, and the unregisteredUser and
 * checkedInDate setters later write into them. Closing hides the card, clears unregisteredUser and
 * calls closeNotOnListErrorPopup on a delegate. That delegate is private and reachable only
 * through its explicit getter and setter.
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

class UserHasntRegisteredPopupView(context: Context) : LinearLayout(context) {

    /**
     * Pixel size handed to Picasso's resize. It comes from the same extension as the 120 dp image
     * frame below.
     */
    val dp120 = 120f.dpToPixels()

    /**
     * Private, so other code reaches it only through the get and set functions at the end of the
     * class.
     */
    private var userHasntRegisteredPopupViewDelegate : UserHasntRegisteredPopupViewDelegate? = null

    private val imageContainer: RelativeLayout
    private val profileImageView: ImageView
    private val unavailableImageView: ImageView
    private val messageLabel: TextView
    private val nameTitleLabel: TextView
    private val nameLabel: TextView
    private val usernameTitleLabel: TextView
    private val usernameLabel: TextView
    private val dateTimeTitleLabel: TextView
    private val dateTimeLabel: TextView
    private val spacerView: View
    private val closeButton: Button

    init {
        orientation = VERTICAL
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        background = ContextCompat.getDrawable(context, R.drawable.rounded_dark_gray2d_gray_border)
        // Clipping is off here and on imageContainer so the badge can extend past the image corner
        // without being cut off.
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
            layoutParams = RelativeLayout.LayoutParams(120f.dpToPixels(), 120f.dpToPixels()).apply {
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                topMargin = 32f.dpToPixels()
            }
            setImageDrawable(ContextCompat.getDrawable(context, R.drawable.placeholder_profileimage))
            // Must be assigned before the badge is built, because the badge's alignment rules
            // anchor to this id.
            id = View.generateViewId()
        }
        imageContainer.addView(profileImageView)

        // Initialize unavailableImageView
        unavailableImageView = ImageView(context).apply {
            layoutParams = RelativeLayout.LayoutParams(48f.dpToPixels(), 48f.dpToPixels()).apply {
                addRule(RelativeLayout.ALIGN_BOTTOM, profileImageView.id)
                addRule(RelativeLayout.ALIGN_RIGHT, profileImageView.id)
                // Negative margins move the 48 dp badge 16 dp past the image's bottom-right corner
                // so it straddles the edge.
                bottomMargin = (-16f).dpToPixels()
                rightMargin = (-16f).dpToPixels()
            }
            setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.unavailable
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
        // addView here resolves to the LinearLayout's method, since TextView has none, so the
        // label is appended to the card.
        messageLabel.apply {
            addView(this)
        }

        // Initialize nameTitleLabel
        nameTitleLabel = TextView(context).apply {
            // Titles get a 16 dp gap above them and values get 8 dp, which groups each value with
            // its title.
            setupTextView(16f, this, 16f, Typeface.DEFAULT_BOLD)
            // Must come after setupTextView, which sets the text white.
            setTextColor(context.getColor(R.color.yellowMustard))
            text = context.getString(R.string.scanTicketController_name)
        }
        addView(nameTitleLabel)

        // Initialize nameLabel
        nameLabel = TextView(context).apply {
            setupTextView(8f, this, 16f, Typeface.DEFAULT)
        }
        addView(nameLabel)

        // Initialize usernameTitleLabel
        usernameTitleLabel = TextView(context).apply {
            setupTextView(16f, this, 16f, Typeface.DEFAULT_BOLD)
            setTextColor(context.getColor(R.color.yellowMustard))
            text = context.getString(R.string.scanTicketController_username)
        }
        addView(usernameTitleLabel)

        // Initialize usernameLabel
        usernameLabel = TextView(context).apply {
            setupTextView(8f, this, 16f, Typeface.DEFAULT)
            text = context.getString(R.string.scanTicketController_username)

        }
        addView(usernameLabel)


        // Initialize dateTimeTitleLabel
        dateTimeTitleLabel = TextView(context).apply {
            setupTextView(16f, this, 16f, Typeface.DEFAULT_BOLD)
            setTextColor(context.getColor(R.color.yellowMustard))
            text = context.getString(R.string.scanTicketController_timeCheckedin)
        }
        addView(dateTimeTitleLabel)

        // Initialize dateTimeLabel
        dateTimeLabel = TextView(context).apply {
            setupTextView(8f, this, 16f, Typeface.DEFAULT)
        }
        addView(dateTimeLabel)

        // Initialize spacerView
        spacerView = View(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                0
            ).apply {
                // Zero height with weight 1 fills the leftover height, keeping the close button at
                // the bottom.
                weight = 1f
            }
        }
        addView(spacerView)

        // Initialize closeButton
        closeButton = Button(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                48f.dpToPixels()
            ).apply {
                marginStart = 16f.dpToPixels()
                marginEnd = 16f.dpToPixels()
                bottomMargin = 24f.dpToPixels()
            }
            text = context.getString(R.string.close)
            background = ContextCompat.getDrawable(context, R.drawable.rounded_yellow)
            setOnClickListener {
                hidePopup()
            }
            isAllCaps = false
            typeface = Typeface.DEFAULT_BOLD
        }
        addView(closeButton)
    }

    /**
     * Fills name, username and message and starts the photo load. Null only clears the field, so
     * the labels keep their previous text.
     */
    var unregisteredUser: User? = null
        set(value) {
            field = value
            if (value != null) {
                nameLabel.text = value.name
                usernameLabel.text = value.username
                // Replaces the placeholder message from init with the username followed by the
                // localized hasn't-registered text.
                messageLabel.text ="${value.username} ${context.getString(R.string.scanTicketController_hasntRegistered)}"
                // An empty URL becomes null so Picasso shows the placeholder instead of rejecting
                // an empty path.
                Picasso.get().load(value.profileImageURL.ifEmpty { null })
                    .resize(dp120, dp120)
                    .centerCrop()
                    .placeholder(R.drawable.ic_userprofile)
                    .into(profileImageView)
                profileImageView.makeCircular()
            }
        }
    /**
     * Only a non-null date is formatted, as day/month/year and 24-hour time in the default locale.
     * Null leaves the label's current text in place.
     */
    var checkedInDate: Date? = null
        set(value) {
            field = value
            if (value != null) {
                val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
                dateTimeLabel.text = dateFormat.format(value)
            }
        }

    /**
     * Hides the card, clears unregisteredUser and notifies the delegate, if any. checkedInDate and
     * the labels keep their values.
     */
    private fun hidePopup() {
        visibility = GONE
        unregisteredUser = null
        userHasntRegisteredPopupViewDelegate?.closeNotOnListErrorPopup()
    }

    /**
     * Same label style as the other popup, with every margin converted by the imported dp
     * extension. Callers override the white colour afterwards.
     */
    private fun setupTextView(marginTop: Float, textView: TextView, textSize: Float, typeface: Typeface) {
        textView.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = marginTop.dpToPixels()
            marginStart = 24f.dpToPixels()
            marginEnd = 24f.dpToPixels()
        }
        textView.textSize = textSize
        textView.setTextColor(Color.WHITE)
        textView.typeface = typeface
    }

    fun getUserHasntRegisteredPopupViewDelegate() : UserHasntRegisteredPopupViewDelegate?{
        return userHasntRegisteredPopupViewDelegate
    }

    /**
     * Accepts null, which detaches the listener so closing only hides the card.
     */
    fun setUserHasntRegisteredPopupViewDelegate(userHasntRegisteredPopupViewDelegate: UserHasntRegisteredPopupViewDelegate?){
        this.userHasntRegisteredPopupViewDelegate = userHasntRegisteredPopupViewDelegate
    }
}
