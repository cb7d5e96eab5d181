/*
 * Shows users with a pending payment as RecyclerView rows, each with a name, an identifier line, a
 * photo, a proof button and a confirm button. onBindViewHolder fills each row from the user at
 * that position. Email users get an envelope icon, and other users get a photo loaded by Picasso
 * or a placeholder. Tapping the proof button opens the user's proof image in a full-screen dialog
 * through the adapter's context, which must be a FragmentActivity. Confirm taps go to a
 * PendingPaymentAdapterInterface that must be set through useInterface beforehand.
 */
package app.lorronex.bethere.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import app.lorronex.bethere.R
import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.dpToPixels
import app.lorronex.bethere.utils.isValidUrl

import com.squareup.picasso.Picasso

class PendingPaymentAdapter(
    private var mContext: Context,
    private var currentUser:User,
    private var users: List<User>
) : RecyclerView.Adapter<PendingPaymentAdapter.ViewHolder>() {

    /**
     * Set through useInterface; a confirm tap before that throws, because the lateinit field is
     * still unset.
     */
    lateinit var pendingPaymentAdapterInterface: PendingPaymentAdapterInterface

    fun useInterface(pendingPaymentAdapInterface: PendingPaymentAdapterInterface) {
        this.pendingPaymentAdapterInterface = pendingPaymentAdapInterface
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var profilePhotoImageView: ImageView? =
            itemView.findViewById(R.id.profile_imageView_PendingPaymentCell)

        var placeholderImageView: ImageView? =
            itemView.findViewById(R.id.placeholderPhoto_imageView_PendingPaymentCell)

        var usernameTextViewCEWhoActivity: TextView? =
            itemView.findViewById(R.id.username_textView_PendingPaymentCell)

        var nameTextViewCEWhoActivity: TextView? =
            itemView.findViewById(R.id.name_textView_PendingPaymentCell)

        var seeProofButtonLinearLayout: LinearLayout =
            itemView.findViewById(R.id.seeProof_linearLayout_PendingPaymentCell)

        var confirmPaymentButtonLinearLayout: LinearLayout =
            itemView.findViewById(R.id.confirmPayment_linearLayout_PendingPaymentCell)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = mContext

        val rowView =
            LayoutInflater.from(context).inflate(R.layout.cell_pending_payment_user, parent, false)

        mContext = context

        return ViewHolder(rowView)
    }

    override fun getItemCount(): Int {
        return users.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = users[position]

        // sets user image
        if (user.isEmailUser) {
            holder.nameTextViewCEWhoActivity?.text = user.name
            // Each comma in the uid is shown as a dot, so "x,y" appears as "x.y".
            holder.usernameTextViewCEWhoActivity?.text = user.uid.replace(",", ".")

            val emailImageDrawable = mContext.getDrawable(R.drawable.email_envelope_user)
            // Stops any pending photo load bound to this recycled view before the envelope is set,
            // so that load cannot replace the envelope later.
            holder.profilePhotoImageView?.let { Picasso.get().cancelRequest(it) }
            holder.profilePhotoImageView?.setImageDrawable(emailImageDrawable)

            holder.profilePhotoImageView?.visibility = View.VISIBLE
            holder.placeholderImageView?.visibility = View.GONE
        } else {
            holder.usernameTextViewCEWhoActivity?.text = user.username
            holder.nameTextViewCEWhoActivity?.text = user.name

            val userProfileImageURLString = user.profileImageURL
            // Square target side in pixels for the 48dp avatar.
            val px = 48f.dpToPixels()

            // gets user image
            if (userProfileImageURLString.isValidUrl()) {
                holder.profilePhotoImageView?.visibility = View.VISIBLE
                holder.placeholderImageView?.visibility = View.GONE

                Picasso.get()
                    .load(userProfileImageURLString)
                    .resize(px, px)
                    .centerCrop()
                    .placeholder(R.drawable.ic_userprofile)
                    .into(holder.profilePhotoImageView)

                holder.profilePhotoImageView?.clipToOutline = true

            } else {
                // With no usable URL, the photo view is hidden and the placeholder view is shown.
                holder.profilePhotoImageView?.visibility = View.GONE
                holder.placeholderImageView?.visibility = View.VISIBLE

            }
        }

        // Listeners are set again on each bind and capture the user at the current position.
        holder.seeProofButtonLinearLayout.setOnClickListener {
            //open user's payment proof
            handleSeeProof(user)
        }

        holder.confirmPaymentButtonLinearLayout.setOnClickListener {
            println("confirmPaymentButtonLinearLayout setOnClickListener....")
            handleConfirmPayment(user)
        }
    }

    /**
     * Does nothing when the user has no proof URL. Otherwise it casts the context to
     * FragmentActivity, which throws ClassCastException for any other context, and shows the
     * dialog with the tag fullScreenImageDialog.
     */
    private fun handleSeeProof(user: User) {

        user.proofImageUrl?.let { url ->

            val dialogImage = FullScreenImageDialogFragment.newInstance(url)

            dialogImage.show((mContext as FragmentActivity).supportFragmentManager, "fullScreenImageDialog")
        }
    }

    /**
     * Passes the confirm tap to the listener set by useInterface.
     */
    private fun handleConfirmPayment(user: User) {
        this.pendingPaymentAdapterInterface.pressConfirmPayment(user)
    }
}
