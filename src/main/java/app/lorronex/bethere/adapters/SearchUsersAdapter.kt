/*
 * Lists users for a search in a RecyclerView, each row showing the name, the username and either a
 * Picasso-loaded photo or a placeholder view when the URL fails isValidUrl. A tap anywhere on a
 * row passes that row's user through handleClickInAdapter to the listener given by
 * useSearchUsersInterface. That listener has to be set before the first tap.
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

class SearchUsersAdapter (
    private var mContext: Context,
    private var users: List<User>)
    : RecyclerView.Adapter<SearchUsersAdapter.ViewHolder>() {

    /**
     * This is read only when a row is tapped. If it is unset, the tap throws
     * UninitializedPropertyAccessException.
     */
    lateinit var searchUsersAdapterInterface: SearchUsersAdapterInterface

    fun useSearchUsersInterface(adapterInterface: SearchUsersAdapterInterface) {
        this.searchUsersAdapterInterface = adapterInterface
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var nameTextView: TextView
        var usernameTextView: TextView
        var profilePhotoImageView: ImageView
        var placeholderPhotoImageView: ImageView

        init {
            nameTextView = itemView.findViewById(R.id.name_textview_SearchUserCell)
            usernameTextView = itemView.findViewById(R.id.username_textview_SearchUserCell)
            profilePhotoImageView = itemView.findViewById(R.id.photo_imageView_SearchUserCell)
            placeholderPhotoImageView = itemView.findViewById(R.id.placeholderPhoto_imageView_SearchUserCell)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(mContext)
            .inflate(R.layout.cell_user_search, parent, false)
        mContext = mContext
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return users.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = users[position]
        holder.nameTextView.text = user.name
        holder.usernameTextView.text = user.username

        val imgURL = user.profileImageURL
        // Each branch sets the visibility of both image views, so a recycled row shows exactly one
        // of them.
        if (imgURL.isValidUrl()) {
            holder.placeholderPhotoImageView.visibility = View.GONE
            holder.profilePhotoImageView.visibility = View.VISIBLE
            val pixels = 48f.dpToPixels()
            Picasso.get()
                .load(imgURL)
                .resize(pixels, pixels)
                .centerCrop()
                .placeholder(R.drawable.one_person)
                .into(holder.profilePhotoImageView)

            holder.profilePhotoImageView.clipToOutline = true
        } else {
            holder.placeholderPhotoImageView.visibility = View.VISIBLE
            holder.profilePhotoImageView.visibility = View.GONE
        }

        // The listener captures the bound user object rather than the position, so a tap opens the
        // profile that the row showed when it was bound.
        holder.itemView.setOnClickListener { handleClickInAdapter(user) }
    }

    private fun handleClickInAdapter(user: User) {
        searchUsersAdapterInterface.handleOpenProfile(user)
    }
}
