/*
 * Hosts the signed-in user's main screen: three tab containers (map, search, chats) switched by a
 * bottom navigation bar, plus deep-link and push-notification routing. onCreate clears the shared
 * top-level lists, registers LiveData observers on the per-user managers, and then checks the
 * Firebase session; only after the user record loads does setUpViews configure those managers,
 * whose notifications the observers turn into refreshed shared lists. handleIntent runs last in
 * setUpViews, so a launch intent acts on loaded data, while later intents arrive through
 * onNewIntent. The Firebase child listeners attached here are kept in observers and detached in
 * onDestroy, and the tab counters and flags in this file are reset on pause, stop and destroy.
 */
package app.lorronex.bethere

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.lorronex.bethere.activities.createevent.CreateEventActivity
import app.lorronex.bethere.activities.createevent.RequestCodeCreateEventActivity
import app.lorronex.bethere.activities.login.LoginActivity
import app.lorronex.bethere.fragments.chats.ChatsFragment
import app.lorronex.bethere.fragments.map.MapFragment
import app.lorronex.bethere.fragments.search.SearchUsersFragment
import app.lorronex.bethere.fragments.ticket.ScanTicketFragment
import app.lorronex.bethere.fragments.ticket.TicketFragment
import app.lorronex.bethere.managers.AccessAcceptedManager
import app.lorronex.bethere.managers.AccessPendingManager
import app.lorronex.bethere.managers.EventsGoingManager
import app.lorronex.bethere.managers.EventsHostingManager
import app.lorronex.bethere.managers.EventsInvitedManager
import app.lorronex.bethere.managers.EventsStaffManager
import app.lorronex.bethere.managers.FollowersManager
import app.lorronex.bethere.managers.FollowingManager
import app.lorronex.bethere.managers.PaymentAcceptedManager
import app.lorronex.bethere.managers.PaymentPendingManager
import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.MercadoPagoUser
import app.lorronex.bethere.model.User
import app.lorronex.bethere.model.UserNotification
import app.lorronex.bethere.utils.Database
import app.lorronex.bethere.utils.checkIfUserWantsToExitApp
import app.lorronex.bethere.utils.doubleBackToExitPressedOnce

import com.facebook.login.LoginManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.mercadolibre.android.device.sdk.DeviceSDK

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

class MainActivity : AppCompatActivity() {

    /**
     * Exactly one of these three containers is visible at a time; each moveTo*Tab method sets the
     * chosen one VISIBLE and the other two GONE before it touches fragments.
     */
    lateinit var mapFragmentFrameLayout: FrameLayout
    lateinit var searchFragmentFrameLayout: FrameLayout
    lateinit var chatsFragmentFrameLayout: FrameLayout

    /**
     * Assigned in onCreate before anything reads it; openEventQRCode hides it while a ticket
     * screen covers the tabs.
     */
    private lateinit var navView: BottomNavigationView
    private val mainActivityTag = "MainActivityTag"
    /**
     * These flags are recomputed from currentTabTag inside each moveTo*Tab call and reset by
     * resetTabCounter, so their stored value carries no meaning between taps.
     */
    private var tapOnMapTab = false
    private var tapOnSearchTab = false
    private var tapOnChatsTab = false
    /**
     * Assigned only inside fetchMercadoPagoAccountDetails, so reading it before setUpViews has run
     * would throw UninitializedPropertyAccessException.
     */
    private lateinit var functions: FirebaseFunctions

    /**
     * Set by addBaseFragment when a tab's base fragment is first created and null until then; the
     * observers use mapFragment with ?. so a map refresh is skipped while the map tab has never
     * been opened.
     */
    var mapFragment: MapFragment? = null
    var searchFragment: SearchUsersFragment? = null
    var chatsFragment: ChatsFragment? = null

    /**
     * Returning true makes the bar show the tapped item as selected; the create-event item falls
     * through to false, so the bar keeps the previous tab highlighted while CreateEventActivity
     * opens.
     */
    private val onNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_map -> {
                moveToMapTab()
                // currentTabTag is updated only after moveToMapTab has run, because that method
                // compares the old value with "MAPTAG" to tell a re-tap of the same tab from a
                // switch.
                currentTabTag = "MAPTAG"
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_search_friends -> {
                moveToSearchTab()
                currentTabTag = "SEARCHTAG"
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_create_event -> {
                openCreateEvent()
            }
            R.id.navigation_chats -> {
                moveToChatsTab()
                currentTabTag = "CHATSTAG"
                return@OnNavigationItemSelectedListener true
            }
        }
        return@OnNavigationItemSelectedListener false
    }

    /**
     * The extra under "currentUserBundle" is an empty Bundle. The request code lets
     * onActivityResult recognise the result, and processOAuthResponse calls this method again to
     * resume event creation after the OAuth redirect.
     */
    private fun openCreateEvent() {
        val intent = Intent(this, CreateEventActivity::class.java)
        val bundle = Bundle()
        intent.putExtra("currentUserBundle", bundle)
        startActivityForResult(intent, RequestCodeCreateEventActivity)
    }

