/*
 * Drives event creation end to end through the real screens under Robolectric, from the bottom
 * navigation's create tab through each sub-screen to posting, then reads the Firebase database to
 * check what the post wrote. Screens are chained by helpers: tap clicks a view, drains the looper
 * and follows to the started activity, and AppHost.result is called with a finished sub-screen and
 * the screen that opened it after that sub-screen's done or save button. The field main holds the
 * MainActivity from openCreateEvent, which later steps reuse for the map carousel, the OAuth
 * return and a second visit to the create tab. Besides the full free event, the tests cover a paid
 * bank-transfer event with a gallery cover, connecting or abandoning Mercado Pago, and the
 * validation toasts.
 */
package app.lorronex.bethere.activities.createevent

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.lorronex.bethere.AppHost
import app.lorronex.bethere.Fixtures
import app.lorronex.bethere.MainActivity
import app.lorronex.bethere.R
import app.lorronex.bethere.activities.createevent.business.CreateBusinessEventPreviewActivity
import app.lorronex.bethere.activities.createevent.business.CreateEventSurveyActivity
import app.lorronex.bethere.activities.createevent.business.TransferDetailsActivity
import app.lorronex.bethere.currentUser
import app.lorronex.bethere.fragments.fullevent.EventFragment
import app.lorronex.bethere.utils.isValidUrl
import app.lorronex.bethere.mercadoPagoUser
import app.lorronex.bethere.model.BankAccountType
import app.lorronex.bethere.model.stringToBankAccountType
import com.google.android.material.bottomnavigation.BottomNavigationView
import app.lorronex.bethere.fragments.map.EventsCarouselAdapter
import app.lorronex.bethere.fragments.map.MapFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import java.io.File
import java.net.URL
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CreateEventTest {
    /**
     * Runs before every test; previewAndPost relies on it, since it expects user-posts to hold
     * only the event that test posts and reads it with keys.single().
     */
    @Before fun setUp() = Fixtures.reset()

    /**
     * A getter, so each use returns the application of the test that is running now rather than
     * one captured when the class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** The signed-in start, then the "+" tab. */
    private lateinit var main: MainActivity

    /**
     * Waiting on currentUser before switching tabs makes the tab selection run with the signed-in
     * state loaded. The activity the tab starts is returned, and main stays set for the rest of
     * the test.
     */
    private fun openCreateEvent(): CreateEventActivity {
        main = AppHost.launch() as MainActivity
        AppHost.idleUntil { currentUser != null }
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_create_event
        return AppHost.follow(main) as CreateEventActivity
    }

    /**
     * Clicks, drains the looper so any startActivity has run, then returns what AppHost.follow
     * finds. Callers cast the result to the screen they expect, so landing on a wrong screen fails
     * with a ClassCastException.
     */
    private fun tap(activity: Activity, id: Int): Activity {
        activity.findViewById<View>(id).performClick()
        AppHost.idle()
        return AppHost.follow(activity)
    }

    /**
     * Sets the text directly, with no key events, so any text watchers on the field still fire.
     */
    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    /** A laid-out row of a list, as the screen shows it. */
    private fun row(list: RecyclerView, position: Int): View {
        // Views are not laid out on their own here, so the list is measured at a fixed 1080 width
        // with up to 40000 height and laid out. Only then does the RecyclerView bind holders; an
        // unbound position gives null and the !! throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * The latest toast's text; validation checks compare it with the string resource that screen
     * shows.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Starts a one-shot get, drains the looper until the task completes and returns the raw value:
     * a Map for an object node, a List for an array-like node, or null for an empty path.
     * task.result throws if the read failed.
     */
    private fun read(path: String): Any? {
        val task = FirebaseDatabase.getInstance().getReference(path).get()
        AppHost.idleUntil { task.isComplete }
        return task.result.value
    }

    /**
     * Writes the value and waits for completion so the steps that follow read it back.
     */
    private fun write(path: String, value: Any) {
        val done = FirebaseDatabase.getInstance().getReference(path).setValue(value)
        AppHost.idleUntil { done.isComplete }
    }

    /** Where: the map page's search answers through the CEWhere_Android bridge, then the details screen. */
    private fun pickPlace(create: CreateEventActivity, street: String) {
        // Opens the place screen. The location permission is granted, then the permission result
        // is delivered by hand with request code 4.
        val where = tap(create, R.id.linearLayout_location_CreateEventActivity) as CreateEventWhereActivity
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        where.onRequestPermissionsResult(4, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The check confirms the page loaded with loadDataWithBaseURL names the bridge; the test
        // then calls the bridge's methods itself, as the page script would.
        val page = shadowOf(where.findViewById<WebView>(R.id.webView_CreateEventWhereActivity))
        assertTrue(page.lastLoadDataWithBaseURL.data.contains("CEWhere_Android"))
        val bridge = page.getJavascriptInterface("CEWhere_Android") as CEWhereMapKitWebViewInterface
        // The map is reported loaded before the search text is typed.
        bridge.isMapLoaded("true")
        type(where, R.id.searchBar_editText_CreateEventWhereActivity, "plaza")
        // the page answers on its bridge thread; the list shown changes only on the main thread
        thread { bridge.getSearchResult(arrayOf("""{"displayLines0":"Plaza de Armas","displayLines1":"Santiago, Chile","lat":-33.4378,"long":-70.6505}""")) }.join()
        // Right after the bridge call returns, the list is still empty: the update was queued for
        // the main thread, and AppHost.idle below runs it.
        assertEquals(0, where.findViewById<RecyclerView>(R.id.recycler_view_CreateEventWhereActivity).adapter!!.itemCount)
        AppHost.idle()
        // The single search result is row 0; row lays the list out first so that row exists.
        row(where.findViewById(R.id.recycler_view_CreateEventWhereActivity), 0).performClick()
        bridge.getLatLong("-33.4378", "-70.6505", "nothing found")   // the page reports the centred pin
        AppHost.idle()
        // Next opens the details screen. The street and the apartment line typed there show on
        // create joined by a newline, as the tests assert.
        val details = tap(where, R.id.next_button_CreateEventWhereActivity) as CreateEventWhereDetailsActivity
        type(details, R.id.streetAddress_editText_CEWhereDetailsActivity, street)
        type(details, R.id.aptFloor_editText_CEWhereDetailsActivity, "Local 3")
        details.findViewById<View>(R.id.done_button_CEWhereDetailsActivity).performClick()
        // Results go back inner first: details to the place screen, then, through the screen
        // AppHost.result returns, back to create.
        AppHost.result(AppHost.result(details, where), create)
    }

    /** Next, then the preview; [cover] picks a cover there; Post. Returns the new event's id. */
    private fun previewAndPost(create: CreateEventActivity, cover: (CreateBusinessEventPreviewActivity) -> Unit): String {
        // Next reaches the preview only when create's validation passes; otherwise the cast fails.
        val preview = tap(create, R.id.next_button_CreateEventActivity) as CreateBusinessEventPreviewActivity
        cover(preview)
        preview.findViewById<View>(R.id.post_button_CEPreviewActivity).performClick()
        // Posting is asynchronous; idleUntil returns true once the preview finishes, and the
        // assert requires that.
        assertTrue(AppHost.idleUntil { preview.isFinishing })
        // Handing the preview's result back is what makes create finish too, which the next line
        // checks.
        AppHost.result(preview, create)
        assertTrue(create.isFinishing)
        // single() throws unless exactly one post exists; each test posts once after the reset.
        return (read("user-posts") as Map<*, *>).keys.single() as String
    }

    @Test
    fun createAnEventFromThePlusTabSavesItWithItsIndexes() {
        // The cover picker is pointed at a temp folder holding one file through the
        // bthr.unsplash.dir property; item 0 of the picker's list is picked later.
        val photos = File(System.getProperty("java.io.tmpdir"), "create-unsplash").apply { mkdirs() }
        File(photos, "beach.png").writeBytes(byteArrayOf(1, 2, 3))
        System.setProperty("bthr.unsplash.dir", photos.path)
        // The fan is created without signing in, so the host is the signed-in user for the create
        // flow.
        val fan = Fixtures.user("fan", signIn = false)
        val uid = Fixtures.user("host")
        // The follower record exists before the create screen opens; the staff step later invites
        // row 0, and the asserts show that row is the fan.
        write("followers/$uid/$fan", mapOf("timestamp" to 1L, "seen" to false))
        val create = openCreateEvent()
        type(create, R.id.eventName_editText_CreateEventActivity, "Jazz night")

        val description = tap(create, R.id.linearLayout_description_CreateEventActivity)
        type(description, R.id.description_editText_CEDescriptionActivity, "Live trio")
        description.findViewById<View>(R.id.done_button_CEDescriptionActivity).performClick()
        AppHost.result(description, create)

        val tag = tap(create, R.id.linearLayout_activityTag_CreateEventActivity)
        // Row 1 of the tag list is picked; the test checks only that some tag is saved.
        row(tag.findViewById(R.id.interests_recyclerView_ActivityTagActivity), 1).performClick()
        tag.findViewById<View>(R.id.next_button_ActivityTagActivity).performClick()
        AppHost.result(tag, create)

        val gender = tap(create, R.id.gender_linearLayout_CreateEventActivity)
        gender.findViewById<View>(R.id.woman_linearLayout_CreateEventGenderActivity).performClick()
        gender.findViewById<View>(R.id.done_button_CreateEventGenderActivity).performClick()
        AppHost.result(gender, create)

        pickPlace(create, "Plaza de Armas 1")
        assertEquals("Plaza de Armas 1\nLocal 3", create.findViewById<TextView>(R.id.location_textView_CreateEventActivity).text)

        // The ticket switch goes on before a price type is picked; the validation test shows that
        // with it on, a missing price type is refused.
        create.findViewById<View>(R.id.needsTicketManagement_switch_CreateEventActivity).performClick()
        create.findViewById<View>(R.id.priceFree_linearLayout_CreateEventActivity).performClick()

        val staff = tap(create, R.id.staff_linearLayout_CreateEventActivity)
        // Inviting row 0 adds the fan as staff, which the asserts read back under staff-users and
        // staff-events.
        row(staff.findViewById(R.id.searchResults_recyclerView_CEStaffActivity), 0)
            .findViewById<View>(R.id.invite_button_UserCellInvite).performClick()
        staff.findViewById<View>(R.id.done_textView_CEStaffActivity).performClick()
        AppHost.result(staff, create)

        val survey = tap(create, R.id.questionnaire_linearLayout_CreateEventActivity) as CreateEventSurveyActivity
        // Survey fields have no fixed ids, so every EditText in the window is collected in
        // view-tree order: field 0 is the first question's title and field 1 its option.
        val fields = editTexts(survey.window.decorView)
        fields[0].setText("Shirt size?")
        fields[1].setText("M")
        survey.findViewById<View>(R.id.done_button_EditEventSurveyFragment).performClick()
        AppHost.result(survey, create)

        // The first Post runs with no cover and must be refused with the no-cover toast. The cover
        // then comes from the Unsplash option, whose picker is a ListView in the content view;
        // item 0 is the one file in the temp folder.
        val id = previewAndPost(create) { preview ->
            preview.findViewById<View>(R.id.post_button_CEPreviewActivity).performClick()
            assertEquals(app.getString(R.string.toast_no_cover_error), toast())
            preview.findViewById<View>(R.id.createCover_button_CreateBusinessEventPreviewActivity).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.unsplashPhotos_textView_BottomSheetPhotoOptions).performClick()
            val picker = AppHost.follow(preview)
            val list = (picker.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as ListView
            list.performItemClick(null, 0, 0)
            AppHost.result(picker, preview)
        }

        val post = read("user-posts/$id") as Map<*, *>
        assertEquals("Jazz night", post["eventName"])
        assertEquals("Live trio", post["description"])
        assertEquals("Woman", post["eventGenderType"])
        assertNotNull(post["eventActivityTag"])
        assertEquals("Plaza de Armas 1\nLocal 3", post["streetAddress"])
        assertEquals(-33.4378, post["streetLatitude"])
        assertEquals("Free", post["eventPriceType"])
        assertEquals("Unsplash", post["coverPhotoType"])
        assertEquals(false, post["showOnExplore"])
        // Questions and options are read at index 1, so the first of each is stored under key 1.
        assertEquals("Shirt size?", read("user-posts/$id/surveyQuestions/1/questionTitle"))
        assertEquals("M", read("user-posts/$id/surveyQuestions/1/questionOptions/1"))
        // The signed-in host is stored as the event's main host.
        assertEquals(true, read("user-posts/$id/eventHosts/$uid/isMainHost"))
        assertEquals("Jazz night", read("user-posts-public/$id/eventName"))
        assertEquals("Public", read("events-hosting/$uid/$id/eventPrivacyType"))
        // The invited fan is recorded but not yet accepted, with the host as requester.
        assertEquals(false, read("staff-users/$id/$fan/accepted"))
        assertEquals(uid, read("staff-events/$fan/$id/hostRequested"))
        assertEquals(false, read("chat-settings/$id/participantsSettings/canSendMessages"))
        assertNotNull(read("going-events/$uid/$id"))
        assertNotNull(read("going-users/$id/$uid"))
        // The geo entry's l holds latitude then longitude and comes back as a two-item List, the
        // form read gives array-like nodes.
        assertEquals(listOf(-33.4378, -70.6505), read("business-posts-geo/$id/l"))

        // The fan follows the host (as a profile's follow button writes it) and opens the app: the event is on the map.
        write("following/$fan/$uid", mapOf("timestamp" to 1L, "seen" to true))
        // Fixtures.newDevice is called before the fan signs in with the email and password
        // Fixtures.user gave it, so the next launch runs as the fan.
        Fixtures.newDevice()
        val signIn = FirebaseAuth.getInstance().signInWithEmailAndPassword("fan@example.com", "secret123")
        AppHost.idleUntil { signIn.isComplete }
        val fanMain = AppHost.launch() as MainActivity
        val map = fanMain.supportFragmentManager.fragments.first { it is MapFragment }
        // The carousel is polled with a larger limit than the default until it holds exactly one
        // event, the one the host just posted.
        assertTrue(AppHost.idleUntil(10000) {
            map.view?.findViewById<RecyclerView>(R.id.eventCarousel_recyclerView_HomeMapKitFragment)?.adapter?.itemCount == 1
        })
    }

    /**
     * Depth-first walk of the view tree, returning EditTexts in child order; the survey steps
     * index into that order.
     */
    private fun editTexts(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { editTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun paidEventWithBankTransferDetailsAndAGalleryCover() {
        val uid = Fixtures.user("host")
        val create = openCreateEvent()
        type(create, R.id.eventName_editText_CreateEventActivity, "Wine tasting")
        create.findViewById<View>(R.id.needsTicketManagement_switch_CreateEventActivity).performClick()
        create.findViewById<View>(R.id.pricePaid_linearLayout_CreateEventActivity).performClick()
        // The price is typed with a dot between groups and stored as the string 15000, so the dot
        // is dropped.
        type(create, R.id.eventPrice_editText_CreateEventActivity, "15.000")
        // Stored as 56912345678: the plus sign and spaces are removed.
        type(create, R.id.supportPhone_editText_CreateEventActivity, "+56 9 1234 5678")
        create.findViewById<View>(R.id.bankTransfer_linearLayout_CreateEventActivity).performClick()

        val transfer = tap(create, R.id.addBankInfo_button_CreateEventActivity) as TransferDetailsActivity
        type(transfer, R.id.rut_editText_TransferDetailsActivity, "12.345.678-5")
        type(transfer, R.id.name_editText_TransferDetailsActivity, "Ana Host")
        transfer.findViewById<View>(R.id.bank_textView_TransferDetailsActivity).performClick()
        // Bank row 2 and account-type row 1 are picked; the asserts below pin which bank and which
        // account type those rows are.
        row(transfer.findViewById(R.id.bank_recyclerView_TransferDetailsActivity), 2).performClick()
        transfer.findViewById<View>(R.id.bankAccountType_textView_TransferDetailsActivity).performClick()
        row(transfer.findViewById(R.id.bankAccount_recyclerView_TransferDetailsActivity), 1).performClick()
        type(transfer, R.id.accountNumber_editText_TransferDetailsActivity, "00123")
        type(transfer, R.id.email_editText_TransferDetailsActivity, "ana@example.com")
        transfer.findViewById<View>(R.id.save_button_TransferDetailsActivity).performClick()
        AppHost.result(transfer, create)
        val shown = create.findViewById<TextView>(R.id.bankDetails_textView_CreateEventActivity).text.toString()
        // The summary must start with the name and end with the account number and the email, each
        // on its own line; the lines between are not checked.
        assertTrue(shown, shown.startsWith("Ana Host\n") && shown.endsWith("\n00123\nana@example.com"))

        pickPlace(create, "Alameda 100")
        // A real 4 by 4 PNG is written so the uploaded file can be compared byte for byte with
        // what the stored URL serves.
        val photo = File.createTempFile("cover", ".png").apply { outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val id = previewAndPost(create) { preview ->
            shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
            preview.findViewById<View>(R.id.createCover_button_CreateBusinessEventPreviewActivity).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.photoGallery_textView_BottomSheetPhotoOptions).performClick()
            val pick = shadowOf(preview).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
            shadowOf(preview).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
            AppHost.idle()
        }

        val post = read("user-posts/$id") as Map<*, *>
        assertEquals("Paid", post["eventPriceType"])
        assertEquals("BankTransfer", post["eventPaymentMethod"])
        assertEquals("15000", post["ticketAmount"])
        assertEquals("56912345678", post["ticketSupportTelephoneNumber"])
        assertEquals("Ana Host", post["ticketAccountName"])
        assertEquals("12.345.678-5", post["ticketAccountRut"])
        assertEquals("BancoEstado", post["ticketAccountBank"])
        assertEquals(BankAccountType.SavingsAccount, stringToBankAccountType(post["ticketBankAccountType"] as String))
        assertEquals("00123", post["ticketAccountNumber"])
        assertEquals("ana@example.com", post["ticketAccountEmail"])
        assertEquals("Gallery", post["coverPhotoType"])
        val stored = post["coverGalleryPhotoURL"] as String
        // The cover URL must be valid and lie under event_images for the host's uid.
        assertTrue(stored, isValidUrl(stored) && stored.contains("event_images/$uid/"))
        assertTrue(URL(stored).readBytes().contentEquals(photo.readBytes()))

        // the cover shows on the event's page, opened from the map
        val carousel = main.mapFragment!!.requireView().findViewById<RecyclerView>(R.id.eventCarousel_recyclerView_HomeMapKitFragment)
        // Each card's name is read by creating and binding a fresh view holder per position, which
        // needs no layout of the carousel itself.
        val cards = { (carousel.adapter as EventsCarouselAdapter).let { a -> (0 until a.itemCount).map { i ->
            a.createViewHolder(carousel, 0).also { a.bindViewHolder(it, i) }.eventNameTextView.text.toString() } } }
        assertTrue(AppHost.idleUntil { "Wine tasting" in cards() })
        // The card is opened by laying out the carousel and clicking the row at that card's index.
        row(carousel, cards().indexOf("Wine tasting")).performClick()
        AppHost.idle()
        val page = main.supportFragmentManager.fragments.filterIsInstance<EventFragment>().single()
        val cover = page.requireView().findViewById<ImageView>(R.id.eventCover_imageView_EventFragment)
        // The wait ends once the cover ImageView holds a bitmap, meaning the uploaded image was
        // loaded on the event page.
        assertTrue(AppHost.idleUntilWithClock { cover.drawable is BitmapDrawable })
    }

    @Test
    fun connectMercadoPagoFromCreateEventWhenBillingSaysNotConnected() {
        val uid = Fixtures.user("host")
        val create = openCreateEvent()
        // The connect link opens a view intent to the authorization host, with the host's uid as
        // the state parameter; that same uid comes back in the callback below.
        create.findViewById<View>(R.id.connectMercadoPago_textView_CreateEventActivity).performClick()
        val tab = shadowOf(create).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals("auth.mercadopago.com", tab.data!!.host)
        assertEquals(uid, tab.data!!.getQueryParameter("state"))

        // The seller authorizes; the server function sends the browser back to the app.
        val back = Intent(Intent.ACTION_VIEW, Uri.parse("bthr://oauth-response?status=success&state=$uid"))
        // The callback link must resolve to MainActivity through the manifest, checked before it
        // is delivered.
        val target = app.packageManager.resolveActivity(back, 0)!!.activityInfo
        assertEquals(MainActivity::class.java.name, target.name)
        // MainActivity is singleTask: the screens above it are cleared and it gets the intent.
        create.finish()
        // Delivered as a new intent through the controller that built main; AppHost.follow then
        // finds the CreateEventActivity that is opened again.
        AppHost.controllers.first { it.get() === main }.newIntent(back.setClassName(target.packageName, target.name))
        AppHost.idle()
        val again = AppHost.follow(main) as CreateEventActivity
        // After the return a dialog shows, the connect link stays visible and mercadoPagoUser
        // stays null, so a success status in the link does not by itself mark the account
        // connected.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        val connect = again.findViewById<View>(R.id.connectMercadoPago_textView_CreateEventActivity)
        assertTrue(AppHost.idleUntil { connect.visibility == View.VISIBLE })
        assertNull(mercadoPagoUser)

        type(again, R.id.eventName_editText_CreateEventActivity, "Rooftop")
        again.findViewById<View>(R.id.needsTicketManagement_switch_CreateEventActivity).performClick()
        type(again, R.id.eventPrice_editText_CreateEventActivity, "5000")
        again.findViewById<View>(R.id.next_button_CreateEventActivity).performClick()
        // A price with no connected account is refused at Next with the not-connected toast.
        assertEquals(app.getString(R.string.CreateEventBusiness_mercadoPagoNotConnectedError), toast())
    }

    @Test
    fun abandoningTheMercadoPagoAuthorizationClaimsNothingOnTheNextCreate() {
        Fixtures.user("host")
        val create = openCreateEvent()
        create.findViewById<View>(R.id.connectMercadoPago_textView_CreateEventActivity).performClick()
        assertEquals("auth.mercadopago.com", shadowOf(create).nextStartedActivity.data!!.host)
        // The seller closes the browser tab without authorizing (no callback) and leaves the screen.
        tap(create, R.id.cancel_button_CreateEventActivity)
        assertTrue(create.isFinishing)

        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_create_event
        val again = AppHost.follow(main) as CreateEventActivity
        // Unlike after the callback, reopening shows no alert.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // Still no price type chosen: the event was not switched to paid.
        type(again, R.id.eventName_editText_CreateEventActivity, "Rooftop")
        again.findViewById<View>(R.id.needsTicketManagement_switch_CreateEventActivity).performClick()
        again.findViewById<View>(R.id.next_button_CreateEventActivity).performClick()
        // The price-type toast shows that the abandoned authorization did not switch the event to
        // paid.
        assertEquals(app.getString(R.string.CreateEventBusiness_noEventPriceTypeError), toast())
    }

    @Test
    fun theCreateScreensRefuseIncompleteInput() {
        Fixtures.user("host")
        val create = openCreateEvent()
        // Clicks Next and returns the latest toast. Each step below fixes one field, so the next
        // check in order is the one that fails.
        fun next(): String {
            create.findViewById<View>(R.id.next_button_CreateEventActivity).performClick()
            return toast()
        }
        // The order checked is name, external link, price type, price, bank details, then address
        // once the event is switched back to free.
        assertEquals(app.getString(R.string.noEventNameError), next())
        type(create, R.id.eventName_editText_CreateEventActivity, "Picnic")
        type(create, R.id.externalLink_editText_CreateEventActivity, "tickets")
        assertEquals(app.getString(R.string.CreateEvent_invalidExternalLinkError), next())
        create.findViewById<View>(R.id.needsTicketManagement_switch_CreateEventActivity).performClick()
        assertEquals(app.getString(R.string.CreateEventBusiness_noEventPriceTypeError), next())
        create.findViewById<View>(R.id.pricePaid_linearLayout_CreateEventActivity).performClick()
        assertEquals(app.getString(R.string.CreateEventBusiness_noEventPriceError), next())
        type(create, R.id.eventPrice_editText_CreateEventActivity, "3000")
        create.findViewById<View>(R.id.bankTransfer_linearLayout_CreateEventActivity).performClick()
        assertEquals(app.getString(R.string.CreateEventBusiness_noEventBankAccountDetailsError), next())
        create.findViewById<View>(R.id.priceFree_linearLayout_CreateEventActivity).performClick()
        assertEquals(app.getString(R.string.noAddressError), next())

        val transfer = tap(create, R.id.bankDetails_textView_CreateEventActivity)
        // This RUT differs from the one accepted in the paid test only in its last character, and
        // saving it is refused.
        type(transfer, R.id.rut_editText_TransferDetailsActivity, "12.345.678-9")
        transfer.findViewById<View>(R.id.save_button_TransferDetailsActivity).performClick()
        assertEquals(app.getString(R.string.TransferDetailsActivity_invalidRutError), toast())

        val survey = tap(create, R.id.questionnaire_linearLayout_CreateEventActivity)
        // A second question is added, giving four fields in the order title, option, title,
        // option, with both titles the same.
        survey.findViewById<View>(R.id.addQuestion_linearLayout_EditEventSurveyFragment).performClick()
        val fields = editTexts(survey.window.decorView)
        fields[0].setText("Diet?")
        fields[1].setText("Vegan")
        fields[2].setText("Diet?")
        fields[3].setText("None")
        survey.findViewById<View>(R.id.done_button_EditEventSurveyFragment).performClick()
        assertEquals(app.getString(R.string.create_survey_error_duplicateTitle), toast())
        // The duplicate title keeps the survey screen open instead of returning to create.
        assertTrue(!survey.isFinishing)
    }
}
