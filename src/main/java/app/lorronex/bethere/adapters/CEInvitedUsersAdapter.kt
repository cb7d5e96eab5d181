/*
 * Binds User objects to small photo cells. Email users get a fixed envelope icon. Other users get
 * their profile image fetched with Picasso at 20dp square, center-cropped, with a placeholder
 * while it loads. Because rows are recycled, every branch replaces the cell's image and, except
 * for a new load, cancels any pending Picasso request, so a late download for an earlier user
 * cannot land in a reused cell.
 */
package app.lorronex.bethere.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import app.lorronex.bethere.R
import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.dpToPixels
import app.lorronex.bethere.utils.isValidUrl

import com.squareup.picasso.Picasso

class CEInvitedUsersAdapter(private var mContext: Context,
                            private var invitedUsers: List<User>
): RecyclerView.Adapter<CEInvitedUsersAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * This is nullable, so the ?. calls below are skipped when the layout has no view with
         * this id.
         */
        var photoImageView: ImageView? = itemView.findViewById(R.id.photo_imageView_UserPhoto)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.cell_user_photo, parent, false)
        mContext = mContext
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return invitedUsers.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val user = invitedUsers[position]

        System.out.println("user.isEmailUser for ${user.uid} is ${user.isEmailUser}")

        if (user.isEmailUser) {

            val iconEnvelope = mContext.getDrawable(R.drawable.email_envelope_user)


            // Cancel before setting the icon, or a download started when this holder showed
            // another user could overwrite the envelope.
            holder.photoImageView?.let { Picasso.get().cancelRequest(it) }
            holder.photoImageView?.setImageDrawable(iconEnvelope)

        } else {


            val profileImageURL = user.profileImageURL

            // The same pixel count is used as both width and height, giving a square image that
            // centerCrop fills.
            val pixelValue = 20f.dpToPixels()


            if (profileImageURL.isValidUrl()) {
                Picasso.get().load(profileImageURL)
                    .resize(pixelValue, pixelValue)
                    .centerCrop()
                    .placeholder(R.drawable.ic_userprofile)
                    .into(holder.photoImageView)
                // clipToOutline trims the drawn image to the view's outline shape.
                holder.photoImageView?.clipToOutline = true
            } else {
                holder.photoImageView?.let { Picasso.get().cancelRequest(it) }
                // An invalid URL leaves the cell empty rather than showing the placeholder.
                holder.photoImageView?.setImageDrawable(null)
            }


        }









    }

}
