/*
 * Fills a RecyclerView of users, each row showing a name, a second text line and one of two image
 * views. Users flagged as email users show their uid with commas turned into dots, plus an
 * envelope drawable. Other users show their username and either a Picasso-loaded photo or, when
 * the URL fails isValidUrl, a separate placeholder view. The adapter sets no click handling.
 */
package app.lorronex.bethere.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.lorronex.bethere.R
import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.dpToPixels
import app.lorronex.bethere.utils.isValidUrl

import com.squareup.picasso.Picasso

class ScanTicketAdapter(
    private var mContext: Context,
    private var users: List<User>
) :
    RecyclerView.Adapter<ScanTicketAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var profilePhotoImageView: ImageView? = null
        var placeholderImageView: ImageView? = null
        var usernameTextViewCEWhoActivity: TextView? = null
        var nameTextViewCEWhoActivity: TextView? = null

        init {
            profilePhotoImageView =
                itemView.findViewById(R.id.profile_imageView_ScanTicketCell)
            placeholderImageView =
                itemView.findViewById(R.id.placeholderPhoto_imageView_ScanTicketCell)
            usernameTextViewCEWhoActivity =
                itemView.findViewById(R.id.username_textView_ScanTicketCell)
            nameTextViewCEWhoActivity = itemView.findViewById(R.id.name_textView_ScanTicketCell)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScanTicketAdapter.ViewHolder {
        val view = LayoutInflater.from(mContext)
            .inflate(R.layout.cell_scan_ticket_user, parent, false)
        mContext = mContext
        return ScanTicketAdapter.ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return users.size
    }

    /**
     * Every branch sets the visibility of both image views, because a recycled row may have shown
     * the other kind of user before.
     */
    override fun onBindViewHolder(holder: ScanTicketAdapter.ViewHolder, position: Int) {
        val user = users[position]
        holder.nameTextViewCEWhoActivity?.text = user.name

        if (user.isEmailUser) {
            // Each comma becomes a dot, so a uid of a,b,c shows as a.b.c.
            holder.usernameTextViewCEWhoActivity?.text = user.uid.replace(",", ".")
            val envelopeDraw = mContext.getDrawable(R.drawable.email_envelope_user)
            // Cancelling first keeps a photo load started for an earlier user of this recycled row
            // from later overwriting the envelope.
            holder.profilePhotoImageView?.let { Picasso.get().cancelRequest(it) }
            holder.profilePhotoImageView?.setImageDrawable(envelopeDraw)
            holder.profilePhotoImageView?.visibility = View.VISIBLE
            holder.placeholderImageView?.visibility = View.GONE
        } else {
            holder.usernameTextViewCEWhoActivity?.text = user.username

            val imgURL = user.profileImageURL
            // This one value is used as both width and height in resize, so centerCrop trims the
            // photo to a square.
            val pixels = 48f.dpToPixels()
            if (imgURL.isValidUrl()) {
                holder.profilePhotoImageView?.visibility = View.VISIBLE
                holder.placeholderImageView?.visibility = View.GONE
                Picasso.get()
                    .load(imgURL)
                    .resize(pixels, pixels)
                    .centerCrop()
                    .placeholder(R.drawable.ic_userprofile)
                    .into(holder.profilePhotoImageView)

                holder.profilePhotoImageView?.clipToOutline = true
            } else {
                // The profile view is hidden rather than cleared, so with an invalid URL only the
                // placeholder view shows.
                holder.profilePhotoImageView?.visibility = View.GONE
                holder.placeholderImageView?.visibility = View.VISIBLE
            }
        }
    }
}
