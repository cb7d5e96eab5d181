/*
 * Runs a ticket check-in screen for one event. onCreate reads the event and the viewer from the
 * arguments, and onCreateView builds the two user lists and four hidden popups, then looks up a
 * camera. A tap on the scan button opens that camera through Camera2, sending frames to a
 * TextureView preview and to a YUV ImageReader. At most one frame every two seconds is converted
 * to NV21 and passed to a QR BarcodeDetector. A detected value is Base64-decoded, XORed with a
 * SHA-256-derived key and split into event and user IDs, which are matched against checkedInUsers
 * and registeredUsers to show a popup or write a check-in to Firebase. The lists are updated by
 * Realtime Database child listeners kept in observers, and onDestroyView removes those listeners.
 */
package app.lorronex.bethere.fragments.ticket

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.media.Image
import android.media.ImageReader
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.util.Size
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.lorronex.bethere.MainActivity
import app.lorronex.bethere.R
import app.lorronex.bethere.adapters.ScanTicketAdapter
import app.lorronex.bethere.fragments.chats.isScanTicketClicked
import app.lorronex.bethere.currentUser as signedInUser
import app.lorronex.bethere.model.AccessControlType
import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.EventPriceType
import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.dpToPixels
import app.lorronex.bethere.utils.getDateFormatted
import app.lorronex.bethere.utils.getTimeFormatted
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements four popup delegate interfaces, and each close callback only hides the overlay and
 * re-enables the two lists.
 */
class ScanTicketFragment : Fragment(), InvalidTicketPopupViewDelegate, UserAlreadyCheckedInPopupViewDelegate, SuccessfullyCheckedInPopupViewDelegate, UserHasntRegisteredPopupViewDelegate {

    private lateinit var sorteoButtonImageView: ImageView
    private lateinit var separatorLineNavbar: View
    private lateinit var cameraManager: CameraManager
    private lateinit var cameraDevice: CameraDevice
    private var captureSession: CameraCaptureSession? = null
    private lateinit var eventStartsInTextView: TextView
    private lateinit var previewRequestBuilder: CaptureRequest.Builder
    private lateinit var userAlreadyCheckedInPopupView: UserAlreadyCheckedInPopupView
    private lateinit var userHasntRegisteredPopupView: UserHasntRegisteredPopupView
    private lateinit var invalidTicketPopupView: InvalidTicketPopupView
    private lateinit var userSuccessfullyCheckedInPopupView: UserSuccessfullyCheckedInPopupView
    private lateinit var barcodeDetector: BarcodeDetector
    private lateinit var imageReader: ImageReader
    private lateinit var eventNameTextView: TextView
    private lateinit var scanTicketButton: LinearLayout
    private lateinit var backButton: Button
    private lateinit var scanTicketButtonImage: ImageView
    private lateinit var scanTicketButtonText: TextView
    private lateinit var scanTicketButtonRelativeLayout: RelativeLayout
    private lateinit var scanQRTextureView: TextureView
    private lateinit var overlayView: View
    /**
     * Request code that onRequestPermissionsResult matches before retrying startScanningTapped.
     */
    private val REQUEST_CAMERA_PERMISSION = 123
    /**
     * Stays empty until setupCameraSession takes the first entry of cameraIdList, and openCamera
     * uses that value.
     */
    private var cameraId: String = ""
    /**
     * Set to true just before openCamera and back to false only inside stopCameraPreview, so it
     * blocks a second start and tells stop whether there is anything to tear down.
     */
    private var isCameraRunning = false
    private val scheduledExecutorService: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * With millisecondsToWait, this lets through at most one frame every 2000 ms. It starts at
     * construction time, so frames that arrive within the first 2000 ms after the fragment is
     * created are dropped.
     */
    private var lastProcessingTime = System.currentTimeMillis()
    private val millisecondsToWait = 2000
    private lateinit var checkedInSCButton: Button
    private lateinit var checkedInRecyclerView: RecyclerView
    private lateinit var checkedInTitle: String
    private lateinit var checkedInLayoutManager: LinearLayoutManager
    private lateinit var registeredSCButton: Button
    private lateinit var registeredRecyclerView: RecyclerView
    /**
     * The setter only runs when the whole list is replaced. Calls to add or remove on the list
     * skip it, so code that changes the list in place must call updateCheckedInTitle or
     * reloadCheckedInRecyclerView itself.
     */
    var checkedInUsers: ArrayList<User> = arrayListOf()
        private set(value) {
            field = value
            updateCheckedInTitle()
        }
    /**
     * Same rule as checkedInUsers: changes made in place, such as removeAt in checkInUser, do not
     * refresh the title through this setter.
     */
    internal var registeredUsers: ArrayList<User> = arrayListOf()
        set(value) {
            field = value
            updateRegisteredTitle()
        }

    /**
     * Both adapters are rebuilt on every reload around the same list instance, so
     * notifyDataSetChanged on them shows changes made in place.
     */
    internal var checkedInAdapter: ScanTicketAdapter? = null
    internal var registeredAdapter: ScanTicketAdapter? = null
    private lateinit var registeredTitle: String
    private lateinit var registeredLayoutManager: LinearLayoutManager
    lateinit var currentUser: User
    internal lateinit var event: Event
    var didOpenFromChats: Boolean = true
    /**
     * Holds co-hosts and staff, unique by uid. handleScannedValue uses it to turn a stored
     * checkedInBy uid into a username.
     */
    var authorizedScanners = mutableListOf<User>()
    /**
     * Email-only registrants. onChildAdded of the external-registration listener checks it as one
     * of its duplicate filters.
     */
    val nonUserRegistrationUsers = ArrayList<User>()
    /**
     * For free events with manual access control, an external registrant is listed only if its ID
     * is in here.
     */
    var userIdsAccepted: ArrayList<String> = arrayListOf()
    /**
     * Maps each observed reference to its listeners by event name. Both names point to the same
     * listener object, so onDestroyView collapses them with toSet before removing.
     */
    var observers: MutableMap<DatabaseReference, MutableMap<String, ChildEventListener>> = mutableMapOf()

