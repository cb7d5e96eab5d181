/*
 * Shows nearby events three ways: on a map page inside a WebView, in a snapping horizontal
 * carousel, and in a vertical list tab, with isShowingList choosing the tab. Events come from the
 * activity's LiveData notifications, from the shared events list, and from a 50 km GeoFire query
 * that starts once the page reports readiness and a location fix is stored. checkIfAddEventToMap
 * is the only place mEvents grows; it dedupes by eventID and keeps events that are running now or
 * start within 30 days. Kept events with coordinates are turned into pin images and sent to page
 * JavaScript as PNG data URLs. Fine-location permission gates the map: without it a prompt layout
 * replaces the WebView, and a grant loads the page.
 */
package app.lorronex.bethere.fragments.map

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.VectorDrawable
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.lorronex.bethere.MainActivity
import app.lorronex.bethere.R
import app.lorronex.bethere.UserNotificationInterface
import app.lorronex.bethere.activities.createevent.CreateEventActivity
import app.lorronex.bethere.activities.createevent.RequestCodeCreateEventActivity
import app.lorronex.bethere.activities.onboarding.GenderType
import app.lorronex.bethere.adapters.UpcomingMapEventsAdapter
import app.lorronex.bethere.adapters.UpcomingMapEventsAdapterInterface
import app.lorronex.bethere.fragments.NotificationsFragment
import app.lorronex.bethere.fragments.business.VerifyPaymentFragment
import app.lorronex.bethere.fragments.chats.ChatLogFragment
import app.lorronex.bethere.fragments.fullevent.ActivityFragmentType
import app.lorronex.bethere.fragments.fullevent.EventFragment
import app.lorronex.bethere.fragments.fullevent.EventFragmentInterface
import app.lorronex.bethere.fragments.profile.ProfileFragment
import app.lorronex.bethere.fragments.profile.ProfileInterface
import app.lorronex.bethere.fragments.profile.old.VerticalSpaceItemDecoration
import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.dpToPixels
import app.lorronex.bethere.utils.getScreenHeight
import app.lorronex.bethere.utils.getScreenWidth
import app.lorronex.bethere.utils.isValidUrl
import app.lorronex.bethere.utils.makeCircular
import app.lorronex.bethere.utils.stringToEventGenderType
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.firebase.geofire.GeoFire
import com.firebase.geofire.GeoLocation
import com.firebase.geofire.GeoQuery
import com.firebase.geofire.GeoQueryEventListener
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.io.ByteArrayOutputStream
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Request code for the notification prompt. It differs from the location code 3, so
 * onRequestPermissionsResult can route each result to its own branch.
 */
private val REQUEST_CODE_POST_NOTIFICATIONS = 1001

