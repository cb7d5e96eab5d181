/*
 * Collects the details of a business event on one form and hands them to a preview screen. The
 * form covers the name, Free or Paid pricing, the payment method, a support phone, capacity, the
 * activity tag, start and end times, a questionnaire, access control, the gender audience, a
 * description and the location. Most sub-choices open another activity with
 * startActivityForResult, and onActivityResult writes the returned values into this class's fields
 * and refreshes the matching views. The Next button checks the fields in a fixed order and packs
 * them into "eventBundle" for CreateBusinessEventPreviewActivity. The Mercado Pago link works
 * through shared top-level state: currentUser, mercadoPagoUser and the two flags
 * isOpeningFromCallbackOauth and isOpeningMercadoPagoOauthFromCreateEvent, which carry the OAuth
 * round trip through a browser tab back into onCreate and onResume.
 */
package app.lorronex.bethere.activities.createevent.business

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import app.lorronex.bethere.AccountType
import app.lorronex.bethere.R
import app.lorronex.bethere.activities.createevent.CreateEventActivityTagActivity
import app.lorronex.bethere.activities.createevent.CreateEventDescriptionActivity
import app.lorronex.bethere.activities.createevent.CreateEventGenderActivity
import app.lorronex.bethere.activities.createevent.CreateEventWhereActivity
import app.lorronex.bethere.activities.createevent.RequestCodeCreateEventActivityTagActivity
import app.lorronex.bethere.activities.createevent.RequestCodeCreateEventDescriptionActivity
import app.lorronex.bethere.activities.createevent.RequestCodeCreateEventGenderActivity
import app.lorronex.bethere.activities.createevent.RequestCodeCreateEventWhereActivity
import app.lorronex.bethere.activities.createevent.createDrawableWithBorder
import app.lorronex.bethere.activities.onboarding.Category
import app.lorronex.bethere.activities.onboarding.GenderType
import app.lorronex.bethere.activities.onboarding.Interest
import app.lorronex.bethere.activities.onboarding.category
import app.lorronex.bethere.fragments.fullevent.formatRut
import app.lorronex.bethere.model.AccessControlType
import app.lorronex.bethere.model.BankAccountDetails
import app.lorronex.bethere.model.BankTransferPaymentDetails
import app.lorronex.bethere.model.Cover
import app.lorronex.bethere.model.EventPaymentMethod
import app.lorronex.bethere.model.EventPriceType
import app.lorronex.bethere.model.MercadoPagoUser
import app.lorronex.bethere.model.Question
import app.lorronex.bethere.model.bankAccountTypeToString
import app.lorronex.bethere.model.bankTypeToString
import app.lorronex.bethere.utils.hideKeyboard
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import java.net.URL
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import app.lorronex.bethere.currentUser
import app.lorronex.bethere.isOpeningFromCallbackOauth
import app.lorronex.bethere.isOpeningMercadoPagoOauthFromCreateEvent
import app.lorronex.bethere.mercadoPagoUser

/**
 * The fields below are filled in onCreate through setupViews, so listeners and the select helpers
 * may only run after it. The nullable and var fields hold the form's state until Next copies them
 * into the preview bundle.
 */
class CreateBusinessEventActivity : AppCompatActivity() {

    private lateinit var cancelButton: Button
    private lateinit var nextButton: Button
    private lateinit var eventNameEditText: EditText
    private lateinit var priceFreeLinearLayout: LinearLayout
    private lateinit var freeCircleImageView: ImageView
    private lateinit var pricePaidLinearLayout: LinearLayout
    private lateinit var paidLinearLayout: LinearLayout
    private lateinit var paidCircleImageView: ImageView
    private lateinit var eventPriceEditText: EditText
    /**
     * Stays null until the user taps Free or Paid. Next refuses a null value only for Business
     * accounts. Every other check compares against Paid, so for those checks null behaves like
     * Free.
     */
    var eventPriceType: EventPriceType? = null
    private lateinit var paymentMethodLinearLayout: LinearLayout
    private lateinit var mercadoPagoLinearLayout: LinearLayout
    private lateinit var mercadoPagoCircleImageView: ImageView
    private lateinit var mercadoPagoImageView: ImageView
    private lateinit var connectMercadoPagoTextView: TextView
    private lateinit var bankTransferLinearLayout: LinearLayout
    private lateinit var bankTransferCircleImageView: ImageView
    private lateinit var bankTransferTextView: TextView
    private lateinit var bankDetailsTextView: TextView
    private lateinit var addBankInfoButton: Button
    private lateinit var supportPhoneEditText: EditText
    private lateinit var isSupportWhatsAppImageView: ImageView
    /**
     * Toggled by the checkbox image. It is sent as "isWhatsAppNumber" only when the price type is
     * Paid.
     */
    var isSupportWhatsAppSelected: Boolean = false
    private lateinit var capacityLinearLayout: LinearLayout
    private lateinit var minusMaxGuestsImageView: ImageView
    private lateinit var maxGuestsEditText: EditText
    private lateinit var plusMaxGuestsImageView: ImageView
    private lateinit var activityTagTextView: TextView
    /**
     * The Interest returned by CreateEventActivityTagActivity. Null shows the "no tag" text on a
     * light gray background.
     */
    var activityTag: Interest? = null
    private lateinit var activityTagLinearLayout: LinearLayout
    private lateinit var startDateLinearLayout: LinearLayout
    private lateinit var startDateTextView: TextView
    private lateinit var endDateLinearLayout: LinearLayout
    private lateinit var endDateTextView: TextView
    private lateinit var questionnaireLinearLayout: LinearLayout
    private lateinit var questionnaireTextView: TextView
    private lateinit var accessControlManualLinearLayout: LinearLayout
    private lateinit var accessControlManualCircleImageView: ImageView
    private lateinit var accessControlManualTextView: TextView
    private lateinit var accessControlManualInfoTextView: TextView
    private lateinit var accessControlAutomaticLinearLayout: LinearLayout
    private lateinit var accessControlAutomaticCircleImageView: ImageView
    private lateinit var accessControlAutomaticTextView: TextView
    private lateinit var accessControlAutomaticInfoTextView: TextView
    private lateinit var genderLinearLayout: LinearLayout
    private lateinit var genderTextView: TextView
    /**
     * Set only from the gender screen's result. Null makes the gender label fall into the "all"
     * case.
     */
    var eventGenderType: GenderType? = null
    private lateinit var descriptionLinearLayout: LinearLayout
    private lateinit var descriptionTextView: TextView
    /**
     * Starts out as MercadoPago, because setupViews calls checkIfMercadoPagoAvailable and that
     * selects Mercado Pago. Any later call to checkIfMercadoPagoAvailable switches it back to
     * MercadoPago.
     */
    private var eventPaymentMethod: EventPaymentMethod? = null
    /**
     * Filled only from TransferDetailsActivity's result. While Paid with BankTransfer is chosen,
     * Next is blocked until this is non-null.
     */
    private var bankAccountDetails: BankAccountDetails? = null

