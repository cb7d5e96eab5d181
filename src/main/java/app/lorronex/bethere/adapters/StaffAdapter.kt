/*
 * Binds a list of User records into invite cells that show a name, a username, a profile photo and
 * one toggle button, whose label and background show whether that user is on the staff.
 * onBindViewHolder first clears the recycled photo, then styles the button from user.isStaff and
 * loads the image. A tap on the button passes the row position to the hosting
 * CreateEventStaffActivity and restyles the button from the same User afterwards. Both style
 * helpers cast the context to FragmentActivity, so the adapter needs an activity context.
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
import app.lorronex.bethere.activities.createevent.CreateEventStaffActivity
import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.dpToPixels
import app.lorronex.bethere.utils.isValidUrl

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.squareup.picasso.Picasso

/**
 * StaffAdapter, Adapter listing users that can be added to or removed from the staff
 */
class StaffAdapter(
    private var mContext: Context,
    private var mUsers: List<User>,
    private var isFragment: Boolean = false
) : RecyclerView.Adapter<StaffAdapter.ViewHolder>(){

    private var firebaseUser: FirebaseUser? = FirebaseAuth.getInstance().currentUser

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StaffAdapter.ViewHolder {
        val viewCell: View = LayoutInflater.from(mContext).inflate(R.layout.cell_user_invite, parent, false)
        mContext = mContext
        return ViewHolder(viewCell)
    }

    override fun getItemCount(): Int {
        return mUsers.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Cells are recycled, so the pending Picasso request and the old image are dropped first;
        // without this, a user with no valid URL would keep the previous user's photo.
        holder.clearProfileImages()

        val user = mUsers[position]

        if (user.isStaff) {
            //Setup for remove
            setupRemoveStyle(holder)
        } else if (!user.isStaff) {
            //Setup for add
            setupAddStyle(holder)
        }

        holder.usernameTextView.text = user.username
        holder.nameTextView.text = user.name

        //Load users profile image
        val profileImageUrl: String = user.profileImageURL
        // One 40 dp value converted to pixels is used for width and height, so the photo is
        // resized and center-cropped to a square.
        val imageWidth: Int = dpToPixels(40.0f)

        // Only URLs accepted by isValidUrl are loaded, with ic_userprofile shown while loading;
        // otherwise the view stays empty after clearProfileImages.
        if (isValidUrl(profileImageUrl)) {
            Picasso.get().load(profileImageUrl).resize(imageWidth, imageWidth).centerCrop().placeholder(R.drawable.ic_userprofile).into(holder.photoImageView)
            holder.photoImageView.clipToOutline = true
        }

        holder.addButton.setOnClickListener {
            // Clicks do nothing unless the context is CreateEventStaffActivity; the restyle runs
            // after handleAddStaff, so it reflects whatever isStaff holds once the activity has
            // handled the tap.
            if (mContext is CreateEventStaffActivity) {
                (mContext as CreateEventStaffActivity).handleAddStaff(position)
                //setup for add/remove
                if (user.isStaff) {
                    //Setup for remove
                    setupRemoveStyle(holder)
                } else if (!user.isStaff) {
                    //Setup for add
                    setupAddStyle(holder)
                }
            }
        }
    }

    //Setup for add button
    private fun setupAddStyle(holder: ViewHolder){
        // The cast throws if the adapter was created with a context that is not a
        // FragmentActivity.
        holder.addButton.text = (mContext as FragmentActivity).getString(R.string.StaffViewController_add)
        val drawable = AppCompatResources.getDrawable(mContext, R.drawable.add_remove_button_yellow)
        holder.addButton.background = drawable
        holder.addButton.setTextColor(Color.DKGRAY)
    }

    //Setup for remove button
    private fun setupRemoveStyle(holder: ViewHolder){
        // Same layout as the add style, but with the remove label and the gray background, so the
        // two states differ only in text and color.
        holder.addButton.text = (mContext as FragmentActivity).getString(R.string.StaffViewController_remove)
        val drawable = AppCompatResources.getDrawable(mContext, R.drawable.add_remove_button_gray)
        holder.addButton.background = drawable
        holder.addButton.setTextColor(Color.DKGRAY)

    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var usernameTextView: TextView = itemView.findViewById(R.id.username_textview_UserCellInvite)
        var nameTextView: TextView = itemView.findViewById(R.id.name_textview_UserCellInvite)
        var photoImageView: ImageView = itemView.findViewById(R.id.photo_imageView_UserCellInvite)
        var addButton: TextView = itemView.findViewById(R.id.invite_button_UserCellInvite)

        /**
         * Called at the start of every bind, before the new user's image is requested.
         */
        fun clearProfileImages() {
            Picasso.get().cancelRequest(photoImageView)
            photoImageView.setImageDrawable(null)
        }
    }

}
