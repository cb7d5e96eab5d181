/*
 * Shows one event's chat thread and lets the user post to it. The Event arrives serialized in the
 * arguments. onCreate reads the chat-settings node to decide which bottom panel appears. In chats
 * mode it is then fed by "NewMessageReceived" local broadcasts; in the other mode it reads
 * messages/<eventID> once and then attaches a child listener for later messages. The messages list
 * is the same list handed to EventChatAdapter, so every path mutates it in place and then calls
 * notifyDataSetChanged. Sending writes a new child under messages/<event.ID> and does not touch
 * the list. onDestroy detaches the listener and unregisters the receiver.
 */
package app.lorronex.bethere.fragments.chats

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcher
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.lorronex.bethere.AccountType
import app.lorronex.bethere.R
import app.lorronex.bethere.currentUser
import app.lorronex.bethere.currentUserFriends
import app.lorronex.bethere.globalGoingToEventIDs
import app.lorronex.bethere.adapters.EventChatAdapter
import app.lorronex.bethere.fragments.fullevent.EventFragmentInterface
import app.lorronex.bethere.model.ChatMessage
import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.Database
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Top-level flag shared with other screens; both back paths in this fragment reset it to false,
 * and nothing here sets it to true.
 */
var isChatLogClicked: Boolean = false

class ChatLogFragment : Fragment(), EventFragmentInterface {

    /**
     * Optional listener, told about the current event when the on-screen back button is pressed.
     */
    var onEventUpdatedListener: OnEventUpdatedListener? = null

    fun useUpdateEventInterface(updateInterface: OnEventUpdatedListener) {
        onEventUpdatedListener = updateInterface
    }
    /**
     * Must be set through useInterface before onEventDeleted runs, or that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var chatLogFragmentInterface: ChatLogFragmentInterface

    fun useInterface(adapterInterface: ChatLogFragmentInterface) {
        chatLogFragmentInterface = adapterInterface
    }

    private val chatLogFragmentTag = "ChatLogFragmentTag"
    lateinit var event: Event
    /**
     * The participants flag from chat-settings. It stays false until the fetch returns, and also
     * when the value is missing or not a Boolean.
     */
    var canSendMessages = false
    /**
     * Chooses broadcast-fed mode (true) or direct database mode (false). It is true by default, as
     * is the newInstance parameter.
     */
    var didOpenFromChats = true

    // Views UI items
    private lateinit var eventNameTextView: TextView
    private lateinit var backButton: Button
    private lateinit var sendButton: TextView
    private lateinit var chatInput: EditText
    private lateinit var chatInfoImageView: ImageView
    private lateinit var inputAllowedLinearLayout: LinearLayout
    private lateinit var onlyBusinessLinearLayout: LinearLayout
    private lateinit var onlyBusinessTextView: TextView
    /**
     * Nullable so that reloadChat and scrollToLastMessage can be called safely before the view
     * exists or after it is gone.
     */
    private var messagesRecyclerView: RecyclerView? = null
    private var layoutManager: LinearLayoutManager? = null
    private var eventChatAdapter: EventChatAdapter? = null

    // Values
    internal var messages: ArrayList<ChatMessage> = ArrayList()
    /**
     * Kept so onDestroy can remove exactly the child listener that observeNewMessages attached.
     */
    private var newMessagesQuery: DatabaseReference? = null
    private var newMessagesListener: ChildEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(chatLogFragmentTag, "onCreate...")

