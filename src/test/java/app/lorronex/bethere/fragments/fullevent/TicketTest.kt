/*
 * Robolectric tests of an event's ticket flows, driven through the real MainActivity and its
 * fragments with Firebase database and storage. The top-level helpers build the ticket fields of a
 * paid event and a two-question registration survey. They then open such an event as a follower
 * and tap its going button, which lands on the survey, bank-transfer or Mercado Pago screen
 * depending on those fields. Each test acts on that screen, then checks the database paths written
 * and the text the event page shows afterwards. Host-side tests instead seed a buyer's proof or
 * approved payment directly and open the Verify payments screen, and setUp clears the shared click
 * flags and fixtures before each test.
 */
package app.lorronex.bethere.fragments.fullevent

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.lorronex.bethere.AppHost
import app.lorronex.bethere.Fixtures
import app.lorronex.bethere.MainActivity
import app.lorronex.bethere.R
import app.lorronex.bethere.adapters.FullScreenImageDialogFragment
import app.lorronex.bethere.fragments.business.VerifyPaymentFragment
import app.lorronex.bethere.utils.isValidUrl
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import java.net.URL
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** Ticket fields as CreateBusinessEventPreviewActivity writes a paid event. */
fun paid(method: String, amount: String) = mapOf("eventPriceType" to "Paid", "accessControlType" to "Automatic", "maxParticipants" to 100,
    "eventPaymentMethod" to method, "ticketAmount" to amount, "ticketSupportTelephoneNumber" to "+56911112222",
    "ticketIsSupportNumberOnWhatsApp" to true, "ticketAccountName" to "Hugo Ruiz", "ticketAccountRut" to "123456785",
    "ticketAccountBank" to "BancoEstado", "ticketBankAccountType" to "Checking", "ticketAccountNumber" to "00123",
    "ticketAccountEmail" to "hugo@example.com")

/** A text question and a multiple-choice one, keyed "1", "2" as CreateBusinessEventPreviewActivity writes them. */
val survey = mapOf("surveyQuestions" to mapOf(
    "1" to mapOf("questionId" to 1, "questionTitle" to "Your instagram?", "questionType" to "textAnswer"),
    "2" to mapOf("questionId" to 2, "questionTitle" to "Drink", "questionType" to "multipleChoice",
        "questionOptions" to mapOf("1" to "Beer", "2" to "Wine"))))

/** A followed host's ticketed event, opened from the map list and its button tapped. */
fun tapTicketButton(extra: Map<String, Any>): Triple<MainActivity, EventFragment, String> {
    // Two accounts are made and only the second is signed in, so the signed-in user sees the first
    // one's event as a follower rather than as its host.
    val host = Fixtures.user("hugo", signIn = false)
    val me = Fixtures.user("mia")
    // extra is merged into the event, so the caller's map alone decides whether the tap below
    // leads to the survey, the bank-transfer screen or the Mercado Pago screen, as the tests that
    // call this show.
    val ev = hostedEvent(host, unique("Fiesta"), ticketed = true, extra = extra)
    follow(me, host)
    val (main, page) = openFromMapList("Fiesta $eventCount")
    // This tap alone starts the ticket flow; AppHost.idle then lets pending work settle before the
    // caller looks for the top fragment.
    page.requireView().findViewById<View>(R.id.going_button_linearLayout_EventFragment).performClick()
    AppHost.idle()
    // Returns the activity, the event page and the event id, which the tests use to build database
    // paths.
    return Triple(main, page, ev)
}

/**
 * Reads every child of the survey layout as an AnswerContainer, in layout order; a child of any
 * other type throws ClassCastException. With the survey map above, the tests rely on the first
 * child being the text question and the second the multiple-choice one.
 */
fun surveyContainers(f: AnswerEventSurveyFragment): List<AnswerContainer> {
    val layout = f.requireView().findViewById<android.view.ViewGroup>(R.id.mainLinearLayout_AnswerEventSurveyFragment)
    return (0 until layout.childCount).map { layout.getChildAt(it) as AnswerContainer }
}

@RunWith(RobolectricTestRunner::class)
class TicketTest {
    @Before fun setUp() {
        freshStart()
        Fixtures.reset()
        // These top-level flags are shared by every test in the process, so a tap left set by an
        // earlier test is cleared before the next one starts.
        isBuyTicketClicked = false; isBuyTicketWithMPClicked = false; isAnswerEventSurveyClicked = false
    }

