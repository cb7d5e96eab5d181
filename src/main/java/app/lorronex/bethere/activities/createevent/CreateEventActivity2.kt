/*
 * Collects the details of a new event on one screen: its name, activity tag, start and end times,
 * location, guests and description. Each detail except the name and the times is edited on a child
 * screen opened with startActivityForResult, and onActivityResult copies the returned values into
 * this activity's fields and labels. onCreate puts the current user into the guest list, binds the
 * views, wires the click listeners and then sets default times. Next checks the required fields
 * and sends everything to a preview screen. When the preview reports the event finished, the event
 * is handed back to this activity's caller and the activity closes; otherwise the returned cover
 * is kept for the next preview trip.
 */
package app.lorronex.bethere.activities.createevent

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import app.lorronex.bethere.AccountType
import app.lorronex.bethere.R
import app.lorronex.bethere.activities.onboarding.Category
import app.lorronex.bethere.activities.onboarding.Interest
import app.lorronex.bethere.activities.onboarding.category
import app.lorronex.bethere.adapters.CEInvitedUsersAdapter
import app.lorronex.bethere.currentUser
import app.lorronex.bethere.model.Cover
import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.User

import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.google.android.material.bottomsheet.BottomSheetDialog

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Holds the draft event in fields that outlive each child-screen round trip, so every request code
 * handled in onActivityResult updates one part of the draft and leaves the rest untouched.
 */
class CreateEventActivity2 : AppCompatActivity() {
    private lateinit var cancelButton: Button
    private lateinit var nextButton: Button
    private lateinit var eventNameEditText: EditText
    private lateinit var activityTagTextView: TextView
    private lateinit var activityTagLinearLayout: LinearLayout
    /**
     * Null means no tag has been chosen; it is set from the tag screen's result and sent, possibly
     * still null, to both the tag screen and the preview.
     */
    var activityTag: Interest? = null
    private lateinit var startDateLinearLayout: LinearLayout
    private lateinit var startDateTextView: TextView
    /**
     * Starts at now plus 15 minutes from initializeStartEndDate and is replaced by the start
     * picker; Next refuses to continue while it is null.
     */
    var startDate: Date? = null
    private lateinit var endDateLinearLayout: LinearLayout
    private lateinit var endDateTextView: TextView
    /**
     * Derived as start plus 3 hours unless the end picker sets it; Next does not check it.
     */
    var endDate: Date? = null
    private lateinit var guestsLinearLayout: LinearLayout
    private lateinit var numberOfGuestsTextView: TextView
    private lateinit var descriptionLinearLayout: LinearLayout
    private lateinit var descriptionTextView: TextView
    /**
     * An empty string means no description, and the result handler shows the "none" text in that
     * case.
     */
    var eventDescription = ""


    // Location
    private lateinit var locationLinearLayout: LinearLayout
    private lateinit var locationTextView: TextView
    /**
     * Stays null until the location screen returns; Next requires it to be set, while the latitude
     * and longitude below come from the same result bundle and are not checked.
     */
    var streetAddress: String? = null
    var streetLatitude: Double? = null
    var streetLongitude: Double? = null


    // Who
    private var invitedUsersFromCEWho = ArrayList<User>()
    /**
     * This same list object is handed to the adapter in setupGuests, so the result handler changes
     * it in place with clear and addAll rather than assigning a new list.
     */
    var invitedUsers = ArrayList<User>()


    private lateinit var invitedUsersRecyclerView: RecyclerView
    private var invitedUsersAdapter: CEInvitedUsersAdapter? = null

    /**
     * Null until the preview screen returns without finishing; it is then sent back on the next
     * Next tap, so a chosen cover is kept between preview visits.
     */
    private var coverFromCEPreview: Cover? = null


