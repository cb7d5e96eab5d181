/*
 * Shows a list of users in a RecyclerView, one cell per User with a profile picture, username and
 * name. onCreateViewHolder inflates the cell, and onBindViewHolder fills it from the list entry at
 * that position, loading the picture with Picasso or falling back to a placeholder. Tapping a cell
 * passes that User to the FriendListAdapterInterface given through useInterface, which must be set
 * before any cell is tapped.
 */
package app.lorronex.bethere.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import app.lorronex.bethere.R
import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.dpToPixels
import app.lorronex.bethere.utils.isValidUrl
import app.lorronex.bethere.utils.makeCircular

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import java.util.ArrayList

class FriendListAdapter(
    private var mContext: Context,
    private var userFriends: ArrayList<User>,
    private var currentUser: User
) : RecyclerView.Adapter<FriendListAdapter.ViewHolder>() {

    /**
     * Left uninitialized until useInterface runs; a tap before then makes the click handler throw
     * UninitializedPropertyAccessException.
     */
    lateinit var friendListAdapterInterface : FriendListAdapterInterface
    private val FriendListAdapter = "FriendListAdapter"

    fun useInterface(adapterInterface : FriendListAdapterInterface){
        this.friendListAdapterInterface = adapterInterface
    }

    /**
     * Looks up the three child views once per inflated cell, so binding a recycled cell skips the
     * lookups.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){

        var profileImageView : ImageView = itemView.findViewById(R.id.profile_imageView_FriendListCell)
        var usernameTextView : TextView = itemView.findViewById(R.id.username_textView_FriendListCell)
        var nameTextView : TextView = itemView.findViewById(R.id.name_textView_FriendListCell)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(mContext)
        val view : View = layoutInflater.inflate(R.layout.cell_friend_list,parent,false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Get the current item and bind it to a view
        val user = userFriends[position]

//        Handle profile image
        val profileImageURL = user.profileImageURL

//       Check if the profile image-URL is valid
        if (profileImageURL.isValidUrl()){
//            Convert 48 dp size to pixels
            val sizeInPixels = 48f.dpToPixels()

            // The placeholder shows until the download ends; onSuccess rounds the freshly loaded
            // bitmap, while onError puts the placeholder back.
            Picasso.get()
                .load(profileImageURL)
                .resize(sizeInPixels, sizeInPixels)
                .centerCrop()
                .placeholder(R.drawable.ic_placeholder_person)
                .into(holder.profileImageView, object : Callback {
                    override fun onSuccess() {
//                                Make the loaded image circular
                        holder.profileImageView.makeCircular()
                    }
                    override fun onError(e: Exception) {
//                                Use placeholder person image asset
                        holder.profileImageView.setImageResource(R.drawable.ic_placeholder_person)
                    }

                })
        } else {
//           Use placeholder image asset
            Picasso.get().cancelRequest(holder.profileImageView)
            // The cancelRequest just above stops a load still pending from an earlier binding of
            // this recycled cell, which could otherwise finish later and replace this placeholder.
            holder.profileImageView.setImageResource(R.drawable.ic_placeholder_person)
            holder.profileImageView.isVisible = true
        }

        // Runs on every bind, so the placeholder is rounded at once; a downloaded image arrives
        // later and is rounded again in onSuccess.
        holder.profileImageView.makeCircular()

        holder.usernameTextView.text = user.username
        holder.nameTextView.text = user.name

        // Reassigned on each bind so a recycled cell opens the profile of the user it now shows,
        // not the one it showed before.
        holder.itemView.setOnClickListener {
            friendListAdapterInterface.handleOpenUserProfile(user)
        }

    }

    override fun getItemCount(): Int {
        // Return the number of items in the dataset
        return userFriends.size
    }
}
