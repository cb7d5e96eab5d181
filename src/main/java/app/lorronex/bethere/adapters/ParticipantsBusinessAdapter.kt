/*
 * Binds a list of users into participant rows. Each row shows a name, a username or uid, a profile
 * picture, an optional host label and a see-answers button. onCreateViewHolder inflates
 * cell_participant_business, and ViewHolder caches the row's views. onBindViewHolder fills them
 * from the user at that position and from the shared event. A see-answers press goes through
 * handleOpenSeeAnswers to the listener stored by useInterface, so useInterface must be called
 * before any row is pressed.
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

class ParticipantsBusinessAdapter(private var mContext: Context, private var users: MutableList<User>, private var isCurrentUserAHost: Boolean = false, private var event: Event) : RecyclerView.Adapter<ParticipantsBusinessAdapter.ViewHolder>() {

    /**
     * Set only through useInterface; because it is lateinit, reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var participantsBusinessAdapterInterface: ParticipantsBusinessAdapterInterface

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var usernameTextView: TextView? = itemView.findViewById(R.id.username_textview_ParticipantsBusinessCell)
        var nameTextView: TextView? = itemView.findViewById(R.id.name_textview_ParticipantsBusinessCell)
        var profilePhotoImageView: ImageView? = itemView.findViewById(R.id.photo_imageView_ParticipantsBusinessCell)
        var seeAnswersButton: TextView = itemView.findViewById(R.id.seeAnswers_textView_ParticipantsBusinessCell)
        var hostTextView: TextView = itemView.findViewById(R.id.host_textView_ParticipantsBusinessCell)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(mContext)
        val view = inflater.inflate(R.layout.cell_participant_business,parent,false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return users.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = users[position]

        holder.nameTextView?.text = user.name

        var isEmailUser = user.isEmailUser

        if (isEmailUser) {
            // For email users the uid stands in as the username text, with every comma turned into
            // a dot, so a uid of a,b shows as a.b.
            holder.usernameTextView?.text = user.uid.replace(",",".")
            // Cancelling any pending Picasso load into this recycled view keeps an earlier row's
            // image from landing on top of the envelope icon.
            holder.profilePhotoImageView?.let { Picasso.get().cancelRequest(it) }
            holder.profilePhotoImageView?.setImageDrawable(mContext.getDrawable(R.drawable.email_envelope_user))
        }
        else {
            holder.usernameTextView?.text = user.username

            // Set the image based on if it exists in URL

            val imageUrl = user.profileImageURL
            val maxDimensionInDP = 48f
            // The 48 dp size is converted to pixels and used for both width and height, so the
            // image is center-cropped to a square.
            val maxDimension = maxDimensionInDP.dpToPixels()

            if (imageUrl.isValidUrl()) {
                Picasso.get()
                    .load(imageUrl)
                    .resize(maxDimension,maxDimension)
                    .centerCrop()
                    .placeholder(R.drawable.ic_userprofile)
                    .into(holder.profilePhotoImageView)

                // Clip to Outline
                holder.profilePhotoImageView?.clipToOutline = true
            } else {
                // Same cancel as above, so a load started for the previous user of this holder
                // cannot replace the default icon.
                holder.profilePhotoImageView?.let { Picasso.get().cancelRequest(it) }
                holder.profilePhotoImageView?.setImageResource(R.drawable.ic_userprofile)
            }
        }

        // See Answers

        holder.seeAnswersButton.setOnClickListener {
            handleOpenSeeAnswers(user)
        }

        // Both branches set visibility because holders are reused; the button appears only when
        // the event has at least one survey question and the viewer is a host.
        if (event.surveyQuestions.size >= 1 && isCurrentUserAHost) {
            holder.seeAnswersButton.visibility = View.VISIBLE
        } else {
            holder.seeAnswersButton.visibility = View.GONE
        }

        // Host

        val isCoHost = event.coHosts.any { it.uid == user.uid }

        if (isCoHost) {
            holder.hostTextView.visibility = View.VISIBLE
        } else {
            holder.hostTextView.visibility = View.GONE
        }

    }

    private fun handleOpenSeeAnswers(user: User) {
        participantsBusinessAdapterInterface.pressSeeAnswers(user)
    }

    fun useInterface(adapterInterface: ParticipantsBusinessAdapterInterface) {
        participantsBusinessAdapterInterface = adapterInterface
    }
}