    // ScanTicketFragment asks for the camera through the activity (request code 123).
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only fragments attached directly to supportFragmentManager are reached here; a
        // ScanTicketFragment nested inside another fragment's child manager would not receive the
        // result.
        supportFragmentManager.fragments.filterIsInstance<ScanTicketFragment>().forEach {
            it.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodeCreateEventActivity) {
        } else if (resultCode == Activity.RESULT_OK && requestCode == RequestCodeCreateEventActivity && events.size > 0) {
            val newEvent = events.last()
            mapFragmentNewEventNotification.postValue(newEvent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // removeAllData runs before super.onCreate so that shared lists left by an earlier
        // activity instance are emptied before any observer or fragment can read them.
        removeAllData()
        println("BTHR_SYSTEMOUT: MainActivityTag: onCreate")
        setTheme(R.style.AppTheme) // Rescata el tema principal
        // setTheme must come before super.onCreate and setContentView; applied later, the layout
        // would already be inflated with the launch theme.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        navView = findViewById(R.id.nav_view)
        navView.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)
        // Back closes the screen opened inside the tab; at the tab's root the first Back warns and the second exits.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (supportFragmentManager.backStackEntryCount == 0) return checkIfUserWantsToExitApp(this@MainActivity)
                supportFragmentManager.popBackStack()
                // Popping a pushed screen clears the double-back flag, so the next Back at the tab
                // root starts the two-press exit sequence from the beginning.
                doubleBackToExitPressedOnce = false
            }
        })
        // The bar stays hidden until setUpViews shows it, which happens only after the user record
        // has loaded.
        findViewById<BottomNavigationView>(R.id.nav_view).visibility = View.GONE
        doubleBackToExitPressedOnce = false
        mapFragmentFrameLayout = findViewById(R.id.mapfragment_container_MainActivity)
        searchFragmentFrameLayout = findViewById(R.id.searchfragment_container_MainActivity)
        chatsFragmentFrameLayout = findViewById(R.id.chatsfragment_container_MainActivity)
        // Observers are registered before verifyUserIsLoggedIn, so they are in place before
        // setUpViews configures the managers that post the initial-load notifications; each
        // observation is tied to this activity's lifecycle and stops when it is destroyed.
        setupObservers()
        verifyUserIsLoggedIn()
    }

    private fun setupObservers() {
        // Each call registers its observers on one manager; the order between managers does not
        // matter, because every handler acts only on its own notification.
        setupFollowersObservers()
        setupFollowingObservers()
        setupEventsHostingObservers()
        setupEventsGoingObservers()
        setupEventsInvitedObservers()
        setupEventsStaffObservers()
        setupPaymentPendingObservers()
        setupPaymentAcceptedObservers()
        setupAccessPendingObservers()
        setupAccessAcceptedObservers()
    }

    private fun setupFollowingObservers() {
        val activity = this
        // The initial-load notification is ignored while no user is loaded; newFollowing and
        // removal notifications below carry no such check.
        FollowingManager.followingInitialLoadCompleteNotification.observe(activity) {
            if (currentUser == null) {
                return@observe
            }
            updateFollowingList()
        }
        FollowingManager.newFollowingNotification.observe(activity) {
            updateFollowingList()
        }
        FollowingManager.followingRemovedNotification.observe(activity) { removedUserID ->
            lifecycleScope.launch(Dispatchers.Main) {
                // The ID is dropped from the shared list before FollowingRemovalHandler runs, so
                // the handler already sees the list without the removed user.
                currentUserFollowingUserIDs.remove(removedUserID)
                FollowingRemovalHandler(activity, removedUserID).handle()
            }
        }

        // New posts added
        FollowingManager.newFollowingEventNotification.observe(activity) { newEventID ->
            lifecycleScope.launch(Dispatchers.Main) {
                try {
                    // The ID is added to currentUserFollowingAllEventIDs only after the fetch
                    // returns. A failed fetch jumps to the catch and leaves the ID absent, so a
                    // later notification for the same event tries again, while a second
                    // notification after a success returns here without refetching.
                    if (currentUserFollowingAllEventIDs.contains(newEventID)) {
                        return@launch
                    }
                    FollowingEventFetcher(newEventID, activity).fetch()
                    currentUserFollowingAllEventIDs.add(newEventID)
                } catch (e: Exception) {
                    Log.e(mainActivityTag, "Could not fetch following event $newEventID", e)
                }
            }
        }

        FollowingManager.followingEventRemovedNotification.observe(activity) { removedEventID ->
            lifecycleScope.launch(Dispatchers.Main) {
                // Remove it from your events table (everything else should be able to run independently)
                currentUserFollowingAllEventIDs.remove(removedEventID)
                currentUserFollowingNearbyEventIDs.remove(removedEventID)
                // The event is flagged isRemoved rather than deleted from events, so other holders
                // of the Event object see the flag. The map adapter refresh is skipped when the
                // map fragment has not been created.
                events.firstOrNull { it.eventID == removedEventID }?.isRemoved = true

                mapFragment?.updateMapEventsAdapter()
            }
        }
    }

    /**
     * The fully qualified call targets the package-level function of the same name; an unqualified
     * call would resolve to this member and recurse.
     */
    internal fun updateFollowingList() {
        lifecycleScope.launch(Dispatchers.Main) {
            app.lorronex.bethere.updateFollowingList()
            val followingUsersIds = FollowingManager.getFollowingUserIdsAsync()
            currentUserFollowingUserIDs = followingUsersIds.toMutableList()
            // The nearby list is cleared and rebuilt on every refresh. Followed users are queried
            // one after another, so with three followed users hosting 2, 0 and 4 public events the
            // list ends with 6 IDs, in follow order.
            currentUserFollowingNearbyEventIDs.clear()

            // Try to fetch the following events.
            currentUserFollowingUserIDs.forEach {  followingID ->
                currentUserFollowingNearbyEventIDs.addAll(Database.fetchPublicEventsHostingIds(followingID))
            }
        }
    }

    private fun setupFollowersObservers() {
        val activity = this
        // Every followers notification triggers a full reload of the follower IDs rather than
        // patching the list with the single change.
        FollowersManager.followersInitialLoadCompleteNotification.observe(activity) {
            if (currentUser == null) {
                return@observe
            }
            updateFollowersList()
        }
        FollowersManager.newFollowerNotification.observe(activity) {
            updateFollowersList()
        }
        FollowersManager.followerRemovedNotification.observe(activity) {
            updateFollowersList()
        }
    }

    private fun updateFollowersList() {
        lifecycleScope.launch(Dispatchers.Main) {
            // The qualified name calls the package-level updateFollowersList;
            // currentUserFollowerUIDs is then replaced with a new list built from the manager's
            // IDs.
            app.lorronex.bethere.updateFollowersList()
            val followers = FollowersManager.getFollowerUserIdsAsync()
            currentUserFollowerUIDs = followers.toMutableList()
        }
    }


    private fun setupEventsHostingObservers() {
        val activity = this
        EventsHostingManager.eventsHostingInitialLoadCompleteNotification.observe(activity) {
            if (currentUser == null) {
                return@observe
            }
            lifecycleScope.launch(Dispatchers.Main) {
                // The hosting IDs are replaced with clear and addAll, so the same list object is
                // kept for any code that already holds a reference to it.
                val eventIDs = Database.fetchAllEventsHostingIds(currentUser!!.uid)
                currentUserEventHostingEventIDs.clear()
                currentUserEventHostingEventIDs.addAll(eventIDs)
                HostedEventsLoader(activity).load()
            }
        }
        EventsHostingManager.newEventHostedNotification.observe(activity) {
            lifecycleScope.launch(Dispatchers.Main) {
                // The event is marked as created by the current user before NewHostedEventHandler
                // sees it, so the handler works with that flag already set.
                it.createdByCurrentUser = true
                NewHostedEventHandler(it, activity).handle()

                // Refresh hosting list
                val eventIDs = Database.fetchAllEventsHostingIds(currentUser!!.uid)
                currentUserEventHostingEventIDs.clear()
                currentUserEventHostingEventIDs.addAll(eventIDs)
            }
        }
        EventsHostingManager.eventHostedRemovedNotification.observe(activity) {
            lifecycleScope.launch(Dispatchers.Main) {
                // Refresh hosting list
                val eventIDs = Database.fetchAllEventsHostingIds(currentUser!!.uid)
                currentUserEventHostingEventIDs.clear()
                currentUserEventHostingEventIDs.addAll(eventIDs)
                RemovedEventHandler(activity, it).handle()
            }
        }
    }

    private fun setupEventsGoingObservers() {
        val activity = this
        EventsGoingManager.eventsGoingInitialLoadCompleteNotification.observe(activity) {
            if (currentUser == null) {
                return@observe
            }
            lifecycleScope.launch(Dispatchers.Main) {
                // On initial load the going IDs are refreshed, a live child listener is attached
                // to going-events/<uid>, and then the going events are loaded into the shared
                // list.
                updateGoingEventIDs()
                observeGoingEventIDs(currentUser!!.uid)
                loadGoingEvents(activity)
            }
        }
        EventsGoingManager.newEventGoingNotification.observe(activity) {
            lifecycleScope.launch(Dispatchers.Main) {
                // updateGoingEventIDs launches its own coroutine and returns at once, so the
                // contains check below reads globalGoingToEventIDs as it stands at that moment.
                updateGoingEventIDs()

                // Only create notification if user isn't already going to the event.
                if (!globalGoingToEventIDs.contains(it.eventID)) {
                    mapFragmentNewEventNotification.postValue(it)
                }
            }
        }
        EventsGoingManager.eventGoingRemovedNotification.observe(activity) {
            lifecycleScope.launch(Dispatchers.Main) {
                updateGoingEventIDs()
                // The going IDs refresh is launched first; notifyEventRemoved then receives the
                // removed payload from the manager.
                notifyEventRemoved(activity, it)
            }
        }
    }

    private fun updateGoingEventIDs() {
        lifecycleScope.launch(Dispatchers.Main) {
            // The package-level function with the same name refreshes globalGoingToEventIDs;
            // afterwards every loaded event's isGoing is recomputed from that list, so an event
            // whose ID left the list turns false.
            app.lorronex.bethere.updateGoingEventIDs()

            // Update the going state of all events
            events.forEach { it.isGoing = globalGoingToEventIDs.contains(it.eventID) }
        }
    }

    private fun setupEventsInvitedObservers() {
        val activity = this
        // Invited, staff, payment and access observers all follow one pattern: any of the three
        // notifications calls a refresh method that delegates to the package-level function of the
        // same name.
        EventsInvitedManager.eventsInvitedInitialLoadCompleteNotification.observe(activity) {
            if (currentUser == null) {
                return@observe
            }
            updateInvitedEventIDs()
        }
        EventsInvitedManager.newEventInvitedNotification.observe(activity) {
            updateInvitedEventIDs()
        }
        EventsInvitedManager.eventsInvitedRemovedNotification.observe(activity) {
            updateInvitedEventIDs()
        }
        EventsInvitedManager.newEventInvitedUserNotification.observe(activity) {
            // Each invitation notification is appended and the whole list re-sorted newest first
            // by timestamp; with zero or one entry there is nothing to sort.
            userNotifications.add(it)
            if (userNotifications.size > 1) {
                userNotifications.sortByDescending { notification -> notification.timestamp }
            }
        }
    }

    private fun updateInvitedEventIDs() {
        lifecycleScope.launch(Dispatchers.Main) {
            // The qualified call reaches the package-level updateInvitedEventIDs instead of
            // recursing into this member.
            app.lorronex.bethere.updateInvitedEventIDs()
        }
    }

    private fun setupEventsStaffObservers() {
        val activity = this
        // Staff events skip the initial-load notification while no user is loaded, like the other
        // manager groups.
        EventsStaffManager.eventsStaffInitialLoadCompleteNotification.observe(activity) {
            if (currentUser == null) {
                return@observe
            }
            updateStaffEventIDs()
        }
        EventsStaffManager.newEventStaffNotification.observe(activity) {
            updateStaffEventIDs()
        }
        EventsStaffManager.eventsStaffRemovedNotification.observe(activity) {
            updateStaffEventIDs()
        }
    }

    private fun updateStaffEventIDs() {
        lifecycleScope.launch(Dispatchers.Main) {
            // Delegates to the package-level updateStaffEventIDs through its qualified name.
            app.lorronex.bethere.updateStaffEventIDs()
        }
    }

    private fun setupPaymentPendingObservers() {
        val activity = this
        // Pending payments reload the whole list on the initial load and on every add or remove
        // notification.
        PaymentPendingManager.paymentPendingInitialLoadCompleteNotification.observe(activity) {
            if (currentUser == null) {
                return@observe
            }
            updatePaymentPendingList()
        }
        PaymentPendingManager.newPaymentPendingNotification.observe(activity) {
            updatePaymentPendingList()
        }
        PaymentPendingManager.paymentPendingRemovedNotification.observe(activity) {
            updatePaymentPendingList()
        }
    }

    private fun updatePaymentPendingList() {
        lifecycleScope.launch(Dispatchers.Main) {
            // Delegates to the package-level updatePaymentPendingList through its qualified name.
            app.lorronex.bethere.updatePaymentPendingList()
        }
    }

    private fun setupPaymentAcceptedObservers() {
        val activity = this
        // Accepted payments reload the whole list on the initial load and on every add or remove
        // notification.
        PaymentAcceptedManager.paymentAcceptedInitialLoadCompleteNotification.observe(activity) {
            if (currentUser == null) {
                return@observe
            }
            updatePaymentAcceptedList()
        }
        PaymentAcceptedManager.newPaymentAcceptedNotification.observe(activity) {
            updatePaymentAcceptedList()
        }
        PaymentAcceptedManager.paymentAcceptedRemovedNotification.observe(activity) {
            updatePaymentAcceptedList()
        }
    }

    private fun updatePaymentAcceptedList() {
        lifecycleScope.launch(Dispatchers.Main) {
            // Delegates to the package-level updatePaymentAcceptedList through its qualified name.
            app.lorronex.bethere.updatePaymentAcceptedList()
        }
    }

    private fun setupAccessPendingObservers() {
        val activity = this
        // Pending access requests reload the whole list on the initial load and on every add or
        // remove notification.
        AccessPendingManager.accessPendingInitialLoadCompleteNotification.observe(activity) {
            if (currentUser == null) {
                return@observe
            }
            updateAccessPendingList()
        }
        AccessPendingManager.newAccessPendingNotification.observe(activity) {
            updateAccessPendingList()
        }
        AccessPendingManager.accessPendingRemovedNotification.observe(activity) {
            updateAccessPendingList()
        }
    }

    private fun updateAccessPendingList() {
        lifecycleScope.launch(Dispatchers.Main) {
            // Delegates to the package-level updateAccessPendingList through its qualified name.
            app.lorronex.bethere.updateAccessPendingList()
        }
    }

    private fun setupAccessAcceptedObservers() {
        val activity = this
        // Accepted access requests reload the whole list on the initial load and on every add or
        // remove notification.
        AccessAcceptedManager.accessAcceptedInitialLoadCompleteNotification.observe(activity) {
            if (currentUser == null) {
                return@observe
            }
            updateAccessAcceptedList()
        }
        AccessAcceptedManager.newAccessAcceptedNotification.observe(activity) {
            updateAccessAcceptedList()
        }
        AccessAcceptedManager.accessAcceptedRemovedNotification.observe(activity) {
            updateAccessAcceptedList()
        }
    }

    private fun updateAccessAcceptedList() {
        lifecycleScope.launch(Dispatchers.Main) {
            // Delegates to the package-level updateAccessAcceptedList through its qualified name.
            app.lorronex.bethere.updateAccessAcceptedList()
        }
    }

    fun retrievePaymentState(paymentId: String?, externalReference: String?) {
        println("BTHR_SYSTEMOUT: retrievePaymentState, paymentId es $paymentId y externalReference es $externalReference")
        val preferences = getSharedPreferences("PaymentPreferences", MODE_PRIVATE)
        val wasPayingWithMercadoPago = preferences.getBoolean("wasPayingWithMercadoPago", false)
        // The default "" means a missing eventId still yields a non-null string, so only the
        // boolean flag gates the call below.
        val eventId = preferences.getString("eventId", "")

        if (wasPayingWithMercadoPago && eventId != null) {
            processPaymentApproved(eventId, paymentId, externalReference)
        }
    }

    /**
     * Records the success in preferences and then broadcasts "PAYMENT_APPROVED_ACTION" through
     * LocalBroadcastManager, so only receivers inside this app process get the status, payment ID
     * and external reference.
     */
    private fun processPaymentApproved(eventId: String, paymentId: String?, externalReference: String?) {
        println("BTHR_SYSTEMOUT: processPaymentApproved, paymentId es $paymentId y externalReference es $externalReference")
        val preferences = getSharedPreferences("PaymentPreferences", MODE_PRIVATE)
        with(preferences.edit()) {
            putBoolean("wasPaymentSuccessful", true)
            // apply writes to disk asynchronously, but the in-memory preferences already hold the
            // new value, so a receiver reading it right after the broadcast sees true.
            apply()
        }
        val intent = Intent("PAYMENT_APPROVED_ACTION").apply {
            putExtra("status", "approved")
            putExtra("paymentId", paymentId)
            putExtra("externalReference", externalReference)
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * Writes the payment record first and fans it out only if that write succeeds. For user "u1"
     * and event "e9" it sets payment-accepted-users/e9/u1, then going-users/e9/u1 and
     * going-events/u1/e9 to the same timestamp, and finally payment-accepted-events/u1/e9. A null
     * payment ID or reference is stored as "unknown".
     */
    private fun updateAcceptedPaymentUsersInFirebase(userID: String, paymentID: String?, externalReference: String?, eventID: String) {
        val currentTime = System.currentTimeMillis()
        val paymentDetails = mapOf(
            "timestamp" to currentTime,
            "mercadoPagoPaymentID" to (paymentID ?: "unknown"),
            "paymentMethod" to "MercadoPago",
            "externalReference" to (externalReference ?: "unknown")
        )
        val userPaymentDict = mapOf(userID to paymentDetails)

        FirebaseDatabase.getInstance().reference.child("payment-accepted-users").child(eventID)
            .updateChildren(userPaymentDict).addOnCompleteListener { acceptedTask ->
                if (acceptedTask.isSuccessful) {
                    // Actualizar going-users y going-events.
                    val goingUserDict = mapOf(userID to currentTime)
                    FirebaseDatabase.getInstance().reference.child("going-users").child(eventID).updateChildren(goingUserDict)
                    val goingEventDict = mapOf(eventID to currentTime)
                    FirebaseDatabase.getInstance().reference.child("going-events").child(userID).updateChildren(goingEventDict)

                    // Actualizar payment-accepted-events.
                    val userEventDict = mapOf(eventID to paymentDetails)
                    FirebaseDatabase.getInstance().reference.child("payment-accepted-events").child(userID)
                        .updateChildren(userEventDict).addOnCompleteListener { eventsTask ->
                            if (eventsTask.isSuccessful) {
                            }
                        }
                }
            }
    }

    fun showPaymentFailedDialog() {
        // The dialog is built and shown on the UI thread, so callers on any thread can use this
        // method.
        runOnUiThread {
            val inflater = LayoutInflater.from(this)
            val dialogView = inflater.inflate(R.layout.dialog_payment_failed, null)

            val builder = AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)

            val dialog = builder.create()
            // A transparent window background lets the inflated layout's own shape show instead of
            // the default dialog frame.
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            dialog.show()

            // With setCancelable(false) the user cannot dismiss it, so this delayed dismiss after
            // 2500 ms is what closes it; the isShowing check skips the dismiss if the dialog has
            // already gone.
            Handler(Looper.getMainLooper()).postDelayed({
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            }, 2500)

        }
    }

    fun clearPaymentState() {
        val preferences = getSharedPreferences("PaymentPreferences", MODE_PRIVATE)
        val wasPayingWithMercadoPagoBefore = preferences.getBoolean("wasPayingWithMercadoPago", false)
        val wasPaymentSuccessfulBefore = preferences.getBoolean("wasPaymentSuccessful", false)
        val eventIdBeforeClear = preferences.getString("eventId", "")
        // Removes the three payment keys written during checkout, so a later link cannot match a
        // payment that already ended.
        with(preferences.edit()) {
            remove("wasPayingWithMercadoPago")
            remove("wasPaymentSuccessful")
            remove("eventId")
            apply()
        }

        val wasPayingWithMercadoPagoAfter = preferences.getBoolean("wasPayingWithMercadoPago", false)
        val wasPaymentSuccessfulAfter = preferences.getBoolean("wasPaymentSuccessful", false)
        val eventIdAfterClear = preferences.getString("eventId", "")
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        println("BTHR_SYSTEMOUT: onNewIntent....")
        // Re-delivered intents go straight to handleIntent; the launch intent instead waits until
        // setUpViews has loaded the user and the shared lists.
        handleIntent(intent)
    }

    private fun processOAuthResponse() {
        // The global flag is set before create-event reopens, so the new CreateEventActivity can
        // see that it was reached from the OAuth callback.
        isOpeningFromCallbackOauth = true
        if (isOpeningMercadoPagoOauthFromCreateEvent) {
            openCreateEvent()
        }
    }

    /**
     * Two sources are handled: links with the "bthr" scheme (OAuth and payment results), and
     * everything else, which is routed by the "notificationType" extra or treated as an event app
     * link. A null intent does nothing.
     */
    private fun handleIntent(intent: Intent?) {
        println("BTHR_SYSTEMOUT: handleIntent intent is $intent")
        intent?.let {
            val uri = intent.data
            println("BTHR_SYSTEMOUT: uri is $uri")
            println("BTHR_SYSTEMOUT: uri.scheme is ${uri?.scheme}")
            println("BTHR_SYSTEMOUT: uri.host is ${uri?.host}")

            if (uri != null && uri.scheme == "bthr") {
                when (uri.host) {
                    "oauth-response" -> {
                        // Only a link carrying a non-null state and status=success continues; any
                        // other OAuth result is dropped silently.
                        val status = uri.getQueryParameter("status")
                        val state = uri.getQueryParameter("state")
                        if (state != null && status == "success") {
                            processOAuthResponse()
                        }
                    }
                    "payment-status" -> {
                        when {
                            uri.path?.contains("/success") == true -> {
                                retrievePaymentState(uri.getQueryParameter("payment_id"), uri.getQueryParameter("external_reference"))
                            }
                            uri.path?.contains("/failure") == true -> {
                                clearPaymentState()
                                showPaymentFailedDialog()
                            }
                            // A pending payment result takes no action here.
                            uri.path?.contains("/pending") == true -> {

                            }
                        }
                    }
                }
            } else {
                val notificationType = intent.getStringExtra("notificationType")
                println("BTHR_SYSTEMOUT: $mainActivityTag: notificationType is $notificationType")
                when (notificationType) {
                    "invitation", "personal-event-invite-request" -> {
                        val eventID = intent.getStringExtra("eventID")
                        eventID?.let {
                            lifecycleScope.launch {
                                try {
                                    // The map is told a fetch started before the request, and told
                                    // it finished only on success. A false result is thrown so
                                    // that it shares the catch path, which falls back to a
                                    // nearby-events fetch.
                                    mapFragment_isFetchingPostsNotification.postValue(Unit)

                                    val didFetchEvent = Database.fetchEventAndPutInEvents(eventID)
                                    if (!didFetchEvent) {
                                        throw Exception()
                                    }
                                    mapFragment_fetchedPostsNotification.postValue(Unit)
                                } catch (e: Exception) {
                                    fetchMapEventsNearby(this@MainActivity)
                                }
                            }
                        }
                    }
                    "business-event" -> {
                        // Same flow as invitations: signal fetching, load this one event into
                        // events, signal done, or on failure fall back to the nearby fetch.
                        val eventID = intent.getStringExtra("eventID")
                        eventID?.let {
                            lifecycleScope.launch {
                                try {
                                    mapFragment_isFetchingPostsNotification.postValue(Unit)

                                    val didFetchEvent = Database.fetchEventAndPutInEvents(it)
                                    if (!didFetchEvent) {
                                        throw Exception()
                                    }

                                    // Change isFetchingPosts to false here.
                                    mapFragment_fetchedPostsNotification.postValue(Unit)
                                } catch (e: Exception) {
                                    fetchMapEventsNearby(this@MainActivity)
                                }
                            }
                        }
                    }
                    "new-user-business-event" -> {
                        // New-user business events load the same way as business events.
                        val eventID = intent.getStringExtra("eventID")
                        eventID?.let {
                            lifecycleScope.launch {
                                try {
                                    mapFragment_isFetchingPostsNotification.postValue(Unit)

                                    val didFetchEvent = Database.fetchEventAndPutInEvents(it)
                                    if (!didFetchEvent) {
                                        throw Exception()
                                    }

                                    // Change isFetchingPosts to false here.
                                    mapFragment_fetchedPostsNotification.postValue(Unit)
                                } catch (e: Exception) {
                                    fetchMapEventsNearby(this@MainActivity)
                                }
                            }
                        }
                    }
                    "user-event-message", "business-event-message" -> {
                        val eventID = intent.getStringExtra("eventID")
                        eventID?.let {
                            lifecycleScope.launch {
                                try {
                                    // Unlike the other branches, a false fetch result does not
                                    // stop here: after the nearby fetch the event is still looked
                                    // up in events, and the chat opens only if the event is found
                                    // there.
                                    val didFetchEvent = Database.fetchEventAndPutInEvents(eventID)
                                    if (!didFetchEvent) {
                                        fetchMapEventsNearby(this@MainActivity)
                                    }

                                    events.firstOrNull { it.eventID == eventID }?.let { openChatLogOnMap(this@MainActivity, it) }
                                } catch (e: Exception) {
                                    fetchMapEventsNearby(this@MainActivity)
                                }
                            }
                        }
                    }
                    "new-user-personal-event" -> {
                        val eventID = intent.getStringExtra("eventID")
                        eventID?.let {
                            lifecycleScope.launch {
                                try {
                                    mapFragment_isFetchingPostsNotification.postValue(Unit)

                                    // New personal events use the same fetch-and-signal flow, with
                                    // the nearby fetch as the fallback.
                                    val didFetchEvent = Database.fetchEventAndPutInEvents(eventID)
                                    if (!didFetchEvent) {
                                        throw Exception()
                                    }

                                    // Change isFetchingPosts to false here.
                                    mapFragment_fetchedPostsNotification.postValue(Unit)
                                } catch (e: Exception) {
                                    fetchMapEventsNearby(this@MainActivity)
                                }
                            }
                        }
                    }
                    "friend-request", "friend-request-accepted" -> {
                        val friendUserID = intent.getStringExtra("userID")
                        friendUserID?.let {
                            lifecycleScope.launch {
                                try {
                                    // The profile is built from a one-shot read of users/<userID>.
                                    // A failed read, a value that is not a map, or a throwing User
                                    // constructor all end in the catch and fall back to the nearby
                                    // fetch.
                                    val friendUser = (getEventSnapshot(it, "users")?.value as? Map<String, Any?>)?.let(::User) ?: throw Exception()
                                    openUserProfileOnMap(this@MainActivity, friendUser)
                                } catch (e: Exception) {
                                    // Cant open friend activity for some reason.
                                    fetchMapEventsNearby(this@MainActivity)
                                }
                            }
                        }
                    }
                    "new-payment-proof", "new-payment-accepted", "new-access-request" -> {
                        val eventID = intent.getStringExtra("eventID")
                        eventID?.let {
                            lifecycleScope.launch {
                                try {
                                    // Payment-proof and access-request notifications open the
                                    // verification screen for the event once it is in events.
                                    val didFetchEvent = Database.fetchEventAndPutInEvents(eventID)
                                    if (!didFetchEvent) {
                                        throw Exception()
                                    }
                                    events.firstOrNull { it.eventID == eventID }?.let { openVerifyPayment(this@MainActivity, it) }
                                } catch (e: Exception) {
                                    fetchMapEventsNearby(this@MainActivity)
                                }
                            }
                        }
                    }
                    "payment-proof-accepted", "access-accepted" -> {
                        val eventID = intent.getStringExtra("eventID")
                        eventID?.let {
                            lifecycleScope.launch {
                                // openEventQRCode suspends while it fetches, so it is launched in
                                // the activity's scope.
                                openEventQRCode(eventID)
                            }
                        }
                    }
                    else -> {
                        println("BTHR_SYSTEMOUT: $mainActivityTag: handle intent app link")
                        val data = intent.data
                        println("BTHR_SYSTEMOUT: $mainActivityTag: handle intent app link data is $data")
                        // A link path such as /event/abc splits into ["event", "abc"], which
                        // passes this check and opens event "abc"; a path with only one segment or
                        // a different first segment is ignored.
                        if (data != null && data.pathSegments.size > 1 && data.pathSegments[0] == "event") {
                            val eventID = it.data?.pathSegments?.get(1)
                            eventID?.let {
                                openEvent(it)
                            }
                        }
                    }
                }
            }
        }
    }

    private suspend fun openEventQRCode(eventID: String) {
        // Returns without any UI change if the fetch fails, the event is not found in events, or
        // no user is loaded.
        if (!Database.fetchEventAndPutInEvents(eventID)) return
        val event = events.firstOrNull { it.eventID == eventID } ?: return
        navView.visibility = View.GONE
        val transaction = supportFragmentManager.beginTransaction()
        // Enter slides in from the right, and the pop-exit animation slides it back out when Back
        // removes it.
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.none, R.anim.none, R.anim.slide_out_right)
        transaction.add(R.id.container, TicketFragment.newInstance(currentUser ?: return, event, true))
        // The back-stack entry lets the Back callback in onCreate pop the ticket instead of
        // starting the exit prompt.
        transaction.addToBackStack(null)
        transaction.commit()
    }

    private fun openEvent(eventID: String) {
        lifecycleScope.launch {
            // Reads user-posts/<eventID> once; a failed read or a missing node opens nothing.
            val eventDataSnapshot = getEventSnapshot(eventID, "user-posts")
            if (eventDataSnapshot != null && eventDataSnapshot.exists()) {
                val eventDict = eventDataSnapshot.value as? Map<String, Any>
                handleEventSnapshot(eventID, eventDict)
            }
        }
    }

    private suspend fun handleEventSnapshot(eventID: String, eventDict: Map<String, Any>?) {
        eventDict ?: return

        try {
            val event = Database.createEvent(eventDict, eventID, "YOUR_SECRET_KEY")
            // The flags are copied from the shared ID lists so the full event view matches the
            // user's current going, payment and access state.
            event.isGoing = globalGoingToEventIDs.contains(eventID)
            event.isPaymentPending = currentUserPaymentPendingEventIDs.contains(eventID)
            event.isPaymentAccepted = currentUserPaymentAcceptedEventIDs.contains(eventID)
            event.isAccessPending = currentUserAccessPendingEventIDs.contains(eventID)
            event.isAccessAccepted = currentUserAccessAcceptedEventIDs.contains(eventID)
            // The screen change is switched to the main thread, because the caller's coroutine
            // context is not fixed by this method.
            withContext(Dispatchers.Main) {
                openFullEventOnMapTab(event)
            }
        } catch (e: Exception) {
            Log.e(mainActivityTag, "Could not open event $eventID", e)
        }
    }

    /**
     * A one-shot read of <eventsRef>/<eventID>, also used with "users" for profiles. Any exception
     * becomes null, so callers treat a failed read the same as a missing node.
     */
    private suspend fun getEventSnapshot(eventID: String, eventsRef: String): DataSnapshot? {
        return try {
            FirebaseDatabase.getInstance()
                .getReference(eventsRef)
                .child(eventID)
                .get()
                .await()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * No session leads to the login screen. A verified email proceeds. An unverified email
     * proceeds only for accounts linked to the facebook.com provider; all others go through
     * checkIfShowLogin.
     */
    fun verifyUserIsLoggedIn() {
        println("BTHR_SYSTEMOUT: $mainActivityTag: verifyUserIsLoggedIn...")
        val auth = FirebaseAuth.getInstance()
        val currentFirebaseUser = auth.currentUser
        println("BTHR_SYSTEMOUT: $mainActivityTag: currentFirebaseUser is $currentFirebaseUser")

        if (currentFirebaseUser == null) {
            // No user is logged in, redirect to login.
            currentUser = null
            logoutFromFacebook()
            showLoginVC()
        } else {
            val userID = currentFirebaseUser.uid
            val currentUserIsEmailVerified = currentFirebaseUser.isEmailVerified

            if (!currentUserIsEmailVerified) {
                val isRegisteredWithFacebook = currentFirebaseUser.providerData.any {
                    it.providerId == "facebook.com"
                }

                if (isRegisteredWithFacebook) {
                    fetchUserAndSetUpViews(userID, true)
                } else {
                    currentUser = null
                    checkIfShowLogin(currentFirebaseUser)
                }
            } else {
                fetchUserAndSetUpViews(userID, false)
            }
        }
    }

    private fun checkIfShowLogin(currentFirebaseUser: FirebaseUser) {
        val creationTimestamp = currentFirebaseUser.metadata?.creationTimestamp ?: run {
            showLoginVC()
            return
        }
        val currentTimestamp = System.currentTimeMillis()
        val differenceInMillis = currentTimestamp - creationTimestamp

        // 86400000 ms is 24 hours. An account created 3 hours ago has a difference of 10800000, so
        // it proceeds without verification; one created 2 days ago is signed out and shown login.
        // Missing metadata goes straight to login.
        if (differenceInMillis <= 86400000) {
            val userID = currentFirebaseUser.uid
            fetchUserAndSetUpViews(userID, false)
        } else {
            try {
                // A failure while signing out is ignored so the login screen is still shown.
                Firebase.auth.signOut()
            } catch (e: Exception) {
            }
            showLoginVC()
        }
    }

    /**
     * Registered as a property initializer, that is, before the activity reaches STARTED, which
     * registerForActivityResult requires. Only RESULT_OK re-runs the session check; other results
     * leave the activity without a loaded user.
     */
    private val loginActivityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            verifyUserIsLoggedIn()
        }
    }

    fun showLoginVC() {
        val intent = Intent(this, LoginActivity::class.java)
        loginActivityResultLauncher.launch(intent)
        // Overrides the transition of the LoginActivity just launched, so it slides up from the
        // bottom.
        overridePendingTransition( R.anim.slide_from_bottom, R.anim.none)
    }

    private fun fetchUserAndSetUpViews(currentUserID: String, isFacebook: Boolean) {
        println("BTHR_SYSTEMOUT: fetchUserAndSetUpViews...")
        // Starting async and awaiting it at once runs the fetch in sequence; its own try turns a
        // fetch failure into null, which takes the sign-out path below.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val user = async {
                    try {
                        fetchCurrentUser(currentUserID)
                    } catch (e: Exception) {
                        null
                    }
                }.await()

                if (user == null) {
                    Log.e(mainActivityTag, "user not found")
                    signOutIfCurrentUserDoesntExist(isFacebook)
                    return@launch
                }

                // currentUser is set before the views are built, because addBaseFragment and
                // setUpViews both return early while it is null.
                currentUser = user
                saveCurrentUserToSharedPreferences()
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val fcmTokenID = task.result
                        val currentTimeMillis = System.currentTimeMillis()
                        val userRef = FirebaseDatabase.getInstance().getReference("users").child(currentUserID)
                        // Each device token is its own key under fcmTokens with the time it was
                        // saved, which lets removeCurrentSessionFCMToken delete just this device's
                        // entry.
                        userRef.child("fcmTokens").child(fcmTokenID).setValue(currentTimeMillis)
                    }
                }

                // Once user is loaded, set up views on the main thread.
                withContext(Dispatchers.Main) {
                    // Selecting the map tab here happens before setUpViews, and it already has a
                    // user, so the map's base fragment is created.
                    setupViewsAnyAccount()
                }
                // postValue may be called from this IO thread; observers receive the value on the
                // main thread.
                mapFragment_isFetchingPostsNotification.postValue(Unit)
                withContext(Dispatchers.Main) { setUpViews() }
            } catch (e: Exception) {
            }
        }
    }

    private fun signOutIfCurrentUserDoesntExist(isFacebook: Boolean) {
        // The shared user is cleared before sign-out, so observers that check currentUser stop
        // acting. The Facebook session is closed only when the account came from that provider.
        currentUser = null
        if (isFacebook) {
            logoutFromFacebook()
        }
        FirebaseAuth.getInstance().signOut()
        showLoginVC()
    }

    private fun saveCurrentUserToSharedPreferences() {
        val preferences = getSharedPreferences("currentUser", Context.MODE_PRIVATE)
        with(preferences.edit()) {
            // The user is stored as Gson JSON under the "user" key of the "currentUser"
            // preferences file.
            putString("user", Gson().toJson(currentUser))
            apply()
        }
    }

    private fun logoutFromFacebook() {
        LoginManager.getInstance().logOut()
    }

    private fun setUpViews() {
        // Does nothing without a loaded user; after this check the !! reads below depend on
        // currentUser not being cleared meanwhile.
        currentUser ?: return

        findViewById<BottomNavigationView>(R.id.nav_view).visibility = View.VISIBLE

        // Start putting current user's authed feed in cache:
        FollowersManager.configure(currentUser!!.uid, this.lifecycleScope)
        FollowingManager.configure(currentUser!!.uid, this.lifecycleScope)
        EventsHostingManager.configure(currentUser!!.uid, this.lifecycleScope, "YOUR_SECRET_KEY")

        fetchMercadoPagoAccountDetails(currentUser!!.uid)

        PaymentPendingManager.configure(currentUser!!.uid, this.lifecycleScope)
        PaymentAcceptedManager.configure(currentUser!!.uid, this.lifecycleScope)
        AccessPendingManager.configure(currentUser!!.uid, this.lifecycleScope)
        AccessAcceptedManager.configure(currentUser!!.uid, this.lifecycleScope)
        EventsInvitedManager.configure(currentUser!!.uid, this.lifecycleScope)
        EventsGoingManager.configure(currentUser!!.uid, this.lifecycleScope, "YOUR_SECRET_KEY")
        EventsStaffManager.configure(currentUser!!.uid, this.lifecycleScope)
        // End putting current user's authed feed in cache.

        // Fetch current user's hidden businesses and their event IDs, then blocked users and reported events.
        lifecycleScope.launch {
            // Each lookup has its own try, so one failed fetch leaves its list unchanged without
            // skipping the rest. Hidden business event IDs are appended, and removeAllData in
            // onCreate is what empties them.
            try {
                val hiddenBusinessUIDs = Database.fetchBusinessesHiddenIDs(currentUser!!.uid)

                currentUserHiddenBusinessUIDs = hiddenBusinessUIDs.toMutableList()

                for (hiddenBusinessUID in currentUserHiddenBusinessUIDs) {
                    val eventIDs = Database.fetchBusinessesEventIDs(hiddenBusinessUID)
                    currentUserHiddenBusinessEventIDs.addAll(eventIDs)
                }
            } catch (e: Exception) { }

            try {
                val blockedUIDs = Database.fetchUsersBlockedIDs(currentUser!!.uid)
                currentUserBlockedUIDs = blockedUIDs.toMutableList()
            } catch (e: Exception) { }

            try {
                val blockedFromUIDs = Database.fetchUsersBlockedFromIDs(currentUser!!.uid)
                currentUserBlockedFromUIDs = blockedFromUIDs.toMutableList()
            } catch (e: Exception) { }

            try {
                val reportedEventIDs = Database.fetchReportedEventIDs(currentUser!!.uid)
                currentUserReportedEventIDs = reportedEventIDs.toMutableList()
            } catch (e: Exception) { }

            // The launch intent is handled only after the hidden, blocked and reported lists have
            // loaded.
            handleIntent(intent)
        }

        fetchNotifications()
        fetchHideBuyTicketUsers()
    }

    fun fetchHideBuyTicketUsers() {
        lifecycleScope.launch {
            try {
                // Any failure is ignored, so hideBuyTicketBusinessIds keeps its previous contents.
                app.lorronex.bethere.fetchHideBuyTicketUsers()
            } catch (e: Exception) { }
        }
    }

    /**
     * Keeps globalGoingToEventIDs in sync live. onChildAdded fires once for each existing child
     * when attached and again for each new one; the contains check stops IDs already added by
     * updateGoingEventIDs from being duplicated.
     */
    fun observeGoingEventIDs(userID: String) {
        val reference = FirebaseDatabase.getInstance().reference.child("going-events").child(userID)

        // When the client attaches a childAddedListener, it receives events for every child, even on large lists.
        val childSnapshotsListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val eventID = snapshot.key ?: return
                if (!globalGoingToEventIDs.contains(eventID)) {
                    globalGoingToEventIDs.add(eventID)
                }
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}

            override fun onChildRemoved(snapshot: DataSnapshot) {
                snapshot.key?.let { globalGoingToEventIDs.remove(it) }
            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(error: DatabaseError) {}
        }
        reference.addChildEventListener(childSnapshotsListener)

        // Initialize the dictionary if not already done
        if (observers[reference] == null) {
            observers[reference] = mutableMapOf()
        }

        // Map the child events to the listener
        observers[reference]?.put("childAdded", childSnapshotsListener)
        observers[reference]?.put("childRemoved", childSnapshotsListener)
    }

    /**
     * Same live sync as observeGoingEventIDs, for payment-accepted-events/<uid> into
     * currentUserPaymentAcceptedEventIDs.
     */
    fun observePaymentAcceptedEventIDs(userID: String) {
        val reference = FirebaseDatabase.getInstance().reference.child("payment-accepted-events").child(userID)

        // When the client attaches a childAddedListener, it receives events for every child, even on large lists.
        val childSnapshotsListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val eventID = snapshot.key ?: return
                if (!currentUserPaymentAcceptedEventIDs.contains(eventID)) {
                    currentUserPaymentAcceptedEventIDs.add(eventID)
                }
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}

            override fun onChildRemoved(snapshot: DataSnapshot) {
                snapshot.key?.let { currentUserPaymentAcceptedEventIDs.remove(it) }
            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(error: DatabaseError) {}
        }
        reference.addChildEventListener(childSnapshotsListener)

        // Initialize the dictionary if not already done
        if (observers[reference] == null) {
            observers[reference] = mutableMapOf()
        }

        // Map the child events to the listener
        observers[reference]?.put("childAdded", childSnapshotsListener)
        observers[reference]?.put("childRemoved", childSnapshotsListener)
    }

    /**
     * Pending payments are read from payment-proof-events/<uid>, not from a node with "pending" in
     * its name.
     */
    fun observePaymentPendingEventIDs(userID: String) {
        val reference = FirebaseDatabase.getInstance().reference.child("payment-proof-events").child(userID)

        // When the client attaches a childAddedListener, it receives events for every child, even on large lists.
        val childSnapshotsListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val eventID = snapshot.key ?: return
                if (!currentUserPaymentPendingEventIDs.contains(eventID)) {
                    currentUserPaymentPendingEventIDs.add(eventID)
                }
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}

            override fun onChildRemoved(snapshot: DataSnapshot) {
                snapshot.key?.let { currentUserPaymentPendingEventIDs.remove(it) }
            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(error: DatabaseError) {}
        }
        reference.addChildEventListener(childSnapshotsListener)

        // Initialize the dictionary if not already done
        if (observers[reference] == null) {
            observers[reference] = mutableMapOf()
        }

        // Map the child events to the listener
        observers[reference]?.put("childAdded", childSnapshotsListener)
        observers[reference]?.put("childRemoved", childSnapshotsListener)
    }

    /**
     * Pending access requests are read from access-requested-events/<uid>.
     */
    fun observeAccessPendingEventIDs(userID: String) {
        val reference = FirebaseDatabase.getInstance().reference.child("access-requested-events").child(userID)

        // When the client attaches a childAddedListener, it receives events for every child, even on large lists.
        val childSnapshotsListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val eventID = snapshot.key ?: return
                if (!currentUserAccessPendingEventIDs.contains(eventID)) {
                    currentUserAccessPendingEventIDs.add(eventID)
                }
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}

            override fun onChildRemoved(snapshot: DataSnapshot) {
                snapshot.key?.let { currentUserAccessPendingEventIDs.remove(it) }
            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(error: DatabaseError) {}
        }
        reference.addChildEventListener(childSnapshotsListener)

        // Initialize the dictionary if not already done
        if (observers[reference] == null) {
            observers[reference] = mutableMapOf()
        }

        // Map the child events to the listener
        observers[reference]?.put("childAdded", childSnapshotsListener)
        observers[reference]?.put("childRemoved", childSnapshotsListener)
    }

    /**
     * Same sync for access-accepted-events/<uid>; only the "childAdded" key is recorded here, and
     * onDestroy detaches the listener through it.
     */
    fun observeAccessAcceptedEventIDs(userID: String) {
        val reference = FirebaseDatabase.getInstance().reference.child("access-accepted-events").child(userID)

        // When the client attaches a childAddedListener, it receives events for every child, even on large lists.
        val childSnapshotsListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val eventID = snapshot.key ?: return
                if (!currentUserAccessAcceptedEventIDs.contains(eventID)) {
                    currentUserAccessAcceptedEventIDs.add(eventID)
                }
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}

            override fun onChildRemoved(snapshot: DataSnapshot) {
                snapshot.key?.let { currentUserAccessAcceptedEventIDs.remove(it) }
            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(error: DatabaseError) {}
        }
        reference.addChildEventListener(childSnapshotsListener)

        // Initialize the dictionary if not already done
        if (observers[reference] == null) {
            observers[reference] = mutableMapOf()
        }

        // Map the child events to the listener
        observers[reference]?.put("childAdded", childSnapshotsListener)
    }

    val eventsRemovedNotification by lazy { MutableLiveData<ArrayList<String>>() }


    fun doesFriendExist(friendUID: String): Boolean {
        // A linear scan of currentUserFriends by uid; an empty list gives false.
        return currentUserFriends.any { friend -> friend.uid == friendUID }
    }

    /**
     * The list is cleared at once, but fetchFollowersNotifications only launches its work and
     * returns, so entries arrive later through the followers listener.
     */
    fun fetchNotifications() {
        userNotifications.clear()
        fetchFollowersNotifications()
        if (userNotifications.size > 1) {
            userNotifications.sortByDescending { it.timestamp }
        }
    }

    fun fetchFollowersNotifications(): Job {
        // Returns the launched Job, so a caller can wait for the listener to be attached; without
        // a signed-in Firebase user the coroutine ends with no listener.
        return lifecycleScope.launch(Dispatchers.Main) {
            val currentUserID = FirebaseAuth.getInstance().currentUser?.uid ?: return@launch
            val userFollowersRef = FirebaseDatabase.getInstance().getReference("followers").child(currentUserID)

            // Notifications for new followers added
            observers[userFollowersRef]?.get("followersChildAdded")?.let { userFollowersRef.removeEventListener(it) }
            val followersListener = FollowersChildEventListener(this@MainActivity)
            userFollowersRef.addChildEventListener(followersListener)
            observers.getOrPut(userFollowersRef) { mutableMapOf() }["followersChildAdded"] = followersListener
        }
    }

    internal fun setupViewsAnyAccount() {
        // Set the selected item to the map tab
        navView.selectedItemId = R.id.navigation_map
        currentTabTag = "MAPTAG"

        // Runs the payment provider's device SDK with this activity.
        DeviceSDK.getInstance().execute(this@MainActivity)
    }

    fun removeAllData() {
        loadedUsers.clear()
        // userNotifications is given a new list instead of being cleared, so code still holding
        // the old list keeps its old contents.
        userNotifications = ArrayList()

        businessCreatedEventIDs.clear()
        globalGoingToEventIDs.clear()
        events.clear()
        currentUserInvitedEventIDs.clear()
        currentUserPaymentPendingEventIDs.clear()
        currentUserPaymentAcceptedEventIDs.clear()
        currentUserAccessPendingEventIDs.clear()
        currentUserAccessAcceptedEventIDs.clear()
        currentUserBlockedUIDs.clear()
        currentUserBlockedFromUIDs.clear()
        currentUserHiddenBusinessUIDs.clear()
        currentUserHiddenBusinessEventIDs.clear()
        currentUserReportedEventIDs.clear()
        hideBuyTicketBusinessIds.clear()
    }

    fun willEnterForeground() {
        // A map refresh signal is posted only when a user is loaded; otherwise nothing happens.
        if (currentUser != null) {
            lifecycleScope.launch {
                mapFragment_fetchedPostsNotification.postValue(Unit)
            }
        }
    }

    // LiveData objects for notifications
    val mapFragment_isFetchingPostsNotification by lazy { MutableLiveData<Unit>() }
    /**
     * Because these are LiveData, several postValue calls made before the main thread dispatches
     * are merged, and observers see only the latest one.
     */
    val mapFragment_fetchedPostsNotification by lazy { MutableLiveData<Unit>() }
    val mapFragmentNewEventNotification by lazy { MutableLiveData<Event>() }
    val mapFragmentRemoveEventNotification by lazy { MutableLiveData<String>() }

    /**
     * Maps each Firebase reference to its listeners, keyed by a label; getOrPut and the explicit
     * null checks create an entry on first use.
     */
    val observers = mutableMapOf<DatabaseReference, MutableMap<String, ChildEventListener>>()

    // Custom BroadcastReceiver for handling foreground event
    val foregroundReceiver = object : BroadcastReceiver() {
        // Only ACTION_MAIN is acted on; any other action, or a null intent, is ignored.
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_MAIN -> {
                    willEnterForeground()
                }
            }
        }
    }


    override fun onPause() {
        super.onPause()
        // Leaving the foreground resets the tab state, so the next tab tap starts again from each
        // tab's base fragment.
        resetTabCounter()
    }

    override fun onStop () {
        super.onStop()
        resetTabCounter()
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; catching it lets onStop run whether or not the receiver was registered.
        try {
            unregisterReceiver(foregroundReceiver)
        } catch (e: IllegalArgumentException) {}
    }

    override fun onDestroy() {
        super.onDestroy()
        resetTabCounter()

        // When view is destroyed, remove Firebase observers
        for ((reference, value) in observers) {
            for ((_, listener) in value) {
                reference.removeEventListener(listener)
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }
    override fun onStart() {
        super.onStart()
    }
    override fun onRestart() {
        super.onRestart()
    }


    private fun resetTabCounter() {
        // The counters are top-level, so they are shared across activity instances; at 0 the next
        // tap takes the addBaseFragment path, which reuses an existing "<TAB>_0" fragment by tag.
        mapTabCounter = 0
        searchTabCounter = 0
        chatsTabCounter = 0

        currentTabTag = "MAPTAG"

        doubleBackToExitPressedOnce = false
        tapOnMapTab = false
        tapOnSearchTab = false
        tapOnChatsTab = false
    }

    private fun moveToMapTab() {
        doubleBackToExitPressedOnce = false
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        mapFragmentFrameLayout.visibility = View.VISIBLE
        searchFragmentFrameLayout.visibility = View.GONE
        chatsFragmentFrameLayout.visibility = View.GONE

        // At 0 the base fragment "MAPTAG_0" is added or shown. Above 0, a tap while the map is
        // already current pops the tab back to its root and sets the counter to 0; a tap from
        // another tab shows "MAPTAG_<counter>".
        if (mapTabCounter == 0) {
            val fragTag = "MAPTAG_$mapTabCounter"
            addBaseFragment(fragTag, fragmentTransaction, "MAPTAG", TabType.Map)
            tapOnMapTab = false
        } else if (mapTabCounter > 0) {
            tapOnMapTab = (currentTabTag == "MAPTAG")
            if (tapOnMapTab) {
                // Fully remove all fragments
                removeAllFragmentsOfTab(fragmentManager, fragmentTransaction, "MAPTAG")
                mapTabCounter = 0
                tapOnMapTab = false
            } else {
                // Show last fragment
                val fragTag = "MAPTAG_$mapTabCounter"
                showLastFragment(TabType.Map, fragTag, fragmentTransaction)
                tapOnMapTab = true
            }
        }
    }

    private fun moveToSearchTab() {
        doubleBackToExitPressedOnce = false
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        searchFragmentFrameLayout.visibility = View.VISIBLE
        mapFragmentFrameLayout.visibility = View.GONE
        chatsFragmentFrameLayout.visibility = View.GONE

        // Same three-way decision as the map tab, using the search counter and "SEARCHTAG" tags.
        if (searchTabCounter == 0) {
            val fragTag = "SEARCHTAG_${searchTabCounter}"
            addBaseFragment(fragTag, fragmentTransaction, "SEARCHTAG", TabType.Search)
            tapOnSearchTab = false
        } else if (searchTabCounter > 0) {
            tapOnSearchTab = (currentTabTag == "SEARCHTAG")
            if (tapOnSearchTab) {
                // Fully remove all fragments
                removeAllFragmentsOfTab(fragmentManager, fragmentTransaction, "SEARCHTAG")
                searchTabCounter = 0
                tapOnSearchTab = false
            } else {
                // Show last fragment
                val fragTag = "SEARCHTAG_$searchTabCounter"
                showLastFragment(TabType.Search, fragTag, fragmentTransaction)
                tapOnSearchTab = true
            }
        }
    }

    private fun moveToChatsTab() {
        doubleBackToExitPressedOnce = false
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        mapFragmentFrameLayout.visibility = View.GONE
        searchFragmentFrameLayout.visibility = View.GONE
        chatsFragmentFrameLayout.visibility = View.VISIBLE

        // Same three-way decision as the map tab, using the chats counter and "CHATSTAG" tags.
        if (chatsTabCounter == 0) {
            val fragTag = "CHATSTAG_$chatsTabCounter"
            addBaseFragment(fragTag, fragmentTransaction, "CHATSTAG", TabType.Chats)
            tapOnChatsTab = false
        } else if (chatsTabCounter > 0) {
            tapOnChatsTab = (currentTabTag == "CHATSTAG")
            if (tapOnChatsTab) {
                // Fully remove all fragments

                removeAllFragmentsOfTab(fragmentManager, fragmentTransaction, "CHATSTAG")
                chatsTabCounter = 0
                tapOnChatsTab = false
            } else {
                // Show last fragment
                val fragTag = "CHATSTAG_$chatsTabCounter"
                showLastFragment(TabType.Chats, fragTag, fragmentTransaction)
                tapOnChatsTab = true
            }
        }
    }

    /**
     * With tags MAPTAG_0 to MAPTAG_3, the loop queues MAPTAG_2 and MAPTAG_3 for removal, keeps
     * MAPTAG_0, and then removes MAPTAG_1 with a slide. commitNow applies that removal together
     * with the ones already queued in the same transaction.
     */
    private fun removeAllFragmentsOfTab (fragManager: FragmentManager, fragmentTransaction: FragmentTransaction, tabTag: String) {
        val zeroCountTag = "${tabTag}_0"
        val firstCountTag = "${tabTag}_1"

        val zeroCountFrag = fragManager.findFragmentByTag(zeroCountTag)
        val firstCountFrag = fragManager.findFragmentByTag(firstCountTag)

        val allFragments = fragManager.fragments
        for (fragment in allFragments) {
            if (fragment.tag != null) {
                // startsWith matches on the tab prefix, so a fragment tagged with another tab's
                // prefix is never touched.
                if (fragment.tag!!.startsWith(tabTag)) {
                    if (fragment != zeroCountFrag && fragment != firstCountFrag) {
                        fragmentTransaction.remove(fragment)
                    }
                }
            }
        }

        if (firstCountFrag != null) {
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.none).remove(firstCountFrag).commitNow()
        }
    }

    private fun addBaseFragment(fragmentTag: String, fragmentTransaction: FragmentTransaction, tabTag: String, type: TabType) {
        // Without a loaded user no fragment is added, and the passed transaction is left
        // uncommitted.
        currentUser ?: return

        val fragment = supportFragmentManager.findFragmentByTag(fragmentTag)
        // A fragment found under the tag is shown again rather than recreated, and its adapter is
        // refreshed so it shows data that changed while it was hidden.
        if (fragment != null) {
            fragmentTransaction.show(fragment).commit()
            if (type === TabType.Map) {
                (fragment as? MapFragment)?.updateMapEventsAdapter()
            } else if (type === TabType.Chats) {
                (fragment as? ChatsFragment)?.updateChatsAdapter()
            }
            return
        }

        when (tabTag) {
            "MAPTAG" -> {
                // The new instance is stored in the field before the commit; commit is
                // asynchronous, so the fragment is attached later, on the main thread.
                mapFragment = MapFragment()
                fragmentTransaction.add(R.id.mapfragment_container_MainActivity, mapFragment!!, fragmentTag).commit()
            }
            "SEARCHTAG" -> {
                searchFragment = SearchUsersFragment()
                fragmentTransaction.add(R.id.searchfragment_container_MainActivity, searchFragment!!, fragmentTag).commit()
            }
            "CHATSTAG" -> {
                chatsFragment = ChatsFragment()
                fragmentTransaction.add(R.id.chatsfragment_container_MainActivity, chatsFragment!!, fragmentTag).commit()
            }
        }
    }

    private fun showLastFragment(type: TabType, fragmentTag: String, fragmentTransaction: FragmentTransaction) {
        // Shows the tagged fragment if it exists; a missing tag leaves the transaction
        // uncommitted. Tabs are separated by container visibility, so nothing is hidden here.
        val fragment = supportFragmentManager.findFragmentByTag(fragmentTag)
        fragment?.let {
            fragmentTransaction.show(it).commit()
        }
    }

    private fun fetchMercadoPagoAccountDetails(userId: String) {
        functions = Firebase.functions
        // Calls the "getMercadoPagoAccountDetails" HTTPS callable with the user's ID; a success
        // goes to MercadoPagoAccountDetailsHandler, and a failure is ignored.
        functions.getHttpsCallable("getMercadoPagoAccountDetails")
            .call(mapOf("userId" to userId))
            .addOnSuccessListener(MercadoPagoAccountDetailsHandler::invoke)
            .addOnFailureListener { exception ->
            }
    }
}

