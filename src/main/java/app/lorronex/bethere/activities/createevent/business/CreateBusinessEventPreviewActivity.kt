/*
 * Previews a business event assembled on earlier screens, lets the host set its cover, and
 * publishes it. onCreate reads every value from the "eventBundle" extra, fills the views, sizes a
 * square cover and registers the photo launchers; ticket fields are read and shown only when
 * needsTicketManagement is true. Gallery and Unsplash picks each build a new Cover and pass it to
 * setUpCover. handlePostEvent builds one post map; a gallery cover is uploaded to Firebase Storage
 * first through UploadImageSuccessListener, then savePostToDatabase writes the post and its
 * related nodes and finishAfterPosting returns to the caller.
 */
package app.lorronex.bethere.activities.createevent.business

import app.lorronex.bethere.activities.onboarding.Interest
import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.lorronex.bethere.R
import app.lorronex.bethere.currentUser
import app.lorronex.bethere.activities.createevent.RequestCodeUnsplashActivity
import app.lorronex.bethere.activities.createevent.createDrawableWithBorder
import app.lorronex.bethere.activities.onboarding.Category
import app.lorronex.bethere.activities.onboarding.GenderType
import app.lorronex.bethere.activities.onboarding.category
import app.lorronex.bethere.model.AccessControlType
import app.lorronex.bethere.model.AddressType
import app.lorronex.bethere.model.BankTransferPaymentDetails
import app.lorronex.bethere.model.Cover
import app.lorronex.bethere.model.CoverBackgroundType
import app.lorronex.bethere.model.EventPaymentMethod
import app.lorronex.bethere.model.EventPriceType
import app.lorronex.bethere.model.EventPrivacyType
import app.lorronex.bethere.model.PhotoType
import app.lorronex.bethere.model.Question
import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.dpToPixels
import app.lorronex.bethere.utils.getDateAndTimeText
import app.lorronex.bethere.utils.getScreenWidth
import app.lorronex.bethere.utils.isValidUrl
import com.firebase.geofire.GeoFire
import com.firebase.geofire.GeoLocation
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.squareup.picasso.Picasso
import com.unsplash.pickerandroid.photopicker.data.UnsplashPhoto
import com.unsplash.pickerandroid.photopicker.presentation.UnsplashPickerActivity
import java.io.File
import java.io.FileOutputStream
import java.util.Date
import java.util.UUID

const val CBEPreviewActivityTag: String = "CBEPreviewActivity"
const val RequestCodeCreateBusinessEventPreviewActivity = 157

/**
 * Lowercases the first underscore-separated part, and lowercases each later part before
 * capitalizing its first letter. So "NIGHT_OUT" becomes "nightOut" and "Music" becomes "music". An
 * empty part from a doubled underscore adds nothing, so "A__B" gives "aB".
 */
fun String.toCamelCase(): String = this
        .split('_')
        .mapIndexed { index, s -> if (index > 0) s.lowercase().replaceFirstChar { it.uppercase() } else s.lowercase() }
        .joinToString("")

/**
 * Runs the Interest's toString text through toCamelCase; handlePostEvent stores this form as
 * eventActivityTag, so changing either function changes the stored tag.
 */
fun Interest.stringRepresentation(): String = toString().toCamelCase()

class CreateBusinessEventPreviewActivity : AppCompatActivity() {