    /**
     * The address, latitude and longitude arrive together from CreateEventWhereActivity. Next only
     * checks the address for null, so the coordinates may still be null when they are bundled.
     */
    var streetAddress: String? = null
    var streetLatitude: Double? = null
    var streetLongitude: Double? = null
    /**
     * Sent to the survey screen and replaced whole by its result. The questionnaire label shows
     * this list's size.
     */
    var surveyQuestions: ArrayList<Question> = ArrayList()
    /**
     * An empty string means no description. onActivityResult then shows the "none" text in light
     * gray.
     */
    var eventDescription: String = ""
    /**
     * Automatic is the value sent to the preview if neither access-control option is tapped.
     */
    var accessControlType: AccessControlType = AccessControlType.Automatic
    lateinit var locationBottomSheetDialog: BottomSheetDialog
    private lateinit var locationLinearLayout: LinearLayout
    private lateinit var locationTextView: TextView
    /**
     * initializeStartEndDate fills both dates in onCreate. After that, picking a start always
     * resets the end to the start plus three hours.
     */
    var startDate: Date? = null
    var endDate: Date? = null
    /**
     * Holds the cover the preview returns when it closes without finishing. The next Next sends it
     * back under "cover" so the preview can reuse it.
     */
    private var coverFromCEPreview: Cover? = null
    private var isProgrammaticChange = false
    /**
     * Guard flags for the price and phone watchers. Their own setText calls fire afterTextChanged
     * again, and the flag makes that nested call return at once.
     */
    private var isEventPriceProgrammaticChange = false
    private var isSupportPhoneProgrammaticChange = false
    /**
     * Assigned on each call to fetchMercadoPagoAccountDetails, not in onCreate.
     */
    private lateinit var functions: FirebaseFunctions

    /**
     * Runs every time the screen comes to the front, including the return from the OAuth browser
     * tab, so the account status can be fetched then.
     */
    override fun onResume() {
        super.onResume()
        checkIfCallbackOauth()
    }

    private fun checkIfCallbackOauth() {
        // Fetches only when the callback flag is set and a user is signed in. Otherwise the
        // Mercado Pago state is left as it is.
        if (isOpeningFromCallbackOauth && currentUser != null) {
            fetchMercadoPagoAccountDetails(currentUser!!.uid)
        }
    }

    /**
     * Calls the "getMercadoPagoAccountDetails" callable Firebase function with the user id. The
     * function returns a map with a "status" field. Only "connected" stores a MercadoPagoUser.
     * Every other status, including unknown ones, clears mercadoPagoUser. Each branch then
     * refreshes the payment UI through checkIfMercadoPagoAvailable.
     */
    private fun fetchMercadoPagoAccountDetails(userId: String) {
        functions = Firebase.functions // Initialize FirebaseFunctions
        val data = mapOf("userId" to userId)
        functions.getHttpsCallable("getMercadoPagoAccountDetails")
            .call(data)
            .addOnSuccessListener { result ->
                val resultData = result.data as? Map<String, Any?> ?: return@addOnSuccessListener
                when (resultData["status"] as? String) {
                    "connected" -> {
                        // Missing name or email fields fall back to placeholder text, so a
                        // connected account is always stored even when some details are absent.
                        val email = resultData["email"] as? String ?: "No email"
                        val firstName = resultData["firstName"] as? String ?: "No first name"
                        val lastName = resultData["lastName"] as? String ?: "No last name"
                        // Store the connected Mercado Pago account and refresh the payment method UI
                        mercadoPagoUser = MercadoPagoUser(firstName + " " + lastName, email)
                        checkIfMercadoPagoAvailable()
                    }
                    "not_connected" -> {
                        // Update UI for users without a linked Mercado Pago account
                        mercadoPagoUser = null
                        checkIfMercadoPagoAvailable()
                    }
                    "token_invalid" -> {
                        // Update UI for users with an invalid token
                        mercadoPagoUser = null
                        checkIfMercadoPagoAvailable()
                    }
                    else -> {
                        // Handle unexpected status
                        mercadoPagoUser = null
                        checkIfMercadoPagoAvailable()
                    }
                }
            }
            .addOnFailureListener { e ->
                println("Error: ${e.localizedMessage}")
            }

        // This runs right after the call is queued, before any result comes back. A second
        // onResume in the meantime will therefore not start another fetch.
        isOpeningFromCallbackOauth = false
    }

    /**
     * setupViews must run before setupListeners and initializeStartEndDate, because both use the
     * lateinit views it assigns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_business_event)
        intent.getBundleExtra("currentUserBundle")

        setupViews()
        setupListeners()
        initializeStartEndDate()

        // When the flag set by openMercadoPagoOAuth is still true at creation, the success dialog
        // is shown and Paid is preselected so the payment section is visible. This depends on the
        // flag alone, not on the status the fetch later returns. The flag is cleared so the dialog
        // appears only once.
        if (isOpeningMercadoPagoOauthFromCreateEvent) {
            showAccountConnectedSuccessDialog()
            isOpeningMercadoPagoOauthFromCreateEvent = false
            selectPricePaid()
        }
    }

    /**
     * Shows a non-cancelable dialog with a custom layout and closes it on the main looper after
     * 2500 ms. With setCancelable(false), nothing here closes it except that delayed post.
     */
    fun showAccountConnectedSuccessDialog() {
        // Inflate the dialog layout
        val dialogView =
            LayoutInflater.from(this).inflate(R.layout.dialog_mercadopago_account_connected_success, null)

        // Create the AlertDialog
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false) // Prevent dismissing by touching outside
            .create()

        // Set a transparent background to allow rounded corners from the custom background drawable
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Show the dialog
        dialog.show()

