/*
 * Drives the host's event editor, reached from Chats, the event's row, its page and the edit
 * button, for a signed-in host whose event HostEvent wrote. Each sub-editor opens as a fragment
 * over EditBusinessEventFragment; the tests fill it, tap its done or save button and come back,
 * and only the editor's own save writes the event. Assertions then read the event under
 * user-posts, its public copy, its geo entry and the staff lists. setUp calls HostEvent.freshFlags
 * after Fixtures.reset before each test.
 */
package app.lorronex.bethere.fragments.business

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.lorronex.bethere.AppHost
import app.lorronex.bethere.Fixtures
import app.lorronex.bethere.R
import app.lorronex.bethere.activities.createevent.CEWhereMapKitWebViewInterface
import app.lorronex.bethere.fragments.business.HostEvent.ID
import app.lorronex.bethere.fragments.business.HostEvent.read
import app.lorronex.bethere.fragments.business.HostEvent.shown
import app.lorronex.bethere.fragments.business.editevent.EditActivityTagFragment
import app.lorronex.bethere.fragments.business.editevent.EditEventDescriptionFragment
import app.lorronex.bethere.fragments.business.editevent.EditEventGenderFragment
import app.lorronex.bethere.fragments.business.editevent.EditEventLocationDetailsFragment
import app.lorronex.bethere.fragments.business.editevent.EditEventLocationFragment
import app.lorronex.bethere.fragments.business.editevent.EditEventSurveyFragment
import app.lorronex.bethere.fragments.business.editevent.EditTransferDetailsFragment
import app.lorronex.bethere.fragments.fullevent.EventFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EditBusinessEventFragmentTest {
    @Before fun setUp() { Fixtures.reset(); HostEvent.freshFlags() }

    private fun tap(fragment: androidx.fragment.app.Fragment, id: Int) {
        fragment.requireView().findViewById<View>(id).performClick()
        // Idling 200 ms lets fragment transactions and posted work settle before the next lookup.
        AppHost.idle(200)
    }

    private fun emptyEditTexts(v: View, into: MutableList<EditText> = mutableListOf()): List<EditText> {
        // Collects empty EditTexts depth-first in view order; addQuestion relies on that order,
        // taking the first as the title and the second as the option.
        if (v is EditText && v.text.isEmpty()) into += v
        if (v is ViewGroup) for (i in 0 until v.childCount) emptyEditTexts(v.getChildAt(i), into)
        return into
    }

    /** From the start: Chats, the event's row, its page, "edit". */
    private fun openEditor(before: (host: String) -> Unit = {}): Pair<FragmentActivity, EditBusinessEventFragment> {
        // The host stays signed in and the event is written before before runs, so the hook can
        // change permissions, staff or followers of an existing event.
        val host = Fixtures.user("hosty")
        HostEvent.write(host)
        before(host)
        val activity = HostEvent.openChats()
        // The first row of the Chats list is the event's row.
        activity.findViewById<RecyclerView>(R.id.recyclerView_ChatsFragment).getChildAt(0).performClick()
        AppHost.idle(300)
        tap(shown<EventFragment>(activity), R.id.edit_button_EventFragment)
        // The type argument of shown is inferred from the return type, so it looks up the
        // EditBusinessEventFragment opened by the tap.
        return activity to shown(activity)
    }

    /** A new survey question with [title] and one option, then Done. */
    private fun addQuestion(activity: FragmentActivity, edit: EditBusinessEventFragment, title: String) {
        tap(edit, R.id.questionnaire_linearLayout_EditBusinessEventFragment)
        val survey = shown<EditEventSurveyFragment>(activity)
        tap(survey, R.id.addQuestion_linearLayout_EditEventSurveyFragment)
        // A freshly added question has exactly these two empty fields to fill.
        emptyEditTexts(survey.requireView()).let { it[0].setText(title); it[1].setText("M") }
        tap(survey, R.id.done_button_EditEventSurveyFragment)
    }

    @Test
    fun hostEditsTheEventFromItsPage() {
        // the location permission is held, but the device has no last known location
        val (activity, edit) = openEditor { shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION) }
        tap(edit, R.id.linearLayout_description_EditBusinessEventFragment)
        shown<EditEventDescriptionFragment>(activity).let {
            it.requireView().findViewById<EditText>(R.id.description_editText_EditEventDescriptionFragment).setText("New description")
            tap(it, R.id.done_button_EditEventDescriptionFragment)
        }
        tap(edit, R.id.gender_linearLayout_EditBusinessEventFragment)
        shown<EditEventGenderFragment>(activity).let {
            tap(it, R.id.woman_linearLayout_EditEventGenderFragment); tap(it, R.id.done_button_EditEventGenderFragment)
        }
        tap(edit, R.id.linearLayout_activityTag_EditBusinessEventFragment)
        shown<EditActivityTagFragment>(activity).let {
            // Picks the third row of the tag list, expected below to be a tag other than Party.
            HostEvent.rows(it, R.id.interests_recyclerView_EditActivityTagFragment, 3).getChildAt(2).performClick()
            tap(it, R.id.next_button_EditActivityTagFragment)
        }
        tap(edit, R.id.linearLayout_location_EditBusinessEventFragment)
        shown<EditEventLocationFragment>(activity).let {
            val page = shadowOf(it.requireView().findViewById<WebView>(R.id.webView_EditEventLocationFragment))
            assertNotNull(page.lastLoadDataWithBaseURL)   // the map page is loaded
            // Calls the map page's JavaScript bridge directly with latitude, longitude and
            // address, as the page would.
            HostEvent.field<CEWhereMapKitWebViewInterface>(it, "ceWhereMapKitWebViewInterface").getLatLong("-33.45", "-70.66", "Plaza 2")
            AppHost.idle(200)
            // next opens the location details form, where the street address is confirmed.
            tap(it, R.id.next_button_EditEventLocationFragment)
        }
        shown<EditEventLocationDetailsFragment>(activity).let {
            it.requireView().findViewById<EditText>(R.id.streetAddress_editText_EditEventLocationDetailsFragment).setText("Plaza 2")
            tap(it, R.id.done_button_EditEventLocationDetailsFragment)
        }
        addQuestion(activity, edit, "Size?")
        tap(edit, R.id.pricePaid_linearLayout_EditBusinessEventFragment)
        shown<EditTransferDetailsFragment>(activity).let {
            it.requireView().findViewById<EditText>(R.id.accountNumber_editText_EditTransferDetailsFragment).setText("999")
            // a valid RUT whose check character is typed as a lowercase k
            it.requireView().findViewById<EditText>(R.id.rut_editText_EditTransferDetailsFragment).setText("10.000.013-k")
            // The RUT is expected to be saved as typed, lowercase check character included.
            tap(it, R.id.save_button_EditTransferDetailsFragment)
        }
        tap(edit, R.id.save_button_EditBusinessEventFragment)
        // The description is the first field waited for; the other fields are then read without
        // waiting.
        AppHost.idleUntil { read("user-posts/$ID/description") == "New description" }

        assertEquals("Woman", read("user-posts/$ID/eventGenderType"))
        assertNotEquals("Party", read("user-posts/$ID/eventActivityTag"))
        assertEquals("Plaza 2", read("user-posts/$ID/streetAddress"))
        // filterNotNull drops null slots the database returns for missing list indices; the
        // event's existing questions keep their order with the new one last.
        assertEquals(listOf("Age?", "City?", "Size?"), (read("user-posts/$ID/surveyQuestions") as List<*>).filterNotNull().map { (it as Map<*, *>)["questionTitle"] })
        assertEquals("999", read("user-posts/$ID/ticketAccountNumber"))
        assertEquals("10.000.013-k", read("user-posts/$ID/ticketAccountRut"))
        assertEquals("New description", read("user-posts-public/$ID/description"))
        // The geo entry is written separately, so it is awaited as well.
        AppHost.idleUntil { read("business-posts-geo/$ID/l") == listOf(-33.45, -70.66) }
        assertEquals(listOf(-33.45, -70.66), read("business-posts-geo/$ID/l"))
        // After saving, the event page shows the new description and location.
        val page = shown<EventFragment>(activity).requireView()
        assertEquals("New description", page.findViewById<TextView>(R.id.description_textView_EventFragment).text.toString())
        assertEquals("Plaza 2", page.findViewById<TextView>(R.id.location_textView_EventFragment).text.toString())
    }

    @Test
    fun editorsRejectADuplicateQuestionAnInvalidRutAndAnEmptyName() {
        val (activity, edit) = openEditor()
        // Age? is already one of the event's questions, so Done refuses the duplicate with a toast
        // and stays open.
        addQuestion(activity, edit, "Age?")
        assertEquals(edit.getString(R.string.create_survey_error_duplicateTitle), ShadowToast.getTextOfLatestToast())
        // Pops the refused sub-editor to return to the editor.
        activity.supportFragmentManager.popBackStackImmediate()
        tap(edit, R.id.pricePaid_linearLayout_EditBusinessEventFragment)
        shown<EditTransferDetailsFragment>(activity).let {
            // This RUT is refused on save, with the invalid-RUT toast.
            it.requireView().findViewById<EditText>(R.id.rut_editText_EditTransferDetailsFragment).setText("11.111.111-2")
            tap(it, R.id.save_button_EditTransferDetailsFragment)
        }
        assertEquals(edit.getString(R.string.TransferDetailsActivity_invalidRutError), ShadowToast.getTextOfLatestToast())
        activity.supportFragmentManager.popBackStackImmediate()
        // A name of only spaces counts as empty, and the save writes nothing.
        edit.requireView().findViewById<EditText>(R.id.eventName_editText_EditBusinessEventFragment).setText("  ")
        tap(edit, R.id.save_button_EditBusinessEventFragment)
        assertEquals(edit.getString(R.string.noEventNameError), ShadowToast.getTextOfLatestToast())
        assertEquals("Party", read("user-posts/$ID/eventName"))
    }

    @Test
    fun addingAStaffMemberKeepsTheOthersAcceptance() {
        val stef = Fixtures.user("stef", signIn = false)
        val fan = Fixtures.user("fan", signIn = false)
        // One staff member has already accepted, and the second fixture user follows the host, so
        // they appear in the invite list.
        val (activity, edit) = openEditor { host ->
            HostEvent.update("user-posts/$ID/staffUsers/$stef/accepted" to true, "staff-users/$ID/$stef/accepted" to true,
                "followers/$host/$fan" to mapOf("timestamp" to 1L, "seen" to false))
        }
        tap(edit, R.id.staff_linearLayout_EditBusinessEventFragment)
        val staff = AppHost.follow(activity)
        // Measuring and laying out on a 1080×4000 area binds the rows so their children can be
        // searched.
        val list = staff.findViewById<RecyclerView>(R.id.searchResults_recyclerView_CEStaffActivity).apply { measure(0, 0); layout(0, 0, 1080, 4000) }
        (0 until list.childCount).map { list.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.username_textview_UserCellInvite).text.toString() == "fan" }
            .findViewById<View>(R.id.invite_button_UserCellInvite).performClick()
        staff.findViewById<View>(R.id.done_textView_CEStaffActivity).performClick()
        // Hands the staff screen's result back to the activity holding the editor.
        AppHost.result(staff, activity)
        tap(edit, R.id.save_button_EditBusinessEventFragment)
        AppHost.idleUntil { read("staff-users/$ID/$fan/accepted") != null }
        // The invited follower starts as not accepted, while the earlier member keeps true in both
        // places.
        assertEquals(false, read("staff-users/$ID/$fan/accepted"))
        assertEquals(true, read("staff-users/$ID/$stef/accepted"))
        assertEquals(true, read("user-posts/$ID/staffUsers/$stef/accepted"))
    }
}
