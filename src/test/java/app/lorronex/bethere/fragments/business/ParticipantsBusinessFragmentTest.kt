/*
 * Checks that the host of a paid event can go from the event page to the participants screen and
 * find there a guest whose payment was accepted. The guest is seeded straight into the database
 * paths that accepting writes. The test then walks from the Chats row to the event page, then the
 * guests section, then the participants list.
 */
package app.lorronex.bethere.fragments.business

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.lorronex.bethere.AppHost
import app.lorronex.bethere.Fixtures
import app.lorronex.bethere.R
import app.lorronex.bethere.fragments.business.HostEvent.ID
import app.lorronex.bethere.fragments.fullevent.EventFragment
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParticipantsBusinessFragmentTest {
    /**
     * The fixture reset comes first and the process-wide tap flags are cleared after it, so no
     * flag from an earlier test is still set here.
     */
    @Before fun setUp() { Fixtures.reset(); HostEvent.freshFlags() }

    @Test
    fun hostSeesTheGuestsFromTheEventPage() {
        val guest = Fixtures.user("gina", signIn = false)
        val host = Fixtures.user("hosty")
        HostEvent.write(host)
        // a paid event's guests are those whose payment the host accepted (VerifyPaymentFragment writes these)
        HostEvent.update("payment-accepted-users/$ID/$guest" to mapOf("timestamp" to 1L, "paymentMethod" to "BankTransfer", "name" to "Gina"),
            "going-users/$ID/$guest" to 1L, "going-events/$guest/$ID" to 1L, "payment-accepted-events/$guest/$ID" to 1L)
        val activity = HostEvent.openChats()
        // A click on the row itself, not on one of its buttons, opens the event page.
        activity.findViewById<RecyclerView>(R.id.recyclerView_ChatsFragment).getChildAt(0).performClick()
        val page = HostEvent.shown<EventFragment>(activity)
        // The fixed idle lets the page fill in before its guests section is tapped.
        AppHost.idle(1000)
        page.requireView().findViewById<android.view.View>(R.id.linearLayout_guests_EventFragment).performClick()
        val list = HostEvent.shown<ParticipantsBusinessFragment>(activity)
        val rows = HostEvent.rows(list, R.id.participants_RecyclerView_ParticipantsBusinessFragment, 1)
        // Reads the username text of every laid-out row; if the guest is missing, the assertion
        // message prints them all.
        val names = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.username_textview_ParticipantsBusinessCell).text.toString() }
        assertTrue(names.toString(), names.any { it.contains("gina") })
    }
}