        arguments?.let {
            // On API 33 and up, the typed getSerializable is used; older versions fall back to a
            // cast. Either way, a missing event throws here. Without arguments, event stays
            // uninitialized and the next read of event throws.
            event = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getSerializable("event", Event::class.java)!!
            } else {
                it.getSerializable("event") as Event
            }
            didOpenFromChats = it.getBoolean("didOpenFromChats")
        }

        // Starts each creation with a new empty list, before onCreateView hands this list to the
        // adapter.
        messages = arrayListOf()

        // Asynchronous; the bottom panel is only updated later, when the result arrives and the
        // fragment is still added.
        fetchCurrentChatSettings(event.ID)

        if (didOpenFromChats) {
            val localBroadcastManager = LocalBroadcastManager.getInstance(context as FragmentActivity)
            localBroadcastManager.registerReceiver(newMessageReceiver, IntentFilter("NewMessageReceived"))
        } else {
            getEventMessages(event)
        }


        // In chats mode, the thread is seeded from the messages carried inside the serialized
        // event.
        if (didOpenFromChats) {
            //got messages from event
            if (messages.isEmpty()) {
                messages.addAll(event.messages)
                // The recycler view does not exist yet during onCreate, so these calls do nothing
                // now; the seeded list is shown once onCreateView builds the adapter on the same
                // list.
                activity?.runOnUiThread {
                    messagesRecyclerView?.adapter?.notifyDataSetChanged()
                    scrollToLastMessage()
                }
            } else {
                val latestMessage = event.latestMessage
                if (latestMessage != null) {
                    if (!messages.contains(latestMessage)) {
                        messages.add(latestMessage)

                        activity?.runOnUiThread {
                            messagesRecyclerView?.adapter?.notifyDataSetChanged()
                            scrollToLastMessage()
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads chat-settings/<eventID>/participantsSettings/canSendMessages once. Each level is cast
     * with as?, so any missing or wrongly typed level ends as false. Errors are only logged, which
     * leaves the flag false.
     */
    fun fetchCurrentChatSettings(eventID: String) {
        println("fetchCurrentChatSettings...")

        // Fetch event from database
        val databaseRef = FirebaseDatabase.getInstance().getReference("chat-settings").child(eventID)
        databaseRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Parse the settings from snapshot
                val settings = snapshot.value as? Map<String, Any>
                val participants = settings?.get("participantsSettings") as? Map<String, Any>
                val canSendMessages = participants?.get("canSendMessages") as? Boolean
                // The field is updated before the isAdded check, so the value is kept even if the
                // fragment has been detached by the time the result arrives.
                this@ChatLogFragment.canSendMessages = canSendMessages ?: false

                if (!isAdded) return
                setupBottomView()
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Log.e("fetchSettings", "Error fetching chat settings", databaseError.toException())
            }
        })
    }

    /**
     * Picks one of three bottom states. A co-host always gets the input. A non-host gets the "Only
     * <first co-host> …" banner when canSendMessages is false. A non-host gets the no-access
     * banner when canSendMessages is true but the event is not in globalGoingToEventIDs. Otherwise
     * the input is shown. For example, a non-host with canSendMessages true who is not going has
     * shouldAllow false, which fails the first test and passes the second.
     */
    private fun setupBottomView() {
        val isCurrentUserHost = event.coHosts.any { it.uid == currentUser?.uid }
        val shouldAllow: Boolean = if (isCurrentUserHost) {
            true
        } else {
            if (this.canSendMessages && globalGoingToEventIDs.contains(event.ID)) {
                true
            } else {
                false
            }
        }

        if (!isCurrentUserHost && !this.canSendMessages) {
            onlyBusinessLinearLayout.visibility = View.VISIBLE
            inputAllowedLinearLayout.visibility = View.GONE

            val onlyText = getString(R.string.Only)
            val businessAccountSendMessages = getString(R.string.business_account_send_messages)
            // With no co-hosts, the banner keeps whatever text the layout already has.
            if (event.coHosts.isNotEmpty()) {
                val firstHost = event.coHosts.first()
                val fullString = "$onlyText ${firstHost.username} $businessAccountSendMessages"
                onlyBusinessTextView.text = fullString
            }
        } else if (!shouldAllow && !globalGoingToEventIDs.contains(event.ID)) {
            onlyBusinessLinearLayout.visibility = View.VISIBLE
            inputAllowedLinearLayout.visibility = View.GONE
            onlyBusinessTextView.text = getString(R.string.no_access_until_going)
        } else {
            onlyBusinessLinearLayout.visibility = View.GONE
            inputAllowedLinearLayout.visibility = View.VISIBLE
        }

        println("isCurrentUserHost is $isCurrentUserHost")
        // The chat settings icon is shown only to co-hosts.
        chatInfoImageView.visibility = if (isCurrentUserHost) View.VISIBLE else View.GONE
    }

    /**
     * Loads every existing message once, then switches to live updates. Each child map is
     * converted by processMessage in its own coroutine on lifecycleScope, so the work is cancelled
     * with the fragment. The list is sorted and redrawn only after all conversions finish.
     */
    private fun getEventMessages(
        event: Event
    ) {
        val eventID = event.eventID
        val query = FirebaseDatabase.getInstance().getReference("messages").child(eventID)

        query.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (!isAdded) return
                if (dataSnapshot.exists()) {

                    // A value that is not a map ends the load here, and no live listener is
                    // attached.
                    val postSnapshot = dataSnapshot.value as? Map<String, Any> ?: return
                    val jobs = ArrayList<Job>()

                    lifecycleScope.launch {
                        postSnapshot.forEach { (key, value) ->


                            // Check if value is indeed a Map
                            (value as? Map<String, Any>)?.let { messageSnapshot ->
                                val job = lifecycleScope.launch {
                                    val chatMessage = processMessage(messageSnapshot, event, key)
                                    chatMessage?.let {
                                        synchronized(messages) {
                                            messages.add(it)
                                        }
                                    }
                                }
                                jobs.add(job)

                            }
                        }


                        // Waiting for every conversion guarantees that all known message IDs are
                        // in the list before the live listener replays the existing children.
                        jobs.joinAll()

                        // Sort messages if necessary
                        if (messages.size > 1) {
                            // Sorting ascending by timestamp is required because
                            // observeNewMessages inserts with a binary search that assumes this
                            // order.
                            messages.sortBy { it.timestamp }
                        }

                        // Update the UI after all coroutines have completed
                        activity?.runOnUiThread {
                            reloadChat()
                        }

                        // Now observe new messages after all coroutines are done
                        observeNewMessages(event, query)
                    }
                } else {
                    // send first message pointing user to more information
                    event.messages = arrayListOf(createSystemMessage(event))
                    messages.addAll(event.messages)
                    event.latestMessage = createSystemMessage(event)
                    reloadChat()

                    observeNewMessages(event, query)
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
    }

    /**
     * Firebase first calls onChildAdded for every child that already exists, then for each new
     * one. Replayed children whose ID is already in the list are skipped by doesMessageExist.
     * Children that processMessage dropped earlier are not in the list, so they are converted
     * again here.
     */
    internal fun observeNewMessages(event: Event, query: DatabaseReference) {
        newMessagesQuery = query
        newMessagesListener = query.addChildEventListener(object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, prevChildKey: String?) {
                val messageSnapshot = dataSnapshot.value as? Map<String, Any> ?: return
                val messageID = dataSnapshot.key ?: return
                if (doesMessageExist(messageID, event)) {
                    return
                }

                // Launch a coroutine for the processing task
                lifecycleScope.launch {
                    val deferredEvent = processMessage(messageSnapshot, event, dataSnapshot.key ?: "")
                    if (deferredEvent != null) {
                        // Find correct index to insert the message
                        val index = messages.binarySearchBy(deferredEvent.timestamp) { it.timestamp }
                        val insertAt = if (index < 0) -index - 1 else index

                        messages.add(insertAt, deferredEvent)

                        // Update the UI on the main thread
                        activity?.runOnUiThread {
                            reloadChat()
                        }
                    }

                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, prevChildKey: String?) {
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, prevChildKey: String?) {
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
    }

    /**
     * Scans a copy of the list so the check never iterates the list that coroutines are adding to.
     */
    private fun doesMessageExist(messageID: String, event: Event): Boolean {
        val snapshotList = ArrayList(messages)
        return snapshotList.any { it.messageID == messageID }
    }

    /**
     * Returns null, and the message is skipped, when fromUserId, timestamp or text is missing or
     * has the wrong type. The sender is taken from currentUserFriends when possible; otherwise it
     * is fetched with Database.fetchUserWithUid. A failed fetch or an unknown user also gives
     * null. The timestamp is read as any Number and converted to Long.
     */
    suspend fun processMessage(messageSnapshot: Map<String, Any>, event: Event, messageKey: String): ChatMessage? {
        val fromUserId = messageSnapshot["fromUserId"] as? String
        val timestamp = messageSnapshot["timestamp"] as? Number
        val text = messageSnapshot["text"] as? String

        if (fromUserId == null || timestamp == null || text == null) {
            return null
        }

        // Check if the user exists in the current friends list
        val matchingFriend = currentUserFriends.firstOrNull { it.uid == fromUserId }

        if (matchingFriend != null) {
            return ChatMessage(messageKey, event, text, matchingFriend, event, timestamp.toLong())
        } else {
            // If the user isn't a friend, query for the user's profile
            try {
                val fromUser = Database.fetchUserWithUid(fromUserId)
                if (fromUser != null) {
                    return ChatMessage(messageKey, event, text, fromUser, event, timestamp.toLong())
                }
            } catch (e: Exception) {
            }
        }
        return null
    }

    /**
     * Builds the welcome line as the first co-host's username in lowercase, followed by a string
     * resource. With no co-hosts, the text starts with a space. The message has the fixed ID and
     * sender "bthr" and carries the event's creation timestamp.
     */
    fun createSystemMessage(event: Event): ChatMessage {
        val hostName = event.coHosts.firstOrNull()?.username ?: ""
        val messageText = "${hostName.lowercase(Locale.getDefault())} ${getString(R.string.first_system_message)}"
        // sent on behalf of the app's system user
        val infoUser = User(
            userSnapshotValue = mapOf(
                "username" to "bthr",
                "uid" to "bthr",
                "accountType" to AccountType.Person
            )
        )
        return ChatMessage("bthr", event, messageText, infoUser, event, event.creationTimestamp)
    }

    /**
     * Does nothing when the view has not been created.
     */
    internal fun reloadChat() {
        if (messagesRecyclerView != null) {
            messagesRecyclerView?.adapter?.notifyDataSetChanged()
            scrollToLastMessage()
        }

    }

    /**
     * Ignores intents whose "event" extra is missing or is not an Event.
     */
    private val newMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                val sentEvent = it.getSerializableExtra("event") as? Event
                sentEvent?.let { event ->
                    newMessageReceived(event)
                }
            }
        }
    }

    /**
     * Only broadcasts for this fragment's eventID are used. An empty list takes all of the event's
     * messages. Otherwise only latestMessage is appended to the end, unsorted, unless ChatMessage
     * equality finds it already present.
     */
    private fun newMessageReceived(event: Event) {
        if (event.eventID == this.event.eventID) {
            if (messages.isEmpty()) {
                messages.addAll(event.messages)
                messagesRecyclerView?.adapter?.notifyDataSetChanged()
                scrollToLastMessage()
            } else {
                val latestMessage = event.latestMessage
                if (latestMessage != null) {
                    if (!messages.contains(latestMessage)) {
                        messages.add(latestMessage)
                        // Update your UI for the new message
                        messagesRecyclerView?.adapter?.notifyDataSetChanged()
                        scrollToLastMessage()
                    }
                }
            }
        }
    }


    /**
     * The target index is taken now, and the scroll itself is posted to the UI thread.
     */
    private fun scrollToLastMessage() {
        if (messages.isNotEmpty()) {
            val position = messages.size - 1

            activity?.runOnUiThread {
                messagesRecyclerView?.scrollToPosition(position)
            }
        }
    }

    private fun setupViews(view: View) {
        messagesRecyclerView = view.findViewById(R.id.recyclerView_ChatLogFragment)
        messagesRecyclerView?.setHasFixedSize(false)

        // Background target for the messages list; it is not attached to any image load
        messagesRecyclerView?.let {
            object : Target {
                override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                    messagesRecyclerView!!.background = BitmapDrawable(resources, bitmap)
                }

                override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
                    messagesRecyclerView!!.setBackgroundResource(R.drawable.rounded_gray)
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                    messagesRecyclerView!!.setBackgroundResource(R.drawable.rounded_gray)
                }
            }
        }

        eventNameTextView = view.findViewById(R.id.eventName_textView_ChatLogFragment)

        chatInfoImageView = view.findViewById(R.id.chatInfo_imageView_ChatLogFragment)
        eventNameTextView.text = event.eventName

        backButton = view.findViewById(R.id.back_button_ChatLogFragment)
        chatInput = view.findViewById(R.id.input_editText_ChatLogFragment)
        sendButton = view.findViewById(R.id.send_button_TextView_ChatLogFragment)
        inputAllowedLinearLayout = view.findViewById(R.id.inputAllowed_linearLayout_ChatLogFragment)
        onlyBusinessLinearLayout = view.findViewById(R.id.onlyBusiness_linearLayout_ChatLogFragment)
        onlyBusinessTextView = view.findViewById(R.id.onlyBusiness_textView_ChatLogFragment)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_chat_log, container, false)

        setupViews(view)
        setupListeners()

        // A vertical, non-reversed layout, so the last index in messages is the bottom row that
        // scrollToLastMessage targets.
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        messagesRecyclerView?.layoutManager = layoutManager

        // Throws if no user is signed in. The adapter receives the same messages list that every
        // update path mutates.
        eventChatAdapter = EventChatAdapter(requireContext(), messages, currentUser!!.uid)
        messagesRecyclerView?.adapter = eventChatAdapter

        // handle back presses manually: pop the back stack or let the activity handle it
        val onBackPressedDispatcher: OnBackPressedDispatcher = requireActivity().onBackPressedDispatcher
        // Tied to viewLifecycleOwner, so the callback goes away with the view. When the back stack
        // is empty, it disables itself before calling onBackPressed again, so the activity's
        // default handling runs instead of coming back into this callback.
        onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback( /* enabled by default */ true) {
            override fun handleOnBackPressed() {
                val fragmentManager = parentFragmentManager
                if (fragmentManager.backStackEntryCount > 0) {
                    fragmentManager.popBackStack()
                } else {
                    isEnabled = false
                    this@ChatLogFragment.requireActivity().onBackPressed()
                }
                isChatFromCellClicked = false
                isChatLogClicked = false
            }
        })

        return view
    }

    private fun setupListeners() {
        chatInfoImageView.setOnClickListener {
            openChatSettings()
        }

        sendButton.setOnClickListener {
            performSendMessage()
        }

        // The listener is notified with the current event before the keyboard is hidden and the
        // screen is popped. The activity is finished when its back stack is empty.
        backButton.setOnClickListener {
            onEventUpdatedListener?.onEventUpdated(event)

            val activity = context as FragmentActivity
            hideKeyboardFrom(activity, this.chatInput)
            val fragmentManager = activity.supportFragmentManager

            if (fragmentManager.backStackEntryCount > 0) {
                fragmentManager.popBackStack()
            } else {
                activity.finish()
            }

            isChatFromCellClicked = false
            isChatLogClicked = false
        }
    }

    /**
     * The shared isChatLogSettingsClicked flag blocks repeated taps from stacking several settings
     * screens; nothing in this fragment resets it. The settings screen is added on top of
     * R.id.container, with the nav bar hidden, and is put on the back stack so back returns here.
     */
    private fun openChatSettings() {
        if (!isChatLogSettingsClicked) {
            isChatLogSettingsClicked = true

            val chatLogSettingsFragment = ChatLogSettingsFragment.newInstance(event, false)
            val activity = this.context as FragmentActivity
            val navBar = activity.findViewById<View>(R.id.nav_view) as BottomNavigationView
            navBar.visibility = View.GONE

            // Create a FragmentTransaction
            val transaction = activity.supportFragmentManager.beginTransaction()
            // Define the custom animations
            transaction.setCustomAnimations(
                R.anim.slide_in_right, // Animation for the fragment entering
                R.anim.none,  // Animation for the current fragment on top of (exiting)
                R.anim.none,  // Animation for the current fragment on the bottom of (entering)
                R.anim.slide_out_right  // Animation for the fragment exiting
            )
            transaction.add(R.id.container, chatLogSettingsFragment)
            transaction.addToBackStack(null)
            transaction.commit()
        }
    }

    fun hideKeyboardFrom(context: Context, view: View) {
        val imm: InputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Restores the nav bar from the shouldShowBottomBar argument; a missing argument hides it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val shouldShowBottomBar = arguments?.getBoolean("shouldShowBottomBar") ?: false
        requireActivity().findViewById<BottomNavigationView>(R.id.nav_view).visibility = if (shouldShowBottomBar == false) View.GONE else View.VISIBLE
    }

    override fun onPause() {
        super.onPause()
        Log.d(chatLogFragmentTag, "on: inside onPause")
    }

    /**
     * The send button is disabled while the write is pending, which blocks double sends. It is
     * re-enabled on empty input, on success and on failure. The map uses the same fromUserId, text
     * and timestamp keys that processMessage reads. push() creates a new unique child key.
     */
    private fun performSendMessage() {
        sendButton.isEnabled = false

        // Get the text from chatInput, return if it's empty
        val text = chatInput.text.toString()
        if (text.isEmpty()) {
            sendButton.isEnabled = true
            return
        }

        // Current timestamp
        val timestamp = System.currentTimeMillis()

        val fromUserId = currentUser!!.uid
        val toEventId = event.ID

        val chatMessage = hashMapOf<String, Any>(
            "fromUserId" to fromUserId,
            "text" to text,
            "timestamp" to timestamp,
            "toEventId" to toEventId
        )

        val db = FirebaseDatabase.getInstance()

        // Reference to the node where messages are stored
        val messagesRef = db.reference.child("messages")

        // Push a new node under the toEventId node
        val newMessageRef = messagesRef.child(toEventId).push()

        // Save the chat message in the new node
        newMessageRef.setValue(chatMessage)
            .addOnSuccessListener {
                // Object saved successfully
                Log.d("ChatLogActivity", "Successfully saved post to 'messages'")
                // Only the input is cleared. The sent message appears in the list only when the
                // listener or a broadcast delivers it.
                chatInput.setText("")
                sendButton.isEnabled = true
            }
            .addOnFailureListener {
                // Handle unsuccessful attempt to save object
                Log.d("ChatLogActivity", "Failed to save post to 'messages'")
                sendButton.isEnabled = true
            }
    }

    override fun onEventUpdated(event: Event) {
    }

    /**
     * Pops this chat screen, or finishes the activity, and then forwards the deletion to
     * chatLogFragmentInterface, which must already be set.
     */
    override fun onEventDeleted(eventId: String) {
        // remove from EventFragment stack
        val activity = context as FragmentActivity
        val fragmentManager = activity.supportFragmentManager

        if (fragmentManager.backStackEntryCount > 0) {
            fragmentManager.popBackStack()
        } else {
            // If there are no fragments in the back stack, finish the activity
            activity.finish()
        }

        chatLogFragmentInterface.onEventDeleted(eventId)
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Removes the child listener only if observeNewMessages attached one. The receiver is
     * unregistered whichever mode was used.
     */
    override fun onDestroy() {
        super.onDestroy()
        newMessagesListener?.let { newMessagesQuery?.removeEventListener(it) }
        val localBroadcastManager = LocalBroadcastManager.getInstance(context as FragmentActivity)
        localBroadcastManager.unregisterReceiver(newMessageReceiver)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
    }

    companion object {
        /**
         * didOpenFromChats defaults to true, which selects broadcast-fed mode. shouldShowBottomBar
         * is read back in onDestroyView.
         */
        fun newInstance(event: Event, shouldShowBottomBar: Boolean, didOpenFromChats: Boolean = true): ChatLogFragment {
            val fragment = ChatLogFragment()
            val args = Bundle().apply {
                putSerializable("event", event)
                putBoolean("shouldShowBottomBar", shouldShowBottomBar)
                putBoolean("didOpenFromChats", didOpenFromChats)
            }
            fragment.arguments = args
            return fragment
        }
    }
}