        // Dismiss the dialog after 2.5 seconds
        Handler(Looper.getMainLooper())
            .postDelayed({
                // The check skips dismiss when the dialog is no longer showing by the time the
                // delay ends.
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            },
                2500)
    }

    /**
     * Binds every view this activity uses from activity_create_business_event. It then sets the
     * starting questionnaire count and the Mercado Pago visibility.
     */
    private fun setupViews() {
        cancelButton = findViewById(R.id.cancel_button_CreateBusinessEventActivity)
        nextButton = findViewById(R.id.next_button_CreateBusinessEventActivity)
        eventNameEditText = findViewById(R.id.eventName_editText_CreateBusinessEventActivity)

        priceFreeLinearLayout = findViewById(R.id.priceFree_linearLayout_CreateBusinessEventActivity)
        freeCircleImageView = findViewById(R.id.free_circle_imageView_CreateBusinessEventActivity)
        pricePaidLinearLayout = findViewById(R.id.pricePaid_linearLayout_CreateBusinessEventActivity)
        paidLinearLayout = findViewById(R.id.paid_linearLayout_CreateBusinessEventActivity)
        paidCircleImageView = findViewById(R.id.paid_circle_imageView_CreateBusinessEventActivity)
        eventPriceEditText = findViewById(R.id.eventPrice_editText_CreateBusinessEventActivity)

        paymentMethodLinearLayout = findViewById(R.id.paymentMethod_linearLayout_CreateBusinessEventActivity)
        mercadoPagoLinearLayout = findViewById(R.id.mercadoPago_linearLayout_CreateBusinessEventActivity)
        mercadoPagoCircleImageView =
            findViewById(R.id.mercadopago_circle_imageView_CreateBusinessEventActivity)
        mercadoPagoImageView = findViewById(R.id.mercadoPagoImage_imageview_FullEventFragment)
        connectMercadoPagoTextView = findViewById(R.id.connectMercadoPago_textView_CreateBusinessEventActivity)

        bankTransferLinearLayout = findViewById(R.id.bankTransfer_linearLayout_CreateBusinessEventActivity)
        bankTransferCircleImageView =
            findViewById(R.id.bankTransfer_circle_imageView_CreateBusinessEventActivity)
        bankTransferTextView = findViewById(R.id.bankTransfer_textview_CreateBusinessEventActivity)
        bankDetailsTextView = findViewById(R.id.bankDetails_textView_CreateBusinessEventActivity)
        addBankInfoButton = findViewById(R.id.addBankInfo_button_CreateBusinessEventActivity)

        supportPhoneEditText = findViewById(R.id.supportPhone_editText_CreateBusinessEventActivity)
        isSupportWhatsAppImageView = findViewById(R.id.isSupportWhatsApp_imageView_CreateBusinessEventActivity)

        capacityLinearLayout = findViewById(R.id.capacity_linearLayout_CreateBusinessEventActivity)
        minusMaxGuestsImageView =
            findViewById(R.id.minusMaxGuests_imageView_CreateBusinessEventActivity)
        maxGuestsEditText = findViewById(R.id.maxGuests_editText_CreateBusinessEventActivity)
        plusMaxGuestsImageView =
            findViewById(R.id.plusMaxGuests_imageView_CreateBusinessEventActivity)

        activityTagTextView = findViewById(R.id.activityTag_textView_CreateBusinessEventActivity)
        activityTagLinearLayout = findViewById(R.id.linearLayout_activityTag_CreateBusinessEventActivity)
        startDateLinearLayout = findViewById(R.id.startDateTime_linearLayout_CreateBusinessEventActivity)
        startDateTextView = findViewById(R.id.startDateAndTime_textView_CreateBusinessEventActivity)
        endDateLinearLayout = findViewById(R.id.endDateTime_linearLayout_CreateBusinessEventActivity)
        endDateTextView = findViewById(R.id.endDateAndTime_textView_CreateBusinessEventActivity)

        questionnaireLinearLayout = findViewById(R.id.questionnaire_linearLayout_CreateBusinessEventActivity)
        questionnaireTextView = findViewById(R.id.questionnaire_textView_CreateBusinessEventActivity)

        accessControlManualLinearLayout =
            findViewById(R.id.accessControlManual_linearLayout_CreateBusinessEventActivity)
        accessControlManualCircleImageView =
            findViewById(R.id.accessControlManual_circleImageView_CreateBusinessEventActivity)
        accessControlManualTextView =
            findViewById(R.id.accessControlManual_textView_CreateBusinessEventActivity)
        accessControlManualInfoTextView =
            findViewById(R.id.accessControlManualInfo_textView_CreateBusinessEventActivity)
        accessControlAutomaticLinearLayout =
            findViewById(R.id.accessControlAutomatic_linearLayout_CreateBusinessEventActivity)
        accessControlAutomaticCircleImageView =
            findViewById(R.id.accessControlAutomatic_circleImageView_CreateBusinessEventActivity)
        accessControlAutomaticTextView =
            findViewById(R.id.accessControlAutomatic_textView_CreateBusinessEventActivity)
        accessControlAutomaticInfoTextView =
            findViewById(R.id.accessControlAutomaticInfo_textView_CreateBusinessEventActivity)
        genderLinearLayout = findViewById(R.id.gender_linearLayout_CreateBusinessEventActivity)
        genderTextView = findViewById(R.id.gender_textView_CreateBusinessEventActivity)

        descriptionLinearLayout = findViewById(R.id.linearLayout_description_CreateBusinessEventActivity)
        descriptionTextView = findViewById(R.id.descriptionInput_textView_CreateBusinessEventActivity)
        setLocation()

        // Starts at 0 to match the empty surveyQuestions list. onActivityResult rewrites this text
        // with the real size.
        questionnaireTextView.text = getString(R.string.Questionnaire_questions) + ": 0"

        // Besides showing or hiding the connect link, this makes Mercado Pago the initial payment
        // method.
        checkIfMercadoPagoAvailable()
    }

    /**
     * Shows the connect link when no account is stored and hides it otherwise. It then always
     * reselects Mercado Pago, so a BankTransfer choice is replaced whenever a fetch result
     * arrives. selectPaymentMethodMercadoPago repeats the same visibility decision, so the outcome
     * matches.
     */
    private fun checkIfMercadoPagoAvailable() {
        if (mercadoPagoUser == null) {
            showConnectMercadoPagoButton()
        } else {
           hideConnectMercadoPagoButton()
        }
        selectPaymentMethodMercadoPago()
    }

    /**
     * Binds the location row and its label. setupListeners attaches the click handler later.
     */
    private fun setLocation() {
        locationLinearLayout = findViewById(R.id.linearLayout_location_CreateBusinessEventActivity)
        locationTextView = findViewById(R.id.location_textView_CreateBusinessEventActivity)
    }

    /**
     * Resolves the color resource and uses it as both colors passed to createDrawableWithBorder
     * for the tag label's background.
     */
    fun setActivityTagAppearance(colorResId: Int) {
        val color = ContextCompat.getColor(this, colorResId)
        activityTagTextView.background = createDrawableWithBorder(this, color, color, 1, 15)
    }

    /**
     * Chooses the tag background from the tag's category. A category not listed here keeps
     * whatever background the label already had. With no tag, the label shows the "no tag" string
     * on light gray.
     */
    private fun updateActivityTagAppearance() {
        if (activityTag != null) {
            when (activityTag!!.category) {
                Category.CULTURE_AND_ARTS -> {
                    setActivityTagAppearance(R.color.categoryYellow)
                }

                Category.MUSIC_NIGHTLIFE -> {
                    setActivityTagAppearance(R.color.categoryPink)
                }

                Category.OUTDOOR_AND_RECREATION -> {
                    setActivityTagAppearance(R.color.categoryGreen)
                }

                Category.SPORTS_AND_FITNESS -> {
                    setActivityTagAppearance(R.color.categoryBlue)
                }

                Category.CRAFTS -> {
                    setActivityTagAppearance(R.color.categoryOrange)
                }

                Category.SOCIAL_AND_FOOD -> {
                    setActivityTagAppearance(R.color.categoryLavender)
                }

                Category.CAREER_AND_EDUCATION -> {
                    setActivityTagAppearance(R.color.categoryTurquoise)
                }

                Category.VOLUNTEERING -> {
                    setActivityTagAppearance(R.color.categoryCoral)
                }

                else -> {}
            }

            activityTagTextView.text = getString(activityTag!!.resId) + "  "

        } else {
            activityTagTextView.text = getString(R.string.event_no_activity_tag_selected)
            setActivityTagAppearance(R.color.lightGray)
        }
    }

    /**
     * Opens the Mercado Pago authorization page in a Custom Tab, only when Firebase has a
     * signed-in user. With no user the tap does nothing.
     */
    private fun openMercadoPagoOAuth() {
        val firebaseAuth = FirebaseAuth.getInstance()
        val firebaseUser = firebaseAuth.currentUser

        if (firebaseUser != null) {
            val uid = firebaseUser.uid
            val urlString = "https://auth.mercadopago.com/authorization?" +
                "client_id=YOUR_MERCADOPAGO_CLIENT_ID&" +
                "response_type=code&" +
                "state=${uid}&" + // The user id is passed as the OAuth state
                "redirect_uri=https://oauth-callback.example/mercadoPagoOAuth"
            // The URL constructor throws MalformedURLException if the string is not a valid URL.
            // The result is then turned back into a string for Uri.parse.
            val url = URL(urlString) // Create URL object from the string

            // Create and launch a Custom Tabs Intent
            val customTabsIntent = CustomTabsIntent.Builder()
                .build()

            // Set before the tab opens. onCreate reads it to show the success dialog and preselect
            // Paid.
            isOpeningMercadoPagoOauthFromCreateEvent = true
            customTabsIntent.launchUrl(this, Uri.parse(url.toString()))
        }
    }

    /**
     * Wires every tap and text handler on the form, then the capacity controls. It depends on
     * setupViews having assigned the views.
     */
    private fun setupListeners() {
        val activity = this

        // Closes the form with a slide-down animation without calling setResult, so the caller
        // receives RESULT_CANCELED.
        cancelButton.setOnClickListener {
            activity.finish()
            activity.overridePendingTransition(R.anim.none, R.anim.slide_to_bottom)

        }

        priceFreeLinearLayout.setOnClickListener {
            selectPriceFree()
        }

        pricePaidLinearLayout.setOnClickListener {
            selectPricePaid()
        }

        mercadoPagoLinearLayout.setOnClickListener {
            selectPaymentMethodMercadoPago()
        }

        connectMercadoPagoTextView.setOnClickListener {
            openMercadoPagoOAuth()
        }

        bankTransferLinearLayout.setOnClickListener {
            selectPaymentMethodBankTransfer()
        }

        bankTransferTextView.setOnClickListener {
            selectPaymentMethodBankTransfer()
        }

        addBankInfoButton.setOnClickListener {
            openTransferDetailsActivity()
        }

        bankDetailsTextView.setOnClickListener {
            openTransferDetailsActivity()
        }

        // Flips the flag and swaps the icon between the checked and empty square to match.
        isSupportWhatsAppImageView.setOnClickListener {
            isSupportWhatsAppSelected = !isSupportWhatsAppSelected
            val imageResource = if (isSupportWhatsAppSelected) {
                R.drawable.checkboxes
            } else {
                R.drawable.square
            }
            isSupportWhatsAppImageView.setImageResource(imageResource)
        }

        // Keeps the price field digits-only. For example, typing "1.500" is rewritten to "1500".
        // The caret moves to the end after each rewrite, and an empty field is left alone.
        eventPriceEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (isEventPriceProgrammaticChange) return
                s?.let {
                    if (it.isNotEmpty()) {
                        val allowedCharacters = "0123456789"
                        val filteredText = it.filter { char -> char in allowedCharacters }

                        // Rewrites only when filtering removed something. This stops a rewrite
                        // loop once the text is already clean.
                        if (filteredText.toString() != it.toString()) {
                            isEventPriceProgrammaticChange = true
                            eventPriceEditText.setText(filteredText)
                            eventPriceEditText.setSelection(filteredText.length)
                            isEventPriceProgrammaticChange = false
                        }
                    }
                }
            }
        })

        // Keeps the support phone digits-only and at most 15 digits. For example, "12-34 56"
        // becomes "123456", and a 20-digit paste keeps its first 15 digits.
        supportPhoneEditText.addTextChangedListener(object : TextWatcher {
            private val allowedCharacters = "0123456789"
            private val maxDigitsPhoneNumber = 15 // Define the maximum number of characters

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (isSupportPhoneProgrammaticChange) return
                s?.let {
                    // Filter out disallowed characters
                    val filteredText = it.filter { char -> char in allowedCharacters }

                    // Limit the length to maxDigits
                    val trimmedText = if (filteredText.length > maxDigitsPhoneNumber) {
                        filteredText.subSequence(0, maxDigitsPhoneNumber).toString()
                    } else {
                        filteredText
                    }

                    // Only update if the filtered text is different from the current text
                    val currentText = it.toString()
                    // Comparing against the current text means clean input causes no setText and
                    // no extra watcher call.
                    if (trimmedText.toString() != currentText) {
                        isSupportPhoneProgrammaticChange = true
                        supportPhoneEditText.setText(trimmedText)
                        supportPhoneEditText.setSelection(trimmedText.length)
                        isSupportPhoneProgrammaticChange = false
                    }
                }
            }
        })

        // Sends the current tag in "activityTagBundle" under "activityTag". onActivityResult reads
        // the answer back with the same bundle and key names.
        activityTagLinearLayout.setOnClickListener {
            hideKeyboard(activity)
            val createEventActivityTagActivity =
                Intent(activity, CreateEventActivityTagActivity::class.java)
            val activityTagBundle = Bundle()
            activityTagBundle.putSerializable("activityTag", activityTag)
            createEventActivityTagActivity.putExtra("activityTagBundle", activityTagBundle)
            activity.startActivityForResult(createEventActivityTagActivity, RequestCodeCreateEventActivityTagActivity)
            activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.none)
        }

        // Sends the current question list. The result comes back under the same bundle and key
        // names and replaces the list whole.
        questionnaireLinearLayout.setOnClickListener {
            hideKeyboard(activity)
            val createEventSurveyActivity =
                Intent(activity, CreateEventSurveyActivity::class.java)
            val surveyQuestionsBundle = Bundle()
            surveyQuestionsBundle.putSerializable("surveyQuestions", surveyQuestions)
            createEventSurveyActivity.putExtra("surveyQuestionsBundle", surveyQuestionsBundle)
            activity.startActivityForResult(createEventSurveyActivity, RequestCodeCreateEventSurveyActivity)
            activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.none)
        }

        accessControlManualLinearLayout.setOnClickListener {
            selectAccessControlManual()
        }

        accessControlAutomaticLinearLayout.setOnClickListener {
            selectAccessControlAutomatic()
        }

        startDateLinearLayout.isEnabled = true
        // Opens a date picker, then a 24-hour time picker. The chosen moment becomes startDate,
        // and the end is reset to three hours later.
        startDateLinearLayout.setOnClickListener {
            hideKeyboard(activity)
            val calendar = Calendar.getInstance()
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DAY_OF_MONTH)

            val datePickerDialog = DatePickerDialog(
                activity, R.style.MyDatePickerDialogTheme,
                { view, selectedYear, selectedMonth, selectedDay ->
                    val timePickerDialog = TimePickerDialog(
                        activity, R.style.MyDatePickerDialogTheme,
                        { view, hourOfDay, minute ->
                            val selectedDateTime = Calendar.getInstance()
                            selectedDateTime.set(
                                selectedYear, selectedMonth, selectedDay, hourOfDay, minute
                            )

                            // Ensure the selected time is at least 15 minutes from now
                            val now = Calendar.getInstance().apply { add(Calendar.MINUTE, 15) }

                            if (selectedDateTime.before(now)) {
                                Toast.makeText(
                                    activity, getString(R.string.start_time_error_toast), Toast.LENGTH_SHORT
                                )
                                    .show()
                                selectedDateTime.time = now.time // Adjust to 15 minutes from now
                            }

                            startDate = selectedDateTime.time

                            val startDateTimeFormat =
                                SimpleDateFormat("MMM dd, yyyy H:mm", Locale.getDefault())
                            val startDateTimeString = startDateTimeFormat.format(startDate)
                            startDateTextView.text = startDateTimeString

                            // Reuses the adjusted calendar, so any end time chosen earlier is
                            // overwritten whenever the start changes.
                            selectedDateTime.add(
                                Calendar.HOUR_OF_DAY, 3
                            ) // Add 3 hrs by default.
                            endDate = selectedDateTime.time
                            val endDateTimeString = startDateTimeFormat.format(endDate)
                            endDateTextView.text = endDateTimeString
                        },
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        true
                    )
                    timePickerDialog.show()
                }, year, month, day
            )

            // Blocks days before today. Earlier times on today can still be picked, and the
            // 15-minute check above handles them.
            datePickerDialog.datePicker.minDate = calendar.timeInMillis
            datePickerDialog.show()
        }

        // Opens the picker at the start plus 15 minutes, or at now if no start exists. A chosen
        // end less than 15 minutes after the start is replaced by the start plus three hours.
        endDateLinearLayout.setOnClickListener {
            hideKeyboard(activity)
            val calendar = Calendar.getInstance()
            if (startDate != null) {
                calendar.time = startDate!!
                calendar.add(Calendar.MINUTE, 15) // Add 15 minutes to startDate
            }

            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DAY_OF_MONTH)

            val datePickerDialog = DatePickerDialog(
                activity, R.style.MyDatePickerDialogTheme,
                { view, selectedYear, selectedMonth, selectedDay ->
                    val timePickerDialog = TimePickerDialog(
                        activity, R.style.MyDatePickerDialogTheme,
                        { view, hourOfDay, minute ->
                            var selectedDateTime = Calendar.getInstance().apply {
                                set(selectedYear, selectedMonth, selectedDay, hourOfDay, minute)
                            }

                            // With no start date, startDateMillis is null and any end time is
                            // accepted as chosen.
                            val startDateMillis = startDate?.time
                            val selectedEndDateMillis = selectedDateTime.time.time

                            // The end date must be at least 15 minutes after the start date
                            if (startDateMillis != null && selectedEndDateMillis - startDateMillis < 15 * 60 * 1000) {
                                Toast.makeText(activity,
                                    getString(R.string.end_time_error_toast),
                                    Toast.LENGTH_SHORT).show()

                                // Fall back to the default: end date = start date + 3 hours
                                selectedDateTime = Calendar.getInstance()
                                // startDate is non-null here because this branch needs
                                // startDateMillis, which is taken from it.
                                selectedDateTime.time = startDate!!
                                selectedDateTime.add(Calendar.HOUR_OF_DAY, 3)

                                endDate = selectedDateTime.time
                                val endDateTimeFormat =
                                    SimpleDateFormat("MMM dd, yyyy H:mm", Locale.getDefault())
                                val endDateTimeString = endDateTimeFormat.format(endDate)
                                endDateTextView.text = endDateTimeString
                                // Leaves the time callback early so the chosen value below is not
                                // applied on top of the fallback.
                                return@TimePickerDialog
                            }

                            // Set the end date
                            endDate = selectedDateTime.time

                            val endDateTimeFormat =
                                SimpleDateFormat("MMM dd, yyyy H:mm", Locale.getDefault())
                            val endDateTimeString = endDateTimeFormat.format(endDate)

                            endDateTextView.text = endDateTimeString
                        },
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        true // 24 hour TimePicker
                    )

                    // Show TimePickerDialog
                    timePickerDialog.show()
                }, year, month, day
            )

            // The end date can't be earlier than 15 minutes after the start date (or now)
            datePickerDialog.datePicker.minDate = calendar.timeInMillis

            // Show DatePickerDialog
            datePickerDialog.show()
        }

        // Sends the current address and coordinates in "locationBundle". The result is read from a
        // different bundle key, "streetAddressBundle", in onActivityResult.
        locationLinearLayout.setOnClickListener {
            hideKeyboard(activity)
            val createEventWhereActivity =
                Intent(activity, CreateEventWhereActivity::class.java)
            val locationBundle = Bundle()
            locationBundle.putString("streetAddress", streetAddress)
            locationBundle.putSerializable("streetLatitude", streetLatitude)
            locationBundle.putSerializable("streetLongitude", streetLongitude)
            createEventWhereActivity.putExtra("locationBundle", locationBundle)
            activity.startActivityForResult(createEventWhereActivity, RequestCodeCreateEventWhereActivity)
            activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.none)
        }

        // Sends no current value. The gender screen's answer arrives under "eventGenderBundle".
        genderLinearLayout.setOnClickListener {
            hideKeyboard(activity)
            val createEventGenderActivity =
                Intent(activity, CreateEventGenderActivity::class.java)
            activity.startActivityForResult(createEventGenderActivity, RequestCodeCreateEventGenderActivity)
            activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.none)
        }

        // Sends the current description, which may be empty. The result key
        // "eventDescriptionBundle" differs from the "descriptionBundle" sent here.
        descriptionLinearLayout.setOnClickListener {
            hideKeyboard(activity)
            val createEventDescriptionActivity =
                Intent(activity, CreateEventDescriptionActivity::class.java)
            val descriptionBundle = Bundle()
            descriptionBundle.putSerializable("eventDescription", eventDescription)
            createEventDescriptionActivity.putExtra("descriptionBundle", descriptionBundle)
            activity.startActivityForResult(createEventDescriptionActivity, RequestCodeCreateEventDescriptionActivity)
            activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.none)
        }

        // Checks the fields in this order: name, start, address, price type, then the Paid-only
        // amount, payment method, bank details, Mercado Pago connection and phone. The first
        // failure shows its toast and stops. For example, a Paid event with BankTransfer chosen
        // and no bank details stops at the bank-details toast, even if the phone is empty.
        nextButton.setOnClickListener {
            hideKeyboard(activity)

            // Check if eventNameEditText is empty or consists only of whitespace characters
            if (eventNameEditText.text.isNullOrBlank()) {
                Toast.makeText(activity, getString(R.string.noEventNameError), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Check if startDate is null
            if (startDate == null) {
                Toast.makeText(activity, getString(R.string.noStartDateError), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Check if streetAddress is null
            if (streetAddress == null) {
                Toast.makeText(activity, getString(R.string.noAddressError), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Check if eventPriceType is null
            if (currentUser!!.accountType == AccountType.Business) {
                if (eventPriceType == null) {
                    Toast.makeText(activity,
                        getString(R.string.CreateEventBusiness_noEventPriceTypeError),
                        Toast.LENGTH_SHORT)
                        .show()
                    return@setOnClickListener
                }
            }

            // Check if eventPriceEditText is blank AND eventPriceType = Paid
            if (eventPriceType == EventPriceType.Paid && eventPriceEditText.text.trim().toString()
                .isBlank()
            ) {
                Toast.makeText(activity,
                    getString(R.string.CreateEventBusiness_noEventPriceError),
                    Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Check if eventPaymentMethod is null AND eventPriceType = Paid
            if (eventPriceType == EventPriceType.Paid && eventPaymentMethod == null) {
                Toast.makeText(activity,
                    getString(R.string.CreateEventBusiness_noEventPaymentMethodError),
                    Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Check if EventPaymentMethod = BankTransfer AND bankAccountDetails is null
            if (eventPriceType == EventPriceType.Paid && eventPaymentMethod == EventPaymentMethod.BankTransfer && bankAccountDetails == null) {
                Toast.makeText(activity,
                    getString(R.string.CreateEventBusiness_noEventBankAccountDetailsError),
                    Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Check if eventPaymentMethod == MercadoPago AND MercadoPago is not connected.
            if (eventPriceType == EventPriceType.Paid && eventPaymentMethod == EventPaymentMethod.MercadoPago && mercadoPagoUser == null) {
                Toast.makeText(activity,
                    getString(R.string.CreateEventBusiness_mercadoPagoNotConnectedError),
                    Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Check if the support phone number is empty.
            if (eventPriceType == EventPriceType.Paid && supportPhoneEditText.text.trim()
                .toString().isBlank()
            ) {
                Toast.makeText(activity,
                    getString(R.string.CreateEventBusiness_noEventSupportTelephoneError),
                    Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Every value travels in one "eventBundle". The preview's answer returns under
            // RequestCodeCreateBusinessEventPreviewActivity.
            val createBusinessEventPreviewActivity =
                Intent(activity, CreateBusinessEventPreviewActivity::class.java)
            val eventBundle = Bundle()
            eventBundle.putSerializable("eventName", eventNameEditText.text.toString())
            eventBundle.putSerializable("activityTag", activityTag)
            eventBundle.putSerializable("streetAddress", streetAddress)
            eventBundle.putSerializable("streetLatitude", streetLatitude)
            eventBundle.putSerializable("streetLongitude", streetLongitude)
            eventBundle.putSerializable("startDate", startDate)
            eventBundle.putSerializable("endDate", endDate)
            eventBundle.putSerializable("eventGenderType", eventGenderType)
            eventBundle.putSerializable("eventSurveyQuestions", surveyQuestions)
            eventBundle.putSerializable("eventPriceType", eventPriceType)
            // Payment keys are added only for Paid events. Values typed while Paid and then
            // switched to Free are left out.
            if (eventPriceType == EventPriceType.Paid) {
                eventBundle.putSerializable("eventPaymentMethod", eventPaymentMethod)
                eventBundle.putString(
                    "paymentAmount", eventPriceEditText.text.toString())
                eventBundle.putString(
                    "supportTelephoneNumber",
                    supportPhoneEditText.text.toString())
                eventBundle.putBoolean("isWhatsAppNumber", isSupportWhatsAppSelected)
                // Bank details are wrapped in BankTransferPaymentDetails only when present. They
                // are sent even if Mercado Pago is the selected method.
                if (bankAccountDetails != null) eventBundle.putSerializable("bankTransferPaymentDetails", BankTransferPaymentDetails(bankAccountDetails!!))
            }
            // An empty or non-numeric guest field is sent as 1000. For example, "" gives 1000 and
            // "250" gives 250.
            eventBundle.putInt(
                "maxGuests", maxGuestsEditText.text.toString().toIntOrNull() ?: 1000)
            eventBundle.putSerializable("accessControlType", accessControlType)
            eventBundle.putSerializable("description", eventDescription)
            eventBundle.putSerializable("cover", coverFromCEPreview)
            createBusinessEventPreviewActivity.putExtra("eventBundle", eventBundle)
            activity.startActivityForResult(createBusinessEventPreviewActivity, RequestCodeCreateBusinessEventPreviewActivity)
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.none)
        }

        setupMaxGuestListeners()
    }

    /**
     * Pressing back while an EditText has focus only hides the keyboard and clears focus, and the
     * event is consumed. The next back press reaches the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Check if the back button is pressed
        if (keyCode == KeyEvent.KEYCODE_BACK && currentFocus is EditText) {
            // Clear focus from the currently focused EditText
            hideKeyboard(this)
            currentFocus?.clearFocus() // Clears focus from the current EditText
            return true // Consume the event, so the activity doesn't close
        }

        // For all other keys, fall back to default behavior (including finishing the activity on back press)
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Wires the capacity stepper and the field so the guest count stays between 2 and 1000.
     */
    private fun setupMaxGuestListeners() {
        val activity = this

        minusMaxGuestsImageView.setOnClickListener {
            hideKeyboard(activity)
            val currentNum = maxGuestsEditText.text.toString().toIntOrNull()
            // Steps down only above 2, so 3 becomes 2 and 2 stays 2. Text that does not parse as a
            // number does nothing.
            if (currentNum != null && currentNum > 2) {
                val newNum = (currentNum - 1).toString()
                setEditTextValue(newNum)
            }
        }

        plusMaxGuestsImageView.setOnClickListener {
            hideKeyboard(activity)
            val currentNum = maxGuestsEditText.text.toString().toIntOrNull()
            // Steps up only below 1000, so 999 becomes 1000 and 1000 stays 1000.
            if (currentNum != null && currentNum < 1000) {
                val newNum = (currentNum + 1).toString()
                setEditTextValue(newNum)
            }
        }

        // Losing focus in any way, such as tapping another control, applies the same clamping as
        // pressing Enter or Done.
        maxGuestsEditText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                handleEditingEnded() // Trigger when focus is lost (EditText loses focus)
            }
        }

        // Handles a hardware Enter on key-down. Clearing focus also fires the focus listener, so
        // handleEditingEnded runs twice. The second run finds an already clamped value and changes
        // nothing.
        maxGuestsEditText.setOnKeyListener { v, keyCode, event ->
            Log.d(
                "KeyDebug",
                "setOnKeyListener, KeyCode: $keyCode, Action: ${event.action}"
            ) // Log key action
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) {
                hideKeyboard(activity)
                v.clearFocus()
                handleEditingEnded() // Trigger when "Enter" is pressed
                true
            } else {
                false
            }
        }

        maxGuestsEditText.setOnEditorActionListener { v, actionId, event ->
            Log.d(
                "KeyDebug", "setOnEditorActionListener actionId: $actionId, Action: $event"
            ) // Log actionId and event
            // Treats both the unspecified action and Done as the end of editing, and consumes
            // them. Other IME actions fall through to default handling.
            if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard(activity)
                v.clearFocus()
                handleEditingEnded() // Handle the ending of editing here
                true
            } else {
                false
            }
        }
    }

    /**
     * Clamps the finished entry to 2..1000 and restyles the stepper. For example, "" becomes "2",
     * "0" becomes "2", "1500" becomes "1000", and "50" stays. Text toIntOrNull cannot parse, such
     * as a number too large for Int, is left unchanged.
     */
    private fun handleEditingEnded() {
        // This function handles the logic once the user is done editing (either by pressing Enter or changing focus)
        val currentNum = maxGuestsEditText.text.toString()
        if (currentNum.isEmpty()) {
            setEditTextValue("2") // Default to 2 if the field is left empty
        } else {
            val numberValue = currentNum.toIntOrNull()
            if (numberValue != null) {
                updateButtonStates(numberValue) // Update button states based on the entered value
                when {
                    numberValue <= 2 -> {
                        setEditTextValue("2")
                        disableMaxGuestsMinusButton()
                        enableMaxGuestsPlusButton()
                    }

                    numberValue in 3..999 -> {
                        enableMaxGuestsMinusButton()
                        enableMaxGuestsPlusButton()
                    }

                    numberValue >= 1000 -> {
                        setEditTextValue("1000")
                        enableMaxGuestsMinusButton()
                        disableMaxGuestsPlusButton()
                    }
                }
            }
        }
    }

    /**
     * Writes the value and restyles the stepper from the text actually stored in the field. The
     * flag around setText is raised only for the length of that call.
     */
    private fun setEditTextValue(value: String) {
        isProgrammaticChange = true
        maxGuestsEditText.setText(value)
        isProgrammaticChange = false
        val numberValue = maxGuestsEditText.text.toString().toIntOrNull()
        if (numberValue != null) {
            updateButtonStates(numberValue)
        }
    }

    /**
     * Styles only. The minus looks disabled at 2 or below and the plus at 1000 or above. The click
     * handlers enforce the limits on their own.
     */
    private fun updateButtonStates(currentNum: Int) {
        if (currentNum > 2) {
            enableMaxGuestsMinusButton()
        } else {
            disableMaxGuestsMinusButton()
        }
        if (currentNum < 1000) {
            enableMaxGuestsPlusButton()
        } else {
            disableMaxGuestsPlusButton()
        }
    }

    /**
     * These four helpers only swap backgrounds. Click listeners stay attached whatever the look.
     */
    private fun enableMaxGuestsPlusButton() {
        val backgroundResource = R.drawable.rounded_white
        plusMaxGuestsImageView.setBackgroundResource(backgroundResource)
    }

    private fun disableMaxGuestsPlusButton() {
        val backgroundResource = R.drawable.rounded_placeholder_gray
        plusMaxGuestsImageView.setBackgroundResource(backgroundResource)
    }


    private fun enableMaxGuestsMinusButton() {
        val backgroundResource = R.drawable.rounded_white
        minusMaxGuestsImageView.setBackgroundResource(backgroundResource)
    }

    private fun disableMaxGuestsMinusButton() {
        val backgroundResource = R.drawable.rounded_placeholder_gray
        minusMaxGuestsImageView.setBackgroundResource(backgroundResource)
    }

    /**
     * Sends any existing bank details so they can be edited. The answer is read in
     * onActivityResult under "transferDetailsBundle".
     */
    private fun openTransferDetailsActivity() {
        hideKeyboard(this)

        val transferDetailsActivity = Intent(this, TransferDetailsActivity::class.java)
        val bankAccountDetailsBundle = Bundle()
        bankAccountDetailsBundle.putSerializable("bankAccountDetails", bankAccountDetails)
        transferDetailsActivity.putExtra("bankAccountDetailsBundle", bankAccountDetailsBundle)
        this.startActivityForResult(transferDetailsActivity, RequestCodeTransferDetailsActivity)
        this.overridePendingTransition(R.anim.slide_from_bottom, R.anim.none)
    }

    /**
     * Hides the paid section but keeps its typed values. Next leaves them out because the payment
     * keys are added only for Paid.
     */
    private fun selectPriceFree() {
        hideKeyboard(this)

        eventPriceType = EventPriceType.Free

        val circleSelected = getDrawable(R.drawable.circle_selected)
        val circleNotSelected = getDrawable(R.drawable.circle_notselected)

        freeCircleImageView.setImageDrawable(circleSelected)
        paidCircleImageView.setImageDrawable(circleNotSelected)

        paidLinearLayout.visibility = View.GONE

        // Update the access control texts for the selected price type
        updateAccessControlTexts()
    }

    /**
     * Shows the paid section. It is also called from onCreate after a Mercado Pago authorization.
     */
    private fun selectPricePaid() {
        hideKeyboard(this)

        eventPriceType = EventPriceType.Paid

        val circleSelected = getDrawable(R.drawable.circle_selected)
        val circleNotSelected = getDrawable(R.drawable.circle_notselected)

        freeCircleImageView.setImageDrawable(circleNotSelected)
        paidCircleImageView.setImageDrawable(circleSelected)

        paidLinearLayout.visibility = View.VISIBLE

        // Update the access control texts for the selected price type
        updateAccessControlTexts()
    }

    /**
     * Selects Mercado Pago, hides the bank-detail views, and shows the connect link only while no
     * account is stored.
     */
    private fun selectPaymentMethodMercadoPago() {
        hideKeyboard(this)

        eventPaymentMethod = EventPaymentMethod.MercadoPago

        val circleSelected = getDrawable(R.drawable.circle_selected)
        val circleNotSelected = getDrawable(R.drawable.circle_notselected)

        bankTransferCircleImageView.setImageDrawable(circleNotSelected)
        mercadoPagoCircleImageView.setImageDrawable(circleSelected)

        bankDetailsTextView.visibility = View.GONE
        addBankInfoButton.visibility = View.GONE

        if (mercadoPagoUser == null) {
            showConnectMercadoPagoButton()
        } else {
            hideConnectMercadoPagoButton()
        }
    }

    private fun showConnectMercadoPagoButton() {
        connectMercadoPagoTextView.visibility = View.VISIBLE
    }

    private fun hideConnectMercadoPagoButton() {
        connectMercadoPagoTextView.visibility = View.GONE
    }

    /**
     * Selects bank transfer and shows the bank-detail views. It always hides the connect link,
     * even when no Mercado Pago account is stored.
     */
    private fun selectPaymentMethodBankTransfer() {
        hideKeyboard(this)

        eventPaymentMethod = EventPaymentMethod.BankTransfer

        val circleSelected = getDrawable(R.drawable.circle_selected)
        val circleNotSelected = getDrawable(R.drawable.circle_notselected)

        mercadoPagoCircleImageView.setImageDrawable(circleNotSelected)
        bankTransferCircleImageView.setImageDrawable(circleSelected)

        bankDetailsTextView.visibility = View.VISIBLE
        addBankInfoButton.visibility = View.VISIBLE
        hideConnectMercadoPagoButton()

    }

    /**
     * Switches the four access-control texts between their Free and Paid wording. With a null
     * price type the texts are left as they are.
     */
    private fun updateAccessControlTexts() {
        if (eventPriceType == EventPriceType.Free) {
            val accessControlAutomaticTextViewContent =
                getString(R.string.accessControl_automatic_free)
            val accessControlAutomaticInfoTextViewContent =
                getString(R.string.accessControl_automatic_info_free)
            accessControlAutomaticTextView.text = accessControlAutomaticTextViewContent
            accessControlAutomaticInfoTextView.text = accessControlAutomaticInfoTextViewContent

            val accessControlManualTextViewContent = getString(R.string.accessControl_manual_free)
            val accessControlManualInfoTextViewContent =
                getString(R.string.accessControl_manual_info_free)
            accessControlManualTextView.text = accessControlManualTextViewContent
            accessControlManualInfoTextView.text = accessControlManualInfoTextViewContent
        } else if (eventPriceType == EventPriceType.Paid) {
            val accessControlAutomaticTextViewContent =
                getString(R.string.accessControl_automatic_paid)
            val accessControlAutomaticInfoTextViewContent =
                getString(R.string.accessControl_automatic_info_paid)
            accessControlAutomaticTextView.text = accessControlAutomaticTextViewContent
            accessControlAutomaticInfoTextView.text = accessControlAutomaticInfoTextViewContent

            val accessControlManualTextViewContent = getString(R.string.accessControl_manual_paid)
            val accessControlManualInfoTextViewContent =
                getString(R.string.accessControl_manual_info_paid)
            accessControlManualTextView.text = accessControlManualTextViewContent
            accessControlManualInfoTextView.text = accessControlManualInfoTextViewContent
        }
    }

    /**
     * Changes only the type and the two selection circles. The texts come from
     * updateAccessControlTexts.
     */
    private fun selectAccessControlManual() {
        hideKeyboard(this)

        accessControlType = AccessControlType.Manual

        val circleSelected = getDrawable(R.drawable.circle_selected)
        val circleNotSelected = getDrawable(R.drawable.circle_notselected)

        accessControlManualCircleImageView.setImageDrawable(circleSelected)
        accessControlAutomaticCircleImageView.setImageDrawable(circleNotSelected)
    }

    private fun selectAccessControlAutomatic() {
        hideKeyboard(this)

        accessControlType = AccessControlType.Automatic

        val circleSelected = getDrawable(R.drawable.circle_selected)
        val circleNotSelected = getDrawable(R.drawable.circle_notselected)

        accessControlAutomaticCircleImageView.setImageDrawable(circleSelected)
        accessControlManualCircleImageView.setImageDrawable(circleNotSelected)
    }

    fun hideKeyboardFrom(context: Context, view: View) {
        val imm: InputMethodManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Sets the default times from a single calendar. For example, at 10:00 the start is 10:15 and
     * the end is 13:15, because the three hours are added to the already advanced calendar.
     */
    private fun initializeStartEndDate() {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.MINUTE, 15) // Add 15 to now by default.
        startDate = calendar.time

        val startDateTimeFormat = SimpleDateFormat("MMM dd, yyyy H:mm", Locale.getDefault())
        val startDateTimeString = startDateTimeFormat.format(startDate)
        startDateTextView.text = startDateTimeString

        calendar.add(Calendar.HOUR_OF_DAY, 3) // Add 3 hrs by default.
        endDate = calendar.time
        val endDateTimeString = startDateTimeFormat.format(endDate)
        endDateTextView.text = endDateTimeString
    }

    /**
     * Handles only RESULT_OK answers that carry data and picks the branch by request code.
     * Cancelled sub-screens leave every field unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        hideKeyboard(this)

        if (resultCode == RESULT_OK) {
            if (requestCode == RequestCodeTransferDetailsActivity && data != null) {
                val transferDetailsBundle = data.getBundleExtra("transferDetailsBundle")
                // Stores the returned details, then shows them as six lines: name, formatted RUT,
                // bank, account type, number and email.
                bankAccountDetails = transferDetailsBundle?.getSerializable("bankAccountDetails") as BankAccountDetails

                val bankAccountDetailsText =
                    bankAccountDetails!!.accountName + "\n" +
                    formatRut(bankAccountDetails!!.accountRut) + "\n" +
                    bankTypeToString(bankAccountDetails!!.accountBank) + "\n" +
                    bankAccountTypeToString(bankAccountDetails!!.bankAccountType) + "\n" +
                    bankAccountDetails!!.accountNumber + "\n" +
                    bankAccountDetails!!.accountEmail

                bankDetailsTextView.text = bankAccountDetailsText
                bankDetailsTextView.setTextColor(ContextCompat.getColor(this, R.color.white))

                // After details exist, the add button's label changes to the edit string.
                addBankInfoButton.text = this.getString(R.string.edit)
            }

            if (requestCode == RequestCodeCreateEventActivityTagActivity && data != null) {
                val activityTagBundle = data.getBundleExtra("activityTagBundle")
                // The nullable cast lets the tag screen return no tag, which resets the label to
                // the "no tag" look.
                activityTag = activityTagBundle?.getSerializable("activityTag") as Interest?

                updateActivityTagAppearance()
            }

            if (requestCode == RequestCodeCreateEventSurveyActivity && data != null) {
                val surveyQuestionsBundle = data.getBundleExtra("surveyQuestionsBundle")
                surveyQuestions = surveyQuestionsBundle?.getSerializable("surveyQuestions") as ArrayList<Question>
                // The label shows the returned list's size, for example ": 3" for three questions.
                questionnaireTextView.text = getString(R.string.Questionnaire_questions) + ": " + surveyQuestions.size
            }
            
            if (requestCode == RequestCodeCreateEventGenderActivity && data != null) {
                val genderTypeBundle = data.getBundleExtra("eventGenderBundle")
                eventGenderType = genderTypeBundle?.getSerializable("eventGender") as GenderType?

                when (eventGenderType) {
                    GenderType.Woman -> {
                        genderTextView.text = getString(R.string.gender_women)
                    }
                    
                    GenderType.Man -> {
                        genderTextView.text = getString(R.string.gender_men)
                    }
                    
                    GenderType.Nonbinary -> {
                        genderTextView.text = getString(R.string.gender_nonbinary)
                    }
                    
                    else -> {
                        genderTextView.text = getString(R.string.gender_all)
                    }
                }
            }

            if (requestCode == RequestCodeCreateEventWhereActivity && data != null) {
                val locationBundle = data.getBundleExtra("streetAddressBundle")

                // All three location values are replaced together. A missing bundle sets each to
                // null, which blocks Next at the address check.
                streetLatitude = locationBundle?.getSerializable("streetLatitude") as Double?
                streetLongitude = locationBundle?.getSerializable("streetLongitude") as Double?
                streetAddress = locationBundle?.getSerializable("streetAddress") as String?

                locationTextView.text = streetAddress
                locationTextView.setTextColor(Color.WHITE)
            }

            if (requestCode == RequestCodeCreateEventDescriptionActivity && data != null) {
                val eventDescriptionBundle = data.getBundleExtra("eventDescriptionBundle")

                eventDescription = eventDescriptionBundle?.getSerializable("eventDescription") as String

                // An empty description shows the "none" text in light gray, and any other text is
                // shown in white.
                if (eventDescription.isEmpty()) {
                    descriptionTextView.text = getString(R.string.description_none)
                    descriptionTextView.setTextColor(Color.LTGRAY)
                } else {
                    descriptionTextView.text = eventDescription
                    descriptionTextView.setTextColor(Color.WHITE)
                }
            }

            // If the preview reports the event finished, this screen returns RESULT_OK to its
            // caller and closes. Otherwise it keeps the cover the preview sent back, to send again
            // on the next Next.
            if (requestCode == RequestCodeCreateBusinessEventPreviewActivity && data != null) {
                val eventFinishedBundle = data.getBundleExtra("coverBundle")
                val isEventFinished = eventFinishedBundle?.getSerializable("isEventFinished") as Boolean

                if (isEventFinished) {
                    val finishCreateEvent = Intent()
                    setResult(RESULT_OK, finishCreateEvent)
                    finish()
                    overridePendingTransition(R.anim.none, R.anim.slide_to_bottom)
                } else {
                    coverFromCEPreview = eventFinishedBundle?.getSerializable("coverFromCEPreview") as Cover?
                }
            }
        }
    }
}

/**
 * A top-level constant, so it can be used without an instance of this activity. It follows the
 * same naming as the RequestCode constants compared in onActivityResult.
 */
const val RequestCodeCreateBusinessEventActivity = 60
