/*
 * Lets a business host edit an existing event. The Event arrives in the arguments, and its fields
 * are copied into editable properties and views. Date and time pickers, a cover photo picker, a
 * staff activity and child fragments change those properties; the child fragments report back
 * through the implemented interfaces. On save, every property that differs is written both into a
 * Firebase update map and into the Event itself. A gallery cover is uploaded first. The map then
 * goes to user-posts, and on success the event is handed to the host interface and the fragment
 * closes.
 */
package app.lorronex.bethere.fragments.business

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction

import app.lorronex.bethere.MainActivity
import app.lorronex.bethere.R
import app.lorronex.bethere.activities.createevent.CreateEventStaffActivity
import app.lorronex.bethere.activities.createevent.RequestCodeCreateEventStaffActivity
import app.lorronex.bethere.activities.createevent.RequestCodeUnsplashActivity
import app.lorronex.bethere.activities.createevent.createDrawableWithBorder
import app.lorronex.bethere.activities.onboarding.Category
import app.lorronex.bethere.activities.onboarding.GenderType
import app.lorronex.bethere.activities.onboarding.Interest
import app.lorronex.bethere.activities.onboarding.category
import app.lorronex.bethere.currentUser
import app.lorronex.bethere.events
import app.lorronex.bethere.fragments.business.editevent.EditActivityTagFragment
import app.lorronex.bethere.fragments.business.editevent.EditEventActivityTagFragmentInterface
import app.lorronex.bethere.fragments.business.editevent.EditEventDescriptionFragment
import app.lorronex.bethere.fragments.business.editevent.EditEventDescriptionFragmentInterface
import app.lorronex.bethere.fragments.business.editevent.EditEventGenderFragment
import app.lorronex.bethere.fragments.business.editevent.EditEventGenderFragmentInterface
import app.lorronex.bethere.fragments.business.editevent.EditEventLocationFragment
import app.lorronex.bethere.fragments.business.editevent.EditEventLocationFragmentInterface
import app.lorronex.bethere.fragments.business.editevent.EditEventSurveyFragment
import app.lorronex.bethere.fragments.business.editevent.EditEventSurveyFragmentInterface
import app.lorronex.bethere.fragments.business.editevent.EditTransferDetailsFragment
import app.lorronex.bethere.fragments.business.editevent.EditTransferDetailsFragmentInterface
import app.lorronex.bethere.model.AccessControlType
import app.lorronex.bethere.model.BankAccountDetails
import app.lorronex.bethere.model.BankTransferPaymentDetails
import app.lorronex.bethere.model.Cover
import app.lorronex.bethere.model.CoverBackgroundType
import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.EventPriceType
import app.lorronex.bethere.model.EventPrivacyType
import app.lorronex.bethere.model.PhotoType
import app.lorronex.bethere.model.Question
import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.dpToPixels
import app.lorronex.bethere.utils.getDateFormatted
import app.lorronex.bethere.utils.getScreenWidth
import app.lorronex.bethere.utils.getTimeFormatted
import app.lorronex.bethere.utils.hideKeyboard
import app.lorronex.bethere.utils.isValidUrl

import com.firebase.geofire.GeoFire
import com.firebase.geofire.GeoLocation
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.squareup.picasso.Picasso
import com.unsplash.pickerandroid.photopicker.data.UnsplashPhoto
import com.unsplash.pickerandroid.photopicker.presentation.UnsplashPickerActivity

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.regex.PatternSyntaxException

/**
 * Each implemented interface is a callback one child editing fragment calls to hand its result
 * back. The handlers only update properties and labels, so nothing reaches the database until
 * handleSaveEvent runs.
 */
