/*
 * Lets the user pick an event's location on a map page that is loaded from an app asset into a
 * WebView and seeded with the address and coordinates passed to newInstance. Typing in the search
 * bar schedules a delayed JavaScript search. Results come back through receiveSearchResults into
 * the list, and a chosen point comes back through receiveLatLong, which stores it and enables
 * Next. Next opens EditEventLocationDetailsFragment with the current choice. Its handleSendAddress
 * callback forwards the address and coordinates to the interface set by useInterface and closes
 * this screen. The map page is loaded only once the fine location permission is held, either when
 * the view is created or in onRequestPermissionsResult.
 */
package app.lorronex.bethere.fragments.business.editevent

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.lorronex.bethere.MainActivity
import app.lorronex.bethere.R
import app.lorronex.bethere.activities.createevent.CEWhereMapKitWebViewInterface
import app.lorronex.bethere.activities.createevent.WebViewToCEWhereMapKitFragmentInterface
import app.lorronex.bethere.adapters.CEWhereAdapter
import app.lorronex.bethere.adapters.CEWhereAdapterInterface
import app.lorronex.bethere.model.Place

import com.google.android.material.bottomnavigation.BottomNavigationView

import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

/**
 * Plays three roles: it receives map results from the page bridge, list callbacks from the
 * adapter, and the address confirmation from the details fragment.
 */
