/*
 * Builds in code a full-screen vertical popup that confirms a ticket check-in: a profile image
 * with a checkmark badge, a message, the person's name, their username or email, and the check-in
 * time. A close button is pinned to the bottom. The init block calls the setup methods in a fixed
 * order, and each one appends its view with addView, so that call order is also the top-to-bottom
 * order on screen. Callers fill the popup by assigning user and checkedInDate, and their setters
 * write straight into the labels. Tapping close hides the view, tells the delegate, then clears
 * both properties.
 */
package app.lorronex.bethere.fragments.ticket

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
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

class UserSuccessfullyCheckedInPopupView(context: Context) : LinearLayout(context) {
    /**
     * Called from hidePopup after the view is already GONE; when null, closing only hides the
     * view.
     */
    var successfullyCheckedInPopupViewDelegate: SuccessfullyCheckedInPopupViewDelegate? = null

    /**
     * Pixel size that Picasso resizes loaded images to, matching the 120dp box the profile image
     * is given in setupProfileImageView.
     */
    val dp120 = dpToPixels(120F)

    private val messageLabel = TextView(context)
    private val nameTitleLabel = TextView(context)
    private val nameLabel = TextView(context)
    private val usernameTitleLabel = TextView(context)
    private val usernameLabel = TextView(context)
    private val dateTimeTitleLabel = TextView(context)
    private val dateTimeLabel = TextView(context)
    private val spacerView = View(context)
    private val closeButton = Button(context)
    /**
     * Assigned in setupProfileImageView during init, so they are ready before any caller can set
     * user.
     */
    private lateinit var imageContainer: RelativeLayout
    private lateinit var profileImageView: ImageView
    private lateinit var checkmarkImageView: ImageView

    var user: User? = null
        set(value) {
            // Assigning null only stores it; the labels and image keep whatever the previous user
            // set until a non-null user arrives.
            field = value
            value?.let {
                if (it.isEmailUser) {
                    nameLabel.text = it.name
                    val email = it.uid.replace(",", ".")
                    usernameLabel.text = email
                    usernameTitleLabel.text = context.getString(R.string.scanTicketController_email)
                    messageLabel.text = context.getString(R.string.scanTicketController_successfullyCheckedIn) +  " " + email + "!"
                    // Cancels any Picasso load still running from an earlier non-email user, so it
                    // can't finish later and replace the envelope drawable.
                    Picasso.get().cancelRequest(profileImageView)
                    profileImageView.setImageDrawable(context.getDrawable(R.drawable.email_envelope_user))
                } else {
                    nameLabel.text = it.name
                    usernameLabel.text = it.username
                    usernameTitleLabel.text = context.getString(R.string.scanTicketController_username)
                    messageLabel.text = context.getString(R.string.scanTicketController_successfullyCheckedIn) + " " + it.username + "!"
                    // An empty URL becomes null because Picasso rejects an empty path but treats
                    // null as "no image" and shows the placeholder.
                    Picasso.get()
                        .load(it.profileImageURL.ifEmpty { null })
                        .resize(dp120, dp120)
                        .centerCrop()
                        .placeholder(R.drawable.ic_userprofile)
                        .into(profileImageView)
                    profileImageView.makeCircular()
                }
            }
        }

    var checkedInDate: Date? = null
        set(value) {
            // Assigning the property's initial null doesn't run this setter, so dateTimeLabel
            // stays blank until a caller assigns a value.
            field = value
            if (value != null) {
                // Day/month/four-digit year and 24-hour time, with digits from the device's
                // default locale; the formatter is rebuilt on every assignment.
                val formatter = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
                val dateString = formatter.format(value)
                dateTimeLabel.text = dateString
            } else {
                dateTimeLabel.text = "N/A"
            }
        }

    init {
        orientation = VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        background = ContextCompat.getDrawable(context, R.drawable.rounded_dark_gray2d_gray_border)
        // Together with the container's clipChildren=false, this lets the checkmark badge draw
        // past its parent's bounds.
        clipChildren = false

        // Order matters: the profile image has to be added first so it sits above the message, and
        // the spacer has to come right before the close button.
        setupProfileImageView()

        setupMessageLabel()

        setupNameTitleLabel()

        setupNameLabel()

        setupUsernameTitleLabel()

        setupUsernameLabel()

        setupDateTimeTitleLabel()

        setupDateTimeLabel()

        setupSpacer()

        setupCloseButton()
    }