//global current user variable
var currentUser: User? = null
/**
 * Shared account details for the payment provider, kept at top level so other screens can read
 * them.
 */
var mercadoPagoUser: MercadoPagoUser? = null
/**
 * isOpeningFromCallbackOauth is set by processOAuthResponse;
 * isOpeningMercadoPagoOauthFromCreateEvent decides whether that response reopens create-event.
 */
var isOpeningFromCallbackOauth: Boolean = false
var isOpeningMercadoPagoOauthFromCreateEvent: Boolean = false



/**
 * The same strings appear as literals in MainActivity's tab code, so the literals and these
 * constants must stay in step.
 */
const val MAPTAG = "MAPTAG"
const val SEARCHTAG = "SEARCHTAG"
const val CHATSTAG = "CHATSTAG"

/**
 * Tab counters used by the moveTo*Tab methods; 0 means the tab is at its base fragment.
 */
var mapTabCounter = 0
var searchTabCounter = 0
var chatsTabCounter = 0
/**
 * Starts as MAPTAG, so the map tab is the initial one.
 */
var currentTabTag = MAPTAG

/**
 * Shared user lists; removeAllData does not reset these three.
 */
var currentUserFollowers: ArrayList<User> = arrayListOf<User>()
var currentUserFollowing: ArrayList<User> = arrayListOf<User>()
var userNotifications: ArrayList<UserNotification> = arrayListOf<UserNotification>()

