/*
 * Collects the details of a new event on one form and in several child screens, checks them, and
 * passes them to a preview screen as a single bundle. onCreate binds the views, wires the
 * listeners and presets the start to 15 minutes from now with the end 3 hours later. Each child
 * screen (staff, activity tag, questionnaire, location, gender, description, bank details,
 * preview) is opened with startActivityForResult, and onActivityResult copies its result into this
 * activity's fields and labels. A ticket-management switch swaps the external-link field for the
 * ticketing sections: price, capacity, access control, questionnaire and staff. Mercado Pago
 * connection state lives in the shared mercadoPagoUser, which is refreshed from a Firebase
 * callable function after an OAuth browser round trip. That round trip is coordinated through the
 * shared flags isOpeningMercadoPagoOauthFromCreateEvent and isOpeningFromCallbackOauth.
 */
package app.lorronex.bethere.activities.createevent

import android.annotation.SuppressLint
import android.app.Activity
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
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat

import app.lorronex.bethere.R
import app.lorronex.bethere.activities.createevent.business.CreateBusinessEventPreviewActivity
import app.lorronex.bethere.activities.createevent.business.CreateEventSurveyActivity
import app.lorronex.bethere.activities.createevent.business.RequestCodeCreateBusinessEventPreviewActivity
import app.lorronex.bethere.activities.createevent.business.RequestCodeCreateEventSurveyActivity
import app.lorronex.bethere.activities.createevent.business.RequestCodeTransferDetailsActivity
import app.lorronex.bethere.activities.createevent.business.TransferDetailsActivity
import app.lorronex.bethere.activities.onboarding.Category
import app.lorronex.bethere.activities.onboarding.GenderType
import app.lorronex.bethere.activities.onboarding.Interest
import app.lorronex.bethere.activities.onboarding.category
import app.lorronex.bethere.currentUser
import app.lorronex.bethere.fragments.fullevent.formatRut
import app.lorronex.bethere.isOpeningFromCallbackOauth
import app.lorronex.bethere.isOpeningMercadoPagoOauthFromCreateEvent
import app.lorronex.bethere.mercadoPagoUser
import app.lorronex.bethere.model.AccessControlType
import app.lorronex.bethere.model.BankAccountDetails
import app.lorronex.bethere.model.BankTransferPaymentDetails
import app.lorronex.bethere.model.Cover
import app.lorronex.bethere.model.EventPaymentMethod
import app.lorronex.bethere.model.EventPriceType
import app.lorronex.bethere.model.EventPrivacyType
import app.lorronex.bethere.model.MercadoPagoUser
import app.lorronex.bethere.model.Question
import app.lorronex.bethere.model.User
import app.lorronex.bethere.model.bankAccountTypeToString
import app.lorronex.bethere.model.bankTypeToString
import app.lorronex.bethere.utils.hideKeyboard
import app.lorronex.bethere.utils.isValidUrl

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase

import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Calendar.getInstance
import java.util.Date
import java.util.Locale
import java.util.regex.PatternSyntaxException

/**
 * The public vars hold the user's current choices; the view fields are lateinit and are valid only
 * after setupViews has run in onCreate.
 */
class CreateEventActivity : AppCompatActivity() {

    private lateinit var cancelButton: Button
    private lateinit var nextButton: Button

    private lateinit var eventNameEditText: EditText
    /**
     * Starts as Public and changes only through selectPrivacyPrivate and selectPrivacyPublic; it
     * is sent to the preview as is.
     */
    var eventPrivacyType = EventPrivacyType.Public

    private lateinit var activityTagTextView: TextView
    /**
     * Stays null until the tag screen returns one; updateActivityTagAppearance shows the "no tag"
     * label in light gray while it is null.
     */
    var activityTag : Interest? = null
    private lateinit var activityTagLinearLayout: LinearLayout

    private lateinit var descriptionLinearLayout: LinearLayout
    private lateinit var descriptionTextView: TextView

    private lateinit var priceLinearLayout: LinearLayout
    private lateinit var priceFreeLinearLayout: LinearLayout
    private lateinit var freeCircleImageView: ImageView
    private lateinit var pricePaidLinearLayout: LinearLayout
    private lateinit var paidLinearLayout: LinearLayout
    private lateinit var paidCircleImageView: ImageView
    private lateinit var eventPriceEditText: EditText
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
    private lateinit var isSupportWhatsAppLinearLayout: LinearLayout
    /**
     * Flipped by each tap on the WhatsApp row; it is sent as isWhatsAppNumber only when the event
     * is paid.
     */
    var isSupportWhatsAppSelected = false

    private lateinit var capacityLinearLayout: LinearLayout
    private lateinit var minusMaxGuestsImageView: ImageView
    private lateinit var maxGuestsEditText: EditText
    private lateinit var plusMaxGuestsImageView: ImageView
    private lateinit var staffLinearLayout: LinearLayout
    private lateinit var numberStaffTextView: TextView
    private lateinit var numberStaff2TextView: TextView

    private lateinit var questionnaireLinearLayout: LinearLayout
    private lateinit var questionnaireTextView: TextView

    private lateinit var accessControlLinearLayout: LinearLayout
    private lateinit var accessControlManualLinearLayout: LinearLayout
    private lateinit var accessControlManualCircleImageView: ImageView
    private lateinit var accessControlManualTextView: TextView
    private lateinit var accessControlManualInfoTextView: TextView

    private lateinit var accessControlAutomaticLinearLayout: LinearLayout
    private lateinit var accessControlAutomaticCircleImageView: ImageView
    private lateinit var accessControlAutomaticTextView: TextView
    private lateinit var accessControlAutomaticInfoTextView: TextView

    private lateinit var eventPrivacyPrivateLinearLayout: LinearLayout
    private lateinit var eventPrivacyPrivateCircleImageView: ImageView
    private lateinit var eventPrivacyPrivateTextView: TextView
    private lateinit var eventPrivacyPublicLinearLayout: LinearLayout
    private lateinit var eventPrivacyPublicCircleImageView: ImageView
    private lateinit var eventPrivacyPublicTextView: TextView

    private lateinit var needsTicketManagementTitleTextView: TextView
    private lateinit var needsTicketManagementInfoTextView: TextView
    private lateinit var needsTicketManagementSwitch: Switch
    private lateinit var externalLinkEditText: EditText
    private lateinit var externalLinkLinearLayout: LinearLayout

    private lateinit var startDateLinearLayout: LinearLayout
    private lateinit var startDateTextView: TextView
    private lateinit var endDateLinearLayout: LinearLayout
    private lateinit var endDateTextView: TextView
    /**
     * Both dates are given non-null values in onCreate by initializeStartEndDate, and the date
     * pickers only ever replace them with other dates.
     */
    var startDate: Date? = null
    var endDate: Date? = null

    private lateinit var locationLinearLayout: LinearLayout
    private lateinit var locationTextView: TextView
    lateinit var locationBottomSheetDialog: BottomSheetDialog

    /**
     * The survey screen's result replaces this list whole; its size is shown in
     * questionnaireTextView.
     */
    var surveyQuestions = ArrayList<Question>()
    var eventDescription = ""

    /**
     * The staff screen's result replaces this list whole, and the current list is handed back to
     * that screen the next time it opens.
     */
    var staffUsers = ArrayList<User>()

