/*
 * A single Robolectric test of user search, with three users and ana signed in. It types a query
 * that matches nobody and expects the no-results view. It then types "Bo" and expects only
 * "bobby", so a capitalised query must match a lowercase username, and the no-results view must be
 * hidden. After that it forces a layout so the first row exists, opens it, and checks that the one
 * ProfileFragment shows bobby.
 */
package app.lorronex.bethere.fragments.search

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.lorronex.bethere.AppHost
import app.lorronex.bethere.Fixtures
import app.lorronex.bethere.MainActivity
import app.lorronex.bethere.R
import app.lorronex.bethere.currentUser
import app.lorronex.bethere.fragments.profile.ProfileFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchUsersFragmentTest {
    @Before fun setUp() = Fixtures.reset()

    @Test
    fun searchFindsAUserByUsernameAndOpensTheProfile() {
        Fixtures.user("bobby", signIn = false)
        Fixtures.user("carla", signIn = false)
        Fixtures.user("ana")
        val main = AppHost.launch() as MainActivity
        AppHost.idleUntil { currentUser != null && main.findViewById<View>(R.id.nav_view).visibility == View.VISIBLE }
        main.findViewById<View>(R.id.navigation_search_friends).performClick()
        AppHost.idle()
        val search = main.searchFragment!!.requireView()
        val list = search.findViewById<RecyclerView>(R.id.users_recyclerView_SearchUsersFragment)
        val noResults = search.findViewById<View>(R.id.noResults_textView_SearchUsersFragment)

        search.findViewById<EditText>(R.id.search_editText_SearchUsersFragment).setText("zz")
        assertTrue(AppHost.idleUntil { noResults.visibility == View.VISIBLE })
        search.findViewById<EditText>(R.id.search_editText_SearchUsersFragment).setText("Bo")
        assertTrue(AppHost.idleUntil { list.adapter?.itemCount == 1 })
        assertEquals(View.GONE, noResults.visibility)

        // A RecyclerView creates its view holders only during layout, so it is measured at exactly
        // 1080 × 1920 and laid out before position 0 can be fetched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("bobby", row.findViewById<TextView>(R.id.username_textview_SearchUserCell).text.toString())
        row.performClick()
        AppHost.idle()
        // single() fails if there is no ProfileFragment or more than one, so the click must have
        // opened exactly one profile.
        val profile = main.supportFragmentManager.fragments.filterIsInstance<ProfileFragment>().single()
        assertTrue(AppHost.idleUntil { profile.view?.findViewById<TextView>(R.id.username_textView_ProfileFragment)?.text.toString() == "bobby" })
    }
}