/**
 * hideBuyTicketBusinessIds is cleared by removeAllData and refilled by fetchHideBuyTicketUsers.
 */
var businessCreatedEventIDs: MutableList<String> = arrayListOf<String>()
var hideBuyTicketBusinessIds: MutableMap<String?, Any?> = mutableMapOf<String?, Any?>()

/**
 * Kept in sync by updateGoingEventIDs and the going-events child listener; both avoid adding
 * duplicates when adding directly.
 */
var  globalGoingToEventIDs: MutableList<String> = arrayListOf<String>()
var  currentUserFriendRequestsIDs: List<String> = arrayListOf<String>()
var  currentUserFriendsRequestedIDs: List<String> = arrayListOf<String>()
/**
 * Shared list of loaded events; a removed following event stays in it with isRemoved set, while
 * notification routing looks events up here by eventID.
 */
var events: MutableList<Event> = arrayListOf<Event>()
var currentUserFriends: List<User> = arrayListOf<User>()
var  currentUserInvitedEventIDs: MutableList<String> = arrayListOf<String>()
var  currentUserStaffEventIDs: MutableList<String> = arrayListOf<String>()

/**
 * These four lists feed the flags set in handleEventSnapshot and are kept current by the
 * observe*EventIDs child listeners.
 */
var currentUserPaymentPendingEventIDs: MutableList<String> = arrayListOf<String>()
var currentUserPaymentAcceptedEventIDs: MutableList<String> = arrayListOf<String>()
var currentUserAccessPendingEventIDs: MutableList<String> = arrayListOf<String>()
var currentUserAccessAcceptedEventIDs: MutableList<String> = arrayListOf<String>()