    private lateinit var genderLinearLayout: LinearLayout
    private lateinit var genderTextView: TextView
    var eventGenderType : GenderType? = null

    /**
     * Starts as Automatic; the access-control rows change it.
     */
    var accessControlType = AccessControlType.Automatic

    /**
     * The latitude, longitude and address are set together from the location screen's result. A
     * null streetAddress blocks Next.
     */
    var streetLatitude: Double? = null
    var streetLongitude: Double? = null
    var streetAddress: String? = null

    /**
     * Assigned at the start of fetchMercadoPagoAccountDetails, the only place that uses it.
     */
    private lateinit var functions: FirebaseFunctions

    /**
     * Stays null until a method is picked. setupViews calls checkIfMercadoPagoAvailable, which
     * selects Mercado Pago, so the method is already MercadoPago when onCreate finishes.
     */
    private var eventPaymentMethod: EventPaymentMethod? = null
    /**
     * Stays null until Free or Paid is tapped; while ticket management is on, Next rejects a null
     * value.
     */
    var eventPriceType: EventPriceType? = null

    /**
     * Set while the price watcher rewrites the field, so the afterTextChanged call caused by its
     * own setText returns early.
     */
    private var isEventPriceProgrammaticChange = false
    /**
     * Raised only while setEditTextValue rewrites the guest count.
     */
    private var isProgrammaticChange = false

    /**
     * Holds the cover returned by the preview screen when the user comes back without finishing,
     * so the next Next sends the same cover again.
     */
    private var coverFromCEPreview : Cover? = null

    /**
     * Set from the transfer-details screen's result. Next requires it when the event is paid by
     * bank transfer.
     */
    private var bankAccountDetails: BankAccountDetails? = null

    /**
     * Works like isEventPriceProgrammaticChange, but for the support-phone watcher.
     */
    private var isSupportPhoneProgrammaticChange = false

    /**
     * Runs on every resume, including the return from the OAuth browser tab, so the connection
     * state can be refreshed there.
     */
    override fun onResume() {
        super.onResume()

        checkIfCallbackOauth()
    }

    /**
     * Fetches the account details only when the shared callback flag is set and a user is signed
     * in; otherwise it does nothing.
     */
    private fun checkIfCallbackOauth() {
        val user = currentUser
        if (isOpeningFromCallbackOauth && user != null) {
            fetchMercadoPagoAccountDetails(user.uid)
        }
    }

    /**
     * Calls the getMercadoPagoAccountDetails callable with the user id and maps the returned
     * status onto the shared mercadoPagoUser. Only "connected" builds a user; "not_connected",
     * "token_invalid" and any other status set it to null. Each branch then calls
     * checkIfMercadoPagoAvailable to refresh the connect link and reselect Mercado Pago.
     */
    private fun fetchMercadoPagoAccountDetails(userId: String) {
        functions = Firebase.functions

        functions.getHttpsCallable("getMercadoPagoAccountDetails")
            .call(hashMapOf("userId" to userId))
            .addOnSuccessListener { result ->
                val resultData = result.data as? Map<String, Any> ?: return@addOnSuccessListener
                val status = resultData["status"] as? String

                when (status) {
                    "not_connected" -> {
                        mercadoPagoUser = null
                        checkIfMercadoPagoAvailable()
                    }
                    "connected" -> {
                        // Missing fields get placeholder text, so a "connected" status always
                        // produces a non-null user; for example, a missing lastName makes the full
                        // name end in the placeholder.
                        val email = resultData["email"] as? String ?: "No email"
                        val name = resultData["firstName"] as? String ?: "No first name"
                        val surname = resultData["lastName"] as? String ?: "No last name"
                        mercadoPagoUser = MercadoPagoUser("$name $surname", email)
                        checkIfMercadoPagoAvailable()
                    }
                    "token_invalid" -> {
                        mercadoPagoUser = null
                        checkIfMercadoPagoAvailable()
                    }

                    else -> {
                        mercadoPagoUser = null
                        checkIfMercadoPagoAvailable()
                    }
                }
            }
            .addOnFailureListener { e ->
                println("Error: ${e.localizedMessage}")
            }
        // The flag is cleared right after the call is issued, before its result arrives, so later
        // resumes do not fetch again even if this call fails.
        isOpeningFromCallbackOauth = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setupViews must come before setupListeners and initializeStartEndDate, because both use
        // the lateinit views it assigns.
        setContentView(R.layout.activity_create_event)

        intent.getBundleExtra("currentUserBundle")

        setupViews()
        setupListeners()

        initializeStartEndDate()

        // This flag is set just before the browser tab opens for Mercado Pago. If this activity is
        // created from the OAuth callback while it is set, the success dialog is shown once and
        // the event is switched to paid. The flag is always cleared so it is not acted on again.
        if (isOpeningMercadoPagoOauthFromCreateEvent && isOpeningFromCallbackOauth) {
            showAccountConnectedSuccessDialog()
            selectPricePaid()
        }
        isOpeningMercadoPagoOauthFromCreateEvent = false
    }

    /**
     * Shows a non-cancelable confirmation built from a layout and closes it automatically after
     * 2500 ms.
     */
    fun showAccountConnectedSuccessDialog() {
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.dialog_mercadopago_account_connected_success, null)

