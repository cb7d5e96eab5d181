/*
 * Shows an event's participants to its host in four tabbed lists: pending access, accepted access,
 * pending payments and verified payments, each backed by a node in Firebase Realtime Database
 * keyed by event ID. onCreate reads the event and user from the arguments, then onCreateView binds
 * views, loads the four lists one after another (only when the current user is the first co-host)
 * and hides the tabs that the event's access control, price type and payment method make
 * irrelevant. The observe methods attach child listeners that keep the shared lists current; each
 * is recorded in observers and removed in onDestroyView. Adapter callbacks let the host confirm
 * access or payment, which writes to several database nodes and may call an HTTPS callable
 * function to email external registrants. The file also declares a top-level navigation flag and
 * an AES-GCM string encryption extension.
 */
package app.lorronex.bethere.fragments.business

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.lorronex.bethere.R
import app.lorronex.bethere.currentUser as loggedInUser
import app.lorronex.bethere.adapters.ParticipantsBusinessAdapter
import app.lorronex.bethere.adapters.ParticipantsBusinessAdapterInterface
import app.lorronex.bethere.adapters.PendingAccessAdapter
import app.lorronex.bethere.adapters.PendingAccessAdapterInterface
import app.lorronex.bethere.adapters.PendingPaymentAdapter
import app.lorronex.bethere.adapters.PendingPaymentAdapterInterface
import app.lorronex.bethere.adapters.VerifyPaymentAdapter
import app.lorronex.bethere.adapters.VerifyPaymentAdapterInterface
import app.lorronex.bethere.fragments.SeeSurveyAnswersFragment
import app.lorronex.bethere.model.AccessControlType
import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.EventPaymentMethod
import app.lorronex.bethere.model.EventPriceType
import app.lorronex.bethere.model.User
import app.lorronex.bethere.model.VerifiedPaymentUser
import app.lorronex.bethere.utils.dpToPixels
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.Serializable
import java.security.Key
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Acts as the callback target for all four list adapters and for the receipt popup, so every row
 * action and popup close comes back to methods in this class, which then writes to the database or
 * changes view state.
 */
