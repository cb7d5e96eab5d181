/*
 * Shows users in a RecyclerView, each row with a username, a profile photo and a delete icon. Each
 * row is inflated from one cell layout and filled from the list entry at its position. Tapping the
 * delete icon passes that user and position to the listener set through useInterface, so
 * useInterface has to be called before any tap. The row whose uid matches currentUser shows no
 * delete icon.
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

class RequestedFriendsAdapter(
    private var mContext: Context, private var currentUser: User, private var requestedUsers: List<User>):
    RecyclerView.Adapter<RequestedFriendsAdapter.ViewHolder>() {
    /**
     * This is read only inside the delete click listener. If useInterface was never called, a tap
     * throws UninitializedPropertyAccessException.
     */
    lateinit var requestedFriendsAdapterInterface: RequestedFriendsAdapterInterface

    fun useInterface(adapterInterface: RequestedFriendsAdapterInterface) {
        this.requestedFriendsAdapterInterface = adapterInterface
    }


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var usernameTextViewCEWhoActivity: TextView? = null
        var photoImageViewCEWhoActivity: ImageView? = null
        var deleteImageViewCEWhoActivity: ImageView? = null

        init {
            usernameTextViewCEWhoActivity =
                itemView.findViewById(R.id.username_textView_UserPhotoName)
            photoImageViewCEWhoActivity =
                itemView.findViewById(R.id.photo_imageView_UserPhotoName)
            deleteImageViewCEWhoActivity =
                itemView.findViewById(R.id.delete_imageView_UserPhotoName)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RequestedFriendsAdapter.ViewHolder {
        val view = LayoutInflater.from(mContext)
            .inflate(R.layout.cell_user_photo_name, parent, false)
        mContext = mContext
        return RequestedFriendsAdapter.ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return requestedUsers.size
    }


    /**
     * Rows are recycled, so the icon visibility and the photo are set in both branches. Otherwise
     * a row could keep the state of the user it showed before.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = requestedUsers[position]

        if (user.uid == currentUser.uid)
            holder.deleteImageViewCEWhoActivity?.visibility = View.GONE
        else
            holder.deleteImageViewCEWhoActivity?.visibility = View.VISIBLE

        holder.usernameTextViewCEWhoActivity?.text = user.username

        val imgURL = user.profileImageURL
        // The same value is passed to resize as width and height, so centerCrop gives a square
        // image.
        val pixels = 20f.dpToPixels()
        if (imgURL.isValidUrl()) {
            Picasso.get()
                .load(imgURL)
                .resize(pixels, pixels)
                .centerCrop()
                .placeholder(R.drawable.ic_userprofile)
                .into(holder.photoImageViewCEWhoActivity)

            holder.photoImageViewCEWhoActivity?.clipToOutline = true
        } else {
            // Cancelling any pending Picasso load for this view stops a load started for an
            // earlier user of this recycled row from later replacing the default icon.
            holder.photoImageViewCEWhoActivity?.let { Picasso.get().cancelRequest(it) }
            holder.photoImageViewCEWhoActivity?.setImageResource(R.drawable.ic_userprofile)
        }

        holder.deleteImageViewCEWhoActivity?.setOnClickListener {
            // The position is the one captured when the row was bound, and it goes to the listener
            // unchanged.
            requestedFriendsAdapterInterface.deleteRequest(user, position)
        }
    }
}
