/*
 * Shows a chat list for the events the current user is going to, hosts, co-hosts or staffs,
 * keeping each chat until 24 hours after the event ends. When the view is created,
 * fetchGoingToEvents gathers the qualifying events into goingToEvents24HoursAfterEnd, and
 * fetchMessages then requests each event's messages. updateNewEventChatList inserts or replaces
 * events in eventChats, which is the list handed to ChatsAdapter, and it toggles the empty-state
 * view. observeNewMessages registers live Firebase child listeners, stored in observers, which
 * removeObserver and onDestroy detach. On later refreshes, checkForNewEventsOrRemove reconciles
 * both lists with the shared global event and membership collections, and the handle methods push
 * detail screens over the container while hiding the bottom navigation.
 */
package app.lorronex.bethere.fragments.chats

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.lorronex.bethere.AccountType
import app.lorronex.bethere.MainActivity
import app.lorronex.bethere.R
import app.lorronex.bethere.activities.createevent.CreateEventActivity
import app.lorronex.bethere.activities.createevent.RequestCodeCreateEventActivity
import app.lorronex.bethere.adapters.ChatsAdapter
import app.lorronex.bethere.adapters.ChatsAdapterInterface
import app.lorronex.bethere.currentUser
import app.lorronex.bethere.currentUserFriends
import app.lorronex.bethere.currentUserStaffEventIDs
import app.lorronex.bethere.events
import app.lorronex.bethere.fragments.business.VerifyPaymentFragment
import app.lorronex.bethere.fragments.business.isVerifyPaymentClicked
import app.lorronex.bethere.fragments.fullevent.ActivityFragmentType
import app.lorronex.bethere.fragments.fullevent.EventFragment
import app.lorronex.bethere.fragments.fullevent.EventFragmentInterface
import app.lorronex.bethere.fragments.ticket.ScanTicketFragment
import app.lorronex.bethere.fragments.ticket.TicketFragment
import app.lorronex.bethere.fragments.ticket.isTicketClicked
import app.lorronex.bethere.globalGoingToEventIDs
import app.lorronex.bethere.managers.EventsHostingManager
import app.lorronex.bethere.model.ChatMessage
import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.Database
import app.lorronex.bethere.utils.stringToLong
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Determines if the chat cell is clicked
 */
var isChatCellClicked: Boolean = false

/**
 * Determines if the scan ticket view is clicked
 */
var isScanTicketClicked: Boolean = false

/**
 * Determines if the "Chat" button is clicked
 */
var isChatFromCellClicked: Boolean = false

/**
 * Implements the adapter, chat log and event screen interfaces, so row actions and pushed screens
 * call back into this fragment. fetchGoingToEvents does its lookups on the IO dispatcher and
 * switches to Main before it touches goingToEvents24HoursAfterEnd or eventChats.
 */