    @Test
    fun answerTheRegistrationSurvey() {
        // Map plus keeps the survey key and adds the access-control key, since survey has no key
        // of its own to be overwritten.
        val (main, page, ev) = tapTicketButton(survey + mapOf("accessControlType" to "Automatic"))
        val me = app.lorronex.bethere.currentUser!!.uid
        val answer = top(main, AnswerEventSurveyFragment::class.java)
        val (text, choice) = surveyContainers(answer)
        text.textAnswerEditText.setText("@mia")
        // The option is picked by its label rather than by position, and the label text is what
        // ends up stored as the answer.
        choice.multipleChoiceOptionContainers.first { it.optionLabel?.text == "Wine" }.performClick()
        answer.requireView().findViewById<View>(R.id.register_button_AnswerEventSurveyFragment).performClick()
        // Registration writes asynchronously, so the test polls until the going-users entry for
        // this user appears.
        assertTrue(AppHost.idleUntil { read("going-users/$ev/$me") != null })
        // The answers are keyed "1" and "2" under the user, so the database reads them back as a
        // list whose index 0 is null, followed by the text answer and then the chosen option.
        assertEquals(listOf(null, "@mia", "Wine"), read("event-survey-answers/$ev/$me"))
        AppHost.idle()
        // Once registered, the going button on the event page shows the ticket title string.
        assertEquals(main.getString(R.string.ticketTitle), goingButton(page).text.toString())
    }

