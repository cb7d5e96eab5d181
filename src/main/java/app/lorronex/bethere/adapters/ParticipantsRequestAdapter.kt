/*
 * Shows users as request rows with a username, a name, a 40 dp profile picture and accept and
 * remove buttons. onCreateViewHolder inflates cell_participant_request, and onBindViewHolder fills
 * each row from the user at that position. It uses the event and currentUser to decide whether the
 * buttons show. Row, accept and remove presses each pass the bound user through a private handle
 * method to the listener set by useInterface, which must be set before the first press.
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
import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.dpToPixels
import app.lorronex.bethere.utils.isValidUrl
import com.squareup.picasso.Picasso

class ParticipantsRequestAdapter(
    private var mContext: Context,
    private var users: MutableList<User>,
    private var event: Event,
    private var currentUser: User,
    private var isRequests: Boolean = false
) : RecyclerView.Adapter<ParticipantsRequestAdapter.ViewHolder>() {

    /**
     * Assigned in useInterface; because it is lateinit, any press before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var participantsRequestAdapterInterface: ParticipantsRequestAdapterInterface

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var usernameTextView: TextView? = null
        var nameTextView: TextView? = null
        var profilePhotoImageView: ImageView? = null
        var acceptButton: TextView
        var removeButton: TextView

        /**
         * acceptButton and removeButton are non-null, so they must be assigned here for the holder
         * to compile.
         */
        init {
            usernameTextView = itemView.findViewById(R.id.username_textview_ParticipantsRequestCell)
            nameTextView = itemView.findViewById(R.id.name_textview_ParticipantsRequestCell)
            profilePhotoImageView = itemView.findViewById(R.id.photo_imageView_ParticipantsRequestCell)
            acceptButton = itemView.findViewById(R.id.accept_textView_ParticipantsRequestCell)
            removeButton = itemView.findViewById(R.id.remove_textView_ParticipantsRequestCell)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(mContext)
        val view = inflater.inflate(R.layout.cell_participant_request, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return users.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = users[position]

        holder.usernameTextView?.text = user.username

        holder.nameTextView?.text = user.name

        // Set the image based on if it exists in URL
        val imageUrl = user.profileImageURL
        val maxDimensionInDP = 40f
        val maxDimension = maxDimensionInDP.dpToPixels()

        if (imageUrl.isValidUrl()) {
            Picasso.get()
                .load(imageUrl)
                .resize(maxDimension, maxDimension)
                .centerCrop()
                .placeholder(R.drawable.ic_userprofile)
                .into(holder.profilePhotoImageView)

            // Clip to Outline
            holder.profilePhotoImageView?.clipToOutline = true
        } else {
            // Cancels any pending Picasso load into this reused view, so a previous user's picture
            // cannot later overwrite the default icon.
            holder.profilePhotoImageView?.let { Picasso.get().cancelRequest(it) }
            holder.profilePhotoImageView?.setImageResource(R.drawable.ic_userprofile)
        }

        holder.itemView.setOnClickListener {
            handleOpenUserProfile(user)
        }

        // The buttons appear only for request lists viewed by the first co-host, for example
        // coHosts [A, B] with currentUser A; the isNotEmpty check comes first so first() never
        // throws on an empty list.
        if (event.coHosts.isNotEmpty() && isRequests && event.coHosts.first().uid == currentUser.uid) {
            holder.acceptButton.visibility = View.VISIBLE
            holder.removeButton.visibility = View.VISIBLE
        } else {
            holder.acceptButton.visibility = View.GONE
            holder.removeButton.visibility = View.GONE
        }

        // Listeners are attached even when the buttons are hidden, and each one captures this
        // row's user.
        holder.acceptButton.setOnClickListener {
            handleAcceptRequest(user)
        }
        holder.removeButton.setOnClickListener {
            handleRemoveRequest(user)
        }
    }

    // Handling

    private fun handleOpenUserProfile(user: User) {
        participantsRequestAdapterInterface.handleOpenUserProfile(user)
    }

    // Handle Accept Request

    private fun handleAcceptRequest(user: User) {
        participantsRequestAdapterInterface.handleAcceptRequest(user)
    }

    // Handle Remove Request
    private fun handleRemoveRequest(user: User) {
        participantsRequestAdapterInterface.handleRemoveRequest(user)
    }

    fun useInterface(adapterInterface: ParticipantsRequestAdapterInterface) {
        participantsRequestAdapterInterface = adapterInterface
    }
}
