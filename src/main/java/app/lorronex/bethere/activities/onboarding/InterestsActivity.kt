/*
 * Runs the interests step of onboarding. It reads earlier answers from intent extras and shows
 * each category's interests in a flexbox grid through InterestsAdapter. Selections live in
 * selectedIndices, a list shared with the adapter; each callback recounts it, and Next is enabled
 * only at three or more picks. Next resolves the picks to camelCase names and starts
 * UsernameActivity with them plus every extra read here.
 */
package app.lorronex.bethere.activities.onboarding

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.lorronex.bethere.AccountType
import app.lorronex.bethere.R
import app.lorronex.bethere.activities.createevent.FlexboxItemDecoration
import app.lorronex.bethere.adapters.IndexPath
import app.lorronex.bethere.adapters.InterestsAdapter
import app.lorronex.bethere.adapters.OnInterestSelectedListener
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent

/**
 * Section order for the adapter: IndexPath.section indexes this list, so reordering it changes
 * which category a stored selection resolves to.
 */
val categoriesList: List<Category> = listOf(
    Category.SPORTS_AND_FITNESS,
    Category.OUTDOOR_AND_RECREATION,
    Category.MUSIC_NIGHTLIFE,
    Category.CULTURE_AND_ARTS,
    Category.VOLUNTEERING,
    Category.SOCIAL_AND_FOOD,
    Category.CRAFTS,
    Category.CAREER_AND_EDUCATION
)

/**
 * Inverse of Interest.fromString's snake-case pass: "ROAD_TRIPS" becomes "Road" + "Trips" =
 * "RoadTrips", then its first letter is lowered to give "roadTrips".
 */
fun String.toCamelCase(): String = split("_").joinToString("") { word ->
    word.lowercase().replaceFirstChar { it.uppercase() }
}.replaceFirstChar { it.lowercase() }

/**
 * Scans all categories on each access. An interest absent from every category throws, and one
 * listed in several resolves to the first category in declaration order.
 */
val Interest.category: Category
    get() = Category.values().find { category ->
        category.getInterests().contains(this)
    } ?: throw IllegalStateException("Every interest should be associated with a category")

class InterestsActivity : AppCompatActivity(), OnInterestSelectedListener {

    private lateinit var interestAdapter: InterestsAdapter
    private lateinit var selectedTextView: TextView
    private lateinit var nextButton: Button
    private lateinit var backButton: Button
    private lateinit var numberSelectedTextView: TextView

    private var interestsRecyclerView: RecyclerView? = null

    private var interests: ArrayList<Interest>? = null

    // The same instance is handed to the adapter, and this activity only reads it, so its size
    // reflects whatever the adapter records.
    private val selectedIndices: MutableList<IndexPath> = ArrayList()

    private lateinit var accountType: AccountType

    private lateinit var name: String

    private var birthDay: Int = 0
    private var birthMonth: Int = 0
    private var birthYear: Int = 0

    private lateinit var genderType: GenderType

    private var profileImageUriString: String? = null

    // Resolves each path via categoriesList[section] and then interests[item]; for example,
    // section 0, item 1 gives the second SPORTS_AND_FITNESS interest. Out-of-range paths are
    // dropped rather than thrown.
    private fun getSelectedInterests(): List<Interest> = selectedIndices
        .mapNotNull { indexPath -> categoriesList.getOrNull(indexPath.section)?.getInterests()?.getOrNull(indexPath.item) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_interests)

        // A missing extra throws at !!, and a name that matches no constant throws from valueOf.
        accountType = AccountType.valueOf(intent.getStringExtra("accountType")!!)

        name = intent.getStringExtra("name")!!

        // Missing date extras default to 1.
        birthDay = intent.getIntExtra("birthDay", 1)
        birthMonth = intent.getIntExtra("birthMonth", 1)
        birthYear = intent.getIntExtra("birthYear", 1)

        name = intent.getStringExtra("name")!!

        profileImageUriString = intent.getStringExtra("profileImageUriString")

        genderType = GenderType.valueOf(intent.getStringExtra("genderType")!!)

        backButton = findViewById(R.id.back_button_InterestsActivity)
        nextButton = findViewById(R.id.next_button_InterestsActivity)
        selectedTextView = findViewById(R.id.selected_textView_InterestsActivity)
        numberSelectedTextView = findViewById(R.id.number_selected_textView_InterestsActivity)
        interestsRecyclerView = findViewById(R.id.interests_recyclerView_InterestsActivity)
        interestsRecyclerView?.addItemDecoration(FlexboxItemDecoration(8))

        val layoutManager = FlexboxLayoutManager(this@InterestsActivity).apply {
            flexDirection = FlexDirection.ROW
            justifyContent = JustifyContent.FLEX_START
        }
        interestsRecyclerView?.layoutManager = layoutManager

        interests = ArrayList()

        interestAdapter = InterestsAdapter(
            this@InterestsActivity,
            categoriesList,
            this@InterestsActivity,
            selectedIndices,
            true
        )

        interestsRecyclerView?.adapter = interestAdapter


        backButton.setOnClickListener { finish() }
        nextButton.setOnClickListener { handleNext() }

        // Runs once so the count shows 0 and Next starts disabled.
        updateNextButtonState()
    }

    private fun updateNextButtonState() {
        val selectedCount: Int = selectedIndices.size
        numberSelectedTextView.text = selectedCount.toString()
        // With two picks Next stays dimmed and disabled; the third pick enables it.
        if (selectedCount >= 3) {
            enableNextButton()
        } else {
            disableNextButton()
        }
    }

    private fun enableNextButton() {
        nextButton.isEnabled = true
        nextButton.alpha = 1f
    }

    private fun disableNextButton() {
        nextButton.isEnabled = false
        nextButton.alpha = 0.6f
    }

    private fun handleNext() {
        // Interest does not override toString, so this is the constant name; for example, HIP_HOP
        // becomes "hipHop".
        val selectedInterests = getSelectedInterests().map { it.toString().toCamelCase() }
        Log.d("interestsactivity", "selectedInterests are $selectedInterests")

        val next = Intent(this, UsernameActivity::class.java)
        next.putExtra("accountType", accountType.name)
        next.putExtra("name", name)
        next.putExtra("birthDay", birthDay)
        next.putExtra("birthMonth", birthMonth)
        next.putExtra("birthYear", birthYear)
        next.putExtra("genderType", genderType.name)
        next.putExtra("profileImageUriString", profileImageUriString)
        next.putStringArrayListExtra("interests", ArrayList(selectedInterests))

        startActivity(next)
    }

    // Ignores its argument and recounts the shared list, so the adapter must update
    // selectedIndices before calling.
    override fun onInterestUpdated(interest: Interest?) {
        updateNextButtonState()
    }
}