    @Test
    fun surveyRequiresEveryAnswer() {
        val (main, _, ev) = tapTicketButton(survey)
        val me = app.lorronex.bethere.currentUser!!.uid
        val answer = top(main, AnswerEventSurveyFragment::class.java)
        val register = answer.requireView().findViewById<View>(R.id.register_button_AnswerEventSurveyFragment)
        val missing = main.getString(R.string.answer_survey_missingAnswersMessage1)
        // With nothing answered, register only raises the missing-answers dialog.
        register.performClick()
        assertEquals(missing, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        val (text, choice) = surveyContainers(answer)
        choice.multipleChoiceOptionContainers.first().performClick()
        // Whitespace-only text still counts as unanswered even with the choice now picked, so the
        // same dialog appears again.
        text.textAnswerEditText.setText("   ")
        register.performClick()
        assertEquals(missing, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        // Neither refused attempt writes the user into going-users.
        assertNull(read("going-users/$ev/$me"))
        text.textAnswerEditText.setText("@mia")
        register.performClick()
        AppHost.idle()
        // A complete set of answers registers the user and removes the survey fragment from the
        // activity.
        assertTrue(main.supportFragmentManager.fragments.none { it is AnswerEventSurveyFragment })
    }

    @Test
    fun buyByBankTransferAndUploadProof() {
        // A bank-transfer event priced at 15000 leads to BuyTicketFragment, which must show the
        // event's name.
        val (main, page, ev) = tapTicketButton(paid("BankTransfer", "15000"))
        val me = app.lorronex.bethere.currentUser!!.uid
        val buy = top(main, BuyTicketFragment::class.java)
        assertEquals(page.event.eventName, buy.requireView().findViewById<TextView>(R.id.eventName_textView_BuyTicketFragment).text.toString())
        // Both image-read permissions are granted first; the assertion below expects the proof
        // button to start the GET_CONTENT picker straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE)
        buy.requireView().findViewById<View>(R.id.step3_proofButton_BuyTicketFragment).performClick()
        val picker = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // A real 4×4 PNG is written to a temp file so its bytes can be compared later with what
        // storage returns.
        val proof = File.createTempFile("proof", ".png").apply { outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // The file's URI goes back to the activity as the picker's result, as a gallery app would
        // return it.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(proof)))
        buy.requireView().findViewById<View>(R.id.uploadProof_button_BuyTicketFragment).performClick()
        // The upload and the database write finish asynchronously, so the test polls until the
        // proof URL is written.
        assertTrue(AppHost.idleUntil { read("payment-proof-users/$ev/$me/proofImageURL") != null })
        val stored = read("payment-proof-users/$ev/$me/proofImageURL") as String
        // The stored value must be a URL ending in the storage path
        // payment_proof_images/<event>/<user>; the value itself is the failure message.
        assertTrue(stored, isValidUrl(stored) && stored.endsWith("payment_proof_images/$ev/$me"))
        // Downloading that URL must give back exactly the bytes that were uploaded.
        assertTrue(URL(stored).readBytes().contentEquals(proof.readBytes()))
        // The proof is also indexed per user under payment-proof-events, with a timestamp.
        assertNotNull(read("payment-proof-events/$me/$ev/timestamp"))
        AppHost.idle()
        // After the upload, the screen shows the pending-payment panel and the event page's button
        // reads payment pending.
        assertEquals(View.VISIBLE, buy.requireView().findViewById<View>(R.id.pendingPayment_relativeLayout_BuyTicketFragment).visibility)
        assertEquals(main.getString(R.string.EventFragment_paymentPending), goingButton(page).text.toString())
    }

    /** The host's event [name], opened from the chats, then its Verify payments screen. */
    private fun openVerify(name: String): Pair<MainActivity, VerifyPaymentFragment> {
        val (main, page) = openFromChats(name)
        // The verify button on the event page opens VerifyPaymentFragment, which is returned as
        // the top fragment once idle.
        page.requireView().findViewById<View>(R.id.verify_button_EventFragment).performClick()
        AppHost.idle()
        return main to top(main, VerifyPaymentFragment::class.java)
    }

    @Test
    fun hostSeesThePendingProofFullScreen() {
        // Only the host is signed in here, so the buyer's proof is written by the test itself.
        val buyer = Fixtures.user("bea", signIn = false)
        val me = Fixtures.user("hugo")
        val name = unique("Fiesta")
        val ev = hostedEvent(me, name, ticketed = true, extra = paid("BankTransfer", "15000"))
        // the buyer's upload, as BuyTicketFragment makes it
        val png = File.createTempFile("proof", ".png").apply { outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // The storage path is the one the buyer-side test checks: event id, then buyer id.
        val ref = FirebaseStorage.getInstance().getReference("payment_proof_images/$ev/$buyer")
        val upload = ref.putFile(Uri.fromFile(png))
        // Each storage task is awaited by polling isComplete between idles.
        AppHost.idleUntil { upload.isComplete }
        val link = ref.downloadUrl
        AppHost.idleUntil { link.isComplete }
        // The download URL is the value the app stores as proofImageURL.
        val url = link.result.toString()
        val proof = mapOf("timestamp" to System.currentTimeMillis(), "proofImageURL" to url)
        // One multi-path update writes the same proof under both the per-event and the per-user
        // index.
        FirebaseDatabase.getInstance().reference.updateChildren(mapOf("payment-proof-users/$ev/$buyer" to proof, "payment-proof-events/$buyer/$ev" to proof))
        val (main, verify) = openVerify(name)
        val pending = verify.requireView().findViewById<RecyclerView>(R.id.pendingPayments_recyclerView_VerifyPaymentFragment)
        // The pending list fills asynchronously; exactly one row, the buyer's, is expected.
        assertTrue(AppHost.idleUntil { (pending.adapter?.itemCount ?: 0) == 1 })
        val row = laidOut(pending, 0)
        assertEquals("bea", row.findViewById<TextView>(R.id.username_textView_PendingPaymentCell).text.toString())
        // See proof opens the image in a dialog fragment tagged fullScreenImageDialog; the cast
        // fails if no fragment has that tag.
        row.findViewById<View>(R.id.seeProof_linearLayout_PendingPaymentCell).performClick()
        AppHost.idle()
        val full = main.supportFragmentManager.findFragmentByTag("fullScreenImageDialog") as FullScreenImageDialogFragment
        assertTrue(full.dialog!!.isShowing)
        val image = full.requireView().findViewById<ImageView>(R.id.fullScreenImageView)
        // The image loads asynchronously, so the test waits until the ImageView holds a
        // BitmapDrawable.
        assertTrue(AppHost.idleUntilWithClock { image.drawable is BitmapDrawable })
    }

    @Test
    fun buyWithMercadoPagoUnpaid() {
        // A Mercado Pago event priced at 10000 leads to BuyTicketWithMPFragment.
        val (main, _, ev) = tapTicketButton(paid("MercadoPago", "10000"))
        val buy = top(main, BuyTicketWithMPFragment::class.java)
        val cont = buy.requireView().findViewById<View>(R.id.continueToMP_button_BuyTicketWithMPFragment)
        cont.performClick()
        // The continue button is polled until it is visible again, and by then no activity has
        // been started for checkout.
        assertTrue(AppHost.idleUntil { cont.visibility == View.VISIBLE })
        assertNull(shadowOf(main).nextStartedActivity)
        @Suppress("UNCHECKED_CAST")
        val controller = AppHost.controllers.first { it.get() === main } as ActivityController<MainActivity>
        // The deep link reports failure for this event, passing the event id as
        // external_reference.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("bthr://payment-status/failure?external_reference=$ev")))
        AppHost.idle()
        // The failure is shown in an AlertDialog that has content.
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertTrue(dialog.isShowing)
        assertNotNull(dialog.findViewById<View>(android.R.id.content))
        // The purchase screen's scroll view is visible after the failure.
        assertEquals(View.VISIBLE, buy.requireView().findViewById<View>(R.id.scrollView_BuyTicketWithMPFragment).visibility)
    }

    @Test
    fun mercadoPagoPriceAddsServiceChargeAndFee() {
        val (main, _, _) = tapTicketButton(paid("MercadoPago", "10000"))
        val v = top(main, BuyTicketWithMPFragment::class.java).requireView()
        fun text(id: Int) = v.findViewById<TextView>(id).text.toString()
        // Worked through: 10000 / 0.962 = 10395.01, rounded up to a 10396 total; 10396 × 0.038 =
        // 395.05, rounded up to 396; 1190 − 396 = 794; and 10000 + 1190 − 794 = 10396, so the
        // discount line takes the split-out commission back off. Amounts are shown with a dot as
        // thousands separator.
        assertEquals("$10.000", text(R.id.ticketPrice_textView_BuyTicketWithMPFragment))
        assertEquals("$1.190", text(R.id.serviceCharge_textView_BuyTicketWithMPFragment))   // IVA 11.9 %
        assertEquals("$396", text(R.id.mpCommission_textView_BuyTicketWithMPFragment))      // ceil(10396 * 3.8 %)
        assertEquals("$794", text(R.id.bondiCommission_textView_BuyTicketWithMPFragment))   // service charge - MP fee
        assertEquals("-$794", text(R.id.bondiDiscount_textView_BuyTicketWithMPFragment))
        assertEquals("$10.396", text(R.id.totalPrice_textView_BuyTicketWithMPFragment))     // ceil(10000 / 0.962)
        // The commission breakdown starts collapsed; the arrow expands it and hides the single
        // service-charge line.
        assertEquals(View.GONE, v.findViewById<View>(R.id.mercadoPagoCommission_linearLayout_BuyTicketWithMPFragment).visibility)
        v.findViewById<View>(R.id.downArrow_imageView_BuyTicketWithMPFragment).performClick()
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.mercadoPagoCommission_linearLayout_BuyTicketWithMPFragment).visibility)
        assertEquals(View.GONE, v.findViewById<View>(R.id.serviceCharge_textView_BuyTicketWithMPFragment).visibility)
    }

    @Test
    fun hostSeesTheMercadoPagoReceipt() {
        // The buyer is not signed in and is already listed as going; only the host is signed in.
        val buyer = Fixtures.user("bea", signIn = false)
        val me = Fixtures.user("hugo")
        val name = unique("Fiesta")
        val ev = hostedEvent(me, name, ticketed = true, extra = paid("MercadoPago", "10000"), going = listOf(buyer))
        // As MainActivity.updateAcceptedPaymentUsersInFirebase writes an approved Mercado Pago payment.
        FirebaseDatabase.getInstance().reference.updateChildren(mapOf("payment-accepted-users/$ev/$buyer" to mapOf(
            "timestamp" to System.currentTimeMillis(), "mercadoPagoPaymentID" to "1234567", "paymentMethod" to "MercadoPago", "externalReference" to "ref-1")))
        val (main, verify) = openVerify(name)
        val verified = verify.requireView().findViewById<RecyclerView>(R.id.verifiedPayments_recyclerView_VerifyPaymentFragment)
        // The verified list loads asynchronously; one row is expected, for the accepted payment.
        assertTrue(AppHost.idleUntil { (verified.adapter?.itemCount ?: 0) == 1 })
        // For this Mercado Pago payment, the see-proof tap on the verified row adds a receipt
        // popup view to the fragment's root.
        laidOut(verified, 0).findViewById<View>(R.id.seeProof_linearLayout_VerifiedPaymentCell).performClick()
        AppHost.idle()
        val root = verify.requireView() as android.view.ViewGroup
        // single() fails if the root holds no receipt popup or more than one, so exactly one must
        // have been added.
        val popup = (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<app.lorronex.bethere.fragments.business.MercadoPagoReceiptPopupView>().single()
        assertEquals(View.VISIBLE, popup.visibility)
    }
}
