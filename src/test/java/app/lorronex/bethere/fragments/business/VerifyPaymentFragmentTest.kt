/*
 * Drives VerifyPaymentFragment, reached from the event's Chats row, for a host's paid event and
 * checks what each of its actions writes to the database. Each test seeds access requests, payment
 * proofs or web registrations straight into the database and opens the screen with openVerify. It
 * then taps a row's confirm control, answers any dialog and reads the resulting paths back. Sent
 * emails are observed as files in a temporary outbox directory whose path reaches the app through
 * a system property.
 */
package app.lorronex.bethere.fragments.business

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.lorronex.bethere.AppHost
import app.lorronex.bethere.Fixtures
import app.lorronex.bethere.R
import app.lorronex.bethere.fragments.SeeSurveyAnswersFragment
import app.lorronex.bethere.fragments.business.HostEvent.ID
import app.lorronex.bethere.fragments.business.HostEvent.read
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class VerifyPaymentFragmentTest {
    @Before fun setUp() { Fixtures.reset(); HostEvent.freshFlags() }

    /**
     * Initialised when JUnit creates the test instance, which it does for each test method. Every
     * test therefore gets a new empty directory, and the single-file check sees only that test's
     * mail.
     */
    private val outbox: File = Files.createTempDirectory("outbox").toFile().also { System.setProperty("bthr.outbox.dir", it.path) }

    /** A guest's access request as EventFragment writes it, and a web registration as the site leaves it. */
    private fun requests(guest: String) = HostEvent.update(
        "access-requested-users/$ID/$guest" to 1L, "access-requested-events/$guest/$ID" to 1L,
        "event-survey-answers/$ID/$guest" to mapOf("1" to "31", "2" to "Valparaiso"),
        "external-event-registrations/$ID/web@mail,com" to mapOf("name" to "Web Guest", "email" to "web@mail.com", "verified" to true, "locale" to "es"))

    /**
     * Taps the verify-payment button of the first Chats row. The fragment type comes from the
     * return type through shown's reified parameter.
     */
    private fun openVerify(): VerifyPaymentFragment {
        val activity = HostEvent.openChats()
        HostEvent.tapRow(activity, R.id.verifyPayment_imageView_LatestMessageCell)
        return HostEvent.shown(activity)
    }

    @Test
    fun hostAcceptsAnAppGuestAndAWebRegistrationFromChats() {
        val guest = Fixtures.user("gina", signIn = false)
        val host = Fixtures.user("hosty")
        HostEvent.write(host)
        requests(guest)
        val verify = openVerify()
        // Waits for two pending rows: the app guest's request and the web registration. Each row's
        // confirm control is then tapped in turn, with an idle after each tap.
        val rows = HostEvent.rows(verify, R.id.pendingAccess_recyclerView_VerifyPaymentFragment, 2)
        (0 until 2).map { rows.getChildAt(it).findViewById<View>(R.id.confirmAccess_linearLayout_PendingAccessUserCell) }
            .forEach { it.performClick(); AppHost.idle(300) }
        // Both accepted entries must appear; the web guest is keyed by the comma form of the
        // address.
        AppHost.idleUntil { read("access-accepted-users/$ID/web@mail,com") != null && read("access-accepted-users/$ID/$guest") != null }
        // Accepting moves the app guest: the request entry is gone and the event appears on the
        // guest's accepted side.
        assertNull(read("access-requested-users/$ID/$guest"))
        assertNotNull(read("access-accepted-events/$guest/$ID"))
        assertEquals(true, read("external-event-registrations/$ID/web@mail,com/isAccessAccepted"))
        // Exactly one mail file is expected, for the web guest. Its name matches the bank-transfer
        // payment link, the method HostEvent.write gives the event.
        AppHost.idleUntil { outbox.list()!!.isNotEmpty() }
        val mail = outbox.listFiles()!!.single()
        assertTrue(mail.name, mail.name.endsWith("sendEventTicketBankTransferPaymentLinkEmail.json"))
        assertTrue(mail.readText().contains("web@mail.com"))
    }

    @Test
    fun hostConfirmsABankTransferAndSeesTheGuestsAnswers() {
        val guest = Fixtures.user("gina", signIn = false)
        val host = Fixtures.user("hosty")
        // With Automatic access and no access request, the guest reaches the pending-payments list
        // through the two proof entries alone.
        HostEvent.write(host, access = "Automatic")
        val proof = mapOf("timestamp" to 1L, "proofImageURL" to "file:///proof.jpg")
        HostEvent.update("payment-proof-users/$ID/$guest" to proof, "payment-proof-events/$guest/$ID" to proof,
            "event-survey-answers/$ID/$guest" to mapOf("1" to "31", "2" to "Valparaiso"))
        val verify = openVerify()
        val row = HostEvent.rows(verify, R.id.pendingPayments_recyclerView_VerifyPaymentFragment, 1).getChildAt(0)
        // Confirming opens a dialog, and the accept happens through its positive button.
        row.findViewById<View>(R.id.confirmPayment_linearLayout_PendingPaymentCell).performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The accept is done once the guest's payment-accepted entry exists. The event side then
        // holds the payment method, and the guest is listed as going.
        AppHost.idleUntil { read("payment-accepted-events/$guest/$ID") != null }
        assertEquals("BankTransfer", read("payment-accepted-users/$ID/$guest/paymentMethod"))
        assertNotNull(read("going-users/$ID/$guest"))

        // J35: the verified guest's "see answers"
        val verified = HostEvent.rows(verify, R.id.verifiedPayments_recyclerView_VerifyPaymentFragment, 1).getChildAt(0)
        verified.findViewById<View>(R.id.seeAnswers_linearLayout_VerifiedPaymentCell).performClick()
        val answers = HostEvent.shown<SeeSurveyAnswersFragment>(verify.requireActivity())
        val texts = mutableListOf<String>()
        // Answers arrive asynchronously, so the texts are collected again on each poll until the
        // second answer shows. Clearing first keeps duplicates from piling up across polls.
        AppHost.idleUntil { texts.clear(); collect(answers.requireView(), texts); texts.contains("Valparaiso") }
        // Expects the username, both question titles and both answers from the seeded survey.
        assertTrue(texts.toString(), texts.containsAll(listOf("gina", "Age?", "31", "City?", "Valparaiso")))
    }

    @Test
    fun acceptingBeyondCapacityAsksFirst() {
        val guest = Fixtures.user("gina", signIn = false)
        val olga = Fixtures.user("olga", signIn = false)
        val host = Fixtures.user("hosty")
        // Capacity is 1 and is filled below by one user already accepted. Accepting any pending
        // row would make two accepted against a maximum of one, so the confirm tap must ask first.
        HostEvent.write(host, max = 1)
        requests(guest)
        HostEvent.update("access-accepted-users/$ID/$olga" to mapOf("timestamp" to 1L, "isExternal" to false, "name" to ""))
        val verify = openVerify()
        val rows = HostEvent.rows(verify, R.id.pendingAccess_recyclerView_VerifyPaymentFragment, 2)
        rows.getChildAt(0).findViewById<View>(R.id.confirmAccess_linearLayout_PendingAccessUserCell).performClick()
        // The confirm tap raised a dialog instead of accepting; its title must be the
        // accept-more-participants string.
        val ask = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(verify.getString(R.string.VerifyPaymentController_acceptMoreParticipants_alertTitle),
            org.robolectric.Shadows.shadowOf(ask).title.toString())
        // Declining leaves the accepted list at its one seeded entry.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        AppHost.idle(500)
        assertEquals(1, (read("access-accepted-users/$ID") as Map<*, *>).size)
        // The same row is tapped again, this time confirming, which brings the accepted list to
        // two.
        rows.getChildAt(0).findViewById<View>(R.id.confirmAccess_linearLayout_PendingAccessUserCell).performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.idleUntil { (read("access-accepted-users/$ID") as Map<*, *>).size == 2 }
        assertEquals(2, (read("access-accepted-users/$ID") as Map<*, *>).size)
    }

    @Test
    fun aWebRegistrationWithoutAPaymentIdIsNotListedAsPaid() {
        val host = Fixtures.user("hosty")
        HostEvent.write(host)
        // Switches both copies of the post to another payment method and gives the registration a
        // payment time but no payment id.
        HostEvent.update("user-posts/$ID/eventPaymentMethod" to "MercadoPago", "user-posts-public/$ID/eventPaymentMethod" to "MercadoPago",
            "external-event-registrations/$ID/web@mail,com" to mapOf("name" to "Web Guest", "email" to "web@mail.com",
                "verified" to true, "locale" to "es", "paymentTimestamp" to 1L))
        val verify = openVerify()
        // The wait for the registration's pending row also makes sure the screen has loaded before
        // the verified list is checked.
        HostEvent.rows(verify, R.id.pendingAccess_recyclerView_VerifyPaymentFragment, 1)
        val verified = verify.requireView().findViewById<RecyclerView>(R.id.verifiedPayments_recyclerView_VerifyPaymentFragment)
        // A missing adapter counts as zero rows.
        assertEquals(0, verified.adapter?.itemCount ?: 0)
    }

    /**
     * A depth-first walk that keeps the text of each TextView whose own visibility is VISIBLE. A
     * visible child inside a hidden parent is still kept, and TextView subclasses such as buttons
     * and edit fields are included.
     */
    private fun collect(v: View, into: MutableList<String>) {
        if (v is TextView && v.visibility == View.VISIBLE) into += v.text.toString()
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), into)
    }
}
