/*
 * Lists users in a RecyclerView for handling friend requests, each cell with a picture, username,
 * and accept and delete buttons. Binding picks button visibility from the User's isFriend and
 * hasRequestedCurrentUser flags, then loads the picture with Picasso or shows a separate
 * placeholder view. Accept, delete and cell taps go to the FriendRequestAdapterInterface set
 * through useFriendRequestsInterface, which must be set before any of them is tapped.
 */
package app.lorronex.bethere.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import app.lorronex.bethere.R
import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.dpToPixels
import app.lorronex.bethere.utils.isValidUrl
import app.lorronex.bethere.utils.makeCircular

import com.squareup.picasso.Picasso

import java.util.ArrayList

class FriendRequestAdapter(
    private var mContext: Context,
    private var userFriends: ArrayList<User>
) : RecyclerView.Adapter<FriendRequestAdapter.ViewHolder>() {

    lateinit var friendRequestAdapterInterface : FriendRequestAdapterInterface

    fun useFriendRequestsInterface(adapterInterface : FriendRequestAdapterInterface){
        this.friendRequestAdapterInterface = adapterInterface
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){

        var profileImageView: ImageView = itemView.findViewById(R.id.profile_imageView_FriendRequestCell)
        var profilePlaceholderImageView: ImageView = itemView.findViewById(R.id.profilePlaceholder_imageView_FriendRequestCell)
        var usernameTextView: TextView = itemView.findViewById(R.id.username_textView_FriendRequestCell)
        var acceptButton: Button = itemView.findViewById(R.id.accept_button_FriendRequestCell)
        var deleteButton: Button = itemView.findViewById(R.id.delete_button_FriendRequestCell)

        /**
         * Called first in each bind so a recycled cell drops the previous user's picture instead
         * of showing it while the new one loads.
         */
        fun clearProfileImages() {
            profileImageView.setImageDrawable(null)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(mContext)
        val view : View = layoutInflater.inflate(R.layout.cell_friend_request,parent,false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.clearProfileImages()
        // Get the current item and bind it to a view
        val user = userFriends[position]
        Log.d("friendRequestAdapter", "user.isFriend is ${user.isFriend}, user.hasRequestedCurrentUser is ${user.hasRequestedCurrentUser}")

//        If user is already a friend, we will not let you click on anything
        if (user.isFriend){
            // Friend status is checked first, so a friend gets no buttons even if
            // hasRequestedCurrentUser is also true; buttons show only when the user is not a
            // friend and has sent a request.
            holder.acceptButton.isVisible = false
            holder.deleteButton.isVisible = false
        } else if (!user.hasRequestedCurrentUser) {
//            If they haven't requested us yet, we can't accept or delete a request
            holder.acceptButton.isVisible = false
            holder.deleteButton.isVisible = false
        } else {
//            Pending request: show the buttons again on a recycled cell
            holder.acceptButton.isVisible = true
            holder.deleteButton.isVisible = true
        }



//        Handle profile image
        val profileImageURL = user.profileImageURL

//       Check if the profile image-URL is valid
        if (profileImageURL.isValidUrl()){
            // The image view and the placeholder view are toggled as a pair, so exactly one of
            // them shows, whichever branch ran on this cell's previous binding.
            holder.profileImageView.isVisible = true
            holder.profilePlaceholderImageView.isVisible = false
//            Convert 48 dp size to pixels
            val sizeInPixels = 48f.dpToPixels()

            Picasso.get()
                .load(profileImageURL)
                .resize(sizeInPixels, sizeInPixels)
                .centerCrop()
                .placeholder(R.drawable.rounded_gray)
                .into(holder.profileImageView)
        } else {
//           Use placeholder image asset
            holder.profileImageView.isVisible = false
            holder.profilePlaceholderImageView.isVisible = true
        }

        holder.profileImageView.makeCircular()

        holder.usernameTextView.text = user.username

       // Hiding the buttons changes only this cell's views; this adapter does not change the User
       // flags, so a later bind recomputes visibility from them.
       holder.acceptButton.setOnClickListener {
           friendRequestAdapterInterface.handleAcceptRequest(user)
           holder.acceptButton.isVisible = false
           holder.deleteButton.isVisible = false
       }

        holder.deleteButton.setOnClickListener {
            friendRequestAdapterInterface.handleDeleteRequest(user)
            holder.acceptButton.isVisible = false
            holder.deleteButton.isVisible = false
        }

        // Reset on each bind, like the button listeners, so the captured user matches the cell's
        // current position.
        holder.itemView.setOnClickListener {
            handleClickInAdapter(user)
        }

    }

    private fun handleClickInAdapter(user: User) {
        friendRequestAdapterInterface.handleOpenUserProfile(user)
    }

    override fun getItemCount(): Int {
        // Return the number of items in the dataset
        return userFriends.size
    }
}
