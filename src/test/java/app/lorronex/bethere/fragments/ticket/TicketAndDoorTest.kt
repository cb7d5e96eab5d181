/*
 * Robolectric tests of the ticket and door flows: a guest's ticket screen, the host's or staff's
 * check-in scanner, external web registrations and the raffle. Each test seeds database paths
 * through HostEvent and Fixtures (reset in setUp), opens the chats screen and taps into a
 * fragment. A ticket's QR code is rendered by TicketFragment and decoded back to text with ZXing.
 * Robolectric delivers no camera frames, so that text is fed to the scanner's private handler by
 * reflection. Results are read from popup visibility, the scanner's user lists and the written
 * check-in paths.
 */
package app.lorronex.bethere.fragments.ticket

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.hardware.camera2.CameraManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.lorronex.bethere.AppHost
import app.lorronex.bethere.Fixtures
import app.lorronex.bethere.R
import app.lorronex.bethere.fragments.business.HostEvent
import app.lorronex.bethere.fragments.business.HostEvent.ID
import app.lorronex.bethere.fragments.business.HostEvent.field
import app.lorronex.bethere.fragments.business.HostEvent.read
import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.User
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TicketAndDoorTest {
    @Before fun setUp() {
        Fixtures.reset()
        HostEvent.freshFlags()
        // Registers a shadow camera "0" only when none exists, so the scan screen has a camera to
        // open after the permission grant.
        val cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
        if (cameras.cameraIdList.isEmpty()) shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
    }

    /**
     * Writes both sides of each "going" link, the user under the event and the event under the
     * user, for example going-users/ID/gina and going-events/gina/ID, each set to 1L.
     */
    private fun going(vararg uids: String) = uids.forEach { HostEvent.update("going-users/$ID/$it" to 1L, "going-events/$it/$ID" to 1L) }

    /** The text of the QR code a TicketFragment shows. */
    private fun qrText(ticket: TicketFragment): String {
        // The cast needs the ImageView's drawable to be a BitmapDrawable; any other drawable
        // throws ClassCastException here.
        val bmp = (ticket.requireView().findViewById<ImageView>(R.id.qrTicket_imageView_TicketFragment).drawable as BitmapDrawable).bitmap
        // getPixels with stride = width fills the array row by row with ARGB ints, for example 90
        // 000 values for a 300×300 bitmap.
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        // QRCodeReader.decode throws when no QR code is found, so an unreadable ticket fails the
        // test here rather than returning empty text.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text
    }

    /** The ticket [guest] would show on their phone, as its QR text (shown here in the door's activity). */
    private fun ticketOf(activity: FragmentActivity, scan: ScanTicketFragment, guest: User, event: Event = scan.event): String {
        val ticket = TicketFragment.newInstance(guest, event, false)
        // commitNow creates the view at once, so qrText can read the drawable; the ticket is
        // removed right after, leaving the scan fragment as before.
        activity.supportFragmentManager.beginTransaction().add(R.id.container, ticket).commitNow()
        return qrText(ticket).also { activity.supportFragmentManager.beginTransaction().remove(ticket).commitNow() }
    }

    private fun scanned(scan: ScanTicketFragment, text: String) {
        // getDeclaredMethod finds only methods declared in ScanTicketFragment itself, and the name
        // is a string, so renaming handleScannedValue breaks this at run time with
        // NoSuchMethodException, not at compile time.
        ScanTicketFragment::class.java.getDeclaredMethod("handleScannedValue", String::class.java).apply { isAccessible = true }.invoke(scan, text)
        // Lets the work queued by the scan run before callers check popups or lists.
        AppHost.idle(300)
    }

    /**
     * A popup counts as shown only when its private View field is exactly VISIBLE; INVISIBLE and
     * GONE both count as hidden.
     */
    private fun popup(scan: ScanTicketFragment, name: String) = field<View>(scan, name).visibility == View.VISIBLE

    private fun openScan(activity: FragmentActivity, registered: Int): ScanTicketFragment {
        HostEvent.tapRow(activity, R.id.scanTicket_imageView_LatestMessageCell)
        val scan = HostEvent.shown<ScanTicketFragment>(activity)
        // Waits until the two lists together hold at least `registered` users, so a guest already
        // checked in still counts; openScan(activity, 1) with one going guest returns once that
        // guest is in either list.
        AppHost.idleUntil { scan.registeredUsers.size + scan.checkedInUsers.size >= registered }
        return scan
    }

    @Test
    fun guestShowsTheirTicketFromChats() {
        val host = Fixtures.user("hosty", signIn = false)
        val guest = Fixtures.user("gina")
        HostEvent.write(host, price = "Free", access = "Automatic")
        going(guest)
        val activity = HostEvent.openChats()
        HostEvent.tapRow(activity, R.id.ticket_imageView_LatestMessageCell)
        val ticket = HostEvent.shown<TicketFragment>(activity)
        assertEquals("Party", ticket.requireView().findViewById<TextView>(R.id.eventName_textView_TicketFragment).text.toString())
        // The expected ID comes from the same generateTicketID call, so this checks what is shown,
        // not the ID format.
        assertEquals(ticket.generateTicketID(ID, guest), ticket.requireView().findViewById<TextView>(R.id.ticketID_textView_TicketFragment).text.toString())
        assertTrue(qrText(ticket).isNotEmpty())
    }

    @Test
    fun hostScansAGuestsTicketAtTheDoor() {
        val guest = Fixtures.user("gina", signIn = false)
        val host = Fixtures.user("hosty")
        // An offset of -600 000 ms puts the start ten minutes before now.
        HostEvent.write(host, startsInMs = -600_000)
        going(guest)
        val activity = HostEvent.openChats()
        val scan = openScan(activity, 1)
        // the camera permission is asked on the first tap; once granted the camera opens
        scan.requireView().findViewById<View>(R.id.scanTicketButton_linearLayout_ScanTicketFragment).performClick()
        // 123 is the request code the screen asked with; the same code is passed back at 106.
        assertEquals(123, shadowOf(activity).lastRequestedPermission.requestCode)
        // The permission is granted in the shadow application before the result is delivered, so a
        // permission check made while handling the result sees it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(123, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        AppHost.idle(300)
        assertEquals(View.GONE, scan.requireView().findViewById<View>(R.id.scanTicketButton_relativeLayout_ScanTicketFragment).visibility)
        // no camera frames under Robolectric: from the decoded ticket text on
        scanned(scan, ticketOf(activity, scan, scan.registeredUsers.single { it.uid == guest }))
        assertTrue(popup(scan, "userSuccessfullyCheckedInPopupView"))
        AppHost.idleUntil { read("checkedin-events/$guest/$ID") != null }
        // checkedInBy holds the signed-in user, here the host, because the guest was created with
        // signIn = false.
        assertEquals(host, read("checkedin-users/$ID/$guest/checkedInBy"))
        scanned(scan, "hello") // a QR code that is not Base64, so not one of the app's tickets
        // The non-ticket scan left the checked-in list unchanged: it still holds only the guest.
        assertEquals(listOf(guest), scan.checkedInUsers.map { it.uid })
    }

    @Test
    fun doorRejectsASecondCheckInAnUnregisteredGuestAndAnotherEventsTicket() {
        val guest = Fixtures.user("gina", signIn = false)
        val stranger = Fixtures.user("sam", signIn = false)
        val host = Fixtures.user("hosty")
        HostEvent.write(host, startsInMs = -600_000)
        going(guest)
        val activity = HostEvent.openChats()
        val scan = openScan(activity, 1)
        val gina = scan.registeredUsers.single { it.uid == guest }
        val ticket = ticketOf(activity, scan, gina)
        scanned(scan, ticket)
        scan.closeSuccessfulPopup(); field<View>(scan, "userSuccessfullyCheckedInPopupView").visibility = View.GONE
        // Waiting until the check-in reaches checkedInUsers makes the repeat scan at 132 take the
        // already-checked-in path rather than checking in again.
        AppHost.idleUntil { scan.checkedInUsers.any { it.uid == guest } }
        scanned(scan, ticket)
        assertTrue(popup(scan, "userAlreadyCheckedInPopupView"))
        // The stranger is not going, so a ticket built from a bare User map with only uid,
        // username and name gives the not-registered popup.
        scanned(scan, ticketOf(activity, scan, User(mapOf("uid" to stranger, "username" to "sam", "name" to "Sam"))))
        assertTrue(popup(scan, "userHasntRegisteredPopupView"))
        // A deep copy made by Java serialization (Event must be Serializable), so changing its id
        // leaves the scanner's own event untouched.
        val other = ObjectInputStream(ByteArrayOutputStream().also { ObjectOutputStream(it).writeObject(scan.event) }.toByteArray().inputStream()).readObject() as Event
        // Setting the private id to "ev2" makes the ticket name another event, which gives the
        // invalid-ticket popup.
        Event::class.java.getDeclaredField("id").apply { isAccessible = true }.set(other, "ev2")
        scanned(scan, ticketOf(activity, scan, gina, other))
        assertTrue(popup(scan, "invalidTicketPopupView"))
        // Only the guest's key is under checkedin-users/ID: the repeat, stranger and other-event
        // scans wrote nothing.
        assertEquals(setOf(guest), (read("checkedin-users/$ID") as Map<*, *>).keys)
    }

    @Test
    fun webRegistrationToAPaidManualEventIsListedOnlyOnceItsPaymentIsAccepted() {
        val guest = Fixtures.user("gina", signIn = false)
        val host = Fixtures.user("hosty")
        HostEvent.write(host, startsInMs = -600_000) // Paid, Manual
        going(guest)
        // Realtime Database keys cannot contain '.', so the registration key uses a comma while
        // the email field keeps the dot.
        val web = "web@mail,com"
        HostEvent.update("external-event-registrations/$ID/$web" to
            mapOf("name" to "Web Guest", "email" to "web@mail.com", "verified" to true, "paymentId" to "pay-1"))
        val activity = HostEvent.openChats()
        val scan = openScan(activity, 1)
        AppHost.idle(300)
        // A verified web registration with a paymentId but no accepted payment is left out of
        // registeredUsers.
        assertEquals(listOf(guest), scan.registeredUsers.map { it.uid })
        HostEvent.update("external-event-registrations/$ID/$web/isPaymentAccepted" to true)
        // Setting isPaymentAccepted later adds the entry while the screen is open; its uid is the
        // registration key.
        AppHost.idleUntil { scan.registeredUsers.any { it.uid == web } }
        assertEquals(setOf(guest, web), scan.registeredUsers.map { it.uid }.toSet())
    }

    @Test
    fun hostRafflesAmongCheckedInGuests() {
        val a = Fixtures.user("ana", signIn = false)
        val b = Fixtures.user("bea", signIn = false)
        val host = Fixtures.user("hosty")
        HostEvent.write(host, startsInMs = -600_000)
        going(a, b)
        // Check-ins are seeded directly, with timestamps 1 and 2, so no scanning is needed before
        // the raffle.
        HostEvent.update("checkedin-users/$ID/$a" to mapOf("timestamp" to 1L, "checkedInBy" to host),
            "checkedin-users/$ID/$b" to mapOf("timestamp" to 2L, "checkedInBy" to host))
        val activity = HostEvent.openChats()
        val scan = openScan(activity, 2)
        // openScan counts both lists together, so this waits until both guests are in
        // checkedInUsers, the list the raffle draws from.
        AppHost.idleUntil { scan.checkedInUsers.size == 2 }
        scan.requireView().findViewById<View>(R.id.sorteoButton_imageView_SorteoFragment).performClick()
        val sorteo = HostEvent.shown<SorteoFragment>(activity)
        sorteo.requireView().findViewById<View>(R.id.sorteo_button_SorteoFragment).performClick()
        // Advances the main looper's clock by three seconds so tasks posted with a delay up to
        // then run, including the one that shows the winner.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        val winner = sorteo.requireView().findViewById<TextView>(R.id.usernameWinner_textView_SorteoFragment).text.toString()
        // The winner's text is also the failure message, so a wrong winner is shown when the
        // assertion fails.
        assertTrue(winner, winner.contains("ana") || winner.contains("bea"))
    }

    @Test
    fun staffSeeTheirEventInChatsAndScanIt() {
        val guest = Fixtures.user("gina", signIn = false)
        val host = Fixtures.user("hosty", signIn = false)
        val staff = Fixtures.user("stef")
        HostEvent.write(host, startsInMs = -600_000)
        // The staff member is marked accepted under user-posts, staff-users and staff-events; only
        // the staff member is signed in.
        HostEvent.update("user-posts/$ID/staffUsers/$staff/accepted" to true, "staff-users/$ID/$staff/accepted" to true,
            "staff-events/$staff/$ID" to mapOf("timestamp" to 1L, "hostRequested" to host, "seen" to true))
        going(guest)
        val activity = HostEvent.openChats()
        val scan = openScan(activity, 1)
        scanned(scan, ticketOf(activity, scan, scan.registeredUsers.single { it.uid == guest }))
        AppHost.idleUntil { read("checkedin-users/$ID/$guest") != null }
        // The check-in is credited to the signed-in staff member, not the host.
        assertEquals(staff, read("checkedin-users/$ID/$guest/checkedInBy"))
    }
}
