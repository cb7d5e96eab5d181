/*
 * Shows an event's participants and invited users in one list, with a header row before each
 * section. The constructor flattens both lists into ParticipantItem rows once, and each row's kind
 * picks its view type and layout. Participant and invited rows share one layout and one binding.
 * Tapping a user row forwards that user to the ParticipantsAdapterInterface set through
 * useInterface, so useInterface has to be called before any row can be tapped.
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

class ParticipantsAdapter(private var mContext: Context, private var participants: List<User>, private var invitedUsers: List<User>, private var event: Event, private var currentUser: User, private var isRequests: Boolean = false) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type ids returned by getItemViewType and matched in onCreateViewHolder; only
     * TYPE_HEADER gets its own layout.
     */
    companion object {
        private const val TYPE_PARTICIPANT = 0
        private const val TYPE_INVITED_USER = 1
        private const val TYPE_HEADER = 2
    }

    /**
     * Unset until useInterface runs; a row tap before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var participantsAdapterInterface: ParticipantsAdapterInterface

    fun useInterface(adapterInterface: ParticipantsAdapterInterface) {
        participantsAdapterInterface = adapterInterface
    }

    private var items: List<ParticipantItem> = emptyList()

    init {
        buildItemList()
    }

    /**
     * Both headers are added even when a section is empty. With two participants and one invited
     * user the rows are: header at 0, participants at 1 and 2, header at 3 and the invited user at
     * 4. Items come only from the constructor lists, so showing changed data needs a new adapter.
     */
    private fun buildItemList() {
        val combinedList = mutableListOf<ParticipantItem>()

        // Add Participants Section
        combinedList.add(ParticipantItem.Header("Participants"))
        combinedList.addAll(participants.map { ParticipantItem.Participant(it) })

        // Add Invited Users Section
        combinedList.add(ParticipantItem.Header("Invited Users"))
        combinedList.addAll(invitedUsers.map { ParticipantItem.InvitedUser(it) })

        items = combinedList
    }

    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is ParticipantItem.Header -> TYPE_HEADER
            is ParticipantItem.Participant -> TYPE_PARTICIPANT
            is ParticipantItem.InvitedUser -> TYPE_INVITED_USER
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(mContext)
        return when (viewType) {
            TYPE_HEADER -> {
                val view = inflater.inflate(R.layout.section_header, parent, false)
                HeaderViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.cell_user_photo_username, parent, false)
                UserViewHolder(view)
            }
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]

        // The casts hold because getItemViewType and onCreateViewHolder map each item kind to the
        // matching holder type.
        when (item) {
            is ParticipantItem.Header -> {
                (holder as HeaderViewHolder).headerTitle.text = item.title
            }
            is ParticipantItem.Participant -> {
                bindUser(holder as UserViewHolder, item.user)
            }
            is ParticipantItem.InvitedUser -> {
                bindUser(holder as UserViewHolder, item.user)
            }
        }
    }

    private fun bindUser(holder: UserViewHolder, user: User) {
        holder.usernameTextView?.text = user.username
        holder.nameTextView?.text = user.name

        val profileImageURL = user.profileImageURL
        // 40 dp converted to pixels, used as the square target size for the resized,
        // centre-cropped photo.
        val imageSize: Int = 40f.dpToPixels()

        if (isValidUrl(profileImageURL)) {
            Picasso.get().load(profileImageURL).resize(imageSize, imageSize).centerCrop().placeholder(R.drawable.ic_userprofile).into(holder.profilePhotoImageView)
            holder.profilePhotoImageView?.clipToOutline = true
        } else {
            // Cancel any load still pending for this recycled view so a previous user's photo
            // cannot later overwrite the default icon.
            holder.profilePhotoImageView?.let { Picasso.get().cancelRequest(it) }
            holder.profilePhotoImageView?.setImageResource(R.drawable.ic_userprofile)
        }

        // Replaced on every bind so the listener always refers to the user currently shown in this
        // recycled row.
        holder.itemView.setOnClickListener {
            handleOpenUserProfile(user)
        }
    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var headerTitle: TextView = itemView.findViewById(R.id.headerTitle)
    }

    class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var usernameTextView: TextView? = itemView.findViewById(R.id.username_textview_UserPhotoUsernameCell)
        var nameTextView: TextView? = itemView.findViewById(R.id.name_textview_UserPhotoUsernameCell)
        var profilePhotoImageView: ImageView? = itemView.findViewById(R.id.photo_imageView_UserPhotoUsernameCell)
    }

    private fun handleOpenUserProfile(user: User) {
        participantsAdapterInterface.handleOpenUserProfile(user)
    }
}