/**
 * Filled once per setUpViews, each from its own fetch; on a failed fetch the list keeps its
 * cleared contents.
 */
var currentUserBlockedUIDs: MutableList<String> = arrayListOf<String>()
var currentUserBlockedFromUIDs: MutableList<String> = arrayListOf<String>()
var currentUserHiddenBusinessUIDs: MutableList<String> = arrayListOf<String>()
var currentUserHiddenBusinessEventIDs: MutableList<String> = arrayListOf<String>()
var currentUserReportedEventIDs: MutableList<String> = arrayListOf<String>()

/**
 * The following and hosting lists are rebuilt by the observers in MainActivity;
 * currentUserFollowingAllEventIDs also acts as the seen-set that stops duplicate event fetches.
 */
var currentUserFollowingUserIDs: MutableList<String> = mutableListOf()
var currentUserFollowingAllEventIDs: MutableList<String> = mutableListOf()
var currentUserFollowingNearbyEventIDs: MutableList<String> = mutableListOf()
var currentUserFollowerUIDs: MutableList<String> = mutableListOf()
var currentUserEventHostingEventIDs: MutableList<String> = mutableListOf()

/**
 * Cleared by removeAllData on each MainActivity creation.
 */
var loadedUsers: ArrayList<User> = arrayListOf<User>()

/**
 * Removes only this device's token under users/<uid>/fcmTokens. onCompletion runs once on every
 * path, including a failed token fetch.
 */
fun removeCurrentSessionFCMToken(onCompletion: () -> Unit) {
    // The uid is read before the asynchronous token fetch, so a sign-out during the fetch still
    // targets the account that was signed in.
    val user = FirebaseAuth.getInstance().currentUser
    val uid = user?.uid

    FirebaseMessaging.getInstance().token.addOnCompleteListener { tokenTask ->
        if (tokenTask.isSuccessful) {
            val token = tokenTask.result
            // With no signed-in user or a null token, the database is not touched but the caller
            // still completes.
            if (uid != null && token != null) {
                // For uid "u1" and token "t" this is users/u1/fcmTokens/t, the same key
                // fetchUserAndSetUpViews sets to a timestamp at sign-in.
                val tokenRef = FirebaseDatabase.getInstance()
                    .getReference("users")
                    .child(uid)
                    .child("fcmTokens")
                    .child(token)
                // This listener fires whether the removal succeeds or fails, so callers continue
                // either way.
                tokenRef.removeValue().addOnCompleteListener {
                    onCompletion()
                }
            } else {
                onCompletion()
            }
        } else {
            onCompletion()
        }
    }
}
