/*
 * Binds a list of invited users to rows showing a username, a small profile photo and a delete
 * icon. The signed-in Firebase user's own row hides the delete icon. Tapping the icon on any other
 * row passes that user to CreateEventWhoActivity.removeUserFromInviteList, but only when the
 * adapter's context is that activity. The adapter itself never modifies the list it was given.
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
import app.lorronex.bethere.activities.createevent.CreateEventWhoActivity
import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.dpToPixels
import app.lorronex.bethere.utils.isValidUrl
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.squareup.picasso.Picasso

class InvitedUsersListAdapter(private var mContext: Context, private var mInvitedUsers: List<User>, private var isCEWhoActivity: Boolean = false): RecyclerView.Adapter<InvitedUsersListAdapter.ViewHolder>() {

    /**
     * Read once when the adapter is created, so a later sign-in or sign-out is not picked up by
     * this adapter.
     */
    private var currentFirebaseUser: FirebaseUser? = FirebaseAuth.getInstance().currentUser

    // MARK: - Recycler View Stuff

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.cell_user_photo_name, parent, false)

        mContext = mContext

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mInvitedUsers.size
    }
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = mInvitedUsers[position]
        // The current user can't remove themselves from the invite list
        if (user.uid == currentFirebaseUser?.uid) {
            holder.deleteImageViewCEWhoActivity?.visibility = View.GONE
        } else {
            // Set in both branches because a recycled holder keeps whatever visibility its
            // previous user left it with.
            holder.deleteImageViewCEWhoActivity?.visibility = View.VISIBLE
        }

        holder.usernameTextViewCEWhoActivity?.text = user.username
        val profileImageURL = user.profileImageURL
        // 20 dp converted to pixels; Picasso resizes and centre-crops the photo to this square.
        val imageSize: Int = 20f.dpToPixels()

        // Without a usable URL, any load still pending for this recycled view is cancelled first,
        // so an earlier user's photo cannot arrive later and replace the default icon.
        if (isValidUrl(profileImageURL)) { Picasso.get().load(profileImageURL).resize(imageSize, imageSize).centerCrop().placeholder(R.drawable.ic_userprofile).into(holder.photoImageViewCEWhoActivity); holder.photoImageViewCEWhoActivity?.clipToOutline = true } else { holder.photoImageViewCEWhoActivity?.let { Picasso.get().cancelRequest(it) }; holder.photoImageViewCEWhoActivity?.setImageResource(R.drawable.ic_userprofile) }

        holder.deleteImageViewCEWhoActivity?.setOnClickListener {
            // Copied to a local val so the is check can smart-cast it; in any other context the
            // tap does nothing.
            val mContext = mContext
            if (mContext is CreateEventWhoActivity) {
                mContext.removeUserFromInviteList(user)
            }
        }
    }

    // MARK: - Recycler View Holder
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var usernameTextViewCEWhoActivity: TextView?
        var photoImageViewCEWhoActivity: ImageView?
        var deleteImageViewCEWhoActivity: ImageView?

        init {
            // These lookups run once per inflated row rather than on every bind.
            usernameTextViewCEWhoActivity = itemView.findViewById(R.id.username_textView_UserPhotoName)
            photoImageViewCEWhoActivity = itemView.findViewById(R.id.photo_imageView_UserPhotoName)
            deleteImageViewCEWhoActivity = itemView.findViewById(R.id.delete_imageView_UserPhotoName)
        }
    }
}