    companion object {
        // Stores event and currentUser as Serializable, plus the bottom-bar flag that
        // onDestroyView reads back. The didOpenFromChats key is not written here, so onCreate's
        // getBoolean returns false for it.
        @JvmStatic
        fun newInstance(currentUser: User, event: Event, shouldShowBottomBar: Boolean) =
            ScanTicketFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("event", event)
                    putSerializable("currentUser", currentUser)
                    putBoolean("shouldShowBottomBar", shouldShowBottomBar)
                }
            }
    }

    /**
     * Arguments are required: without them event and currentUser stay uninitialized, and
     * onCreateView fails when it first reads event.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // On Tiramisu and later, the typed getSerializable overload is used. Older versions
            // use the untyped call and a cast.
            event = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getSerializable("event", Event::class.java) as Event
            } else {
                it.getSerializable("event") as Event
            }
            currentUser = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getSerializable("currentUser", User::class.java) as User
            } else {
                it.getSerializable("currentUser") as User
            }
            didOpenFromChats = it.getBoolean("didOpenFromChats")
            // Co-hosts go in first, then staff, so someone who is both is listed once, in the
            // co-host position.
            appendUniqueUsers(event.coHosts)
            appendUniqueUsers(event.staff)
        }
    }

    /**
     * Does a linear uid check for each incoming user. For example, co-hosts [A,B] followed by
     * staff [B,C] give [A,B,C].
     */
    fun appendUniqueUsers(users: List<User>) {
        for (user in users) {
            if (authorizedScanners.none { it.uid == user.uid }) {
                authorizedScanners.add(user)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_scan_ticket, container, false)

        // Setup views and listeners
        setupViews(view)
        // Must come after setupViews: it calls handleSelectCheckedIn and sets listeners on views
        // that setupViews assigns.
        setupListeners()

        // Handle system back button
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            // Pops the parent manager's back stack if it has entries. Otherwise it disables itself
            // before calling onBackPressed, so the dispatcher moves on to the next handler instead
            // of calling this one again.
            override fun handleOnBackPressed() {
                val fragmentManager = parentFragmentManager
                if (fragmentManager.backStackEntryCount > 0) {
                    fragmentManager.popBackStack()
                } else {
                    isEnabled = false
                    requireActivity().onBackPressed()
                }
                // Resets the shared flag from the chats package on both paths, just as the
                // on-screen back button does.
                isScanTicketClicked = false // Reset the scanTicketClicked flag
            }
        })

        // Initial titles show a count of zero. updateCheckedInTitle and updateRegisteredTitle
        // later rebuild them from the list sizes.
        checkedInTitle = getString(R.string.scanTicketController_checkedin) + " (" + 0 + ")"
        registeredTitle = getString(R.string.scanTicketController_registered) + " (" + 0 + ")"
        eventNameTextView.text = event.eventName

        // Check if the event starts in less than 30 minutes
        val currentTime = Instant.now()
        val startDate = event.startDate
        // Check-in opens 30 minutes before the start. For a start at 20:00 the threshold is 19:30,
        // so at 19:10 the button is disabled and shows the date and time, while at 19:45, or any
        // time after the start, it is enabled. There is no upper cutoff.
        val thirtyMinutesBeforeStart = event.startDate.toInstant().minus(30, ChronoUnit.MINUTES)

        if (thirtyMinutesBeforeStart.isAfter(currentTime)) {
            // Event starts in more than 30 minutes
            eventStartsInTextView.visibility = View.VISIBLE
            val date = getDateFormatted(startDate)
            val time = getTimeFormatted(startDate)
            eventStartsInTextView.text = getString(R.string.scanTicketController_checkInAvailableLater) + " " +
                    date + " " + getString(R.string.scanTicketController_timeAt) + " " + time + "."
            scanTicketButton.isEnabled = false
        } else {
            // Event starts in less than 30 minutes
            eventStartsInTextView.visibility = View.GONE
            scanTicketButton.isEnabled = true
        }

        // Must run after the isEnabled assignment above because it chooses colors from that flag.
        // It runs only here, so the look does not change if the threshold passes while the screen
        // is open.
        setScanTicketAppearance()
        // Only picks the camera ID and may ask for permission. The camera itself opens later, in
        // openCamera.
        setupCameraSession()

        // The co-host test compares only the first co-host with the globally signed-in user (the
        // signedInUser alias), not with this fragment's currentUser argument. The staff test
        // checks every staff member.
        val isCoHost = event.coHosts.isNotEmpty() && signedInUser?.uid == event.coHosts.first().uid
        val isStaff = event.staff.any { it.uid == signedInUser?.uid }

        if (isCoHost || isStaff) {
            val self = this
            // The loader runs on the IO dispatcher, and the list work that follows resumes on
            // Main.
            CoroutineScope(Dispatchers.Main).launch {
                val allGoingUsers = withContext(Dispatchers.IO) {
                    AllGoingUsersLoader(self)()
                }
                // Email users are collected before co-hosts are filtered out, so a co-host who is
                // an email user still ends up in nonUserRegistrationUsers.
                for (allGoingUser in allGoingUsers) {
                    println("BTHR_SYSTEMOUT: allGoingUser is ${allGoingUser.uid}")
                    if (allGoingUser.isEmailUser) {
                        nonUserRegistrationUsers.add(allGoingUser)
                    }
                }

                // Co-hosts are removed from the loaded list before it is handed to the checked-in
                // query and its updater.
                val coHostIDs = event.coHosts.map { coHost -> coHost.uid }.toSet()
                println("BTHR_SYSTEMOUT: coHostIDs are $coHostIDs")
                allGoingUsers.removeAll { user ->
                    user.uid in coHostIDs
                }

                // Load checked-in users
                getUsersCheckedInEvent(event.ID, allGoingUsers, CheckedInUsersUpdater(self, allGoingUsers))
            }
        }
        return view
    }

    /**
     * Listens on going-users/<eventID>, where each child key is a user ID. Additions are handled
     * off the main thread by RegisteredUserAddedHandler, and removals update registeredUsers
     * directly.
     */
    internal fun observeRegisteredUsers(eventID: String) {
        val databaseReference = FirebaseDatabase.getInstance()
            .reference.child("going-users")
            .child(eventID)
        val childEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // The viewer's own ID is skipped, and a fresh set of co-host IDs is passed along
                // for each added child.
                val userId = dataSnapshot.key ?: return // Ignore if null
                val coHostIds = event.coHosts.map { it.uid }.toSet()
                if (userId == currentUser.uid) {
                    return
                }
                CoroutineScope(Dispatchers.IO).launch {
                    RegisteredUserAddedHandler(userId, this@ScanTicketFragment, coHostIds)()
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                // Handle user being removed from the database reference
                val userId = dataSnapshot.key ?: return
                // Removes by raw key and rebuilds the adapter. reloadRegisteredRecyclerView also
                // refreshes the title, which the in-place removeAll alone would not do.
                registeredUsers.removeAll { it.uid == userId }
                reloadRegisteredRecyclerView()
            }

            // Changes, moves and cancellation on this path are ignored.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }

        // Add the ChildEventListener to the database reference
        databaseReference.addChildEventListener(childEventListener)
        // The same listener is stored under both names. onDestroyView deduplicates them so the
        // listener is removed once.
        observers[databaseReference] = mutableMapOf(
            "childAdded" to childEventListener,
            "childRemoved" to childEventListener
        )
    }

    /**
     * Listens on external-event-registrations/<eventID>. Each child is a map with verified, email
     * and name fields, plus optional acceptance flags.
     */
    internal fun observeNonUserRegisteredUsers(eventID: String) {
        val databaseReference: DatabaseReference = FirebaseDatabase.getInstance()
            .reference.child("external-event-registrations").child(eventID)

        val childEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildKey: String?) {
                // If the key, value, map shape, verified, email or name is missing or has the
                // wrong type, the record is dropped without notice. The two accepted flags default
                // to false.
                val userId = dataSnapshot.key ?: return
                val userValues = dataSnapshot.value ?: return
                val userDict = userValues as? Map<String, Any?> ?: return
                val verified = userDict["verified"] as? Boolean ?: return
                val userEmail = userDict["email"] as? String ?: return
                val userName = userDict["name"] as? String ?: return
                val isPaymentAccepted = userDict["isPaymentAccepted"] as? Boolean ?: false
                val isAccessAccepted = userDict["isAccessAccepted"] as? Boolean ?: false

                // Unverified records are ignored. A verified record already present in any of the
                // three lists is not added again.
                if (verified) {
                    if (registeredUsers.any { it.uid == userId }) return
                    if (nonUserRegistrationUsers.any { it.uid == userId }) return
                    if (checkedInUsers.any { it.uid == userId }) return

                    // Builds an email-only User from the raw fields. isAccessAccepted is carried
                    // on the user but plays no part in the branch choice below.
                    val clubbedUser = User(mapOf(
                        "name" to userName,
                        "isEmailUser" to true,
                        "uid" to userId,
                        "email" to userEmail,
                        "isEmailUser" to true,
                        "isPaymentAccepted" to isPaymentAccepted,
                        "isAccessAccepted" to isAccessAccepted
                    ))

                    // Branch choice: free and automatic adds the user; free and manual adds only
                    // IDs in userIdsAccepted; paid needs a paymentId string or the record is
                    // dropped; paid and automatic adds; paid and manual adds only if
                    // isPaymentAccepted. Every add goes into both registeredUsers and
                    // nonUserRegistrationUsers, and the UI refresh is posted to Main.
                    if (event.eventPriceType == EventPriceType.Free) {
                        if (event.accessControlType == AccessControlType.Automatic) {
                            registeredUsers.add(clubbedUser)
                            nonUserRegistrationUsers.add(clubbedUser)
                            CoroutineScope(Dispatchers.Main).launch {
                                ReloadRegisteredAfterFreeAutomaticAdd(this@ScanTicketFragment).run()
                            }
                        } else if (event.accessControlType == AccessControlType.Manual) {
                            if (userIdsAccepted.contains(userId)) {
                                registeredUsers.add(clubbedUser)
                                nonUserRegistrationUsers.add(clubbedUser)
                                CoroutineScope(Dispatchers.Main).launch {
                                    ReloadRegisteredAfterFreeManualAdd(this@ScanTicketFragment).run()
                                }
                            }
                        }
                    } else if (event.eventPriceType == EventPriceType.Paid) {
                        // Only the presence of paymentId is checked; its value is not used. For
                        // example, a paid manual record with a paymentId and isPaymentAccepted
                        // false adds nothing here.
                        val paymentId = userDict["paymentId"] as? String ?: return
                        if (event.accessControlType == AccessControlType.Automatic) {
                            registeredUsers.add(clubbedUser)
                            nonUserRegistrationUsers.add(clubbedUser)
                            CoroutineScope(Dispatchers.Main).launch {
                                ReloadRegisteredAfterPaidAutomaticAdd(this@ScanTicketFragment).run()
                            }
                        } else if (event.accessControlType == AccessControlType.Manual) {
                            if (isPaymentAccepted) {
                                registeredUsers.add(clubbedUser)
                                nonUserRegistrationUsers.add(clubbedUser)
                                CoroutineScope(Dispatchers.Main).launch {
                                    ReloadRegisteredAfterPaidManualAdd(this@ScanTicketFragment).run()
                                }
                            }
                        }
                    }
                }
            }

            // Same parsing and branch choice as onChildAdded, so a record that becomes acceptable
            // after an edit (for example, isPaymentAccepted turning true) is added then. The
            // duplicate check here covers registeredUsers and checkedInUsers only.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildKey: String?) {
                val userId = dataSnapshot.key ?: return
                val userValues = dataSnapshot.value ?: return
                val userDict = userValues as? Map<String, Any?> ?: return
                val verified = userDict["verified"] as? Boolean ?: return
                val userEmail = userDict["email"] as? String ?: return
                val userName = userDict["name"] as? String ?: return
                val isPaymentAccepted = userDict["isPaymentAccepted"] as? Boolean ?: false
                val isAccessAccepted = userDict["isAccessAccepted"] as? Boolean ?: false

                if (verified) {
                    if (registeredUsers.any { it.uid == userId }) return
                    if (checkedInUsers.any { it.uid == userId }) return

                    val clubbedUser = User(mapOf(
                        "name" to userName,
                        "isEmailUser" to true,
                        "uid" to userId,
                        "email" to userEmail,
                        "isEmailUser" to true,
                        "isPaymentAccepted" to isPaymentAccepted,
                        "isAccessAccepted" to isAccessAccepted
                    ))

                    if (event.eventPriceType == EventPriceType.Free) {
                        if (event.accessControlType == AccessControlType.Automatic) {
                            registeredUsers.add(clubbedUser)
                            nonUserRegistrationUsers.add(clubbedUser)
                            CoroutineScope(Dispatchers.Main).launch {
                                ReloadRegisteredAfterFreeAutomaticChange(this@ScanTicketFragment).run()
                            }
                        } else if (event.accessControlType == AccessControlType.Manual) {
                            if (userIdsAccepted.contains(userId)) {
                                registeredUsers.add(clubbedUser)
                                nonUserRegistrationUsers.add(clubbedUser)
                                CoroutineScope(Dispatchers.Main).launch {
                                    ReloadRegisteredAfterFreeManualChange(this@ScanTicketFragment).run()
                                }
                            }
                        }
                    } else if (event.eventPriceType == EventPriceType.Paid) {
                        // As in onChildAdded, a paid record without a paymentId string is dropped
                        // before either branch runs.
                        val paymentId = userDict["paymentId"] as? String ?: return
                        if (event.accessControlType == AccessControlType.Automatic) {
                            registeredUsers.add(clubbedUser)
                            nonUserRegistrationUsers.add(clubbedUser)
                            CoroutineScope(Dispatchers.Main).launch {
                                NonUserRegisteredReloadAfterPaidAutomaticChange(this@ScanTicketFragment)()
                            }
                        } else if (event.accessControlType == AccessControlType.Manual) {
                            if (isPaymentAccepted) {
                                registeredUsers.add(clubbedUser)
                                nonUserRegistrationUsers.add(clubbedUser)
                                CoroutineScope(Dispatchers.Main).launch {
                                    NonUserRegisteredReloadAfterPaidManualChange(this@ScanTicketFragment)()
                                }
                            }
                        }
                    }
                }
            }

            // Moves and removals are not handled here, so an external registrant deleted from the
            // database stays in the local lists.
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildKey: String?) {
                // User moved within the reference
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                // User removed from the reference
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }

        databaseReference.addChildEventListener(childEventListener)
        observers[databaseReference] = mutableMapOf(
            "childAdded" to childEventListener,
            "childRemoved" to childEventListener
        )
    }

    fun isValidEmail(email: String): Boolean {
        // Simple regex pattern for email validation
        val emailPattern = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}"
        return email.matches(emailPattern.toRegex())
    }

    /**
     * Listens on checkedin-users/<eventID>. Keys store '.' as ',', because Realtime Database keys
     * cannot hold '.'. Both the restored dotted ID and the raw key are passed to
     * ChildAddedHandler.
     */
    internal fun observeCheckedInUsers(eventID: String) {
        val databaseReference = FirebaseDatabase.getInstance()
            .reference.child("checkedin-users")
            .child(eventID)
        val childEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val userId = dataSnapshot.key ?: return // Ignore if null
                val userId2 = userId.replace(",", ".")
                CoroutineScope(Dispatchers.IO).launch {
                    ChildAddedHandler(this@ScanTicketFragment, userId2, userId).run()
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                // Handle user being removed from the database reference
                val userId = dataSnapshot.key ?: return
                // Removal compares the raw comma-form key with uid, which matches the comma-form
                // IDs that handleScannedValue and checkInUser use.
                checkedInUsers.removeAll { it.uid == userId }
                reloadCheckedInRecyclerView()
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }

        // Add the ChildEventListener to the database reference
        databaseReference.addChildEventListener(childEventListener)
        observers[databaseReference] = mutableMapOf(
            "childAdded" to childEventListener,
            "childRemoved" to childEventListener
        )
    }

    /**
     * Does nothing once the fragment is detached. Otherwise it installs a new adapter around
     * checkedInUsers and refreshes the count, because in-place changes skip the setter.
     */
    internal fun reloadCheckedInRecyclerView() {
        if (isAdded) {
            activity?.let {
                checkedInAdapter = ScanTicketAdapter(it, checkedInUsers).also { adapter ->
                    checkedInRecyclerView.adapter = adapter
                    adapter.notifyDataSetChanged()
                }
                updateCheckedInTitle()
            }
        }
    }

    /**
     * Same as reloadCheckedInRecyclerView, but for registeredUsers and its title.
     */
    internal fun reloadRegisteredRecyclerView() {
        if (isAdded) {
            activity?.let {
                registeredAdapter = ScanTicketAdapter(it, registeredUsers).also { adapter ->
                    registeredRecyclerView.adapter = adapter
                    adapter.notifyDataSetChanged()
                }
                updateRegisteredTitle()
            }
        }
    }

    /**
     * Binds the views, gives each list a vertical layout manager, and adds the four popups to the
     * root, each starting hidden.
     */
    private fun setupViews(view: View) {
        sorteoButtonImageView = view.findViewById(R.id.sorteoButton_imageView_SorteoFragment)
        separatorLineNavbar = view.findViewById(R.id.separator_line_navbar_ScanTicketFragment)
        backButton = view.findViewById(R.id.back_button_ScanTicketFragment)
        eventNameTextView = view.findViewById(R.id.eventName_textView_ScanTicketFragment)
        scanTicketButton = view.findViewById(R.id.scanTicketButton_linearLayout_ScanTicketFragment)
        scanTicketButtonImage = view.findViewById(R.id.scanTicketButton_imageView_ScanTicketFragment)
        scanTicketButtonText = view.findViewById(R.id.scanTicketButton_textView_ScanTicketFragment)
        eventStartsInTextView = view.findViewById(R.id.checkInAvailable_textView_ScanTicketFragment)
        scanTicketButtonRelativeLayout = view.findViewById(R.id.scanTicketButton_relativeLayout_ScanTicketFragment)
        scanQRTextureView = view.findViewById(R.id.scanQR_textureView_ScanTicketFragment)
        checkedInSCButton = view.findViewById(R.id.checkInDone_scButton_ScanTicketFragment)
        registeredSCButton = view.findViewById(R.id.registered_scButton_ScanTicketFragment)
        checkedInRecyclerView = view.findViewById(R.id.checkedIn_recyclerView_ScanTicketFragment)
        registeredRecyclerView = view.findViewById(R.id.registered_recyclerView_ScanTicketFragment)

        checkedInLayoutManager = LinearLayoutManager(
            requireActivity(),
            LinearLayoutManager.VERTICAL,
            false
        )
        checkedInRecyclerView.layoutManager = checkedInLayoutManager

        registeredLayoutManager = LinearLayoutManager(
            requireActivity(),
            LinearLayoutManager.VERTICAL,
            false
        )
        registeredRecyclerView.layoutManager = registeredLayoutManager

        overlayView = view.findViewById(R.id.overlayView_ScanTicketFragment)
        // Alpha 102 out of 255 gives a black overlay at about 40% opacity, which
        // disableRecyclerViews shows behind a popup.
        overlayView.setBackgroundColor(Color.argb(102, 0, 0, 0))

        val margin = 32f.dpToPixels()
        // This popup fills the height under the navbar, while the other three wrap their content.
        // All four sit 32 dp in from each side.
        userAlreadyCheckedInPopupView = UserAlreadyCheckedInPopupView(requireContext()).apply {
            val layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ).apply {
                // The BELOW rule only takes effect because the root is cast to ViewGroup and
                // receives RelativeLayout params. Views added later are drawn on top of earlier
                // ones.
                addRule(RelativeLayout.BELOW, R.id.separator_line_navbar_ScanTicketFragment)
                setMargins(margin, margin, margin, margin)
            }
            setLayoutParams(layoutParams)
            userAlreadyCheckedInPopupViewDelegate = this@ScanTicketFragment
        }
        (view as ViewGroup).addView(userAlreadyCheckedInPopupView)
        userAlreadyCheckedInPopupView.visibility = View.GONE

        invalidTicketPopupView = InvalidTicketPopupView(requireContext()).apply {
            val layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                addRule(RelativeLayout.BELOW, R.id.separator_line_navbar_ScanTicketFragment)
                setMargins(margin, margin, margin, margin)
            }
            setLayoutParams(layoutParams)
            invalidTicketPopupViewDelegate = this@ScanTicketFragment
        }
        (view).addView(invalidTicketPopupView)
        invalidTicketPopupView.visibility = View.GONE

        userSuccessfullyCheckedInPopupView = UserSuccessfullyCheckedInPopupView(requireContext()).apply {
            val layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                addRule(RelativeLayout.BELOW, R.id.separator_line_navbar_ScanTicketFragment)
                setMargins(margin, margin, margin, margin)
            }
            setLayoutParams(layoutParams)
            successfullyCheckedInPopupViewDelegate = this@ScanTicketFragment
        }
        (view).addView(userSuccessfullyCheckedInPopupView)
        userSuccessfullyCheckedInPopupView.visibility = View.GONE


        userHasntRegisteredPopupView = UserHasntRegisteredPopupView(requireContext()).apply {
            val layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                addRule(RelativeLayout.BELOW, R.id.separator_line_navbar_ScanTicketFragment)
                setMargins(margin, margin, margin, margin)
            }
            setLayoutParams(layoutParams)
            setUserHasntRegisteredPopupViewDelegate(this@ScanTicketFragment)
        }
        (view).addView(userHasntRegisteredPopupView)
        userHasntRegisteredPopupView.visibility = View.GONE
    }

    private fun setupListeners() {
        // Passes the current checkedInUsers, hides the activity's bottom navigation, and adds
        // SorteoFragment over R.id.container with a back-stack entry. The cast to MainActivity
        // requires that host.
        sorteoButtonImageView.setOnClickListener {
            val fragment = SorteoFragment.newInstance(event, checkedInUsers)
            val mainActivity = context as MainActivity
            mainActivity.findViewById<BottomNavigationView>(R.id.nav_view).visibility = View.GONE
            val transaction = mainActivity.supportFragmentManager.beginTransaction()
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.none, R.anim.none, R.anim.slide_out_right)
            transaction.add(R.id.container, fragment)
            transaction.addToBackStack(null)
            transaction.commit()
        }

        // Uses the activity's fragment manager, while the system back handler uses
        // parentFragmentManager. With an empty stack this finishes the activity.
        backButton.setOnClickListener {
            val activity = requireActivity()
            val fragmentManager = activity.supportFragmentManager

            if (fragmentManager.backStackEntryCount > 0) {
                // There are fragments in the back stack, so pop the back stack
                fragmentManager.popBackStack()
            } else {
                // There are no fragments in the back stack, so finish the activity
                activity.finish()
            }
            isScanTicketClicked = false // Reset the scanTicketClicked flag
        }

        scanTicketButton.setOnClickListener {
            startScanningTapped()
        }

        checkedInSCButton.setOnClickListener {
            handleSelectCheckedIn()
        }

        registeredSCButton.setOnClickListener {
            handleSelectRegistered()
        }

        // The checked-in segment is selected first. The texture listener is set only after the
        // views exist.
        handleSelectCheckedIn()
        scanQRTextureView.surfaceTextureListener = TextureSurfaceListener()
    }

    /**
     * Yellow styling when enabled, light gray when disabled. It reads isEnabled, so it must run
     * after that flag is set.
     */
    private fun setScanTicketAppearance() {
        if (scanTicketButton.isEnabled) {
            scanTicketButton.setBackgroundResource(R.drawable.rounded_yellow)
            scanTicketButtonImage.setColorFilter(requireActivity().getColor(R.color.colorPrimary2d))
            scanTicketButtonText.setTextColor(requireActivity().getColor(R.color.colorPrimary2d))
        } else {
            scanTicketButton.setBackgroundResource(R.drawable.rounded_light_gray_8dp)
            scanTicketButtonImage.setColorFilter(requireActivity().getColor(R.color.colorPrimaryLight3d))
            scanTicketButtonText.setTextColor(requireActivity().getColor(R.color.colorPrimaryLight3d))
        }
    }

    /**
     * Shows the checked-in list and hides the other. The selected segment gets the rounded
     * background and primary text; the other becomes transparent with white text.
     */
    private fun handleSelectCheckedIn() {
        // Get the drawable reference
        val drawable = ResourcesCompat.getDrawable(resources, R.drawable.selected_segmented_control_background, null)

        checkedInRecyclerView.visibility = View.VISIBLE
        registeredRecyclerView.visibility = View.GONE

        // Color int of resource id
        val color = ContextCompat.getColor(requireActivity(), R.color.colorPrimary2d)
        checkedInSCButton.background = drawable
        checkedInSCButton.setTextColor(color)
        registeredSCButton.setBackgroundColor(Color.TRANSPARENT)
        registeredSCButton.setTextColor(Color.WHITE)
    }

    /**
     * Mirror image of handleSelectCheckedIn for the registered segment.
     */
    private fun handleSelectRegistered() {
        // Get the drawable reference
        val drawable = ResourcesCompat.getDrawable(resources, R.drawable.selected_segmented_control_background, null)

        checkedInRecyclerView.visibility = View.GONE
        registeredRecyclerView.visibility = View.VISIBLE

        // Color int of resource id
        val color = ContextCompat.getColor(requireActivity(), R.color.colorPrimary2d)
        registeredSCButton.background = drawable
        registeredSCButton.setTextColor(color)
        checkedInSCButton.setBackgroundColor(Color.TRANSPARENT)
        checkedInSCButton.setTextColor(Color.WHITE)
    }

    /**
     * Does nothing while the camera runs. Without permission it asks and returns, and
     * onRequestPermissionsResult calls it again once permission is granted.
     */
    private fun startScanningTapped() {
        if (!isCameraRunning) {
            // Request permission here if it's not granted
            if (ContextCompat.checkSelfPermission(requireActivity(), android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                ActivityCompat.requestPermissions(requireActivity(), arrayOf(android.Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
                return
            }
            // The button area is hidden before the camera opens. handleScannedValue makes it
            // visible again after a scan.
            scanTicketButtonRelativeLayout.visibility = View.GONE
            isCameraRunning = true
            openCamera()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, because only the camera permission is requested.
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            startScanningTapped()
        }
    }

    /**
     * The permission is checked again because CameraManager.openCamera throws SecurityException
     * without it. A null handler delivers the callbacks on the calling thread's looper.
     */
    private fun openCamera() {
        if (ContextCompat.checkSelfPermission(requireActivity(), android.Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            ActivityCompat.requestPermissions(requireActivity(), arrayOf(android.Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
            return
        }
        // Open the camera
        cameraManager.openCamera(cameraId, object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                // Camera successfully opened
                cameraDevice = camera
                // If the TextureView has no surface yet, no session is created and the opened
                // device is only stored.
                val surfaceTexture = scanQRTextureView.surfaceTexture
                // Create a capture session
                if (surfaceTexture != null) {
                    createCameraPreviewSession(surfaceTexture)
                }
            }

            // On disconnect or error, the device is closed here without changing isCameraRunning
            // or captureSession.
            override fun onDisconnected(camera: CameraDevice) {
                // Camera disconnected
                camera.close()
            }

            override fun onError(camera: CameraDevice, error: Int) {
                // Handle camera error
                camera.close()
            }
        }, null)
    }

    /**
     * Takes index 0 of cameraIdList, which throws if the device reports no cameras, and asks for
     * camera permission as soon as the screen opens.
     */
    private fun setupCameraSession() {
        cameraManager = requireActivity().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        cameraId = cameraManager.cameraIdList[0]

        // Request camera permission if it's not granted
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
        }
    }

    /**
     * Sizes both the preview buffer and the ImageReader to the TextureView's current pixel size.
     * The reader keeps at most two images, so acquireLatestImage drops older frames while decoding
     * falls behind.
     */
    private fun createCameraPreviewSession(surfaceTexture: SurfaceTexture) {

        surfaceTexture.setDefaultBufferSize(scanQRTextureView.width, scanQRTextureView.height)
        val previewSurface = Surface(surfaceTexture)
        // A new QR detector is built for every session, before frames start to arrive.
        setupBarcodeDetector()
        val size = Size(scanQRTextureView.width, scanQRTextureView.height)
        imageReader = ImageReader.newInstance(
            size.width,
            size.height,
            ImageFormat.YUV_420_888,
            2
        )

        // The listener runs on the main looper, so NV21 conversion and QR detection happen on the
        // UI thread. use closes each image after processing.
        imageReader.setOnImageAvailableListener(
            { imageReader: ImageReader ->
                val image: Image? = imageReader.acquireLatestImage()
                if (image != null) {

                    image.use {
                        processImageForQRCode(image)
                    }
                }
            },
            Handler(Looper.getMainLooper())
        )

        // Set up the capture request builder
        val captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
        captureRequestBuilder.addTarget(previewSurface)
        captureRequestBuilder.addTarget(imageReader.surface)
        previewRequestBuilder = captureRequestBuilder

        // SessionConfiguration needs API 28 or later. The preview surface and the reader surface
        // are both declared as outputs so the single request can target both.
        val previewSessionConfig = SessionConfiguration(
            SessionConfiguration.SESSION_REGULAR,
            listOf(
                OutputConfiguration(previewSurface),
                OutputConfiguration(imageReader.surface)
            ),
            ContextCompat.getMainExecutor(requireContext()),
            object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    captureSession = session

                    // Continuous-picture autofocus is set on the shared builder before the
                    // repeating request starts, and startCameraPreview builds from the same
                    // builder.
                    previewRequestBuilder.set(
                        CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                    )

                    captureSession?.setRepeatingRequest(previewRequestBuilder.build(), null, null)
                }
                // A failed configuration only shows a toast. captureSession stays null, so
                // stopCameraPreview has nothing to close.
                override fun onConfigureFailed(session: CameraCaptureSession) {
                    Toast.makeText(requireActivity(), "Failed to configure camera", Toast.LENGTH_SHORT).show()
                }
            }
        )
        cameraDevice.createCaptureSession(previewSessionConfig)
    }

    /**
     * Throttle: with the last run at 10000 ms, a frame at 11500 ms is skipped and one at 12000 ms
     * is processed, because the test is strictly less than 2000.
     */
    private fun processImageForQRCode(image: Image) {
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastProcessingTime < millisecondsToWait) {
            // Skip processing if not enough time has passed
            image.close()
            return
        }
        lastProcessingTime = currentTime

        val buffer: ByteBuffer = image.planes[0].buffer
        val data = ByteArray(buffer.remaining())
        buffer.get(data)

        // The Vision Frame is given the NV21 bytes built from all three planes. Frame takes its
        // size from the full image, while the converter uses the crop rectangle.
        val data2 = convertYUV420888ToNV21(image)

        val frame: Frame = Frame.Builder()
            .setImageData(ByteBuffer.wrap(data2), image.width, image.height, ImageFormat.NV21)
            .build()

        // `barcodeDetector` is a member of the fragment.
        val barcodes: SparseArray<Barcode> = barcodeDetector.detect(frame)

        // Each detected code is posted to the main thread on its own. The first call to
        // handleScannedValue stops the camera, but the later ones still run.
        for (i in 0 until barcodes.size()) {
            val key = barcodes.keyAt(i)
            val barcode = barcodes.valueAt(i)

            Handler(Looper.getMainLooper()).post {
                val scannedValue = barcode.rawValue
                handleScannedValue(scannedValue)
            }
        }
    }

    /**
     * Builds NV21 from the crop area. For YUV_420_888 getBitsPerPixel is 12, so 640x480 gives
     * 460800 bytes: 307200 Y bytes, then 153600 interleaved V/U bytes.
     */
    fun convertYUV420888ToNV21(image: Image): ByteArray {
        val crop = image.cropRect
        val format = image.format
        val width = crop.width()
        val height = crop.height()
        val planes = image.planes
        val data = ByteArray(
            width *
                    height *
                    ImageFormat.getBitsPerPixel(format) / 8
        )
        // This scratch row has the length of the Y plane's row stride, and chroma rows are read
        // into it when their samples are strided.
        val rowData = ByteArray(planes[0].rowStride)

        var channelOffset = 0
        var outputStride = 1

        for (i in planes.indices) {
            // NV21 layout: Y plane first, then interleaved V/U samples
            when (i) {
                // U samples go to odd offsets and V to even offsets from the end of Y, both with
                // stride 2, which gives the V,U,V,U order of NV21.
                1 -> {
                    channelOffset = width * height + 1
                    outputStride = 2
                }
                2 -> {
                    channelOffset = width * height
                    outputStride = 2
                }
            }

            val buffer = planes[i].buffer
            val rowStride = planes[i].rowStride
            val pixelStride = planes[i].pixelStride

            // Chroma planes are half size in each direction, so for 640x480 each copies 240 rows
            // of 320 samples, and the crop offsets are halved as well.
            val shift = if (i == 0) 0 else 1
            val w = width shr shift
            val h = height shr shift
            buffer.position(rowStride * (crop.top shr shift) + pixelStride * (crop.left shr shift))
            for (row in 0 until h) {
                val length: Int
                // Fast path for packed Y rows: whole rows go straight into the output. Other
                // planes collect every pixelStride-th byte into scratch first.
                if (pixelStride == 1 && outputStride == 1) {
                    length = w
                    buffer[data, channelOffset, length]
                    channelOffset += length
                } else {
                    // Reads only up to the last sample of the row. For example, w=320 with
                    // pixelStride 2 reads 639 bytes rather than a full stride.
                    length = (w - 1) * pixelStride + 1
                    buffer[rowData, 0, length]
                    for (col in 0 until w) {
                        data[channelOffset] = rowData[col * pixelStride]
                        channelOffset += outputStride
                    }
                }
                // The skip to the next row is left out after the last row, since that row may be
                // shorter than rowStride and skipping would move past the buffer's limit.
                if (row < h - 1) {
                    buffer.position(buffer.position() + rowStride - length)
                }
            }
        }
        return data
    }

    /**
     * Restricts the detector to QR_CODE so other symbols are ignored. The method returns either
     * way after the isOperational check.
     */
    private fun setupBarcodeDetector() {
        barcodeDetector = BarcodeDetector.Builder(context)
            .setBarcodeFormats(Barcode.QR_CODE)
            .build()
        if (!barcodeDetector.isOperational) {
            return
        }
    }

    /**
     * For three users this yields the checked-in label followed by " (3)" and puts it on the
     * segment button.
     */
    private fun updateCheckedInTitle() {
        val userCount = checkedInUsers.size
        checkedInTitle = getString(R.string.scanTicketController_checkedin) + " (" + userCount + ")"
        checkedInSCButton.text = checkedInTitle
    }

    private fun updateRegisteredTitle() {
        val userCount = registeredUsers.size
        registeredTitle = getString(R.string.scanTicketController_registered) + " (" + userCount + ")"
        registeredSCButton.text = registeredTitle
    }

    /**
     * Stops the camera first, so each tap yields one scan, and brings the scan button back.
     * Decryption uses this event's eventID and creationTimestamp as the key input.
     */
    private fun handleScannedValue(scannedValue: String) {
        stopCameraPreview()
        scanTicketButtonRelativeLayout.visibility = View.VISIBLE

        val key = generateDynamicKey(event.eventID, event.creationTimestamp.toString())
        val decryptedData = xorEncryptDecrypt(scannedValue, key, false)

        if (decryptedData != null) {
            // The expected text is "EVENTID" + event ID + "FIREBASEUSERID" + user ID, so
            // substring(7) and +14 skip those markers. For example, "EVENTIDe1FIREBASEUSERIDu.x"
            // gives event "e1" and user "u.x", stored as "u,x".
            if (decryptedData.startsWith("EVENTID")) {
                val firebaseUserIDStartIndex = decryptedData.indexOf("FIREBASEUSERID")
                // A decoded value that starts with the event marker but lacks the user marker
                // shows no popup. A failed Base64 decode only prints a line.
                if (firebaseUserIDStartIndex != -1) {
                    val scannedEventID = decryptedData.substring(7, firebaseUserIDStartIndex)
                    val scannedUserID = decryptedData.substring(firebaseUserIDStartIndex + 14)
                    val scannedUserID2 = scannedUserID.replace(".", ",")

                    if (event.eventID == scannedEventID) {
                        // Matches the comma-form ID, so the uids in checkedInUsers and the keys of
                        // checkedInDetailsDict must use commas too.
                        val checkedInMatches = checkedInUsers.any { it.uid == scannedUserID2 }
                        if (checkedInMatches) {
                            val user = checkedInUsers.first { it.uid == scannedUserID2 }
                            userAlreadyCheckedInPopupView.user = user
                            // The timestamp is used only if stored as a Date, and checkedInBy only
                            // if its uid is in authorizedScanners. Popup fields are assigned only
                            // when those values are found.
                            val userDetails = checkedInDetailsDict[scannedUserID2]
                            println("BTHR_SYSTEMOUT: userDetails are $userDetails")
                            if (userDetails != null) {
                                // If there's a "timestamp" value of type Date in the map, pass it as well:
                                val timestamp = userDetails["timestamp"] as? Date
                                if (timestamp != null) {
                                    userAlreadyCheckedInPopupView.checkedInDate = timestamp
                                }
                                // If there's a "checkedInBy" value of type String in the map, pass it as well:
                                val checkedInBy = userDetails["checkedInBy"] as? String
                                if (checkedInBy != null) {
                                    println("authorizedScanners are ${authorizedScanners.size}")
                                    val checkedInByUser = authorizedScanners.firstOrNull { it.uid == checkedInBy }
                                    println("checkedInByUser is ${checkedInByUser?.username}")
                                    if (checkedInByUser != null) {
                                        userAlreadyCheckedInPopupView.checkedInBy = checkedInByUser.username
                                    }
                                }
                            }
                            userAlreadyCheckedInPopupView.visibility = View.VISIBLE
                            disableRecyclerViews()
                        } else {
                            // Same comma form as scannedUserID2. A match among registeredUsers
                            // triggers the database write, and no match shows the not-registered
                            // popup.
                            val scannedUserID3 = scannedUserID.replace(".", ",")
                            val registeredMatches = registeredUsers.any { it.uid == scannedUserID3 }
                            if (registeredMatches) {
                                checkInUser(scannedEventID, scannedUserID3)
                            } else {
                                userHasntRegisteredPopupView.visibility = View.VISIBLE
                                disableRecyclerViews()
                            }
                        }
                    } else {
                        invalidTicketPopupView.visibility = View.VISIBLE
                        disableRecyclerViews()
                    }
                }
            } else {
                invalidTicketPopupView.visibility = View.VISIBLE
                disableRecyclerViews()
            }
        } else {
            println("Decryption failed")
        }
    }

    /**
     * Hashes "eventID:<id>-timestamp:<ts>" with SHA-256 and writes it as 64 lowercase hex
     * characters. Java's formatter treats a Byte as unsigned for %02x, so each byte becomes
     * exactly two digits.
     */
    fun generateDynamicKey(eventID: String, creationTimestamp: String): String {
        val data = "eventID:$eventID-timestamp:$creationTimestamp"
        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(data.toByteArray())
        return hashBytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * The XOR is symmetric, so one function both encrypts and decrypts. Decryption Base64-decodes
     * first and returns null on malformed input. Byte i is XORed with key byte i mod key length;
     * with a 64-byte key, byte 70 uses key byte 6.
     */
    fun xorEncryptDecrypt(input: String, key: String, isEncrypting: Boolean): String? {
        val inputBytes = if (isEncrypting) {
            input.toByteArray()
        } else {
            try {
                Base64.decode(input, Base64.DEFAULT)
            } catch (e: IllegalArgumentException) {
                return null
            }
        }
        val keyBytes = key.toByteArray()

        val resultBytes = ByteArray(inputBytes.size)
        for (i in inputBytes.indices) {
            resultBytes[i] = (inputBytes[i].toInt() xor keyBytes[i % keyBytes.size].toInt()).toByte()
        }

        return if (isEncrypting) {
            Base64.encodeToString(resultBytes, Base64.DEFAULT)
        } else {
            // Decrypted bytes are read with the platform default charset, which is UTF-8 on
            // Android.
            String(resultBytes)
        }
    }

    /**
     * Writes two independent updates with the same millisecond timestamp and scanner uid:
     * checkedin-users/<event>/<user> and checkedin-events/<user>/<event>. Only the first has a
     * result handler; the second's outcome is ignored.
     */
    private fun checkInUser(scannedEventID: String, scannedUserID: String) {
        val timeStamp = System.currentTimeMillis()

        // Update the database with columnName as scannedUserID
        val scannedUserIDMap: Map<String, Any> = mapOf(
            scannedUserID to mapOf(
                "timestamp" to timeStamp,
                "checkedInBy" to currentUser.uid
            )
        )
        FirebaseDatabase.getInstance().reference
            .child("checkedin-users").
            child(scannedEventID).updateChildren(scannedUserIDMap) { error, databaseReference ->
                if (error == null) {
                    // Database change was successful
                    val index = registeredUsers.indexOfFirst { it.uid == scannedUserID }
                    // On success the user leaves registeredUsers. The count is refreshed by hand
                    // because removeAt skips the setter. checkedInUsers is not changed here, and
                    // its adapter is only notified.
                    if (index != -1) {
                        val user = registeredUsers[index]
                        userSuccessfullyCheckedInPopupView.user = user
                        // The stored time is a new local Date, not the millisecond value written
                        // to the database, so the two can differ slightly.
                        checkedInDetailsDict[scannedUserID] = mutableMapOf(
                            "timestamp" to Date(),
                            "checkedInBy" to currentUser.uid
                        )
                        userSuccessfullyCheckedInPopupView.checkedInDate = Date()
                        userSuccessfullyCheckedInPopupView.visibility = View.VISIBLE
                        disableRecyclerViews()
                        registeredUsers.removeAt(index)
                        registeredAdapter?.notifyDataSetChanged()
                        updateRegisteredTitle()
                    }
                    checkedInAdapter?.notifyDataSetChanged()
                }
            }

        // Create the userIDMap
        val userIDMap: Map<String, Any> = mapOf(
            scannedEventID to mapOf(
                "timestamp" to timeStamp,
                "checkedInBy" to currentUser.uid
            )
        )
        FirebaseDatabase.getInstance().reference
            .child("checkedin-events").
            child(scannedUserID).updateChildren(userIDMap) { error, databaseReference ->
            }

    }

    /**
     * Undoes disableRecyclerViews, including hiding the overlay.
     */
    private fun enableRecyclerViews() {
        checkedInRecyclerView.isEnabled = true
        registeredRecyclerView.isEnabled = true
        overlayView.visibility = View.GONE
    }

    // Disable the checkedInRecyclerView and registeredRecyclerView
    private fun disableRecyclerViews() {
        checkedInRecyclerView.isEnabled = false
        registeredRecyclerView.isEnabled = false
        overlayView.visibility = View.VISIBLE
    }

    /**
     * Records whether scanning was active when the fragment paused, so onResume can restart it.
     */
    private var resumeScanning = false

    override fun onPause() {
        // Captured before stopCameraPreview, because stopping resets isCameraRunning to false.
        resumeScanning = isCameraRunning
        super.onPause()
        stopCameraPreview()
    }

    /**
     * Restarts through startScanningTapped, which checks the permission again and opens a new
     * camera and session.
     */
    override fun onResume() {
        super.onResume()
        if (resumeScanning) {
            resumeScanning = false
            startScanningTapped()
        }
    }

    /**
     * Requires a configured captureSession, or the !! throws, and reuses the builder that already
     * holds the autofocus setting.
     */
    @Throws(CameraAccessException::class)
    private fun startCameraPreview() {
        val session = captureSession!!
        val request = previewRequestBuilder.build()
        session.setRepeatingRequest(request, null, null)
    }

    /**
     * Acts only when a session exists and isCameraRunning is true. Errors from stopRepeating or
     * abortCaptures are logged and the teardown continues, closing the session, device and reader
     * and clearing the flag. With no session, nothing is closed and isCameraRunning keeps its
     * value.
     */
    private fun stopCameraPreview() {
        captureSession?.let { captureSession ->
            if (isCameraRunning) {
                try {
                    captureSession.stopRepeating()
                    captureSession.abortCaptures()
                } catch (e: CameraAccessException) {
                    Log.e("CameraPreview", "Error stopping camera preview: ${e.message}")
                }

                captureSession.close()
                this.captureSession = null
                cameraDevice.close()
                imageReader.close()
                isCameraRunning = false
            }
        }
    }

    /**
     * All four popup callbacks do the same thing. enableRecyclerViews hides the overlay as well.
     */
    override fun closeInvalidTicketPopup() {
        overlayView.visibility = View.GONE
        enableRecyclerViews()
    }

    override fun closeErrorPopup() {
        overlayView.visibility = View.GONE
        enableRecyclerViews()
    }

    override fun closeSuccessfulPopup() {
        overlayView.visibility = View.GONE
        enableRecyclerViews()
    }

    override fun closeNotOnListErrorPopup() {
        overlayView.visibility = View.GONE
        enableRecyclerViews()
    }

    /**
     * Keyed by comma-form uid. Each entry may hold "timestamp" as a Date and "checkedInBy" as a
     * scanner uid, which handleScannedValue reads for the already-checked-in popup.
     */
    var checkedInDetailsDict: MutableMap<String, MutableMap<String, Any>> = mutableMapOf()

    /**
     * Merges into any existing entry, turning milliseconds into a Date; for example, 5000 becomes
     * five seconds after the epoch. A null checkedInBy keeps any value stored earlier.
     */
    fun updateCheckedInDetails(userId: String, timestamp: Long, checkedInBy: String? = null) {
        val date = Date(timestamp) // Convert Long to Date
        val userDetails = checkedInDetailsDict[userId] ?: mutableMapOf()
        userDetails["timestamp"] = date
        if (checkedInBy != null) {
            userDetails["checkedInBy"] = checkedInBy
        }
        checkedInDetailsDict[userId] = userDetails
    }

    /**
     * Reads the node once. UsersCheckedInListener receives the completion and the preloaded users,
     * without staying attached.
     */
    private fun getUsersCheckedInEvent(eventId: String, allUsers: List<User>, completion: (ArrayList<User>) -> Unit) {
        val databaseReference = FirebaseDatabase.getInstance().reference.child("checkedin-users").child(eventId)
        databaseReference.addListenerForSingleValueEvent(UsersCheckedInListener(completion, this, allUsers))
    }

    /**
     * Detaches every stored child listener, then sets the bottom navigation's visibility from
     * shouldShowBottomBar, which defaults to false when no arguments exist.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        for ((reference, listeners) in observers) {
            listeners.values.toSet().forEach { reference.removeEventListener(it) }
        }
        observers.clear()
        val shouldShowBottomBar = arguments?.getBoolean("shouldShowBottomBar") ?: false
        requireActivity().findViewById<BottomNavigationView>(R.id.nav_view).visibility = if (shouldShowBottomBar) View.VISIBLE else View.GONE
    }
}
