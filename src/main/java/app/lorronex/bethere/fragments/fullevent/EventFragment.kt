/*
 * Shows the full page of one event passed in through newInstance's arguments. onCreate reads the
 * event and sets its going and pending flags from the current user's global ID lists. onCreateView
 * binds the views, sets the listeners, fills the page and starts fetching participants. A tap on
 * the going button goes to a survey page, a checkout page, an access request or a direct join.
 * Those pages report back through the delegate methods, and each successful Firebase write updates
 * the event, the global lists and eventFragmentInterface. Hosts also get age, gender, interest and
 * country stats and a CSV export once the participants are loaded.
 */
package app.lorronex.bethere.fragments.fullevent

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.lorronex.bethere.AccountType
import app.lorronex.bethere.MainActivity
import app.lorronex.bethere.R
import app.lorronex.bethere.addGoingEvent
import app.lorronex.bethere.charts.BarChartView
import app.lorronex.bethere.charts.ChartData
import app.lorronex.bethere.charts.DonutChartView
import app.lorronex.bethere.currentUser
import app.lorronex.bethere.currentUserAccessAcceptedEventIDs
import app.lorronex.bethere.currentUserAccessPendingEventIDs
import app.lorronex.bethere.currentUserInvitedEventIDs
import app.lorronex.bethere.currentUserPaymentPendingEventIDs
import app.lorronex.bethere.currentUserReportedEventIDs
import app.lorronex.bethere.fragments.business.EditBusinessEventFragment
import app.lorronex.bethere.fragments.business.EditBusinessEventFragmentInterface
import app.lorronex.bethere.fragments.business.ParticipantsBusinessFragment
import app.lorronex.bethere.fragments.business.VerifyPaymentFragment
import app.lorronex.bethere.fragments.chats.ChatLogFragment
import app.lorronex.bethere.fragments.chats.isChatCellClicked
import app.lorronex.bethere.fragments.ticket.TicketFragment
import app.lorronex.bethere.globalGoingToEventIDs
import app.lorronex.bethere.model.AccessControlType
import app.lorronex.bethere.model.CoverBackgroundType
import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.EventPaymentMethod
import app.lorronex.bethere.model.EventPriceType
import app.lorronex.bethere.model.EventPrivacyType
import app.lorronex.bethere.model.EventType
import app.lorronex.bethere.model.PhotoType
import app.lorronex.bethere.model.QuestionType
import app.lorronex.bethere.model.User
import app.lorronex.bethere.removeGoingEvent
import app.lorronex.bethere.utils.Database
import app.lorronex.bethere.utils.getDateAndTimeText
import app.lorronex.bethere.utils.getDateFormatted
import app.lorronex.bethere.utils.getTimeFormatted
import app.lorronex.bethere.utils.isValidUrl

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.database.FirebaseDatabase
import com.squareup.picasso.Picasso

import java.time.LocalDate
import java.time.Period
import java.util.Date

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * The full page of one event: details, the going / request / buy button, chat, participants and,
 * for its hosts, edit, payments, stats and the CSV of survey answers. Every screen it opens is
 * added on top of it in R.id.container.
 */
