/*
 * Lists users with a button whose look depends on one of three states, checked in this order:
 * already invited, already requested, or neither. A tap on the button passes the user to the host
 * through InviteFriendsAdapterInterface and then restyles the button from the user's
 * hasBeenRequestedForEvent flag. Profile photos are loaded with Picasso, and any previous load is
 * cancelled each time a row is rebound.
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
import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.dpToPixels
import app.lorronex.bethere.utils.isValidUrl

import com.squareup.picasso.Picasso

class InviteFriendsAdapter(
    private var mContext: Context,
    private val mUsers: List<User>,
    private val alreadyInvitedUserIds: ArrayList<String>
) : RecyclerView.Adapter<InviteFriendsAdapter.ViewHolder>() {

    /**
     * Set this through useInterface before any button can be tapped. Reading a lateinit property
     * that was never set throws UninitializedPropertyAccessException.
     */
    lateinit var inviteFriendsAdapterInterface: InviteFriendsAdapterInterface

    fun useInterface(adapterInterface: InviteFriendsAdapterInterface) {
        inviteFriendsAdapterInterface = adapterInterface
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.cell_user_request, parent, false)
        mContext = mContext
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mUsers.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Cancels any load still pending for the recycled view and empties it, so a user without a
        // valid URL never shows another user's photo.
        holder.clearProfileImages()

        val user = mUsers[position]

        // Check if the user has already been invited
        val alreadyInvited = alreadyInvitedUserIds.any { it == user.uid }

        // The invited-ids check comes before the request flag, so an invited user never shows a
        // request button.
        if (alreadyInvited) {
            setupAlreadyInvitedStyle(holder)
        } else if (user.hasBeenRequestedForEvent) {
            setupRemoveRequestStyle(holder)
        } else {
            setupRequestStyle(holder)
        }

        holder.usernameTextView.text = user.username

        // Set user profile image using Picasso
        val profileImageURL = user.profileImageURL
        val desiredWidthAndHeight = dpToPixels(40f)
        if (isValidUrl(profileImageURL)) {
            Picasso.get()
                .load(profileImageURL)
                .resize(desiredWidthAndHeight, desiredWidthAndHeight)
                .centerCrop()
                .placeholder(R.drawable.ic_userprofile)
                .into(holder.photoImageView)
            holder.photoImageView.clipToOutline = true
        }

        // Handle request button click
        holder.requestButton.setOnClickListener {
            // position is the value captured when the row was bound.
            inviteFriendsAdapterInterface.handleRequest(user, position)

            // Update button style based on the new state
            if (user.hasBeenRequestedForEvent) {
                setupRemoveRequestStyle(holder)
            } else {
                setupRequestStyle(holder)
            }
        }
    }

    // Sets the request button style
    private fun setupRequestStyle(holder: ViewHolder) {
        // mContext must be a FragmentActivity, otherwise this cast throws ClassCastException.
        holder.requestButton.text = (mContext as FragmentActivity).getString(R.string.request)
        holder.requestButton.background =
            AppCompatResources.getDrawable(mContext, R.drawable.add_remove_button_yellow)
        holder.requestButton.setTextColor(Color.DKGRAY)
        holder.requestButton.visibility = View.VISIBLE
        holder.alreadyInvitedTextView.visibility = View.GONE
    }

    // Sets the "remove request" button style
    private fun setupRemoveRequestStyle(holder: ViewHolder) {
        holder.requestButton.text = (mContext as FragmentActivity).getString(R.string.remove_request)
        holder.requestButton.background =
            AppCompatResources.getDrawable(mContext, R.drawable.add_remove_button_gray)
        holder.requestButton.setTextColor(Color.DKGRAY)
        holder.requestButton.visibility = View.VISIBLE
        holder.alreadyInvitedTextView.visibility = View.GONE
    }

    // Sets the style for when the user is already invited to the event
    private fun setupAlreadyInvitedStyle(holder: ViewHolder) {
        // Invited users get a label instead of a button, and both request styles undo this change.
        holder.requestButton.visibility = View.GONE
        holder.alreadyInvitedTextView.visibility = View.VISIBLE
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var requestButton: TextView =
            itemView.findViewById(R.id.request_button_textView_UserRequestCell)
        var usernameTextView: TextView =
            itemView.findViewById(R.id.username_textview_UserRequestCell)
        var photoImageView: ImageView = itemView.findViewById(R.id.photo_imageView_UserRequestCell)
        var alreadyInvitedTextView: TextView = itemView.findViewById(R.id.already_invited_UserRequestCell)

        // Clears the profile image
        fun clearProfileImages() {
            // Without the cancel, a slow load started for the row's earlier user could still
            // finish into this view.
            Picasso.get().cancelRequest(photoImageView)
            photoImageView.setImageDrawable(null)
        }
    }
}
