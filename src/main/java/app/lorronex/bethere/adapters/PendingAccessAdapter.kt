/*
 * Shows the users waiting for access to one event as RecyclerView rows, each with a name, an
 * identifier line, a photo and two buttons. The adapter is built with the event and a fixed user
 * list. onBindViewHolder fills each row from the user at that position, and takes the confirm
 * label and the answers button's visibility from the event. Button taps go to a
 * PendingAccessAdapterInterface, which must be set through useInterface before any tap, because
 * the lateinit field is read with no check.
 */
package app.lorronex.bethere.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.lorronex.bethere.R
import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.EventPriceType
import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.dpToPixels
import app.lorronex.bethere.utils.isValidUrl

import com.squareup.picasso.Picasso

class PendingAccessAdapter(
    private var mContext: Context,
    private var event: Event,
    private var users: List<User>
) : RecyclerView.Adapter<PendingAccessAdapter.ViewHolder>() {

    /**
     * Receives row button taps; reading it before useInterface has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var pendingAccessAdapterInterface: PendingAccessAdapterInterface

    fun useInterface(pendingAccessAdapInterface: PendingAccessAdapterInterface) {
        this.pendingAccessAdapterInterface = pendingAccessAdapInterface
    }

    /**
     * Looks up the row's child views once per inflated cell. The first four are nullable, so
     * binding skips them if the layout lacks those ids. The rest are non-null types, so a missing
     * id throws when the holder is built.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var profilePhotoImageView: ImageView? =
            itemView.findViewById(R.id.profile_imageView_PendingAccessUserCell)

        var placeholderImageView: ImageView? =
            itemView.findViewById(R.id.placeholderPhoto_imageView_PendingAccessUserCell)

        var usernameTextViewCEWhoActivity: TextView? =
            itemView.findViewById(R.id.username_textView_PendingAccessUserCell)

        var nameTextViewCEWhoActivity: TextView? =
            itemView.findViewById(R.id.name_textView_PendingAccessUserCell)

        var seeAnswersButtonLinearLayout: LinearLayout =
            itemView.findViewById(R.id.seeAnswers_linearLayout_PendingAccessUserCell)

        var confirmAccessButtonLinearLayout: LinearLayout =
            itemView.findViewById(R.id.confirmAccess_linearLayout_PendingAccessUserCell)

        var confirmAccessButtonTextView: TextView =
            itemView.findViewById(R.id.confirmAccess_textView_PendingAccessUserCell)

        var confirmAccessButtonImageView: ImageView =
            itemView.findViewById(R.id.confirmAccess_imageView_PendingAccessUserCell)

        var confirmAccessProgressBar: ProgressBar =
            itemView.findViewById(R.id.confirmAccess_progressBar_PendingAccessUserCell)
    }

    /**
     * Inflates one cell with attachToRoot false, because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = mContext

        val rowView =
            LayoutInflater.from(context).inflate(R.layout.cell_pending_access_user, parent, false)

        mContext = context

        return ViewHolder(rowView)
    }

    override fun getItemCount(): Int {
        return users.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = users[position]

        // Paid events get the paid title on the confirm button, and every other price type gets
        // the free title.
        if (event.eventPriceType == EventPriceType.Paid) {
            holder.confirmAccessButtonTextView.setText(R.string.VerifyPaymentController_confirmAccessButton_paid_title)
        } else {
            holder.confirmAccessButtonTextView.setText(R.string.VerifyPaymentController_confirmAccessButton_free_title)
        }

        holder.nameTextViewCEWhoActivity?.text = user.name

        // sets user image
        if (user.isEmailUser) {
            // Email users show their uid with each comma replaced by a dot, so "x,y" appears as
            // "x.y".
            holder.usernameTextViewCEWhoActivity?.text = user.uid.replace(",", ".")

            holder.profilePhotoImageView?.visibility = View.VISIBLE
            holder.placeholderImageView?.visibility = View.GONE

            // Cancels any Picasso load still aimed at this recycled view, so an image from an
            // earlier row cannot arrive later and overwrite the envelope icon.
            holder.profilePhotoImageView?.let { Picasso.get().cancelRequest(it) }

            val emailImageDrawable = mContext.getDrawable(R.drawable.email_envelope_user)

            holder.profilePhotoImageView?.setImageDrawable(emailImageDrawable)
        } else {
            holder.usernameTextViewCEWhoActivity?.text = user.username

            val userProfileImageURLString = user.profileImageURL
            // Avatar side of 48dp converted to pixels and used for both the width and the height
            // in resize.
            val px = 48f.dpToPixels()

            // gets user image
            if (userProfileImageURLString.isValidUrl()) {
                holder.profilePhotoImageView?.visibility = View.VISIBLE
                holder.placeholderImageView?.visibility = View.GONE

                // Loads the image scaled and center-cropped to that square, and shows the generic
                // profile icon until it arrives.
                Picasso.get()
                    .load(userProfileImageURLString)
                    .resize(px, px)
                    .centerCrop()
                    .placeholder(R.drawable.ic_userprofile)
                    .into(holder.profilePhotoImageView)

                // Clips the loaded image to the view's outline, so the image takes the shape the
                // layout gives the view.
                holder.profilePhotoImageView?.clipToOutline = true

            } else {
                // Without a valid URL, the photo view is hidden and the separate placeholder view
                // is shown instead.
                holder.profilePhotoImageView?.visibility = View.GONE
                holder.placeholderImageView?.visibility = View.VISIBLE

            }
        }

        // Listeners are set again on every bind, so a recycled row captures the user now at its
        // position.
        holder.seeAnswersButtonLinearLayout.setOnClickListener {
            //open user's answers
            handleSeeAnswers(user)
        }

        holder.confirmAccessButtonLinearLayout.setOnClickListener {
            handleConfirmAccess(user)
        }

        // The answers button is shown only when the event has at least one survey question.
        if (event.surveyQuestions.size > 0) {
            holder.seeAnswersButtonLinearLayout.visibility = View.VISIBLE
        } else {
            holder.seeAnswersButtonLinearLayout.visibility = View.GONE
        }
    }

    /**
     * Both handlers only forward to the listener and need useInterface to have been called first.
     */
    private fun handleSeeAnswers(user: User) {
        this.pendingAccessAdapterInterface.pressSeeAnswers(user)
    }

    private fun handleConfirmAccess(user: User) {
        this.pendingAccessAdapterInterface.pressConfirmAccess(user)
    }
}