class EditEventLocationFragment : Fragment(),
    WebViewToCEWhereMapKitFragmentInterface,
    CEWhereAdapterInterface,
    EditEventLocationDetailsFragmentInterface {

    private lateinit var searchBarEditText: EditText
    private lateinit var recyclerView: RecyclerView
    /**
     * The same list instance is handed to the adapter. receiveSearchResults changes it in place
     * rather than replacing it, so the adapter keeps seeing the current rows.
     */
    private var mPlaces: MutableList<Place>? = null
    var ceWhereAdapter: CEWhereAdapter? = null
    private lateinit var webView: WebView
    private lateinit var exitButton: Button
    private lateinit var nextButton: Button
    private lateinit var mapPinImageView: ImageView
    /**
     * Set from the arguments in onCreate and overwritten by receiveLatLong. Reading it before
     * either has run throws UninitializedPropertyAccessException.
     */
    private lateinit var currentChosenAddress: String
    private lateinit var ceWhereMapKitWebViewInterface: CEWhereMapKitWebViewInterface
    /**
     * Stay 0.0 until onCreate reads the arguments or receiveLatLong reports a point. loadWebView
     * sends these to the page, and Next and handleSendAddress pass them on.
     */
    private var currentChosenLatitude: Double = 0.0
    private var currentChosenLongitude: Double = 0.0
    /**
     * Filled only when a last known network location exists while the permission is held.
     */
    private var currentUserLatitude: Double? = null
    private var currentUserLongitude: Double? = null
    private var isCurrentUserLocationSet: Boolean = false
    /**
     * onRequestPermissionsResult reacts only to results that carry this request code.
     */
    private val MY_PERMISSIONS_REQUEST_LOCATION = 4
    /**
     * Stored by the WebChromeClient prompt so that onRequestPermissionsResult can answer the page
     * once the user has decided. Both are set together, and the origin is read only when a
     * callback is present.
     */
    lateinit var mGeoLocationRequestOrigin: String
    var mGeoLocationCallback: GeolocationPermissions.Callback? = null

    /**
     * useInterface must run before handleSendAddress, or this lateinit read throws.
     */
    lateinit var editEventLocationFragmentInterface: EditEventLocationFragmentInterface

    fun useInterface(adapterInterface: EditEventLocationFragmentInterface) {
        this.editEventLocationFragmentInterface = adapterInterface
    }

    /**
     * A missing "lat" or "long" key reads as 0.0, which is Bundle's default. A missing or null
     * "streetAddress" becomes the text "null" through toString.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            currentChosenAddress = it.getString("streetAddress").toString()
            currentChosenLatitude = it.getDouble("lat")
            currentChosenLongitude = it.getDouble("long")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_edit_event_location, container, false)

        //FINDING VIEWS
        mapPinImageView =
            view.findViewById(R.id.mapPin_EditEventLocationFragment) as ImageView
        searchBarEditText =
            view.findViewById(R.id.searchBar_editText_EditEventLocationFragment) as EditText
        recyclerView =
            view.findViewById(R.id.recycler_view_EditEventLocationFragment) as RecyclerView
        webView = view.findViewById(R.id.webView_EditEventLocationFragment) as WebView
        exitButton = view.findViewById(R.id.exit_button_EditEventLocationFragment) as Button
        nextButton = view.findViewById(R.id.next_button_EditEventLocationFragment) as Button

        //SETTING SEARCH BAR THEME
        searchBarEditText.background.setAlpha(200);

        //RECYCLER VIEW
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(requireActivity())
        mPlaces = ArrayList()
        // The adapter gets the mPlaces list itself, so clearing and refilling mPlaces is what
        // changes the rows on screen.
        ceWhereAdapter =
            CEWhereAdapter(requireActivity(), mPlaces as ArrayList<Place>, false)
                .apply {
                    this.useInterface(this@EditEventLocationFragment)
                }
        recyclerView.adapter = ceWhereAdapter

        // With a WebViewClient set, links in the page load inside this WebView and are not handed
        // to a browser.
        webView.webViewClient = object : WebViewClient() {

        }
        // The map page needs JavaScript for its script and the bridge, and geolocation for its own
        // location requests. Script-opened windows stay blocked.
        webView.settings?.apply {
            setGeolocationEnabled(true)
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = false
        }

        ceWhereMapKitWebViewInterface = CEWhereMapKitWebViewInterface()
            .apply {
                this.useInterface(this@EditEventLocationFragment)
            }
        // The page's script reaches the bridge object through the global name given here.
        webView.addJavascriptInterface(ceWhereMapKitWebViewInterface, "CEWhere_Android")


        webView.setWebChromeClient(object : WebChromeClient() {
            // When the permission is missing, the callback is kept and the runtime request is
            // made. The page is answered later in onRequestPermissionsResult. Both rationale
            // branches make the same request.
            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissions.Callback
            ) {
                Log.d("CreateEventWhereActivity", "onGeolocationPermissionsShowPrompt...")
                mGeoLocationRequestOrigin = origin
                mGeoLocationCallback = callback
                if (ContextCompat.checkSelfPermission(
                        requireActivity(),
                        android.Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    Log.d(
                        "createeventwhere",
                        "onGeolocationPermissionsShowPrompt: Should we show an explanation?"
                    )
                    if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                        requestPermissions(
                            arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION),
                            MY_PERMISSIONS_REQUEST_LOCATION
                        )
                    } else {
                        // No explanation needed, we can request the permission.
                        requestPermissions(
                            arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION),
                            MY_PERMISSIONS_REQUEST_LOCATION
                        )
                    }
                } else {
                    Log.d(
                        "createeventwhere",
                        "onGeolocationPermissionsShowPrompt: Permission already granted"
                    )
                    // The permission is already held here, so the page is answered at once after
                    // the user's position is recorded, if one is available.
                    val locationManager =
                        requireActivity().getSystemService(Context.LOCATION_SERVICE)
                                as LocationManager
                    val location: Location? =
                        locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    if (location != null) {
                        Log.d(
                            "createeventwhere",
                            "onGeolocationPermissionsShowPrompt: location is not null, set lat long"
                        )
                        currentUserLatitude = location.latitude
                        currentUserLongitude = location.longitude
                        isCurrentUserLocationSet = true
                    }
                    // The arguments are allow = true and retain = false, so the page's next
                    // geolocation request prompts again.
                    callback.invoke(origin, true, false)
                }
            }
        })

        exitButton.setOnClickListener {
            closeFragment()
        }

        //SEARCH BAR ALGORITHM
        searchBarEditText.addTextChangedListener(
            object : TextWatcher {
                // This gives debounced search. Each change cancels the pending task, so the page
                // is searched only with text left unchanged for DELAY ms. For example, if "a" and
                // then "b" are typed 200 ms apart, the task for "a" is cancelled and "ab" is
                // searched 500 ms after the second key.
                private var timer: Timer = Timer()
                private val DELAY: Long = 500

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // Reads the field rather than s. Empty text brings back the map and pin, and
                    // any other text shows the result list.
                    if (searchBarEditText.text.toString() == "") {
                        hideSearchRecyclerView()
                    } else {
                        showSearchRecyclerView()
                    }
                }

                override fun afterTextChanged(s: Editable?) {
                    // A cancelled java.util.Timer cannot schedule again, so a new Timer is made
                    // for each change.
                    timer.cancel()
                    timer = Timer()
                    timer.schedule(
                        object : TimerTask() {
                            override fun run() {
                                // The task runs on the Timer's own thread, and the WebView may
                                // only be touched from the UI thread. Once the fragment has left
                                // its activity, the search is dropped.
                                activity?.runOnUiThread {
                                    // Get Search text and SearchAutocompleteWithText on JS
                                    val searchedText: String =
                                        s.toString().lowercase(Locale.getDefault())
                                    // Escape the text so it stays inside the JS string literal
                                    val escapedText: String =
                                        searchedText.replace("\\", "\\\\").replace("'", "\\'")
                                    // Backslashes are escaped before quotes so the quote escapes
                                    // added next are not doubled. For example, it's becomes it\'s
                                    // and stays inside the quoted argument.
                                    webView.loadUrl(
                                        "javascript:searchAutoCompleteWithText('" +
                                                escapedText + "')"
                                    )
                                }
                            }
                        }, DELAY
                    )
                }

                override fun beforeTextChanged(
                    s: CharSequence?, start: Int, count: Int,
                    after: Int
                ) {
                }
            }
        )

        // This is a window setting, so it applies to the whole activity and not just this
        // fragment. The keyboard then covers the layout instead of resizing it.
        requireActivity().window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        )

        // The details fragment is added on top with add, not replace, so this fragment and its
        // loaded map stay underneath. The host must be MainActivity, or the cast throws
        // ClassCastException.
        nextButton.setOnClickListener {
            val editEventLocationDetailsFragment =
                EditEventLocationDetailsFragment.newInstance(
                    currentChosenAddress,
                    currentChosenLatitude,
                    currentChosenLongitude
                )
                    .apply {
                        useInterface(this@EditEventLocationFragment)
                    }
            val mainActivity = context as MainActivity
            mainActivity.findViewById<BottomNavigationView>(R.id.nav_view).visibility =
                View.GONE
            val fragmentTransaction: FragmentTransaction =
                mainActivity.supportFragmentManager
                    .beginTransaction()
            // The order is enter, exit, pop enter, pop exit. The details screen slides in from the
            // right and slides back out to the right on back, while this screen stays still.
            fragmentTransaction.setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.none,
                R.anim.none,
                R.anim.slide_out_right
            )

            fragmentTransaction.add(
                R.id.container,
                editEventLocationDetailsFragment as Fragment
            )
            // A back press pops the details fragment and returns to this map.
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()
        }

        // loadWebView is called here only when the permission is held and a last known network
        // location exists. Every other branch requests the permission, and a grant loads the map in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            Log.d("createeventwhere", "1 onViewCreated: permission has not been granted")
            // Permission has not been granted.
            if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                Log.d("createeventwhere", "2 onViewCreated: Show an explanation to the user why location is needed")
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                val builder = AlertDialog.Builder(requireActivity())
                val dialogLocationPermissionNeeded =  getString(R.string.location_permission_needed)
                builder.setTitle(dialogLocationPermissionNeeded)
                val dialogLocationPermissionExplanation = getString(R.string.location_required_map)
                builder.setMessage(dialogLocationPermissionExplanation)

                // Only the positive button makes the request. Cancel leaves the permission
                // ungranted and the map unloaded.
                builder.setPositiveButton(getString(R.string.ok)) { dialog, which ->
                    requestPermissions(
                        arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION),
                        MY_PERMISSIONS_REQUEST_LOCATION)
                }

                builder.setNegativeButton(getString(R.string.cancel)) { dialog, which ->
                }

                val alertDialog = builder.create()
                alertDialog.setOnShowListener {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.DKGRAY)
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.DKGRAY)
                }

                alertDialog.setOnDismissListener {

                }

                alertDialog.show()

            } else {
                Log.d("createeventwhere", "3 onViewCreated: No explanation needed, we can request the permission.")

                // No explanation needed, we can request the permission.
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    MY_PERMISSIONS_REQUEST_LOCATION)
            }
        } else {
            Log.d("createeventwhere", "4 onViewCreated: Permission has already been granted")
            // Permission has already been granted
            val locationManager = requireActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val location: Location? = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            if (location != null) {
                Log.d("createeventwhere", "5 onViewCreated: location is not null, load webview")
                currentUserLatitude = location.latitude
                currentUserLongitude = location.longitude
                isCurrentUserLocationSet = true
                loadWebView()
            } else {
                // Handle situation where location is null
                Log.d("createeventwhere", "6 onViewCreated: Handle situation where location is null")
                // The permission is held, but no network location is known. Requesting an already
                // held permission returns a grant at once without a dialog, so
                // onRequestPermissionsResult still loads the map.
                var edit_event_location_required_map = getString(R.string.location_required_map)
                var duration = Toast.LENGTH_LONG
                val toast = Toast.makeText(requireActivity(), edit_event_location_required_map, duration)
                toast.show()

                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    MY_PERMISSIONS_REQUEST_LOCATION)
            }
        }

        return view
    }

    /**
     * Any granted entry counts as a grant. An empty grantResults array, which is returned when the
     * request is interrupted, counts as a denial. When the page never asked, mGeoLocationCallback
     * is null and only the map load runs.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION) {
            // The page's pending geolocation request gets the answer, and a grant loads the map at
            // the chosen coordinates, with or without a user location.
            if (grantResults.contains(PackageManager.PERMISSION_GRANTED)) {
                mGeoLocationCallback?.invoke(mGeoLocationRequestOrigin, true, false)
                loadWebView()
            } else {
                mGeoLocationCallback?.invoke(mGeoLocationRequestOrigin, false, false)
            }
        }
    }

    /**
     * The whole asset is read into one buffer sized by available(). A script that calls
     * setInitialCoordinates is put in front of "</body>", and String.replace does this at every
     * occurrence. For example, 52.5 and 13.4 give "setInitialCoordinates(52.5, 13.4);".
     */
    private fun loadWebView() {
        val inputStream =
            requireActivity().assets.open("CEWhereMapKitWebView.html")
        val length = inputStream.available()
        val buffer = ByteArray(length)
        inputStream.read(buffer)
        inputStream.close()
        val mapWebViewHTML = String(buffer, Charsets.UTF_8)
        val originString = "</body>"
        var insertionJavascript =
            "\n" +
                    "            <script type=\"text/javascript\">\n" +
                    "                setInitialCoordinates(" + currentChosenLatitude + ", " +
                    currentChosenLongitude + ");\n" +
                    "            </script>\n" +
                    "        "
        insertionJavascript += originString
        val finalWebViewHTML = mapWebViewHTML.replace(
            originString,
            insertionJavascript, false
        )
        // Relative URLs in the page resolve against the base URL given here, not against the
        // assets folder.
        webView.loadDataWithBaseURL(
            "https://maps-host.example",
            finalWebViewHTML, "text/html", "UTF-8", null
        )
    }

    /**
     * INVISIBLE keeps the map's layout space while the list covers it, so the map need not be laid
     * out again when it is shown.
     */
    private fun showSearchRecyclerView() {
        recyclerView.visibility = View.VISIBLE
        webView.visibility = View.INVISIBLE
        mapPinImageView.visibility = View.INVISIBLE
    }

    /**
     * The list is set to GONE so it takes no space while the map and pin are shown.
     */
    private fun hideSearchRecyclerView() {
        recyclerView.visibility = View.GONE
        webView.visibility = View.VISIBLE
        mapPinImageView.visibility = View.VISIBLE
    }

    /**
     * Only a true value changes anything. The search bar is enabled on the UI thread, because the
     * bridge calls in on its own thread.
     */
    override fun isMapLoaded(isLoaded: Boolean) {
        if (isLoaded) {
            requireActivity().runOnUiThread {
                searchBarEditText.isEnabled = true
            }
        }
    }

    /**
     * Each call replaces the previous results, and null results leave the list empty. A malformed
     * entry throws JSONException and ends the loop, leaving the list as it was. Missing text keys
     * become "" and missing coordinates become NaN.
     */
    @Throws(JSONException::class)
    override fun receiveSearchResults(searchResults: Array<String>?) {
        // Rows are built into a separate list first, so the list the adapter holds is touched only
        // on the main thread.
        val places = ArrayList<Place>()
        if (mPlaces != null && searchResults != null) {
            for (item in searchResults) {
                val jsonObject = JSONObject(item)
                val name = jsonObject.optString("displayLines0")
                val address = jsonObject.optString("displayLines1")
                val lat = jsonObject.optDouble("lat")
                val lon = jsonObject.optDouble("long")
                val place = Place(name, address, lat, lon)
                places.add(place)
            }
        }

        // The list is replaced and the adapter notified on the main thread, as RecyclerView
        // requires; the page's bridge calls in on its own thread.
        lifecycleScope.launch {
            withContext(Dispatchers.Main) {
                mPlaces?.clear()
                mPlaces?.addAll(places)
                ceWhereAdapter?.notifyDataSetChanged()
            }
        }

    }

    override fun receiveLatLong(lat: String, long: String, address: String) {
        val doubleLat: Double = lat.toDouble()
        val doubleLong: Double = long.toDouble()

        // The text "nothing found" from the page is stored as an empty address, so Next still
        // passes the coordinates.
        if (address == "nothing found") {
            currentChosenAddress = ""
        } else {
            currentChosenAddress = address
        }

        currentChosenLatitude = doubleLat
        currentChosenLongitude = doubleLong

        requireActivity().runOnUiThread {
            nextButton.isEnabled = true
        }
    }

    /**
     * Pops the top back stack entry when one exists. Otherwise it finishes the host activity.
     */
    private fun closeFragment() {
        val fragmentManager = (context as FragmentActivity).supportFragmentManager
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            (context as FragmentActivity).finish()
        }
    }

    /**
     * The coordinates are sent as quoted strings. For example, 52.5 and 13.4 give
     * javascript:centerMapOnLatLong('52.5','13.4'). The map and pin return as in
     * hideSearchRecyclerView, but the search text is left as it is.
     */
    override fun handlePinAddressInFragment(latitude: Double, longitude: Double) {
        val javascriptString =
            "javascript:centerMapOnLatLong('" + latitude + "','" +
                    longitude + "')"
        webView.loadUrl(javascriptString)
        recyclerView.visibility = View.GONE
        webView.visibility = View.VISIBLE
        mapPinImageView.visibility = View.VISIBLE
    }

    /**
     * The address comes from the details fragment, and the coordinates are the ones last stored
     * here by onCreate or receiveLatLong.
     */
    override fun handleSendAddress(streetAddress: String) {
        editEventLocationFragmentInterface.handleSendLocation(
            streetAddress,
            currentChosenLatitude,
            currentChosenLongitude
        )
        closeFragment()
    }

    /**
     * The keys written here are the ones onCreate reads. A null streetAddress is stored as null.
     */
    companion object {
        @JvmStatic
        fun newInstance(streetAddress: String?, lat: Double, long: Double) =
            EditEventLocationFragment().apply {
                arguments = Bundle().apply {
                    putString("streetAddress", streetAddress)
                    putDouble("lat", lat)
                    putDouble("long", long)
                }
            }
    }
}