class MapFragment() : Fragment(),
    WebViewToHomeMapKitFragmentInterface,
    EventsCarouselAdapterInterface,
    EventFragmentInterface,
    UserNotificationInterface,
    UpcomingMapEventsAdapterInterface,
    ProfileInterface
{
    // Log tag used for location failures and the full-event log line.
    private val mapFragmentTag = "MapFragmentTag"

    // Layout manager of the horizontal carousel. It is internal so the scrollToEventPosition
    // extension in this package can drive it.
    internal var layoutManager: LinearLayoutManager? = null
    private var eventsCarouselRecyclerView: RecyclerView? = null
    private var eventsCarouselAdapter: EventsCarouselAdapter? = null
    private var upcomingMapEventsAdapter: UpcomingMapEventsAdapter? = null
    // Becomes true 60 seconds after fetchBusinessPosts runs, whether or not any key arrived in
    // that time.
    private var isInitialDataLoaded: Boolean = false
    private var isMapInitialized: Boolean = false
    private lateinit var webView: WebView
    // Bridge object exposed to page scripts. It is given this fragment through useInterface before
    // it is registered on the WebView.
    private  var homeMapKitWebViewInterface: HomeMapKitWebViewInterface? = null
    // True only after a location fix has been stored in currentUserLatitude and
    // currentUserLongitude. Null fixes and failed lookups leave it unchanged.
    internal var isCurrentUserLocationSet = false
    private var screenWidth: Int = 0
    private var screenHeight: Int = 0
    // These stay null until a fix arrives. mapInitialized and fetchBusinessPostsIfNeeded do
    // nothing while either one is null, so the camera does not move and no geo query starts
    // without a location.
    internal var currentUserLatitude: Double? = null
    internal var currentUserLongitude: Double? = null
    // Set together with mGeoLocationCallback in onGeolocationPermissionsShowPrompt. It is only
    // read as an argument of mGeoLocationCallback?.invoke, and a Kotlin safe call skips its
    // arguments when the receiver is null. So this lateinit is read only once both fields are
    // assigned.
    lateinit var mGeoLocationRequestOrigin: String
    var mGeoLocationCallback: GeolocationPermissions.Callback? = null
    private val MY_PERMISSIONS_REQUEST_LOCATION = 3
    lateinit var notificationsButton: Button
    // The tab that onEventsChanged restores after every data change. It starts true, but
    // onCreateView switches it to the map through handleShowMapView.
    var isShowingList: Boolean = true
    private lateinit var mapViewRelativeLayout: RelativeLayout
    private lateinit var listViewButtonLinearLayout: LinearLayout
    private lateinit var listViewRelativeLayout :RelativeLayout
    private lateinit var mapViewButtonLinearLayout :LinearLayout
    private lateinit var noEventsMapViewCreateEventButton: Button
    private lateinit var noEventsListViewCreateEventButton: Button
    private lateinit var loadingCarouselMapViewLinearLayout :LinearLayout
    private var eventsListRecyclerView: RecyclerView? = null
    private lateinit var eventsListRecyclerViewProgressBar: ProgressBar
    private lateinit var noEventsMapViewLinearLayout :LinearLayout
    private lateinit var noEventsListViewLinearLayout :LinearLayout
    private lateinit var locationNeededRelativeLayout :RelativeLayout
    private lateinit var locationNeededButton: Button
    lateinit var currentUserProfilePhoto: ImageView
    // Events this fragment shows, after the dedupe and date filter in checkIfAddEventToMap. The
    // list is passed to both adapters and is also the lock that method takes. onCreateView assigns
    // a new list, so adapters must be built after that assignment to hold it.
    private var mEvents: ArrayList<Event> = arrayListOf()
    // Mirrors the fine-location grant. handleShowMapView reads it to choose between the location
    // prompt and the carousel.
    var isLocationPermissionGranted = false
    lateinit var mainActivity: MainActivity
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    // One-shot guard for fetchBusinessPosts per view. onDestroyView clears it so a recreated view
    // can start its own geo query.
    var hasFetchedPosts = false
    // The live radius query, kept so onDestroyView can remove its listeners.
    var circleQuery: GeoQuery? = null
    // Vertical layout manager for the list tab, created in setupRecyclerViews.
    private var upcomingEventsLayoutManager: LinearLayoutManager? = null


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // This is a hard cast: attaching this fragment to any host other than MainActivity throws
        // ClassCastException here.
        mainActivity = context as MainActivity
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    // Every Glide target made by initCustomImageTarget is kept here so onDestroy can clear it.
    // Clearing calls onLoadCleared, which checks isAdded before drawing a placeholder pin.
    private val customImageTargets = mutableListOf<CustomTarget<Bitmap>>()

    override fun onDestroy() {
        super.onDestroy()
        // Use Glide's request lifecycle management to clear resources
        customImageTargets.forEach { target ->
            Glide.with(this).clear(target)
        }
        customImageTargets.clear()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
    }


    // Wires location access and the activity's notifications once the view exists. The observers
    // are bound to viewLifecycleOwner, and the handlers touch views inflated in onCreateView.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // getContext is cast to FragmentActivity. The client is lateinit and must be set here
        // before any lastLocation call in this class.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext() as FragmentActivity)

        // Check for location permissions before fetching location
        activity?.let {
            // Without fine location, the user either sees an explanation dialog first or gets the
            // system prompt directly. Either way the answer arrives in onRequestPermissionsResult
            // with code 3.
            if (ContextCompat.checkSelfPermission(it, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                isLocationPermissionGranted = false

                // Check if we should show a rationale for why we need this permission
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Show an explanatory UI (e.g., an AlertDialog) to the user
                    // Explain why the app needs location access and what benefits it provides
                    val builder = AlertDialog.Builder(it)
                    builder.setTitle(getString(R.string.location_permission_needed))
                    builder.setMessage(getString(R.string.location_required_map)) // Customize your message

                    builder.setPositiveButton(getString(R.string.ok)) { _, _ ->
                        // User tapped "Yes", proceed to request permission
                        requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), MY_PERMISSIONS_REQUEST_LOCATION)
                    }

                    builder.setNegativeButton(getString(R.string.cancel)) { _, _ ->
                        showLocationPermissionNeeded()
                        hideLoadingEventsProgressBars()
                        handleShowMapView()
                    }

                    val alertDialog = builder.create()

                    // getButton returns null until the dialog is shown, so the colours are applied
                    // in the show listener.
                    alertDialog.setOnShowListener {
                        // Set the positive button text color to dark gray
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.DKGRAY)

                        // Set the negative button text color to dark gray
                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.DKGRAY)
                    }

                    //handle dismiss
                    alertDialog.setOnDismissListener {
                        // Dismissal also follows either button press. After OK, the location
                        // prompt and map view are shown here while the system dialog is pending;
                        // after Cancel, these three calls simply run a second time.
                        showLocationPermissionNeeded()
                        hideLoadingEventsProgressBars()
                        handleShowMapView()
                    }

                    alertDialog.show()
                } else {
                    // Request permissions directly if no rationale is needed
                    requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), MY_PERMISSIONS_REQUEST_LOCATION)
                }
            } else {
                // With permission already held, the cached last location is used instead of a
                // fresh request. A fix stores the coordinates and loads the map page. A null fix,
                // as on a device with no recent location, shows the location prompt and a toast,
                // and requests the permission again.
                isLocationPermissionGranted = true
                fusedLocationClient.lastLocation
                    .addOnSuccessListener { location: Location? ->
                        location?.let {
                            currentUserLatitude = location.latitude
                            currentUserLongitude = location.longitude
                            isCurrentUserLocationSet = true
                            hideLocationPermissionNeeded()
                            loadWebView()
                        } ?: run {
                            showLocationPermissionNeeded()
                            Toast.makeText(getContext(), getString(R.string.location_required_map), Toast.LENGTH_LONG).show()
                            // Request permission if it is not granted
                            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), MY_PERMISSIONS_REQUEST_LOCATION)

                            handleShowMapView()
                        }
                    }
                    .addOnFailureListener { e ->
                        // Handle any errors
                        Log.e(mapFragmentTag, "Error getting location: ${e.message}")
                    }
            }
        }

        // When the fetching notification fires, mEvents is emptied regardless of the emitted
        // value. The adapters are not notified here.
        mainActivity.mapFragment_isFetchingPostsNotification.observe(viewLifecycleOwner) { isFetching ->
            //clear our arraylist
            mEvents.clear()
        }

        // After a fetch completes, every event in the shared events list is offered again.
        // checkIfAddEventToMap drops the ones already shown, matching by eventID.
        mainActivity.mapFragment_fetchedPostsNotification.observe(viewLifecycleOwner) { isFetched ->
            handleFetchMapPosts()
        }

        // Single new or removed events arrive one at a time and take the same add and delete paths
        // as geo query results.
        mainActivity.mapFragmentNewEventNotification.observe(viewLifecycleOwner) { event ->
            checkIfAddEventToMap(event)
        }

        mainActivity.mapFragmentRemoveEventNotification.observe(viewLifecycleOwner) { eventID ->
            onEventDeleted(eventID)
        }

        mainActivity.eventsRemovedNotification.observe(viewLifecycleOwner) {
            // Removed events are not handled here
        }

        // Check if we have the notification permission
        val activity = activity
        if (activity != null) {
            // Asked through the activity on each view creation until granted.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Permission not yet granted, request it
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    REQUEST_CODE_POST_NOTIFICATIONS
                )
            }
        }
    }

    private fun handleFetchMapPosts(){
        getMapEvents()
    }

    // Builds a fresh carousel adapter on every call, bound to the current mEvents, the screen size
    // and the current user. The !! throws if currentUser is null, so both callers check it first.
    private fun updateCarouselPosts(){
        //make sure our adapter is current
        eventsCarouselAdapter = EventsCarouselAdapter(getContext() as FragmentActivity,
                                                            screenWidth, screenHeight, mEvents, app.lorronex.bethere.currentUser!!)
        eventsCarouselAdapter?.useInterface(this)

        // Set adapter to recyclerview
        eventsCarouselRecyclerView?.adapter = eventsCarouselAdapter
    }

    // Resets the one-shot fetch flag and detaches the geo listeners. Query callbacks then stop
    // once the view is gone, and a new view can start its own query.
    override fun onDestroyView() {
        super.onDestroyView()
        hasFetchedPosts = false
        removeGeoFireObservers()
    }


    // Inflates the layout and binds the views, the WebView and both lists. Order matters here.
    // Every lateinit view is assigned before handleShowMapView and setupEventsList run at the end,
    // and the screen size is read before updateCarouselPosts builds the carousel adapter.
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_map, container, false)
        mapViewRelativeLayout = root.findViewById(R.id.mapView_relativeLayout_MapFragment)
        listViewButtonLinearLayout = root.findViewById(R.id.listViewButton_linearLayout_MapFragment)
        listViewButtonLinearLayout.setOnClickListener{
            handleShowListView()
        }
        listViewRelativeLayout = root.findViewById(R.id.listView_relativeLayout_MapFragment)
        mapViewButtonLinearLayout = root.findViewById(R.id.mapViewButton_linearLayout_MapFragment)
        mapViewButtonLinearLayout.setOnClickListener {
            handleShowMapView()
        }
        eventsListRecyclerViewProgressBar = root.findViewById(R.id.events_recyclerView_ProgressBar_MapFragment)
        noEventsListViewLinearLayout = root.findViewById(R.id.noEventsListView_linearLayout_MapFragment)
        noEventsListViewCreateEventButton = root.findViewById(R.id.noEventsListView_button_MapFragment)

        //regular list view
        setupRecyclerViews(root)

        notificationsButton = root.findViewById(R.id.notifications_button_MapFragment)
        noEventsMapViewCreateEventButton = root.findViewById(R.id.noEventsMapView_createEventButton_MapFragment)
        noEventsMapViewLinearLayout = root.findViewById(R.id.noEventsMapView_linearLayout_MapFragment)

        // Initialize the progress bar and RecyclerView
        loadingCarouselMapViewLinearLayout = root.findViewById(R.id.loadingCarouselMapView_LinearLayout_MapFragment)

        currentUserProfilePhoto = root.findViewById(R.id.profilePhoto_imageView_MapFragment)
        // Needs currentUserProfilePhoto, assigned just above. The image loads only when the
        // current user has a valid URL.
        loadCurrentUserProfileImage()

        // get the screen width and height
        screenWidth = getScreenWidth()
        screenHeight = getScreenHeight()

        // get webview
        webView = root.findViewById(R.id.webView_HomeMapKitFragment)
        locationNeededRelativeLayout = root.findViewById(R.id.locationNeeded_RelativeLayout_MapFragment)
        locationNeededButton = root.findViewById(R.id.locationNeeded_button_MapFragment)

        // Setting any WebViewClient makes navigations load inside this WebView instead of being
        // handed to an outside app.
        webView.webViewClient = object : WebViewClient() {

        }

        webView.settings.setGeolocationEnabled(true)
        // JavaScript must stay on for the map page and for the bridge registered below. Pages may
        // not open windows on their own.
        webView.settings.setJavaScriptEnabled(true)
        webView.settings.setJavaScriptCanOpenWindowsAutomatically(false)
        val backgroundColor = ContextCompat.getColor(getContext() as FragmentActivity, R.color.colorPrimary2d)
        webView.setBackgroundColor(backgroundColor)

        homeMapKitWebViewInterface = HomeMapKitWebViewInterface()
        homeMapKitWebViewInterface!!.useInterface(this)
        // Exposes the bridge object to page scripts under the name Android_Home, which must match
        // the name the page calls.
        webView.addJavascriptInterface(homeMapKitWebViewInterface!!, "Android_Home")

        // set up webchrome client
        webView.setWebChromeClient(object : WebChromeClient() {
            // Called when the page asks for geolocation. The origin and callback are stored first
            // so onRequestPermissionsResult can answer later if a system prompt is needed. With
            // permission already held, the page is allowed whether or not a cached fix exists, and
            // only a lastLocation failure denies it. The final false means the answer is not
            // remembered.
            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                mGeoLocationRequestOrigin = origin
                mGeoLocationCallback = callback

                val activity = activity
                if (activity != null) {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            // Show an explanation to the user
                            requestPermissions(
                                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                                MY_PERMISSIONS_REQUEST_LOCATION
                            )
                        } else {
                            // No explanation needed; request the permission
                            requestPermissions(
                                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                                MY_PERMISSIONS_REQUEST_LOCATION
                            )
                        }
                    } else {
                        // Permission is already available, fetch the current location
                        fusedLocationClient.lastLocation
                            .addOnSuccessListener { location: Location? ->
                                if (location != null) {
                                    // Permission is granted and we have the location
                                    callback(origin, true, false)
                                } else {
                                    // Permission is granted but we don't have the location yet
                                    callback(origin, true, false)
                                }
                            }
                            .addOnFailureListener { e ->
                                // Handle any errors
                                Log.e(mapFragmentTag, "Error getting location: ${e.message}")
                                callback(origin, false, false)
                            }
                    }
                }
            }
        })

        // get recyclerview for carousel
        eventsCarouselRecyclerView =
            root.findViewById(R.id.eventCarousel_recyclerView_HomeMapKitFragment)

        // setup recyclerview layout manager
        layoutManager = LinearLayoutManager(
            getContext() as FragmentActivity,
            LinearLayoutManager.HORIZONTAL,
            false
        )

        // set layout manager to recyclerview
        eventsCarouselRecyclerView?.layoutManager = layoutManager

        // Attach SnapHelper to enable swipe functionality
        val snapHelper = PagerSnapHelper()
        // Snaps the horizontal carousel one card at a time after a swipe.
        snapHelper.attachToRecyclerView(eventsCarouselRecyclerView)

        // create array that will contain the urls of the desired images
        mEvents = arrayListOf()

        // create the adapter
        if (app.lorronex.bethere.currentUser != null) {
            // mEvents was just replaced with a new empty list, so the carousel adapter built here
            // holds that list. Without a current user, the carousel has no adapter until a later
            // updateCarouselPosts call.
            updateCarouselPosts()
        }

        // Profile, notifications, full event, chat and payment screens are all added over
        // R.id.container with the bottom navigation hidden. Each is pushed on the back stack so
        // Back removes it. Using add keeps this fragment and its WebView alive underneath.
        currentUserProfilePhoto.setOnClickListener {
            //make sure we have a current user
            if (app.lorronex.bethere.currentUser != null) {
                val frag: ProfileFragment = ProfileFragment.newInstance(app.lorronex.bethere.currentUser!!, true)
                frag.profileInterface = this

                val bottomNavView: BottomNavigationView = (getContext() as FragmentActivity).findViewById(R.id.nav_view)
                bottomNavView.visibility = View.GONE

                val transaction = (getContext() as FragmentActivity).supportFragmentManager.beginTransaction()
                transaction.setCustomAnimations(
                    R.anim.slide_in_right,  // enter
                    R.anim.none,  // exit
                    R.anim.none,   // popEnter
                    R.anim.slide_out_right  // popExit
                )
                transaction.add(R.id.container, frag)
                transaction.addToBackStack(null)
                transaction.commit()
            }
        }

        notificationsButton.setOnClickListener {
            openNotifications()
        }

        noEventsMapViewCreateEventButton.setOnClickListener {
            openCreateEvent()
        }

        noEventsListViewCreateEventButton.setOnClickListener {
            openCreateEvent()
        }

        // Both branches send the same request, and the result comes back with code 3.
        locationNeededButton.setOnClickListener {
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // We should explain why we need the permission (optional)
                requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    MY_PERMISSIONS_REQUEST_LOCATION
                )
            } else {
                // We can directly request the permission
                requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    MY_PERMISSIONS_REQUEST_LOCATION
                )
            }
        }

        // Setup map list view
        handleShowMapView()
        // setupEventsList ends with onEventsChanged, which reads isShowingList. handleShowMapView
        // just set it to false, so the map tab shows first.
        setupEventsList()

        // Return the view
        return root
    }

    // Only prepares the list RecyclerView and its vertical manager. Its adapter is attached later,
    // in setupEventsList.
    private fun setupRecyclerViews(root: View) {
        // Setup your RecyclerViews for both list view and map view here
        eventsListRecyclerView = root.findViewById(R.id.events_recyclerView_MapFragment)
            eventsListRecyclerView?.setHasFixedSize(false)
        upcomingEventsLayoutManager = LinearLayoutManager(getContext() as FragmentActivity, LinearLayoutManager.VERTICAL, false)
        // Use LinearLayoutManager for the events list
        eventsListRecyclerView?.layoutManager = upcomingEventsLayoutManager
    }

    // Creates the list adapter over mEvents, adds 8 dp of spacing between rows and applies the
    // current tab once. It is called only from onCreateView, so one decoration is added per view.
    private fun setupEventsList() {
        //create adapter
        upcomingMapEventsAdapter = UpcomingMapEventsAdapter(getContext() as FragmentActivity, mEvents)
        upcomingMapEventsAdapter?.useInterface(this)

        // set adapter to list view
        upcomingMapEventsAdapter?.updateEvents(mEvents)
        eventsListRecyclerView?.adapter = upcomingMapEventsAdapter

        val verticalSpacing = dpToPixels(8f)// 8dp spacing between items
        val itemDecoration = VerticalSpaceItemDecoration(verticalSpacing)
        eventsListRecyclerView?.addItemDecoration(itemDecoration)

        onEventsChanged("setupEventsList")
    }

    // Re-applies whichever tab is selected so its empty or filled state matches mEvents, then
    // hides the loading indicators.
    private fun onEventsChanged(caller: String){
        //we have our events, setup the page based on selected tab
        if (isShowingList){
            handleShowListView()
        } else {
            handleShowMapView()
        }

        //no longer fetching
        hideLoadingEventsProgressBars()
    }

    private fun showLoadingEventsProgressBars(){
        //show loading bars
        loadingCarouselMapViewLinearLayout.visibility = View.VISIBLE
        eventsListRecyclerViewProgressBar.visibility = View.VISIBLE
    }

    private fun hideLoadingEventsProgressBars(){
        //hide loading bars
        loadingCarouselMapViewLinearLayout.visibility = View.GONE
        eventsListRecyclerViewProgressBar.visibility = View.GONE

    }

    // The location prompt and the WebView take turns: one is visible and the other is gone.
    fun showLocationPermissionNeeded(){
        locationNeededRelativeLayout.visibility =  View.VISIBLE
        webView.visibility = View.GONE
    }

    fun hideLocationPermissionNeeded(){
        locationNeededRelativeLayout.visibility = View.GONE
        webView.visibility = View.VISIBLE
    }

    // Switches to the map tab and picks one of three states. Without permission, the location
    // prompt shows and the carousel is hidden. With events, the carousel is rebuilt and shown.
    // With an empty mEvents, the no-events layout shows.
    fun handleShowMapView(){
        isShowingList = false

        // Hide/show the appropriate views
        mapViewRelativeLayout.visibility = View.VISIBLE
        listViewRelativeLayout.visibility = View.GONE

        if (!isLocationPermissionGranted){
            noEventsMapViewLinearLayout.visibility = View.GONE
            eventsCarouselRecyclerView?.visibility = View.GONE
            showLocationPermissionNeeded()
        } else {
            hideLocationPermissionNeeded()
            if (mEvents.size > 0){
                noEventsMapViewLinearLayout.visibility = View.GONE
                eventsCarouselRecyclerView?.visibility = View.VISIBLE
                if (app.lorronex.bethere.currentUser != null) {
                    updateCarouselPosts()
                }
            } else {
                //show no events text
                noEventsMapViewLinearLayout.visibility = View.VISIBLE
                eventsCarouselRecyclerView?.visibility = View.GONE
            }
        }
    }

    // The list tab ignores location permission. It shows either the filled list or the no-events
    // layout, and pushes mEvents to the adapter when the list is non-empty.
    fun handleShowListView(){
        isShowingList = true

        // Hide/show the appropriate views
        mapViewRelativeLayout.visibility = View.GONE
        listViewRelativeLayout.visibility = View.VISIBLE

        if (mEvents.size > 0){
            noEventsListViewLinearLayout.visibility = View.GONE
            eventsListRecyclerView?.visibility = View.VISIBLE
            upcomingMapEventsAdapter?.updateEvents(mEvents)
        } else {
            //show no events text
            noEventsListViewLinearLayout.visibility = View.VISIBLE
            eventsListRecyclerView?.visibility = View.GONE
        }
    }

    // Holds the shared events lock while offering each event, so no other holder of that lock
    // changes the list during iteration. checkIfAddEventToMap then takes the mEvents lock inside,
    // so the lock order here is events before mEvents.
    @SuppressLint("NotifyDataSetChanged")
    private fun getMapEvents() {
        synchronized(app.lorronex.bethere.events) {
            for (e in app.lorronex.bethere.events) {
                checkIfAddEventToMap(e)
            }

            // The tab is refreshed once after the loop, even when nothing was added, which hides
            // the loading indicators.
            onEventsChanged("getMapEvents")
        }
    }

    // Public entry point that runs getMapEvents on the main dispatcher. The scope is new and not
    // tied to this fragment's lifecycle.
    @SuppressLint("NotifyDataSetChanged")
    fun updateMapEventsAdapter() {
        CoroutineScope(Dispatchers.Main).launch {
            getMapEvents()
        }
    }

    // Loads the avatar only for a valid URL. Success crops it to a circle and removes the padding;
    // failure leaves the placeholder. Outline clipping is set on every call.
    private fun loadCurrentUserProfileImage(){
        app.lorronex.bethere.currentUser?.profileImageURL?.let {
            if (isValidUrl(it)) {
                Picasso.get().load(it).placeholder(R.drawable.ic_userprofile).into(currentUserProfilePhoto, object :
                    Callback {
                    override fun onSuccess() {
                        currentUserProfilePhoto.makeCircular()

                        currentUserProfilePhoto.setPadding(0, 0, 0, 0)
                    }
                    override fun onError(e: Exception) {
                    }
                })
            }
        }

        currentUserProfilePhoto.clipToOutline = true
    }

    private fun openNotifications(){
        val notificationsFragment: NotificationsFragment = NotificationsFragment.newInstance(true)

            // Open a full screen modal dialog
        val bottomNavView: BottomNavigationView = (getContext() as FragmentActivity).findViewById(R.id.nav_view)
        bottomNavView.visibility = View.GONE

        val transaction = (getContext() as FragmentActivity).supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.slide_in_right,  // enter
            R.anim.none,  // exit
            R.anim.none,   // popEnter
            R.anim.slide_out_right  // popExit
        )
        transaction.add(R.id.container, notificationsFragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    // Opens event creation with an empty bundle under currentUserBundle and expects a result for
    // RequestCodeCreateEventActivity. The slide animation applies to the activity transition.
    private fun openCreateEvent() {
        val createEventIntent = Intent(context, CreateEventActivity::class.java)
        val currentUserBundle = Bundle()
        createEventIntent.putExtra("currentUserBundle", currentUserBundle)
        startActivityForResult(createEventIntent, RequestCodeCreateEventActivity)
        (getContext() as FragmentActivity).overridePendingTransition(R.anim.slide_from_bottom, R.anim.none)
    }

    // Reads the bundled map page into one buffer sized by available() and decodes it as UTF-8.
    private fun loadWebView(){
        // load the webview with the html mapkit code
        val `is` = requireActivity().assets.open("HomeMapKitWebView.html")
        val buffer = ByteArray(`is`.available())
        `is`.read(buffer)
        `is`.close()
        val text = String(buffer, Charsets.UTF_8)
        // Loading with an https base URL gives the page a real origin. That origin is the one
        // later passed to onGeolocationPermissionsShowPrompt.
        webView.loadDataWithBaseURL("https://app.example", text, "text/html", "UTF-8", null)
    }

    // Readiness callback from WebViewToHomeMapKitFragmentInterface. The camera move and the query
    // start are posted to the UI thread because WebView methods must be called there. Without a
    // stored location, only the flag is set.
    override fun mapInitialized() {
        isMapInitialized = true
        if (currentUserLatitude != null && currentUserLongitude != null) {
            activity?.runOnUiThread {
                webView.evaluateJavascript("javascript:setInitialLocation($currentUserLatitude, $currentUserLongitude)", null)
                getBusinessEvents()
            }
        }
    }

    private fun getBusinessEvents() {
        // Launch a coroutine scope for asynchronous operations
        CoroutineScope(Dispatchers.Main).launch {
            fetchBusinessPostsIfNeeded()
        }
    }

    // Starts the geo query at most once per view, and only when both coordinates are present. The
    // flag is set after the call returns.
    private fun fetchBusinessPostsIfNeeded() {
        if (!hasFetchedPosts && currentUserLatitude != null && currentUserLongitude != null) {
            fetchBusinessPosts()
            hasFetchedPosts = true
        }
    }

    // Opens a GeoFire radius query on business-posts-geo around the stored fix. The query stays
    // live, so BusinessPostsGeoListener also gets keys that enter or leave later, until
    // onDestroyView removes its listeners.
    private fun fetchBusinessPosts() {

        val ref = FirebaseDatabase.getInstance().reference

        val geoFire = GeoFire(ref.child("business-posts-geo"))
        val latitude = currentUserLatitude
        val longitude = currentUserLongitude

        if (latitude != null && longitude != null) {
            val currentUserLoc = GeoLocation(latitude, longitude)

            // GeoFire radii are in kilometres, so this covers posts within 50 km of the user.
            circleQuery = geoFire.queryAtLocation(currentUserLoc, 50.0)

            // Add a GeoQueryEventListener to keep checking for changes
            circleQuery?.addGeoQueryEventListener(BusinessPostsGeoListener(ref, this))
        }

        //set the isInitialDataLoaded to true after 60 seconds
        Handler(Looper.getMainLooper()).postDelayed({
            isInitialDataLoaded = true
        }, 60000)

    }

    // Filters one fetched post before it becomes an Event. The snapshot must hold a map,
    // showOnExplore must be the Boolean true, and the parsed gender type must be null,
    // NotDisclosed or equal to the current user's. For example, showOnExplore stored as the string
    // true reads as false, and the post is dropped. currentUser must be non-null or the !! throws.
    @SuppressLint("NotifyDataSetChanged")
    fun processPost(snapshot: DataSnapshot, key: String) {
        val businessPostDict = snapshot.value as? Map<String, Any> ?: return

        val currentUserGenderType = app.lorronex.bethere.currentUser!!.genderType
        val genderType = stringToEventGenderType(businessPostDict["eventGenderType"]?.toString())
        // Posts are only shown when explicitly marked for explore
        val showOnExplore = businessPostDict["showOnExplore"] as? Boolean ?: false

        if (showOnExplore) {
            if (genderType == null || genderType == GenderType.NotDisclosed || genderType == currentUserGenderType) {
                // Create a coroutine scope within processPost
                lifecycleScope.launch {
                        // addPostEvent is a suspend function, so it runs in lifecycleScope. That
                        // scope is cancelled when the fragment is destroyed, not when its view is.
                        addPostEvent(businessPostDict, key)

                }
            }
        }

    }

    private fun removeGeoFireObservers() {

        // Remove GeoFire data event listener
        circleQuery?.removeAllListeners()
    }

    // The single gate for adding to mEvents, run under its lock. Duplicates by eventID are ignored
    // entirely, and a new event is kept only if it is running now or starts within 30 days. With
    // now at day 0: start day -2 with end day 1 is kept, start day 20 is kept, start exactly day
    // 30 is kept, start day 31 is dropped, and an event whose end equals now is dropped.
    @SuppressLint("NotifyDataSetChanged")
    fun checkIfAddEventToMap(event: Event){
        synchronized(mEvents) {
            val isNewEvent =
                mEvents.isEmpty() || mEvents.none { it.eventID == event.eventID }

            if (isNewEvent) {
                // Define the timeframe for 30 days
                val currentTimestamp =
                    Date() // Get the current timestamp
                val timeframe = TimeUnit.DAYS.toMillis(30)
                val timestampDateTo = Date(currentTimestamp.time + timeframe)

                if (event.startDate.compareTo(currentTimestamp) <= 0 && event.endDate.compareTo(
                        currentTimestamp
                    ) > 0
                    || event.startDate.compareTo(currentTimestamp) > 0 && event.startDate.compareTo(
                        timestampDateTo
                    ) <= 0
                ) {
                    mEvents.add(event)
                    // Posting to the UI thread lets callers on any thread use this method. Both
                    // adapters are notified and the tab is re-applied, which on the map tab
                    // rebuilds the carousel adapter.
                    activity?.runOnUiThread {
                        eventsCarouselRecyclerView?.visibility = View.VISIBLE
                        // Update UI elements here
                        eventsCarouselAdapter?.notifyDataSetChanged()
                        upcomingMapEventsAdapter?.notifyDataSetChanged()
                        upcomingMapEventsAdapter?.updateEvents(mEvents)

                        onEventsChanged("checkIfAddEventToMap")
                    }

                    // Add the annotation to the map
                    val streetAddressLatitude = event.streetAddressLatitude
                    val streetAddressLongitude = event.streetAddressLongitude

                    // Only events with both street coordinates get a pin. The bitmap work runs on
                    // the IO dispatcher, so it does not hold the mEvents lock.
                    if (streetAddressLatitude != null && streetAddressLongitude != null) {
                        // Launch a coroutine scope for asynchronous operations
                        CoroutineScope(Dispatchers.IO).launch {
                            setUpAnnotation(event)
                        }

                    }
                } else {
                    // For an event outside the date window, if nothing is shown yet, the loaders
                    // are hidden and the map tab shows its empty state. Loading therefore ends
                    // even when every offered event is filtered out.
                    activity?.runOnUiThread {
                        if (mEvents.size < 1) {
                            hideLoadingEventsProgressBars()
                            handleShowMapView()
                        }
                    }
                }

            }
        }
    }

    // Helper function to get a Bitmap from a Vector Drawable
    private fun getBitmapFromVectorDrawable(drawableId: Int): Bitmap? {
        // Rasterises a vector drawable at its intrinsic size. Any other drawable type gives null,
        // which setUpAnnotation logs before returning without a pin.
        val drawable: Drawable? = ContextCompat.getDrawable(getContext() as FragmentActivity, drawableId)
        return if (drawable is VectorDrawableCompat || drawable is VectorDrawable) {
            val bitmap = Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            bitmap
        } else {
            null
        }
    }

    // Glide target for one event's pin. A loaded photo is cropped to a circle before compositing.
    // onLoadCleared, reached when the target is cleared, draws the resized placeholder pin
    // instead, but only while this fragment is still added.
    private fun initCustomImageTarget(eventName: String, event: Event, placeholderBitmap: Bitmap): CustomTarget<Bitmap> {
        return object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                val circularBitmap = getCircularBitmap(resource)
                createAnnotationWithBitmap(circularBitmap, eventName, event)
            }

            override fun onLoadCleared(placeholder: Drawable?) {
                // Ensure the Fragment is still added to an Activity
                if (isAdded) {
                    createAnnotationWithBitmap(placeholderBitmap, eventName, event, true)
                }
            }
        }.also {
            customImageTargets.add(it)
        }
    }

    // Requests the photo decoded at 26 by 26 pixels, the same size the placeholder is scaled to,
    // in ARGB_8888. Both the source data and the decoded result are cached on disk.
    private fun loadImageWithGlide(imageURL: String, placeholderBitmap: Bitmap, eventName: String, event: Event) {
        val customImageTarget = initCustomImageTarget(eventName, event, placeholderBitmap)

        Glide.with(requireActivity())
            .asBitmap()
            .load(imageURL)
            .apply(RequestOptions().override(26, 26).format(DecodeFormat.PREFER_ARGB_8888)
                .diskCacheStrategy(DiskCacheStrategy.ALL))
            .into(customImageTarget)
    }

    private suspend fun setUpAnnotation(event: Event) {
        val eventName = event.eventName
        val coHosts = event.coHosts

        if (coHosts.isNotEmpty()) {
            val profileImageURL: String? = coHosts.first().profileImageURL
            val placeholderBitmap = getBitmapFromVectorDrawable(R.drawable.placeholder_annotation)
            if (placeholderBitmap == null) {
                Log.e("MapFragment", "Failed to decode placeholder image.")
                return
            }

            if (profileImageURL.isNullOrEmpty() || (!profileImageURL.startsWith("http://") && !profileImageURL.startsWith("https://"))) {
                createAnnotationWithBitmap(placeholderBitmap, eventName, event, true)
            } else {
                loadImageWithGlide(profileImageURL, placeholderBitmap, eventName, event)
            }
        }
    }

    // Composites a pin: the pin background is scaled to 32 by 41, and the round photo is centred
    // horizontally and raised 5 pixels above vertical centre. The result is encoded as a PNG data
    // URL and passed to addAnnotationsForEvent with the name, coordinates and ID.
    private fun createAnnotationWithBitmap(bitmap: Bitmap, eventName: String, event: Event, shouldResize: Boolean = false) {
        // Load the map pin background image from resources
        val mapPinBg = BitmapFactory.decodeResource(resources, R.drawable.map_pin_purple)

        // Resize the map pin to be 32x41 pixels
        val resizedMapPinBg = Bitmap.createScaledBitmap(mapPinBg, 32, 41, true)

        // Scale the incoming bitmap if needed
        var finalBitmap: Bitmap = bitmap

        // Only placeholder input is resized and cropped here. Glide results arrive already
        // circular from the target.
        if (shouldResize) {
            val scaledBitmap = Bitmap.createScaledBitmap(finalBitmap, 26, 26, true)
            finalBitmap = getCircularBitmap(scaledBitmap)
        }

        // Create a new bitmap that is the size of the original map pin background image
        val combinedBitmap = Bitmap.createBitmap(resizedMapPinBg.width, resizedMapPinBg.height, Bitmap.Config.ARGB_8888)

        // Create a new canvas on the combined bitmap
        val canvas = Canvas(combinedBitmap)

        // Draw the map pin background image on the canvas
        canvas.drawBitmap(resizedMapPinBg, Matrix(), null)

        // Calculate the position to draw the scaled profile image
        val left = (resizedMapPinBg.width - finalBitmap.width) / 2f
        // For a 26 by 26 photo, left = (32 - 26) / 2 = 3 and top = (41 - 26) / 2 - 5 = 2.5.
        val top = (resizedMapPinBg.height - finalBitmap.height) / 2f - 5

        // Draw the scaled profile image on the canvas
        canvas.drawBitmap(finalBitmap, left, top, null)

        // Convert the combined bitmap to a base64 string
        val outputStream = ByteArrayOutputStream()
        // PNG is lossless, so the quality value 100 has no effect, and PNG keeps the alpha
        // channel.
        combinedBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
        val imageURLBase64 = "data:image/png;base64," + Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT)

        val eventID: String = event.ID

        // WebView calls must run on the UI thread; webView.post also queues the call behind
        // pending view work.
        activity?.runOnUiThread {
            webView.post {
                // The event name is passed as a quoted JS string literal
                webView.loadUrl("javascript:addAnnotationsForEvent(${JSONObject.quote(eventName)},${event.streetAddressLatitude},${event.streetAddressLongitude},'$imageURLBase64','${eventID}')")
            }
        }
    }

    // Downscales by repeated halving while both sides exceed twice the target, then scales once to
    // the exact size. Intermediate bitmaps are recycled, but the source never is. For 400 by 300
    // to 26 by 26: 200 by 150, then 100 by 75, then 50 by 37. The loop stops there because 50 is
    // not above 52, and a final scale gives 26 by 26.
    private fun scaleBitmapDown(sourceBitmap: Bitmap, targetWidth: Int, targetHeight: Int): Bitmap {
        var resizedBitmap = sourceBitmap
        var width = resizedBitmap.width
        var height = resizedBitmap.height

        while (width > targetWidth * 2 && height > targetHeight * 2) {
            val newWidth = width / 2
            val newHeight = height / 2

            val intermediateBitmap = Bitmap.createScaledBitmap(resizedBitmap, newWidth, newHeight, true)
            if (resizedBitmap != sourceBitmap) {
                resizedBitmap.recycle()
            }
            resizedBitmap = intermediateBitmap
            width = newWidth
            height = newHeight
        }

        val finalBitmap = Bitmap.createScaledBitmap(resizedBitmap, targetWidth, targetHeight, true)
        if (resizedBitmap != sourceBitmap) {
            resizedBitmap.recycle()
        }

        return finalBitmap
    }

    // Centre-crops to a square of the shorter side, then masks it to a circle. The opaque circle
    // is drawn first, and SRC_IN keeps bitmap pixels only where the circle is, so the corners stay
    // transparent. For a 40 by 26 input, the crop starts at x = (40 - 26) / 2 = 7 and y = 0, and
    // the result is 26 by 26.
    fun getCircularBitmap(bitmap: Bitmap): Bitmap {
        val shorterDimension = Math.min(bitmap.width, bitmap.height)
        val squareBitmap = Bitmap.createBitmap(
            bitmap,
            (bitmap.width - shorterDimension) / 2,
            (bitmap.height - shorterDimension) / 2,
            shorterDimension,
            shorterDimension
        )
        val output = Bitmap.createBitmap(
            shorterDimension,
            shorterDimension,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(output)
        val paint = Paint()
        val rect = Rect(0, 0, shorterDimension, shorterDimension)
        paint.isAntiAlias = true
        canvas.drawARGB(0, 0, 0, 0)
        val radius = shorterDimension / 2f
        canvas.drawCircle(radius, radius, radius, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(squareBitmap, rect, rect, paint)
        return output
    }
    // For location code 3, any granted entry counts as a grant. An empty result, as when the
    // request is interrupted, counts as a denial. Both branches answer a pending page geolocation
    // prompt if one was stored.
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION) {
                if (grantResults.contains(PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted
                    isLocationPermissionGranted = true
                    mGeoLocationCallback?.invoke(mGeoLocationRequestOrigin, true, false)
                    hideLoadingEventsProgressBars()
                    hideLocationPermissionNeeded()
                    // After a grant, the page is loaded whether or not a fix is found. Without
                    // one, the coordinates may stay null, and mapInitialized then skips the camera
                    // move and the geo query.
                    fusedLocationClient.lastLocation
                        .addOnSuccessListener { location: Location? ->
                            location?.let {
                                currentUserLatitude = it.latitude
                                currentUserLongitude = it.longitude
                                isCurrentUserLocationSet = true
                            }
                            loadWebView()
                        }
                        .addOnFailureListener { e ->
                            Log.e(mapFragmentTag, "Error getting location: ${e.message}")
                            loadWebView()
                        }
                } else {
                    // Permission denied
                    isLocationPermissionGranted = false
                    // A denial falls back to the map tab, which shows the location prompt because
                    // the flag is now false. It then offers a shortcut to system settings.
                    mGeoLocationCallback?.invoke(mGeoLocationRequestOrigin, false, false)
                    hideLoadingEventsProgressBars()
                    handleShowMapView()
                    showSettingsDialog()
                }
        } else if (requestCode == REQUEST_CODE_POST_NOTIFICATIONS) {
            // The notification permission result is read but not acted on
            if (grantResults.isNotEmpty()) {
                val isGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED
            }
        }
    }

    // Offers a button that opens this app's details page in system settings, identified by a
    // package URI; cancel just closes the dialog. Button styling happens on show because getButton
    // returns null before that.
    private fun showSettingsDialog() {
        val dialog = AlertDialog.Builder(getContext() as FragmentActivity )
            .setTitle(getString(R.string.go_to_settings_location_title))
            .setMessage(getString(R.string.go_to_settings_location_message))
            .setPositiveButton(getString(R.string.go_to_settings_location_button)) { dialog, which ->
                // Launch settings to allow user to change location permissions
                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                val uri = Uri.fromParts("package", (getContext() as FragmentActivity ).packageName, null)
                intent.data = uri
                startActivity(intent)
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .create()

        dialog.setOnShowListener {
            // Set the positive button text color to dark gray
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.DKGRAY)

            // Set the negative button text color to dark gray
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.DKGRAY)

            // Set the button text to not use all caps
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isAllCaps = false
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isAllCaps = false
        }

        dialog.show()
    }

    // Finds the first event in mEvents whose ID equals the given ID, counting positions as it
    // goes, and scrolls the carousel there on the main dispatcher. An unknown ID does nothing.
    // Matching here uses ID, while the add and delete paths use eventID.
    override fun scrollRecyclerViewToEvent(eventID: String) {
        var eventPosition = 0

        for (event in mEvents){
            var currentEventID = event.ID

            if (currentEventID == eventID) {
                lifecycleScope.launch {
                    withContext(Dispatchers.Main) {
                        // Scroll the carousel to the matching event
                        eventsCarouselRecyclerView?.scrollToPosition(eventPosition)
                    }
                }
                break
            }

            eventPosition += 1
        }
    }

    // Removes every entry with this eventID from mEvents, re-applies the tab, then asks the page
    // to drop the pin through deleteAnnotationByEventID. It is reached from
    // BusinessPostsGeoListener when a key leaves the radius, and from the activity's remove
    // notification.
    override fun onEventDeleted(eventId: String) {
        // Remove the event from mEvents
        mEvents.removeAll{ it.eventID == eventId }
        onEventsChanged("onEventDeleted")

        activity?.runOnUiThread {
            webView.post {
                webView.loadUrl("javascript:deleteAnnotationByEventID('$eventId')")
            }
        }
    }

    // Opens the full event screen sliding up from the bottom, with chat and going shown and this
    // fragment as its interface. handleOpenFullEvent repeats the same steps and adds a log line.
    override fun openFullEvent(event: Event) {
        val fullEventFrag = EventFragment.newInstance(event, true, ActivityFragmentType.MapFragment)
        fullEventFrag.useInterface(this)
        fullEventFrag.setShowChat(true)
        fullEventFrag.setShowGoing(true)

        // Open a full screen modal dialog
        val bottomNavView = (getContext() as MainActivity).findViewById(R.id.nav_view) as BottomNavigationView
        bottomNavView.visibility = View.GONE

        val transaction = (getContext() as MainActivity).supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.slide_from_bottom,  // enter
            R.anim.none,  // exit
            R.anim.none,   // popEnter
            R.anim.slide_to_bottom  // popExit
        )
        transaction.add(R.id.container, fullEventFrag)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    // Opens any user's profile the same way the avatar opens the current user's, with this
    // fragment as its ProfileInterface.
    override fun handleOpenUserProfile(user: User) {
        val frag: ProfileFragment = ProfileFragment.newInstance(user, true)
        frag.profileInterface = this

        val bottomNavView: BottomNavigationView = (getContext() as MainActivity ).findViewById(R.id.nav_view)
        bottomNavView.visibility = View.GONE

        val transaction = (getContext() as MainActivity ).supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.slide_in_right,  // enter
            R.anim.none,  // exit
            R.anim.none,   // popEnter
            R.anim.slide_out_right  // popExit
        )
        transaction.add(R.id.container, frag)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    override fun handleOpenFullEvent(event: Event) {
        Log.d(mapFragmentTag,"handleOpenFullEvent.. for event ${event.eventName}")
        val fullEventFrag = EventFragment.newInstance(event, true, ActivityFragmentType.MapFragment)
        fullEventFrag.useInterface(this)
        fullEventFrag.setShowChat(true)
        fullEventFrag.setShowGoing(true)

        // Open a full screen modal dialog
        val bottomNavView = (getContext() as MainActivity).findViewById(R.id.nav_view) as BottomNavigationView
        bottomNavView.visibility = View.GONE

        val transaction = (getContext() as MainActivity).supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.slide_from_bottom, // enter
            R.anim.none,   // exit
            R.anim.none,   // popEnter
            R.anim.slide_to_bottom  // popExit
        )
        transaction.add(R.id.container, fullEventFrag)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    // Chat slides in from the right like profiles do, not up from the bottom like full events.
    override fun handleOpenChatLog(event: Event) {
        val frag: ChatLogFragment = ChatLogFragment.newInstance(event, true, false)

        // Open a full screen modal dialog
        val bottomNavView: BottomNavigationView = (getContext() as MainActivity).findViewById(R.id.nav_view)
        bottomNavView.visibility = View.GONE

        val transaction = (getContext() as MainActivity).supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.slide_in_right,  // enter
            R.anim.none,  // exit
            R.anim.none,   // popEnter
            R.anim.slide_out_right  // popExit
        )
        transaction.add(R.id.container, frag)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    override fun handleOpenBusinessFullEvent(event: Event) {
        // No need for now
    }

    override fun receiveSearchResults(json: Array<String>) {
        // No need for now
    }

    // With no current user, the elvis return exits before anything is shown.
    override fun handleOpenVerifyPayment(event: Event) {
        val frag = VerifyPaymentFragment.newInstance(app.lorronex.bethere.currentUser ?: return, event, true)

        val bottomNavView: BottomNavigationView = (getContext() as MainActivity).findViewById(R.id.nav_view)
        bottomNavView.visibility = View.GONE

        val transaction = (getContext() as MainActivity).supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.slide_in_right,  // enter
            R.anim.none,  // exit
            R.anim.none,   // popEnter
            R.anim.slide_out_right  // popExit
        )
        transaction.add(R.id.container, frag)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    override fun onEventUpdated(event: Event) {
        //no need for now
    }

    // Profile changes reach the map header by reloading the avatar.
    override fun didUpdateCurrentUser() {
        loadCurrentUserProfileImage()
    }
}