class VerifyPaymentFragment : Fragment(),
    PendingPaymentAdapterInterface,
    ParticipantsBusinessAdapterInterface,
    PendingAccessAdapterInterface,
    VerifyPaymentAdapterInterface,
    MercadoPagoReceiptPopupViewDelegate
{

    private lateinit var backButton: Button
    private lateinit var eventNameTextView: TextView
    private lateinit var cuposTextView: TextView

    private lateinit var navTitleTextView: TextView

    private lateinit var segmentedControlLinearLayout: LinearLayout
    private lateinit var pendingAccessSCButton: Button
    private lateinit var acceptedAccessSCButton: Button
    private lateinit var pendingPaymentsSCButton: Button
    private lateinit var verifiedPaymentsSCButton: Button
    private lateinit var descriptionTextView: TextView

    private lateinit var pendingAccessRecyclerView: RecyclerView
    private lateinit var acceptedAccessRecyclerView: RecyclerView
    private lateinit var pendingPaymentsRecyclerView: RecyclerView
    private lateinit var verifiedPaymentsRecyclerView: RecyclerView

    private lateinit var noPendingAccessRelativeLayout: RelativeLayout
    private lateinit var noAcceptedAccessRelativeLayout: RelativeLayout
    private lateinit var noPendingPaymentsRelativeLayout: RelativeLayout
    private lateinit var noVerifiedPaymentsRelativeLayout: RelativeLayout

    private lateinit var overlayView: View
    private lateinit var mercadoPagoReceiptPopupView: MercadoPagoReceiptPopupView

    private lateinit var pendingAccessLayoutManager: LinearLayoutManager
    private lateinit var acceptedAccessLayoutManager: LinearLayoutManager
    private lateinit var pendingPaymentsLayoutManager: LinearLayoutManager
    private lateinit var verifiedPaymentsLayoutManager: LinearLayoutManager

    // Nullable because each is created only on the first reload of its list; every reload builds a
    // new adapter instead of reusing the old one.
    private var pendingPaymentAdapter: PendingPaymentAdapter? = null
    private var pendingAccessAdapter: PendingAccessAdapter? = null
    private var acceptedAccessAdapter: ParticipantsBusinessAdapter? = null
    private var verifiedPaymentAdapter: VerifyPaymentAdapter? = null

    // Overwritten in onCreate whenever arguments exist, so this true only survives when the
    // fragment has no arguments at all.
    var didOpenFromChats = true
    // Maps each observed database reference to its listeners by event name; every observe method
    // adds here, and onDestroyView removes every listener found here and then clears the map.
    var observers: MutableMap<DatabaseReference, MutableMap<String, ChildEventListener?>> = mutableMapOf()

    // Hold the tab button labels, each a string resource followed by the list size in parentheses;
    // they start at " (0)" and are rebuilt by the update title methods.
    private lateinit var pendingAccessTitle: String
    private lateinit var acceptedAccessTitle: String
    private lateinit var pendingPaymentTitle: String
    private lateinit var verifiedPaymentTitle: String

    // The tab currently on screen; the checkIf*Empty methods only make a list or its empty
    // placeholder visible when this value matches that list, so updates to hidden tabs stay
    // hidden.
    private var tableType: VerifyPaymentTableType = VerifyPaymentTableType.PENDING_ACCESS

    // Shared by the adapters, the database listeners and helper classes given this fragment; the
    // set methods replace these list objects outright rather than changing their contents.
    internal var pendingAccessUsers = arrayListOf<User>()
    internal var acceptedAccessUsers = arrayListOf<User>()
    internal var pendingPaymentUsers = arrayListOf<User>()
    internal var verifiedPaymentUsers = arrayListOf<VerifiedPaymentUser>()


    // Set only from the arguments in onCreate; reading it before then throws, as with any unset
    // lateinit.
    lateinit var currentUser: User
    internal lateinit var event: Event

    // Arguments must come from newInstance or use the same keys; if arguments is null, event and
    // currentUser stay unset and onCreateView fails on its first read of event.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // On API 33 and above the typed getSerializable overload is used; older versions use
            // the untyped call and cast the result.
            event = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getSerializable(
                    "event",
                    Event::class.java
                ) as Event
            } else {
                it.getSerializable("event") as Event
            }

            currentUser = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getSerializable(
                    "currentUser",
                    User::class.java
                ) as User
            } else {
                it.getSerializable("currentUser") as User
            }
            // getBoolean returns false when the key is absent, and newInstance writes no such key,
            // so arguments made there give false here.
            didOpenFromChats = it.getBoolean("didOpenFromChats")
        }
    }

    companion object {
        /**
         * Packs the event, user and bottom-bar flag under the keys that onCreate and onDestroyView
         * read back; both model objects are cast to Serializable, so they must implement it.
         */
        @JvmStatic
        fun newInstance(currentUser:User, event: Event, shouldShowBottomBar: Boolean) =
            VerifyPaymentFragment().apply {
                Bundle().apply {
                    putSerializable("event", event as Serializable)
                    putSerializable("currentUser", currentUser as Serializable)
                    putBoolean("shouldShowBottomBar", shouldShowBottomBar)
                }.let { args ->
                    arguments = args
                }
            }
    }

    // Order matters here: views are bound and listeners set up, which already selects the pending
    // access tab, before the event-based rules below hide tabs or switch the selection.
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_verify_payment,
            container,
            false)

        setupViews(view)
        setupListeners()

        // Button labels start with a count of zero; the set methods and reloads later replace the
        // count with each list's real size.
        pendingAccessTitle = requireContext().getString(R.string.VerifyPaymentController_pendingAccess_title)+" (0)"
        acceptedAccessTitle = requireContext().getString(R.string.VerifyPaymentController_acceptedAccess_title)+" (0)"
        pendingPaymentTitle = requireContext().getString(R.string.VerifyPaymentController_pendingPayment_title)+" (0)"
        verifiedPaymentTitle = requireContext().getString(R.string.VerifyPaymentController_verifiedPayment_title)+" (0)"

        eventNameTextView.text = event.eventName
        val cupos = event.numberMaxParticipants
        val capacity = getString(R.string.VerifyPaymentController_cupos)
        // The label becomes the string resource, a colon and the event's maximum participant
        // count, for example "<label>: 50" when numberMaxParticipants is 50.
        cuposTextView.text = "$capacity: $cupos"

        //Check if user is the host
        val coHosts = event.coHosts
        if(!coHosts.isNullOrEmpty() && coHosts.first().uid == currentUser.uid) {
            // The first co-host is the host; only the host loads the lists.
            CoroutineScope(Dispatchers.Main).launch {
                // The lists are emptied before the fetches begin, so stale entries from an earlier
                // view of this fragment cannot mix with the newly loaded data.
                acceptedAccessUsers.clear()
                pendingAccessUsers.clear()
                verifiedPaymentUsers.clear()
                pendingPaymentUsers.clear()

                // Each fetch starts inside the previous completion, so the loads run strictly in
                // order: accepted access, pending access, verified payments, then pending
                // payments. The verified list has already been set by the time the pending payment
                // fetch begins.
                getUsersAcceptedAccess(event.eventID) { acceptedUsers ->
                    setAcceptedAccessUsers(acceptedUsers)
                    getUsersPendingAccess(event.eventID) { pendingUsers ->
                        setPendingAccessUsers(pendingUsers)
                        getUsersVerifiedPayment(event.eventID) { verifiedUsers ->
                            setVerifiedPaymentUsers(ArrayList(verifiedUsers))
                            // Unlike the other three steps, this completion is a
                            // PendingPaymentUsersLoaded object constructed with this fragment
                            // instead of an inline lambda.
                            getUsersPendingPayment(event.eventID, PendingPaymentUsersLoaded(this@VerifyPaymentFragment))
                        }
                    }
                }
            }
        }

        // Automatic access on a paid event needs no access approval, so both access tabs are
        // hidden. MercadoPago then leaves only the verified list, with the whole segmented control
        // hidden and the navigation title replaced, while BankTransfer opens on the pending
        // payments tab.
        if (event.accessControlType == AccessControlType.Automatic) {
            if(event.eventPriceType == EventPriceType.Paid) {
                pendingAccessSCButton.visibility = View.GONE
                acceptedAccessSCButton.visibility = View.GONE
                hidePendingAccessViews()
                hideAcceptedAccessViews()

                if (event.eventPaymentMethod == EventPaymentMethod.MercadoPago) {
                    //Hide Pending Payments and show only verified payments
                    pendingPaymentsSCButton.visibility = View.GONE
                    segmentedControlLinearLayout.visibility = View.GONE
                    handleSelectVerifiedPayments()
                    navTitleTextView.text = getString(R.string.VerifyPaymentController_navTitle_approvedPayments)
                } else if (event.eventPaymentMethod == EventPaymentMethod.BankTransfer) {
                    handleSelectPendingPayments()
                }
            }
        } else {
            // For any access control other than Automatic, a MercadoPago event still shows the
            // access tabs but hides the pending payments tab.
            if (event.eventPaymentMethod == EventPaymentMethod.MercadoPago) {
                pendingPaymentsSCButton.visibility = View.GONE
            }
        }

        //If it's free event, hide Payment Options, only show participants
        if(event.eventPriceType == EventPriceType.Free) {
            // Free events never show either payment tab, whatever their access control, so only
            // the two access tabs remain.
            pendingPaymentsSCButton.visibility = View.GONE
            verifiedPaymentsSCButton.visibility = View.GONE
            hidePendingPaymentViews()
            hideVerifiedPaymentViews()
        }

        // Obtener referencia al overlayView
        overlayView = view.findViewById(R.id.overlayView_VerifyPaymentFragment)
        overlayView.setBackgroundColor(Color.argb(102, 0, 0, 0)) // 102 es el valor alfa para el 40% de opacidad

        // Inicializar mercadoPagoReceiptPopUpView como MercadoPagoReceiptPopupView
        val margin = 32f.dpToPixels()
        // The popup is created in code and placed below the navbar separator with a 32dp margin on
        // every side; this needs the inflated root to be a RelativeLayout for the rule to apply.
        mercadoPagoReceiptPopupView = MercadoPagoReceiptPopupView(context = requireContext())
        val layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            addRule(RelativeLayout.BELOW, R.id.separator_line_navbar_VerifyPaymentFragment)  // Ajusta según el ID de tu línea separadora
            setMargins(margin, margin, margin, margin)
        }
        mercadoPagoReceiptPopupView.layoutParams = layoutParams
        // Setting the delegate routes the popup's close action to closeMercadoPagoDetails. The
        // popup is then added to the root and starts out gone until a verified payment row asks
        // for it.
        mercadoPagoReceiptPopupView.mercadoPagoReceiptPopupViewDelegate = this

        (view as ViewGroup).addView(mercadoPagoReceiptPopupView)

        // Ocultar inicialmente
        mercadoPagoReceiptPopupView.visibility = View.GONE

        return view
    }

    // Reads payment-accepted-users/<eventID> once; the listener object receives the completion and
    // this fragment and decides what list to pass back.
    fun getUsersVerifiedPayment(
        eventID: String,
        completion: (verifiedPaymentUsers: List<VerifiedPaymentUser>) -> Unit
    ) {
        val reference = FirebaseDatabase.getInstance().getReference("payment-accepted-users").child(eventID)
        val listener = GetUsersVerifiedPaymentListener(completion, this)
        reference.addListenerForSingleValueEvent(listener)
    }

    // Keeps the verified payments list in step with payment-accepted-users/<eventID>. Additions
    // either build a bank transfer entry here or go to a helper, and removals go to
    // RemoveVerifiedPaymentUser.
    internal fun observeVerifiedPaymentUsers(eventID: String) {
        val reference = FirebaseDatabase.getInstance().reference.child("payment-accepted-users").child(eventID)
        val childEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Children with no key are ignored.
                val origKey = dataSnapshot.key ?: return

                // A key that is already in the verified list is skipped, so the initial one-shot
                // load and this listener's replay of existing children do not add the same user
                // twice.
                for (user in verifiedPaymentUsers) {
                    if (user.user.uid == origKey) return
                }

                val data = dataSnapshot.value as? Map<String, Any>
                val key = origKey.replace(",", ".")

                // Only children whose decoded key is an email and whose value is a map are built
                // inline. Every other child, including one with no data, is handed to
                // ProcessAddedPaymentUser on the IO dispatcher together with its original key.
                if (!isValidEmail(key) || data == null) {
                    CoroutineScope(Dispatchers.IO).launch {
                        ProcessAddedPaymentUser(data, origKey, this@VerifyPaymentFragment).run()
                    }
                    return
                }

                // A child with no string name is dropped silently. The locale falls back to "es",
                // and the built user is marked as an email user whose payment is accepted.
                val username = data["name"] as? String ?: return
                val locale = data["locale"] as? String ?: "es"
                val user = User(
                    mapOf(
                        "name" to username,
                        "isEmailUser" to true,
                        "uid" to origKey,
                        "locale" to locale,
                        "isPaymentAccepted" to true
                    )
                )
                user.proofImageUrl = data["proofImageURL"] as String

                // A missing or non-numeric timestamp becomes 0; any number, integer or floating,
                // is converted to a Long.
                val timestamp = (data["timestamp"] as? Number)?.toLong() ?: 0L

                val verifiedPaymentUser = VerifiedPaymentUser(
                    user = user,
                    externalReference = null,
                    mercadoPagoPaymentID = null,
                    paymentMethod = "BankTransfer",
                    timestamp = timestamp
                )

                // Adding to the verified list also removes that key from both pending lists, so a
                // user confirmed elsewhere stops showing as pending access or pending payment.
                verifiedPaymentUsers.add(verifiedPaymentUser)
                pendingAccessUsers.removeAll { it.uid == origKey }
                pendingPaymentUsers.removeAll { it.uid == origKey }

                // Switch to main thread
                if (isAdded) {
                    // The reloads run through runOnUiThread, and only while the fragment is
                    // attached, because they replace adapters and change view visibility.
                    val activity = activity
                    activity?.runOnUiThread {
                        reloadVerifiedPaymentsRecyclerView()
                        reloadPendingPaymentsRecyclerView()
                        reloadPendingAccessRecyclerView()
                    }
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            // Removal is delegated to RemoveVerifiedPaymentUser, which gets this fragment and the
            // removed key and runs on the main dispatcher.
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val key = dataSnapshot.key ?: return

                CoroutineScope(Dispatchers.Main).launch {
                    RemoveVerifiedPaymentUser(this@VerifyPaymentFragment, key).run()
                }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }

        // The same listener object is stored under two names; onDestroyView filters duplicates
        // with distinct, so it is removed from the reference only once.
        reference.addChildEventListener(childEventListener)

        // Add the listener to our observers data structure
        observers.getOrPut(reference) { mutableMapOf() }["childAdded"] = childEventListener
        observers[reference]?.put("childRemoved", childEventListener)
    }

    // Uses the platform's EMAIL_ADDRESS pattern and requires the whole string to match, not just a
    // substring.
    internal fun isValidEmail(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    // One-shot read of payment-proof-users/<eventID>; PendingPaymentListener receives both the
    // completion and this fragment.
    internal fun getUsersPendingPayment(
        eventID: String,
        completion: (pendingPaymentUsers: ArrayList<User>) -> Unit
    ) {
        val reference = FirebaseDatabase.getInstance().reference.child("payment-proof-users").child(eventID)
        val listener = PendingPaymentListener(completion, this)
        reference.addListenerForSingleValueEvent(listener)
    }

    // Only childAdded is handled for payment-proof-users/<eventID>. addChildEventListener returns
    // the listener it registers, so that return value is what gets stored for removal in
    // onDestroyView.
    internal fun observePendingPaymentUsers(eventID: String) {
        val reference = FirebaseDatabase.getInstance().reference.child("payment-proof-users").child(eventID)
        observers.getOrPut(reference) { mutableMapOf() }["childAdded"] = reference.addChildEventListener(object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // A key already in the pending payment list or the verified list is ignored, so a
                // user whose payment was already confirmed is not put back as pending.
                val key = dataSnapshot.key ?: return

                // User already in pendingPayment data structure
                if (pendingPaymentUsers.any {it.uid == key}) {
                    return
                }

                // User already in verifiedPayment data structure
                if (verifiedPaymentUsers.any {it.user.uid == key}) {
                    return
                }

                // Building and inserting the user is left to PendingPaymentUserAdder on the IO
                // dispatcher, which receives the whole snapshot as well as the key.
                CoroutineScope(Dispatchers.IO).launch {
                    PendingPaymentUserAdder(dataSnapshot, key, this@VerifyPaymentFragment).execute()
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        })
    }

    // One-shot read of access-requested-users/<eventID>; this listener gets only the completion,
    // with no reference to the fragment.
    internal fun getUsersPendingAccess(
        eventID: String,
        completion: (pendingAccessUsers: ArrayList<User>) -> Unit
    ) {
        val reference = FirebaseDatabase.getInstance().reference.child("access-requested-users").child(eventID)
        val listener = PendingAccessListener(completion)

        reference.addListenerForSingleValueEvent(listener)
    }

    // One-shot read of external-event-registrations/<eventID>, which holds registrations keyed by
    // comma-encoded email.
    internal fun getUsersExternalPendingAccess(
        eventID: String,
        completion: (pendingExternalAccessUsers: ArrayList<User>) -> Unit
    ) {
        val reference = FirebaseDatabase.getInstance().reference.child("external-event-registrations").child(eventID)
        val listener = ExternalPendingAccessListener(completion, this)
        reference.addListenerForSingleValueEvent(listener)
    }

    // Tracks access-requested-users/<eventID>. Each added key goes to PendingAccessUserAdder on
    // IO, and each removed key is taken out of the local list at once.
    internal fun observePendingAccessUsers(eventID: String) {
        val reference = FirebaseDatabase.getInstance().reference.child("access-requested-users").child(eventID)
        observers.getOrPut(reference) { mutableMapOf() }["childAdded"] = reference.addChildEventListener(object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val key = dataSnapshot.key ?: return

                CoroutineScope(Dispatchers.IO).launch {
                    PendingAccessUserAdder(key, this@VerifyPaymentFragment).execute()
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                // Remove the user from the pending access list
                val key = dataSnapshot.key ?: return

                // The removal holds a lock on the current list object, and the list is then
                // reloaded. A request deleted by continueConfirmingAccess reaches this callback
                // while the observer is attached.
                synchronized(pendingAccessUsers) {
                    pendingAccessUsers.removeAll { it.uid == key }
                }
                reloadPendingAccessRecyclerView()
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // This method is called if the order of the children changes
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
    }

    // Tracks external-event-registrations/<eventID>. Parsing happens in the lambda below, while
    // the listener class decides which child events invoke it.
    internal fun observeExternalPendingAccess(eventID: String) {
        val reference = FirebaseDatabase.getInstance().reference.child("external-event-registrations").child(eventID)

        // Parses one registration: name, locale (default "es") and the verified, isPaymentAccepted
        // and isAccessAccepted flags, where a missing or non-Boolean flag counts as false. It then
        // hands off to handleExternalRegistration on IO.
        val handleRegistration = { dataSnapshot: DataSnapshot ->
            val data = dataSnapshot.value as? Map<String, Any>
            val key = dataSnapshot.key
            val username = data?.get("name") as? String
            val isVerified = (data?.get("verified") as? Boolean) ?: false
            val locale = data?.get("locale") as? String ?: "es"
            val isPaymentAccepted = (data?.get("isPaymentAccepted") as? Boolean) ?: false
            val isAccessAccepted = (data?.get("isAccessAccepted") as? Boolean) ?: false

            // Only verified registrations are handled
            if (isVerified && username != null && key != null) {
                CoroutineScope(Dispatchers.IO).launch {
                    handleExternalRegistration(
                        username,
                        key,
                        locale,
                        isPaymentAccepted,
                        isAccessAccepted,
                        data
                    )
                }
            }
        }

        // The wrapper listener receives the parsing lambda and this fragment; the listener it
        // returns is what gets stored for cleanup.
        observers.getOrPut(reference) { mutableMapOf() }["childAdded"] = reference.addChildEventListener(ExternalPendingAccessChildEventListener(handleRegistration, this))
    }

    // One-shot read of access-accepted-users/<eventID>; the results are passed to the completion
    // via UsersAcceptedAccessListener.
    private fun getUsersAcceptedAccess(
        eventID: String,
        completion: (acceptedAccessUsers: ArrayList<User>) -> Unit
    ) {
        val reference = FirebaseDatabase.getInstance().reference.child("access-accepted-users").child(eventID)
        val listener = UsersAcceptedAccessListener(completion)
        reference.addListenerForSingleValueEvent(listener)
    }

    // Tracks additions to access-accepted-users/<eventID>. Entries whose value is not a map are
    // skipped, and an absent or non-Boolean isExternal counts as an app user.
    internal fun observeAcceptedAccessUsers(eventID: String) {
        val reference = FirebaseDatabase.getInstance().reference.child("access-accepted-users").child(eventID)
        observers.getOrPut(reference) { mutableMapOf() }["childAdded"] = reference.addChildEventListener(object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val key = dataSnapshot.key ?: return
                val data = dataSnapshot.value as? Map<String, Any> ?: return
                val isExternal = (data["isExternal"] as? Boolean) ?: false

                CoroutineScope(Dispatchers.IO).launch {
                    handleAcceptedAccessUserAdded(isExternal, data, key)
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // This method is called if the order of the children changes
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
    }

    // Each reload returns early when the fragment has no FragmentActivity context, for example
    // once detached. Otherwise it builds a new adapter over the current list object, which the set
    // methods may have swapped out, and then refreshes the tab label and visibility.
    internal fun reloadPendingAccessRecyclerView() {
        val context = this.context as? FragmentActivity ?: return
        pendingAccessAdapter = PendingAccessAdapter(
            context,
            event,
            pendingAccessUsers
        )
        pendingAccessAdapter?.useInterface(this)
        pendingAccessRecyclerView.adapter = pendingAccessAdapter

        pendingAccessAdapter?.notifyDataSetChanged()

        updatePendingAccessTitle()

        checkIfPendingAccessUsersEmpty()
    }

    // The accepted list uses ParticipantsBusinessAdapter, with the event passed by name; as in the
    // other reloads, this fragment is registered as the adapter's callback.
    internal fun reloadAcceptedAccessRecyclerView() {
        val context = this.context as? FragmentActivity ?: return
        acceptedAccessAdapter = ParticipantsBusinessAdapter(
            context,
            acceptedAccessUsers,
            event = event
        )
        acceptedAccessAdapter?.useInterface(this)
        acceptedAccessRecyclerView.adapter = acceptedAccessAdapter

        acceptedAccessAdapter?.notifyDataSetChanged()

        updateAcceptedAccessTitle()

        checkIfAcceptedAccessUsersEmpty()
    }

    // The pending payment adapter gets the current user rather than the event, unlike the access
    // adapters.
    internal fun reloadPendingPaymentsRecyclerView() {
        val context = this.context as? FragmentActivity ?: return
        pendingPaymentAdapter = PendingPaymentAdapter(
            context,
            currentUser,
            pendingPaymentUsers
        )
        pendingPaymentAdapter?.useInterface(this)
        pendingPaymentsRecyclerView.adapter = pendingPaymentAdapter

        pendingPaymentAdapter?.notifyDataSetChanged()

        updatePendingPaymentTitle()

        checkIfPendingPaymentUsersEmpty()
    }

    // The verified adapter gets both the current user and the event. Row taps that open receipt
    // details come back through didTapShowMercadoPagoDetails.
    internal fun reloadVerifiedPaymentsRecyclerView() {
        val context = this.context as? FragmentActivity ?: return
        verifiedPaymentAdapter = VerifyPaymentAdapter(
            context,
            currentUser,
            event,
            verifiedPaymentUsers
        )
        verifiedPaymentAdapter?.useInterface(this)
        verifiedPaymentsRecyclerView.adapter = verifiedPaymentAdapter

        verifiedPaymentAdapter?.notifyDataSetChanged()

        updateVerifiedPaymentTitle()

        checkIfVerifiedPaymentUsersEmpty()
    }

    // Binds every view by ID. The host must be a FragmentActivity, since the layout managers cast
    // the context to it.
    private fun setupViews(view: View) {
        backButton = view.findViewById(R.id.back_button_VerifyPaymentFragment)
        eventNameTextView = view.findViewById(R.id.eventName_textView_VerifyPaymentFragment)
        cuposTextView = view.findViewById(R.id.cupos_textView_VerifyPaymentFragment)

        navTitleTextView = view.findViewById(R.id.navTitle_TextView_VerifyPaymentFragment)

        segmentedControlLinearLayout = view.findViewById(R.id.segmented_control_VerifyPaymentFragment)
        pendingAccessSCButton = view.findViewById(R.id.pendingAccess_scButton_VerifyPaymentFragment)
        acceptedAccessSCButton = view.findViewById(R.id.acceptedAccess_scButton_VerifyPaymentFragment)
        pendingPaymentsSCButton = view.findViewById(R.id.pendingPayments_scButton_VerifyPaymentFragment)
        verifiedPaymentsSCButton = view.findViewById(R.id.verifiedPayments_scButton_VerifyPaymentFragment)
        descriptionTextView = view.findViewById(R.id.description_textView_VerifyPaymentFragment)

        pendingAccessRecyclerView =
            view.findViewById(R.id.pendingAccess_recyclerView_VerifyPaymentFragment)
        acceptedAccessRecyclerView =
            view.findViewById(R.id.acceptedAccess_recyclerView_VerifyPaymentFragment)
        pendingPaymentsRecyclerView =
            view.findViewById(R.id.pendingPayments_recyclerView_VerifyPaymentFragment)
        verifiedPaymentsRecyclerView =
            view.findViewById(R.id.verifiedPayments_recyclerView_VerifyPaymentFragment)

        // Each list gets its own vertical layout manager that is not reversed, because a layout
        // manager cannot be attached to more than one RecyclerView.
        pendingAccessLayoutManager = LinearLayoutManager(context as FragmentActivity, RecyclerView.VERTICAL, false)
        pendingAccessRecyclerView.layoutManager = pendingAccessLayoutManager
        acceptedAccessLayoutManager = LinearLayoutManager(context as FragmentActivity, RecyclerView.VERTICAL, false)
        acceptedAccessRecyclerView.layoutManager = acceptedAccessLayoutManager
        pendingPaymentsLayoutManager = LinearLayoutManager(context as FragmentActivity, RecyclerView.VERTICAL, false)
        pendingPaymentsRecyclerView.layoutManager = pendingPaymentsLayoutManager
        verifiedPaymentsLayoutManager = LinearLayoutManager(context as FragmentActivity, RecyclerView.VERTICAL, false)
        verifiedPaymentsRecyclerView.layoutManager = verifiedPaymentsLayoutManager

        noPendingAccessRelativeLayout =
            view.findViewById(R.id.noPendingAccess_relativeLayout_VerifyPaymentFragment)
        noAcceptedAccessRelativeLayout =
            view.findViewById(R.id.noAcceptedAccess_relativeLayout_VerifyPaymentFragment)
        noVerifiedPaymentsRelativeLayout =
            view.findViewById(R.id.noVerifiedPayments_relativeLayout_VerifyPaymentFragment)
        noPendingPaymentsRelativeLayout =
            view.findViewById(R.id.noPendingPayments_relativeLayout_VerifyPaymentFragment)
    }

    // Both exits pop this fragment's back stack when it has entries and otherwise leave the
    // screen, and both reset isVerifyPaymentClicked.
    private fun setupListeners() {
        backButton.setOnClickListener {
            val activity = context as FragmentActivity

            val fm = activity.supportFragmentManager
            // The on-screen button uses the activity's fragment manager and finishes the activity
            // when its back stack is empty.
            if (fm.backStackEntryCount > 0) {
                fm.popBackStack( )
            } else {
                activity.finish()
            }
            // isVerifyPaymentClicked is cleared on both exit paths, the button and system back.
            isVerifyPaymentClicked = false
        }
        // The system back callback uses the parent fragment manager instead. When that back stack
        // is empty, it disables itself before forwarding the press, so the dispatcher skips it and
        // the press does not loop back here.
        val callback = object: OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val fm = parentFragmentManager
                if (fm.backStackEntryCount > 0) {
                    fm.popBackStack( )
                } else {
                    isEnabled = false
                    requireActivity().onBackPressed()
                }
                isVerifyPaymentClicked = false
            }
        }
        // Tying the callback to viewLifecycleOwner removes it automatically when the view is
        // destroyed, so a stale callback never handles back after this screen is gone.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)


        pendingAccessSCButton.setOnClickListener {
            handleSelectPendingAccess()
        }

        acceptedAccessSCButton.setOnClickListener {
            handleSelectAcceptedAccess()
        }

        pendingPaymentsSCButton.setOnClickListener {
            handleSelectPendingPayments()
        }

        verifiedPaymentsSCButton.setOnClickListener {
            handleSelectVerifiedPayments()
        }

        // Pending access is the tab selected by default; onCreateView may change it afterwards,
        // depending on the event.
        handleSelectPendingAccess()
    }

    // Every handleSelect method follows the same steps: record the tab, highlight its button, show
    // its list or placeholder, reset the other three tabs, then set the description text.
    private fun handleSelectPendingAccess() {
        // tableType must be set before the empty check, because that check only shows views for
        // the active tab.
        tableType = VerifyPaymentTableType.PENDING_ACCESS

        val selectedGradientBackground = ResourcesCompat.getDrawable(resources, R.drawable.selected_segmented_control_background, null)
        val textColor = ContextCompat.getColor(context as FragmentActivity, R.color.colorPrimary2d)
        pendingAccessSCButton.background = selectedGradientBackground
        pendingAccessSCButton.setTextColor(textColor)

        checkIfPendingAccessUsersEmpty()

        hideAcceptedAccessViews()
        hidePendingPaymentViews()
        hideVerifiedPaymentViews()

        // The description depends on price type; for any price type other than Free or Paid it
        // keeps whatever text and visibility it had before.
        if(event.eventPriceType == EventPriceType.Free) {
            descriptionTextView.visibility = View.VISIBLE
            descriptionTextView.text = getString(R.string.VerifyPaymentController_pendingAccess_free_description)
        } else if(event.eventPriceType == EventPriceType.Paid) {
            descriptionTextView.visibility = View.VISIBLE
            descriptionTextView.text = getString(R.string.VerifyPaymentController_pendingAccess_paid_description)
        }
    }

    // Empty list: the list is hidden, and the placeholder is shown only on the active tab.
    // Non-empty list: the list is shown only on the active tab, and the placeholder is always
    // hidden.
    private fun checkIfPendingAccessUsersEmpty() {
        if (pendingAccessUsers.isEmpty()) {
            pendingAccessRecyclerView.visibility = View.GONE

            if(tableType == VerifyPaymentTableType.PENDING_ACCESS) {
                noPendingAccessRelativeLayout.visibility = View.VISIBLE
            }
        } else {
            if(tableType == VerifyPaymentTableType.PENDING_ACCESS) {
                pendingAccessRecyclerView.visibility = View.VISIBLE
            }

            noPendingAccessRelativeLayout.visibility = View.GONE
        }
    }

    // Same selection steps as pending access, applied to the accepted access tab and its free or
    // paid description.
    private fun handleSelectAcceptedAccess() {
        tableType = VerifyPaymentTableType.ACCEPTED_ACCESS

        val selectedGradientBackground = ResourcesCompat.getDrawable(resources, R.drawable.selected_segmented_control_background, null)
        val textColor = ContextCompat.getColor(context as FragmentActivity, R.color.colorPrimary2d)
        acceptedAccessSCButton.background = selectedGradientBackground
        acceptedAccessSCButton.setTextColor(textColor)

        checkIfAcceptedAccessUsersEmpty()

        hidePendingAccessViews()
        hidePendingPaymentViews()
        hideVerifiedPaymentViews()

        if(event.eventPriceType == EventPriceType.Free) {
            descriptionTextView.visibility = View.VISIBLE
            descriptionTextView.text = getString(R.string.VerifyPaymentController_acceptedAccess_free_description)
        } else if(event.eventPriceType == EventPriceType.Paid) {
            descriptionTextView.visibility = View.VISIBLE
            descriptionTextView.text = getString(R.string.VerifyPaymentController_acceptedAccess_paid_description)
        }
    }

    // Same visibility rule as the pending access check, applied to the accepted list and its
    // placeholder.
    private fun checkIfAcceptedAccessUsersEmpty() {
        if (acceptedAccessUsers.isEmpty()) {
            acceptedAccessRecyclerView.visibility = View.GONE

            if(tableType == VerifyPaymentTableType.ACCEPTED_ACCESS) {
                noAcceptedAccessRelativeLayout.visibility = View.VISIBLE
            }
        } else {
            if(tableType == VerifyPaymentTableType.ACCEPTED_ACCESS) {
                acceptedAccessRecyclerView.visibility = View.VISIBLE
            }

            noAcceptedAccessRelativeLayout.visibility = View.GONE
        }
    }

    // Exposes the active tab to other code, such as helpers that receive this fragment.
    fun getTableType(): VerifyPaymentTableType {
        return tableType
    }

    // Only changes the value that the empty checks compare against; buttons, lists and
    // placeholders are not restyled until a later check or selection.
    fun setTableType(value: VerifyPaymentTableType) {
        tableType = value
    }

    // The description here does not depend on price type, because this tab is only reachable on
    // paid events.
    private fun handleSelectPendingPayments() {
        tableType = VerifyPaymentTableType.PENDING_PAYMENTS

        val selectedGradientBackground = ResourcesCompat.getDrawable(resources, R.drawable.selected_segmented_control_background, null)
        val textColor = ContextCompat.getColor(context as FragmentActivity, R.color.colorPrimary2d)
        pendingPaymentsSCButton.background = selectedGradientBackground
        pendingPaymentsSCButton.setTextColor(textColor)

        checkIfPendingPaymentUsersEmpty()

        hidePendingAccessViews()
        hideAcceptedAccessViews()
        hideVerifiedPaymentViews()

        descriptionTextView.visibility = View.VISIBLE
        descriptionTextView.text = getString(R.string.VerifyPaymentController_pendingPayment_description)
    }

    // Same visibility rule as the other empty checks, applied to the pending payment list.
    private fun checkIfPendingPaymentUsersEmpty() {
        if (pendingPaymentUsers.isEmpty()) {
            pendingPaymentsRecyclerView.visibility = View.GONE

            if(tableType == VerifyPaymentTableType.PENDING_PAYMENTS) {
                noPendingPaymentsRelativeLayout.visibility = View.VISIBLE
            }
        } else {
            if(tableType == VerifyPaymentTableType.PENDING_PAYMENTS) {
                pendingPaymentsRecyclerView.visibility = View.VISIBLE
            }

            noPendingPaymentsRelativeLayout.visibility = View.GONE
        }
    }

    // Called directly from onCreateView for automatic MercadoPago events, where this tab is the
    // only one left.
    private fun handleSelectVerifiedPayments() {
        tableType = VerifyPaymentTableType.VERIFIED_PAYMENTS

        val selectedGradientBackground = ResourcesCompat.getDrawable(resources, R.drawable.selected_segmented_control_background, null)
        val textColor = ContextCompat.getColor(context as FragmentActivity, R.color.colorPrimary2d)
        verifiedPaymentsSCButton.background = selectedGradientBackground
        verifiedPaymentsSCButton.setTextColor(textColor)

        checkIfVerifiedPaymentUsersEmpty()

        hidePendingAccessViews()
        hideAcceptedAccessViews()
        hidePendingPaymentViews()

        descriptionTextView.visibility = View.VISIBLE
        descriptionTextView.text = getString(R.string.VerifyPaymentController_verifiedPayment_description)
    }

    // Same visibility rule as the other empty checks, applied to the verified list and its
    // placeholder.
    private fun checkIfVerifiedPaymentUsersEmpty() {
        if (verifiedPaymentUsers.isEmpty()) {
            verifiedPaymentsRecyclerView.visibility = View.GONE

            if(tableType == VerifyPaymentTableType.VERIFIED_PAYMENTS) {
                noVerifiedPaymentsRelativeLayout.visibility = View.VISIBLE
            }
        } else {
            if(tableType == VerifyPaymentTableType.VERIFIED_PAYMENTS) {
                verifiedPaymentsRecyclerView.visibility = View.VISIBLE
            }

            noVerifiedPaymentsRelativeLayout.visibility = View.GONE
        }
    }

    // Each hide method resets a tab button to a transparent background with white text and hides
    // both its list and placeholder, undoing that tab's selected state.
    private fun hidePendingAccessViews() {
        pendingAccessSCButton.setBackgroundColor(Color.TRANSPARENT)
        pendingAccessSCButton.setTextColor(Color.WHITE)

        pendingAccessRecyclerView.visibility = View.GONE
        noPendingAccessRelativeLayout.visibility = View.GONE
    }

    private fun hideAcceptedAccessViews() {
        acceptedAccessSCButton.setBackgroundColor(Color.TRANSPARENT)
        acceptedAccessSCButton.setTextColor(Color.WHITE)

        acceptedAccessRecyclerView.visibility = View.GONE
        noAcceptedAccessRelativeLayout.visibility = View.GONE
    }

    private fun hidePendingPaymentViews() {
        pendingPaymentsSCButton.setBackgroundColor(Color.TRANSPARENT)
        pendingPaymentsSCButton.setTextColor(Color.WHITE)

        pendingPaymentsRecyclerView.visibility = View.GONE
        noPendingPaymentsRelativeLayout.visibility = View.GONE
    }

    private fun hideVerifiedPaymentViews() {
        verifiedPaymentsSCButton.setBackgroundColor(Color.TRANSPARENT)
        verifiedPaymentsSCButton.setTextColor(Color.WHITE)

        verifiedPaymentsRecyclerView.visibility = View.GONE
        noVerifiedPaymentsRelativeLayout.visibility = View.GONE
    }

    // Each set method replaces the list object and refreshes only the tab label; showing the list
    // again is left to the reload methods.
    private fun setPendingAccessUsers(value: ArrayList<User>) {
        pendingAccessUsers = value
        updatePendingAccessTitle()
    }
    private fun setAcceptedAccessUsers(value: ArrayList<User>) {
        acceptedAccessUsers= value
        updateAcceptedAccessTitle()
    }
    private fun setPendingPaymentUsers(value: ArrayList<User>) {
        pendingPaymentUsers = value
        updatePendingPaymentTitle()
    }
    private fun setVerifiedPaymentUsers(value: ArrayList<VerifiedPaymentUser>) {
        verifiedPaymentUsers = value
        updateVerifiedPaymentTitle()
    }

    @SuppressLint("SetTextI18n")
    private fun updatePendingAccessTitle() {
        val size = pendingAccessUsers.size
        // Returns without changing the label if the fragment has no context. For example, three
        // pending users produce "<title> (3)".
        pendingAccessTitle = (context ?: return).getString(R.string.VerifyPaymentController_pendingAccess_title)+" ("+size+")"
        pendingAccessSCButton.text = pendingAccessTitle
    }

    @SuppressLint("SetTextI18n")
    private fun updateAcceptedAccessTitle() {
        val size = acceptedAccessUsers.size
        acceptedAccessTitle = (context ?: return).getString(R.string.VerifyPaymentController_acceptedAccess_title)+" ("+size+")"
        acceptedAccessSCButton.text = acceptedAccessTitle
    }

    @SuppressLint("SetTextI18n")
    private fun updatePendingPaymentTitle() {
        val size = pendingPaymentUsers.size
        pendingPaymentTitle = (context ?: return).getString(R.string.VerifyPaymentController_pendingPayment_title)+" ("+size+")"
        pendingPaymentsSCButton.text = pendingPaymentTitle
    }

    @SuppressLint("SetTextI18n")
    private fun updateVerifiedPaymentTitle() {
        val size = verifiedPaymentUsers.size
        verifiedPaymentTitle = (context ?: return).getString(R.string.VerifyPaymentController_verifiedPayment_title)+" ("+size+")"
        verifiedPaymentsSCButton.text = verifiedPaymentTitle
    }

    // Removes every recorded database listener before the view goes away, so no callback
    // afterwards touches views that no longer exist.
    override fun onDestroyView() {
        super.onDestroyView()

        observers.forEach { (reference, listeners) ->
            listeners.values.filterNotNull().distinct().forEach { reference.removeEventListener(it) }
        }
        // Clearing the map lets a recreated view register its listeners again without keeping
        // entries for removed ones.
        observers.clear()

        // With no arguments the flag defaults to false, so the bottom bar is hidden.
        val shouldShowBottomBar = arguments?.getBoolean("shouldShowBottomBar") ?: false

        // Assumes the host activity layout contains a nav_view; the bar's visibility is restored
        // according to the flag passed to newInstance.
        val bottomNavBar = requireActivity().findViewById<BottomNavigationView>(R.id.nav_view)
        bottomNavBar.visibility = if (shouldShowBottomBar) View.VISIBLE else View.GONE
    }

    // Pending Payments Section

    // MARK: - PendingPaymentAdapterInterface
    override fun pressConfirmPayment(user: User) {
        didApprovePayment(user)
    }

    // Records a confirmed bank transfer under payment-accepted-users/<eventID>/<uid>. Only if that
    // write succeeds does it update the registration for an email user, or the going and
    // payment-accepted nodes for an app user.
    private fun updateAcceptedPaymentUsersInFirebase(user: User) {
        val eventID = event.eventID
        val userID = user.uid
        val currentTimeMillis = System.currentTimeMillis()

        // The stored method is always "BankTransfer", and the timestamp is the full millisecond
        // time with no rounding, unlike the one written when access is confirmed.
        val map = mutableMapOf(
            "timestamp" to currentTimeMillis,
            "paymentMethod" to "BankTransfer",
            "name" to user.name,
        )

        // Add proofImageURL only if it's not null
        user.proofImageUrl?.let {
            // proofImageURL is added only when present, so updateChildren leaves any existing
            // proof URL untouched when the user has none.
            map["proofImageURL"] = it
        }

        val paymentAcceptedUsersRef = FirebaseDatabase.getInstance().reference
            .child("payment-accepted-users").child(eventID).child(userID)

        val data = map as Map<String, Any>

        // If the first write fails, nothing else is written and nothing is reported.
        paymentAcceptedUsersRef.updateChildren(data).addOnCompleteListener { task ->
            if (!task.isSuccessful) return@addOnCompleteListener

            // Email users are identified by their comma-encoded address; only their registration's
            // isPaymentAccepted flag is set, and they are not added to the going nodes.
            if (user.isEmailUser) {
                val updatePaymentStatusMap = mapOf("isPaymentAccepted" to true)
                FirebaseDatabase.getInstance().reference
                    .child("external-event-registrations").child(eventID).child(userID)
                    .updateChildren(updatePaymentStatusMap)

                if(event.eventPaymentMethod == EventPaymentMethod.BankTransfer) {
                    val externalRegistrationEmail = user.uid.replace(",", ".")

                    val functions = Firebase.functions

                    // The host username comes from the first co-host, matching the host check in
                    // onCreateView.
                    val nameHost = event.coHosts.first().username

                    // Create the arguments to the callable function.
                    val data = hashMapOf(
                        "name" to user.name,
                        "email" to externalRegistrationEmail,
                        "eventId" to eventID,
                        "hostUsername" to nameHost,
                        "locale" to user.locale
                    )

                    // The callable's result is not used, and a failure is ignored.
                    functions.getHttpsCallable("sendEventTicketEmail").call(data)
                        .addOnSuccessListener { }
                        .addOnFailureListener {} // Handle event ticket email failure
                }
            } else {
                // App users are marked going in both directions, as going-users/<eventID>/<uid>
                // and going-events/<uid>/<eventID>, and payment-accepted-events/<uid> also records
                // the event, all with the same timestamp.
                val map = mapOf(userID to currentTimeMillis)

                FirebaseDatabase.getInstance().reference.child("going-users").child(eventID).updateChildren(map)
                val eventMap = mapOf(eventID to currentTimeMillis)
                FirebaseDatabase.getInstance().reference.child("going-events").child(userID).updateChildren(eventMap)
                val mapPaymentAcceptedEvents = mapOf(eventID to currentTimeMillis)
                FirebaseDatabase.getInstance().reference.child("payment-accepted-events").child(userID).updateChildren(mapPaymentAcceptedEvents).addOnCompleteListener { innerTask ->
                    innerTask.isSuccessful
                }
            }
        }
    }

    /*
     Triggered when host presses "confirm payment" button for a particular attendant.
     */
    fun didApprovePayment(user: User) {
        // Create the AlertDialog
        val confirmPaymentAlertTitle = requireContext().getString(R.string.VerifyPaymentController_confirmPayment_alert_title)
        // Title and message are each a string resource followed by a space and the user's
        // username.
        val title = "$confirmPaymentAlertTitle ${user.username}"

        val confirmPaymentAlertMessage = requireContext().getString(R.string.VerifyPaymentController_confirmPayment_alert_message)
        val message = "$confirmPaymentAlertMessage ${user.username}"

        // Nothing is written unless the host taps Yes; Cancel only closes the dialog.
        val alertDialog = AlertDialog.Builder(context).apply {
            setTitle(title)
            setMessage(message)
            setPositiveButton(requireContext().getString(R.string.Yes)) { _, _ ->
                updateAcceptedPaymentUsersInFirebase(user)
            }
            setNegativeButton(requireContext().getString(R.string.cancel), null)
        }.create()

        // Button styling is applied when the dialog is shown, because AlertDialog.getButton
        // returns null before show.
        alertDialog.setOnShowListener {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.DKGRAY)
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.DKGRAY)

            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).isAllCaps = false
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).isAllCaps = false
        }

        alertDialog.show()
    }

    /*
    Triggered when host presses "see answers" button for a particular attendant.
     */
    override fun pressSeeAnswers(user: User) {
        // Runs only while the global logged-in user is non-null; otherwise the tap does nothing.
        loggedInUser?.let {
            // User is logged in.

            // Code to navigate to See Survey Answers Fragment
            val seeSurveyAnswersFragment = SeeSurveyAnswersFragment.newInstance(
                user,
                event,
                false
            )

            // Get the host activity
            val context = context as FragmentActivity

            // Hide the nav_view
            val navView = context.findViewById<BottomNavigationView>(R.id.nav_view)
            // The bottom bar is hidden for the answers screen; onDestroyView of this fragment
            // brings it back according to its own flag.
            navView.visibility = View.GONE

            // Get the FragmentManager
            val fragmentManager = context.supportFragmentManager

            // Start a new FragmentTransaction
            val transaction = fragmentManager.beginTransaction()

            // Enter slides in from the right and pop-exit slides out to the right, with no
            // animation for the fragment underneath. add is used rather than replace, so this
            // fragment stays in place beneath, and the back stack entry lets back return to it.
            transaction.setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.none,
                R.anim.none,
                R.anim.slide_out_right
            )

            // Add the SeeSurveyAnswersFragment to the transaction
            transaction.add(R.id.container, seeSurveyAnswersFragment)

            // Add this transaction to the back stack
            transaction.addToBackStack(null)

            // Commit the transaction
            transaction.commit()
        }
    }

    // Pending Access Section
    // MARK: - Helper Methods
    private fun showAcceptAccessAlert(user: User) {

        // Asks the host before accepting someone past capacity. Yes continues with
        // continueConfirmingAccess and closes the dialog; Cancel closes it with no write.
        val builder = AlertDialog.Builder(requireActivity())

        val title = requireActivity().getString(R.string.VerifyPaymentController_acceptMoreParticipants_alertTitle)
        val message =requireActivity().getString(R.string.VerifyPaymentController_acceptMoreParticipants_alertMessage_free)
        val yesString = requireActivity().getString(R.string.Yes)
        val cancelString = requireActivity().getString(R.string.cancel)

        // 2. Set up the buttons
        builder.apply {
            setTitle(title)
            setMessage(message)
            // The dialog is dismissed after the database writes have been started, not after they
            // finish.
            setPositiveButton(yesString) { dialog, _ ->
                continueConfirmingAccess(user)
                dialog.dismiss()
            }
            setNegativeButton(cancelString) { dialog, _ ->
                dialog.dismiss()
            }
        }

        // 3. Create the AlertDialog
        val alertDialog = builder.create()

        // Colors are set on show for the same reason as in didApprovePayment: before that point
        // the buttons do not exist.
        alertDialog.setOnShowListener {
            val yesButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val noButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)

            yesButton.setTextColor(Color.DKGRAY)
            noButton.setTextColor(Color.DKGRAY)
        }

        alertDialog.show()
    }

    // Capacity is counted from the local accepted list. With a maximum of 50 and 50 users already
    // accepted, a manual-access event asks first, whereas automatic events always continue. Price
    // types other than Free or Paid do nothing.
    override fun pressConfirmAccess(user: User) {
        // If a manual-access event is full, ask before accepting more participants

        val numberMaxParticipants = event.numberMaxParticipants
        val totalAttendee = acceptedAccessUsers.count()

        if(event.eventPriceType == EventPriceType.Free) {
            if (event.accessControlType == AccessControlType.Manual && totalAttendee >= numberMaxParticipants) {
                showAcceptAccessAlert(user)
            } else continueConfirmingAccess(user)
        } else if(event.eventPriceType == EventPriceType.Paid) {
            if (event.accessControlType == AccessControlType.Manual && totalAttendee >= numberMaxParticipants) {
                showAcceptAccessAlert(user)
            } else continueConfirmingAccess(user)
        }
    }

    // Helper function to encapsulate the logic in pressConfirmAccess
    fun continueConfirmingAccess(user: User) {
        // Replacing "." with "," turns a plain email uid into a valid database key; a uid already
        // in comma form is left unchanged, and app users keep their uid as is.
        val userID: String = if (user.isEmailUser) {
            user.uid.replace(".", ",")
        } else {
            user.uid
        }
        val eventID = event.eventID
        // The time is truncated to whole seconds: 1700000123456 becomes 1700000123000, and this
        // one value is written to every node touched below.
        val currentTimeMillis = System.currentTimeMillis()
        // Optimized dates times
        val optimizedGoingMillis = 1000 * (currentTimeMillis / 1000)

        val isExternal = user.isEmailUser
        // Only external users store a name; app users store an empty string, and isExternal tells
        // the accepted access observer how to treat the entry.
        val name = if (user.isEmailUser) {
            user.name
        } else {
            ""
        }

        val map = mutableMapOf(
            "timestamp" to optimizedGoingMillis,
            "isExternal" to isExternal,
            "name" to name,
        )

        // Every later step waits for this write to succeed; a failed write ends the flow silently.
        FirebaseDatabase.getInstance().reference
            .child("access-accepted-users")
            .child(eventID)
            .child(userID)
            .updateChildren(map)
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) return@addOnCompleteListener

                // External users get isAccessAccepted set on their registration, which is located
                // by the raw uid, and then one email chosen by price type and payment method.
                if (user.isEmailUser) {
                    // For external users: Update their status and send the ticket or payment link email
                    val updatePaymentStatusMap =
                        mapOf("isAccessAccepted" to true)
                    FirebaseDatabase.getInstance().reference
                        .child("external-event-registrations")
                        .child(eventID)
                        .child(user.uid)
                        .updateChildren(updatePaymentStatusMap)

                    // Depending on event type and payment method, send the ticket or the payment link email
                    val externalRegistrationEmail = user.uid.replace(",", ".")
                    val functions = Firebase.functions
                    // An empty co-host list sends an empty host username rather than failing.
                    val nameHost = if (event.coHosts.isNotEmpty()) event.coHosts.first().username else ""

                    // Create the arguments to the callable function.
                    val data = hashMapOf(
                        "name" to user.name,
                        "email" to externalRegistrationEmail,
                        "eventId" to eventID,
                        "hostUsername" to nameHost,
                        "locale" to user.locale
                    )

                    // Free events get the ticket email. Paid events get a bank transfer or
                    // MercadoPago payment link email, depending on the method. Each success result
                    // goes to a handler object that receives this fragment and the user, and
                    // failures are ignored.
                    if (event.eventPriceType == EventPriceType.Free) {
                        // Event is free
                        functions.getHttpsCallable("sendEventTicketEmail").call(data)
                            .addOnSuccessListener { result ->
                                TicketEmailSentHandler(this@VerifyPaymentFragment, user)(result)
                            }
                            .addOnFailureListener {} // Handle event ticket email failure
                    } else if (event.eventPriceType == EventPriceType.Paid) {
                        // Event is paid
                        if (event.eventPaymentMethod == EventPaymentMethod.BankTransfer) {
                            functions.getHttpsCallable("sendEventTicketBankTransferPaymentLinkEmail")
                                .call(data)
                                .addOnSuccessListener { result ->
                                    BankTransferLinkEmailSentHandler(this@VerifyPaymentFragment, user)(result)
                                }
                                .addOnFailureListener {} // Handle event payment link email failure
                        } else if (event.eventPaymentMethod == EventPaymentMethod.MercadoPago) {
                            functions.getHttpsCallable("sendEventTicketPaymentLinkEmail").call(data)
                                .addOnSuccessListener { result ->
                                    PaymentLinkEmailSentHandler(this@VerifyPaymentFragment, user)(result)
                                }
                                .addOnFailureListener {} // Handle event payment link email failure
                        }
                    }
                } else {
                    // App users get access-accepted-events/<uid> set and both access request
                    // entries removed, so they leave the pending access list in the app and in the
                    // database.
                    val goingUsersMap = mapOf(userID to optimizedGoingMillis)
                    FirebaseDatabase.getInstance().reference
                        .child("access-accepted-events")
                        .child(userID)
                        .updateChildren(mapOf(eventID to optimizedGoingMillis))

                    FirebaseDatabase.getInstance().reference
                        .child("access-requested-users")
                        .child(eventID)
                        .child(userID)
                        .removeValue()

                    FirebaseDatabase.getInstance().reference
                        .child("access-requested-events")
                        .child(userID)
                        .child(eventID)
                        .removeValue()

                    // Only free events mark the user as going here; for paid events, going is
                    // written later by updateAcceptedPaymentUsersInFirebase once payment is
                    // confirmed.
                    if (this.event.eventPriceType == EventPriceType.Free) {
                        // Mark the user as "going" to the event.
                        FirebaseDatabase.getInstance().reference
                            .child("going-users")
                            .child(eventID)
                            .updateChildren(goingUsersMap)

                        FirebaseDatabase.getInstance().reference
                            .child("going-events")
                            .child(userID)
                            .updateChildren(mapOf(eventID to optimizedGoingMillis))
                    }
                }
            }
    }

    // MERCADOPAGO
    // Handle MercadoPago button interaction
    override fun didTapShowMercadoPagoDetails(verifiedPaymentUser: VerifiedPaymentUser) {
        // The lists are disabled and the dimmed overlay shown before the popup appears, so taps
        // behind it have no effect while a receipt is open.
        disableRecyclerViews()
        overlayView.visibility = View.VISIBLE
        mercadoPagoReceiptPopupView.verifiedPaymentUser = verifiedPaymentUser
        mercadoPagoReceiptPopupView.visibility = View.VISIBLE
    }

    // Handle closing MercadoPago details popup
    override fun closeMercadoPagoDetails() {
        // Reverses the overlay and list disabling done in didTapShowMercadoPagoDetails.
        overlayView.visibility = View.GONE
        enableRecyclerViews()
    }

    // Enabling or disabling always covers all four lists, whichever tab is visible.
    private fun enableRecyclerViews() {
        pendingAccessRecyclerView.isEnabled = true
        acceptedAccessRecyclerView.isEnabled = true
        pendingPaymentsRecyclerView.isEnabled = true
        verifiedPaymentsRecyclerView.isEnabled = true
    }

    private fun disableRecyclerViews() {
        pendingAccessRecyclerView.isEnabled = false
        acceptedAccessRecyclerView.isEnabled = false
        pendingPaymentsRecyclerView.isEnabled = false
        verifiedPaymentsRecyclerView.isEnabled = false
    }
}