    lateinit var locationBottomSheetDialog: BottomSheetDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_event2)



        val currentUserBundle = intent.getBundleExtra("currentUserBundle")


        // Done before setupViews so the adapter built there shows the current user from the first
        // layout; if currentUser is null the list starts empty.
        currentUser?.let { invitedUsers.add(it) }




        // setupViews must run before setupListeners and initializeStartEndDate, which touch the
        // lateinit views; reading any of them earlier throws UninitializedPropertyAccessException.
        setupViews()
        setupListeners()


        // Fills both date labels straight away, so the screen opens with a valid start and end
        // even if the user never opens the pickers.
        initializeStartEndDate()
    }

    private fun setupViews() {
        cancelButton = findViewById(R.id.cancel_button_CreateEventActivity2)
        nextButton = findViewById(R.id.next_button_CreateEventActivity2)
        eventNameEditText = findViewById(R.id.eventName_editText_CreateEventActivity2)
        activityTagTextView = findViewById(R.id.activityTag_textView_CreateEventActivity2)
        activityTagLinearLayout = findViewById(R.id.linearLayout_activityTag_CreateEventActivity2)
        startDateLinearLayout = findViewById(R.id.startDateTime_linearLayout_CreateEventActivity2)
        startDateTextView = findViewById(R.id.startDateAndTime_textView_CreateEventActivity2)
        endDateLinearLayout = findViewById(R.id.endDateTime_linearLayout_CreateEventActivity2)
        endDateTextView = findViewById(R.id.endDateAndTime_textView_CreateEventActivity2)
        // The guests section is set up in the middle of view binding; it needs invitedUsers, which
        // onCreate has already seeded.
        setupGuests()
        descriptionLinearLayout = findViewById(R.id.linearLayout_description_CreateEventActivity2)
        descriptionTextView = findViewById(R.id.descriptionInput_textView_CreateEventActivity2)
        setLocation()
    }

    /**
     * Resolves the colour resource to a colour value and passes it as both arguments of the first
     * pair given to createDrawableWithBorder, then uses the resulting drawable as the tag label's
     * background.
     */
    fun setActivityTagAppearance(colorResId: Int) {
        val color = ContextCompat.getColor(this@CreateEventActivity2, colorResId)
        activityTagTextView.background = createDrawableWithBorder(this@CreateEventActivity2, color, color, 1, 15)
    }

    /**
     * Redraws the tag label from activityTag: null gives the placeholder text on light gray,
     * otherwise the tag's category picks the colour and the tag's string resource becomes the
     * text.
     */
    private fun updateActivityTagAppearance() {
        if (activityTag == null) {
            activityTagTextView.text = getString(R.string.event_no_activity_tag_selected)
            setActivityTagAppearance(R.color.lightGray)
        } else {
            // activityTag was checked for null just above; a category that no branch lists falls
            // into the empty else and keeps the previous background.
            when (activityTag!!.category) {
                Category.CULTURE_AND_ARTS -> setActivityTagAppearance(R.color.categoryYellow)
                Category.MUSIC_NIGHTLIFE -> setActivityTagAppearance(R.color.categoryPink)
                Category.OUTDOOR_AND_RECREATION -> setActivityTagAppearance(R.color.categoryGreen)
                Category.SPORTS_AND_FITNESS -> setActivityTagAppearance(R.color.categoryBlue)
                Category.CRAFTS -> setActivityTagAppearance(R.color.categoryOrange)
                Category.SOCIAL_AND_FOOD -> setActivityTagAppearance(R.color.categoryLavender)
                Category.CAREER_AND_EDUCATION -> setActivityTagAppearance(R.color.categoryTurquoise)
                Category.VOLUNTEERING -> setActivityTagAppearance(R.color.categoryCoral)
                else -> {}
            }
            // Update the activity tag text view
            activityTagTextView.text =  getString(activityTag!!.resId) + "  "
        }

    }

    private fun setupGuests() {
        guestsLinearLayout = findViewById(R.id.linearLayout_guests_CreateEventActivity2)
        numberOfGuestsTextView = findViewById(R.id.numberOfGuests_textView_CreateEventActivity2)
        invitedUsersRecyclerView = findViewById(R.id.invitedUsers_recyclerView_CreateEventActivity2)

        // Lays the invited users out in rows that wrap, starting from the left edge.
        val layoutManager = FlexboxLayoutManager(this)
        layoutManager.flexDirection = FlexDirection.ROW
        layoutManager.justifyContent = JustifyContent.FLEX_START
        invitedUsersRecyclerView.layoutManager = layoutManager

        invitedUsersAdapter = CEInvitedUsersAdapter(this, invitedUsers)
        invitedUsersRecyclerView.adapter = invitedUsersAdapter

        // Don't show guests for business account types
        if (currentUser?.accountType == AccountType.Business) {
            // Business accounts have the whole guests section hidden, but invitedUsers still holds
            // the current user and is still sent to the preview.
            guestsLinearLayout.visibility = View.GONE
        } else {
            guestsLinearLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Only binds the location views; their text is filled in when the location screen returns a
     * result.
     */
    private fun setLocation() {
        locationLinearLayout = findViewById(R.id.linearLayout_location_CreateEventActivity2)
        locationTextView = findViewById(R.id.location_textView_CreateEventActivity2)
    }

    private fun setupListeners(){
        // The exit animation is set right after finish so the screen slides down instead of using
        // the default transition.
        cancelButton.setOnClickListener {
            finish() // Close the current activity
            overridePendingTransition(R.anim.none, R.anim.slide_to_bottom)
        }
        activityTagLinearLayout.setOnClickListener {
            // Every listener hides the keyboard first, using the event name field's window, so it
            // does not stay open over the next dialog or screen.
            this.hideKeyboardFrom(this@CreateEventActivity2, eventNameEditText)
            // Create Intent to open CreateEventActivityTagActivity
            val createEventActivityTagIntent = Intent(this@CreateEventActivity2, CreateEventActivityTagActivity::class.java)
            // Create Bundle and add the activity tag
            val activityTagBundle = Bundle()
            // The current tag, which may be null, goes under the key activityTag inside
            // activityTagBundle; the tag screen's result is read back under those same two keys.
            activityTagBundle.putSerializable("activityTag", activityTag)
            createEventActivityTagIntent.putExtra("activityTagBundle", activityTagBundle)
            startActivityForResult(createEventActivityTagIntent, RequestCodeCreateEventActivityTagActivity)
            overridePendingTransition(R.anim.slide_from_bottom, R.anim.none)

        }

        startDateLinearLayout.isEnabled = true
        startDateLinearLayout.setOnClickListener {
            this.hideKeyboardFrom(this@CreateEventActivity2, eventNameEditText)

            // This one Calendar supplies the date picker's starting day, its earliest allowed day
            // and the time picker's starting hour and minute, all taken from the moment of the
            // tap.
            val currentDate = Calendar.getInstance()
            val year = currentDate.get(Calendar.YEAR)
            val month = currentDate.get(Calendar.MONTH)
            val day = currentDate.get(Calendar.DAY_OF_MONTH)

            val datePickerDialog = DatePickerDialog(
                this,
                R.style.MyDatePickerDialogTheme,  // Apply the custom style here
                { _, selectedYear, selectedMonth, selectedDay ->
                    // Show a TimePickerDialog after the date is selected
                    val timePickerDialog = TimePickerDialog(
                        this,
                        R.style.MyDatePickerDialogTheme,  // Apply the same style here for consistency
                        { _, hourOfDay, minute ->
                            val selectedDateTime = Calendar.getInstance()
                            // The DatePicker month is zero-based like Calendar's, so it can be
                            // passed through unchanged; seconds and milliseconds keep the values
                            // from getInstance.
                            selectedDateTime.set(selectedYear, selectedMonth, selectedDay, hourOfDay, minute)

                            // Check if selected date-time is at least 15 minutes in the future
                            val realCurrentDateTime = Calendar.getInstance()
                            // Example: at 10:00 the limit is 10:15, so picking 10:05 shows the
                            // toast and moves the start to 10:15, while picking 10:20 is kept.
                            realCurrentDateTime.add(Calendar.MINUTE, 15)
                            if (selectedDateTime.before(realCurrentDateTime)) {
                                Toast.makeText(
                                    this,
                                    getString(R.string.start_time_error_toast),
                                    Toast.LENGTH_SHORT
                                ).show()
                                // A start that is too early is not rejected: it is moved to the
                                // limit and then stored like any other choice.
                                selectedDateTime.time = realCurrentDateTime.time
                            }

                            startDate = selectedDateTime.time
                            // The pattern gives a 24-hour time without a leading zero on the hour,
                            // such as 9:05 or 21:30.
                            val dateTimeFormat = SimpleDateFormat("MMM dd, yyyy H:mm", Locale.getDefault())
                            val dateTimeString = dateTimeFormat.format(startDate)
                            startDateTextView.text = dateTimeString

                            // Set the end date relative to the new start date
                            selectedDateTime.add(Calendar.HOUR_OF_DAY, 3) // +3 hours from the selected start date-time
                                // Each new start also resets the end to start plus 3 hours,
                                // replacing any end chosen earlier; for example, a start of 18:00
                                // gives an end of 21:00.
                                endDate = selectedDateTime.time
                                val dateTimeFormat2 = SimpleDateFormat("MMM dd, yyyy H:mm", Locale.getDefault())
                                val dateTimeString2 = dateTimeFormat2.format(endDate)
                                endDateTextView.text = dateTimeString2
                        },
                        currentDate.get(Calendar.HOUR_OF_DAY),
                        currentDate.get(Calendar.MINUTE),
                        true
                    )
                    timePickerDialog.show()
                },
                year, month, day
            )
            // Only days before today are blocked; a time earlier today can still be picked and is
            // handled by the 15-minute check above.
            datePickerDialog.datePicker.minDate = currentDate.timeInMillis
            datePickerDialog.show()
        }


        endDateLinearLayout.setOnClickListener {
            this.hideKeyboardFrom(this@CreateEventActivity2, eventNameEditText)

            val currentDate = Calendar.getInstance()
            if (startDate != null) {
                // With a start set, both pickers open at start plus 15 minutes, and that day
                // becomes the earliest the date picker allows; without one they open at now.
                currentDate.time = startDate
                currentDate.add(Calendar.MINUTE, 15)
            }

            val year = currentDate.get(Calendar.YEAR)
            val month = currentDate.get(Calendar.MONTH)
            val day = currentDate.get(Calendar.DAY_OF_MONTH)

            val datePickerDialog = DatePickerDialog(
                this,
                R.style.MyDatePickerDialogTheme,  // Apply the custom style here
                { _, selectedYear, selectedMonth, selectedDay ->
                    // Show a TimePickerDialog after the date is selected
                    val timePickerDialog = TimePickerDialog(
                        this,
                        R.style.MyDatePickerDialogTheme,  // Apply the custom style here
                        { _, hourOfDay, minute ->
                            val selectedDateTime = Calendar.getInstance()
                            selectedDateTime.set(selectedYear, selectedMonth, selectedDay, hourOfDay, minute)

                            // Check if the selected end date-time is at least 15 minutes after the start date-time
                            val fifteenMinutesAfterStart = startDate?.let {
                                // Works out the earliest allowed end; with no start date this is
                                // null and any picked end is accepted.
                                val tempCalendar = Calendar.getInstance().apply {
                                    time = it
                                    add(Calendar.MINUTE, 15)
                                }
                                tempCalendar.time
                            }

                            // Example: with a start of 18:00, picking 18:10 is before 18:15, so
                            // the end is reset to 21:00, which is start plus 3 hours and not the
                            // 15-minute limit.
                            if (fifteenMinutesAfterStart != null && selectedDateTime.time.before(fifteenMinutesAfterStart)) {
                                Toast.makeText(this, getString(R.string.end_time_error_toast), Toast.LENGTH_SHORT).show()
                                // Reset the end date-time relative to the start date-time
                                val newEndTime = Calendar.getInstance().apply {
                                    time = startDate!!
                                    add(Calendar.HOUR_OF_DAY, 3) // Add 3 hours to the start date-time
                                }
                                endDate = newEndTime.time
                                val dateTimeFormat = SimpleDateFormat("MMM dd, yyyy H:mm", Locale.getDefault())
                                val dateTimeString = dateTimeFormat.format(endDate)
                                endDateTextView.text = dateTimeString
                                // Leaves only the time picker callback, so the rejected time never
                                // reaches the assignment below.
                                return@TimePickerDialog
                            }

                            // An accepted choice is stored exactly as picked, with no link to the
                            // start's 3-hour default.
                            endDate = selectedDateTime.time
                            val dateTimeFormat = SimpleDateFormat("MMM dd, yyyy H:mm", Locale.getDefault())
                            val dateTimeString = dateTimeFormat.format(endDate)
                            endDateTextView.text = dateTimeString
                        },
                        currentDate.get(Calendar.HOUR_OF_DAY),
                        currentDate.get(Calendar.MINUTE),
                        true
                    )
                    timePickerDialog.show()
                },
                year, month, day
            )
            // Uses the same moment as the starting date, so the end picker cannot go to a day
            // before the start's day.
            datePickerDialog.datePicker.minDate = currentDate.timeInMillis
            datePickerDialog.show()
        }

        locationLinearLayout.setOnClickListener {
            this.hideKeyboardFrom(this@CreateEventActivity2, eventNameEditText)
            val createEventLocationIntent = Intent(this@CreateEventActivity2, CreateEventWhereActivity::class.java)
            // The location screen gets no extras; its answer comes back in streetAddressBundle and
            // is handled in onActivityResult.
            startActivityForResult(createEventLocationIntent, RequestCodeCreateEventWhereActivity)
            overridePendingTransition(R.anim.slide_in_right, R.anim.none)
        }

        // Tapping the section and tapping the list both open the same guest screen through
        // openCreateEventWho.
        guestsLinearLayout.setOnClickListener {
            this.hideKeyboardFrom(this@CreateEventActivity2, eventNameEditText)
            openCreateEventWho()
        }
        invitedUsersRecyclerView.setOnClickListener {
            this.hideKeyboardFrom(this@CreateEventActivity2, eventNameEditText)
            openCreateEventWho()
        }

        descriptionLinearLayout.setOnClickListener {
            this.hideKeyboardFrom(this@CreateEventActivity2, eventNameEditText)
            val createEventDescriptionIntent = Intent(this@CreateEventActivity2, CreateEventDescriptionActivity::class.java)
            // Create Bundle and add the description
            val descriptionBundle = Bundle()
            // The description is sent even when empty, and the description screen replies under a
            // different bundle key, eventDescriptionBundle.
            descriptionBundle.putSerializable("eventDescription", eventDescription)
            createEventDescriptionIntent.putExtra("descriptionBundle", descriptionBundle)
            startActivityForResult(createEventDescriptionIntent, RequestCodeCreateEventDescriptionActivity)
            overridePendingTransition(R.anim.slide_in_right, R.anim.none)
        }

        nextButton.setOnClickListener {
            this.hideKeyboardFrom(this@CreateEventActivity2, eventNameEditText)
            // The checks run in order: a blank name (whitespace only counts as blank), then a
            // missing start, then a missing address; the first failure shows its toast and stops,
            // so only one error shows per tap.
            if (eventNameEditText.text.isBlank()) {
                Toast.makeText(this, getString(R.string.noEventNameError), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (startDate == null) {
                Toast.makeText(this, getString(R.string.noStartDateError), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (streetAddress == null) {
                Toast.makeText(this, getString(R.string.noAddressError), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Bundles the whole draft under fixed keys; the tag, coordinates, end date and cover
            // may be null here.
            val createEventPreviewIntent = Intent(this@CreateEventActivity2, CreateEventPreviewActivity::class.java)
            // Create Bundle and add the event
            val eventBundle = Bundle()
            eventBundle.putSerializable("currentUser", currentUser)
            eventBundle.putSerializable("eventName", eventNameEditText.text.toString())
            eventBundle.putSerializable("activityTag", activityTag)
            eventBundle.putSerializable("streetAddress", streetAddress)
            eventBundle.putSerializable("streetLatitude", streetLatitude)
            eventBundle.putSerializable("streetLongitude", streetLongitude)
            eventBundle.putSerializable("startDate", startDate)
            eventBundle.putSerializable("endDate", endDate)
            eventBundle.putSerializable("invitedUsers", invitedUsers)
            eventBundle.putSerializable("description", eventDescription)
            // On the first trip this is null; after a preview that returned without finishing, it
            // holds the cover the preview sent back.
            eventBundle.putSerializable("cover", coverFromCEPreview)

            createEventPreviewIntent.putExtra("eventBundle", eventBundle)
            // The preview's answer is handled in the last branch of onActivityResult, which either
            // finishes this screen or stores the cover.
            startActivityForResult(createEventPreviewIntent, RequestCodeCreateEventPreviewActivity)
            overridePendingTransition(R.anim.slide_in_right, R.anim.none)
        }



    }

    /**
     * Asks the input method service to hide the soft keyboard linked to the given view's window
     * token, passing 0 as the flags.
     */
    fun hideKeyboardFrom(context: Context, view: View) {
        val imm: InputMethodManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }


    /**
     * Sends the current user and the current invitedUsers list to the guest screen, which replies
     * with a full replacement list.
     */
    private fun openCreateEventWho(){
        val createEventWhoIntent = Intent(this@CreateEventActivity2, CreateEventWhoActivity::class.java)

        // Create Bundle and add the current user object
        val currentUserBundle = Bundle()
        currentUserBundle.putSerializable("currentUser", currentUser)
        currentUserBundle.putSerializable("invitedUsers", invitedUsers)

        createEventWhoIntent.putExtra("currentUserBundle", currentUserBundle)
        startActivityForResult(createEventWhoIntent, RequestCodeCreateEventWhoActivity) // Using an arbitrary int code "12" (more than 1 char)
        overridePendingTransition(R.anim.slide_in_right, R.anim.none)

    }






    /**
     * Uses one Calendar moved forward twice: now plus 15 minutes becomes the start, then 3 more
     * hours becomes the end; for example, at 10:00 the start is 10:15 and the end is 13:15.
     */
    private fun initializeStartEndDate(){
        // Get the current date and time
        val currentDate = Calendar.getInstance()

        // Add 15 minutes to the current time
        currentDate.add(Calendar.MINUTE, 15)
        startDate = currentDate.time

        // The same pattern as the pickers, so default and picked times look the same.
        val dateTimeFormat = SimpleDateFormat("MMM dd, yyyy H:mm", Locale.getDefault())
        val dateTimeString = dateTimeFormat.format(startDate)
        startDateTextView.text = dateTimeString


        // Add 3 hours to the start time
        currentDate.add(Calendar.HOUR_OF_DAY, 3)
        endDate = currentDate.time

        val dateTimeFormat2 = SimpleDateFormat("MMM dd, yyyy H:mm", Locale.getDefault())
        val dateTimeString2 = dateTimeFormat2.format(endDate)
        endDateTextView.text = dateTimeString2
    }


    /**
     * Each branch needs RESULT_OK, its own request code and non-null data, so a cancelled child
     * screen leaves the draft unchanged; the keyboard is hidden on every return.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        this.hideKeyboardFrom(this@CreateEventActivity2, eventNameEditText)
        if (resultCode == RESULT_OK && requestCode == RequestCodeCreateEventActivityTagActivity && data != null) {
            val activityTagFromCreateEvent = data.getBundleExtra("activityTagBundle")
            // A missing bundle or key gives null, which clears the tag and brings back the
            // placeholder through updateActivityTagAppearance.
            this.activityTag = activityTagFromCreateEvent?.getSerializable("activityTag") as Interest?
            updateActivityTagAppearance()
        }


        if (resultCode == RESULT_OK && requestCode == RequestCodeCreateEventWhereActivity && data != null) {
            val streetAddressBundle = data.getBundleExtra("streetAddressBundle")
            // Latitude, longitude and address come from one bundle; the label turns white to show
            // the field is filled.
            streetLatitude = streetAddressBundle?.getSerializable("streetLatitude") as Double?
            streetLongitude = streetAddressBundle?.getSerializable("streetLongitude") as Double?
            streetAddress = streetAddressBundle?.getSerializable("streetAddress") as String?
            locationTextView.text = streetAddress
            locationTextView.setTextColor(Color.WHITE)
        }

        if (resultCode == RESULT_OK && requestCode == RequestCodeCreateEventWhoActivity && data != null) {
            val invitedUsersBundle = data.getBundleExtra("invitedUsersBundle")
            // The returned list replaces the whole selection; it is not merged with the old one.
            invitedUsersFromCEWho = invitedUsersBundle?.getSerializable("invitedUsers") as ArrayList<User>
            var guestsS = getString(R.string.invited)
            // The count is the size of the returned list; for example, three users give "3"
            // followed by the invited string.
            numberOfGuestsTextView.text = "${invitedUsersFromCEWho.size} $guestsS"
            numberOfGuestsTextView.setTextColor(Color.WHITE)

            invitedUsers.clear()
            // clear then addAll keeps invitedUsers the same object the adapter was given, and this
            // list is what Next and the guest screen receive next.
            invitedUsers.addAll(invitedUsersFromCEWho)

            // The whole list may have changed, so the adapter is told to redraw all of it.
            invitedUsersAdapter?.notifyDataSetChanged()
        }

        if (resultCode == RESULT_OK && requestCode == RequestCodeCreateEventDescriptionActivity && data != null) {
            val descriptionBundle = data.getBundleExtra("eventDescriptionBundle")
            // Read under the key eventDescription inside eventDescriptionBundle; an empty result
            // shows the "none" text in light gray instead of an empty label.
            eventDescription = descriptionBundle?.getSerializable("eventDescription") as String
            if (eventDescription.isEmpty()){
                descriptionTextView.text = getString(R.string.none)
                descriptionTextView.setTextColor(Color.LTGRAY)
            }
            else{
                descriptionTextView.text = eventDescription
                descriptionTextView.setTextColor(Color.WHITE)
            }

        }

        if (resultCode == RESULT_OK && requestCode == RequestCodeCreateEventPreviewActivity && data != null) {
            val coverBundle = data.getBundleExtra("coverBundle")
            // The preview's bundle says whether the event was completed there or the user came
            // back to edit.
            val isEventFinished = coverBundle?.getSerializable("isEventFinished") as Boolean

            if (isEventFinished){
                // The finished event is passed on under a new outer key, createEventBundle, for
                // this activity's own caller.
                val event = coverBundle?.getSerializable("event") as Event
                val createEventIntent = Intent() // Create an empty intent
                val eventBundle = Bundle()
                eventBundle.putSerializable("event", event)
                createEventIntent.putExtra("createEventBundle", eventBundle)

                // setResult must come before finish so the caller receives the event along with
                // RESULT_OK.
                setResult(RESULT_OK, createEventIntent) // Set the result and pass back the Intent
                finish() // Close the current activity
                overridePendingTransition(R.anim.none, R.anim.slide_to_bottom)
            }
            else{

                // Returning unfinished keeps all fields as they were and stores only the cover,
                // which is sent again on the next Next tap.
                coverFromCEPreview =
                    coverBundle?.getSerializable("coverFromCEPreview") as Cover?
            }

        }


    }


}