        val dialogBuilder = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)

        val alertDialog = dialogBuilder.create()

        // A transparent window background lets only the inflated layout's own shape show.
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        alertDialog.show()

        // The delayed task runs on the main looper; the isShowing check skips dismissing a dialog
        // that is already gone.
        Handler(Looper.getMainLooper()).postDelayed({
            if (alertDialog.isShowing) {
                alertDialog.dismiss()
            }
        }, 2500)
    }

    /**
     * Binds every view field. Nothing may touch a lateinit view before this runs. It also attaches
     * the ticket-management switch listener, sets the questionnaire count to 0 and preselects the
     * payment method.
     */
    private fun setupViews() {
        cancelButton = findViewById(R.id.cancel_button_CreateEventActivity)
        nextButton = findViewById(R.id.next_button_CreateEventActivity)
        eventNameEditText = findViewById(R.id.eventName_editText_CreateEventActivity)

        priceLinearLayout = findViewById(R.id.price_linearLayout_CreateEventActivity)
        priceFreeLinearLayout = findViewById(R.id.priceFree_linearLayout_CreateEventActivity)
        freeCircleImageView = findViewById(R.id.free_circle_imageView_CreateEventActivity)
        pricePaidLinearLayout = findViewById(R.id.pricePaid_linearLayout_CreateEventActivity)
        paidLinearLayout = findViewById(R.id.paid_linearLayout_CreateEventActivity)
        paidCircleImageView = findViewById(R.id.paid_circle_imageView_CreateEventActivity)
        eventPriceEditText = findViewById(R.id.eventPrice_editText_CreateEventActivity)
        paymentMethodLinearLayout = findViewById(R.id.paymentMethod_linearLayout_CreateEventActivity)

        mercadoPagoLinearLayout = findViewById(R.id.mercadoPago_linearLayout_CreateEventActivity)
        mercadoPagoCircleImageView = findViewById(R.id.mercadopago_circle_imageView_CreateEventActivity)
        mercadoPagoImageView = findViewById(R.id.mercadoPagoImage_imageview_FullEventFragment)
        connectMercadoPagoTextView = findViewById(R.id.connectMercadoPago_textView_CreateEventActivity)

        bankTransferLinearLayout = findViewById(R.id.bankTransfer_linearLayout_CreateEventActivity)
        bankTransferCircleImageView = findViewById(R.id.bankTransfer_circle_imageView_CreateEventActivity)
        bankTransferTextView = findViewById(R.id.bankTransfer_textview_CreateEventActivity)
        bankDetailsTextView = findViewById(R.id.bankDetails_textView_CreateEventActivity)
        addBankInfoButton = findViewById(R.id.addBankInfo_button_CreateEventActivity)

        supportPhoneEditText = findViewById(R.id.supportPhone_editText_CreateEventActivity)
        isSupportWhatsAppImageView = findViewById(R.id.isSupportWhatsApp_imageView_CreateEventActivity)
        isSupportWhatsAppLinearLayout = findViewById(R.id.isSupportWhatsApp_linearLayout_CreateEventActivity)

        capacityLinearLayout = findViewById(R.id.capacity_linearLayout_CreateEventActivity)
        minusMaxGuestsImageView = findViewById(R.id.minusMaxGuests_imageView_CreateEventActivity)
        maxGuestsEditText = findViewById(R.id.maxGuests_editText_CreateEventActivity)
        plusMaxGuestsImageView = findViewById(R.id.plusMaxGuests_imageView_CreateEventActivity)
        staffLinearLayout = findViewById(R.id.staff_linearLayout_CreateEventActivity)
        numberStaffTextView = findViewById(R.id.numberStaff_textView_CreateEventActivity)
        numberStaff2TextView = findViewById(R.id.numberStaff2_textView_CreateEventActivity)

        activityTagTextView = findViewById(R.id.activityTag_textView_CreateEventActivity)
        activityTagLinearLayout = findViewById(R.id.linearLayout_activityTag_CreateEventActivity)

        startDateLinearLayout = findViewById(R.id.startDateTime_linearLayout_CreateEventActivity)
        startDateTextView = findViewById(R.id.startDateAndTime_textView_CreateEventActivity)
        endDateLinearLayout = findViewById(R.id.endDateTime_linearLayout_CreateEventActivity)
        endDateTextView = findViewById(R.id.endDateAndTime_textView_CreateEventActivity)

        questionnaireLinearLayout = findViewById(R.id.questionnaire_linearLayout_CreateEventActivity)
        questionnaireTextView = findViewById(R.id.questionnaire_textView_CreateEventActivity)

        accessControlLinearLayout = findViewById(R.id.accessControl_linearLayout_CreateEventActivity)
        accessControlManualLinearLayout =
            findViewById(R.id.accessControlManual_linearLayout_CreateEventActivity)
        accessControlManualCircleImageView =
            findViewById(R.id.accessControlManual_circleImageView_CreateEventActivity)
        accessControlManualTextView = findViewById(R.id.accessControlManual_textView_CreateEventActivity)
        accessControlManualInfoTextView =
            findViewById(R.id.accessControlManualInfo_textView_CreateEventActivity)

        accessControlAutomaticLinearLayout =
            findViewById(R.id.accessControlAutomatic_linearLayout_CreateEventActivity)
        accessControlAutomaticCircleImageView =
            findViewById(R.id.accessControlAutomatic_circleImageView_CreateEventActivity)
        accessControlAutomaticTextView =
            findViewById(R.id.accessControlAutomatic_textView_CreateEventActivity)
        accessControlAutomaticInfoTextView =
            findViewById(R.id.accessControlAutomaticInfo_textView_CreateEventActivity)

        eventPrivacyPrivateLinearLayout =
            findViewById(R.id.privacyPrivate_linearLayout_CreateEventActivity)
        eventPrivacyPrivateCircleImageView =
            findViewById(R.id.privacyPrivate_circleImageView_CreateEventActivity)
        eventPrivacyPrivateTextView = findViewById(R.id.privacyPrivate_textView_CreateEventActivity)
        eventPrivacyPublicLinearLayout =
            findViewById(R.id.privacyPublic_linearLayout_CreateEventActivity)
        eventPrivacyPublicCircleImageView =
            findViewById(R.id.privacyPublic_circleImageView_CreateEventActivity)
        eventPrivacyPublicTextView = findViewById(R.id.privacyPublic_textView_CreateEventActivity)

        needsTicketManagementTitleTextView =
            findViewById(R.id.needsTicketManagement_titleTextView_CreateEventActivity)
        needsTicketManagementInfoTextView =
            findViewById(R.id.needsTicketManagement_infoTextView_CreateEventActivity)
        needsTicketManagementSwitch =
            findViewById(R.id.needsTicketManagement_switch_CreateEventActivity)
        // The listener fires only when the switch changes, so the sections shown at first depend
        // on the layout file rather than on changeLayout.
        needsTicketManagementSwitch.setOnCheckedChangeListener { _, isChecked ->
            updateNeedsTicketManagementTexts(isChecked)
            changeLayout(isChecked)
        }

        externalLinkEditText = findViewById(R.id.externalLink_editText_CreateEventActivity)
        externalLinkLinearLayout = findViewById(R.id.externalLink_linearLayout_CreateEventActivity)

        genderLinearLayout = findViewById(R.id.gender_linearLayout_CreateEventActivity)
        genderTextView = findViewById(R.id.gender_textView_CreateEventActivity)

        descriptionLinearLayout = findViewById(R.id.linearLayout_description_CreateEventActivity)
        descriptionTextView = findViewById(R.id.descriptionInput_textView_CreateEventActivity)

        setLocation()

        val questionnaireText = getString(R.string.Questionnaire_questions) + ": 0"
        questionnaireTextView.text = questionnaireText

        // Because this calls selectPaymentMethodMercadoPago, Mercado Pago is the selected payment
        // method from the start.
        checkIfMercadoPagoAvailable()
    }

    /**
     * On shows the ticketing sections and hides the external link; off does the reverse. Next uses
     * the same switch to decide what to check and what to send.
     */
    private fun changeLayout(turnOn : Boolean) {
        if (turnOn) {
            externalLinkLinearLayout.visibility = View.GONE
            accessControlLinearLayout.visibility = View.VISIBLE
            priceLinearLayout.visibility = View.VISIBLE
            capacityLinearLayout.visibility = View.VISIBLE
            questionnaireLinearLayout.visibility = View.VISIBLE
            staffLinearLayout.visibility = View.VISIBLE
        } else {
            externalLinkLinearLayout.visibility = View.VISIBLE
            accessControlLinearLayout.visibility = View.GONE
            priceLinearLayout.visibility = View.GONE
            capacityLinearLayout.visibility = View.GONE
            questionnaireLinearLayout.visibility = View.GONE
            staffLinearLayout.visibility = View.GONE
        }
    }

    /**
     * Swaps the switch's title and explanation between the on and off string resources.
     */
    private fun updateNeedsTicketManagementTexts(isOn: Boolean) {
        if (isOn) {
            val yesOptionTitle = getString(R.string.needsTicketManagement_on_title)
            val yesOptionInfo = getString(R.string.needsTicketManagement_on_info)
            needsTicketManagementTitleTextView.text = yesOptionTitle
            needsTicketManagementInfoTextView.text = yesOptionInfo
        } else {
            val noOptionTitle = getString(R.string.needsTicketManagement_off_title)
            val noOptionInfo = getString(R.string.needsTicketManagement_off_info)
            needsTicketManagementTitleTextView.text = noOptionTitle
            needsTicketManagementInfoTextView.text = noOptionInfo
        }
    }

    /**
     * Shows the connect link when no account is connected and hides it otherwise. It then always
     * selects Mercado Pago, so a refresh after OAuth switches the method back to Mercado Pago even
     * if bank transfer had been chosen.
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
     * Only binds the location row and its label; their click handling is set in setupListeners.
     */
    private fun setLocation() {
        locationLinearLayout = findViewById(R.id.linearLayout_location_CreateEventActivity)
        locationTextView = findViewById(R.id.location_textView_CreateEventActivity)
    }

    @Suppress("DEPRECATION")
    fun setActivityTagAppearance(colorResId: Int) {
        val color = this.resources.getColor(colorResId, this.theme)
        activityTagTextView.background =
            createDrawableWithBorder(this, color, color, 1, 15)
    }

    @SuppressLint("SetTextI18n")
    private fun updateActivityTagAppearance() {
        activityTag?.let {
            when (it.category) {
                Category.CULTURE_AND_ARTS -> setActivityTagAppearance(R.color.categoryYellow)
                Category.MUSIC_NIGHTLIFE -> setActivityTagAppearance(R.color.categoryPink)
                Category.OUTDOOR_AND_RECREATION -> setActivityTagAppearance(R.color.categoryGreen)
                Category.SPORTS_AND_FITNESS -> setActivityTagAppearance(R.color.categoryBlue)
                Category.CRAFTS -> setActivityTagAppearance(R.color.categoryOrange)
                Category.SOCIAL_AND_FOOD -> setActivityTagAppearance(R.color.categoryLavender)
                Category.CAREER_AND_EDUCATION -> setActivityTagAppearance(R.color.categoryTurquoise)
                Category.VOLUNTEERING -> setActivityTagAppearance(R.color.categoryCoral)
            }
            activityTagTextView.text = getString(it.resId) + "  "
        } ?: run {
            activityTagTextView.text = getString(R.string.event_no_activity_tag_selected)
            setActivityTagAppearance(R.color.lightGray)
        }
    }

    /**
     * Opens the Mercado Pago authorization page in a Custom Tab. It does nothing when no Firebase
     * user is signed in.
     */
    private fun openMercadoPagoOAuth() {
        val currentUser = FirebaseAuth.getInstance().currentUser
        if (currentUser != null) {
            val userId = currentUser.uid
            val clientId = "YOUR_MERCADOPAGO_CLIENT_ID"
            val redirectUri = "https://oauth-callback.example/mercadoPagoOAuth"

            // The user's uid goes in the OAuth state parameter, which the provider returns to the
            // redirect URI along with the code.
            val urlString = "https://auth.mercadopago.com/authorization?client_id=$clientId&response_type=code&state=$userId&redirect_uri=$redirectUri"
            val url = URL(urlString)

            val builder = CustomTabsIntent.Builder()
            val customTabsIntent = builder.build()

            // Set before the tab opens, so that onCreate can tell that a callback-started instance
            // came from this screen.
            isOpeningMercadoPagoOauthFromCreateEvent = true
            customTabsIntent.launchUrl(this, Uri.parse(url.toString()))
        }
    }

    private fun setupListeners() {

        // Closes the form without a result, using a slide-down exit animation.
        cancelButton.setOnClickListener {
            finish()
            overridePendingTransition(R.anim.none, R.anim.slide_to_bottom)
        }

        priceFreeLinearLayout.setOnClickListener { selectPriceFree() }
        pricePaidLinearLayout.setOnClickListener { selectPricePaid() }

        mercadoPagoLinearLayout.setOnClickListener { selectPaymentMethodMercadoPago() }
        connectMercadoPagoTextView.setOnClickListener { openMercadoPagoOAuth() }

        bankTransferLinearLayout.setOnClickListener { selectPaymentMethodBankTransfer() }
        bankTransferTextView.setOnClickListener { selectPaymentMethodBankTransfer() }
        addBankInfoButton.setOnClickListener { openTransferDetailsActivity() }
        bankDetailsTextView.setOnClickListener { openTransferDetailsActivity() }

        // Each tap inverts the WhatsApp flag and swaps the icon between a checked box and an empty
        // square.
        isSupportWhatsAppLinearLayout.setOnClickListener {
            isSupportWhatsAppSelected = !isSupportWhatsAppSelected
            val checkIcon = if (isSupportWhatsAppSelected) R.drawable.checkboxes else R.drawable.square
            isSupportWhatsAppImageView.setImageResource(checkIcon)
        }

        // Keeps only ASCII digits in the price. For example, "12.5" becomes "125" with the cursor
        // at the end. The rewrite is guarded by the flag because setText calls afterTextChanged
        // again.
        eventPriceEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (isEventPriceProgrammaticChange) return

                s?.let {
                    val onlyDigits = it.filter { char -> char in "0123456789" }
                    if (onlyDigits.toString() != it.toString()) {
                        isEventPriceProgrammaticChange = true
                        eventPriceEditText.setText(onlyDigits)
                        eventPriceEditText.setSelection(onlyDigits.length)
                        isEventPriceProgrammaticChange = false
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Keeps only digits and cuts them to 15. For example, "+1 (555)" becomes "1555", and 17
        // typed digits keep the first 15. The guard flag stops the rewrite from re-entering the
        // watcher.
        supportPhoneEditText.addTextChangedListener(object : TextWatcher {
            private val allowedCharacters = "0123456789"
            private val maxDigitsPhoneNumber = 15

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (isSupportPhoneProgrammaticChange) return

                s?.let {
                    val onlyAllowedChars = it.filter { char -> char in allowedCharacters }
                    val modifiedText = if (onlyAllowedChars.length > maxDigitsPhoneNumber) {
                        onlyAllowedChars.subSequence(0, maxDigitsPhoneNumber).toString()
                    } else {
                        onlyAllowedChars
                    }

                    if (modifiedText.toString() != it.toString()) {
                        isSupportPhoneProgrammaticChange = true

                        supportPhoneEditText.setText(modifiedText)
                        supportPhoneEditText.setSelection(modifiedText.length)

                        isSupportPhoneProgrammaticChange = false
                    }
                }
            }
        })
        // Opens the staff screen with the current staffUsers list; its result comes back under
        // RequestCodeCreateEventStaffActivity.
        staffLinearLayout.setOnClickListener {
            hideKeyboard(this)

            val intent = Intent(this, CreateEventStaffActivity::class.java)
            val bundle = Bundle()

            bundle.putSerializable("staffUsers", staffUsers)

            intent.putExtra("staffBundle", bundle)
            startActivityForResult(intent, RequestCodeCreateEventStaffActivity)
        }

        // Opens the tag screen with the current tag, which may be null, so it can show the
        // existing choice.
        activityTagLinearLayout.setOnClickListener {
            hideKeyboard(this)

            val intent = Intent(this, CreateEventActivityTagActivity::class.java)
            val bundle = Bundle()

            bundle.putSerializable("activityTag", activityTag)

            intent.putExtra("activityTagBundle", bundle)
            startActivityForResult(intent, RequestCodeCreateEventActivityTagActivity)
        }

        // Opens the survey screen with the current questions; onActivityResult replaces the list
        // with the returned one.
        questionnaireLinearLayout.setOnClickListener {
            hideKeyboard(this)

            val intent = Intent(this, CreateEventSurveyActivity::class.java)
            val bundle = Bundle()

            bundle.putSerializable("surveyQuestions", surveyQuestions)

            intent.putExtra("surveyQuestionsBundle", bundle)
            startActivityForResult(intent, RequestCodeCreateEventSurveyActivity)
        }

        accessControlManualLinearLayout.setOnClickListener { selectAccessControlManual() }
        accessControlAutomaticLinearLayout.setOnClickListener { selectAccessControlAutomatic() }

        eventPrivacyPrivateLinearLayout.setOnClickListener { selectPrivacyPrivate() }
        eventPrivacyPublicLinearLayout.setOnClickListener { selectPrivacyPublic() }

        startDateLinearLayout.isEnabled = true
        // Picking a start takes two dialogs: the date dialog stores the day in the local vars and
        // then opens the time dialog, whose listener builds the final start.
        startDateLinearLayout.setOnClickListener {
            hideKeyboard(this)

            val calendar = getInstance()

            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DATE)

            // Date picked in the date dialog, used once the time is chosen
            var selectedYear = year
            var selectedMonth = month
            var selectedDay = day

            // A start earlier than now plus 15 minutes is raised to that minimum and a toast is
            // shown. The end is then always reset to start plus 3 hours, which drops any end
            // chosen before. For example, at 10:00, picking today at 10:05 gives a start of 10:15
            // and an end of 13:15.
            val timePickerPopupListener =
                TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                    val selectedStartDate = getInstance()
                    selectedStartDate.set(selectedYear, selectedMonth, selectedDay, hourOfDay, minute)

                    val minStartDate = getInstance()
                    minStartDate.add(Calendar.MINUTE, 15)
                    if (selectedStartDate.before(minStartDate)) {
                        Toast.makeText(
                            this,
                            getString(R.string.start_time_error_toast),
                            Toast.LENGTH_SHORT
                        ).show()
                        selectedStartDate.time = minStartDate.time
                    }

                    startDate = selectedStartDate.time

                    val simpleDateFormat = SimpleDateFormat("MMM dd, yyyy H:mm", Locale.getDefault())
                    val formattedDate = simpleDateFormat.format(startDate)

                    startDateTextView.text = formattedDate

                    selectedStartDate.add(Calendar.HOUR_OF_DAY, 3)
                    endDate = selectedStartDate.time

                    val formattedEndDate = simpleDateFormat.format(endDate)

                    endDateTextView.text = formattedEndDate
                }

            val startDateDatePicker = DatePickerDialog(
                this,
                R.style.MyDatePickerDialogTheme,
                { _, pickedYear, pickedMonth, pickedDay ->
                    selectedYear = pickedYear
                    selectedMonth = pickedMonth
                    selectedDay = pickedDay
                    // The time dialog opens at the current hour and minute, in 24-hour mode.
                    TimePickerDialog(
                        this,
                        R.style.MyDatePickerDialogTheme,
                        timePickerPopupListener,
                        calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true
                    ).show()
                }, year, month, day
            )

            // Blocks dates before today. Earlier times on today can still be picked, which is why
            // the time listener clamps the start.
            startDateDatePicker.datePicker.minDate = calendar.timeInMillis

            startDateDatePicker.show()
        }

        endDateLinearLayout.setOnClickListener {
            hideKeyboard(this)

            // The date and time dialogs open at start plus 15 minutes when a start exists, and at
            // now otherwise.
            val calendar = getInstance()

            if (startDate != null) {
                calendar.time = startDate
                calendar.add(Calendar.MINUTE, 15)
            }

            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DATE)

            // Date picked in the date dialog, used once the time is chosen
            var selectedYear = year
            var selectedMonth = month
            var selectedDay = day

            val timePickerPopupListener =
                TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                    val selectedEndDate = getInstance()
                    selectedEndDate.set(selectedYear, selectedMonth, selectedDay, hourOfDay, minute)

                    // An end less than 15 minutes after the start, including any end before it, is
                    // replaced by start plus 3 hours. For example, with a start of 20:00, picking
                    // 20:10 gives an end of 23:00.
                    if (startDate != null && selectedEndDate.time.time - startDate!!.time < (15 * 60 * 1000)) {
                        Toast.makeText(
                            this,
                            getString(R.string.end_time_error_toast),
                            Toast.LENGTH_SHORT
                        ).show()
                        selectedEndDate.time = startDate
                        selectedEndDate.add(Calendar.HOUR_OF_DAY, 3)
                        endDate = selectedEndDate.time

                        val simpleDateFormat =
                            SimpleDateFormat("MMM dd, yyyy H:mm", Locale.getDefault())
                        val formattedDate = simpleDateFormat.format(endDate)

                        endDateTextView.text = formattedDate
                    } else {
                        endDate = selectedEndDate.time

                        val simpleDateFormat =
                            SimpleDateFormat("MMM dd, yyyy H:mm", Locale.getDefault())
                        val formattedDate = simpleDateFormat.format(endDate)

                        endDateTextView.text = formattedDate
                    }
                }

            val endDateDatePicker = DatePickerDialog(
                this,
                R.style.MyDatePickerDialogTheme,
                { _, pickedYear, pickedMonth, pickedDay ->
                    selectedYear = pickedYear
                    selectedMonth = pickedMonth
                    selectedDay = pickedDay
                    TimePickerDialog(
                        this,
                        R.style.MyDatePickerDialogTheme,
                        timePickerPopupListener,
                        calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true
                    ).show()
                }, year, month, day
            )

            // Days before the date of start plus 15 minutes cannot be picked.
            endDateDatePicker.datePicker.minDate = calendar.timeInMillis

            endDateDatePicker.show()
        }

        // Sends the current address and coordinates, which may be null, so the location screen can
        // start from them.
        locationLinearLayout.setOnClickListener {
            hideKeyboard(this)

            val intent = Intent(this, CreateEventWhereActivity::class.java)
            val bundle = Bundle()
            bundle.putString("streetAddress", streetAddress)
            bundle.putSerializable("streetLatitude", streetLatitude)
            bundle.putSerializable("streetLongitude", streetLongitude)

            intent.putExtra("locationBundle", bundle)
            startActivityForResult(intent, RequestCodeCreateEventWhereActivity)
        }

        // The gender screen gets no current value; its result is read under the
        // "eventGenderBundle" key.
        genderLinearLayout.setOnClickListener {
            hideKeyboard(this)

            val intentType = Intent(this, CreateEventGenderActivity::class.java)
            startActivityForResult(intentType, RequestCodeCreateEventGenderActivity)
        }

        // Sends the current description text so it can be edited rather than retyped.
        descriptionLinearLayout.setOnClickListener {
            hideKeyboard(this)

            val intent = Intent(this, CreateEventDescriptionActivity::class.java)
            val bundle = Bundle()
            bundle.putSerializable("eventDescription", eventDescription)

            intent.putExtra("descriptionBundle", bundle)
            startActivityForResult(intent, RequestCodeCreateEventDescriptionActivity)
        }

        // Checks the form in a fixed order and stops at the first failure with a toast. The order
        // is: name, external link (only when the switch is off), price type, then for paid events
        // the price, method, bank details or Mercado Pago connection, and support phone, then the
        // start date and address.
        nextButton.setOnClickListener {
            hideKeyboard(this)

            if (eventNameEditText.text.isBlank()) {
                Toast.makeText(this, getString(R.string.noEventNameError), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (!checkExternalLink()) return@setOnClickListener

            if (needsTicketManagementSwitch.isChecked && eventPriceType == null) {
                Toast.makeText(this, getString(R.string.CreateEventBusiness_noEventPriceTypeError), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (needsTicketManagementSwitch.isChecked && eventPriceType == EventPriceType.Paid) {
                if (eventPriceEditText.text.toString().isBlank()) {
                    Toast.makeText(this, getString(R.string.CreateEventBusiness_noEventPriceError), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                if (eventPaymentMethod == null) {
                    Toast.makeText(this, getString(R.string.CreateEventBusiness_noEventPaymentMethodError), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                if (eventPaymentMethod == EventPaymentMethod.BankTransfer && bankAccountDetails == null) {
                    Toast.makeText(this, getString(R.string.CreateEventBusiness_noEventBankAccountDetailsError), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                if (eventPaymentMethod == EventPaymentMethod.MercadoPago && mercadoPagoUser == null) {
                    Toast.makeText(this, getString(R.string.CreateEventBusiness_mercadoPagoNotConnectedError), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                if (supportPhoneEditText.text.toString().isBlank()) {
                    Toast.makeText(this, getString(R.string.CreateEventBusiness_noEventSupportTelephoneError), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
            }

            if (startDate == null) {
                Toast.makeText(this, getString(R.string.noStartDateError), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (streetAddress == null) {
                Toast.makeText(this, getString(R.string.noAddressError), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val intent = Intent(this, CreateBusinessEventPreviewActivity::class.java)

            // Which keys are sent depends on the choices. The external link is sent only when
            // ticket management is off. Capacity, access control, survey, price type and staff are
            // sent only when it is on. The payment keys are sent only for paid events.
            val eventBundle = Bundle().apply {

                putSerializable("eventName", eventNameEditText.text.toString())
                putSerializable("eventPrivacyType", eventPrivacyType)
                putSerializable("needsTicketManagement", needsTicketManagementSwitch.isChecked)

                if (!needsTicketManagementSwitch.isChecked) {
                    putSerializable("externalLink", externalLinkEditText.text.toString().trim())
                } else {
                    // An empty or non-numeric guest count falls back to 1000; for example, ""
                    // sends 1000.
                    putInt("maxGuests", maxGuestsEditText.text.toString().toIntOrNull() ?: 1000)
                    putSerializable("accessControlType", accessControlType)
                    putSerializable("eventSurveyQuestions", surveyQuestions)
                    putSerializable("eventPriceType", eventPriceType)
                    putSerializable("staffUsers", staffUsers)

                    if (eventPriceType == EventPriceType.Paid) {
                        putSerializable("eventPaymentMethod", eventPaymentMethod)
                        putString("paymentAmount", eventPriceEditText.text.toString())
                        putString("supportTelephoneNumber", supportPhoneEditText.text.toString())
                        putBoolean("isWhatsAppNumber", isSupportWhatsAppSelected)
                        // Bank details are added whenever they exist, even when the chosen method
                        // is Mercado Pago.
                        if (bankAccountDetails != null) {
                            val bankTransferPaymentDetails = BankTransferPaymentDetails(bankAccountDetails!!)
                            putSerializable("bankTransferPaymentDetails", bankTransferPaymentDetails)
                        }
                    }
                }

                putSerializable("startDate", startDate)
                putSerializable("endDate", endDate)

                putSerializable("streetAddress", streetAddress)
                putSerializable("streetLatitude", streetLatitude)
                putSerializable("streetLongitude", streetLongitude)

                putSerializable("activityTag", activityTag)
                putSerializable("eventGenderType", eventGenderType)

                putSerializable("description", eventDescription)
                // Sends the cover kept from an earlier preview visit, or null on the first visit.
                putSerializable("cover", coverFromCEPreview)
            }

            intent.putExtra("eventBundle", eventBundle)
            startActivityForResult(intent, RequestCodeCreateBusinessEventPreviewActivity)
        }

        setupMaxGuestListeners()

    }

    private fun checkExternalLink(): Boolean {
        if (!needsTicketManagementSwitch.isChecked) {
            val link = externalLinkEditText.text.toString().trim()
            if (link.isEmpty() || !isValidUrl(link)) {
                Toast.makeText(this, getString(R.string.CreateEvent_invalidExternalLinkError), Toast.LENGTH_SHORT).show()
                return false
            }
            try {
                val urlPattern = Regex("http[s]?://.+\\..{2,}")
                if (urlPattern.findAll(link).none()) {
                    Toast.makeText(this, getString(R.string.CreateEvent_invalidExternalLinkError), Toast.LENGTH_SHORT).show()
                    return false
                }
            } catch (e: PatternSyntaxException) {
                println("Regex error: ${e.message}")
                return false
            }
        }
        return true
    }


    /**
     * While an EditText has focus, Back only hides the keyboard and clears the focus, and the
     * event is consumed. The next Back press reaches the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentFocus is EditText) {
                hideKeyboard(this)
                currentFocus?.clearFocus()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Keeps the guest count within 2 to 1000 through the minus and plus buttons and the
     * end-of-editing checks.
     */
    private fun setupMaxGuestListeners() {

        // Decreases the count by one only above 2. Empty or non-numeric text makes the tap do
        // nothing.
        minusMaxGuestsImageView.setOnClickListener {
            hideKeyboard(this)
            val maxGuestsNum = maxGuestsEditText.text.toString().toIntOrNull()
            maxGuestsNum?.let {
                if (it > 2) {
                    val newValue = it - 1
                    setEditTextValue(newValue.toString())
                }
            }
        }

        // Increases the count by one only below 1000; 999 becomes 1000 and then plus stops
        // changing it.
        plusMaxGuestsImageView.setOnClickListener {
            hideKeyboard(this)
            val maxGuestsNum = maxGuestsEditText.text.toString().toIntOrNull()
            maxGuestsNum?.let {
                if (it < 1000) {
                    val newValue = it + 1
                    setEditTextValue(newValue.toString())
                }
            }
        }

        // Losing focus counts as the end of editing, so the value is clamped when the user moves
        // to another field.
        maxGuestsEditText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                handleEditingEnded()
            }
        }

        // Enter is handled only on ACTION_DOWN, so the key-up event does not run the clamp a
        // second time. clearFocus can also fire the focus listener, and running handleEditingEnded
        // twice gives the same result.
        maxGuestsEditText.setOnKeyListener { view, keyCode, event ->
            Log.d("KeyDebug", "setOnKeyListener, KeyCode: $keyCode, Action: ${event?.action}")
            if (keyCode == KeyEvent.KEYCODE_ENTER && event?.action == KeyEvent.ACTION_DOWN) {
                hideKeyboard(this)
                view.clearFocus()
                handleEditingEnded()
                true
            } else {
                false
            }
        }

        maxGuestsEditText.setOnEditorActionListener { view, actionId, event ->
            Log.d("KeyDebug", "setOnEditorActionListener actionId: $actionId, Action: $event")
            // UNSPECIFIED is accepted along with DONE, because an Enter press can arrive with that
            // action id.
            if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard(this)
                view.clearFocus()
                handleEditingEnded()
                true
            } else {
                false
            }
        }
    }

    /**
     * Clamps the typed count. Empty or at most 2 becomes "2", and 1000 or more becomes "1000"; for
     * example, 0 becomes 2 and 1500 becomes 1000. Text that toIntOrNull cannot parse, such as a
     * number too large for an Int, is left as it is.
     */
    private fun handleEditingEnded() {
        val stringNum = maxGuestsEditText.text.toString()
        if (stringNum.isEmpty()) {
            setEditTextValue("2")
        } else {
            val maxGuestsNum = stringNum.toIntOrNull()
            maxGuestsNum?.let {
                updateButtonStates(it)
                if (it <= 2) {
                    setEditTextValue("2")
                    disableMaxGuestsMinusButton()
                    enableMaxGuestsPlusButton()
                } else if (it in 3..999) {
                    enableMaxGuestsMinusButton()
                    enableMaxGuestsPlusButton()
                } else if (it >= 1000) {
                    setEditTextValue("1000")
                    enableMaxGuestsMinusButton()
                    disableMaxGuestsPlusButton()
                }
            }
        }
    }

    /**
     * Writes the value with the flag raised, then updates the button looks from the number that is
     * now in the field.
     */
    private fun setEditTextValue(value: String) {
        isProgrammaticChange = true
        maxGuestsEditText.setText(value)
        isProgrammaticChange = false
        maxGuestsEditText.text.toString().toIntOrNull()?.let { updateButtonStates(it) }
    }

    /**
     * The minus button looks active above 2 and the plus button below 1000. Only the backgrounds
     * change; the click listeners stay attached and check the limits themselves.
     */
    private fun updateButtonStates(currentNum: Int) {
        if (currentNum > 2) enableMaxGuestsMinusButton() else disableMaxGuestsMinusButton()
        if (currentNum < 1000) enableMaxGuestsPlusButton() else disableMaxGuestsPlusButton()
    }

    private fun enableMaxGuestsPlusButton() =
        plusMaxGuestsImageView.setBackgroundResource(R.drawable.rounded_white)

    private fun disableMaxGuestsPlusButton() =
        plusMaxGuestsImageView.setBackgroundResource(R.drawable.rounded_placeholder_gray)

    private fun enableMaxGuestsMinusButton() =
        minusMaxGuestsImageView.setBackgroundResource(R.drawable.rounded_white)

    private fun disableMaxGuestsMinusButton() =
        minusMaxGuestsImageView.setBackgroundResource(R.drawable.rounded_placeholder_gray)

    /**
     * Opens the bank-details screen with the current details, which are null the first time; the
     * result arrives under RequestCodeTransferDetailsActivity.
     */
    private fun openTransferDetailsActivity() {
        hideKeyboard(this)
        val intent = Intent(this, TransferDetailsActivity::class.java)
        val bundle = Bundle()
        bundle.putSerializable("bankAccountDetails", bankAccountDetails)
        intent.putExtra("bankAccountDetailsBundle", bundle)
        startActivityForResult(intent, RequestCodeTransferDetailsActivity)
    }

    /**
     * Marks the event free, swaps the radio circles, hides the paid section and switches the
     * access-control texts to their free versions.
     */
    private fun selectPriceFree() {
        hideKeyboard(this)

        eventPriceType = EventPriceType.Free

        val yesImg = getDrawable(R.drawable.circle_selected)
        val noImg = getDrawable(R.drawable.circle_notselected)

        freeCircleImageView.setImageDrawable(yesImg)
        paidCircleImageView.setImageDrawable(noImg)

        paidLinearLayout.visibility = View.GONE
        updateAccessControlTexts()
    }

    /**
     * Marks the event paid, shows the paid section and switches the access-control texts. onCreate
     * also calls this after a successful Mercado Pago callback.
     */
    private fun selectPricePaid() {
        hideKeyboard(this)

        eventPriceType = EventPriceType.Paid

        val yesImg = getDrawable(R.drawable.circle_selected)
        val noImg = getDrawable(R.drawable.circle_notselected)

        freeCircleImageView.setImageDrawable(noImg)
        paidCircleImageView.setImageDrawable(yesImg)

        paidLinearLayout.visibility = View.VISIBLE
        updateAccessControlTexts()
    }

    /**
     * Selects Mercado Pago, hides the bank-details text and button, and shows the connect link
     * only while no account is connected.
     */
    private fun selectPaymentMethodMercadoPago() {
        hideKeyboard(this)

        eventPaymentMethod = EventPaymentMethod.MercadoPago

        val yesImg = getDrawable(R.drawable.circle_selected)
        val noImg = getDrawable(R.drawable.circle_notselected)

        bankTransferCircleImageView.setImageDrawable(noImg)
        mercadoPagoCircleImageView.setImageDrawable(yesImg)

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
     * Selects bank transfer, shows the bank-details text and button, and always hides the Mercado
     * Pago connect link.
     */
    private fun selectPaymentMethodBankTransfer() {
        hideKeyboard(this)

        eventPaymentMethod = EventPaymentMethod.BankTransfer

        val yesImg = getDrawable(R.drawable.circle_selected)
        val noImg = getDrawable(R.drawable.circle_notselected)

        mercadoPagoCircleImageView.setImageDrawable(noImg)
        bankTransferCircleImageView.setImageDrawable(yesImg)

        bankDetailsTextView.visibility = View.VISIBLE
        addBankInfoButton.visibility = View.VISIBLE
        hideConnectMercadoPagoButton()
    }

    /**
     * Sets the titles and info texts of both access-control rows for the current price type. While
     * the type is null, the texts are left unchanged.
     */
    private fun updateAccessControlTexts() {
        if (eventPriceType == EventPriceType.Free) {
            val automaticTitle = getString(R.string.accessControl_automatic_free)
            val automaticInfo = getString(R.string.accessControl_automatic_info_free)
            accessControlAutomaticTextView.text = automaticTitle
            accessControlAutomaticInfoTextView.text = automaticInfo

            val manualTitle = getString(R.string.accessControl_manual_free)
            val manualInfo = getString(R.string.accessControl_manual_info_free)
            accessControlManualTextView.text = manualTitle
            accessControlManualInfoTextView.text = manualInfo
        } else if (eventPriceType == EventPriceType.Paid) {
            val automaticTitle = getString(R.string.accessControl_automatic_paid)
            val automaticInfo = getString(R.string.accessControl_automatic_info_paid)
            accessControlAutomaticTextView.text = automaticTitle
            accessControlAutomaticInfoTextView.text = automaticInfo

            val manualTitle = getString(R.string.accessControl_manual_paid)
            val manualInfo = getString(R.string.accessControl_manual_info_paid)
            accessControlManualTextView.text = manualTitle
            accessControlManualInfoTextView.text = manualInfo
        }
    }

    /**
     * Only the stored type and the two circle icons change; the texts come from
     * updateAccessControlTexts.
     */
    private fun selectAccessControlManual() {
        hideKeyboard(this)

        accessControlType = AccessControlType.Manual

        val yesImg = getDrawable(R.drawable.circle_selected)
        val noImg = getDrawable(R.drawable.circle_notselected)

        accessControlManualCircleImageView.setImageDrawable(yesImg)
        accessControlAutomaticCircleImageView.setImageDrawable(noImg)
    }

    private fun selectAccessControlAutomatic() {
        hideKeyboard(this)

        accessControlType = AccessControlType.Automatic

        val yesImg = getDrawable(R.drawable.circle_selected)
        val noImg = getDrawable(R.drawable.circle_notselected)

        accessControlAutomaticCircleImageView.setImageDrawable(yesImg)
        accessControlManualCircleImageView.setImageDrawable(noImg)
    }

    /**
     * Sets the privacy type to Private and marks its circle; the public circle is cleared.
     */
    private fun selectPrivacyPrivate() {
        hideKeyboard(this)

        eventPrivacyType = EventPrivacyType.Private

        val yesImg = getDrawable(R.drawable.circle_selected)
        val noImg = getDrawable(R.drawable.circle_notselected)

        eventPrivacyPrivateCircleImageView.setImageDrawable(yesImg)
        eventPrivacyPublicCircleImageView.setImageDrawable(noImg)
    }

    private fun selectPrivacyPublic() {
        hideKeyboard(this)

        eventPrivacyType = EventPrivacyType.Public

        val yesImg = getDrawable(R.drawable.circle_selected)
        val noImg = getDrawable(R.drawable.circle_notselected)

        eventPrivacyPublicCircleImageView.setImageDrawable(yesImg)
        eventPrivacyPrivateCircleImageView.setImageDrawable(noImg)
    }

    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    fun hideKeyboardFrom(context: Context, view: View) {
        val imm = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Sets the default start to now plus 15 minutes and the end to 3 hours after that. For
     * example, 10:00 gives 10:15 and 13:15. Both are shown in the device locale with a 24-hour
     * clock.
     */
    private fun initializeStartEndDate() {
        val calendar = getInstance()
        calendar.add(Calendar.MINUTE, 15)
        startDate = calendar.time

        val simpleDateFormat = SimpleDateFormat("MMM dd, yyyy H:mm", Locale.getDefault())
        val formattedDate = simpleDateFormat.format(startDate)

        startDateTextView.text = formattedDate

        calendar.add(Calendar.HOUR_OF_DAY, 3)
        endDate = calendar.time

        val formattedEndDate = simpleDateFormat.format(endDate)
        endDateTextView.text = formattedEndDate
    }

    /**
     * Each block runs only for RESULT_OK, its own request code and non-null data, so a cancelled
     * child screen leaves the form unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        hideKeyboard(this)

        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodeTransferDetailsActivity && data != null) {
            val bankAccountDetailsBundle = data.getBundleExtra("transferDetailsBundle")
            // The cast requires the bundle and its bankAccountDetails value; the lines below read
            // the details with !!.
            bankAccountDetails = bankAccountDetailsBundle?.getSerializable("bankAccountDetails") as BankAccountDetails

            // Builds a six-line summary: name, formatted RUT, bank, account type, number and
            // email.
            val dataString = "${bankAccountDetails!!.accountName}\n" +
                    "${formatRut(bankAccountDetails!!.accountRut)}\n" +
                    "${bankTypeToString(bankAccountDetails!!.accountBank)}\n" +
                    "${bankAccountTypeToString(bankAccountDetails!!.bankAccountType)}\n" +
                    "${bankAccountDetails!!.accountNumber}\n" +
                    bankAccountDetails!!.accountEmail

            bankDetailsTextView.text = dataString
            bankDetailsTextView.setTextColor(ContextCompat.getColor(this, R.color.white))

            // Once details exist, the add button is relabeled as edit.
            addBankInfoButton.text = getString(R.string.edit)
        }

        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodeCreateEventActivityTagActivity && data != null) {
            val bundle = data.getBundleExtra("activityTagBundle")
            // The nullable cast accepts a returned tag of null, which shows the "no tag" label.
            activityTag = bundle?.getSerializable("activityTag") as Interest?

            updateActivityTagAppearance()
        }

        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodeCreateEventSurveyActivity && data != null) {
            val bundle = data.getBundleExtra("surveyQuestionsBundle")
            // Replaces the whole list and updates the question count shown on the form.
            surveyQuestions = bundle?.getSerializable("surveyQuestions") as ArrayList<Question>

            val questionnaireText =
                getString(R.string.Questionnaire_questions) + ": " + surveyQuestions.size
            questionnaireTextView.text = questionnaireText
        }

        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodeCreateEventGenderActivity && data != null) {
            val bundle = data.getBundleExtra("eventGenderBundle")
            // Woman, Man and Nonbinary get their own labels; null or any other value shows the
            // "all genders" label.
            eventGenderType = bundle?.getSerializable("eventGender") as GenderType?

            when (eventGenderType) {
                GenderType.Woman -> genderTextView.text = getString(R.string.gender_women)
                GenderType.Man -> genderTextView.text = getString(R.string.gender_men)
                GenderType.Nonbinary -> genderTextView.text = getString(R.string.gender_nonbinary)
                else -> genderTextView.text = getString(R.string.gender_all)
            }
        }

        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodeCreateEventWhereActivity && data != null) {
            val bundle = data.getBundleExtra("streetAddressBundle")

            // The coordinates and address are taken together from the location bundle, and the
            // address is shown in white.
            streetLatitude = bundle?.getSerializable("streetLatitude") as Double?
            streetLongitude = bundle?.getSerializable("streetLongitude") as Double?
            streetAddress = bundle?.getSerializable("streetAddress") as String?

            locationTextView.text = streetAddress

            locationTextView.setTextColor(Color.WHITE)
        }

        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodeCreateEventDescriptionActivity && data != null) {
            val bundle = data.getBundleExtra("eventDescriptionBundle")
            // An empty description shows the "none" text in light gray; any other text is shown in
            // white.
            eventDescription = bundle?.getSerializable("eventDescription") as String

            if (eventDescription.isEmpty()) {
                descriptionTextView.text = getString(R.string.description_none)
                descriptionTextView.setTextColor(Color.LTGRAY)
            } else {
                descriptionTextView.text = eventDescription
                descriptionTextView.setTextColor(Color.WHITE)
            }
        }

        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodeCreateEventStaffActivity && data != null) {
            val bundle = data.getBundleExtra("staffUsersBundle")
            // The count label uses the singular string only for exactly one member; zero and more
            // than one use the plural.
            val staffUsers1 = bundle?.getSerializable("staffUsers")
            staffUsers = staffUsers1 as ArrayList<User>

            if (staffUsers.isEmpty()) {
                numberStaffTextView.text = "0"
                numberStaff2TextView.text = getString(R.string.staffMembers)
            } else {
                numberStaffTextView.text = staffUsers.size.toString()
                if (staffUsers.size == 1) {
                    numberStaff2TextView.text = getString(R.string.staffMember)
                } else {
                    numberStaff2TextView.text = getString(R.string.staffMembers)
                }
            }
        }

        // The preview returns isEventFinished. When it is true, RESULT_OK is passed on and the
        // form closes with the slide-down animation. When it is false, the returned cover is kept
        // for the next preview.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodeCreateBusinessEventPreviewActivity && data != null) {
            val bundle = data.getBundleExtra("coverBundle")
            if (bundle!!.getSerializable("isEventFinished") as Boolean) {
                setResult(RESULT_OK, Intent())
                finish()
                overridePendingTransition(R.anim.none, R.anim.slide_to_bottom)
            } else {
                coverFromCEPreview = bundle.getSerializable("coverFromCEPreview") as Cover?
            }

        }

    }
}
