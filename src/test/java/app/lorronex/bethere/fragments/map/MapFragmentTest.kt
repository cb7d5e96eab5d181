/*
 * Robolectric tests of the home map screen: which events reach its carousel and the shared events
 * list, what its buttons open, and how it handles the location permission. postEvent writes an
 * event straight into the database under the paths the app reads, so each test seeds other
 * accounts' events before or after launching. start launches MainActivity and waits for sign-in
 * and the map view. locate then sets the user's coordinates by hand and signals the map page as
 * ready. carouselNames reads names by binding fresh view holders, so no layout pass is needed.
 */
package app.lorronex.bethere.fragments.map

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import app.lorronex.bethere.AppHost
import app.lorronex.bethere.Fixtures
import app.lorronex.bethere.MainActivity
import app.lorronex.bethere.R
import app.lorronex.bethere.activities.createevent.CreateEventActivity
import app.lorronex.bethere.currentUser
import app.lorronex.bethere.events
import app.lorronex.bethere.fragments.fullevent.EventFragment
import app.lorronex.bethere.fragments.profile.ProfileFragment
import android.widget.TextView
import com.firebase.geofire.GeoFire
import com.firebase.geofire.GeoLocation
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * An event of [host] as CreateBusinessEventPreviewActivity.savePostToDatabase writes it (post, events-hosting, and for a
 * public one the public copy and, with a place, its GeoFire entry), starting in an hour; public ones listed on explore.
 */
fun postEvent(host: String, name: String, privacy: String = "Public", lat: Double? = null, lng: Double? = null, extra: Map<String, Any> = emptyMap()): String {
    val db = FirebaseDatabase.getInstance().reference
    val now = System.currentTimeMillis()
    // push() only generates a new unique key on the client; nothing is written until the updates
    // below.
    val id = db.child("user-posts").push().key!!
    // The event starts an hour after now and ends an hour after that, with the given host marked
    // accepted and main.
    val post = hashMapOf<String, Any>("timestamp" to now, "postedFrom" to "Android", "eventPrivacyType" to privacy,
        "needsTicketManagement" to false, "coverBackgroundType" to "SolidColor",
        "eventHosts" to mapOf(host to mapOf("accepted" to true, "isMainHost" to true)),
        "startTimestamp" to now + 3_600_000L, "endTimestamp" to now + 7_200_000L, "addressType" to "Street",
        "streetAddress" to "Av. Italia 1200, Providencia", "eventName" to name, "description" to "Open air")
    // Coordinates are stored only when both are given; a single one is ignored.
    if (lat != null && lng != null) post += mapOf("streetLatitude" to lat, "streetLongitude" to lng)
    // Only public events get showOnExplore, and it is set before extra so a caller can override
    // it, as the "Not listed" case does with false.
    if (privacy == "Public") post["showOnExplore"] = true
    post += extra
    // The post goes under user-posts, and its id with the privacy type under the host's
    // events-hosting entry.
    db.child("user-posts").child(id).updateChildren(post)
    db.child("events-hosting").child(host).child(id).updateChildren(mapOf("timestamp" to now, "eventPrivacyType" to privacy))
    // Public events also get a full copy, extra fields included, under user-posts-public.
    if (privacy == "Public") db.child("user-posts-public").child(id).updateChildren(post)
    // Only public events with both coordinates get a GeoFire entry under business-posts-geo; the
    // write callback ignores its result.
    if (privacy == "Public" && lat != null && lng != null) GeoFire(db.child("business-posts-geo")).setLocation(id, GeoLocation(lat, lng)) { _, _ -> }
    // Lets the writes settle before the caller launches or checks anything.
    AppHost.idle(50)
    return id
}

@RunWith(RobolectricTestRunner::class)
class MapFragmentTest {
    @Before fun setUp() = Fixtures.reset()

    /**
     * The position locate gives the user; the test events are placed relative to it.
     */
    private val here = GeoLocation(-33.4489, -70.6693)

