/*
 * Lists users with their username, name, photo and a button styled as invite or uninvite according
 * to user.hasInvited. Each bind first clears the photo and cancels pending Picasso loads. It then
 * loads a 40dp center-cropped image only when the URL is valid. A button tap acts only when
 * mContext is a CreateEventWhoActivity: it calls handleInvite with the row position, then restyles
 * from the same User object. The style helpers cast mContext to FragmentActivity, so a Context of
 * any other type throws when a row is bound.
 */
package app.lorronex.bethere.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import app.lorronex.bethere.R
import app.lorronex.bethere.activities.createevent.CreateEventWhoActivity
import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.dpToPixels
import app.lorronex.bethere.utils.isValidUrl

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.squareup.picasso.Picasso

class CEWhoAdapter(private var mContext: Context,
                   private var mUsers: List<User>,
                   private var isFragment: Boolean = false)
    : RecyclerView.Adapter<CEWhoAdapter.ViewHolder>() {

    /**
     * Read once when the adapter is built, and null if no one is signed in at that moment.
     */
    private var firebaseUser: FirebaseUser? = FirebaseAuth.getInstance().currentUser


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var usernameTextView: TextView = itemView.findViewById(R.id.username_textview_UserCellInvite)
        var nameTextView: TextView = itemView.findViewById(R.id.name_textview_UserCellInvite)
        var photoImageView: ImageView = itemView.findViewById(R.id.photo_imageView_UserCellInvite)
        var inviteButton: TextView = itemView.findViewById(R.id.invite_button_UserCellInvite)


        fun clearProfileImages() {
            Picasso.get().cancelRequest(photoImageView)
            photoImageView.setImageDrawable(null)
        }

    }




    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.cell_user_invite, parent, false)
        mContext = mContext
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mUsers.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Clearing first matters because a user without a valid URL triggers no load, and without
        // it the recycled row would keep the previous user's photo.
        holder.clearProfileImages()

        val user = mUsers[position]

        // hasInvited is a Boolean, so exactly one of the two styles is applied on every bind.
        if (user.hasInvited) {
            setupUninviteStyle(holder)
        } else if (!user.hasInvited) {
            setupInviteStyle(holder)
        }

        holder.usernameTextView.text = user.username
        holder.nameTextView.text = user.name



        val profileImageURL = user.profileImageURL

        val pixelValue = 40f.dpToPixels()

        if (profileImageURL.isValidUrl()) {
            Picasso.get().load(profileImageURL)
                .resize(pixelValue, pixelValue)
                .centerCrop()
                .placeholder(R.drawable.ic_userprofile)
                .into(holder.photoImageView)
            holder.photoImageView.clipToOutline = true
        }


        holder.inviteButton.setOnClickListener {

            val context = mContext
            if (context is CreateEventWhoActivity) {

                // Passes the index this row had when it was bound, which CreateEventWhoActivity
                // uses to find the user.
                context.handleInvite(position)


                // Restyling reads the same User after handleInvite. For example, if hasInvited was
                // false and handleInvite sets it true, the button turns into the gray uninvite
                // style. If handleInvite does not change that object, the style stays as it was.
                if (user.hasInvited) {
                    setupUninviteStyle(holder)
                } else if (!user.hasInvited) {
                    setupInviteStyle(holder)

                }

            }
        }
    }


    /**
     * Sets the invite label, the yellow background and dark gray text. setupUninviteStyle differs
     * only in its string and its gray drawable.
     */
    private fun setupInviteStyle(holder: ViewHolder) {

        holder.inviteButton.text = (mContext as FragmentActivity).getString(R.string.invite)

        val backgroundDrawable = AppCompatResources.getDrawable(mContext, R.drawable.add_remove_button_yellow)
        holder.inviteButton.background = backgroundDrawable

        val textColor = Color.DKGRAY
        holder.inviteButton.setTextColor(textColor)
    }

    private fun setupUninviteStyle(holder: ViewHolder) {

        holder.inviteButton.text = (mContext as FragmentActivity).getString(R.string.uninvite)

        val backgroundDrawable = AppCompatResources.getDrawable(mContext, R.drawable.add_remove_button_gray)

        holder.inviteButton.background = backgroundDrawable

        val textColor = Color.DKGRAY
        holder.inviteButton.setTextColor(textColor)
    }


}