class EditBusinessEventFragment : Fragment(), EditEventGenderFragmentInterface,
    EditEventActivityTagFragmentInterface, EditEventDescriptionFragmentInterface,
    EditEventLocationFragmentInterface, EditEventSurveyFragmentInterface,
    EditTransferDetailsFragmentInterface {

    /**
     * Set from the arguments in onCreate and read throughout. The save mutates this same object in
     * place, because updatedEvent in handleSaveEvent is just another reference to it.
     */
    private lateinit var event: Event
    /**
     * Null until the user picks a cover in this session. handleSaveEvent enters its cover branch
     * only when this is set, so an untouched cover leaves the stored cover fields alone.
     */
    var photoType: PhotoType? = null
    /**
     * Holds the Cover built from the latest pick so setUpCover can render it. The save reads the
     * separate gallery and Unsplash fields below rather than this object.
     */
    private var cover: Cover? = null
    /**
     * Copied from the event in setupValues and compared back at save. Nothing in this class
     * assigns it after that.
     */
    lateinit var accessControlType: AccessControlType
    /**
     * Receives the saved event through handleSendEvent once the write succeeds. It is lateinit, so
     * useInterface must have been called before a save completes.
     */
    lateinit var editBusinessEventFragmentInterface: EditBusinessEventFragmentInterface
    private lateinit var restOfEditLinearLayout: LinearLayout
    private lateinit var progressBarLinearLayout: LinearLayout
    private lateinit var saveButton: Button
    private lateinit var cancelButton: Button
    private lateinit var eventCoverImageView: ImageView
    private lateinit var scrollView: ScrollView
    private lateinit var eventNameEditText: EditText
    private lateinit var priceFreeLinearLayout: LinearLayout
    private lateinit var freeCircleImageView: ImageView
    private lateinit var pricePaidLinearLayout: LinearLayout
    private lateinit var paidCircleImageView: ImageView
    private lateinit var externalLinkLinearLayout: LinearLayout
    private lateinit var externalLinkEditText: EditText
    private lateinit var priceLinearLayout: LinearLayout
    private lateinit var capacityLinearLayout: LinearLayout
    private lateinit var capacityDisabledTextView: TextView
    private lateinit var staffLinearLayout: LinearLayout
    private lateinit var numberStaffTextView: TextView
    private lateinit var numberStaff2TextView: TextView
    private lateinit var activityTagLinearLayout: LinearLayout
    private lateinit var activityTagTextView: TextView
    var activityTag: Interest? = null
    private lateinit var startDateLinearLayout: LinearLayout
    private lateinit var startDateTextView: TextView
    private lateinit var endDateLinearLayout: LinearLayout
    private lateinit var endDateTextView: TextView
    private lateinit var questionnaireLinearLayout: LinearLayout
    private lateinit var questionnaireTextView: TextView
    private lateinit var genderLinearLayout: LinearLayout
    private lateinit var genderTextView: TextView
    private lateinit var descriptionLinearLayout: LinearLayout
    private lateinit var descriptionTextView: TextView
    /**
     * Stays empty when the event's description is null or blank; otherwise setupValues copies it,
     * and the description fragment replaces it.
     */
    var eventDescription: String = ""
    private lateinit var locationLinearLayout: LinearLayout
    private lateinit var locationTextView: TextView
    /**
     * Working copies of the event's dates. Picking a start also rewrites endDate, and the save
     * compares both against the event.
     */
    var startDate: Date? = null
    var endDate: Date? = null
    /**
     * Address and coordinates come from the event or from the location fragment. The location row
     * only opens when both coordinates are non-null.
     */
    var streetAddress: String? = null
    var streetLatitude: Double? = null
    var streetLongitude: Double? = null
    var eventGenderType: GenderType? = null
    /**
     * After setupValues this is the event's own list object. handleSendSurveyQuestions swaps in a
     * different list, and the save detects a change by that reference, not by content.
     */
    var surveyQuestions: ArrayList<Question> = ArrayList()
    private lateinit var bottomSheetDialog: BottomSheetDialog
    /**
     * Only one cover source is kept at a time. Picking a gallery image clears the three Unsplash
     * fields, and picking an Unsplash photo clears this URI string.
     */
    private var galleryBackgroundPhotoForCoverUriString: String? = null
    private var unsplashPhotoUrl: String? = null
    private var unsplashPhotoAuthor: String? = null
    private var unsplashPhotoID: String? = null
    /**
     * Both launchers are registered in setupPhotoPermissions. Permission results lead to the
     * picker or a denial toast; picker results build a gallery cover.
     */
    private lateinit var requestPermissionLauncher: ActivityResultLauncher<String>
    private lateinit var photoPickerLauncher: ActivityResultLauncher<Intent>
    var isSupportWhatsAppSelected = false
    private var isEventPriceProgrammaticChange = false
    var eventPriceType: EventPriceType? = null
    /**
     * Starts with the event's staff only for ticket-managed events and is replaced wholesale by
     * the list the staff activity returns. The save diffs it by uid against event.staff.
     */
    var staffUsers = ArrayList<User>()
    /**
     * Null unless the transfer details fragment reported details. Whenever it is set, the save
     * writes all six ticket account fields.
     */
    private var bankAccountDetails: BankAccountDetails? = null
    private var isSupportPhoneProgrammaticChange = false


    /**
     * Stores the host callback that saveEditedPostToDatabase calls after a successful write.
     */
    fun useInterface(
        adapterInterface: EditBusinessEventFragmentInterface
    ) {
        editBusinessEventFragmentInterface = adapterInterface
    }

    /**
     * Reads the event and seeds the staff list. The "event" argument, put there by newInstance,
     * must be present: the lateinit event is read right after the arguments block.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // API 33 added the typed getSerializable overload; older versions use the untyped call
            // with a cast.
            if (Build.VERSION.SDK_INT >= 33) {
                event = it.getSerializable("event", Event::class.java)!!
            } else {
                event = it.getSerializable("event") as Event
            }
        }
        // Only ticket-managed events seed the staff list here; for others it starts empty.
        if (event.needsTicketManagement) {
            staffUsers.addAll(event.staff)
        }
    }



    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_edit_business_event, container, false)
        // setupViews must run first, because setupValues and the listeners use the lateinit views
        // it assigns. Registering the launchers here also happens before the fragment is started,
        // as the activity result API requires.
        setupViews(view)
        setupListeners(view)
        setupValues()
        setupPhotoPermissions()
        // Ticket-managed events show price, capacity and staff and hide the external link. Other
        // events show only the external link. The questionnaire row goes with ticket management.
        if (event.needsTicketManagement) {
            externalLinkLinearLayout.visibility = View.GONE
            priceLinearLayout.visibility = View.VISIBLE
            capacityLinearLayout.visibility = View.VISIBLE
            staffLinearLayout.visibility = View.VISIBLE
            questionnaireLinearLayout.visibility = View.VISIBLE
            // Count label example: 1 member shows "1" with the singular string, while 0 or 3
            // members show the number with the plural string.
            if (staffUsers.isEmpty()) {
                numberStaffTextView.text = "0"
                numberStaff2TextView.text = getString(R.string.staffMembers)
            } else {
                numberStaffTextView.text = "${staffUsers.size}"
                if (staffUsers.size == 1) {
                    numberStaff2TextView.text = getString(R.string.staffMember)
                } else {
                    numberStaff2TextView.text = getString(R.string.staffMembers)
                }
            }
        } else {
            externalLinkLinearLayout.visibility = View.VISIBLE
            priceLinearLayout.visibility = View.GONE
            capacityLinearLayout.visibility = View.GONE
            staffLinearLayout.visibility = View.GONE
            questionnaireLinearLayout.visibility = View.GONE
            externalLinkEditText.setText(event.externalLink)
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Restores the bottom bar to what newInstance asked for, since transitionToFragment hides
        // it for child screens. Missing arguments mean hidden.
        val shouldShowBottomBar: Boolean = arguments?.getBoolean("shouldShowBottomBar") ?: false
        val nav: BottomNavigationView = requireActivity().findViewById(R.id.nav_view)
        if (shouldShowBottomBar) {
            nav.visibility = View.VISIBLE
        } else {
            nav.visibility = View.GONE
        }
    }



    /**
     * Binds every view, hides the lower form for events that already started, sizes and loads the
     * cover, and wires the cover and staff taps.
     */
    private fun setupViews(view: View) {
        eventCoverImageView = view.findViewById(R.id.eventCover_imageView_EditBusinessEventFragment)
        scrollView = view.findViewById(R.id.scrollView_EditBusinessEventFragment)
        restOfEditLinearLayout = view.findViewById(R.id.restOfEdit_linearLayout_EditBusinessEventFragment)
        cancelButton = view.findViewById(R.id.cancel_button_EditBusinessEventFragment)
        saveButton = view.findViewById(R.id.save_button_EditBusinessEventFragment)
        progressBarLinearLayout = view.findViewById(R.id.progressBarLinearLayout_EditBusinessEventFragment)
        eventNameEditText = view.findViewById(R.id.eventName_editText_EditBusinessEventFragment)
        priceFreeLinearLayout = view.findViewById(R.id.priceFree_linearLayout_EditBusinessEventFragment)
        freeCircleImageView = view.findViewById(R.id.free_circle_imageView_EditBusinessEventFragment)
        pricePaidLinearLayout = view.findViewById(R.id.pricePaid_linearLayout_EditBusinessEventFragment)
        paidCircleImageView = view.findViewById(R.id.paid_circle_imageView_EditBusinessEventFragment)
        externalLinkLinearLayout = view.findViewById(R.id.externalLink_linearLayout_EditBusinessEventFragment)
        externalLinkEditText = view.findViewById(R.id.externalLink_editText_EditBusinessEventFragment)
        priceLinearLayout = view.findViewById(R.id.price_linearLayout_EditBusinessEventFragment)
        capacityLinearLayout = view.findViewById(R.id.capacity_linearLayout_EditBusinessEventFragment)
        capacityDisabledTextView = view.findViewById(R.id.capacity_disabled_EditBusinessEventFragment)
        staffLinearLayout = view.findViewById(R.id.staff_linearLayout_EditBusinessEventFragment)
        numberStaffTextView = view.findViewById(R.id.numberStaff_textView_EditBusinessEventFragment)
        numberStaff2TextView = view.findViewById(R.id.numberStaff2_textView_EditBusinessEventFragment)
        activityTagTextView = view.findViewById(R.id.activityTag_textView_EditBusinessEventFragment)
        activityTagLinearLayout = view.findViewById(R.id.linearLayout_activityTag_EditBusinessEventFragment)
        startDateLinearLayout = view.findViewById(R.id.startDateTime_linearLayout_EditBusinessEventFragment)
        startDateTextView = view.findViewById(R.id.startDateAndTime_textView_EditBusinessEventFragment)
        endDateLinearLayout = view.findViewById(R.id.endDateTime_linearLayout_EditBusinessEventFragment)
        endDateTextView = view.findViewById(R.id.endDateAndTime_textView_EditBusinessEventFragment)
        questionnaireLinearLayout = view.findViewById(R.id.questionnaire_linearLayout_EditBusinessEventFragment)
        questionnaireTextView = view.findViewById(R.id.questionnaire_textView_EditBusinessEventFragment)
        genderLinearLayout = view.findViewById(R.id.gender_linearLayout_EditBusinessEventFragment)
        genderTextView = view.findViewById(R.id.gender_textView_EditBusinessEventFragment)
        descriptionLinearLayout = view.findViewById(R.id.linearLayout_description_EditBusinessEventFragment)
        descriptionTextView = view.findViewById(R.id.descriptionInput_textView_EditBusinessEventFragment)
        locationLinearLayout = view.findViewById(R.id.linearLayout_location_EditBusinessEventFragment)
        locationTextView = view.findViewById(R.id.location_textView_EditBusinessEventFragment)

        // An event whose start is now or already past keeps only the upper part of the form;
        // restOfEditLinearLayout is hidden.
        if (event.startDate <= Date()) {
            restOfEditLinearLayout.visibility = View.GONE
        } else {
            restOfEditLinearLayout.visibility = View.VISIBLE
        }

        // The cover is a square as wide as the screen minus 32dp. If the screen is 1080 px wide
        // and 32dp comes to 96 px, the cover is 984 by 984 px.
        val screenWidth = getScreenWidth()
        val desiredWidth = screenWidth - dpToPixels(32f)
        eventCoverImageView.layoutParams = RelativeLayout.LayoutParams(
            desiredWidth,
            desiredWidth
        )



        // One rounded gray drawable is tinted dark gray and set as the backdrop behind whichever
        // photo loads below. Each branch also uses the same resource as the Picasso placeholder.
        val drawable: Drawable? = requireActivity().getDrawable(R.drawable.rounded_gray)

        // Only photo covers load an image here; other background types leave the image view as
        // laid out.
        if (event.cover.getCoverBackgroundType() == CoverBackgroundType.Photo) {
            if (event.cover.getPhotoType() == PhotoType.Unsplash) {
                // The Unsplash photo object on the event's cover is cleared. Display uses the
                // cropped URL stored on the cover, or a URL picked in this session.
                event.cover.unsplashPhoto = null
                if (event.cover.croppedUnsplashPhotoURL != null) {

                    // Load the image into the ImageView using Picasso
                    drawable?.setTint(Color.rgb(69, 69, 69))
                    eventCoverImageView.background = drawable
                    Picasso.get()
                        .load(event.cover.croppedUnsplashPhotoURL)
                        .placeholder(R.drawable.rounded_gray)  // placeholder while loading
                        .into(eventCoverImageView)

                } else if (unsplashPhotoUrl != null) {

                    // Load the image into the ImageView using Picasso
                    drawable?.setTint(Color.rgb(69, 69, 69))
                    eventCoverImageView.background = drawable
                    Picasso.get()
                        .load(unsplashPhotoUrl!!)
                        .placeholder(R.drawable.rounded_gray)  // placeholder while loading
                        .into(eventCoverImageView)

                }
            } else if (event.cover.getPhotoType() == PhotoType.Gallery) {
                val galleryPhotoURL = event.cover.getGalleryPhotoURL()
                drawable?.setTint(Color.rgb(69, 69, 69))
                eventCoverImageView.background = drawable
                Picasso.get()
                    .load(galleryPhotoURL)
                    .placeholder(R.drawable.rounded_gray)  // placeholder while loading
                    .into(eventCoverImageView)
            }

            // Clipping to the outline makes the rounded background shape clip the photo, and
            // center-crop fills the square without distortion.
            eventCoverImageView.clipToOutline = true
            eventCoverImageView.scaleType = ImageView.ScaleType.CENTER_CROP
        }

        eventCoverImageView.setOnClickListener {
            openPhotoOptions()
        }

        // Sends the current staff list under "staffBundle"/"staffUsers". The answer comes back in
        // onActivityResult under RequestCodeCreateEventStaffActivity, keyed
        // "staffUsersBundle"/"staffUsers".
        staffLinearLayout.setOnClickListener {
            hideKeyboard(requireActivity())
            val intent = Intent(requireActivity(), CreateEventStaffActivity::class.java)
            val bundle = Bundle()
            bundle.putSerializable("staffUsers", this.staffUsers)
            intent.putExtra("staffBundle", bundle)
            startActivityForResult(intent, RequestCodeCreateEventStaffActivity)
        }

    }

    /**
     * Registers the two launchers used by the gallery path. The picker result becomes a gallery
     * Cover, and the permission result either opens the picker or shows the denial toast.
     */
    private fun setupPhotoPermissions() {
        photoPickerLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                bottomSheetDialog.dismiss()
                if (result.resultCode == Activity.RESULT_OK) {
                    val uri: Uri? = result.data?.data
                    if (uri != null) {
                        // The URI string is kept for the save, which copies and uploads it. The
                        // Unsplash fields are cleared so the save cannot mix sources.
                        this.galleryBackgroundPhotoForCoverUriString = uri.toString()
                        this.unsplashPhotoUrl = null
                        this.unsplashPhotoAuthor = null
                        this.unsplashPhotoID = null

                        this.photoType = PhotoType.Gallery
                        // The Cover is built from a key map. The three checked flags are set false
                        // for every new cover.
                        val coverMap: MutableMap<String, Any> = mutableMapOf()
                        coverMap["coverPhotoType"] = photoType.toString()
                        coverMap["coverBackgroundType"] =
                            CoverBackgroundType.Photo.toString()
                        this.galleryBackgroundPhotoForCoverUriString?.let { uriString ->
                            coverMap["galleryBackgroundPhotoForCoverUriString"] = uriString
                        }
                        coverMap["isEventNameChecked"] = false
                        coverMap["isStartTimeDateChecked"] = false
                        coverMap["isLocationChecked"] = false
                        val cover = Cover(
                            coverMap
                        )
                        this.cover = cover
                        setUpCover(cover)
                    }
                }
            }

        requestPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
                if (isGranted) {
                    launchPhotoPicker()
                } else {
                    showPhotosDeniedToast()
                }
            }
    }

    private fun showPhotosDeniedToast() {
        val message = getString(R.string.toast_permission_photos_denied)
        // Show toast or any other UI element to inform the user that permission was denied
        Toast.makeText(requireActivity(), message, Toast.LENGTH_LONG).show()
    }

    /**
     * Builds a fresh BottomSheetDialog on each call and stores it in the field. The picker result
     * callbacks later dismiss that same dialog.
     */
    fun openPhotoOptions() {
        bottomSheetDialog =
            BottomSheetDialog(requireActivity(), R.style.BottomSheetDialogTheme)
        val bottomSheetView: View = LayoutInflater.from(requireContext())
            .inflate(
                R.layout.bottom_sheet_gallery_or_unsplash,
                requireActivity().findViewById(R.id.linearLayout_BottomSheetPhotoOptions)
            )
        bottomSheetView.findViewById<TextView>(R.id.photoGallery_textView_BottomSheetPhotoOptions)
            .setOnClickListener {
                // Before Android 13 the picker opens without a runtime check. On 13 and later
                // READ_MEDIA_IMAGES must already be granted, or it is requested first.
                when {
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                            isPermissionGranted(Manifest.permission.READ_MEDIA_IMAGES) -> {
                        // You can use the API that requires the permission.
                        launchPhotoPicker()
                    }

                    else -> {
                        // You can directly ask for the permission.
                        // The registered ActivityResultCallback gets the result of this request.

                        requestPermissionOrShowRationale(Manifest.permission.READ_MEDIA_IMAGES)
                    }
                }
            }
        bottomSheetView.findViewById<TextView>(R.id.unsplashPhotos_textView_BottomSheetPhotoOptions)
            .setOnClickListener {
                // The Unsplash picker's result is handled in onActivityResult under
                // RequestCodeUnsplashActivity.
                startActivityForResult(
                    UnsplashPickerActivity.getStartingIntent(requireActivity(), false), RequestCodeUnsplashActivity
                )
                requireActivity().overridePendingTransition(
                    R.anim.slide_from_bottom,
                    R.anim.none
                )
            }
        bottomSheetView.findViewById<TextView>(R.id.cancel_textView_BottomSheetPhotoOptions)
            .setOnClickListener {
                bottomSheetDialog.dismiss()
            }
        bottomSheetDialog.setContentView(bottomSheetView)
        bottomSheetDialog.show()
    }

    // Function to check if a permission is granted
    private fun isPermissionGranted(permission: String): Boolean {
        // Compares the check result with PERMISSION_GRANTED, so any other result counts as not
        // granted.
        return ContextCompat.checkSelfPermission(
            requireActivity(),
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    // Function to request a permission or show a rationale dialog
    private fun requestPermissionOrShowRationale(permission: String) {
        // Android returns true here after the user has denied once without choosing not to be
        // asked again. In that case a dialog explains first, and otherwise the system prompt
        // appears directly.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                requireActivity(),
                permission
            )
        ) {
            // Show an explanation to the user why this permission is needed
            showPermissionRationaleDialog(permission)
        } else {
            // Directly request permission
            requestPermissionLauncher.launch(permission)
        }
    }

    // Function to show a rationale dialog
    private fun showPermissionRationaleDialog(permission: String) {
        // The positive button launches the same permission request; the negative button only
        // closes the dialog.
        val TITLE = getString(R.string.permission_needed)
        val MESSAGE = getString(R.string.app_needs_access_images)
        val EN_OK = getString(R.string.OK)
        val CANCEL = getString(R.string.cancel)
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(TITLE)
            .setMessage(MESSAGE)
            .setPositiveButton(EN_OK) { _, _ ->
                // User clicked OK button
                requestPermissionLauncher.launch(permission)
            }
            .setNegativeButton(CANCEL, null)

        // Create the AlertDialog
        val dialog = builder.create()
        // The buttons are styled inside the show listener, because AlertDialog.getButton returns
        // null until the dialog is shown.
        dialog.setOnShowListener {

            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(Color.DKGRAY)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(Color.DKGRAY)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false)
        }
        dialog.show()
    }

    // Function to launch the photo picker after permission is granted
    private fun launchPhotoPicker() {
        // ACTION_OPEN_DOCUMENT restricted to images returns a content URI, which handleSaveEvent
        // later copies into app storage before uploading.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            type = "image/*"
        }
        photoPickerLauncher.launch(intent)
    }

    /**
     * Handles two request codes: an Unsplash pick becomes an Unsplash Cover, and a staff list
     * result replaces staffUsers and refreshes the count labels.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodeUnsplashActivity) {
            this.photoType = PhotoType.Unsplash
            // The sheet closes as soon as the Unsplash picker returns OK, even when no photo comes
            // back.
            bottomSheetDialog.dismiss()
            val photos = data?.getParcelableArrayListExtra<UnsplashPhoto>(
                "EXTRA_PHOTOS"
            )
            if (photos.isNullOrEmpty()) {
                return
            }
            // Only the first returned photo is used. Its regular-size URL, author name and id feed
            // both the Cover and the save.
            val photo = photos[0]
            this.unsplashPhotoUrl = photo.urls.regular
            this.unsplashPhotoAuthor = photo.user.name
            this.unsplashPhotoID = photo.id

            // The gallery URI is cleared so the save's Unsplash branch is the only cover source.
            this.galleryBackgroundPhotoForCoverUriString = null
            val coverMap: MutableMap<String, Any> = mutableMapOf()
            coverMap["coverPhotoType"] = photoType.toString()
            coverMap["coverBackgroundType"] =
                CoverBackgroundType.Photo.toString()
            this.unsplashPhotoID?.let { photoID ->
                coverMap["coverUnsplashPhotoID"] = photoID
            }
            this.unsplashPhotoUrl?.let { uRLString ->
                coverMap["coverUnsplashPhotoUrl"] = uRLString
            }
            this.unsplashPhotoAuthor?.let { authorName ->
                coverMap["coverUnsplashAuthorName"] = authorName
            }
            coverMap["isEventNameChecked"] = false
            coverMap["isStartTimeDateChecked"] = false
            coverMap["isLocationChecked"] = false
            val cover = Cover(
                coverMap
            )
            this.cover = cover
            setUpCover(cover)
        }
        // data must be non-null for the staff branch; the returned list replaces staffUsers
        // entirely rather than being merged into it.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodeCreateEventStaffActivity && data != null) {
            val intentBundle = data.getBundleExtra("staffUsersBundle")
            this.staffUsers = intentBundle?.getSerializable("staffUsers") as ArrayList<User>
            if (staffUsers.isEmpty()) {
                numberStaffTextView.text = "0"
                numberStaff2TextView.text = getString(R.string.staffMembers)
            } else {
                numberStaffTextView.text = "${staffUsers.size}"
                if (staffUsers.size == 1) {
                    numberStaff2TextView.text = getString(R.string.staffMember)
                } else {
                    numberStaff2TextView.text = getString(R.string.staffMembers)
                }
            }
        }

    }

    /**
     * Shows a newly picked cover. A gallery URI is decoded into a Bitmap, and an Unsplash URL is
     * loaded with Picasso.
     */
    private fun setUpCover(cover: Cover) {
        // Set up background based on backgroundType and backgroundPhotoType
        if (cover.getPhotoType() == PhotoType.Gallery) {
            // MediaStore.Images.Media.getBitmap decodes the full image synchronously on the
            // calling thread; both callers run on the main thread.
            val imageUri: Uri = Uri.parse(cover.galleryBackgroundPhotoForCoverUriString)
            val bitmap: Bitmap = MediaStore.Images.Media.getBitmap(
                requireActivity().contentResolver,
                imageUri
            )
            eventCoverImageView.setImageBitmap(bitmap)
        } else if (cover.getPhotoType() == PhotoType.Unsplash) {
            val unsplashURLString = cover.getUnsplashPhotoURL()
            unsplashURLString?.let {
                // A URL that fails isValidUrl leaves the image view unchanged.
                if (isValidUrl(unsplashURLString)) {
                    Picasso.get()
                        .load(unsplashURLString)
                        .into(eventCoverImageView)
                }
            }
        }
    }

    /**
     * Copies the event into the working properties and labels. These copies are the baseline that
     * handleSaveEvent compares against.
     */
    private fun setupValues() {
        eventNameEditText.setText(event.eventName)
        val priceType = (event.eventPriceType)
        eventPriceType = priceType
        // Selecting a circle also assigns eventPriceType. A type that is neither Free nor Paid
        // leaves both circles as laid out.
        if (eventPriceType == EventPriceType.Free) {
            selectPriceFree()
        } else if (eventPriceType == EventPriceType.Paid) {
            selectPricePaid()
        }
        // Capacity is shown as plain text; nothing here edits it.
        capacityDisabledTextView.text = "${event.numberMaxParticipants}"
        activityTag = event.activityTag
        updateActivityTagAppearance()
        startDate = event.startDate
        endDate = event.endDate
        // Each date label is the formatted date, a space, then the formatted time.
        startDateTextView.text = "${getDateFormatted(event.startDate)} ${
            getTimeFormatted(
                event.startDate
            )
        }"
        endDateTextView.text = "${getDateFormatted(event.endDate)} ${
            getTimeFormatted(
                event.endDate
            )
        }"
        streetAddress = event.streetAddress
        streetLatitude = event.streetAddressLatitude
        streetLongitude = event.streetAddressLongitude
        locationTextView.text = streetAddress
        eventGenderType = event.eventGenderType
        // Null and any other gender value both fall to the "all" label.
        if (eventGenderType == GenderType.Woman) {
            genderTextView.text = getString(R.string.gender_women)
        } else if (eventGenderType == GenderType.Man) {
            genderTextView.text = getString(R.string.gender_men)
        } else if (eventGenderType == GenderType.Nonbinary) {
            genderTextView.text = getString(R.string.gender_nonbinary)
        } else {
            genderTextView.text = getString(R.string.gender_all)
        }
        // Shares the event's list object. The reference check at save therefore sees no change
        // until a new list is handed back.
        surveyQuestions = event.surveyQuestions
        questionnaireTextView.text =
            getString(R.string.Questionnaire_questions) + ": ${event.surveyQuestions.size}"
        accessControlType = event.accessControlType
        // A null or blank description leaves the label's laid-out text and color.
        if (event.description?.isNotBlank() == true) {
            eventDescription = event.description.toString()
            descriptionTextView.text = event.description
            descriptionTextView.setTextColor(Color.WHITE)
        }
    }

    /**
     * Pops this fragment when the back stack has entries, otherwise finishes the activity. The
     * context must be a FragmentActivity.
     */
    private fun closeFragment() {
        // Handle back navigation
        val activity = context as FragmentActivity
        val fragmentManager = activity.supportFragmentManager
        if (fragmentManager.backStackEntryCount > 0) {
            fragmentManager.popBackStack()
        } else {
            activity.finish()
        }
    }

    /**
     * Wires every row. Most rows hide the keyboard and add a child fragment that reports back
     * through one of the interface handlers below.
     */
    private fun setupListeners(view: View) {
        cancelButton.setOnClickListener {
            closeFragment()
        }



        activityTagLinearLayout.setOnClickListener {
            hideKeyboard(requireActivity())
            val newFragment: EditActivityTagFragment =
                EditActivityTagFragment
                    .newInstance(this.activityTag)
            // this always implements the interface, so the let block always runs.
            val listenerFragment: EditEventActivityTagFragmentInterface? = this
            listenerFragment?.let {
                newFragment.useInterface(it)
                transitionToFragment(newFragment)
            }
        }

        questionnaireLinearLayout.setOnClickListener {
            hideKeyboard(requireActivity())
            // The child gets a copy, so its edits never touch the current list. It hands back a
            // different object, which makes the save's reference check detect the change.
            val newFragment = EditEventSurveyFragment.newInstance(ArrayList(surveyQuestions))
            newFragment.useInterface(this)
            transitionToFragment(newFragment)
        }

        // The paid row opens the transfer details screen; it does not select the paid price type.
        // The free row has no listener here.
        pricePaidLinearLayout.setOnClickListener {
            openTransferDetailsActivity()
        }

        startDateLinearLayout.isEnabled = true
        startDateLinearLayout.setOnClickListener {
            hideKeyboard(requireActivity())
            // The dialogs open on today's date and the current time, and minDate below blocks
            // earlier days.
            val currentDate = Calendar.getInstance()
            val year = currentDate.get(Calendar.YEAR)
            val month = currentDate.get(Calendar.MONTH)
            val day = currentDate.get(Calendar.DAY_OF_MONTH)
            val datePickerDialog =
                DatePickerDialog(requireActivity(), R.style.MyDatePickerDialogTheme,
                    { _, selectedYear, selectedMonth, selectedDay ->
                        val timePickerDialog = TimePickerDialog(
                            requireActivity(),
                            R.style.MyDatePickerDialogTheme,
                            TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                                val dateTime = Calendar.getInstance()
                                dateTime.set(
                                    selectedYear,
                                    selectedMonth,
                                    selectedDay,
                                    hourOfDay,
                                    minute
                                )

                                // Start floor example: at 10:00, picking 10:05 is before 10:15, so
                                // a toast shows and the start becomes 10:15. Picking 10:30 is
                                // kept.
                                val oneHourFromSharedCalendar = Calendar.getInstance().apply {
                                    add(Calendar.MINUTE, 15)
                                }

                                if (dateTime.before(oneHourFromSharedCalendar)) {
                                    // The selected time is in the past or less than 15 minutes from now
                                    val tooltipMessage = getString(R.string.start_time_error_toast)
                                    Toast.makeText(
                                        requireActivity(),
                                        tooltipMessage,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    // Set the time to the current time + 15 minutes
                                    dateTime.time = oneHourFromSharedCalendar.time
                                }
                                // The formatter prints a 24-hour time without a leading zero, for
                                // example "Mar 05, 2024 9:05".
                                startDate = dateTime.time
                                val waveDateTimeFormat =
                                    SimpleDateFormat(
                                        "MMM dd, yyyy H:mm",
                                        Locale.getDefault()
                                    )
                                startDateTextView.text = waveDateTimeFormat.format(startDate)
                                // Choosing a start always resets the end to three hours later. A
                                // start of 18:30 gives an end of 21:30, replacing any end picked
                                // before.
                                dateTime.add(Calendar.HOUR_OF_DAY, 3)
                                endDate = dateTime.time
                                val waveDateTimeFormatEnd =
                                    SimpleDateFormat(
                                        "MMM dd, yyyy H:mm",
                                        Locale.getDefault()
                                    )
                                endDateTextView.text = waveDateTimeFormatEnd.format(endDate)

                            },
                            currentDate.get(Calendar.HOUR_OF_DAY),
                            currentDate.get(Calendar.MINUTE),
                            true
                        )
                        timePickerDialog.show()
                    }, year, month, day
                )
            // minDate only limits the day. The time rule is enforced in the time callback above.
            datePickerDialog.datePicker.minDate = currentDate.timeInMillis
            datePickerDialog.show()
        }



        endDateLinearLayout.setOnClickListener {
            hideKeyboard(requireActivity())
            val currentDate = Calendar.getInstance()
            // With a start set, the dialogs open at start plus 15 minutes. Without one they open
            // at the current date and time.
            if (this.startDate != null) {
                val sharedCalendarTimePlus15Minutes =
                    Calendar.getInstance().apply {
                        time = startDate!!
                        add(Calendar.MINUTE, 15)
                    }
                currentDate.time = sharedCalendarTimePlus15Minutes.time
            }
            val year = currentDate.get(Calendar.YEAR)
            val month = currentDate.get(Calendar.MONTH)
            val day = currentDate.get(Calendar.DAY_OF_MONTH)
            val datePickerDialog =
                DatePickerDialog(requireActivity(), R.style.MyDatePickerDialogTheme,
                    { _, selectedYear, selectedMonth, selectedDay ->
                        val timePickerDialog = TimePickerDialog(
                            requireActivity(),
                            R.style.MyDatePickerDialogTheme,
                            TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->

                                val dateTime = Calendar.getInstance()
                                dateTime.set(
                                    selectedYear,
                                    selectedMonth,
                                    selectedDay,
                                    hourOfDay,
                                    minute
                                )
                                // 15 * 60 * 1000 = 900000 ms. Example: with a start of 20:00, an
                                // end of 20:10 is only 600000 ms later, so it is rejected and the
                                // end becomes 23:00. An end before the start gives a negative
                                // difference and is rejected the same way.
                                if (this.startDate != null && dateTime.time.time - this.startDate!!.time < 15 * 60 * 1000L) {
                                    // The selected end time is less than 15 minutes after the start time
                                    // Show an alert to let the user know
                                    val tooltipMessage =
                                        getString(R.string.end_time_error_toast)
                                    Toast.makeText(
                                        requireActivity(),
                                        tooltipMessage,
                                        Toast.LENGTH_SHORT
                                    ).show()

                                    // Rejected ends fall back to start plus three hours, the same
                                    // default the start picker sets.
                                    val defaultEndTimeCalendar = Calendar.getInstance().apply {
                                        time = startDate!!
                                        add(Calendar.HOUR_OF_DAY, 3)
                                    }
                                    endDate = defaultEndTimeCalendar.time
                                } else {
                                    endDate = dateTime.time
                                }

                                val waveDateTimeFormatEnd =
                                    SimpleDateFormat(
                                        "MMM dd, yyyy H:mm",
                                        Locale.getDefault()
                                    )
                                endDateTextView.text = waveDateTimeFormatEnd.format(endDate)
                            },
                            currentDate.get(Calendar.HOUR_OF_DAY),
                            currentDate.get(Calendar.MINUTE),
                            true //if it should be 24Hour
                        )
                        timePickerDialog.show()
                    }, year, month, day
                )
            // The earliest day is the day of start plus 15 minutes, or today when no start is set.
            datePickerDialog.datePicker.minDate = currentDate.timeInMillis
            datePickerDialog.show()
        }
        locationLinearLayout.setOnClickListener {
            // Without both coordinates the tap does nothing, because the location fragment needs
            // non-null latitude and longitude.
            if (streetLatitude == null || streetLongitude == null) {
                return@setOnClickListener
            }
            hideKeyboard(requireActivity())
            val newFragment: EditEventLocationFragment =
                EditEventLocationFragment
                    .newInstance(
                        streetAddress, streetLatitude!!, streetLongitude!!
                    )
            val listenerFragment: EditEventLocationFragmentInterface? = this
            listenerFragment?.let {
                newFragment.useInterface(it)
                transitionToFragment(newFragment)
            }

        }
        // The gender fragment gets the current selection, which may be null, and reports back
        // through handleSendGenderType.
        genderLinearLayout.setOnClickListener {
            hideKeyboard(requireActivity())
            val newFragment: EditEventGenderFragment =
                EditEventGenderFragment.newInstance(eventGenderType)
            val listenerFragment: EditEventGenderFragmentInterface? =
                this
            listenerFragment?.let {
                newFragment.useInterface(it)
                transitionToFragment(newFragment)
            }
        }
        // Opens with the working description, not the stored one, so edits made earlier in this
        // session carry over.
        descriptionLinearLayout.setOnClickListener {
            hideKeyboard(requireActivity())
            val newFragment: EditEventDescriptionFragment =
                EditEventDescriptionFragment
                    .newInstance(eventDescription)
            val listenerFragment: EditEventDescriptionFragmentInterface? =
                this
            listenerFragment?.let {
                newFragment.useInterface(it)
                transitionToFragment(newFragment)
            }
        }
        saveButton.setOnClickListener {
            handleSaveEvent()
        }
    }


    /**
     * Only events without ticket management need a link; ticket-managed events always pass. A link
     * must be non-empty, pass isValidUrl and match the regex, otherwise a toast shows and false is
     * returned.
     */
    private fun checkExternalLink(): Boolean {
        if (!event.needsTicketManagement) {
            val uriString = externalLinkEditText.text.toString().trim()
            if (uriString.isEmpty() || !isValidUrl(uriString)) {
                println("1 external link invalid $uriString")
                Toast.makeText(
                    requireActivity(),
                    getString(R.string.CreateEvent_invalidExternalLinkError),
                    Toast.LENGTH_SHORT
                ).show()
                return false
            }
            try {
                // The pattern needs http or https, then "://", at least one character, a dot, and
                // at least two more characters.
                val regex = Regex("http[s]?://.+\\..{2,}")
                // findAll scans substrings, so a match anywhere in the text is enough. none() is
                // true only when there is no match at all.
                val regexCheck = regex.findAll(uriString).none()
                if (regexCheck) {
                    println("2 external link invalid $uriString")
                    Toast.makeText(
                        requireActivity(),
                        getString(R.string.CreateEvent_invalidExternalLinkError),
                        Toast.LENGTH_SHORT
                    ).show()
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
     * The save button and the progress row swap visibility, so the button is hidden while a save
     * runs.
     */
    private fun showLoading() {
        saveButton.visibility = View.GONE
        progressBarLinearLayout.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        saveButton.visibility = View.VISIBLE
        progressBarLinearLayout.visibility = View.GONE
    }

    /**
     * Validates only the fields that changed, then diffs every working property against the event.
     * Each change is put into post, applied to event and counted, then the map is saved directly
     * or after a cover upload.
     */
    fun handleSaveEvent() {
        showLoading()
        var updateCounter = 0
        // The name is checked only when it differs from the stored one. Example: changing it to
        // three spaces fails, because trim() leaves it empty.
        if (event.eventName != eventNameEditText.text.toString()) {
            if (eventNameEditText.text.isNullOrEmpty() || eventNameEditText.text.toString()
                    .trim().isEmpty()
            ) {
                showErrorViewWithMessage(getString(R.string.noEventNameError))
                hideLoading()
                return
            }
        }
        // A start or address check runs only if the value changed. A null value there stops the
        // save with a toast.
        if (event.startDate != startDate) {
            if (startDate == null) {
                showErrorViewWithMessage(getString(R.string.noStartDateError))
                hideLoading()
                return
            }
        }
        if (event.streetAddress != streetAddress) {
            if (streetAddress == null) {
                showErrorViewWithMessage(getString(R.string.noAddressError))
                hideLoading()
                return
            }
        }
        if (!checkExternalLink()) {
            hideLoading()
            return
        }
        saveButton.isEnabled = false
        // Same reference as event, so every assignment below to event also changes updatedEvent
        // before the database write happens.
        val updatedEvent: Event = event
        // The keys are child paths for Firebase updateChildren, where a null value deletes that
        // child.
        val post: MutableMap<String, Any?> = mutableMapOf()
        if (event.eventName != eventNameEditText.text.toString()) {
            post["eventName"] = eventNameEditText.text.toString()
            event.eventName = eventNameEditText.text.toString()
            updateCounter++
        }
        if (event.eventPriceType != eventPriceType) {
            post["eventPriceType"] = eventPriceType.toString()
            event.eventPriceType = eventPriceType!!
            updateCounter++
        }
        if (event.description != eventDescription) {
            post["description"] = eventDescription
            event.setEventDescription(eventDescription)
            updateCounter++
        }
        // Clearing the tag or the gender puts null in the map, which deletes the stored field.
        if (event.activityTag != activityTag) {
            if (activityTag != null) {
                post["eventActivityTag"] = activityTag!!
                event.activityTag = activityTag
            } else {
                post["eventActivityTag"] = null
                event.activityTag = null
            }
            updateCounter++
        }
        if (event.eventGenderType != eventGenderType) {
            if (eventGenderType != null) {
                post["eventGenderType"] = eventGenderType!!
                event.eventGenderType = eventGenderType
            } else {
                post["eventGenderType"] = null
                event.eventGenderType = null
            }
            updateCounter++
        }
        // The end is only compared after a start change, or on its own when the start is
        // unchanged. Example: moving only the end writes endTimestamp alone, while moving the
        // start also writes the end the picker derived.
        if (event.startDate != startDate) {
            startDate?.let {
                post["startTimestamp"] = it.time
                event.startDate = it
                updateCounter++
                if (event.endDate != endDate) {
                    endDate?.let {
                        post["endTimestamp"] = it.time
                        event.endDate = it
                        updateCounter++
                    }
                }
            }
        } else if (event.endDate != endDate) {
            endDate?.let {
                post["endTimestamp"] = it.time
                event.endDate = it
                updateCounter++
            }
        }
        // The address and each coordinate are written only when non-null and different, so a null
        // working value never clears the stored one.
        if (streetAddress != null) {
            if (event.streetAddress != streetAddress) {
                post["streetAddress"] = streetAddress!!
                event.streetAddress = streetAddress!!
                updateCounter++
            }
        }
        if (streetLatitude != null) {
            if (event.streetAddressLatitude != streetLatitude) {
                post["streetLatitude"] = streetLatitude!!
                event.streetAddressLatitude = streetLatitude!!
                updateCounter++
            }
        }
        if (streetLongitude != null) {
            if (event.streetAddressLongitude != streetLongitude) {
                post["streetLongitude"] = streetLongitude!!
                event.streetAddressLongitude = streetLongitude!!
                updateCounter++
            }
        }
        // Mirrors the value set in setupValues; it differs only if accessControlType was changed
        // from outside this class.
        if (event.accessControlType != accessControlType) {
            post["accessControlType"] = accessControlType.toString()
            event.accessControlType = accessControlType
            updateCounter++
        }
        // Written in the shape CreateBusinessEventPreviewActivity writes them.
        if (surveyQuestions !== event.surveyQuestions) {
            val surveyQuestionsMap = hashMapOf<String, Any>()
            surveyQuestions.forEachIndexed { index, question ->
                val questionBundle = hashMapOf<String, Any>(
                    "questionId" to question.numberId,
                    "questionTitle" to question.title,
                    "questionType" to question.type.description
                )
                // Options are keyed from 1. Example: options Yes and No become "1" to Yes and "2"
                // to No under questionOptions.
                if (question.options.isNotEmpty()) {
                    questionBundle["questionOptions"] =
                        question.options.mapIndexed { i, option -> (i + 1).toString() to option.text }.toMap()
                }
                // Questions are keyed from 1 in list order, so the second question is stored under
                // "2".
                surveyQuestionsMap[(index + 1).toString()] = questionBundle
            }
            // An empty questionnaire becomes null and deletes the stored field.
            post["surveyQuestions"] = surveyQuestionsMap.ifEmpty { null }
            // The identity check above guarantees the two lists are different objects, so clearing
            // the event's list cannot empty the source list before addAll.
            event.surveyQuestions.clear()
            event.surveyQuestions.addAll(surveyQuestions)
            updateCounter++
        }
        // Any reported details are written in full and counted once, even when they equal the
        // stored details.
        bankAccountDetails?.let {
            post["ticketAccountName"] = it.accountName
            post["ticketAccountRut"] = it.accountRut
            post["ticketAccountBank"] = it.accountBank.toString()
            post["ticketBankAccountType"] = it.bankAccountType.description
            post["ticketAccountNumber"] = it.accountNumber
            post["ticketAccountEmail"] = it.accountEmail
            event.bankTransferPaymentDetails = BankTransferPaymentDetails(it)
            updateCounter++
        }
        // Staff changes are diffed by uid. Removed members lose their staff-events entry, added
        // members get one, and both changes also go into post and into staff-users.
        if (currentUser != null) {
            // Get the current time in milliseconds
            val currentTimeMillis = System.currentTimeMillis()
            val oldStaffUsers = event.staff
            // oldStaffUsers is of type List<User>, create a new list of UIDs
            val oldStaffUIDs = oldStaffUsers.map { it.uid }.toSet()
            val staffUIDs = this.staffUsers.map { it.uid }.toSet()

            // Now find added and removed staff
            val addedStaff = staffUIDs.subtract(oldStaffUIDs)
            val removedStaff = oldStaffUIDs.subtract(staffUIDs)

            val staffEventsRef = FirebaseDatabase.getInstance().reference


            // Remove staff members from the database
            for (uid in removedStaff) {
                staffEventsRef
                    .child("staff-events")
                    .child(uid)
                    .child(event.eventID)
                    .removeValue()
            }

            // Add new staff members to the database
            for (uid in addedStaff) {
                staffEventsRef
                    .child("staff-events")
                    .child(uid)
                    .child(event.eventID)
                    .updateChildren(
                        hashMapOf<String, Any?>(
                            "timestamp" to currentTimeMillis,
                            "hostRequested" to currentUser!!.uid,
                            "seen" to false
                        )
                    )
            }

            // If any changes are detected, update the staffUsers in the database
            if (addedStaff.isNotEmpty() || removedStaff.isNotEmpty()) {
                // Create a new map for staffUsers
                val updatedStaffList = mutableMapOf<String, Any?>()

                // Loop through the added and removed staff; members who stay keep their stored entry
                for (uid in addedStaff) {
                    // Every added staff member is stored as not accepted, except the current
                    // user, who is marked accepted.
                    updatedStaffList[uid] = mapOf(
                        "accepted" to (uid == currentUser?.uid)
                    )
                }
                for (uid in removedStaff) {
                    updatedStaffList[uid] = null
                }

                // Update the staffUsers field in the post map; an empty staff list removes the field
                if (updatedStaffList.isEmpty()) {
                    post["staffUsers"] = null
                } else {
                    // Slash keys make updateChildren change single members. "staffUsers/C" sets
                    // C's entry, and "staffUsers/A" with null deletes A.
                    for ((uid, value) in updatedStaffList) {
                        post["staffUsers/$uid"] = value
                    }
                }

                // Update the staffUsers field in the local event instance
                event.staff = this.staffUsers

                // Update the staff-users reference in the database
                val updates: Map<String, Any?> =
                    updatedStaffList.mapKeys { "${event.eventID}/${it.key}" }
                // Writes only the added and removed members under staff-users/<eventID>. Removing
                // every member deletes the node.
                staffEventsRef
                    .child("staff-users")
                    .updateChildren(updates)
            }
        }
        // Compared for every event type, using whatever text the link field holds.
        if (event.externalLink != externalLinkEditText.text.toString()) {
            post["externalLink"] = externalLinkEditText.text.toString()
            event.externalLink = externalLinkEditText.text.toString()
            updateCounter++
        }
        // Runs only when a cover was picked in this session. A gallery pick saves after the upload
        // callback, an Unsplash pick with an id saves directly, and with no pick the run block
        // saves.
        this.photoType?.let {
            // Compare cover.photoType with this.photoType to determine if there is an actual update
            if (it != event.cover.getPhotoType()) {
                post["coverPhotoType"] = it
                event.cover.setPhotoType(it)
                updateCounter++
            } // Update counter could still be zero at this point
            // The picker's URI string is parsed again here. A content URI is copied to a file
            // named by the current milliseconds before upload.
            if (this.photoType == PhotoType.Gallery) {
                var uri: Uri = Uri.parse(this.galleryBackgroundPhotoForCoverUriString)
                // Copy content URIs into internal storage before uploading
                val timestampAsFileName = System.currentTimeMillis()
                if (uri.scheme == "content") {
                    uri = copyFileToInternalStorage(
                        uri,
                        timestampAsFileName.toString()
                    )
                }
                uploadImageToFirebaseStorage(
                    uri,
                    post,
                    updateCounter,
                    updatedEvent
                )
            } else {
                // For an Unsplash cover, the regular URL is stored as the cropped URL and the
                // gallery URL is set to null, which deletes it.
                if (this.photoType == PhotoType.Unsplash) {
                    if (this.unsplashPhotoID != null) {
                        if (this.unsplashPhotoUrl != null) {
                            post["croppedUnsplashPhotoURL"] = this.unsplashPhotoUrl!!
                            event.cover.croppedUnsplashPhotoURL = this.unsplashPhotoUrl!!
                        }
                        post["coverGalleryPhotoURL"] = null
                        post["coverUnsplashPhotoID"] = this.unsplashPhotoID!!
                        event.cover.setUnsplashPhotoID(this.unsplashPhotoID!!)
                        saveEditedPostToDatabase(
                            post,
                            updateCounter,
                            updatedEvent
                        )
                    }
                }
            }
        } ?: run {
            saveEditedPostToDatabase(
                post,
                updateCounter,
                updatedEvent
            )
        }
    }

    /**
     * Uploads under event_images/<uid>/<random UUID>. On success it fetches the download URL, adds
     * it to post and the event's cover, and then saves. A failure at either step only restores the
     * save button.
     */
    private fun uploadImageToFirebaseStorage(
        uri: Uri,
        post: MutableMap<String, Any?>,
        updateCounter: Int,
        updatedEvent: Event,
    ) {
        // Without a signed-in user the method returns before uploading.
        if (currentUser == null) return
        // generates random string as filename so that each post has an individual filename
        val filename = UUID.randomUUID().toString()
        val chatUserID = currentUser!!.uid
        Log.d("uploadImageToFirebaseStorage", "uri is $uri")
        val ref = FirebaseStorage.getInstance().getReference("/event_images/$chatUserID/$filename")
        ref.putFile(uri)
            .addOnSuccessListener {
                ref.downloadUrl.addOnSuccessListener {
                    val downloadUrl = it.toString()
                    post["coverGalleryPhotoURL"] = downloadUrl
                    event.cover.setGalleryPhotoURL(downloadUrl)
                    saveEditedPostToDatabase(
                        post,
                        updateCounter,
                        updatedEvent
                    )
                }.addOnFailureListener { hideLoading() }
            }
            .addOnFailureListener {
                hideLoading()
                Log.d("CBEPreviewActivity", "Failed to upload image to storage: ${it.message}")
            }
    }

    /**
     * Adds an "edited" entry holding the current time and the change count, then applies post to
     * user-posts/<eventID>. Example: a new name and description give counter 2.
     */
    internal fun saveEditedPostToDatabase(
        post: MutableMap<String, Any?>,
        updateCounter: Int,
        updatedEvent: Event,
    ) {
        val counter: MutableMap<String, Any?> = mutableMapOf()
        counter["timestamp"] = System.currentTimeMillis()
        counter["counter"] = updateCounter
        post["edited"] = counter
        val failedErrorMessage =
            requireActivity().getString(R.string.edit_profile_failed_update)
        val userPostsRef = FirebaseDatabase.getInstance().reference.child("user-posts")
        // Every later step runs only when this first write succeeds; a failure shows a toast and
        // restores the save button.
        userPostsRef.child(event.eventID)
            .updateChildren(post)
            .addOnCompleteListener { task1: Task<Void> ->
                if (task1.isSuccessful) {
                    // Handle success
                    Log.d("TAG", "Successfully saved post to 'user-posts'")

                    // Public updates
                    if (event.eventPrivacyType == EventPrivacyType.Public) {
                        FirebaseDatabase.getInstance().reference.child("user-posts-public")
                            .child(event.eventID)
                            .updateChildren(post)
                            .addOnSuccessListener {
                            }
                            .addOnFailureListener {
                                hideLoading()
                                showErrorViewWithMessage(failedErrorMessage)
                            }
                    }

                    // Location updates
                    streetLatitude?.let { latitude ->
                        streetLongitude?.let { longitude ->
                            val ref = FirebaseDatabase.getInstance().reference.child("business-posts-geo")
                            val geoFire = GeoFire(ref)
                            geoFire.setLocation(
                                event.eventID,
                                GeoLocation(latitude, longitude)
                            ) { _: String?, error: DatabaseError? ->
                                if (error != null) {
                                    Log.d("GeoFire", "Failed to save location to GeoFire: ${error.toString()}")
                                } else {
                                    Log.d("GeoFire", "Location saved successfully to GeoFire")
                                }
                            }
                        }
                    }

                    // UI update
                    val changedSuccessMessage =
                        requireActivity().getString(R.string.edit_profile_updated_successfully)
                    // The toast helper is shared, so the success message uses the same toast as
                    // errors.
                    showErrorViewWithMessage(changedSuccessMessage)

                    // Update events list and call handleSend
                    val updatedEventIndex = events.indexOfFirst { it.eventID == updatedEvent.eventID }
                    if (updatedEventIndex != -1) {
                        events[updatedEventIndex] = updatedEvent
                    }
                    // The host callback runs before the fragment closes, so the lateinit interface
                    // must already be set.
                    editBusinessEventFragmentInterface.handleSendEvent(updatedEvent)
                    closeFragment()
                } else {
                    // Handle failure
                    showErrorViewWithMessage(failedErrorMessage)
                    hideLoading()
                }
            }
    }

    /**
     * Copies the content behind uri into filesDir under newFileName and returns a file URI. If
     * openInputStream returns null, an empty file is still created and returned.
     */
    fun copyFileToInternalStorage(uri: Uri, newFileName: String): Uri {
        val resolver = requireActivity().contentResolver

        val inputStream: InputStream? = resolver.openInputStream(uri)
        // Create a new file and write into it using FileOutputStream
        val file = File(requireActivity().applicationContext.filesDir, newFileName)
        val outputStream = FileOutputStream(file)

        // use closes both streams even when the copy throws.
        inputStream.use { input ->
            outputStream.use { output ->
                input?.copyTo(output)
            }
        }
        return Uri.fromFile(file)
    }

    private fun showErrorViewWithMessage(message: String) {
        Toast.makeText(requireActivity(), message, Toast.LENGTH_LONG).show()
    }

    /**
     * Adds the child on top of this fragment instead of replacing it, so this fragment keeps its
     * working values. Back pops the child and onDestroyView restores the bar.
     */
    private fun transitionToFragment(newFragment: Fragment) {
        // The context must be a MainActivity, and the bottom bar is hidden while a child screen is
        // shown.
        val ctx: MainActivity = context as MainActivity
        ctx.findViewById<BottomNavigationView>(R.id.nav_view).visibility =
            View.GONE
        // Create a new transaction
        val transaction: FragmentTransaction =
            ctx.supportFragmentManager.beginTransaction()
        // Optional: Apply animations
        transaction.setCustomAnimations(
            R.anim.slide_from_bottom,  // enter
            R.anim.none,  // exit
            R.anim.none,  // popEnter
            R.anim.slide_to_bottom // popExit
        )
        // Add the new fragment on top in the R.id.container layout
        transaction.add(R.id.container, newFragment)
        // Add to the back stack
        transaction.addToBackStack(null)
        // Commit the transaction
        transaction.commit()
    }

    /**
     * Marks Free as chosen by setting the filled circle on it and the empty circle on Paid.
     * selectPricePaid does the reverse.
     */
    private fun selectPriceFree() {
        hideKeyboard(requireActivity())
        eventPriceType = EventPriceType.Free
        val selectedDrawable: Drawable? =
            requireActivity().getDrawable(R.drawable.circle_selected)
        val notSelectedDrawable: Drawable? =
            requireActivity().getDrawable(R.drawable.circle_notselected)
        freeCircleImageView.setImageDrawable(selectedDrawable)
        paidCircleImageView.setImageDrawable(notSelectedDrawable)
    }

    private fun selectPricePaid() {
        hideKeyboard(requireActivity())
        eventPriceType = EventPriceType.Paid
        val selectedDrawable: Drawable? =
            requireActivity().getDrawable(R.drawable.circle_selected)
        val notSelectedDrawable: Drawable? =
            requireActivity().getDrawable(R.drawable.circle_notselected)
        freeCircleImageView.setImageDrawable(notSelectedDrawable)
        paidCircleImageView.setImageDrawable(selectedDrawable)
    }

    /**
     * Colors the tag label by category. A category that is not listed keeps its previous
     * background, and no tag shows the placeholder text in light gray.
     */
    private fun updateActivityTagAppearance() {
        val userActivityTag = activityTag

        if (userActivityTag != null) {
            val category = userActivityTag.category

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

            activityTagTextView.text = "${getString(userActivityTag.resId)}  "
        } else {
            activityTagTextView.text = getString(R.string.event_no_activity_tag_selected)
            setActivityTagAppearance(R.color.lightGray)
        }
    }

    /**
     * Resolves the color resource, then builds the tag background with createDrawableWithBorder,
     * passing that color twice along with 1 and 15.
     */
    fun setActivityTagAppearance(colorResId: Int) {
        val colorPrimary = ContextCompat.getColor(requireActivity(), colorResId)

        activityTagTextView.background = createDrawableWithBorder(
            requireActivity(),
            colorPrimary,
            colorPrimary,
            1,
            15
        )
    }

    /**
     * Stores the new gender, which may be null, and sets the label with the same mapping as
     * setupValues.
     */
    override fun handleSendGenderType(genderType: GenderType?) {
        eventGenderType = genderType
        if (genderType == GenderType.Woman) {
            genderTextView.text = getString(R.string.gender_women)
        } else if (eventGenderType == GenderType.Man) {
            genderTextView.text = getString(R.string.gender_men)
        } else if (eventGenderType == GenderType.Nonbinary) {
            genderTextView.text = getString(R.string.gender_nonbinary)
        } else {
            genderTextView.text = getString(R.string.gender_all)
        }
    }

    /**
     * Stores the returned tag, which may be null, then redraws the label.
     */
    override fun handleSendActivityTag(interest: Interest?) {
        activityTag = interest
        updateActivityTagAppearance()
    }

    /**
     * A blank description is stored as given, and the label shows the "none" string in light gray.
     */
    override fun handleSendDescription(description: String) {
        eventDescription = description
        if (description.isNotBlank()) {
            descriptionTextView.text = eventDescription
            descriptionTextView.setTextColor(Color.WHITE)
        } else {
            descriptionTextView.text = getString(R.string.description_none)
            descriptionTextView.setTextColor(Color.LTGRAY)
        }

    }

    /**
     * Stores whatever the location fragment returns, nulls included. A null address makes the
     * save's change check stop with an error.
     */
    override fun handleSendLocation(
        streetAddress: String?,
        streetAddressLatitude: Double?,
        streetAddressLongitude: Double?
    ) {
        this.streetAddress = streetAddress
        this.streetLatitude = streetAddressLatitude
        this.streetLongitude = streetAddressLongitude
        locationTextView.text = streetAddress
        locationTextView.setTextColor(Color.WHITE)
    }

    /**
     * Takes over the returned list. Being a different object from the event's list, it is written
     * at the next save.
     */
    override fun handleSendSurveyQuestions(surveyQuestions: ArrayList<Question>) {
        this.surveyQuestions = surveyQuestions
        questionnaireTextView.text =
            getString(R.string.Questionnaire_questions) + ": ${surveyQuestions.size}"
    }

    /**
     * Only stores the details. They reach the database at the next save.
     */
    override fun handleSendBankAccountDetails(bankAccountDetails: BankAccountDetails) {
        this.bankAccountDetails = bankAccountDetails
    }

    private fun openTransferDetailsActivity() {
        hideKeyboard(requireActivity())
        // Seeds the details screen with details picked this session, falling back to the event's
        // stored details, or null.
        val newFragment = EditTransferDetailsFragment.newInstance(
            bankAccountDetails ?: event.bankTransferPaymentDetails?.bankAccountDetails
        )
        newFragment.useInterface(this)
        transitionToFragment(newFragment)
    }

    /**
     * newInstance is the only place here that fills the "event" and "shouldShowBottomBar"
     * arguments read by onCreate and onDestroyView.
     */
    companion object {

        @JvmStatic
        fun newInstance(
            event: Event,
            shouldShowBottomBar: Boolean
        ): EditBusinessEventFragment {
            val fragment = EditBusinessEventFragment()
            val args = Bundle()
            args.putSerializable("event", event)
            args.putBoolean("shouldShowBottomBar", shouldShowBottomBar)  // setting the bottom bar visibility argument
            fragment.arguments = args
            return fragment
        }
    }


}