    private fun start(locationGranted: Boolean = true): Pair<MainActivity, MapFragment> {
        // Granting before launch means the app finds the permission already held; the denial test
        // passes false to get the prompt instead.
        if (locationGranted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val main = AppHost.launch() as MainActivity
        // Launch counts as done only once a user is signed in, the map fragment has a view and the
        // bottom navigation is visible.
        assertTrue(AppHost.idleUntil { currentUser != null && main.mapFragment?.view != null && main.findViewById<View>(R.id.nav_view).visibility == View.VISIBLE })
        return main to main.mapFragment!!
    }

    /**
     * Robolectric has no Google Play services, so the fused location request fails ("LocationServices.API is not
     * available"); the fix it gives on a device is set as its success listener sets it. The page then says mapReady
     * through its Android_Home bridge (no JavaScript runs here).
     */
    private fun locate(map: MapFragment) {
        map.currentUserLatitude = here.latitude
        map.currentUserLongitude = here.longitude
        map.isCurrentUserLocationSet = true
        val webView = map.requireView().findViewById<WebView>(R.id.webView_HomeMapKitFragment)
        (shadowOf(webView).getJavascriptInterface("Android_Home") as HomeMapKitWebViewInterface).mapReady()
        AppHost.idle()
    }

    private fun carousel(map: MapFragment) = map.requireView().findViewById<RecyclerView>(R.id.eventCarousel_recyclerView_HomeMapKitFragment)

    private fun carouselNames(map: MapFragment): List<String> {
        val list = carousel(map)
        val adapter = list.adapter as EventsCarouselAdapter
        // Each position gets a newly created holder of view type 0, bound and then read, so the
        // names come back in adapter order without the RecyclerView being laid out.
        return (0 until adapter.itemCount).map { i -> adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, i) }.eventNameTextView.text.toString() }
    }

    @Test
    fun eventOfAnotherAccountNearTheUserShowsInTheCarouselAndOpens() {
        val bob = Fixtures.user("bob", signIn = false)
        // The event is posted before the signed-in user is created, so it already exists when the
        // map loads.
        postEvent(bob, "Picnic", lat = -33.4372, lng = -70.6506)
        Fixtures.user("ana")
        val (main, map) = start()
        locate(map)
        assertTrue(AppHost.idleUntil { "Picnic" in carouselNames(map) })
        assertEquals(View.VISIBLE, carousel(map).visibility)

        val list = carousel(map)
        // A RecyclerView creates holders only after measure and layout, so it is sized 1080×600 by
        // hand before a holder can be looked up by position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 600)
        // The position comes from carouselNames, which reads in adapter order, so it is the
        // adapter position of Picnic.
        list.findViewHolderForAdapterPosition(carouselNames(map).indexOf("Picnic"))!!.itemView.performClick()
        AppHost.idle()
        // Tapping the card opens exactly one EventFragment, for this event.
        assertEquals("Picnic", main.supportFragmentManager.fragments.filterIsInstance<EventFragment>().single().event.eventName)
    }

    @Test
    fun onlyExploreListedPublicEventsWithin50KmForTheUserShow() {
        val bob = Fixtures.user("bob", signIn = false)
        val ana = Fixtures.user("ana")
        // Near is the control; each later event breaks one rule: about 100 km away, showOnExplore
        // false, a gender restriction of "Man", or a report by the signed-in user under
        // posts-reported.
        postEvent(bob, "Near", lat = -33.4372, lng = -70.6506)
        postEvent(bob, "Valparaiso", lat = -33.0472, lng = -71.6127) // ~ 100 km
        postEvent(bob, "Not listed", lat = -33.44, lng = -70.66, extra = mapOf("showOnExplore" to false))
        postEvent(bob, "Men only", lat = -33.44, lng = -70.66, extra = mapOf("eventGenderType" to "Man"))
        val reported = postEvent(bob, "Reported", lat = -33.44, lng = -70.66)
        FirebaseDatabase.getInstance().getReference("posts-reported/$ana/$reported").setValue(System.currentTimeMillis())
        val (_, map) = start()
        AppHost.idle()
        locate(map)
        // Waiting for Near shows that the query has run before the absent events are checked.
        assertTrue(AppHost.idleUntil { "Near" in carouselNames(map) })
        AppHost.idle()
        val shown = carouselNames(map)
        listOf("Valparaiso", "Not listed", "Men only", "Reported").forEach { assertTrue("$it shown", it !in shown) }
    }

    @Test
    fun eventsFromMyWorldComeAndGoOnTheMap() {
        val bob = Fixtures.user("bob", signIn = false)
        val carla = Fixtures.user("carla", signIn = false)
        val ana = Fixtures.user("ana")
        // The follow is written directly, with the fields a following entry holds.
        FirebaseDatabase.getInstance().getReference("following/$ana/$bob").setValue(mapOf("timestamp" to 1L, "seen" to true))
        val earlier = (1..3).map { "Bob's show $it" }.onEach { postEvent(bob, it) }
        val going = postEvent(carla, "Carla's bbq", privacy = "Private")
        // Going to another account's private event is recorded under going-events.
        FirebaseDatabase.getInstance().getReference("going-events/$ana/$going").setValue(1L)
        val (_, map) = start()
        AppHost.idle()
        // These are posted after launch, so they test updates that arrive while the map is open.
        postEvent(bob, "Bob's gig")
        postEvent(bob, "Bob's private dinner", privacy = "Private")
        val mine = postEvent(ana, "My party")
        val mapped = earlier + listOf("Bob's gig", "My party")
        // Polled until every public event of the followed host and the user's own event appear; on
        // failure the message lists the carousel names and the events names.
        assertTrue(carouselNames(map).toString() + events.map { it.eventName }, AppHost.idleUntil { carouselNames(map).containsAll(mapped) })
        // The followed host's private event is kept out of the carousel.
        assertTrue("Bob's private dinner" !in carouselNames(map))
        // The shared events list also holds the private event the user is going to, which the
        // carousel check above does not require.
        assertTrue(events.map { it.eventName }.containsAll(mapped + "Carla's bbq"))

        // Removing the user's hosting entry and going entry must drop both events from the
        // carousel and from the events list.
        FirebaseDatabase.getInstance().getReference("events-hosting/$ana/$mine").removeValue()
        FirebaseDatabase.getInstance().getReference("going-events/$ana/$going").removeValue()
        assertTrue(AppHost.idleUntil { "My party" !in carouselNames(map) })
        assertTrue(AppHost.idleUntil { events.none { it.eventName == "My party" || it.eventName == "Carla's bbq" } })
        // Unfollowing drops every event of that host, public ones included, from the events list.
        FirebaseDatabase.getInstance().getReference("following/$ana/$bob").removeValue()
        assertTrue(AppHost.idleUntil { events.none { it.eventName.startsWith("Bob's") } })
    }

    @Test
    fun headerOpensMyProfileAndNoEventsButtonStartsCreateEvent() {
        Fixtures.user("ana")
        val (main, map) = start()
        // The empty-state button starts CreateEventActivity by explicit component.
        map.requireView().findViewById<View>(R.id.noEventsMapView_createEventButton_MapFragment).performClick()
        assertEquals(CreateEventActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // The header photo opens ProfileFragment, which fills in the username asynchronously.
        map.requireView().findViewById<View>(R.id.profilePhoto_imageView_MapFragment).performClick()
        AppHost.idle()
        val profile = main.supportFragmentManager.fragments.filterIsInstance<ProfileFragment>().single()
        assertTrue(AppHost.idleUntil { profile.view?.findViewById<TextView>(R.id.username_textView_ProfileFragment)?.text.toString() == "ana" })
    }

    /** Answers the permission dialog the app has open, as the system does (its result to the requesting activity). */
    private fun answerPermission(main: MainActivity, granted: Boolean): Array<String> {
        // The permission request appears as an activity started for result, whose intent lists the
        // requested names under the request-permissions extra of the androidx contract.
        val asked = shadowOf(main).nextStartedActivityForResult
        val names = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        // Granting in the application shadow as well keeps later permission checks in line with
        // the reported result.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*names)
        // One result per requested name, either all granted or all denied.
        val results = IntArray(names.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        // The result code is OK either way; a denial is carried only in the per-permission results
        // array.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
        AppHost.idle()
        // The names are returned so the caller can check which permissions were asked for.
        return names
    }

    @Test
    fun locationPermissionDeniedShowsSettingsPromptAndGrantingLoadsTheMap() {
        Fixtures.user("ana")
        val (main, map) = start(locationGranted = false)
        // Denial opens the go-to-settings dialog and shows the location-needed panel.
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in answerPermission(main, granted = false))
        assertEquals(main.getString(R.string.go_to_settings_location_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        val needed = map.requireView().findViewById<View>(R.id.locationNeeded_RelativeLayout_MapFragment)
        assertEquals(View.VISIBLE, needed.visibility)

        // The dialog is dismissed first, and the location-needed button then asks for the
        // permission again.
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        map.requireView().findViewById<View>(R.id.locationNeeded_button_MapFragment).performClick()
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in answerPermission(main, granted = true))
        assertEquals(View.GONE, needed.visibility)
        val webView = map.requireView().findViewById<WebView>(R.id.webView_HomeMapKitFragment)
        // After granting, the panel hides and the map WebView loads its page through
        // loadDataWithBaseURL with the expected base URL.
        assertEquals("https://app.example", shadowOf(webView).lastLoadDataWithBaseURL.baseUrl)
    }
}
