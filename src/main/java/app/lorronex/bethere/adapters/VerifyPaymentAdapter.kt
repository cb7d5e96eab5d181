/*
 * Binds each verified-payment entry to a row that shows who the user is and offers buttons to view
 * their payment proof and survey answers. Email users get an envelope icon with their name and
 * uid; other users get a Picasso-loaded photo, or a placeholder when the URL is not valid. Button
 * taps either open a full-screen proof dialog or go out through the callback object set with
 * useInterface. That callback must be set before any answers tap or MercadoPago proof tap, because
 * reading the lateinit property earlier throws.
 */
package app.lorronex.bethere.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import app.lorronex.bethere.R
import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.EventPaymentMethod
import app.lorronex.bethere.model.User
import app.lorronex.bethere.model.VerifiedPaymentUser
import app.lorronex.bethere.utils.dpToPixels
import app.lorronex.bethere.utils.isValidUrl

import com.squareup.picasso.Picasso

class VerifyPaymentAdapter(private var mContext: Context, private val currentUser: User, private val event: Event, private val verifiedPaymentUser: List<VerifiedPaymentUser>) : RecyclerView.Adapter<VerifyPaymentAdapter.ViewHolder>(){

    /**
     * Read only inside click handlers, so binding rows works without it; an unset value fails only
     * when a tap needs it.
     */
    lateinit var verifyPaymentAdapterInterface: VerifyPaymentAdapterInterface

    fun useInterface(verifyPaymentAdapInterface: VerifyPaymentAdapterInterface) {
        verifyPaymentAdapterInterface = verifyPaymentAdapInterface
    }

    class ViewHolder: RecyclerView.ViewHolder {

        var profilePhotoImageView: ImageView? = null
        var placeholderImageView: ImageView? = null
        var usernameTextViewCEWhoActivity: TextView? = null
        var nameTextViewCEWhoActivity: TextView? = null
        var seeProofButtonLinearLayout: LinearLayout
        var seeAnswersButtonLinearLayout: LinearLayout

        constructor(itemView: View) : super(itemView) {
            profilePhotoImageView = itemView.findViewById(R.id.profile_imageView_VerifiedPaymentCell)
            placeholderImageView = itemView.findViewById(R.id.placeholderPhoto_imageView_VerifiedPaymentCell)
            usernameTextViewCEWhoActivity = itemView.findViewById(R.id.username_textView_VerifiedPaymentCell)
            nameTextViewCEWhoActivity = itemView.findViewById(R.id.name_textView_VerifiedPaymentCell)
            seeProofButtonLinearLayout = itemView.findViewById(R.id.seeProof_linearLayout_VerifiedPaymentCell)
            seeAnswersButtonLinearLayout = itemView.findViewById(R.id.seeAnswers_linearLayout_VerifiedPaymentCell)
        }
    }

    //MARK: RecyclerView's methods

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VerifyPaymentAdapter.ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.cell_verified_payment_user, parent, false)
        mContext = mContext
        return VerifyPaymentAdapter.ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return verifiedPaymentUser.size
    }


    override fun onBindViewHolder(holder: VerifyPaymentAdapter.ViewHolder, position: Int) {
        // The entry is captured here so each click handler acts on the user bound at this
        // position.
        val verifiedUser = verifiedPaymentUser[position]
        val user = verifiedUser.user

        if (user.isEmailUser) {
            holder.nameTextViewCEWhoActivity?.text = user.name
            holder.usernameTextViewCEWhoActivity?.text = user.uid.replace(",", ".")
            val envelopeDrawable: Drawable? = mContext.getDrawable(R.drawable.email_envelope_user)
            // Recycled rows may still have a photo request pending; cancelling it stops a late
            // download from replacing the envelope.
            holder.profilePhotoImageView?.let { Picasso.get().cancelRequest(it) }
            holder.profilePhotoImageView?.setImageDrawable(envelopeDrawable)
            holder.profilePhotoImageView?.visibility = View.VISIBLE
            holder.placeholderImageView?.visibility = View.GONE
        } else {
            holder.usernameTextViewCEWhoActivity?.text = user.username
            holder.nameTextViewCEWhoActivity?.text = user.name
            val profileImageUrl = user.profileImageURL
            // 48dp is converted to pixels so Picasso decodes a square image of that size,
            // center-cropped, rather than the full-size original.
            val imageSize = dpToPixels(48f)

            if (isValidUrl(profileImageUrl)){
                holder.profilePhotoImageView?.visibility = View.VISIBLE
                holder.placeholderImageView?.visibility = View.GONE
                Picasso.get()
                    .load(profileImageUrl)
                    .resize(imageSize, imageSize)
                    .centerCrop()
                    .placeholder(R.drawable.ic_userprofile)
                    .into(holder.profilePhotoImageView)
                // Clips the picture to the view's outline, so a shaped background also shapes the
                // photo.
                holder.profilePhotoImageView?.clipToOutline = true
            } else {
                // Ocultar ImageView, mostrar Placeholder
                holder.profilePhotoImageView?.visibility = View.GONE
                // Neither branch starts a Picasso request, so a photo from a previous binding of
                // this recycled row can still load into the hidden view.
                holder.placeholderImageView?.visibility = View.VISIBLE
            }
        }

        // --- Configurar Click Listeners ---
        holder.seeProofButtonLinearLayout.setOnClickListener {
            // Setting the listener on every bind replaces the one from the row's previous entry.
            handleSeeProof(verifiedUser)
        }

        holder.seeAnswersButtonLinearLayout.setOnClickListener {
            val interfaceUser = verifiedUser.user
            verifyPaymentAdapterInterface.pressSeeAnswers(interfaceUser)
        }

        // --- Mostrar/Ocultar botón "Ver Respuestas" ---
        if (event.surveyQuestions.size > 0) {
            // The question count is event-wide, so every row shows or hides this button the same
            // way.
            holder.seeAnswersButtonLinearLayout.visibility = View.VISIBLE
        } else {
            holder.seeAnswersButtonLinearLayout.visibility = View.GONE
        }
    }

    /**
     * Branches on the event's payment method. For bank transfer it shows the user's uploaded proof
     * image; for MercadoPago it passes the whole entry to the callback; any other method does
     * nothing.
     */
    private fun handleSeeProof(verifiedPaymentUser: VerifiedPaymentUser) {
        val paymentMethod = event.eventPaymentMethod

        if (paymentMethod == EventPaymentMethod.BankTransfer){
            val proofUrl = verifiedPaymentUser.user.proofImageUrl
            // With no proof URL, tapping the button does nothing.
            if (proofUrl != null) {
                val dialogFragment = FullScreenImageDialogFragment.newInstance(proofUrl)
                // Asegúrate que el contexto sea FragmentActivity o similar para supportFragmentManager
                dialogFragment.show((mContext as FragmentActivity).supportFragmentManager, "fullScreenImageDialog")
            }
        } else if (paymentMethod == EventPaymentMethod.MercadoPago) {
            verifyPaymentAdapterInterface.didTapShowMercadoPagoDetails(verifiedPaymentUser)
        }
    }
}
