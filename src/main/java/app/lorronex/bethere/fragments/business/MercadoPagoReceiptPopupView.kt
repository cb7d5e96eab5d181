/*
 * Builds, in code, a vertical card that shows a verified payment's receipt: the payer's picture,
 * username and name, the transaction time, a fixed payment-method logo, the payment ID and an
 * internal ID. The init block creates each child view once. Assigning verifiedPaymentUser fills
 * those views with text and images. The close button hides the card, clears the payment and then
 * tells the delegate.
 */
package app.lorronex.bethere.fragments.business

import app.lorronex.bethere.utils.isValidUrl
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import app.lorronex.bethere.R
import app.lorronex.bethere.model.VerifiedPaymentUser
import app.lorronex.bethere.utils.dpToPixels
import app.lorronex.bethere.utils.makeCircular
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class MercadoPagoReceiptPopupView(context: Context) : LinearLayout(context) {

    /**
     * Declared above init because property initializers and init blocks run in source order; below
     * init it would still be 0 when the profile image view is sized.
     */
    private val dp80 = dpToPixels(80f)

    private val profileImageView: ImageView
    private val usernameLabel: TextView
    private val nameLabel: TextView

    private val transactionTimeTitleLabel: TextView
    private val transactionTimeLabel: TextView

    private val paymentMethodTitleLabel: TextView
    private val paymentMethodImageView: ImageView

    private val mercadoPagoIdTitleLabel: TextView
    private val mercadoPagoIdLabel: TextView

    private val internalIdTitleLabel: TextView
    private val internalIdLabel: TextView

    private val closeButton: Button

    /**
     * Set by the host. It is notified only after the card has hidden itself and cleared its
     * payment.
     */
    var mercadoPagoReceiptPopupViewDelegate: MercadoPagoReceiptPopupViewDelegate? = null

    /**
     * A null value only stores the field, so the labels and images keep whatever the last payment
     * put there until a new non-null value arrives.
     */
    var verifiedPaymentUser: VerifiedPaymentUser? = null
        set(value) {
            field = value
            value?.let {
                val user = it.user

                // For email users the uid takes the username slot and a fixed envelope drawable
                // replaces the photo, with no download and no circular mask.
                if (!user.isEmailUser) {
                    nameLabel.text = user.name
                    usernameLabel.text = user.username

                    // When the URL fails the check, no load starts and the image view keeps its
                    // current drawable, which may belong to an earlier payment.
                    if (isValidUrl(user.profileImageURL)) Picasso.get()
                        .load(user.profileImageURL)
                        .resize(dp80, dp80)
                        .centerCrop()
                        .placeholder(R.drawable.ic_userprofile)
                        .into(profileImageView)

                    profileImageView.makeCircular()

                } else {
                    nameLabel.text = user.name
                    usernameLabel.text = user.uid
                    profileImageView.setImageDrawable(context.getDrawable(R.drawable.email_envelope_user))
                }
                // Treats timestamp as milliseconds and drops the sub-second part: 1234567 becomes
                // 1234.567, then 1234, then 1234000 ms.
                val milliSeconds: Double = it.timestamp.toDouble() / 1000
                val date = Date(milliSeconds.toLong() * 1000L)
                // Uses the device's locale and time zone, so the same payment can read differently
                // on two phones.
                val simpleDateFormat = SimpleDateFormat("MMM d, yyyy, HH:mm:ss", Locale.getDefault())
                simpleDateFormat.timeZone = TimeZone.getDefault()
                transactionTimeLabel.text = simpleDateFormat.format(date)

                // A missing external reference shows a dash. Otherwise the label shows the
                // aesEncrypt result rather than the raw reference.
                it.externalReference?.let { eR ->
                    internalIdLabel.text = eR.aesEncrypt("AES_KEY_PLACEHOLDER")
                } ?: run {
                    internalIdLabel.text = "-"
                }
                it.mercadoPagoPaymentID?.let { mpId ->
                    mercadoPagoIdLabel.text = mpId
                } ?: run {
                    mercadoPagoIdLabel.text = "-"
                }
            }
        }

    /**
     * Children are added in display order, top to bottom, because the layout is vertical.
     */
    init {
        val margin8 = dpToPixels(8f)
        val margin16 = dpToPixels(16f)
        val smallMargin = dpToPixels(4f)

        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT,
        )
        setPadding(margin16, margin16,margin16, margin16)
        background = ContextCompat.getDrawable(context, R.drawable.rounded_dark_gray2d_gray_border)

        profileImageView = ImageView(context).apply {
            layoutParams = LayoutParams(
                dp80, dp80,
            ).apply {
                gravity = Gravity.CENTER
            }

            setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_userprofile))
            // Clips drawing to the view's outline, so an outline set later also shapes the visible
            // picture.
            clipToOutline = true
        }
        addView(profileImageView)

        usernameLabel = TextView(context).apply {
            setupTextView(12f, 16f, Typeface.DEFAULT_BOLD)
            textAlignment = View.TEXT_ALIGNMENT_CENTER
        }
        addView(usernameLabel)

        nameLabel = TextView(context).apply {
            setupTextView(4f, 14f, Typeface.DEFAULT)
            textAlignment = View.TEXT_ALIGNMENT_CENTER
        }
        addView(nameLabel)


        transactionTimeTitleLabel = TextView(context).apply {
            setupTextView(16f, 16f, Typeface.DEFAULT_BOLD)
            setTextColor(ContextCompat.getColor(context, R.color.yellowMustard))
            text = context.getString(R.string.VerifyPaymentController_paymentTransactionTime)
        }
        addView(transactionTimeTitleLabel)

        transactionTimeLabel = TextView(context).apply {
            setupTextView(4f, 14f, Typeface.DEFAULT)
        }
        addView(transactionTimeLabel)

        paymentMethodTitleLabel = TextView(context).apply {
            setupTextView(16f, 16f, Typeface.DEFAULT_BOLD)
            text = context.getString(R.string.VerifyPaymentController_paymentMethod)
            setTextColor(ContextCompat.getColor(context, R.color.yellowMustard))
        }
        addView(paymentMethodTitleLabel)

        paymentMethodImageView = ImageView(context).apply {
            layoutParams = LayoutParams(
                dpToPixels(100f), dpToPixels(32f)
            ).apply {
                gravity = Gravity.START
            }
            setPadding(smallMargin, smallMargin, smallMargin, smallMargin)
            (this.layoutParams as LayoutParams).topMargin = dpToPixels(6f)
            (this.layoutParams as LayoutParams).leftMargin = margin8
            setBackgroundResource(R.drawable.rounded_white_8dp)
            setImageResource(R.drawable.mercadopago)
        }
        addView(paymentMethodImageView)

        mercadoPagoIdTitleLabel = TextView(context).apply {
            setupTextView(16f, 16f, Typeface.DEFAULT_BOLD)
            text = context.getString(R.string.VerifyPaymentController_paymentMercadoPagoID)
            setTextColor(ContextCompat.getColor(context, R.color.yellowMustard))
        }
        addView(mercadoPagoIdTitleLabel)

        mercadoPagoIdLabel = TextView(context).apply {
            setupTextView(4f, 14f, Typeface.DEFAULT)
        }
        addView(mercadoPagoIdLabel)

        internalIdTitleLabel = TextView(context).apply {
            setupTextView(16f, 16f, Typeface.DEFAULT_BOLD)
            text = context.getString(R.string.VerifyPaymentController_paymentInternalID)
            setTextColor(ContextCompat.getColor(context, R.color.yellowMustard))
        }
        addView(internalIdTitleLabel)

        internalIdLabel = TextView(context).apply {
            setupTextView(4f, 12f, Typeface.DEFAULT)
        }
        addView(internalIdLabel)

        closeButton = Button(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT, dpToPixels(48f)
            ).apply {
                setMargins(margin8, margin8, margin8, margin8)
            }
            text = context.getString(R.string.close)
            isAllCaps = false
            background = ResourcesCompat.getDrawable(resources, R.drawable.rounded_yellow, null)
            setTextColor(ContextCompat.getColor(context, R.color.colorPrimary2d))
            setOnClickListener { hidePopup() }
        }
        addView(closeButton)
    }

    /**
     * Makes a label full width with 8dp side margins, white text, and the given top gap and
     * typeface. The textSize setter takes its value in scaled pixels.
     */
    private fun TextView.setupTextView(topMarginDp: Float, textSizeDp: Float, typeface: Typeface) {
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = context.dpToPixels(topMarginDp)
            marginStart = context.dpToPixels(8f)
            marginEnd = context.dpToPixels(8f)
        }
        textSize = textSizeDp
        setTextColor(Color.WHITE)
        setTypeface(typeface)
    }

    /**
     * Truncates toward zero: 80dp at density 2.625 is 210.0, which gives 210 px, and 4.5 px would
     * become 4.
     */
    private fun Context.dpToPixels(dp: Float): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }

    /**
     * By the time the delegate runs, the card is gone and verifiedPaymentUser is already null. Its
     * labels still hold the old text.
     */
    private fun hidePopup() {
        visibility = View.GONE
        verifiedPaymentUser = null
        mercadoPagoReceiptPopupViewDelegate?.closeMercadoPagoDetails()
    }

}