    private lateinit var eventName: String
    // Null until the bundle supplies a cover or a picker result builds one; handlePostEvent will
    // not post while it is null, and the back button returns whatever it holds to the caller.
    private var cover: Cover? = null
    private var eventGenderType: GenderType? = null
    private lateinit var startDate: Date
    private lateinit var endDate: Date
    private lateinit var description: String
    // Optional; when null the activity tag label is hidden and no eventActivityTag is posted.
    private var activityTag: Interest? = null
    private lateinit var createCoverButton: Button
    private lateinit var backButton: Button
    private lateinit var eventNameTextView: TextView
    private lateinit var activityTagTextView: TextView
    private lateinit var dateTimeTextView: TextView
    private lateinit var hostUsernameTextView: TextView
    private lateinit var hostProfilePhoto: ImageView
    private lateinit var postButton: Button
    private lateinit var eventCoverImageView: ImageView
    private lateinit var descriptionTextView: TextView
    private lateinit var locationTextView: TextView
    private lateinit var eventCoverRelativeLayout: RelativeLayout
    // The credits label currently added over the cover, or null; kept so a later Unsplash pick or
    // a gallery cover can remove it from eventCoverRelativeLayout before anything new is added.
    private var unsplashAuthorCreditsTextView: TextView? = null
    // The three Unsplash fields and galleryBackgroundPhotoForCoverUriString are filled by opposite
    // pickers: each successful pick sets its own fields and nulls the other source's, so after any
    // pick only that source is held.
    private var unsplashPhotoUrl: String? = null
    private var unsplashPhotoAuthor: String? = null
    private var unsplashPhotoID: String? = null
    private var galleryBackgroundPhotoForCoverUriString: String? = null
    private var relativeLayoutCoverWidth: Int? = null
    private var relativeLayoutCoverHeight: Int? = null
    private var streetAddress: String? = null
    private var streetLatitude: Double? = null
    private var streetLongitude: Double? = null
    // Set when a picker is launched, before its result arrives, and read in that picker's result
    // handler to tag the new Cover, so it names the picker opened most recently.
    private var photoType: PhotoType? = null
    private var eventPriceType: EventPriceType? = null
    private var eventPaymentMethod: EventPaymentMethod? = null
    private lateinit var paymentMethodTitleTextView: TextView
    private lateinit var paymentMethodBankTransferTextView: TextView
    private lateinit var paymentMethodRelativeLayout: RelativeLayout
    private var paymentAmount: String? = null
    private var supportTelephoneNumber: String? = null
    private var isWhatsAppNumber: Boolean? = null
    private var bankTransferPaymentDetails: BankTransferPaymentDetails? = null
    private lateinit var priceBarLineView: View
    private lateinit var priceLinearLayout: LinearLayout
    private lateinit var priceTextView: TextView
    private lateinit var mercadoPagoImageLinearLayout: LinearLayout
    private lateinit var supportPhoneTitleTextView: TextView
    private lateinit var supportPhoneWhatsAppLinearLayout: LinearLayout
    private lateinit var supportPhoneTextView: TextView
    private lateinit var supportPhoneWhatsAppTextView: TextView
    private lateinit var locationCoverTextView: TextView
    private lateinit var startDateTimeCoverTextView: TextView
    private lateinit var requestPermissionLauncher: ActivityResultLauncher<String>
    private lateinit var photoPickerLauncher: ActivityResultLauncher<Intent>
    private lateinit var bottomSheetDialog: BottomSheetDialog
    private var coverWidth: Int = 0
    private lateinit var guestsLinearLayout: LinearLayout
    private lateinit var numberGuestsTextView: TextView
    private lateinit var privateEventLinearLayout: LinearLayout
    private lateinit var genderTextView: TextView
    private lateinit var genderLinearLayout: LinearLayout
    private lateinit var accessControlTextView: TextView
    private lateinit var accessControlLinearLayout: LinearLayout
    private lateinit var eventNameCoverTextView: TextView
    private lateinit var numberStaffTextView: TextView
    private lateinit var surveyQuestionsInfoTextView: TextView
    private lateinit var staffLinearLayout: LinearLayout
    // Default only; onCreate overwrites it from the bundle, and it decides the private badge,
    // showOnExplore, the public copy, the chat settings and the geo entry.
    private var eventPrivacyType: EventPrivacyType = EventPrivacyType.Private
    // Chooses between the two groups of bundle keys and the two branches of the post map: false
    // means an externalLink event, true means price, access control, guests, survey and staff
    // data.
    private var needsTicketManagement: Boolean = true
    private var externalLink: String? = null
    private var surveyQuestions: ArrayList<Question> = arrayListOf()
    private lateinit var maxGuestsTextView: TextView
    // Guest limit shown on screen and posted as maxParticipants; stays 1000 when the bundle lacks
    // maxGuests or the event has no ticket management.
    private var maxGuests: Int = 1000
    private var staffUsers: ArrayList<User> = arrayListOf()
    private lateinit var numberStaff2TextView: TextView
    // Assigned only in the ticket branch of onCreate. It is read only when eventPriceType is set
    // or needsTicketManagement is true, and eventPriceType is also assigned only in that branch,
    // so every read comes after the assignment.
    private lateinit var accessControlType: AccessControlType
    private lateinit var maxGuestsLinearLayout: LinearLayout
    var usersToInviteDictionary: HashMap<String, Long> = hashMapOf<String, Long>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_business_event_preview)

        // Retrieve data from Bundle
        val bundle = intent.getBundleExtra("eventBundle")
        // Only cover and the other casts to nullable types are optional; every non-null cast here
        // needs its key in the bundle, and a missing key or a missing bundle throws during
        // onCreate.
        cover = bundle?.getSerializable("cover") as Cover?
        eventName = bundle?.getSerializable("eventName") as String
        eventPrivacyType = bundle?.getSerializable("eventPrivacyType") as EventPrivacyType
        // getBoolean yields false when the key is absent, which selects the externalLink branch
        // below.
        needsTicketManagement = bundle?.getBoolean("needsTicketManagement") as Boolean

        if (!needsTicketManagement) {
            // Non-ticket events carry only an external link; the ticket-only fields keep their
            // defaults, so eventPriceType stays null and accessControlType stays uninitialized.
            externalLink = bundle?.getSerializable("externalLink") as String
        } else {
            eventPriceType = bundle?.getSerializable("eventPriceType") as EventPriceType?
            eventPaymentMethod =
                bundle?.getSerializable("eventPaymentMethod") as EventPaymentMethod?
            paymentAmount = bundle?.getString("paymentAmount")
            supportTelephoneNumber = bundle?.getString("supportTelephoneNumber")
            // getBoolean returns false, not null, for an absent key, so this is null only when the
            // bundle itself is null.
            isWhatsAppNumber = bundle?.getBoolean("isWhatsAppNumber")
            bankTransferPaymentDetails =
                bundle?.getSerializable("bankTransferPaymentDetails") as BankTransferPaymentDetails?
            staffUsers = bundle?.getSerializable("staffUsers") as ArrayList<User>
            accessControlType=  bundle?.getSerializable("accessControlType") as AccessControlType
            // Both defaults give 1000: getInt's default covers a missing key and the elvis covers
            // a null bundle.
            maxGuests = bundle?.getInt("maxGuests", 1000) ?: 1000
            surveyQuestions =
                bundle?.getSerializable("eventSurveyQuestions") as ArrayList<Question>

        }

        startDate = bundle?.getSerializable("startDate") as Date
        endDate = bundle?.getSerializable("endDate") as Date
        // Address and coordinates are optional; a null address shows an empty location, and
        // missing coordinates leave the post without them and skip the geo entry.
        streetAddress = (bundle?.getSerializable("streetAddress") as String?)
        streetLatitude = bundle?.getSerializable("streetLatitude") as Double?
        streetLongitude = bundle?.getSerializable("streetLongitude") as Double?
        activityTag = bundle?.getSerializable("activityTag") as Interest?
        eventGenderType = bundle?.getSerializable("eventGenderType") as GenderType?
        description = bundle?.getSerializable("description") as String


        backButton = findViewById(R.id.back_button_CreateBusinessEventPreviewActivity)
        eventNameTextView = findViewById(R.id.eventName_textView_CreateBusinessEventPreviewActivity)
        activityTagTextView = findViewById(R.id.activityTag_textView_CreateBusinessEventPreviewActivity)
        // Runs here because it needs activityTagTextView, found on the line above, and
        // activityTag, read from the bundle earlier.
        updateActivityTagAppearance()
        hostUsernameTextView = findViewById(R.id.hostUsername_textView_CreateBusinessEventPreviewActivity)
        hostProfilePhoto = findViewById(R.id.hostProfilePhoto_imageView_CreateBusinessEventPreviewActivity)
        dateTimeTextView = findViewById(R.id.dateAndTime_textView_CreateBusinessEventPreviewActivity)
        priceLinearLayout = findViewById(R.id.price_linearLayout_CreateBusinessEventPreviewActivity)
        priceTextView = findViewById(R.id.price_textView_CreateBusinessEventPreviewActivity)
        priceBarLineView = findViewById(R.id.priceBarLine_view_CreateBusinessEventPreviewActivity)
        paymentMethodTitleTextView = findViewById(R.id.paymentMethodTitle_textview_CreateBusinessEventPreviewActivity)
        paymentMethodRelativeLayout = findViewById(R.id.paymentMethod_relativeLayout_CreateBusinessEventPreviewActivity)
        paymentMethodBankTransferTextView = findViewById(R.id.paymentMethodBankTransfer_textView_CreateBusinessEventPreviewActivity)
        mercadoPagoImageLinearLayout = findViewById(R.id.mercadoPagoImage_linearLayout_CreateBusinessEventPreviewActivity)
        supportPhoneTitleTextView = findViewById(R.id.supportPhoneTitle_textView_CreateBusinessEventPreviewActivity)
        supportPhoneTextView = findViewById(R.id.supportPhone_textView_CreateBusinessEventPreviewActivity)
        supportPhoneWhatsAppLinearLayout = findViewById(R.id.supportPhoneWhatsApp_linearLayout_CreateBusinessEventPreviewActivity)
        supportPhoneWhatsAppTextView = findViewById(R.id.supportPhoneWhatsApp_textView_CreateBusinessEventPreviewActivity)
        maxGuestsLinearLayout = findViewById(R.id.maxGuests_linearLayout_CreateBusinessEventPreviewActivity)
        maxGuestsTextView = findViewById(R.id.maxGuests_textView_CreateBusinessEventPreviewActivity)
        accessControlLinearLayout = findViewById(R.id.accessControl_linearLayout_CreateBusinessEventPreviewActivity)
        accessControlTextView = findViewById(R.id.accessControl_textView_CreateBusinessEventPreviewActivity)
        staffLinearLayout = findViewById(R.id.staff_linearLayout_CreateBusinessEventPreviewActivity)
        numberStaffTextView = findViewById(R.id.numberStaff_textView_CreateBusinessEventPreviewActivity)
        numberStaff2TextView = findViewById(R.id.numberStaff2_textView_CreateBusinessEventPreviewActivity)
        privateEventLinearLayout = findViewById(R.id.privateEvent_linearLayout_CreateBusinessEventPreviewActivity)
        locationTextView = findViewById(R.id.location_textView_CreateBusinessEventPreviewActivity)
        genderTextView = findViewById(R.id.gender_textView_CreateBusinessEventPreviewActivity)
        genderLinearLayout = findViewById(R.id.gender_linearLayout_CreateBusinessEventPreviewActivity)
        descriptionTextView = findViewById(R.id.descriptionInput_textView_CreateBusinessEventPreviewActivity)
        eventCoverImageView = findViewById(R.id.eventCover_imageView_CreateBusinessEventPreviewActivity)
        eventCoverRelativeLayout = findViewById(R.id.eventCover_relativeLayout_CreateBusinessEventPreviewActivity)
        surveyQuestionsInfoTextView = findViewById(R.id.surveyQuestionsInfo_TextView_CEPreviewActivity)

        postButton = findViewById(R.id.post_button_CEPreviewActivity)
        createCoverButton = findViewById(R.id.createCover_button_CreateBusinessEventPreviewActivity)

        eventNameTextView.text = eventName


        // Host name and photo come from the global currentUser; with no user these views keep
        // their layout defaults, and an invalid profile URL leaves the default photo.
        if (currentUser != null) {
            hostUsernameTextView.text = currentUser!!.username
            val profileImageURLString = currentUser!!.profileImageURL
            if (isValidUrl(profileImageURLString)) {
                Picasso.get().load(profileImageURLString).placeholder(R.drawable.ic_userprofile)
                    .into(hostProfilePhoto)
                // Clips the image to the view's outline, which comes from its background shape.
                hostProfilePhoto.clipToOutline = true
            }
        }
        dateTimeTextView.text = getDateAndTimeText(startDate, endDate)
        // Both rely on the price, payment and access fields read above and on the views just
        // found, so they must stay after those steps.
        setupPrice()
        setupAccessControl()

        locationTextView.text = streetAddress

        // An empty description shows the "none" string in light gray instead of blank space.
        if (description.isEmpty()) {
            descriptionTextView.text = getString(R.string.none)
            descriptionTextView.setTextColor(Color.LTGRAY)
        } else {
            descriptionTextView.text = description
            descriptionTextView.setTextColor(Color.WHITE)
        }

        // The gender row is always shown, since every event gets at least the all-genders label.
        genderLinearLayout.visibility = View.VISIBLE

        // Woman, Man and Nonbinary get their own labels; null or any other GenderType shows the
        // all-genders text.
        if (eventGenderType == GenderType.Woman) {
            genderTextView.text = getString(R.string.gender_women)
        } else if (eventGenderType == GenderType.Man) {
            genderTextView.text = getString(R.string.gender_men)
        } else if (eventGenderType == GenderType.Nonbinary) {
            genderTextView.text = getString(R.string.gender_nonbinary)
        } else {
            genderTextView.text = getString(R.string.gender_all)
        }

        // The button and the cover image both open the same sheet, so the cover can still be
        // replaced after one is set.
        createCoverButton.setOnClickListener {
            openPhotoOptions()
        }

        eventCoverImageView.setOnClickListener {
            openPhotoOptions()
        }

        eventCoverRelativeLayout = findViewById(R.id.eventCover_relativeLayout_CreateBusinessEventPreviewActivity)
        relativeLayoutCoverWidth = eventCoverRelativeLayout.width
        relativeLayoutCoverHeight = eventCoverRelativeLayout.height

        // A cover from the bundle is drawn at once and hides the create button; with none, the
        // button is shown as the way to add one.
        cover?.let { setUpCover(it) } ?: run { createCoverButton.visibility = View.VISIBLE }

        postButton.setOnClickListener {
            handlePostEvent()
        }


        // The cover is square: width is the screen minus 32 dp of margin and the height is set to
        // the same value; on a 1080 px wide screen where 32 dp is 96 px, both sides are 984 px.
        coverWidth = getScreenWidth() - dpToPixels(32f)
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            coverWidth
        )
        layoutParams.topMargin = dpToPixels(16f)
        eventCoverRelativeLayout.layoutParams = layoutParams


        // The image gets the same height so it fills the square container.
        val eventCoverParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            coverWidth)
        eventCoverImageView.layoutParams = eventCoverParams



        val startTime = System.currentTimeMillis()

        // Going back returns the current cover, including one picked here, under
        // "coverFromCEPreview" with isEventFinished false; finishAfterPosting uses the same
        // "coverBundle" key with true.
        backButton.setOnClickListener {

            // Creating new intent
            val returnIntent = Intent()
            val bundleCover = Bundle()
            bundleCover.putSerializable("coverFromCEPreview", cover)
            bundleCover.putSerializable("isEventFinished", false)
            returnIntent.putExtra("coverBundle", bundleCover)
            setResult(RESULT_OK, returnIntent)
            finish()

        }


        // Activity result launchers must be registered before the activity is started, so this
        // call belongs in onCreate and not in a click handler.
        setupPhotoPermissions()


        // Only private events show the private badge.
        if (eventPrivacyType == EventPrivacyType.Private) {
            privateEventLinearLayout.visibility = View.VISIBLE
        } else {
            privateEventLinearLayout.visibility = View.GONE
        }

        // Ticketera
        if (needsTicketManagement) {
            // Ticket events show the price, guest limit and access control rows, and fill the
            // survey and staff summaries below.
            priceLinearLayout.visibility = View.VISIBLE
            maxGuestsLinearLayout.visibility = View.VISIBLE
            accessControlLinearLayout.visibility = View.VISIBLE

            val quotasText= getString(R.string.max_participants_cupos)
            // For example, 250 guests shows "250" followed by the quota text.
            maxGuestsTextView.text = "$maxGuests $quotasText"

            // The summary joins three string parts around the count and uses the singular middle
            // part for exactly one question; two questions read part1, "2", the plural part2, then
            // part3.
            if (surveyQuestions.size > 0) {

                val eventSurveyQuestionsPreviewInfo1Text =
                    getString(R.string.eventSurvey_questions_preview_part1)
                val eventSurveyQuestionsPreviewInfo3Text =
                    getString(R.string.eventSurvey_questions_preview_part3)

                val eventSurveyQuestionsPreviewInfo2Text: String =
                    if (surveyQuestions.size == 1) {
                        getString(R.string.eventSurvey_questions_preview_part2_question)
                    } else {
                        getString(R.string.eventSurvey_questions_preview_part2_questions)
                    }

                surveyQuestionsInfoTextView.text =
                    "$eventSurveyQuestionsPreviewInfo1Text ${surveyQuestions.size} $eventSurveyQuestionsPreviewInfo2Text $eventSurveyQuestionsPreviewInfo3Text"
            } else {
                surveyQuestionsInfoTextView.text =
                    getString(R.string.eventSurvey_questions_preview_noneNeeded)
            }

            staffLinearLayout.visibility = View.VISIBLE

            // Zero and several staff members use the plural label, exactly one uses the singular;
            // for example 3 shows "3" with the plural label.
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

        } else {
            // Events without ticket management hide every ticket row, including the survey summary
            // and the staff row.
            priceLinearLayout.visibility = View.GONE
            maxGuestsLinearLayout.visibility = View.GONE
            accessControlLinearLayout.visibility = View.GONE

            surveyQuestionsInfoTextView.visibility = View.GONE
            staffLinearLayout.visibility = View.GONE
        }

    }


    // Registers both launchers; the gallery flow goes through requestPermissionLauncher only when
    // READ_MEDIA_IMAGES is still needed, and a grant there opens the picker behind
    // photoPickerLauncher.
    private fun setupPhotoPermissions() {
        // The sheet is dismissed before the result code is checked, so a cancelled pick also
        // closes it; bottomSheetDialog is already set because the picker is opened only from that
        // sheet.
        photoPickerLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                bottomSheetDialog.dismiss()
                if (result.resultCode == Activity.RESULT_OK) {
                    // Obtén la URI de la imagen seleccionada
                    val selectedImageUri = result.data?.data
                    // A missing URI leaves the current cover untouched.
                    if (selectedImageUri != null) {
                        // Cargar la imagen en el cover
                        galleryBackgroundPhotoForCoverUriString =
                            selectedImageUri.toString()
                        // Clearing the Unsplash fields leaves the gallery URI as the only source.
                        unsplashPhotoUrl = null
                        unsplashPhotoAuthor = null
                        unsplashPhotoID = null

                        // photoType is Gallery here because launchPhotoPicker set it when the
                        // picker opened; the three checked flags start false for every new cover.
                        val coverBundle = hashMapOf(
                            "coverPhotoType" to photoType.toString(),
                            "coverBackgroundType" to CoverBackgroundType.Photo.toString(),
                            "galleryBackgroundPhotoForCoverUriString" to galleryBackgroundPhotoForCoverUriString.toString(),
                            "isEventNameChecked" to false,
                            "isStartTimeDateChecked" to false,
                            "isLocationChecked" to false
                        )
                        cover = Cover(coverBundle)
                        // Llamar a la función para mostrar el cover nuevo
                        cover?.let { setUpCover(it) }

                    }
                }
            }

        // Launcher for the photo permission request
        requestPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
                if (isGranted) {
                    // A grant goes straight to the picker; a denial only shows a toast and leaves
                    // the sheet open.
                    launchPhotoPicker()
                } else {
                    showPhotosDeniedToast()
                }
            }
    }


    private fun showPhotosDeniedToast() {
        val permissionPhotosDeniedText =
            getString(R.string.toast_permission_photos_denied)
        val durationLong = Toast.LENGTH_LONG
        val toast = Toast.makeText(this, permissionPhotosDeniedText, durationLong)
        toast.show()
    }


    // Function to show the bottom sheet of photo options
    fun openPhotoOptions() {
        // A new sheet is built on every call and replaces the field, so the result handlers
        // dismiss whichever sheet was opened last.
        bottomSheetDialog = BottomSheetDialog(this, R.style.BottomSheetDialogTheme)
        val bottomSheetView: View = LayoutInflater.from(applicationContext).inflate(
            R.layout.bottom_sheet_gallery_or_unsplash,
            findViewById<ViewGroup>(R.id.linearLayout_BottomSheetPhotoOptions)
        )

        // Below Android 13 no READ_MEDIA_IMAGES check is made and the document picker opens
        // directly; from 13 on, a missing grant goes through the rationale or request path first.
        bottomSheetView.findViewById<TextView>(R.id.photoGallery_textView_BottomSheetPhotoOptions)
            .setOnClickListener {
                // Check whether or not there is permission to access photos
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || isPermissionGranted(Manifest.permission.READ_MEDIA_IMAGES)) {
                    launchPhotoPicker()
                } else {
                    requestPermissionOrShowRationale(Manifest.permission.READ_MEDIA_IMAGES)
                }
            }

        // Unsplash results arrive in onActivityResult under RequestCodeUnsplashActivity, not
        // through a launcher.
        bottomSheetView.findViewById<TextView>(R.id.unsplashPhotos_textView_BottomSheetPhotoOptions)
            .setOnClickListener {
                // No permissions required to launch Unsplash Picker
                startActivityForResult(
                    UnsplashPickerActivity.getStartingIntent(this, false),
                    RequestCodeUnsplashActivity
                )

                // The picker slides up from the bottom while this screen stays still.
                overridePendingTransition(R.anim.slide_from_bottom, R.anim.none)

                // Set after the launch call, but the result is delivered later, so
                // onActivityResult still sees Unsplash.
                photoType = PhotoType.Unsplash
            }

        // Add cancel button listener
        bottomSheetView.findViewById<TextView>(R.id.cancel_textView_BottomSheetPhotoOptions)
            .setOnClickListener {
                bottomSheetDialog.dismiss()
            }

        bottomSheetDialog.setContentView(bottomSheetView)
        bottomSheetDialog.show()
    }

    // Helper function to check whether or not the permission is already granted
    private fun isPermissionGranted(permission: String): Boolean {
        // Compares the current grant state with PERMISSION_GRANTED; any other result counts as not
        // granted.
        return ContextCompat.checkSelfPermission(
            this,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    // Helper function to request permission or show a rationale dialog
    private fun requestPermissionOrShowRationale(permission: String) {
        // The system asks for a rationale after an earlier denial; otherwise the request goes out
        // directly, and its answer arrives in requestPermissionLauncher.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            showPermissionRationaleDialog(permission)
        } else {
            // Directly request the permission
            requestPermissionLauncher.launch(permission)
        }
    }

    // Function to show a rationale dialog explaining why the app needs the permission
    private fun showPermissionRationaleDialog(permission: String) {
        val permissionNeededTitle = getString(R.string.permission_needed)
        val appNeedsAccessImages = getString(R.string.app_needs_access_images)
        val okButtonText = getString(R.string.OK)
        val cancelButtonText = getString(R.string.cancel)

        // Confirming launches the same permission request; cancelling does nothing and leaves the
        // sheet open.
        val alertDialog = AlertDialog.Builder(this)
            .setTitle(permissionNeededTitle)
            .setMessage(appNeedsAccessImages)
            .setPositiveButton(okButtonText) { _, _ ->
                // Request the permission
                requestPermissionLauncher.launch(permission)
            }
            .setNegativeButton(cancelButtonText, null)
            .create()

        // The dialog's buttons exist only once it is shown, so their color and casing are set in
        // the show listener.
        alertDialog.setOnShowListener {
            // Change the text color of the buttons here
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.DKGRAY)
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.DKGRAY)
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false)
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false)

        }

        alertDialog.show()
    }


    // Opens the document picker for any image type; the chosen URI comes back to
    // photoPickerLauncher.
    private fun launchPhotoPicker() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "image/*"
        intent.type = "image/*"
        photoPickerLauncher.launch(intent)
        // Marked after launch; the result callback runs later and reads it as Gallery.
        photoType = PhotoType.Gallery
    }


    // Only paid events show the price bar, support phone and payment method; a free or missing
    // price type hides the bar and the support rows.
    private fun setupPrice() {
        val chatWithText = getString(R.string.chatWith)
        if (eventPriceType == EventPriceType.Paid) {
            priceBarLineView.visibility = View.VISIBLE
            supportPhoneTitleTextView.visibility = View.VISIBLE
            if (eventPaymentMethod != null) {
                paymentMethodTitleTextView.visibility = View.VISIBLE
                paymentMethodRelativeLayout.visibility = View.VISIBLE
                // The image row and the bank transfer label are exclusive: the image row shows
                // only for the method tested here, and every other method shows the bank transfer
                // label.
                if (eventPaymentMethod == EventPaymentMethod.MercadoPago) {
                    mercadoPagoImageLinearLayout.visibility = View.VISIBLE
                    paymentMethodBankTransferTextView.visibility = View.GONE
                } else {
                    mercadoPagoImageLinearLayout.visibility = View.GONE
                    paymentMethodBankTransferTextView.visibility = View.VISIBLE


                }
            } else {
                paymentMethodTitleTextView.visibility = View.GONE
                paymentMethodRelativeLayout.visibility = View.GONE
            }
            // Phone and price text are filled only when number, flag and amount are all present;
            // if any is missing those views keep their layout defaults.
            if (isWhatsAppNumber != null && supportTelephoneNumber != null && paymentAmount != null) {
                if (isWhatsAppNumber == true) {
                    // With number "123", a true flag shows the chat-with text and "+123" in the
                    // flagged row, and false shows just "+123" in the plain phone view.
                    supportPhoneWhatsAppTextView.text = "${chatWithText} +${supportTelephoneNumber}"
                    supportPhoneWhatsAppLinearLayout.visibility = View.VISIBLE
                    supportPhoneTextView.visibility = View.GONE
                } else {
                    supportPhoneTextView.text = "+${supportTelephoneNumber}"
                    supportPhoneTextView.visibility = View.VISIBLE
                    supportPhoneWhatsAppLinearLayout.visibility = View.GONE
                }
                // An amount of "5000" shows "$ 5000".
                priceTextView.text = "$ ${paymentAmount.toString()}"
            }
        } else {
            priceBarLineView.visibility = View.GONE
            supportPhoneTitleTextView.visibility = View.GONE
            supportPhoneTextView.visibility = View.GONE
            supportPhoneWhatsAppLinearLayout.visibility = View.GONE
        }
    }

    // Picks one of four texts from the price type and the access type; any other combination,
    // including a null price type, leaves the layout's text.
    private fun setupAccessControl() {
        if (eventPriceType == EventPriceType.Paid) {

            if (accessControlType == AccessControlType.Automatic) {
                val accessControlPaidAutomaticText =
                    getString(R.string.accessControl_automatic_paid)
                accessControlTextView.text = accessControlPaidAutomaticText

            } else if (accessControlType == AccessControlType.Manual) {

                val accessControlPaidManualText = getString(R.string.accessControl_manual_paid)
                accessControlTextView.text = accessControlPaidManualText
            }
        } else if (eventPriceType == EventPriceType.Free) {

            if (accessControlType == AccessControlType.Automatic) {
                val accessControlFreeAutomaticText =
                    getString(R.string.accessControl_automatic_free)
                accessControlTextView.text = accessControlFreeAutomaticText

            } else if (accessControlType == AccessControlType.Manual) {

                val accessControlFreeManualText = getString(R.string.accessControl_manual_free)
                accessControlTextView.text = accessControlFreeManualText
            }

        }
    }

    // Fills and borders the tag with the same color; createDrawableWithBorder receives 1 as the
    // border width and 15 as the corner radius.
    fun setActivityTagAppearance(colorResId: Int) {
        val context = this
        val color = ContextCompat.getColor(context, colorResId)
        val textView = activityTagTextView

        // Agregar un borde
        val backgroundDrawable = createDrawableWithBorder(
            context,
            color,  // Borde
            color,    // Fondo
            1,               // Grosor del borde
            15              // Radio del borde
        )
        textView.background = backgroundDrawable
    }


    private fun updateActivityTagAppearance() {
        // Local copy of the mutable property, so the null check smart-casts it for the rest of the
        // block.
        val activityTag = activityTag
        if (activityTag != null) {
            activityTagTextView.visibility = View.VISIBLE
            val category = activityTag.category
            // Each listed category maps to one color; a category not listed keeps the label's
            // layout background.
            when (category) {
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
            // Two trailing spaces are appended to the tag's string resource.
            activityTagTextView.text = getString(activityTag.resId) + "  "
        } else {
            activityTagTextView.visibility = View.GONE
        }
    }


    // To receive result from Unsplash photo picker
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK results reach the Unsplash branch, so a cancelled Unsplash picker leaves
        // the sheet open.
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                RequestCodeUnsplashActivity -> {
                    bottomSheetDialog.dismiss()
                    // Get the selected photos from the result intent
                    val selectedPhotos: ArrayList<UnsplashPhoto>? =
                        data?.getParcelableArrayListExtra("EXTRA_PHOTOS")

                    // A null or empty result changes nothing; when several photos come back, only
                    // the first is used.
                    if (selectedPhotos?.isNotEmpty() == true) {
                        val firstUnsplashPhoto = selectedPhotos[0]
                        // The regular-size URL, author and ID fill the Unsplash fields and the
                        // gallery URI is cleared, so this pick becomes the only source.
                        unsplashPhotoUrl = firstUnsplashPhoto.urls.regular
                        unsplashPhotoAuthor = firstUnsplashPhoto.user.name
                        unsplashPhotoID = firstUnsplashPhoto.id
                        galleryBackgroundPhotoForCoverUriString = null

                        // The photo and credits are drawn here, then setUpCover loads the new
                        // cover into the same view.
                        Picasso.get().load(firstUnsplashPhoto.urls.regular).into(eventCoverImageView)
                        setUpUnsplashAuthorCredits(firstUnsplashPhoto)

                        val coverBundle = hashMapOf<String, Any>(
                            "coverPhotoType" to photoType.toString(),
                            "coverBackgroundType" to CoverBackgroundType.Photo.toString()
                        )

                        // Optional keys are added only when the photo has them; the checked flags
                        // start false, as in the gallery path.
                        unsplashPhotoID?.let { coverBundle["coverUnsplashPhotoID"] = it }
                        unsplashPhotoUrl?.let { coverBundle["coverUnsplashPhotoUrl"] = it }
                        unsplashPhotoAuthor?.let { coverBundle["coverUnsplashAuthorName"] = it }
                        coverBundle["isEventNameChecked"] = false
                        coverBundle["isStartTimeDateChecked"] = false
                        coverBundle["isLocationChecked"] = false

                        cover = Cover(coverBundle)
                        // Llamar a la función para mostrar el cover nuevo
                        cover?.let { setUpCover(it) }

                    }

                }
                // Handle other request codes if needed
                else -> {}
            }
        }
    }


    // Function to setUp Unsplash Author
    private fun setUpUnsplashAuthorCredits(selectedPhoto: UnsplashPhoto) {
        // Create a new TextView with the desired text
        unsplashAuthorCreditsTextView?.let { eventCoverRelativeLayout.removeView(it) }
        unsplashAuthorCreditsTextView = TextView(this)
        // The credits label is anchored to the bottom-left of the cover container with 8 dp
        // insets. Each call replaces the previous TextView.
        val layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        layoutParams.leftMargin = dpToPixels(8f) // Distancia lateral desde el borde izquierdo
        layoutParams.bottomMargin = dpToPixels(8f) // Distancia desde el borde inferior


        unsplashAuthorCreditsTextView?.layoutParams = layoutParams
        val authorName = selectedPhoto.user.name
        val authorProfileUrl = selectedPhoto.user.links.self
        val photoUrl = selectedPhoto.urls.full

        val unsplashPhotoByText = getString(R.string.unsplash_photo_by)
        // Set the credits text
        unsplashAuthorCreditsTextView?.text = "$unsplashPhotoByText $authorName"
        unsplashAuthorCreditsTextView?.setTextColor(Color.WHITE)
        unsplashAuthorCreditsTextView?.background =
            getDrawable(R.drawable.rounded_dark_gray1d_transparent)
        // TextView.setTextSize with a float uses sp, so this is 11 sp.
        unsplashAuthorCreditsTextView?.textSize = 11F
        val paddingVertical = dpToPixels(2f)
        val paddingHorizontal = dpToPixels(4f)
        unsplashAuthorCreditsTextView?.setPadding(
            paddingHorizontal,
            paddingVertical,
            paddingHorizontal,
            paddingVertical
        )

        // Add the new TextView over the cover
        eventCoverRelativeLayout.addView(unsplashAuthorCreditsTextView)
    }


    // Function to set up the cover image
    private fun setUpCover(cover: Cover) {
        // Any cover hides the create button; the cover image itself stays tappable to replace it.
        createCoverButton.visibility = View.GONE


        // If the cover used to be from Unsplash but now it is from the gallery, remove the credits
        if (cover.getPhotoType() == PhotoType.Gallery) {
            unsplashAuthorCreditsTextView?.let {
                eventCoverRelativeLayout.removeView(it)
            }
            // Cleared so a later Unsplash pick does not try to remove a label that is no longer
            // attached.
            unsplashAuthorCreditsTextView = null
        }
        // Convert URI to bitmap
        if (cover.getPhotoType() == PhotoType.Gallery) {
            // The gallery URI is decoded off the main thread, scaled down to the view's size.
            val selectedImageUri = Uri.parse(cover.galleryBackgroundPhotoForCoverUriString)
            Picasso.get().load(selectedImageUri).fit().centerCrop().into(eventCoverImageView)
        } else if (cover.getPhotoType() == PhotoType.Unsplash) {
            // Unsplash covers load only a non-null, valid URL; otherwise the image view keeps what
            // it showed. The credits label is not touched on this path; the Unsplash result
            // handler manages it.
            val url = cover.getUnsplashPhotoURL()

            if (url != null && isValidUrl(url)) {
                Picasso.get().load(url).into(eventCoverImageView)

            }
        }
    }


    // Checks the cover, turns every shown value into one flat map, then uploads a gallery photo
    // first or saves at once. Null values are left out rather than written as null, and enums are
    // stored with toString.
    private fun handlePostEvent() {

        // Disabled before any check so a second tap can't start a second upload or push while this
        // one runs. It is re-enabled on the missing-cover path and when an upload or save fails.
        postButton.isEnabled = false

        // With no cover the post is refused and the button is enabled again, since no upload or
        // save has started.
        if (cover == null) {
            val toastNoCoverErrorText = getString(R.string.toast_no_cover_error)
            Toast.makeText(this, toastNoCoverErrorText, Toast.LENGTH_SHORT).show()
            postButton.isEnabled = true
            return
        }

        // Since we've ensured 'cover' is not null, it's safe to use '!!' to force non-null.
        val unwrappedCover = cover!!

        // This timestamp belongs to the post itself; savePostToDatabase takes a new one for the
        // related nodes, so the two can differ by the upload time.
        val timestampPost = System.currentTimeMillis()
        val post = hashMapOf<String, Any>()
        post["timestamp"] = timestampPost
        post["postedFrom"] = "Android"

        post["eventPrivacyType"] = eventPrivacyType.toString()
        post["needsTicketManagement"] = needsTicketManagement
        // Public events start with showOnExplore false; private events get no such key.
        if (eventPrivacyType == EventPrivacyType.Public) {
            post["showOnExplore"] = false
        }


        // Add cover attributes to post
        post["coverBackgroundType"] = unwrappedCover.getCoverBackgroundType().toString()

        // The key is written only when the cover has a photo type.
        unwrappedCover.getPhotoType()?.let {
            post["coverPhotoType"] = unwrappedCover.getPhotoType().toString()
        }

        unwrappedCover.getUnsplashPhotoID()?.let {
            post["coverUnsplashPhotoID"] = it
        }

        // The URL comes from this screen's Unsplash pick, not from the cover object.
        if (unwrappedCover.getPhotoType() == PhotoType.Unsplash) {
            unsplashPhotoUrl?.let {
                post["croppedUnsplashPhotoURL"] = it
            }
        }


        // Add attributes to create 'event' node to post
        val eventHosts = hashMapOf<String, Any>(
            currentUser!!.uid to mapOf(
                "accepted" to true,
                "isMainHost" to true
            )
        )

        // The current user is the only host, both accepted and main host; currentUser must be
        // non-null here because of the !! above.
        post["eventHosts"] = eventHosts
        // Start and end are stored as epoch milliseconds.
        post["startTimestamp"] = startDate.time
        post["endTimestamp"] = endDate.time

        // Business events are always stored with the street address type.
        post["addressType"] = AddressType.Street.toString()
        streetAddress?.let {
            post["streetAddress"] = it
        }
        streetLatitude?.let {
            post["streetLatitude"] = it
        }
        streetLongitude?.let {
            post["streetLongitude"] = it
        }

        eventGenderType?.let {
            post["eventGenderType"] = it.toString()
        }


        // The two branches are exclusive: non-ticket posts hold only externalLink, while ticket
        // posts hold survey, price, access, guest and staff data.
        if (!needsTicketManagement) {
            externalLink?.let {
                post["externalLink"] = it
            }
        } else {

            // Questions are keyed by their 1-based position as strings, and options by their
            // 1-based position within the question. Two questions, the first with options "A" and
            // "B", give {"1": {..., questionOptions: {"1": "A", "2": "B"}}, "2": {...}}.
            val surveyQuestionsMap = hashMapOf<String, Any>()
            var auxQuestionCount = 0
            surveyQuestions.forEach { question ->
                auxQuestionCount += 1
                val questionBundle = hashMapOf<String, Any>()
                questionBundle["questionId"] = question.numberId
                questionBundle["questionTitle"] = question.title
                questionBundle["questionType"] = question.type.description

                // Questions without options carry no questionOptions key.
                if (question.options.isNotEmpty()) {
                    val questionOptionsBundle = hashMapOf<String, Any>()
                    var auxOptionsCount = 0
                    question.options.forEach { option ->
                        auxOptionsCount += 1
                        questionOptionsBundle[auxOptionsCount.toString()] = option.text
                    }
                    questionBundle["questionOptions"] = questionOptionsBundle
                }
                surveyQuestionsMap[auxQuestionCount.toString()] = questionBundle
            }

            // An empty survey writes no surveyQuestions key at all.
            if (surveyQuestionsMap.isNotEmpty()) {
                post["surveyQuestions"] = surveyQuestionsMap
            }


            eventPriceType?.let {
                post["eventPriceType"] = it.toString()
            }

            // accessControlType was assigned in the same ticket branch of onCreate, so this read
            // comes after its assignment.
            post["accessControlType"] = accessControlType.toString()


            // maxParticipants gets the bundle value or 1000.
            post["maxParticipants"] = maxGuests



            // Payment, support phone and bank fields are written only for paid events; a free
            // event keeps just its price type, access control and limit.
            if (eventPriceType == EventPriceType.Paid) {

                eventPaymentMethod?.let {
                    post["eventPaymentMethod"] = it.toString()
                }

                paymentAmount?.let {
                    post["ticketAmount"] = it
                }

                supportTelephoneNumber?.let {
                    post["ticketSupportTelephoneNumber"] = it
                }

                isWhatsAppNumber?.let {
                    post["ticketIsSupportNumberOnWhatsApp"] = it
                }



                // All six bank fields come from one BankTransferPaymentDetails; when it is null,
                // no ticketAccount keys are written.
                if (bankTransferPaymentDetails != null) {
                    post["ticketAccountName"] =
                        bankTransferPaymentDetails!!.bankAccountDetails.accountName
                    post["ticketAccountRut"] =
                        bankTransferPaymentDetails!!.bankAccountDetails.accountRut
                    post["ticketAccountBank"] =
                        bankTransferPaymentDetails!!.bankAccountDetails.accountBank.toString()
                    post["ticketBankAccountType"] =
                        bankTransferPaymentDetails!!.bankAccountDetails.bankAccountType.description
                    post["ticketAccountNumber"] =
                        bankTransferPaymentDetails!!.bankAccountDetails.accountNumber
                    post["ticketAccountEmail"] =
                        bankTransferPaymentDetails!!.bankAccountDetails.accountEmail

                }
            }

            // Each staff member maps to accepted false, except the current user if listed, who is
            // accepted at once; savePostToDatabase writes the same map to staff-users.
            val staffUsersMap = hashMapOf<String, Any>()
            staffUsers.forEach { user ->
                staffUsersMap[user.uid] = mapOf("accepted" to (user.uid == currentUser?.uid))
            }
            if (staffUsersMap.isNotEmpty()) {
                post["staffUsers"] = staffUsersMap
            }

        }


        // Name and description are written for both kinds of event; the description may be empty.
        post["eventName"] = eventName
        post["description"] = description
        activityTag?.let {
            post["eventActivityTag"] = it.stringRepresentation()
        }

        // The cover's three checked flags are copied as they are; new covers from the pickers
        // start with all three false.
        post["isEventNameChecked"] = unwrappedCover.isEventNameChecked
        post["isStartTimeDateChecked"] = unwrappedCover.isStartTimeDateChecked
        post["isLocationChecked"] = unwrappedCover.isLocationChecked


        // If the cover background is a photo
        if (unwrappedCover.getCoverBackgroundType() == CoverBackgroundType.Photo) {
            // Gallery photos are uploaded to storage first
            if (unwrappedCover.getPhotoType() == PhotoType.Gallery && unwrappedCover.galleryBackgroundPhotoForCoverUriString != null) {

                // Only a gallery cover with a URI is uploaded, and the parsed URI is the one the
                // picker returned.
                var fileUri = Uri.parse(unwrappedCover.galleryBackgroundPhotoForCoverUriString)
                val newFileName = System.currentTimeMillis().toString()

                // Make a copy of the gallery image to use in our app directory and share
                if (fileUri?.scheme == "content") {
                    // A content URI is copied into the app's files directory under a
                    // millisecond-timestamp name, and the upload uses the resulting file URI;
                    // other schemes are uploaded as they are.
                    fileUri = copyFileToInternalStorage(fileUri, newFileName)
                }
                // Saving continues in UploadImageSuccessListener once the upload succeeds; nothing
                // is saved on this path before then.
                uploadImageToFirebaseStorage(fileUri!!, post)

            } else if (unwrappedCover.getPhotoType() == PhotoType.Unsplash) {
                // Unsplash covers need no upload because the post already holds the photo ID.
                savePostToDatabase(post)
            }
        } else {
            // Covers whose background is not a photo are saved right away.
            savePostToDatabase(post)
        }
    }


    // Streams the URI's content into filesDir/newFileName, overwriting any file of that name, and
    // returns a file URI for it; use closes both streams after the copy.
    fun copyFileToInternalStorage(uri: Uri, newFileName: String): Uri {
        val inputStream = contentResolver.openInputStream(uri)

        // Destination file in the app's internal storage
        val destinationFile = File(applicationContext.filesDir, newFileName)

        // Copy file into the app's files directory
        val outputStream = FileOutputStream(destinationFile)
        inputStream?.use { input ->
            outputStream.use { output ->
                input.copyTo(output)
            }
        }

        // Now, the file is saved in your app's folder and you can get its URI
        return Uri.fromFile(destinationFile)
    }


    // Uploads to /event_images/{uid}/{random UUID}, so each upload gets its own object name;
    // success continues in UploadImageSuccessListener, and failure shows the error and re-enables
    // the post button.
    private fun uploadImageToFirebaseStorage(selectedImageUri: Uri, post: HashMap<String, Any>) {
        if (currentUser == null) {
            return
        }
        // Image Upload to Firebase Storage to 'event_images'
        val filename = UUID.randomUUID().toString()
        val currentUserUid = currentUser!!.uid

        Log.d("uploadImageToFirebaseStorage", "uri is $selectedImageUri")

        val ref = FirebaseStorage.getInstance().getReference("/event_images/$currentUserUid/$filename")

        // The success listener gets the same post map and extends it with the download URL before
        // saving.
        ref.putFile(selectedImageUri)
            .addOnSuccessListener(UploadImageSuccessListener(ref, post, this)::invoke)
            .addOnFailureListener {
                Log.d("CBEPreviewActivity", "Failed to upload image to storage: ${it.message}")
                Toast.makeText(this, it.localizedMessage ?: it.toString(), Toast.LENGTH_LONG).show()
                postButton.isEnabled = true
            }
    }


    // Writes the post under a new push key in user-posts, and only after that write succeeds fans
    // out to the other nodes and finishes. It is internal so UploadImageSuccessListener can call
    // it.
    internal fun savePostToDatabase(post: HashMap<String, Any>) {

        if (currentUser == null) {
            return
        }

        // Save 'coverGalleryPhotoURL' and post to database
        val databaseReference = FirebaseDatabase.getInstance().reference
        // This one timestamp is shared by staff-events, events-hosting and the going nodes.
        val timestamp = System.currentTimeMillis()
        // push() creates the key on the client, so the event ID exists before any write and is
        // reused as the key in every related node.
        val postPath = databaseReference.child("user-posts").push()

        val eventID = postPath.key ?: return

        // updateChildren merges the map into the node; since the push key is new, the node ends up
        // holding exactly the map.
        val postPushTask = postPath.updateChildren(post)

        // Runs only after the main post is saved. Each write below is started without waiting for
        // the others, and finishAfterPosting is called once all of them have been started.
        val onPostSuccess = { it: Void? ->
            Log.d("CBEPreviewActivity", "Successfully saved post to 'user-posts'")

            // Save to 'staff-users / {eventID}'
            val staffUsersBundle = hashMapOf<String, Any>()
            staffUsers.forEach { user ->
                staffUsersBundle[user.uid] = mapOf("accepted" to (user.uid == currentUser?.uid))
            }
            if (staffUsersBundle.isNotEmpty()) {
                // staff-users/{eventID} gets the same accepted map as the post's staffUsers key;
                // nothing is written when there is no staff.
                databaseReference.child("staff-users").child(eventID)
                    .updateChildren(staffUsersBundle)
            }

            // Save request to 'staff-events / {userUid} / {eventID}'
            staffUsers.forEach { user ->
                if (user.uid != currentUser?.uid) {
                    // Each other staff member gets a request under their own uid, carrying the
                    // host's uid and seen false; the current user is skipped.
                    val staffEventsRef =
                        databaseReference.child("staff-events").child(user.uid).child(eventID)
                    val staffEventsBundle = hashMapOf<String, Any>(
                        "timestamp" to timestamp,
                        "hostRequested" to currentUser!!.uid,
                        "seen" to false
                    )
                    staffEventsRef.updateChildren(staffEventsBundle).addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                        } else {
                        }
                    }
                }
            }

            // Save to 'events-hosting/{userID}/{eventID}/'
            val eventsHostingBundle = hashMapOf<String, Any>(
                "timestamp" to timestamp,
                "eventPrivacyType" to eventPrivacyType.toString()
            )
            databaseReference.child("events-hosting").child(currentUser!!.uid).child(eventID)
                .updateChildren(eventsHostingBundle)


            if (eventPrivacyType == EventPrivacyType.Public) {
                // The public copy uses the same key and the same post map, including
                // coverGalleryPhotoURL when one was added.
                val postPublicRef = databaseReference.child("user-posts-public").child(eventID)
                postPublicRef.updateChildren(post)

                // Set chat settings with canSendMessages = false
                FirebaseDatabase.getInstance().getReference("chat-settings")
                    .child(eventID)
                    .updateChildren(
                        mapOf(
                            "participantsSettings" to mapOf(
                                "canSendMessages" to false
                            )
                        )
                    )
            } else {
                // Set chat settings with canSendMessages = true
                FirebaseDatabase.getInstance().getReference("chat-settings")
                    .child(eventID)
                    .updateChildren(mapOf("participantsSettings" to mapOf("canSendMessages" to true)))
            }





            if (needsTicketManagement) {
                // Save eventID to 'going-events'
                val goingEvents = hashMapOf<String, Any>(eventID to timestamp)

                // Ticket events also mark the host as going: going-events/{uid} gets eventID
                // mapped to timestamp, and going-users/{eventID} gets uid mapped to timestamp;
                // both outcomes are only logged.
                val goingEventsTask = databaseReference.child("going-events")
                    .child(currentUser!!.uid)
                    .updateChildren(goingEvents)
                val goingEventsSaved = { it: Void? ->
                    Log.d("CEPreviewActivity", "Successfully added eventID to 'going-events'")
                }
                val goingEventsFailed = { uri: Exception ->
                    Log.d("CEPreviewActivity", "Failed to save eventID to 'going-events'")
                }
                goingEventsTask.addOnSuccessListener {
                    goingEventsSaved(it)
                }.addOnFailureListener {
                    goingEventsFailed(it)
                }


                // Save userID to 'going-users'
                val goingUsers = hashMapOf<String, Any>(currentUser!!.uid to timestamp)
                val goingUsersTask =
                    databaseReference.child("going-users").child(eventID).updateChildren(goingUsers)
                val goingUsersSaved = { it: Void? ->
                    Log.d("CEPreviewActivity", "Successfully added eventID to 'going-users'")
                }
                val goingUsersFailed = { uri: Exception ->
                    Log.d("CEPreviewActivity", "Failed to save eventID to 'going-users'")
                }
                goingUsersTask.addOnSuccessListener {
                    goingUsersSaved(it)
                }.addOnFailureListener {
                    goingUsersFailed(it)
                }

            }

            if (eventPrivacyType == EventPrivacyType.Public) {
                // Only public events get a geo entry, and only when both coordinates are present.
                updateGeoFireBusinessPost(eventID)
            }

            finishAfterPosting()
        }

        // A failed main write shows the error and re-enables the button so the host can try again;
        // no related node has been written at that point.
        postPushTask.addOnSuccessListener {
            onPostSuccess(it)
        }.addOnFailureListener {
            Log.d("CBEPreviewActivity", "Failed to save post to 'business-posts'")
            Toast.makeText(this, it.localizedMessage ?: it.toString(), Toast.LENGTH_LONG).show()
            postButton.isEnabled = true
        }
    }




    // Stores the event's coordinates under business-posts-geo, keyed by event ID, in GeoFire's
    // location format; errors are only logged.
    private fun updateGeoFireBusinessPost(eventKey: String) {
        val latitude = streetLatitude
        val longitude = streetLongitude

        if (latitude != null && longitude != null) {
            val databaseReference = FirebaseDatabase.getInstance().reference
            val geoFire = GeoFire(databaseReference.child("business-posts-geo"))
            geoFire.setLocation(eventKey, GeoLocation(latitude, longitude)) { key, error ->
                if (error != null) {
                    Log.d("GeoFire", "Failed to save location to GeoFire: $error")
                } else {
                    Log.d("GeoFire", "Location saved successfully to GeoFire")
                }
            }
        }
    }


    // Each ratio helper divides one value by another; for example 150 over 600 gives 0.25, and a
    // zero divisor gives Infinity or NaN by float rules.
    private fun getWidthRatio(textViewWidth: Float, imageViewWidth: Float): Float {
        return textViewWidth / imageViewWidth
    }

    private fun getHeightRatio(textViewHeight: Float, imageViewHeight: Float): Float {
        return textViewHeight / imageViewHeight
    }

    // The position helpers give an offset as a fraction of the image size: x 300 in a 1200-wide
    // image is 0.25.
    private fun getXPositionRatio(actualTextXPosition: Float, imageViewWidth: Float): Float {
        return actualTextXPosition / imageViewWidth
    }

    private fun getYPositionRatio(actualTextYPosition: Float, imageViewHeight: Float): Float {
        return actualTextYPosition / imageViewHeight
    }


    // Reports success to the caller with isEventFinished true and no cover, then closes with the
    // slide-down exit animation.
    private fun finishAfterPosting() {
        // Creating new intent
        val returnIntent = Intent()
        val bundleCover = Bundle()
        bundleCover.putSerializable("isEventFinished", true)
        returnIntent.putExtra("coverBundle", bundleCover)
        setResult(RESULT_OK, returnIntent)
        finish()

        // Called right after finish, the usual place to set the exit transition.
        overridePendingTransition(R.anim.none, R.anim.slide_to_bottom)
    }


}
