/*
 * Shows a screen for choosing one activity tag for an event. The current tag comes in as a
 * serializable Interest argument and is marked in a flexbox grid of interests grouped by eight
 * categories. It is also shown in a label coloured by its category. When an interest is picked in
 * the grid, onInterestUpdated replaces the held tag and recolours the label. Done passes the held
 * tag, which may be null, to the callback set by useInterface and then closes. Back closes without
 * reporting. Closing pops the back stack, or finishes the host activity when the stack is empty.
 */
package app.lorronex.bethere.fragments.business.editevent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.lorronex.bethere.R
import app.lorronex.bethere.activities.createevent.FlexboxItemDecoration
import app.lorronex.bethere.activities.createevent.createDrawableWithBorder
import app.lorronex.bethere.activities.onboarding.Category
import app.lorronex.bethere.activities.onboarding.Interest
import app.lorronex.bethere.activities.onboarding.category
import app.lorronex.bethere.adapters.IndexPath
import app.lorronex.bethere.adapters.InterestsAdapter
import app.lorronex.bethere.adapters.OnInterestSelectedListener
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent

class EditActivityTagFragment : Fragment(), OnInterestSelectedListener {
    private var activityTag: Interest? = null
    private var interests: ArrayList<Interest>? = null
    /**
     * The order of this list gives the first number of each IndexPath passed to the adapter, so
     * reordering it changes which row a selection maps to.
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
     * Filled before the adapter is created; this class adds at most the starting tag's position.
     */
    private val selectedIndices: MutableList<IndexPath> = mutableListOf()
    private var interestAdapter: InterestsAdapter? = null
    private var interestsRecyclerView: RecyclerView? = null
    private var activityTagSelectedTextView: TextView? = null

    private lateinit var backButton: Button
    private lateinit var doneButton: Button

    /**
     * Receives the tag on Done; it is lateinit, so Done throws if useInterface was never called.
     */
    lateinit var editEventActivityTagFragmentInterface: EditEventActivityTagFragmentInterface

    fun useInterface(adapterInterface: EditEventActivityTagFragmentInterface) {
        editEventActivityTagFragmentInterface = adapterInterface
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing argument or a null value leaves activityTag null, which the label shows as
            // no tag selected.
            activityTag = it.getSerializable(ARG_PARAM_ACTIVITY_TAG) as Interest?
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_edit_event_activity, container, false)

        backButton = view.findViewById(R.id.back_button_EditActivityTagFragment)
        doneButton = view.findViewById(R.id.next_button_EditActivityTagFragment)
        activityTagSelectedTextView = view.findViewById(R.id.activityTag_textView_EditActivityTagFragment)

        interestsRecyclerView = view.findViewById(R.id.interests_recyclerView_EditActivityTagFragment)
        // This value goes straight to the decoration; it is not scaled for screen density here.
        val spacingInPixels = 8

        interestsRecyclerView?.addItemDecoration(FlexboxItemDecoration(spacingInPixels))
        val flexboxLayoutManager = FlexboxLayoutManager(requireActivity())
        flexboxLayoutManager.flexDirection = FlexDirection.ROW
        // Items run in rows starting from the left edge.
        flexboxLayoutManager.justifyContent = JustifyContent.FLEX_START
        interestsRecyclerView?.layoutManager = flexboxLayoutManager

        interests = ArrayList()

        // Runs before the adapter is built, so the starting tag is already in selectedIndices when
        // the adapter receives the list; on first creation its notifyDataSetChanged does nothing
        // because interestAdapter is still null.
        addActivityTagToSelectedIndices()
        interestAdapter = InterestsAdapter(
            requireActivity(), categoriesList, this, selectedIndices, false
        )

        interestsRecyclerView?.adapter = interestAdapter

        backButton.setOnClickListener {
            closeFragment()
        }

        doneButton.setOnClickListener {
            handleDone()
        }

        // Sets the label for the starting tag, or shows the no-tag placeholder when it is null.
        updateTagAppearance(activityTag)