/**
 * Top-level flag shared across the app; both back paths in this fragment reset it to false.
 */
var isVerifyPaymentClicked = false

/**
 * Returns Base64 text of a 16-byte IV followed by the ciphertext with GCM's 128-bit tag appended.
 * For example, a 5-byte input gives 16 + 5 + 16 = 37 bytes, or 52 Base64 characters. Decryption
 * must take the first 16 bytes as the IV.
 */
fun String.aesEncrypt(keyString: String): String? {
    return try {
        // Prepare the key
        val key = keyString.toByteArray(Charsets.UTF_8).copyOf(16)  // 16 bytes for AES-128
        // The key is the UTF-8 bytes of keyString cut or padded to exactly 16 bytes, which gives
        // AES-128; longer keys lose everything after their 16th byte.
        val secretKey: Key = SecretKeySpec(key, "AES")

        // Initialize the cipher
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // A new random IV is made for every call, so encrypting the same text twice gives
        // different output.
        val ivBytes = ByteArray(16).also { SecureRandom().nextBytes(it) }  // Fresh random IV per encryption
        // 128 is the authentication tag length in bits; a decrypting side must use the same value.
        val gcmSpec = GCMParameterSpec(128, ivBytes)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmSpec)

        // Perform encryption
        val encryptedData = cipher.doFinal(this.toByteArray(Charsets.UTF_8))

        // Combine IV and encrypted data
        val iv = cipher.iv
        // cipher.iv returns the IV used for this call, and placing it in front of the ciphertext
        // lets the output be decrypted on its own.
        val combined = iv + encryptedData

        // Encode to Base64
        Base64.getEncoder().encodeToString(combined)
    } catch (e: Exception) {
        // Any failure, for example an unsupported cipher, is printed and turned into a null
        // result, so callers must handle null.
        e.printStackTrace()
        null
    }
}
