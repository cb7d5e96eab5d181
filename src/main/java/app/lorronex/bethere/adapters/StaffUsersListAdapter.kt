/*
 * Shows the current staff members as small cells with a photo, a username and a delete icon.
 * Tapping the icon asks the hosting CreateEventStaffActivity to remove that User. The signed-in
 * Firebase user is read once when the adapter is built and is compared by uid to hide the icon on
 * that user's own cell. Views are looked up as nullable and used through safe calls, so an id
 * missing from the layout leaves that part unbound.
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
import app.lorronex.bethere.activities.createevent.CreateEventStaffActivity
import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.dpToPixels
import app.lorronex.bethere.utils.isValidUrl

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.squareup.picasso.Picasso

/**
 * StaffUsersListAdapter, Adapter listing the users already on the staff
 */
class StaffUsersListAdapter (
    private var mContext: Context,
    private var mStaffUsers: List<User>
) : RecyclerView.Adapter<StaffUsersListAdapter.ViewHolder>() {

    /**
     * Read once at construction, so a sign-in change after that is not seen by later binds.
     */
    private var currentFirebaseUser: FirebaseUser? = FirebaseAuth.getInstance().currentUser

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StaffUsersListAdapter.ViewHolder {
        val viewCell: View = LayoutInflater.from(mContext).inflate(R.layout.cell_user_photo_name, parent, false)
        mContext = mContext
        return ViewHolder(viewCell)
    }

    override fun getItemCount(): Int {
        return mStaffUsers.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = mStaffUsers[position]

        //Hide delete icon on the current user's own cell
        if (user.uid == currentFirebaseUser?.uid) {
            // Both branches set visibility explicitly, because a recycled holder may still carry
            // the previous user's visibility.
            holder.deleteImageViewCEWhoActivity?.visibility = View.GONE
        } else {
            holder.deleteImageViewCEWhoActivity?.visibility = View.VISIBLE
        }

        holder.usernameTextViewCEWhoActivity?.text = user.username

        //Load users profile image
        val profileImageUrl: String = user.profileImageURL
        // A 20 dp square in pixels, used for both resize dimensions.
        val imageWidth: Int = dpToPixels(20.0f)

        if (isValidUrl(profileImageUrl)) {
            Picasso.get().load(profileImageUrl).resize(imageWidth, imageWidth).centerCrop().placeholder(R.drawable.ic_userprofile).into(holder.photoImageViewCEWhoActivity)
            holder.photoImageViewCEWhoActivity?.clipToOutline = true
        } else {
            // For a recycled cell with no valid URL, the pending load is cancelled so a late image
            // of the previous user cannot replace the default icon.
            holder.photoImageViewCEWhoActivity?.let { Picasso.get().cancelRequest(it) }
            holder.photoImageViewCEWhoActivity?.setImageResource(R.drawable.ic_userprofile)
        }

        //Setup delete
        holder.deleteImageViewCEWhoActivity?.setOnClickListener {
            // The captured User object is passed instead of the position, so removal does not
            // depend on the row index at click time.
            if (mContext is CreateEventStaffActivity)
                (mContext as CreateEventStaffActivity).removeUserFromStaffList(user)
        }
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var usernameTextViewCEWhoActivity: TextView? = itemView.findViewById(R.id.username_textView_UserPhotoName)
        var photoImageViewCEWhoActivity: ImageView? = itemView.findViewById(R.id.photo_imageView_UserPhotoName)
        var deleteImageViewCEWhoActivity: ImageView? = itemView.findViewById(R.id.delete_imageView_UserPhotoName)
    }
}
