/*
 * Lets the user choose an activity tag, an Interest, for an event and returns it to the screen
 * that started this one. onCreate reads any existing tag from the "activityTagBundle" extra,
 * records its position in selectedIndices, and passes that list to InterestsAdapter. The adapter
 * reports choices through onInterestUpdated, which replaces activityTag and restyles the label.
 * The done button sends the current tag back with RESULT_OK under the same bundle and key names it
 * was read from. The back button finishes without setting a result.
 */
package app.lorronex.bethere.activities.createevent

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.lorronex.bethere.R
import app.lorronex.bethere.activities.onboarding.Category
import app.lorronex.bethere.activities.onboarding.Interest
import app.lorronex.bethere.activities.onboarding.category
import app.lorronex.bethere.adapters.IndexPath
import app.lorronex.bethere.adapters.InterestsAdapter
import app.lorronex.bethere.adapters.OnInterestSelectedListener
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent

class CreateEventActivityTagActivity : AppCompatActivity(), OnInterestSelectedListener {
    private var activityTag: Interest? = null
    private lateinit var backButton: Button
    private lateinit var doneButton: Button
    private var activityTagSelectedTextView: TextView? = null
    private var interestsRecyclerView: RecyclerView? = null
    private var interests: ArrayList<Interest> = arrayListOf()
    private var interestAdapter: InterestsAdapter? = null
    /**
     * List order sets the section numbers: addActivityTagToSelectedIndices takes the section from
     * indexOf on this list, and the same list goes to the adapter, so reordering it moves which
     * section a stored IndexPath points at.
     */
    private val categoriesList: List<Category> = listOf(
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
     * Filled before the adapter is built and then handed to its constructor, so a preselected tag
     * must be added before that call.
     */
    private val selectedIndices: MutableList<IndexPath> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_event_activity_tag)

        val bundle = intent.getBundleExtra("activityTagBundle")
        // A missing bundle or key gives null, which means no tag has been chosen yet.
        activityTag = bundle?.getSerializable("activityTag") as Interest?

        // setup UI
        backButton = findViewById(R.id.back_button_ActivityTagActivity)
        doneButton = findViewById(R.id.next_button_ActivityTagActivity)

        activityTagSelectedTextView = findViewById(R.id.activityTag_textView_ActivityTagActivity)

        interestsRecyclerView = findViewById(R.id.interests_recyclerView_ActivityTagActivity)
        interestsRecyclerView?.addItemDecoration(FlexboxItemDecoration(8))
        val layoutManager = FlexboxLayoutManager(this)
        // ROW direction with FLEX_START lays the chips left to right and wraps them onto new lines
        // packed toward the start.
        layoutManager.flexDirection = FlexDirection.ROW
        layoutManager.justifyContent = JustifyContent.FLEX_START
        interestsRecyclerView?.layoutManager = layoutManager

        interests = arrayListOf()

        // add existing activity tag if not nil
        addActivityTagToSelectedIndices()

        // Initialize and set the adapter
        interestAdapter = InterestsAdapter(this, categoriesList, this, selectedIndices, false)
        interestsRecyclerView?.adapter = interestAdapter

        // button actions
        backButton.setOnClickListener {
            this.finish()
            // Must follow finish() so that the closing transition slides this screen down instead
            // of playing the default animation.
            this.overridePendingTransition(R.anim.none, R.anim.slide_to_bottom);
        }

        doneButton.setOnClickListener {
            handleDone()
        }

        // setup UI appearance
        updateTagAppearance(activityTag)

    }

    /**
     * A null activityTag is still written, so the result can carry "no tag" under the same key
     * that onCreate reads.
     */
    private fun handleDone() {
        val resultIntent = Intent()
        val resultBundle = Bundle()
        resultBundle.putSerializable("activityTag", activityTag)
        resultIntent.putExtra("activityTagBundle", resultBundle)
        setResult(RESULT_OK, resultIntent)
        finish()
        this.overridePendingTransition(R.anim.none, R.anim.slide_to_bottom);
    }

    /**
     * Maps the incoming tag to an IndexPath. onCreate calls this before the adapter exists, so on
     * that run the notify call at the end does nothing because interestAdapter is still null.
     */
    private fun addActivityTagToSelectedIndices() {
        activityTag?.let { interest ->
            val category = interest.category

            // Example: a tag whose category is CULTURE_AND_ARTS gets section 3, its index in
            // categoriesList, and row is its position in that category's getInterests(); if either
            // lookup gives -1, nothing is added.
            var section = categoriesList.indexOf(category)
            var row = category.getInterests().indexOf(interest)

            if (section != -1 && row != -1) {
                val indexPath = IndexPath(section = section, item = row)
                // Guards against adding the same IndexPath twice if this runs again.
                if (!selectedIndices.contains(indexPath)) {
                    selectedIndices.add(indexPath)
                }
            }

            interestAdapter?.notifyDataSetChanged()
            interestsRecyclerView?.invalidate()
        }
    }

    // MARK: - UI
    fun setAppearance(colorResId: Int) {
        val color = ContextCompat.getColor(
            this,
            colorResId
        )
        // Fill and border use the same colour, so the 1 dp border blends in and only the 15 dp
        // rounded corners show.
        activityTagSelectedTextView?.setBackground(
            createDrawableWithBorder(
                this,
                color,
                color,
                1,
                15
            )
        )
    }

    fun updateTagAppearance(interest: Interest?) {
        if (interest != null) {
            // Two trailing spaces are appended to the interest's label text.
            activityTagSelectedTextView?.setText("${getString(interest.resId)}  ")
            // Each category gets its own colour; the else branch leaves the label's previous
            // background in place.
            when (interest.category) {
                Category.SPORTS_AND_FITNESS -> setAppearance(R.color.categoryBlue)
                Category.CULTURE_AND_ARTS -> setAppearance(R.color.categoryYellow)
                Category.MUSIC_NIGHTLIFE -> setAppearance(R.color.categoryPink)
                Category.OUTDOOR_AND_RECREATION -> setAppearance(R.color.categoryGreen)
                Category.CRAFTS -> setAppearance(R.color.categoryOrange)
                Category.SOCIAL_AND_FOOD -> setAppearance(R.color.categoryLavender)
                Category.CAREER_AND_EDUCATION -> setAppearance(R.color.categoryTurquoise)
                Category.VOLUNTEERING -> setAppearance(R.color.categoryCoral)
                else -> {}
            }
        } else {
            // With no tag, the label shows placeholder text on a light gray background.
            activityTagSelectedTextView?.setText(getString(R.string.event_no_activity_tag_selected))
            setAppearance(R.color.lightGray)
        }
    }

    /**
     * Called by the adapter when the selection changes; a null interest clears the tag and resets
     * the label to the placeholder.
     */
    override fun onInterestUpdated(interest: Interest?) {
        activityTag = interest
        updateTagAppearance(interest)
    }
}
