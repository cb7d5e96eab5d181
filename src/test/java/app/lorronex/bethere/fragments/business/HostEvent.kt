/*
 * Seeds one fixed, paid, ticket-managed event into the realtime database and drives the app to the
 * screens that manage it. Tests call write with the host, then openChats to start the app on the
 * Chats tab, then tapRow or a row click to open a screen, then shown and rows to wait for that
 * screen and its list. update and read both idle through AppHost.idleUntil until their database
 * task is complete, so each returns only after the write or read has finished. freshFlags clears
 * tap-guard flags that outlive a test; the tests here call it in their setup, after the fixture
 * reset.
 */
package app.lorronex.bethere.fragments.business

import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.lorronex.bethere.AppHost
import app.lorronex.bethere.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.database.FirebaseDatabase

/** A host's ticket-managed event written as CreateBusinessEventPreviewActivity writes it, and the ways in to it. */
object HostEvent {
    /**
     * Fixed event key: write puts the post and all its index entries under it, and the tests build
     * their expected paths from it.
     */
    const val ID = "ev1"
    /**
     * A getter, not a stored value, so each access asks FirebaseDatabase.getInstance() again.
     */
    val db get() = FirebaseDatabase.getInstance().reference

    /**
     * Times are offsets from now in milliseconds. With the default startsInMs of 3_600_000 the
     * event starts one hour from now and, with the fixed 7_200_000 added, ends three hours from
     * now. price, access and max go into eventPriceType, accessControlType and maxParticipants;
     * every other field is fixed.
     */
    fun write(host: String, price: String = "Paid", access: String = "Manual", startsInMs: Long = 3_600_000, max: Int = 100) {
        val now = System.currentTimeMillis()
        val post = hashMapOf<String, Any>(
            "timestamp" to now, "postedFrom" to "Android", "eventPrivacyType" to "Public", "needsTicketManagement" to true,
            "showOnExplore" to false, "coverBackgroundType" to "Color",
            "eventHosts" to mapOf(host to mapOf("accepted" to true, "isMainHost" to true)),
            "startTimestamp" to now + startsInMs, "endTimestamp" to now + startsInMs + 7_200_000, "addressType" to "Street",
            "streetAddress" to "Main St 1", "streetLatitude" to -33.4, "streetLongitude" to -70.6, "eventGenderType" to "All",
            "eventPriceType" to price, "accessControlType" to access, "maxParticipants" to max,
            "eventPaymentMethod" to "BankTransfer", "ticketAmount" to "5000",
            "ticketAccountName" to "Host", "ticketAccountRut" to "11.111.111-1", "ticketAccountBank" to "BancoEstado",
            "ticketBankAccountType" to "Checking", "ticketSupportTelephoneNumber" to "+56911111111", "ticketAccountNumber" to "123", "ticketAccountEmail" to "h@x.com",
            "surveyQuestions" to mapOf("1" to mapOf("questionId" to 1, "questionTitle" to "Age?", "questionType" to "textAnswer"),
                "2" to mapOf("questionId" to 2, "questionTitle" to "City?", "questionType" to "textAnswer")),
            "eventName" to "Party", "description" to "Old description", "eventActivityTag" to "Party",
            "isEventNameChecked" to false, "isStartTimeDateChecked" to false, "isLocationChecked" to false,
        )
        // All paths go into one multi-path updateChildren, so they are written together: the post
        // and its public copy, the host's hosting entry, the host as going on both the event side
        // and the user side, and a geo entry.
        update("user-posts/$ID" to post, "user-posts-public/$ID" to post,
            "events-hosting/$host/$ID" to mapOf("timestamp" to now, "eventPrivacyType" to "Public"),
            "going-events/$host/$ID" to now, "going-users/$ID/$host" to now,
            "business-posts-geo/$ID" to mapOf("g" to "66jcfp0000", "l" to listOf(-33.4, -70.6)))
    }

    /** The tap-guard flags are process globals: a new process starts with them false. */
    fun freshFlags() {
        isVerifyPaymentClicked = false
        app.lorronex.bethere.fragments.chats.isScanTicketClicked = false
        app.lorronex.bethere.fragments.chats.isChatCellClicked = false
        app.lorronex.bethere.fragments.ticket.isTicketClicked = false
    }

    /**
     * Builds one map from the path/value pairs and writes it as a multi-path update, then idles
     * until the task completes. A null value removes that path, and if a path repeats, mapOf keeps
     * the last pair.
     */
    fun update(vararg paths: Pair<String, Any?>) {
        val task = db.updateChildren(mapOf(*paths))
        AppHost.idleUntil { task.isComplete }
    }

    /**
     * The snapshot's value is null when nothing is stored at the path, so callers test for null to
     * see whether a node exists. A failed task makes task.result throw instead of returning.
     */
    fun read(path: String): Any? {
        val task = db.child(path).get()
        AppHost.idleUntil { task.isComplete }
        return task.result?.value
    }

    /** The app from its start, on the Chats tab, once the event's row is listed. */
    fun openChats(): FragmentActivity {
        // Waits a fixed 500 before switching tabs; setting selectedItemId acts like a tap on that
        // item. The wait that follows is capped at 10_000 and ends once the chats list has a first
        // child, the only row tapRow and the tests use.
        val activity = AppHost.launch() as FragmentActivity
        AppHost.idle(500)
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_chats
        AppHost.idleUntil(10_000) { activity.findViewById<RecyclerView>(R.id.recyclerView_ChatsFragment)?.getChildAt(0) != null }
        return activity
    }

    /** Taps a button of the event's row in Chats. */
    fun tapRow(activity: FragmentActivity, buttonId: Int) {
        // Always uses child 0, so it depends on the event being the first laid-out row. That holds
        // in the tests here, which write a single event.
        activity.findViewById<RecyclerView>(R.id.recyclerView_ChatsFragment).getChildAt(0).findViewById<View>(buttonId).performClick()
        AppHost.idle(300)
    }

    /**
     * Waits until some fragment of type T has a view, then returns the last T in the manager's
     * list. When more than one T exists, the most recently added one is returned.
     */
    inline fun <reified T : Fragment> shown(activity: FragmentActivity): T {
        AppHost.idleUntil { activity.supportFragmentManager.fragments.any { it is T && it.view != null } }
        return activity.supportFragmentManager.fragments.last { it is T } as T
    }

    /**
     * On each poll the list is measured with spec 0 (unspecified) and laid out in a 1080 by 4000
     * box, so it creates its child views without a real window pass. Polling stops once at least
     * count children exist, within a 10_000 limit.
     */
    fun rows(fragment: Fragment, recyclerId: Int, count: Int): RecyclerView {
        val rv = fragment.requireView().findViewById<RecyclerView>(recyclerId)
        AppHost.idleUntil(10_000) { rv.measure(0, 0); rv.layout(0, 0, 1080, 4000); rv.childCount >= count }
        return rv
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> field(obj: Any, name: String): T {
        // Walks from the object's own class up through its superclasses and returns the first
        // declared field with that name, after making it accessible. A name shadowed in a subclass
        // therefore resolves to the subclass field. The cast to T is unchecked, so a wrong T fails
        // only where the value is used. If no level has the name, error throws
        // IllegalStateException.
        var c: Class<*>? = obj.javaClass
        while (c != null) {
            c.declaredFields.firstOrNull { it.name == name }?.let { it.isAccessible = true; return it.get(obj) as T }
            c = c.superclass
        }
        error("no field $name")
    }
}
