package app.lorronex.bethere.activities.createevent

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.LocationManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.lorronex.bethere.R
import app.lorronex.bethere.adapters.CEWhereAdapter
import app.lorronex.bethere.adapters.CEWhereAdapterInterface
import app.lorronex.bethere.model.Place

import java.io.InputStream
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

class CreateEventWhereActivity : AppCompatActivity(), WebViewToCEWhereMapKitFragmentInterface,
    CEWhereAdapterInterface {

    /**
     * All location requests use this code, and onRequestPermissionsResult only handles this one.
     */
    private val MY_PERMISSIONS_REQUEST_LOCATION = 4

    private lateinit var exitButton: Button
    private lateinit var nextButton: Button
    private lateinit var searchBarEditText: EditText

    private var isCurrentUserLocationSet = false
    private var currentUserLatitude: Double? = null
    private var currentUserLongitude: Double? = null
    private var currentChosenLatitude: Double? = null
    private var currentChosenLongitude: Double? = null
    private var currentChosenAddress: String? = null

    //the webview variables
    private lateinit var webView: WebView
    /**
     * Assigned together with mGeoLocationCallback. It is read only as an argument of a safe call
     * on that callback, and a safe call on null does not evaluate its arguments.
     */
    lateinit var mGeoLocationRequestOrigin: String
    var mGeoLocationCallback: GeolocationPermissions.Callback? = null
    private lateinit var ceWhereMapKitWebViewInterface: CEWhereMapKitWebViewInterface

    //the recyclerview search variables
    var ceWhereAdapter: CEWhereAdapter? = null
    private var mPlaces: MutableList<Place>? = null
    private lateinit var recyclerView: RecyclerView

    private lateinit var mapPinImageView: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_event_where)

        // The bundle and its keys are optional, and missing values leave the chosen fields null. A
        // value of another type under a coordinate key throws ClassCastException.
        val locationBundle = intent.getBundleExtra("locationBundle")
        currentChosenAddress = locationBundle?.getString("streetAddress")
        currentChosenLatitude = locationBundle?.getSerializable("streetLatitude") as Double?
        currentChosenLongitude = locationBundle?.getSerializable("streetLongitude") as Double?

        mapPinImageView = findViewById(R.id.mapPin_CreateEventWhereActivity)
        searchBarEditText = findViewById(R.id.searchBar_editText_CreateEventWhereActivity)
        recyclerView = findViewById(R.id.recycler_view_CreateEventWhereActivity)
        webView = findViewById(R.id.webView_CreateEventWhereActivity)

        exitButton = findViewById(R.id.exit_button_CreateEventWhereActivity)
        nextButton = findViewById(R.id.next_button_CreateEventWhereActivity)

        searchBarEditText.background.alpha = 1000
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        mPlaces = ArrayList()
        ceWhereAdapter = CEWhereAdapter(this, mPlaces as ArrayList<Place>, false)
        ceWhereAdapter?.useInterface(this)
        recyclerView.adapter = ceWhereAdapter

        //the web view is used for allowing the map to show
        //and also to get the addresses from the address DB when a user types in search.
        webView.webViewClient = object : WebViewClient() {}

        // Enable geolocation
        webView.settings?.setGeolocationEnabled(true)

        // Enable javascript
        webView.settings?.javaScriptEnabled = true

        // Do not allow new window to be opened by current window
        webView.settings?.javaScriptCanOpenWindowsAutomatically = false

        // Set up JavaScript interface
        ceWhereMapKitWebViewInterface = CEWhereMapKitWebViewInterface()
        ceWhereMapKitWebViewInterface.useInterface(this)
        webView.addJavascriptInterface(ceWhereMapKitWebViewInterface, "CEWhere_Android")

        // Must use a web chrome client to get the geolocation request
        webView.webChromeClient = object : WebChromeClient() {

            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissions.Callback,
            ) {

                Log.d("CreateEventWhereActivity", "onGeolocationPermissionsShowPrompt...")

                // Set global instance variables for use later once permission is granted.
                mGeoLocationRequestOrigin = origin
                // Kept so that a later permission result can answer this page's request.
                mGeoLocationCallback = callback

                // Automatically grant GPS access if permission has been previously granted
                // or ask for permission if not previous granted
                if (ContextCompat.checkSelfPermission(
                        this@CreateEventWhereActivity,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                    != PackageManager.PERMISSION_GRANTED
                ) {

                    Log.d("createeventwhere",
                        "onGeolocationPermissionsShowPrompt: Should we show an explanation?")
                    if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {

                        // Request the permission again
                        requestPermissions(
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                            MY_PERMISSIONS_REQUEST_LOCATION
                        )

                    } else {
                        // No explanation needed
                        // Directly request the permission. The callback
                        // of the permission request should handle GPS if permission granted.
                        requestPermissions(
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                            MY_PERMISSIONS_REQUEST_LOCATION
                        )
                    }
                } else {
                    Log.d("createeventwhere",
                        "onGeolocationPermissionsShowPrompt: Permission already granted")
                    val locationManager: LocationManager =
                        this@CreateEventWhereActivity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    // The last known network location can be null. The page is still granted
                    // access, and the user location just stays unset.
                    val location = locationManager.getLastKnownLocation(
                        LocationManager.NETWORK_PROVIDER)
                    if (location != null) {

                        Log.d("createeventwhere",
                            "onGeolocationPermissionsShowPrompt: location is not null, set lat long")

                        // Permission has already been granted for GPS
                        currentUserLatitude = location.latitude
                        currentUserLongitude = location.longitude
                        isCurrentUserLocationSet = true

                    }

                    // Call the callback to indicate we granted permission for GPS
                    // `allow` is whether or not to allow GPS access.
                    // `retain` is whether this preference has been remembered.
                    callback.invoke(origin, true, false)
                }
            }
        }

        exitButton.setOnClickListener {
            finish()
        }

        searchBarEditText.addTextChangedListener(object : TextWatcher {
            private val DELAY: Long = 500 // Milliseconds
            private var timer: Timer = Timer()
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                // The list or map switches right away on every change. Only the search itself is
                // delayed. Clearing the text brings the map back.
                if (searchBarEditText.text.toString() == "") {
                    hideSearchRecyclerView()
                } else {
                    showSearchRecyclerView()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {

                // A cancelled Timer cannot schedule again, so each keystroke drops the pending
                // search and starts a fresh timer. Typing "abc" quickly makes a single search for
                // "abc", 500 ms after the last key.
                timer.cancel()
                timer = Timer()
                // TimerTask runs on the timer's own thread, so the WebView call is posted back to
                // the UI thread.
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        //we wait a half second before calling
                        //so that we don't call the webview on every keystroke
                        runOnUiThread {
                            // Lowercased before quoting, so "Main St" becomes
                            // searchAutoCompleteWithText("main st").
                            val searchText = s.toString().lowercase()
                            // The text is quoted as a JavaScript string literal
                            webView.evaluateJavascript(
                                "searchAutoCompleteWithText(${JSONObject.quote(searchText)})", null)
                        }
                    }
                }, DELAY)
            }
        })

        // The layout is not resized when the keyboard opens, so the map keeps its size and the
        // keyboard covers it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)

        nextButton.setOnClickListener {

            val addressIntent = Intent(this, CreateEventWhereDetailsActivity::class.java)
            val addressBundle = Bundle()
            addressBundle.putSerializable("eventLatitude",currentChosenLatitude)
            addressBundle.putSerializable("eventLongitude", currentChosenLongitude)
            addressBundle.putSerializable("eventAddress", currentChosenAddress)
            addressIntent.putExtra("eventAddressBundle", addressBundle)
            // Request code 14 must match the check in onActivityResult. Null chosen values are
            // passed on as they are.
            startActivityForResult(addressIntent, RequestCodeCEWhereDetailsActivity)

        }

        // Check the location permission and save the current user location locally
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            Log.d("createeventwhere", "1 onViewCreated: permission has not been granted")
            // Permission is not granted, so explain to the user why it's needed
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {

                Log.d("createeventwhere", "2 onViewCreated: Show an explanation to the user why location is needed")

                val builder1: AlertDialog.Builder = AlertDialog.Builder(this)
                val title = getString(R.string.location_permission_needed)
                builder1.setTitle(title)
                val message = getString(R.string.location_required_map)
                builder1.setMessage(message)
                builder1.setPositiveButton(getString(R.string.ok),
                    DialogInterface.OnClickListener { dialog, which ->

                        requestPermissions(
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                            MY_PERMISSIONS_REQUEST_LOCATION
                        )
                    })
                // Cancel does not request the permission, so the map stays unloaded.
                builder1.setNegativeButton(getString(R.string.cancel)) { dialog, which ->

                }
                val playTagDialog: AlertDialog = builder1.create()
                // Button colours can only be set after show, because getButton returns the buttons
                // only then.
                playTagDialog.setOnShowListener { dialog ->
                    playTagDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.DKGRAY)
                    playTagDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.DKGRAY)
                }
                playTagDialog.setOnDismissListener { dialog ->

                }
                playTagDialog.show()

            } else {

                Log.d("createeventwhere", "3 onViewCreated: No explanation needed, we can request the permission.")

                requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    MY_PERMISSIONS_REQUEST_LOCATION
                )

            }
        } else {

            Log.d("createeventwhere", "4 onViewCreated: Permission has already been granted")

            // Configure locationManager
            val locationManager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            if (location != null)
            {

                Log.d("createeventwhere", "5 onViewCreated: location is not null, load webview")
                // Permission has already been granted for GPS
                currentUserLatitude = location.latitude
                currentUserLongitude = location.longitude
                isCurrentUserLocationSet = true

                // The map page is loaded only here or after a permission result. If permission is
                // never granted, the WebView stays empty.
                loadWebView()

            } else {

                Log.d("createeventwhere", "6 onViewCreated: Handle situation where location is null")

                // Handle situation where location is null when using the map
                // If location is null, show toast message that location is needed
                val message = getString(R.string.location_required_map)
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()

                // Permission is already held here, so the system reports it granted without a
                // dialog. onRequestPermissionsResult then loads the map without a user location.
                requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    MY_PERMISSIONS_REQUEST_LOCATION
                )
            }
        }
    }

    private fun loadWebView() {

        //Add the initial coordinates to the page as a script placed before the end of the body

        val inputStream: InputStream = this.getAssets().open("CEWhereMapKitWebView.html")
        val buffer = ByteArray(inputStream.available())
        inputStream.read(buffer)
        inputStream.close()
        var data = String(buffer)

        val centerCoorString = """
            <script type="text/javascript">
                setInitialCoordinates(${currentChosenLatitude ?: "null"}, ${currentChosenLongitude ?: "null"});
            </script>
        """

        // Puts the script just before the closing body tag, after the page's earlier scripts. For
        // example, a chosen point of 52.5, 13.4 gives "setInitialCoordinates(52.5, 13.4);", and
        // with no chosen point it gives "setInitialCoordinates(null, null);". Every "</body>" in
        // the file is replaced.
        data = data.replace("</body>", "$centerCoorString</body>")

        webView.loadDataWithBaseURL("https://maps-host.example", data, "text/html", "UTF-8", null)

    }

    private fun showSearchRecyclerView() {

        recyclerView.visibility = View.VISIBLE
        // The WebView is made INVISIBLE rather than GONE, so it keeps its size and loaded page
        // while the list covers it.
        webView.visibility = View.INVISIBLE
        mapPinImageView.visibility = View.INVISIBLE
    }

    private fun hideSearchRecyclerView() {

        // GONE takes the list out of the layout while the map is shown.
        recyclerView.visibility = View.GONE
        webView.visibility = View.VISIBLE
        mapPinImageView.visibility = View.VISIBLE
    }

    //interface from the webview
    //the webview basically is just here for the mapView and for a DB that I extract addresses from
    override fun isMapLoaded(isLoaded: Boolean) {
        // The search bar is enabled only once the map reports it has loaded. A false report
        // changes nothing.
        if (isLoaded) {
            runOnUiThread {
                searchBarEditText.isEnabled = true
            }
        }
    }

    @Throws(JSONException::class)
    override fun receiveSearchResults(searchArray: Array<String>?) {

        // Parsed here, on the bridge thread; the list behind the adapter changes only on the main
        // thread below. A null searchArray empties the list.
        val places = ArrayList<Place>()
        if (mPlaces != null && searchArray != null) {
            for (searchResult in searchArray) {
                // An entry that is not valid JSON throws JSONException out of this method, and the
                // list stays as it was.
                val jsonObject = JSONObject(searchResult)
                val addressLineUpper = jsonObject.optString("displayLines0")
                val addressLineLower = jsonObject.optString("displayLines1")
                // optDouble gives NaN for a missing or non-numeric key, and optString gives "".
                // Such entries still become a Place.
                val latitude = jsonObject.optDouble("lat")
                val longitude = jsonObject.optDouble("long")

                val place = Place(addressLineUpper,
                    addressLineLower,
                    latitude,
                    longitude)
                places.add(place)
            }
        }

        // The list is replaced and the adapter notified on the main dispatcher, so this callback
        // may arrive on any thread.
        lifecycleScope.launch {
            withContext(Dispatchers.Main) {
                mPlaces?.clear()
                mPlaces?.addAll(places)
                ceWhereAdapter?.notifyDataSetChanged()
            }
        }
    }

    override fun receiveLatLong(
        lat: String,
        long: String,
        address: String
    ) {

        val latitude = lat.toDouble()
        val longitude = long.toDouble()
        // The address "nothing found" is stored as "", but the coordinates are kept. Next can
        // still be pressed with them.
        currentChosenAddress = if (address == "nothing found") "" else address
        currentChosenLatitude = latitude
        currentChosenLongitude = longitude

        runOnUiThread {
            // Next is enabled only after the page has reported a point.
            nextButton.isEnabled = true
        }

    }

    //for permission
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        Log.d("createeventwhere", "onRequestPermissionsResult...")

        when (requestCode) {
            MY_PERMISSIONS_REQUEST_LOCATION -> {

                // If the request is cancelled, the result arrays are empty.
                if (grantResults.contains(PackageManager.PERMISSION_GRANTED)) {

                    // Enable callback to send true for "allow" and false for "retain"
                    mGeoLocationCallback?.invoke(mGeoLocationRequestOrigin, true, false)

                    // Loads the map whether or not the user location could be read.
                    loadWebView()

                } else {
                    // Otherwise, leave the map in the current state.
                    mGeoLocationCallback?.invoke(mGeoLocationRequestOrigin, false, false)
                }
                return
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun handlePinAddressInFragment(latitude: Double, longitude: Double) {

        // The doubles go in as quoted strings, e.g. centerMapOnLatLong('52.5','13.4'). The search
        // text is left as it is.
        webView.loadUrl("javascript:centerMapOnLatLong('$latitude','$longitude')")
        recyclerView.visibility = View.GONE
        webView.visibility = View.VISIBLE
        mapPinImageView.visibility = View.VISIBLE

    }

    //called when the details activity returns; its address bundle is passed on as this activity's result
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("CEWhereActivity", "onActivityResult. requestCode: $requestCode")
        if (resultCode == Activity.RESULT_OK) {
            // Only a successful return from the details screen ends this screen, passing its
            // bundle on unchanged. Any other result keeps this screen open.
            if (requestCode == RequestCodeCEWhereDetailsActivity && data != null) {
                val locationBundle = data.getBundleExtra("streetAddressBundle")
                val finishIntent = Intent()
                finishIntent.putExtra("streetAddressBundle", locationBundle)
                setResult(Activity.RESULT_OK, finishIntent)
                finish()
            }
        }
    }

}