    private fun setupProfileImageView() {
        imageContainer = RelativeLayout(context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            // Needed because the badge's negative margins place it partly outside the profile
            // image's area.
            clipChildren = false
        }

        profileImageView = ImageView(context).apply {
            layoutParams = RelativeLayout.LayoutParams(dpToPixels(120F), dpToPixels(120F)).apply {
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                topMargin = dpToPixels(32F)
            }
            setImageDrawable(ContextCompat.getDrawable(context, R.drawable.placeholder_profileimage))
            // The badge's ALIGN_BOTTOM and ALIGN_RIGHT rules refer to this id, so it must be set
            // before the badge's layout params are resolved.
            id = View.generateViewId()
        }
        imageContainer.addView(profileImageView)

        // Checkmark badge overlapping the bottom-right corner of the profile image
        checkmarkImageView = ImageView(context).apply {
            layoutParams = RelativeLayout.LayoutParams(dpToPixels(48F), dpToPixels(48F)).apply {
                addRule(RelativeLayout.ALIGN_BOTTOM, profileImageView.id)
                addRule(RelativeLayout.ALIGN_RIGHT, profileImageView.id)
                // The 48dp badge is aligned to the image's bottom-right corner, then shifted 16dp
                // down and 16dp right, so one third of it hangs outside the image.
                bottomMargin = dpToPixels(-16F)
                rightMargin = dpToPixels(-16F)
            }
            setImageDrawable(ContextCompat.getDrawable(context, R.drawable.checkmark))
            id = View.generateViewId()
        }
        imageContainer.addView(checkmarkImageView)

        addView(imageContainer)
    }

    private fun setupMessageLabel() {
        messageLabel.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dpToPixels(32F)
            marginStart = dpToPixels(16F)
            marginEnd = dpToPixels(16F)
        }
        messageLabel.textSize = 18f
        messageLabel.setTextColor(Color.WHITE)
        messageLabel.gravity = Gravity.CENTER
        addView(messageLabel)
    }

    private fun setupNameTitleLabel() {
        nameTitleLabel.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dpToPixels(12F)
            marginStart = dpToPixels(16F)
            marginEnd = dpToPixels(16F)
        }
        nameTitleLabel.textSize = 16f
        nameTitleLabel.setTextColor(context.getColor(R.color.yellowMustard))
        nameTitleLabel.text = context.getString(R.string.scanTicketController_name)
        addView(nameTitleLabel)
    }

    private fun setupNameLabel() {
        nameLabel.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dpToPixels(4F)
            marginStart = dpToPixels(16F)
            marginEnd = dpToPixels(16F)
        }
        nameLabel.textSize = 16f
        nameLabel.setTextColor(Color.WHITE)
        addView(nameLabel)
    }

    private fun setupUsernameTitleLabel() {
        usernameTitleLabel.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dpToPixels(16F)
            marginStart = dpToPixels(16F)
            marginEnd = dpToPixels(16F)
        }
        usernameTitleLabel.textSize = 16f
        usernameTitleLabel.setTextColor(context.getColor(R.color.yellowMustard))
        usernameTitleLabel.text = context.getString(R.string.scanTicketController_username)
        addView(usernameTitleLabel)
    }

    private fun setupUsernameLabel() {
        usernameLabel.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dpToPixels(4F)
            marginStart = dpToPixels(16F)
            marginEnd = dpToPixels(16F)
        }
        usernameLabel.textSize = 16f
        usernameLabel.setTextColor(Color.WHITE)
        addView(usernameLabel)
    }

    private fun setupDateTimeTitleLabel() {
        dateTimeTitleLabel.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dpToPixels(16F)
            marginStart = dpToPixels(16F)
            marginEnd = dpToPixels(16F)
        }
        dateTimeTitleLabel.textSize = 16f
        dateTimeTitleLabel.setTextColor(context.getColor(R.color.yellowMustard))
        dateTimeTitleLabel.text = context.getString(R.string.scanTicketController_timeCheckedin)
        addView(dateTimeTitleLabel)
    }

    private fun setupDateTimeLabel() {
        dateTimeLabel.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dpToPixels(4F)
            marginStart = dpToPixels(16F)
            marginEnd = dpToPixels(16F)
        }
        dateTimeLabel.textSize = 16f
        dateTimeLabel.setTextColor(Color.WHITE)
        addView(dateTimeLabel)
    }

    private fun setupSpacer() {
        // Height 0 with weight 1 makes the spacer take all the leftover vertical space, which
        // pushes the close button to the bottom of the full-height popup.
        spacerView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 0).apply {
            weight = 1f
        }
        addView(spacerView)
    }

    private fun setupCloseButton() {
        // Fixed 48dp height; the 24dp bottom margin keeps the button above the popup's rounded
        // lower edge.
        closeButton.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, dpToPixels(48F)).apply {
            marginStart = dpToPixels(16F)
            marginEnd = dpToPixels(16F)
            bottomMargin = dpToPixels(24F)
        }
        closeButton.text = context.getString(R.string.close)
        closeButton.background = ContextCompat.getDrawable(context, R.drawable.rounded_yellow)
        closeButton.setOnClickListener { hidePopup() }
        closeButton.isAllCaps = false
        closeButton.typeface = Typeface.DEFAULT_BOLD
        addView(closeButton)
    }

    /**
     * Hides the view before notifying the delegate, so the delegate sees the popup already gone;
     * the properties are cleared last.
     */
    private fun hidePopup() {
        visibility = View.GONE
        successfullyCheckedInPopupViewDelegate?.closeSuccessfulPopup()
        user = null
        // This runs the setter's null branch, so the time label reads "N/A" until the next
        // check-in date is set.
        checkedInDate = null
    }
}