class ChatsFragment : Fragment(), ChatLogFragmentInterface, ChatsAdapterInterface,
    EventFragmentInterface {

    private val chatsFragmentTag = "ChatsFragmentTag"

    /**
     * Set in onAttach by casting the context, so this fragment can only be attached to a
     * MainActivity, and reading it before onAttach throws.
     */
    lateinit var mainActivity: MainActivity

    var currentChatLogFragment: ChatLogFragment? = null

    /**
     * These are the rows shown by the chat list. onCreateView replaces the list with a fresh one
     * and passes that same object to ChatsAdapter, so later code changes it in place instead of
     * reassigning it.
     */
    var eventChats: MutableList<Event> = mutableListOf()
    /**
     * Holds the events that qualify for a chat: the user is going to, hosts, co-hosts or staffs
     * them, and the current time is before their end date plus 24 hours. The size of this list
     * alone decides whether the empty-state view shows.
     */
    var goingToEvents24HoursAfterEnd: MutableList<Event> = mutableListOf()

    private var chatsRecyclerView: RecyclerView? = null
    internal var chatsAdapter: ChatsAdapter? = null
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Becomes true only after a full fetchGoingToEvents run, and until then updateChatsAdapter
     * skips reconciliation, so it never works on half-built lists.
     */
    var hasLoadedGoingEventsFirstTime = false

    /**
     * True while another fragment is being pushed over this one. Adapter refreshes are skipped or
     * routed through updateChatsAdapter while it is set, and onResume clears it.
     */
    var isPushingFragment: Boolean = false
    /**
     * Live child listeners, keyed by the messages/<eventID> reference they are attached to, so
     * they can be detached for one event or all at once in onDestroy.
     */
    var observers: MutableMap<DatabaseReference, ChildEventListener> = mutableMapOf()

    /**
     * Serialises fetchGoingToEvents runs, so one run's clear cannot interleave with another run's
     * additions.
     */
    val mutex = Mutex()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mainActivity = context as MainActivity
    }

    /**
     * Upserts an event after a message arrives. It marks the event as going, broadcasts it locally
     * as NewMessageReceived, replaces the entry with the same eventID or appends it, and adds it
     * to goingToEvents24HoursAfterEnd when absent, updating the empty state only in that case.
     */
    fun updateNewEventChatList(event: Event) {
        println("BTHR_SYSTEMOUT: ChatsFragment: updateNewEventChatList for ${event.eventName}")
        event.isGoing = true

        // Notify MainActivity that there is a new message for this event...
        val intent = Intent("NewMessageReceived")
        intent.putExtra("event", event)
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent)


        // Update eventChats if event already in list, otherwise add it to list
        val eventChatIndex = eventChats.indexOfFirst { it.eventID == event.eventID }
        // A replaced event keeps its row position, while a new event is appended at the end.
        if (eventChatIndex != -1) {
            eventChats[eventChatIndex] = event // Replace the event if it exists in eventChats
        } else {
            eventChats.add(event) // Add new event if it doesn't exist
        }


        val eventAlreadyInGoingList =
            goingToEvents24HoursAfterEnd.any { it.eventID == event.eventID }
        if (!eventAlreadyInGoingList) {
            goingToEvents24HoursAfterEnd.add(event)
            onEventsChanged()
        }


        // The adapter is not refreshed here while a fragment is being pushed; a later
        // updateChatsAdapter call made while the flag is still set redraws it.
        if (!isPushingFragment) {
            notifyDataSetChangedChatsFragment()
        }
    }

    /**
     * Acts as the refresh entry point. With no push in progress, it reconciles the lists against
     * the global state, but only after the first load; during a push, it only redraws the adapter
     * on the UI thread.
     */
    fun updateChatsAdapter() {
        if (!isPushingFragment) {
            if (hasLoadedGoingEventsFirstTime) {
                println("BTHR_SYSTEMOUT: ChatsController: onResume..., going to checkForNewEventsOrRemove")
                checkForNewEventsOrRemove()
            }
        } else {
            activity?.runOnUiThread {
                notifyDataSetChangedChatsFragment()
            }
        }
    }

    /**
     * Shifts the date by whole hours through Calendar, so day and month rollovers are handled; for
     * example, an end of 22:00 on the 31st plus 24 gives 22:00 on the 1st of the next month.
     */
    fun Date.addHours(hours: Int): Date {
        val calendar = Calendar.getInstance()
        calendar.time = this
        calendar.add(Calendar.HOUR_OF_DAY, hours)
        return calendar.time
    }

    /**
     * Finds qualifying events that are not yet in goingToEvents24HoursAfterEnd and requests their
     * messages. Staff event IDs absent from the global events list go to MissingEventsLoader,
     * coroutineScope waits for that work, and its results join the global list before filtering.
     */
    fun checkForNewEvents() {
        lifecycleScope.launch {
            println("BTHR_SYSTEMOUT: ChatsFragment: checkForNewEvents, eventChats are ${eventChats.size}")

            val eventIDs = events.map { it.eventID }.toSet()

            val missingEventIDs =
                currentUserStaffEventIDs.filterNot { eventIDs.contains(it) }
            println("BTHR_SYSTEMOUT: missingEventIDs are $missingEventIDs")


            // Fetch the missing events
            val missingEvents = coroutineScope {
                MissingEventsLoader(missingEventIDs, this@ChatsFragment).load(this)
            }

            for (missingEvent in missingEvents) {
                println("BTHR_SYSTEMOUT: missingEvent is ${missingEvent.eventName}")
            }

            val allEvents = events + missingEvents

            val currentDate = Date()

            // Filter the list of events based on the conditions
            val newEvents = allEvents.filter { event ->

                val eventEndDate =
                    event.endDate.addHours(24)
                // An event qualifies when the user is going to, staffs or co-hosts it, it is not
                // already listed, and now is before its end plus 24 hours. For example, an event
                // that ended at 18:00 yesterday still qualifies until 18:00 today.
                val isCurrentUserStaff = currentUserStaffEventIDs.contains(event.eventID)
                val isUserCoHost = event.coHosts.any { it.uid == currentUser?.uid }
                val isEventGoing = globalGoingToEventIDs.contains(event.eventID)
                val eventAlreadyInGoingList =
                    goingToEvents24HoursAfterEnd.any { it.eventID == event.eventID }

                (isEventGoing || isCurrentUserStaff || isUserCoHost) && !eventAlreadyInGoingList && currentDate.before(
                    eventEndDate
                )
            }
            println("BTHR_SYSTEMOUT: ChatsFragment: newEvents to fetch messages are ${newEvents.size}")

            for (newEvent in newEvents) {
                getEventMessages(newEvent)
            }
        }
    }

    /**
     * Works as the inverse of checkForNewEvents over eventChats. An event is dropped when the user
     * has no role in it or more than 24 hours have passed since its end, and its live message
     * listener is detached.
     */
    fun checkForEventsRemoved() {
        val currentDate = Date()

        // Events the user no longer takes part in, or that ended more than 24 hours ago
        val removeEvents = eventChats.filter { event ->

            val isNotCurrentUserStaff = !currentUserStaffEventIDs.contains(event.eventID)
            val isUserCoHost = event.coHosts.any { it.uid == currentUser?.uid }
            val isNotEventGoing = !globalGoingToEventIDs.contains(event.eventID)
            val isPastEventEnd = currentDate.after(
                event.endDate.addHours(24)
            )

            (isNotEventGoing && isNotCurrentUserStaff && !isUserCoHost) || isPastEventEnd
        }
        // Both lists are pruned together, so the empty state, which is computed from
        // goingToEvents24HoursAfterEnd, matches the rows that remain.
        for (removeEvent in removeEvents) {
            eventChats.remove(removeEvent)
            goingToEvents24HoursAfterEnd.remove(removeEvent)
            removeObserver(removeEvent.eventID)
        }

        if (removeEvents.isNotEmpty()) {
            onEventsChanged()
        }

        if (removeEvents.isNotEmpty() && !isPushingFragment) {
            notifyDataSetChangedChatsFragment()
        }
    }

    /**
     * checkForNewEvents runs its filter in a coroutine that can suspend while missing events load,
     * so the removal pass may finish before new events are added.
     */
    fun checkForNewEventsOrRemove() {
        checkForNewEvents()
        checkForEventsRemoved()
    }

    /**
     * Looks up the listener by a freshly built messages/<eventID> reference, which relies on it
     * matching the key stored by observeNewMessages for the same path. Nothing happens if no
     * listener is recorded.
     */
    fun removeObserver(eventID: String) {
        val database = FirebaseDatabase.getInstance()
        val reference = database.getReference("messages").child(eventID)

        val observer = observers[reference]
        if (observer != null) {
            reference.removeEventListener(observer)
            observers.remove(reference)
        }
    }

    override fun onResume() {
        super.onResume()
        println("BTHR_SYSTEMOUT: ChatsFragment: onResume...")

        // The analytics screen event is skipped while isPushingFragment is set. The flag is then
        // cleared, so the next resume logs again.
        if (!isPushingFragment) {
            val bundle = Bundle()
            bundle.putString("name", "ChatsFragment")
            FirebaseAnalytics.getInstance(requireContext()).logEvent("viewControllerAppeared", bundle)
        }

        isPushingFragment = false
    }


    /**
     * Starts the one-time read of messages/<eventID> through EventMessagesListener, which is also
     * given this fragment and the query.
     */
    fun getEventMessages(event: Event) {

        val eventID = event.eventID
        val databaseReference = FirebaseDatabase.getInstance().reference
        val query = databaseReference.child("messages").child(eventID)


        // Query once to get all of the messages
        val listener = EventMessagesListener(
            event,
            this,
            query,
        )
        query.addListenerForSingleValueEvent(listener)
    }

    /**
     * Attaches a child listener to the event's messages. Firebase reports each existing child once
     * on attach and then each new one, so messages already held by the matching event in
     * eventChats are skipped by ID.
     */
    fun observeNewMessages(event: Event, query: DatabaseReference) {
        val newListener = query.addChildEventListener(object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Children whose value is not a map are ignored.
                val messageSnapshot = dataSnapshot.value as? Map<String, Any> ?: return
                val messageID = dataSnapshot.key!!

                if (!doesMessageExist(messageID, event)) {
                    // processMessage may fetch the sender, so it runs in a coroutine tied to the
                    // fragment's lifecycle rather than inside the listener callback.
                    lifecycleScope.launch {
                        onChildAddedMessage(messageSnapshot, event, dataSnapshot)
                    }
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}
        })

        // Stored so that removeObserver and onDestroy can detach it. A second call for the same
        // query replaces the map entry.
        observers[query] = newListener
    }

    /**
     * Returns false when the event is not in eventChats at all, so every message of an unlisted
     * event counts as new.
     */
    fun doesMessageExist(messageID: String, event: Event): Boolean {
        return eventChats.find { it.eventID == event.eventID }?.let { existingEvent ->
            existingEvent.messages.any { it.messageID == messageID }
        } ?: false
    }


    /**
     * Builds a synthetic first message from a fixed user; its text is the first co-host's
     * lowercased username followed by the first_system_message string, and with no co-hosts the
     * text starts with a space. It carries the event's creation timestamp, so it sorts before any
     * message timestamped later, and every such message shares the same messageID.
     */
    fun createSystemMessage(event: Event): ChatMessage {
        val userName = if (event.coHosts.isNotEmpty()) event.coHosts.first().username else ""
        val userUid = "bthr"

        val userDataMap: Map<String, Any> = mapOf(
            "username" to "bthr",
            "uid" to "bthr",
            "accountType" to AccountType.Person
        )
        val user = User(userDataMap)

        val chatMessage = ChatMessage(
            messageID = userUid,
            event = event,
            text = userName.lowercase() + " " + getString(R.string.first_system_message),
            fromUser = user,
            toEvent = event,
            timestamp = event.creationTimestamp,
        )

        return chatMessage
    }

    /**
     * Turns a raw message map into a ChatMessage, returning null unless fromUserId, timestamp and
     * text are all present with the expected types. The sender comes from currentUserFriends when
     * possible, which avoids a fetch; otherwise Database.fetchUserWithUid is tried, and a null
     * result or any exception drops the message.
     */
    suspend fun processMessage(
        messageSnapshot: Map<String, Any?>, event: Event, messageKey: String
    ): ChatMessage? {
        val fromUserId = messageSnapshot["fromUserId"] as? String
        // A timestamp stored as anything other than a Long, such as a Double or a String, makes
        // the whole message null.
        val timestamp = messageSnapshot["timestamp"] as? Long?
        val text = messageSnapshot["text"] as? String

        if (fromUserId != null && timestamp != null && text != null) {
            val userFriend = currentUserFriends.find { it.uid == fromUserId }

            return if (userFriend != null) {

                ChatMessage(
                    messageID = messageKey,
                    event = event,
                    text = text,
                    fromUser = userFriend,
                    toEvent = event,
                    timestamp = timestamp,
                )
            } else {
                val user = try {

                    val user = Database.fetchUserWithUid(fromUserId)
                    if (user != null) {
                        user
                    } else {
                        null
                    }

                } catch (e: Exception) {
                    null
                }

                if (user != null) {
                    val chatMessage = ChatMessage(
                        messageID = messageKey,
                        event = event,
                        text = text,
                        fromUser = user,
                        toEvent = event,
                        timestamp = timestamp,
                    )

                    chatMessage
                } else {
                    null
                }
            }
        } else {
            return null
        }
    }

    /**
     * The empty state follows goingToEvents24HoursAfterEnd, not eventChats, so a qualifying event
     * with no messages yet still hides it.
     */
    private fun onEventsChanged() {
        if (goingToEvents24HoursAfterEnd.size > 0) {
            hideNoChats()
        } else {
            showNoChats()
        }
    }

    /**
     * Both visibility helpers touch views that are set in onCreateView, so calling them before the
     * view exists throws on the uninitialised lateinit property.
     */
    private fun showNoChats() {
        // Skipped if the fragment is no longer attached.
        activity?.runOnUiThread {
            noChatsLinearLayout.visibility = View.VISIBLE
        }
    }

    private fun hideNoChats() {
        activity?.runOnUiThread {
            noChatsLinearLayout.visibility = View.GONE
        }
    }

    private lateinit var noChatsLinearLayout: LinearLayout
    private lateinit var noChatsTitleTextView: TextView
    private lateinit var noChatsDescriptionTextView: TextView
    private lateinit var createEventButton: Button

    /**
     * Builds the list and empty-state views, picks the business or personal empty-state texts from
     * the account type, and starts fetchGoingToEvents each time the view is created.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {

        val chatsFragmentView = inflater.inflate(R.layout.fragment_chats, container, false)
        chatsRecyclerView = chatsFragmentView.findViewById(R.id.recyclerView_ChatsFragment)
        chatsRecyclerView?.setHasFixedSize(false)

        // The context cast requires the fragment to be hosted by a FragmentActivity.
        layoutManager = LinearLayoutManager(context as FragmentActivity, RecyclerView.VERTICAL, false)
        chatsRecyclerView?.layoutManager = layoutManager

        // A new list is created for each view, and the ArrayList cast below works because
        // mutableListOf creates an ArrayList on the JVM.
        eventChats = mutableListOf()
        val chatsAdapter = ChatsAdapter(
            context as FragmentActivity,
            eventChats as ArrayList<Event>
        )
        this.chatsAdapter = chatsAdapter
        chatsAdapter.useChatsAdapterInterface(this)
        chatsRecyclerView?.adapter = this.chatsAdapter

        noChatsLinearLayout =
            chatsFragmentView.findViewById(R.id.noChats_linearLayout_ChatsFragment)
        noChatsTitleTextView =
            chatsFragmentView.findViewById(R.id.noChatsTitle_textView_ChatsFragment)
        noChatsDescriptionTextView =
            chatsFragmentView.findViewById(R.id.noChatsDescription_textView_ChatsFragment)

        createEventButton =
            chatsFragmentView.findViewById(R.id.createEvent_button_ChatsFragment)

        if (currentUser?.accountType == AccountType.Business) {
            noChatsTitleTextView.text =
                resources.getString(R.string.no_chats_business_title)
            noChatsDescriptionTextView.text =
                resources.getString(R.string.no_chats_business_description)
        } else {
            noChatsTitleTextView.text = resources.getString(R.string.no_chats_title)
            noChatsDescriptionTextView.text =
                resources.getString(R.string.no_chats_description)
        }

        createEventButton.setOnClickListener {
            val intent = Intent(context, CreateEventActivity::class.java)
            // Opens event creation for a result under RequestCodeCreateEventActivity, with a
            // slide-up transition.
            startActivityForResult(intent, RequestCodeCreateEventActivity)
            (context as FragmentActivity).overridePendingTransition(R.anim.slide_from_bottom, R.anim.none)

        }

        // Fetch the events the user is going to
        fetchGoingToEvents()

        return chatsFragmentView
    }

    private fun addNewEventChat(newEvent: Event) {

        val eventID = newEvent.eventID
        val databaseReference = FirebaseDatabase.getInstance().reference
        val query = databaseReference.child("messages").child(eventID)

        updateNewEventChatList(newEvent)
        observeNewMessages(newEvent, query)
    }

    /**
     * Rebuilds goingToEvents24HoursAfterEnd from scratch using the union of going, hosted and
     * staff event IDs. Each event is taken from the global events when already loaded and
     * otherwise fetched concurrently through GoingToEventFetcher. After all fetches have been
     * awaited, the flag is set and messages are requested; the returned Job lets callers wait for
     * or cancel the load.
     */
    fun fetchGoingToEvents(): Job = CoroutineScope(Dispatchers.IO).launch {
        mutex.withLock {
            withContext(Dispatchers.Main) { goingToEvents24HoursAfterEnd.clear() }
            // Indexes a copy of the global list by eventID, and associateBy keeps the last event
            // for a repeated ID.
            val eventsMap = ArrayList(events).associateBy { it.eventID }

            // Directly wait for hostedEventIDs and get it
            val hostedEventIDsSet = EventsHostingManager.getHostedEventIDsAsync()

            val goingToEventIDsSet = globalGoingToEventIDs.toSet()
            val currentUserEventIDsSet = currentUserStaffEventIDs.toSet()

            // The set union removes duplicates, so an event the user both hosts and is going to is
            // processed once per run.
            val unionEventIDs =
                goingToEventIDsSet.union(hostedEventIDsSet).union(currentUserEventIDsSet)
            val eventIDs = unionEventIDs.toList()

            val deferredEvents = mutableListOf<Deferred<Event?>>()

            for (eventID in eventIDs) {
                val event = eventsMap[eventID]
                if (event != null) {

                    withContext(Dispatchers.Main) { processEvent(event) }
                } else {
                    // Fetches start at once in parallel and are awaited below in ID order, so
                    // processing follows the order of eventIDs, not the order in which fetches
                    // complete.
                    val deferred = async {
                        GoingToEventFetcher(this@ChatsFragment, eventID).fetch()
                    }
                    deferredEvents.add(deferred)
                }
            }

            // Wait for all fetch operations to complete
            for (deferredEvent in deferredEvents) {
                try {
                    val event = deferredEvent.await()
                    if (event != null) {
                        withContext(Dispatchers.Main) { processEvent(event) }
                    }
                } catch (e: Exception) {
                    // Skip events that failed to load
                }
            }

            // Set before fetchMessages, and from this point on updateChatsAdapter performs
            // reconciliation.
            hasLoadedGoingEventsFirstTime = true

            withContext(Dispatchers.Main) { fetchMessages() }
        }
    }

    suspend fun fetchEventFromDatabase(eventId: String): Event? {
        return withContext(Dispatchers.IO) {
            EventDetailsFetcher(eventId).fetch()
        }
    }

    /**
     * Keeps an event only if its end date plus 24 hours is still in the future, so an event that
     * ended 30 hours ago is dropped. A null event is ignored.
     */
    fun processEvent(event: Event?) {
        println("process event ${event?.eventName}")
        if (event != null && event.endDate.addHours(24) > Date()) {
            goingToEvents24HoursAfterEnd.add(event)
            onEventsChanged()
        }
    }

    /**
     * Clears the chat rows before re-requesting messages for each kept event, so rows from an
     * earlier run do not linger.
     */
    private fun fetchMessages() {
        eventChats.clear()
        for (event in goingToEvents24HoursAfterEnd) {
            getEventMessages(event)
        }
    }

    /**
     * Posts the refresh through lifecycleScope on Main, so it can be called from any thread.
     * Inside this class it takes precedence over the extension of the same name.
     */
    private fun notifyDataSetChangedChatsFragment() {
        lifecycleScope.launch {
            withContext(Dispatchers.Main) {
                chatsAdapter?.notifyDataSetChanged()
            }
        }
    }


    private fun setUpCurrentUser() {
        Log.d(chatsFragmentTag, "setUpCurrentUser...")
    }

    override fun onStop() {
        super.onStop()
        Log.d(chatsFragmentTag, "onStop")
    }

    override fun onPause() {
        super.onPause()
        Log.d(chatsFragmentTag, "onPause")
    }

    /**
     * Detaches every live message listener so that none outlives the fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d(chatsFragmentTag, "onDestroy")
        for ((reference, listener) in observers) {
            reference.removeEventListener(listener)
        }
        observers.clear()
    }

    private fun getLatestEventMessage(
        event: Event, resultCallback: (ChatMessage?) -> Unit
    ) {
        val id = event.ID
        val databaseReference = FirebaseDatabase.getInstance().reference
        val query: Query =
            databaseReference.child("messages").child(id).orderByChild("timestamp").limitToLast(1)

        query.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.exists()) {
                    for (messageSnapshot in dataSnapshot.children) {
                        val messageMap = messageSnapshot.value as HashMap<String, Any>
                        val messageID = dataSnapshot.key.toString()
                        val timestamp = stringToLong(messageMap["timestamp"].toString())
                        val userID = messageMap["fromUserId"].toString()

                        if (timestamp != null) {
                            lifecycleScope.launch {
                                getLatestEventMessageOnDataChange(
                                    messageID,
                                    event,
                                    messageMap,
                                    timestamp,
                                    resultCallback,
                                    userID
                                )
                            }
                        }
                    }
                } else {
                    resultCallback(null)
                }
            }

            override fun onCancelled(error: DatabaseError) {
            }
        })
    }

    /**
     * Drops every row with the deleted ID and refreshes the adapter directly, so it has to be
     * called on the main thread.
     */
    override fun onEventDeleted(eventId: String) {
        val predicate = ChatsFragmentOnEventDeleted(eventId)
        eventChats.removeAll(predicate)
        chatsAdapter?.notifyDataSetChanged()
    }

    /**
     * Replaces the row with the same ID if present, and the adapter is refreshed in either case.
     */
    override fun onEventUpdated(event: Event) {
        val index = eventChats.indexOfFirst { it.eventID == event.eventID }
        if (index != -1) {
            eventChats[index] = event
            notifyDataSetChangedChatsFragment()
        } else {
            notifyDataSetChangedChatsFragment()
        }
    }

    /**
     * Opens the event detail screen for a row, with its chat and going controls hidden. The global
     * isChatCellClicked guard ignores repeated taps until it is reset, and the screen is added
     * over R.id.container with a back-stack entry, so back pops it while this fragment stays
     * underneath.
     */
    override fun handleSelectRow(event: Event) {
        if (!isChatCellClicked) {
            isChatCellClicked = true

            val showEvent = EventFragment.newInstance(event, true, ActivityFragmentType.ChatLogFragment).apply {
                setShowChat(false)
                setShowGoing(false)
                useInterface(this@ChatsFragment)
            }

            val navView: BottomNavigationView = (context as MainActivity).findViewById(R.id.nav_view)
            // The bottom navigation is hidden for the pushed screen, and this method does not show
            // it again.
            navView.visibility = View.GONE

            val fragmentManager = (context as MainActivity).supportFragmentManager
            val transaction = fragmentManager.beginTransaction()

            transaction.setCustomAnimations(
                R.anim.slide_in_right,  // Animation for entering fragment
                R.anim.none,         // Animation for exiting fragment
                R.anim.none,       // Animation for fragment re-entering on pop
                R.anim.slide_out_right      // Animation for fragment exiting on pop
            )

            transaction.add(R.id.container, showEvent)
            transaction.addToBackStack(null)
            transaction.commit()
        }
    }

    /**
     * Pushes the ticket scanner in the same way as handleSelectRow, guarded by
     * isScanTicketClicked. It returns without pushing when there is no current user.
     */
    override fun handleScanTicket(event: Event) {
        if (!isScanTicketClicked) {
            isScanTicketClicked = true
            val user = currentUser ?: return
            val scanTicketFragment = ScanTicketFragment.newInstance(user, event, true)
            val navView: BottomNavigationView =
                (context as FragmentActivity).findViewById(R.id.nav_view)
            navView.visibility = View.GONE

            val transaction = (context as FragmentActivity).supportFragmentManager.beginTransaction()
            transaction.setCustomAnimations(
                R.anim.slide_in_right,  // Animation for entering fragment
                R.anim.none,         // Animation for exiting fragment
                R.anim.none,       // Animation for fragment re-entering on pop
                R.anim.slide_out_right      // Animation for fragment exiting on pop
            )
            transaction.add(R.id.container, scanTicketFragment)
            transaction.addToBackStack(null)
            transaction.commit()
        }
    }

    /**
     * Pushes the ticket screen under the isTicketClicked guard and also requires a current user.
     */
    override fun handleShowTicket(event: Event) {
        if (!isTicketClicked) {
            isTicketClicked = true
            val user = currentUser ?: return
            val ticketFragment = TicketFragment.newInstance(user, event, true)
            val navView: BottomNavigationView =
                (context as FragmentActivity).findViewById(R.id.nav_view)
            navView.visibility = View.GONE

            val transaction = (context as FragmentActivity).supportFragmentManager.beginTransaction()
            transaction.setCustomAnimations(
                R.anim.slide_in_right,  // Animation for entering fragment
                R.anim.none,         // Animation for exiting fragment
                R.anim.none,       // Animation for fragment re-entering on pop
                R.anim.slide_out_right      // Animation for fragment exiting on pop
            )

            transaction.add(R.id.container, ticketFragment)
            transaction.addToBackStack(null)
            transaction.commit()
        }
    }

    /**
     * Pushes the chat log for the event under the isChatFromCellClicked guard; unlike the ticket
     * screens, it needs no current user.
     */
    override fun handleShowChat(event: Event) {
        if (!isChatFromCellClicked) {
            isChatFromCellClicked = true
            val chatLogFragment = ChatLogFragment.newInstance(event, true)
            val navView: BottomNavigationView =
                (context as FragmentActivity).findViewById(R.id.nav_view)
            navView.visibility = View.GONE
            val transaction = (context as FragmentActivity).supportFragmentManager.beginTransaction()

            transaction.setCustomAnimations(
                R.anim.slide_in_right,  // Animation for entering fragment
                R.anim.none,         // Animation for exiting fragment
                R.anim.none,       // Animation for fragment re-entering on pop
                R.anim.slide_out_right      // Animation for fragment exiting on pop
            )

            transaction.add(R.id.container, chatLogFragment)
            transaction.addToBackStack(null)
            transaction.commit()
        }
    }

    /**
     * Pushes payment verification under the isVerifyPaymentClicked guard and requires a current
     * user.
     */
    override fun handleShowVerifyPayment(event: Event) {
        if (!isVerifyPaymentClicked) {
            isVerifyPaymentClicked = true
            val user = currentUser ?: return
            val verifyPaymentFragment = VerifyPaymentFragment.newInstance(user, event, true)
            val navView: BottomNavigationView =
                (context as FragmentActivity).findViewById(R.id.nav_view)
            navView.visibility = View.GONE

            val transaction = (context as FragmentActivity).supportFragmentManager.beginTransaction()
            transaction.setCustomAnimations(
                R.anim.slide_in_right,  // Animation for entering fragment
                R.anim.none,         // Animation for exiting fragment
                R.anim.none,       // Animation for fragment re-entering on pop
                R.anim.slide_out_right      // Animation for fragment exiting on pop
            )

            transaction.add(R.id.container, verifyPaymentFragment)
            transaction.addToBackStack(null)
            transaction.commit()
        }
    }
}