class EventFragment : Fragment(), AnswerEventToFullEventDelegate, BuyTicketFragmentDelegate,
    BuyTicketWithMPFragmentDelegate, EditBusinessEventFragmentInterface {

    /**
     * When a guest was checked in at the door, and by which staff or host uid (null in the old
     * timestamp-only format).
     */
    class UserCheckInDetails(val date: Date, val checkedInBy: String?)

    /**
     * Listeners and Firebase writes read this when they run, so they use whichever event the
     * delegate callbacks assigned last.
     */
    lateinit var event: Event
    /**
     * Set only from arguments, so the fragment must be built through newInstance or reading type
     * in onDestroyView throws.
     */
    private lateinit var type: ActivityFragmentType
    /**
     * Told of each successful change to the event (going, not going, access request, purchase,
     * edit); while null, nobody is told.
     */
    private var eventFragmentInterface: EventFragmentInterface? = null
    /**
     * Read only in setupViews, so setShowChat takes effect only if it is called before the view is
     * created or before handleSendEvent redraws.
     */
    private var showChat = true
    /**
     * Read on every updateGoingButton, so a later setShowGoing shows at the next refresh.
     */
    private var showGoing = true
    /**
     * Recomputed in setupViews; hosts never get the going button and are the only users who get
     * stats.
     */
    private var isHost = false
    /**
     * Empty until fetchParticipants succeeds, then replaced whole; setGoing and setNotGoing keep
     * it in step afterwards.
     */
    private var participants = ArrayList<User>()
    /**
     * Keyed by guest uid and read by createCsv for the two check-in columns; handleExportCsv
     * passes this fragment to collectCheckedInUsers before building the CSV.
     */
    val checkedInDetailsDict: MutableMap<String, UserCheckInDetails> = mutableMapOf()

    /**
     * Bound in onCreateView, so every method that touches these views must run after it.
     */
    private lateinit var rootView: View
    private lateinit var goingButtonLinearLayout: LinearLayout
    private lateinit var goingButtonTextView: TextView
    private lateinit var goingProgressBar: ProgressBar
    private lateinit var noAccessTextView: TextView
    private lateinit var guestsTextView: TextView

    fun useInterface(eventFragmentInterface: EventFragmentInterface) {
        this.eventFragmentInterface = eventFragmentInterface
    }

    fun setShowChat(showChat: Boolean) {
        this.showChat = showChat
    }

    fun setShowGoing(showGoing: Boolean) {
        this.showGoing = showGoing
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, event stays unset and the line below throws.
        arguments?.let {
            event = it.getSerializable("event") as Event
            type = it.getSerializable("type") as ActivityFragmentType
        }
        // The flags come from the lists MainActivity keeps for the current user.
        event.isGoing = event.isGoing || globalGoingToEventIDs.contains(event.eventID)
        // The OR only turns flags on, so a true flag carried in the event stays even when the
        // lists lack its ID.
        event.isPaymentPending = event.isPaymentPending || currentUserPaymentPendingEventIDs.contains(event.eventID)
        event.isAccessPending = event.isAccessPending || currentUserAccessPendingEventIDs.contains(event.eventID)
        event.isAccessAccepted = event.isAccessAccepted || currentUserAccessAcceptedEventIDs.contains(event.eventID)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_event, container, false)
        goingButtonLinearLayout = rootView.findViewById(R.id.going_button_linearLayout_EventFragment)
        goingButtonTextView = rootView.findViewById(R.id.going_button_textView_EventFragment)
        goingProgressBar = rootView.findViewById(R.id.goingButton_progressBar_EventFragment)
        noAccessTextView = rootView.findViewById(R.id.noAccess_textView_EventFragment)
        guestsTextView = rootView.findViewById(R.id.guests_textView_EventFragment)
        // Both ranking lists get their layout managers here, before setupStats gives them
        // adapters.
        rootView.findViewById<RecyclerView>(R.id.interests_recyclerView_EventFragment).layoutManager = LinearLayoutManager(context)
        rootView.findViewById<RecyclerView>(R.id.locationCountry_recyclerView_EventFragment).layoutManager = LinearLayoutManager(context)

        // fetchParticipants goes last because its coroutine calls updateGuests and setupStats,
        // which use the views bound above.
        setupListeners()
        setupViews()
        fetchParticipants()
        return rootView
    }

    /**
     * The bottom bar comes back only when the opener asked for it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // A missing argument counts as false, so the bar stays hidden; openFragment had hidden it
        // for this page's children.
        val shouldShowBottomBar = arguments?.getBoolean("shouldShowBottomBar") ?: false
        requireActivity().findViewById<BottomNavigationView>(R.id.nav_view).visibility =
            if (shouldShowBottomBar) View.VISIBLE else View.GONE
        // Only a page opened from a chat log resets isChatCellClicked.
        if (type == ActivityFragmentType.ChatLogFragment) {
            isChatCellClicked = false
        }
    }

    // region Setup
    private fun setupListeners() {
        // closeFragment pops this page, or finishes the activity when the back stack is empty.
        rootView.findViewById<Button>(R.id.exit_button_FullEventFragment).setOnClickListener { closeFragment() }
        goingButtonLinearLayout.setOnClickListener { handleGoingButton() }
        // setupViews hides this button when showChat is false.
        rootView.findViewById<Button>(R.id.chat_button_EventFragment).setOnClickListener {
            openFragment(ChatLogFragment.newInstance(event, false, false))
        }
        // The invite page gets the current participants, which is still an empty list if the fetch
        // has not finished.
        rootView.findViewById<Button>(R.id.invite_friends_button_FullEventFragment).setOnClickListener {
            openFragment(InviteFriendsFragment.newInstance(event, participants, false))
        }
        // Non-ticketed events open the plain guest list for anyone; ticketed events open the
        // business list only for hosts, and a tap by anyone else does nothing.
        rootView.findViewById<LinearLayout>(R.id.linearLayout_guests_EventFragment).setOnClickListener {
            if (!event.needsTicketManagement) {
                openFragment(ParticipantsFragment.newInstance(event, participants, false))
            } else if (isHost) {
                openFragment(ParticipantsBusinessFragment.newInstance(event, participants, false))
            }
        }
        // setupViews shows this button only when externalLink is non-null and non-empty, so the
        // parse never sees null.
        rootView.findViewById<LinearLayout>(R.id.externalLink_button_linearLayout_EventFragment).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(event.externalLink)))
        }
        // The edit page reports back through handleSendEvent, which redraws this page.
        rootView.findViewById<Button>(R.id.edit_button_EventFragment).setOnClickListener {
            openFragment(EditBusinessEventFragment.newInstance(event, false).apply { useInterface(this@EventFragment) })
        }
        // Nothing opens while currentUser is null.
        rootView.findViewById<Button>(R.id.verify_button_EventFragment).setOnClickListener {
            currentUser?.let { openFragment(VerifyPaymentFragment.newInstance(it, event, false)) }
        }
        rootView.findViewById<Button>(R.id.exportCsv_button_EventFragment).setOnClickListener { handleExportCsv() }
        rootView.findViewById<Button>(R.id.report_button_EventFragment).setOnClickListener { handleReport() }
        rootView.findViewById<Button>(R.id.share_button_EventFragment).setOnClickListener {
            // The link is the app_link_host resource plus /event/ and the event ID.
            val link = "https://${getString(R.string.app_link_host)}/event/${event.eventID}"
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link), getString(R.string.share_event)))
        }
        rootView.findViewById<Button>(R.id.directions_button_EventFragment).setOnClickListener {
            // Missing values become defaults, e.g. no coordinates and no address give
            // geo:0.0,0.0?q= with an empty query.
            val geo = "geo:${event.streetAddressLatitude ?: 0.0},${event.streetAddressLongitude ?: 0.0}?q=${Uri.encode(event.streetAddress ?: "")}"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(geo)))
        }
    }

    /** Writes posts-reported/<uid>/<eventID>, which Database.fetchReportedEventIDs reads back (the map then hides it). */
    private fun handleReport() {
        // Reporting needs a uid, since the write is keyed by it.
        val uid = currentUser?.uid ?: return
        // The dialog lists these texts in this order, so the tapped index i picks the matching
        // reason.
        val reasons = listOf(R.string.report_reason_bullying, R.string.report_reason_hate, R.string.report_reason_ip, R.string.report_reason_nudity,
            R.string.report_reason_scam, R.string.report_reason_selfharm, R.string.report_reason_violence, R.string.report_reason_other).map { getString(it) }
        // Keyed by reporter uid and event ID, so reporting the same event again overwrites the
        // earlier reason and timestamp.
        android.app.AlertDialog.Builder(requireContext()).setTitle(R.string.report_title).setItems(reasons.toTypedArray()) { _, i ->
            FirebaseDatabase.getInstance().getReference("posts-reported").child(uid).child(event.eventID)
                .setValue(mapOf("reason" to reasons[i], "timestamp" to System.currentTimeMillis()))
            // The local list changes without waiting for the write to finish, and the check keeps
            // the ID from being added twice.
            if (!currentUserReportedEventIDs.contains(event.eventID)) currentUserReportedEventIDs.add(event.eventID)
            Toast.makeText(requireContext(), R.string.report_message, Toast.LENGTH_SHORT).show()
        }.setNegativeButton(R.string.cancel, null).show()
    }

    private fun setupViews() {
        // Computed first because the host section, updateGuests and updateGoingButton all depend
        // on it.
        isHost = event.coHosts.any { it.uid == currentUser?.uid }
        val cover = event.cover
        // Gallery covers use their gallery URL; all others prefer the cropped photo URL and fall
        // back to the uncropped one when it is null.
        val coverURL = if (cover.getPhotoType() == PhotoType.Gallery) cover.getGalleryPhotoURL()
            else cover.croppedUnsplashPhotoURL ?: cover.getUnsplashPhotoURL()
        // The image loads only for a Photo background with a non-empty URL; otherwise the image
        // view is left as inflated.
        if (cover.getCoverBackgroundType() == CoverBackgroundType.Photo && !coverURL.isNullOrEmpty()) {
            Picasso.get().load(coverURL).placeholder(R.drawable.rounded_gray)
                .into(rootView.findViewById<ImageView>(R.id.eventCover_imageView_EventFragment))
        }
        rootView.findViewById<TextView>(R.id.eventName_textView_EventFragment).text = event.eventName
        // Only the first co-host is shown as the host, and nothing is set when there are no
        // co-hosts.
        event.coHosts.firstOrNull()?.let { host ->
            rootView.findViewById<TextView>(R.id.hostUsername_textView_EventFragment).text = host.username
            // An invalid profile URL is skipped, leaving the image view as inflated.
            if (isValidUrl(host.profileImageURL)) {
                Picasso.get().load(host.profileImageURL).placeholder(R.drawable.rounded_placeholder_gray)
                    .into(rootView.findViewById<ImageView>(R.id.hostProfilePhoto_imageView_EventFragment))
            }
        }
        rootView.findViewById<TextView>(R.id.dateTime_textView_EventFragment).text = getDateAndTimeText(event.startDate, event.endDate)
        rootView.findViewById<TextView>(R.id.location_textView_EventFragment).text = event.streetAddress ?: ""
        rootView.findViewById<TextView>(R.id.price_textView_EventFragment).text =
            if (event.eventPriceType == EventPriceType.Paid) "$${event.priceAmount}" else getString(R.string.paymentMethodFree)
        rootView.findViewById<TextView>(R.id.description_textView_EventFragment).text =
            event.description?.takeIf { it.isNotBlank() } ?: getString(R.string.description_none)
        rootView.findViewById<LinearLayout>(R.id.externalLink_button_linearLayout_EventFragment).visibility =
            if (!event.needsTicketManagement && !event.externalLink.isNullOrEmpty()) View.VISIBLE else View.GONE
        rootView.findViewById<Button>(R.id.chat_button_EventFragment).visibility = if (showChat) View.VISIBLE else View.GONE
        rootView.findViewById<LinearLayout>(R.id.host_linearLayout_EventFragment).visibility = if (isHost) View.VISIBLE else View.GONE
        rootView.findViewById<Button>(R.id.verify_button_EventFragment).visibility =
            if (event.needsTicketManagement) View.VISIBLE else View.GONE
        // updateGoingButton calls updateGuests as well, so the guest line is drawn twice here.
        updateGuests()
        updateGoingButton()
    }

    private fun updateGuests() {
        // Before the fetch the stored count shows; after it the real size, e.g. 12 stored and 10
        // fetched shows 10. An empty fetched list also falls back to numberGuests.
        val numberGuests = if (participants.isEmpty()) event.numberGuests else participants.size
        guestsTextView.text = "$numberGuests ${getString(R.string.guests)}"
        // Friends are invited to private person events by those already in (ParticipantsFragment
        // then lets the host accept the requests).
        rootView.findViewById<Button>(R.id.invite_friends_button_FullEventFragment).visibility =
            if (event.eventPrivacyType == EventPrivacyType.Private && !event.needsTicketManagement &&
                (event.isGoing || isHost)) View.VISIBLE else View.GONE
    }

    private fun updateGoingButton() {
        // A non-null reason swaps the going button for the message; hosts get a null reason but
        // never the button, so they see neither.
        val reason = noAccessToEventReason()
        // When showGoing is false, both views are hidden whatever the reason.
        noAccessTextView.visibility = if (showGoing && reason != null) View.VISIBLE else View.GONE
        goingButtonLinearLayout.visibility = if (showGoing && reason == null && !isHost) View.VISIBLE else View.GONE
        reason?.let { noAccessTextView.text = noAccessMessage(it) }
        // The first matching state wins, so going beats pending and pending beats a request. For
        // example, a paid ticketed event with no flags set and non-manual access reads as buy
        // ticket.
        goingButtonTextView.text = getString(
            when {
                event.isGoing && event.needsTicketManagement -> R.string.ticketTitle
                event.isGoing -> R.string.EventFragment_going
                event.isPaymentPending -> R.string.EventFragment_paymentPending
                event.isAccessPending -> R.string.EventFragment_accessRequested
                needsAccessRequest() -> R.string.noAccessFullEvent_button_requestAccess
                event.needsTicketManagement && event.eventPriceType == EventPriceType.Paid -> R.string.answer_survey_buyTicketButtonTitle
                else -> R.string.EventFragment_join
            }
        )
        // Going state decides whether the invite button shows, so the guests are redrawn with
        // every button change.
        updateGuests()
    }

    private fun setLoading(value: Boolean) {
        goingButtonTextView.visibility = if (value) View.GONE else View.VISIBLE
        goingProgressBar.visibility = if (value) View.VISIBLE else View.GONE
        // Disabling the layout blocks repeat taps while a write is running.
        goingButtonLinearLayout.isEnabled = !value
    }
    // endregion

    // region Access
    private fun needsAccessRequest() =
        event.needsTicketManagement && event.accessControlType == AccessControlType.Manual && !event.isAccessAccepted

    /**
     * Hosts and guests already going always get in; private person events need an invitation.
     */
    private fun noAccessToEventReason(): NoAccessToEventReason? {
        // With no current user there is no reason, so the going button shows.
        val user = currentUser ?: return null
        return when {
            isHost || event.isGoing -> null
            // The checks run in order and the first match wins, e.g. a business account on a
            // private person event gets the business message, not the invitation one.
            user.accountType == AccountType.Business && event.eventType == EventType.Person ->
                NoAccessToEventReason.CurrentBusinessAndPersonEvent
            // Ticketed private events skip the invitation check.
            event.eventPrivacyType == EventPrivacyType.Private && !event.needsTicketManagement &&
                !currentUserInvitedEventIDs.contains(event.eventID) -> NoAccessToEventReason.CurrentPersonNotInvited
            // An event with no gender type is open to every gender.
            event.eventGenderType != null && event.eventGenderType != user.genderType -> NoAccessToEventReason.NotSameEventGender
            else -> null
        }
    }

    private fun noAccessMessage(reason: NoAccessToEventReason): String = when (reason) {
        NoAccessToEventReason.CurrentPersonNotInvited -> getString(R.string.noAccessFullEvent_CurrentPersonNotInvited_hasntRequested)
        NoAccessToEventReason.CurrentBusinessAndPersonEvent -> getString(R.string.noAccessFullEvent_CurrentBusinessAndPersonEvent)
        // eventGenderType is non-null here because this reason is only returned when it is set;
        // titles are looked up by ordinal.
        NoAccessToEventReason.NotSameEventGender -> getString(R.string.noAccessFullEvent_NotSameEventGender_part1) + " " +
            getString(genderTitles[event.eventGenderType!!.ordinal]) + " " + getString(R.string.noAccessFullEvent_NotSameEventGender_part2)
    }
    // endregion

    // region Going
    private fun handleGoingButton() {
        val user = currentUser ?: return
        // First match wins: a ticket holder opens the ticket, a plain guest leaves, a pending
        // payment reopens checkout, and a pending access request does nothing.
        when {
            event.isGoing && event.needsTicketManagement -> openFragment(TicketFragment.newInstance(user, event, false, false))
            event.isGoing -> setNotGoing(user.uid)
            event.isPaymentPending -> openBuyTicket(null)
            event.isAccessPending -> {}
            // Compares the loaded participants with the maximum, e.g. 50 loaded and a maximum of
            // 50 shows the no-places toast.
            participants.size >= event.numberMaxParticipants ->
                Toast.makeText(requireContext(), getString(R.string.noCuposLeft), Toast.LENGTH_SHORT).show()
            // Users whose access was already accepted skip the survey; the survey page reports
            // back through didAnswerQuestions.
            event.surveyQuestions.isNotEmpty() && !event.isAccessAccepted -> {
                // While the flag is set, another tap opens no second survey page.
                if (!isAnswerEventSurveyClicked) {
                    isAnswerEventSurveyClicked = true
                    openFragment(AnswerEventSurveyFragment.newInstance(event, false).apply { useInterface(this@EventFragment) })
                }
            }
            else -> continueAfterSurvey(null)
        }
    }

    /**
     * answers is null when no survey was shown.
     */
    private fun continueAfterSurvey(answers: ArrayList<Answer>?) {
        val uid = currentUser?.uid ?: return
        when {
            // Manual access saves the answers and sends a request instead of joining.
            needsAccessRequest() -> {
                saveSurveyAnswers(answers)
                requestAccess(uid)
            }
            // The answers go on to the checkout page. didFinishBuying saves them for
            // BuyTicketFragment, while the MercadoPago path writes the same shape itself.
            event.needsTicketManagement && event.eventPriceType == EventPriceType.Paid -> openBuyTicket(answers)
            else -> {
                // Answers are written first, then the user joins.
                saveSurveyAnswers(answers)
                setGoing(uid)
            }
        }
    }

    private fun openBuyTicket(answers: ArrayList<Answer>?) {
        // Each checkout page has its own flag, so a repeated tap while that flag is set returns
        // early.
        if (event.eventPaymentMethod == EventPaymentMethod.MercadoPago) {
            if (isBuyTicketWithMPClicked) return
            isBuyTicketWithMPClicked = true
            openFragment(BuyTicketWithMPFragment.newInstance(event, answers, false).apply { useInterface(this@EventFragment) })
        } else {
            if (isBuyTicketClicked) return
            isBuyTicketClicked = true
            openFragment(BuyTicketFragment.newInstance(event, answers, false).apply { useInterface(this@EventFragment) })
        }
    }

    /**
     * Same shape as BuyTicketWithMPFragment writes: event-survey-answers/<eventID>/<uid>, one entry
     * per question id.
     */
    private fun saveSurveyAnswers(answers: List<Answer>?) {
        val uid = currentUser?.uid ?: return
        // Null means no survey, so nothing is written.
        if (answers == null) return
        // LinkedHashMap keeps the answers' order; a repeated question id keeps its last answer.
        val answersMap: MutableMap<String, Any> = LinkedHashMap()
        for (answer in answers) {
            // Missing values become an empty string or an empty list, so every answered question
            // gets a key.
            when (answer.type) {
                QuestionType.TextAnswer -> answersMap[answer.questionId] = answer.textAnswer ?: ""
                QuestionType.MultipleChoice -> answersMap[answer.questionId] = answer.multipleChoiceAnswer ?: ""
                QuestionType.Checkboxes -> answersMap[answer.questionId] = answer.checkboxesChoiceAnswers ?: listOf<String>()
            }
        }
        // updateChildren merges, so stored entries for other question ids under this uid stay.
        FirebaseDatabase.getInstance().getReference("event-survey-answers").child(event.eventID).child(uid)
            .updateChildren(answersMap)
    }

    private fun requestAccess(uid: String) {
        val timestamp = System.currentTimeMillis()
        val reference = FirebaseDatabase.getInstance().reference
        // Both indexes get the same timestamp, but only the event-side write's completion is
        // observed, so loading and the flag follow that write alone.
        setLoading(true)
        reference.child("access-requested-events").child(uid).updateChildren(mapOf(event.eventID to timestamp))
        reference.child("access-requested-users").child(event.eventID).updateChildren(mapOf(uid to timestamp))
            .addOnCompleteListener { task ->
                setLoading(false)
                // On failure the button only becomes enabled again, and no flag changes.
                if (!task.isSuccessful) return@addOnCompleteListener
                event.isAccessPending = true
                updateGoingButton()
                eventFragmentInterface?.onEventUpdated(event)
            }
    }

    private fun setGoing(uid: String) {
        val timestamp = System.currentTimeMillis()
        val reference = FirebaseDatabase.getInstance().reference
        setLoading(true)
        // Written by user and by event with the same timestamp; only the second write's completion
        // is observed.
        reference.child("going-events").child(uid).updateChildren(mapOf(event.eventID to timestamp))
        reference.child("going-users").child(event.eventID).updateChildren(mapOf(uid to timestamp))
            .addOnCompleteListener { task ->
                setLoading(false)
                if (!task.isSuccessful) return@addOnCompleteListener
                event.isGoing = true
                // Local state changes only after the write succeeds.
                event.userIDsGoing.add(uid)
                // The user joins participants, so updateGuests counts them, e.g. 9 loaded becomes
                // 10.
                currentUser?.let { participants.add(it) }
                // The check keeps the ID from being added twice.
                if (!globalGoingToEventIDs.contains(event.eventID)) globalGoingToEventIDs.add(event.eventID)
                (activity as? MainActivity)?.let { mainActivity ->
                    val goingEvent = event
                    // The activity's scope lets this finish even if this page closes first.
                    mainActivity.lifecycleScope.launch {
                        addGoingEvent(goingEvent, mainActivity)
                        // The manager may not have seen the new going-events child yet.
                        if (!globalGoingToEventIDs.contains(goingEvent.eventID)) globalGoingToEventIDs.add(goingEvent.eventID)
                    }
                }
                // Redrawn after all the state is set, so the label reads going, or the ticket
                // title for ticketed events.
                updateGoingButton()
                eventFragmentInterface?.onEventUpdated(event)
            }
    }

    private fun setNotGoing(uid: String) {
        val reference = FirebaseDatabase.getInstance().reference
        setLoading(true)
        // Each index loses only this one child; only the second removal's completion is observed.
        reference.child("going-events").child(uid).child(event.eventID).removeValue()
        reference.child("going-users").child(event.eventID).child(uid).removeValue()
            .addOnCompleteListener { task ->
                setLoading(false)
                if (!task.isSuccessful) return@addOnCompleteListener
                event.isGoing = false
                event.userIDsGoing.remove(uid)
                // Every entry with this uid is dropped, duplicates included.
                participants.removeAll { it.uid == uid }
                // The Ref is filled once here and shared by the filter calls before and after
                // removeGoingEvent.
                val eventGoingStatusChanged = Ref.ObjectRef<Event>().apply { element = event }
                // EventFragmentHandleIsNotGoingFilter decides which IDs drop from the global list,
                // both now and again after removeGoingEvent.
                globalGoingToEventIDs.removeAll(EventFragmentHandleIsNotGoingFilter(eventGoingStatusChanged))
                (activity as? MainActivity)?.let { mainActivity ->
                    mainActivity.lifecycleScope.launch {
                        removeGoingEvent(eventGoingStatusChanged.element.eventID, mainActivity)
                        // The manager may still list the removed going-events child.
                        globalGoingToEventIDs.removeAll(EventFragmentHandleIsNotGoingFilter(eventGoingStatusChanged))
                    }
                }
                updateGoingButton()
                eventFragmentInterface?.onEventUpdated(event)
            }
    }
    // endregion

    // region Participants and stats
    private fun fetchParticipants() {
        lifecycleScope.launch {
            try {
                // On success the whole list is replaced, and the guests and, for hosts, the stats
                // are redrawn from it.
                participants = ArrayList(Database.fetchUsersGoingForEvent(event))
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine still stops when the fragment's scope
                // is cancelled.
                if (e is CancellationException) throw e
                // context is null once the fragment is detached, and then the toast is skipped.
                context?.let { Toast.makeText(it, e.localizedMessage ?: e.toString(), Toast.LENGTH_SHORT).show() }
                return@launch
            }
            updateGuests()
            // Stats run only for hosts and only after the list is in, since they count
            // participants.
            if (isHost) {
                setupStats()
                // The survey stats wait until both answer fetches have finished.
                setupSurveyStats(fetchSurveyAnswers())
            }
        }
    }

    private fun setupStats() {
        // Users without a birth date are left out. Ages are whole years, so 24 years and 364 days
        // counts as 24.
        val ages = participants.mapNotNull { it.getBirthDate() }.map { Period.between(it, LocalDate.now()).years }
        rootView.findViewById<BarChartView>(R.id.ageRange_barChartView_EventFragment).apply {
            dataOrder = ageRanges
            // Upper bounds are exclusive: 17 goes to -18, 18 and 24 to 18-24, 25 to 25-34, 45 to
            // 45+. Empty ranges are missing from the map, while dataOrder still lists all five.
            data = ages.groupingBy {
                when {
                    it < 18 -> ageRanges[0]
                    it < 25 -> ageRanges[1]
                    it < 35 -> ageRanges[2]
                    it < 45 -> ageRanges[3]
                    else -> ageRanges[4]
                }
            }.eachCount()
        }

        // Color and title are both looked up by GenderType ordinal, so both lists need one entry
        // per value in enum order.
        rootView.findViewById<DonutChartView>(R.id.gender_donutChartView_EventFragment).data =
            participants.groupingBy { it.genderType }.eachCount().map { (gender, count) ->
                ChartData(count.toFloat(), genderColors[gender.ordinal], getString(genderTitles[gender.ordinal]))
            }

        // Interests are grouped by their localized title, so two interests with the same text are
        // counted together.
        val interestCounts = participants.flatMap { it.getInterests() }.groupingBy { getString(it.resId) }.eachCount()
        // Only the top five are shown, in EventFragmentInterestComparator's order, with ranks
        // starting at 1.
        rootView.findViewById<RecyclerView>(R.id.interests_recyclerView_EventFragment).adapter = RankingAdapter(
            interestCounts.entries.sortedWith(EventFragmentInterestComparator<Map.Entry<String, Int>>()).take(5)
                .mapIndexed { index, entry -> RankingData("${index + 1}", entry.key, entry.value.toString()) }
        )

        // Users without a country are skipped.
        val countryCounts = participants.mapNotNull { it.userLocationCountry }.groupingBy { it }.eachCount().toList()
        rootView.findViewById<RecyclerView>(R.id.locationCountry_recyclerView_EventFragment).adapter = RankingAdapter(
            countryCounts.sortedWith(EventFragmentLocationCountryComparator<Pair<String, Int>>()).take(5)
                .mapIndexed { index, (country, count) -> RankingData("${index + 1}", country, count.toString()) }
        )
    }

    /**
     * Answers of app users and of email registrations, fetched side by side into one list.
     */
    private suspend fun fetchSurveyAnswers(): ArrayList<UserAnswer> = coroutineScope {
        // One shared list receives both fetches' results and is returned only after joinAll has
        // waited for both.
        val combinedSurveyAnswers = Ref.ObjectRef<ArrayList<UserAnswer>>().apply { element = arrayListOf() }
        // If either fetch throws, coroutineScope cancels the other and rethrows.
        listOf(
            launch { fetchEventSurveyAnswersInto(this@EventFragment, combinedSurveyAnswers) },
            launch { fetchNonUserEventSurveyAnswersInto(this@EventFragment, combinedSurveyAnswers) },
        ).joinAll()
        combinedSurveyAnswers.element
    }

    /**
     * Choice questions show how often each option was picked; text questions open their answers.
     */
    private fun setupSurveyStats(surveyAnswers: List<UserAnswer>) {
        val surveyQuestionsLinearLayout = rootView.findViewById<LinearLayout>(R.id.surveyQuestions_linearLayout_EventFragment)
        // Cleared first so a second call adds no duplicate rows.
        surveyQuestionsLinearLayout.removeAllViews()
        for (question in event.surveyQuestions) {
            // Answers are matched by question title, not id; users with no answer to this question
            // are skipped.
            val answers = surveyAnswers.mapNotNull { userAnswer -> userAnswer.answers.find { it.title == question.title } }
            val textView = TextView(requireContext()).apply {
                setTextColor(Color.WHITE)
                // Padding is given in pixels.
                setPadding(0, 16, 0, 16)
            }
            if (question.type == QuestionType.TextAnswer) {
                // For example, a text question with 3 answers shows its title followed by (3), and
                // a tap opens those answers.
                textView.text = "${question.title} (${answers.size})"
                textView.setOnClickListener {
                    openFragment(SurveyTextAnswersFragment.newInstance(question.title, ArrayList(answers.mapNotNull { it.textAnswer })))
                }
            } else {
                // A checkbox list is used as it is; otherwise the single multiple choice answer,
                // if any.
                val chosen = answers.flatMap { it.checkboxesChoiceAnswers ?: listOfNotNull(it.multipleChoiceAnswer) }
                // Each option gets its own line with its count, e.g. options A and B picked as A,
                // A, B give the title, then A: 2 and B: 1.
                textView.text = question.title + question.options.joinToString("") { option ->
                    "\n${option.text}: ${chosen.count { it == option.text }}"
                }
            }
            surveyQuestionsLinearLayout.addView(textView)
        }
    }

    private fun handleExportCsv() {
        lifecycleScope.launch {
            // Survey answers are fetched first, then the check-ins.
            val surveyAnswers = fetchSurveyAnswers()
            val checkedInRef = FirebaseDatabase.getInstance().reference.child("checkedin-users").child(event.eventID)
            val checkedInUsers = try {
                collectCheckedInUsers(this, mutableListOf(), checkedInRef, this@EventFragment, participants)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                context?.let { Toast.makeText(it, e.localizedMessage ?: e.toString(), Toast.LENGTH_SHORT).show() }
                // A failed check-in read still exports the participants alone.
                listOf()
            }
            // distinctBy keeps the first entry for each uid, so a participant who is also checked
            // in appears once, as the participants copy.
            val csv = createCsv((participants + checkedInUsers).distinctBy { it.uid }, surveyAnswers)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/csv"
                putExtra(Intent.EXTRA_SUBJECT, "${event.eventName}.csv")
                // The CSV travels as plain text in EXTRA_TEXT under the type text/csv, not as an
                // attached file.
                putExtra(Intent.EXTRA_TEXT, csv)
            }
            startActivity(Intent.createChooser(intent, null))
        }
    }

    /**
     * One row per guest sorted by name: name, username, email, one column per survey question,
     * then when and by whom the guest was checked in.
     */
    internal fun createCsv(users: List<User>, surveyAnswers: List<UserAnswer>): String {
        val questions = event.surveyQuestions
        // Each header cell is quoted, and question titles come from EventFragmentCreateCsvTitle.
        val titles = listOf(R.string.scanTicketController_name, R.string.scanTicketController_username,
            R.string.scanTicketController_email).joinToString(",") { "\"${getString(it)}\"" } +
            questions.joinToString("") { "," + EventFragmentCreateCsvTitle(it) } +
            ",\"${getString(R.string.scanTicketController_timeCheckedin)}\",\"${getString(R.string.csv_checkedInBy)}\""
        // Rows follow EventFragmentCreateCsvComparator. Every cell is quoted with inner quotes
        // doubled, e.g. say "hi" becomes "say ""hi""", so commas in answers don't split columns.
        val rows = users.sortedWith(EventFragmentCreateCsvComparator<User>()).map { user ->
            val answers = surveyAnswers.find { it.userID == user.uid }?.answers ?: listOf()
            val details = checkedInDetailsDict[user.uid]
            // The checking-in uid becomes a username from guests, staff or co-hosts; if none
            // matches, the raw uid stays.
            val checkedInBy = details?.checkedInBy?.let { uid ->
                (users + event.staff + event.coHosts).find { it.uid == uid }?.username ?: uid
            }
            (listOf(user.name, user.username, user.email) +
                questions.map { question ->
                    answers.find { it.title == question.title }?.let {
                        // Text wins over multiple choice, which wins over checkboxes joined with
                        // "; ", e.g. a and b give a; b.
                        it.textAnswer ?: it.multipleChoiceAnswer ?: it.checkboxesChoiceAnswers?.joinToString("; ")
                    } ?: ""
                } +
                listOf(details?.let { "${getDateFormatted(it.date)} ${getTimeFormatted(it.date)}" } ?: "", checkedInBy ?: ""))
                .joinToString(",") { "\"${it.replace("\"", "\"\"")}\"" }
        }
        // The header comes first and lines are joined by newline, with none after the last row.
        return (listOf(titles) + rows).joinToString("\n")
    }
    // endregion

    // region Navigation
    private fun openFragment(fragment: Fragment) {
        val activity = requireActivity()
        // Each child page hides the bottom bar, and this page's onDestroyView later sets it from
        // its own argument.
        activity.findViewById<BottomNavigationView>(R.id.nav_view).visibility = View.GONE
        // add, not replace, keeps this page alive underneath, so its state survives while the
        // child is shown; only the child slides in and out.
        activity.supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.slide_in_right, R.anim.none, R.anim.none, R.anim.slide_out_right)
            .add(R.id.container, fragment)
            .addToBackStack(null)
            .commit()
    }

    private fun closeFragment() {
        val activity = requireActivity()
        // With an empty back stack this page is the root, so the activity finishes.
        if (activity.supportFragmentManager.backStackEntryCount > 0) {
            activity.supportFragmentManager.popBackStack()
        } else {
            activity.finish()
        }
    }
    // endregion

    // region Delegates
    override fun didAnswerQuestions(event: Event, answers: ArrayList<Answer>) {
        // Survey answers go into the same decision a survey-free join makes.
        continueAfterSurvey(answers)
    }

    /**
     * BuyTicketFragment writes only the payment proof, so the survey answers are written here.
     */
    override fun didFinishBuying(updatedEvent: Event, answers: ArrayList<Answer>?) {
        // Saved before the event is swapped, because BuyTicketFragment writes only the payment
        // proof.
        saveSurveyAnswers(answers)
        // The purchase's copy replaces this event whole, flags included.
        event = updatedEvent
        updateGoingButton()
        eventFragmentInterface?.onEventUpdated(event)
    }

    override fun didFinishBuyingWithMP(updatedEvent: Event) {
        // No answers are saved here; the MercadoPago page writes them itself.
        event = updatedEvent
        updateGoingButton()
        eventFragmentInterface?.onEventUpdated(event)
    }

    override fun handleSendEvent(event: Event) {
        this.event = event
        // Edits can change hosts, cover, price and capacity, so the whole page is rebuilt, but
        // participants and stats are not fetched again.
        setupViews()
        eventFragmentInterface?.onEventUpdated(event)
    }
    // endregion

    companion object {
        /**
         * Labels for setupStats' age buckets, which also give the bar order.
         */
        private val ageRanges = listOf("-18", "18-24", "25-34", "35-44", "45+")
        // In GenderType order: Woman, Man, Nonbinary, NotDisclosed.
        private val genderTitles = listOf(R.string.gender_women, R.string.gender_men, R.string.gender_nonbinary, R.string.gender_notdisclosed)
        /**
         * Indexed by GenderType ordinal, like genderTitles.
         */
        private val genderColors = listOf(Color.rgb(255, 99, 71), Color.rgb(70, 130, 180), Color.rgb(255, 215, 0), Color.GRAY)

        /**
         * The only place the arguments are set; shouldShowBottomBar is read back in onDestroyView.
         */
        fun newInstance(event: Event, shouldShowBottomBar: Boolean, type: ActivityFragmentType) =
            EventFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("event", event)
                    putBoolean("shouldShowBottomBar", shouldShowBottomBar)
                    putSerializable("type", type)
                }
            }
    }
}