        return view
    }

    private fun handleDone() {
        // Sends the last interest picked, or the starting tag if nothing was picked; either can be
        // null.
        editEventActivityTagFragmentInterface.handleSendActivityTag(activityTag)
        closeFragment()
    }

    private fun closeFragment() {
        // Requires the fragment to be attached to a FragmentActivity; otherwise the cast throws.
        val hostActivity = context as FragmentActivity
        val fragmentManager = hostActivity.supportFragmentManager
        // Pops the top back stack entry; with an empty stack the whole host activity is finished
        // instead.
        if (fragmentManager.backStackEntryCount > 0) {
            fragmentManager.popBackStack()
        } else {
            hostActivity.finish()
        }
    }

    private fun addActivityTagToSelectedIndices() {
        activityTag?.let {
            // Example: a tag in MUSIC_NIGHTLIFE gives categoryIndex 2, and if it sits at index 3
            // of that category's getInterests() list, the result is IndexPath(2, 3).
            val categoryIndex = categoriesList.indexOf(it.category)
            val interestIndex = it.category.getInterests().indexOf(it)

            // If either lookup returns -1 (the category is not in this list, or the interest is
            // not in its category), nothing is selected.
            if (categoryIndex != -1 && interestIndex != -1) {
                val indexPath = IndexPath(categoryIndex, interestIndex)
                // Skips duplicates, so repeated calls keep one entry for each position.
                if (!selectedIndices.contains(indexPath)) {
                    selectedIndices.add(indexPath)
                }
            }

            interestAdapter?.notifyDataSetChanged()
            interestsRecyclerView?.invalidate()
        }

    }

    fun setAppearance(colorResId: Int) {
        // requireActivity throws if the fragment is detached.
        val color = ContextCompat.getColor(requireActivity(), colorResId)
        // Fill and border use the same resolved colour, so the border does not stand out from the
        // background.
        activityTagSelectedTextView?.background =
            createDrawableWithBorder(
                requireActivity(),
                color,
                color,
                1,
                15
            )
    }

    fun updateTagAppearance(interest: Interest?) {
        if (interest != null) {
            // The localised interest name is shown with two trailing spaces.
            activityTagSelectedTextView?.text = (getString(interest.resId) + "  ")
            // Each of the eight listed categories maps to its own colour; any other category
            // updates the text but keeps the previous background.
            when (interest.category) {
                Category.CULTURE_AND_ARTS -> {
                    setAppearance(R.color.categoryYellow)
                }
                Category.MUSIC_NIGHTLIFE -> {
                    setAppearance(R.color.categoryPink)
                }
                Category.OUTDOOR_AND_RECREATION -> {
                    setAppearance(R.color.categoryGreen)
                }
                Category.SPORTS_AND_FITNESS -> {
                    setAppearance(R.color.categoryBlue)
                }
                Category.CRAFTS -> {
                    setAppearance(R.color.categoryOrange)
                }
                Category.SOCIAL_AND_FOOD -> {
                    setAppearance(R.color.categoryLavender)
                }
                Category.CAREER_AND_EDUCATION -> {
                    setAppearance(R.color.categoryTurquoise)
                }
                Category.VOLUNTEERING -> {
                    setAppearance(R.color.categoryCoral)
                }

                else -> {

                }
            }
        } else {
            // Null means no tag: a placeholder string is shown on a light gray background.
            activityTagSelectedTextView?.text = getString(R.string.event_no_activity_tag_selected)
            setAppearance(R.color.lightGray)
        }
    }

    /**
     * Listener callback from the adapter this fragment registered with. It changes only the held
     * tag and the label; nothing is reported until Done. A null interest shows the placeholder.
     */
    override fun onInterestUpdated(interest: Interest?) {
        activityTag = interest
        updateTagAppearance(interest)
    }

    companion object {
        private const val ARG_PARAM_ACTIVITY_TAG = "activityTag"
        @JvmStatic
        fun newInstance(activityTag: Interest?): EditActivityTagFragment {
            val fragment = EditActivityTagFragment()
            val args = Bundle()
            // Stores the tag as a Serializable, possibly null, under the key onCreate reads back.
            args.putSerializable(ARG_PARAM_ACTIVITY_TAG, activityTag)
            fragment.arguments = args
            return fragment
        }
    }
}
