/*
 * Shows a read-only preview of an event assembled on earlier screens, lets the user set a cover
 * photo, and posts the event to Firebase. onCreate unpacks the "eventBundle" extra into fields,
 * fills the views and registers the result launchers. A gallery pick, through the document picker
 * and the READ_MEDIA_IMAGES permission flow, and an Unsplash pick, through onActivityResult, each
 * build a new Cover that setUpCover draws. handlePostEvent turns the fields and the cover into a
 * map, uploads a gallery image to Storage first when needed, and savePostToDatabase writes the map
 * under the path for the user's account type. Both the back button and a finished post return a
 * "coverBundle" result to the caller.
 */
package app.lorronex.bethere.activities.createevent

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.lorronex.bethere.AccountType
import app.lorronex.bethere.R
import app.lorronex.bethere.currentUser
import app.lorronex.bethere.globalGoingToEventIDs
import app.lorronex.bethere.activities.createevent.business.stringRepresentation
import app.lorronex.bethere.activities.onboarding.Category
import app.lorronex.bethere.activities.onboarding.Interest
import app.lorronex.bethere.activities.onboarding.category
import app.lorronex.bethere.adapters.CEInvitedUsersAdapter
import app.lorronex.bethere.model.AddressType
import app.lorronex.bethere.model.Cover
import app.lorronex.bethere.model.CoverBackgroundType
import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.PhotoType
import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.dpToPixels
import app.lorronex.bethere.utils.getDateAndTimeText
import app.lorronex.bethere.utils.getScreenWidth
import app.lorronex.bethere.utils.isValidUrl

import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import com.squareup.picasso.Picasso
import com.unsplash.pickerandroid.photopicker.data.UnsplashPhoto
import com.unsplash.pickerandroid.photopicker.presentation.UnsplashPickerActivity

import java.io.File
import java.io.FileOutputStream
import java.util.Date
import java.util.UUID

/**
 * Previews an event before it is posted; the suppression covers the unchecked cast of the
 * "invitedUsers" extra to ArrayList<User>. The cover field is shared state: it is set from the
 * incoming bundle or by either photo picker, drawn by setUpCover, and read by handlePostEvent,
 * savePostToDatabase and the back button.
 */
@Suppress("UNCHECKED_CAST")
class CreateEventPreviewActivity : AppCompatActivity() {
    private lateinit var backButton: Button
    private lateinit var eventNameTextView: TextView
    private lateinit var activityTagTextView: TextView
    private lateinit var hostUsernameTextView: TextView
    private lateinit var hostProfilePhoto: ImageView
    private lateinit var dateTimeTextView: TextView
    private lateinit var locationTextView: TextView
    private lateinit var numberGuestsTextView: TextView
    private lateinit var descriptionTextView: TextView
    private lateinit var eventCoverImageView: ImageView
    private lateinit var eventCoverRelativeLayout: RelativeLayout
    private lateinit var postButton: Button
    private lateinit var createCoverButton: Button
    /**
     * Screen width less 32dp, computed in onCreate and used as the height of both the cover layout
     * and the cover image.
     */
    private var coverWidth: Int = 0
    private var relativeLayoutCoverWidth: Int? = null
    private var relativeLayoutCoverHeight: Int? = null
    /**
     * Current cover. It stays null until one arrives in the bundle or a photo is picked, and
     * handlePostEvent refuses to post while it is null.
     */
    var cover: Cover? = null
    /**
     * Content URI string of the chosen gallery image. It is cleared when an Unsplash photo is
     * chosen, so only one source is kept.
     */
    private var galleryBackgroundPhotoForCoverUriString: String? = null
    private lateinit var photoPickerLauncher: ActivityResultLauncher<Intent>
    private lateinit var requestPermissionLauncher: ActivityResultLauncher<String>
    private lateinit var bottomSheetDialog: BottomSheetDialog
    /**
     * Set just after a picker is launched and read when its result arrives, so it names the source
     * the result came from.
     */
    private var photoType: PhotoType? = null
    var streetLatitude: Double? = null
    var streetLongitude: Double? = null
    private lateinit var guestsLinearLayout: LinearLayout
    private var streetAddress: String? = null
    private lateinit var eventName: String
    private lateinit var startDate: Date
    private lateinit var endDate: Date
    private lateinit var description: String
    private var activityTag: Interest? = null
    private lateinit var eventNameCoverTextView: TextView
    private lateinit var startDateTimeCoverTextView: TextView
    private lateinit var locationCoverTextView: TextView
    /**
     * The Unsplash fields hold the last chosen Unsplash photo and are cleared when a gallery image
     * replaces it.
     */
    private var unsplashPhotoUrl: String? = null
    private var unsplashPhotoAuthor: String? = null
    /**
     * Label for the photo credit drawn over the cover. It is kept so it can be removed before a
     * new one is added or when a gallery image is chosen.
     */
    private var unsplashAuthorCreditsTextView: TextView? = null
    private var unsplashPhotoID: String? = null
    private var invitedUsers: ArrayList<User> = ArrayList()
    private var invitedUsersRecyclerView: RecyclerView? = null
    private lateinit var invitedUsersAdapter: CEInvitedUsersAdapter
    /**
     * Written as-is under "invited-users/<eventID>" when a personal account posts.
     */
    var usersToInviteDictionary: HashMap<String, Long> = HashMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_event_preview)

        // The values are read as Serializable and cast; a missing non-null entry such as
        // "startDate" would make its cast throw.
        val eventBundle = intent.getBundleExtra("eventBundle")
        // The cover is optional in the bundle; a null result leaves the create-cover button
        // visible.
        cover = eventBundle?.getSerializable("cover") as Cover?
        eventName = eventBundle?.getSerializable("eventName") as String
        activityTag = eventBundle.getSerializable("activityTag") as Interest?
        streetAddress = eventBundle.getSerializable("streetAddress") as String?
        streetLatitude = eventBundle.getSerializable("streetLatitude") as Double?
        streetLongitude = eventBundle.getSerializable("streetLongitude") as Double?
        startDate = eventBundle.getSerializable("startDate") as Date
        endDate = eventBundle.getSerializable("endDate") as Date
        invitedUsers = eventBundle.getSerializable("invitedUsers") as ArrayList<User>
        description = eventBundle.getSerializable("description") as String


        backButton = findViewById(R.id.back_button_CreateEventPreviewActivity)
        eventNameTextView = findViewById(R.id.eventName_textView_CreateEventPreviewActivity)
        activityTagTextView = findViewById(R.id.activityTag_textView_CreateEventPreviewActivity)
        // Runs right after activityTagTextView is assigned because it styles or hides that view.
        updateActivityTagAppearance()
        hostUsernameTextView = findViewById(R.id.hostUsername_textView_CreateEventPreviewActivity)
        hostProfilePhoto = findViewById(R.id.hostProfilePhoto_imageView_CreateEventPreviewActivity)
        dateTimeTextView = findViewById(R.id.dateAndTime_textView_CreateEventPreviewActivity)
        locationTextView = findViewById(R.id.location_textView_CreateEventPreviewActivity)
        // Assigns numberGuestsTextView, which the guest count below writes to, so it must run
        // before that count.
        setupGuests()
        descriptionTextView = findViewById(R.id.descriptionInput_textView_CreateEventPreviewActivity)
        eventCoverImageView = findViewById(R.id.eventCover_imageView_CreateEventPreviewActivity)
        eventCoverRelativeLayout = findViewById(R.id.eventCover_relativeLayout_CreateEventPreviewActivity)
        postButton = findViewById(R.id.post_button_CEPreviewActivity)
        createCoverButton = findViewById(R.id.createCover_button_CreateEventPreviewActivity)

        eventNameTextView.text = eventName
        hostUsernameTextView.text = currentUser?.username

        // The host photo loads only when the URL passes isValidUrl; otherwise the image view keeps
        // its layout default.
        currentUser?.profileImageURL?.let { imageUrl ->
            if (isValidUrl(imageUrl)) {
                val requestBuilder = Picasso.get().load(imageUrl)
                    .placeholder(R.drawable.ic_userprofile)
                requestBuilder.into(hostProfilePhoto)
                // Clips the photo to the view's outline, so the image takes the shape of the
                // view's background.
                hostProfilePhoto.clipToOutline = true
            }
        }

        dateTimeTextView.text = getDateAndTimeText(startDate, endDate)
        locationTextView.text = streetAddress

        val guestString = getString(R.string.guest)
        val guestsString = getString(R.string.guests)
        val numberOfGuests = invitedUsers.size

        // Picks the singular word only for exactly one guest: 1 gives "1 <guest>", while 0 or 3
        // give "0 <guests>" or "3 <guests>".
        if (numberOfGuests == 1) {
            numberGuestsTextView.text = "$numberOfGuests $guestString"
        } else if (numberOfGuests == 0 || numberOfGuests > 1) {
            numberGuestsTextView.text = "$numberOfGuests $guestsString"
        }

        invitedUsersRecyclerView = findViewById(R.id.invitedUsers_recyclerView_CreateEventPreviewActivity)
        invitedUsersRecyclerView?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        val flexboxLayoutManager = FlexboxLayoutManager(this).apply {
            flexDirection = FlexDirection.ROW
            justifyContent = JustifyContent.FLEX_START
        }
        // This flexbox manager replaces the horizontal linear one set above, so invited users flow
        // left to right and wrap onto new rows.
        invitedUsersRecyclerView?.layoutManager = flexboxLayoutManager

        invitedUsersAdapter = CEInvitedUsersAdapter(this, invitedUsers)

        invitedUsersRecyclerView?.adapter = invitedUsersAdapter

        // An empty description shows the "none" string in light gray; any other text is shown in
        // white.
        if (description.isEmpty()) {
            descriptionTextView.text = getString(R.string.none)
            descriptionTextView.setTextColor(Color.LTGRAY)
        } else {
            descriptionTextView.text = description
            descriptionTextView.setTextColor(Color.WHITE)
        }

        // The button and the cover image open the same gallery-or-Unsplash sheet, so a cover can
        // be replaced after one is set.
        createCoverButton.setOnClickListener {
            openPhotoOptions()
        }

        eventCoverImageView.setOnClickListener {
            openPhotoOptions()
        }


        eventCoverRelativeLayout = findViewById(R.id.eventCover_relativeLayout_CreateEventPreviewActivity)

        relativeLayoutCoverWidth = eventCoverRelativeLayout.width
        relativeLayoutCoverHeight = eventCoverRelativeLayout.height

        // A cover passed in from the previous screen is drawn at once; without one, the
        // create-cover button is shown.
        if (cover != null) {
            setUpCover(cover!!)
        } else {
            createCoverButton.visibility = View.VISIBLE
        }

        postButton.setOnClickListener {
            handlePostEvent()
        }

        // For example, if dpToPixels(32f) returns 84 on a 1080-pixel-wide screen, the cover height
        // is 996 pixels.
        coverWidth = getScreenWidth() - dpToPixels(32f)

        // The cover container fills the parent's width, is coverWidth tall and sits 16dp below the
        // view above it.
        val coverLayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            coverWidth
        )

        coverLayoutParams.topMargin = dpToPixels(16f)
        eventCoverRelativeLayout.layoutParams = coverLayoutParams

        // The image view gets the same height, so the picture fills the container.
        val cupLayoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            coverWidth
        )
        eventCoverImageView.layoutParams = cupLayoutParams

        val startTime = System.currentTimeMillis()

        // Leaving through the back button returns the current cover, which may be null, with
        // isEventFinished false, so the previous screen can keep the cover without treating the
        // event as posted.
        backButton.setOnClickListener {
            val resultIntent = Intent()
            val bundle = Bundle()
            bundle.putSerializable("coverFromCEPreview", cover)
            bundle.putSerializable("isEventFinished", false)
            resultIntent.putExtra("coverBundle", bundle)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
            overridePendingTransition(R.anim.none, R.anim.slide_out_right)
        }
        // Both launchers are registered during onCreate because registerForActivityResult must be
        // called before the activity reaches the STARTED state.
        setupPhotoPermissions()
    }

    /**
     * Registers the gallery picker launcher and the permission launcher that openPhotoOptions and
     * launchPhotoPicker later use.
     */
    private fun setupPhotoPermissions() {
        // The picker is only launched from the bottom sheet, so bottomSheetDialog is already set
        // when this callback dismisses it.
        photoPickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            bottomSheetDialog.dismiss()
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                // A cancelled pick or a result without a URI leaves the current cover as it was.
                if (data != null && data.data != null) {
                    galleryBackgroundPhotoForCoverUriString = data.data.toString()

                    unsplashPhotoUrl = null
                    unsplashPhotoAuthor = null
                    unsplashPhotoID = null

                    // photoType was set to Gallery by launchPhotoPicker right after the launch, so
                    // the cover records a gallery photo. All three overlay flags start unchecked.
                    val map: HashMap<String, Any> = hashMapOf(
                        "coverPhotoType" to photoType.toString(),
                        "coverBackgroundType" to CoverBackgroundType.Photo.toString(),
                        "galleryBackgroundPhotoForCoverUriString" to galleryBackgroundPhotoForCoverUriString.toString(),
                        "isEventNameChecked" to false,
                        "isStartTimeDateChecked" to false,
                        "isLocationChecked" to false
                    )
                    cover = Cover(map)
                    setUpCover(cover!!)
                }
            }
        }

        // On a grant the picker opens straight away; a denial only shows a long toast.
        requestPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                launchPhotoPicker()
            } else {
                showPhotosDeniedToast()
            }
        }
    }

    /**
     * Tells the user that photo access was denied.
     */
    private fun showPhotosDeniedToast() {
        val message = getString(R.string.toast_permission_photos_denied)
        val length = Toast.LENGTH_LONG
        val toast = Toast.makeText(this, message, length)
        toast.show()
    }

    @SuppressLint("MissingInflatedId")
    fun openPhotoOptions() {
        bottomSheetDialog = BottomSheetDialog(this, R.style.BottomSheetDialogTheme)
        val bottomSheetView: View = LayoutInflater.from(applicationContext).inflate(
            R.layout.bottom_sheet_gallery_or_unsplash,
            findViewById<ViewGroup>(R.id.linearLayout_BottomSheetPhotoOptions)
        )


        val galleryPhotosTextView = bottomSheetView.findViewById<TextView>(R.id.photoGallery_textView_BottomSheetPhotoOptions)

        galleryPhotosTextView.setOnClickListener {
            // Below API 33 (TIRAMISU) the picker opens at once; from 33 on it opens only once
            // READ_MEDIA_IMAGES is granted, and otherwise the permission is requested first.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || isPermissionGranted(android.Manifest.permission.READ_MEDIA_IMAGES)) {
                launchPhotoPicker()
            } else {
                requestPermissionOrShowRationale(android.Manifest.permission.READ_MEDIA_IMAGES)
            }
        }

        val unsplashPhotosTextView = bottomSheetView.findViewById<TextView>(R.id.unsplashPhotos_textView_BottomSheetPhotoOptions)

        unsplashPhotosTextView.setOnClickListener {
            // This picker reports back through onActivityResult, and RequestCodeUnsplashActivity
            // tells its result apart there.
            val intent = UnsplashPickerActivity.getStartingIntent(this, false)
            startActivityForResult(intent, RequestCodeUnsplashActivity)
            overridePendingTransition(R.anim.slide_from_bottom, R.anim.none)
            photoType = PhotoType.Unsplash
        }

        val cancelTextView = bottomSheetView.findViewById<TextView>(R.id.cancel_textView_BottomSheetPhotoOptions)

        cancelTextView.setOnClickListener {
            bottomSheetDialog.dismiss()
        }

        bottomSheetDialog.setContentView(bottomSheetView)
        bottomSheetDialog.show()
    }
    /**
     * Returns true only when the permission is currently granted to this app.
     */
    private fun isPermissionGranted(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Shows an explanation first when the system says one should be shown, for example after an
     * earlier denial; otherwise the permission is requested directly.
     */
    private fun requestPermissionOrShowRationale(permission: String) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            showPermissionRationaleDialog(permission)
        } else {
            requestPermissionLauncher.launch(permission)
        }
    }

    /**
     * The OK button starts the same permission request; Cancel just closes the dialog.
     */
    private fun showPermissionRationaleDialog(permission: String) {
        val title = getString(R.string.permission_needed)
        val message = getString(R.string.app_needs_access_images)
        val positiveButtonText = getString(R.string.OK)
        val negativeButtonText = getString(R.string.cancel)

        val builder = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveButtonText) { dialog, which ->
                requestPermissionLauncher.launch(permission)
            }
            .setNegativeButton(negativeButtonText, null)

        val dialog = builder.create()

        // The dialog buttons exist only once the dialog is shown, so their color and casing are
        // set in the show listener.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.DKGRAY)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.DKGRAY)

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isAllCaps = false
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isAllCaps = false
        }

        dialog.show()
    }

    private fun launchPhotoPicker() {
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE and an image MIME type lets the user choose
        // any openable image and returns a content URI.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
        }
        intent.type = "image/*"
        photoPickerLauncher.launch(intent)
        photoType = PhotoType.Gallery
    }


    /**
     * Uses the same color for the border and the fill, so the tag shows as a solid block of its
     * category color.
     */
    fun setActivityTagAppearance(colorResId: Int) {
        val borderColor = ContextCompat.getColor(this, colorResId)
        val backgroundColor = borderColor
        activityTagTextView.background = createDrawableWithBorder(this, borderColor, backgroundColor, 1, 15)
    }

    /**
     * Maps each category to its color. With no tag the view is hidden; otherwise it shows the
     * tag's string followed by two spaces.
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
            }
            activityTagTextView.text = getString(activityTag!!.resId) + "  "
        } else {
            activityTagTextView.visibility = View.GONE
        }
    }

    /**
     * Business accounts get no guest section, so its container is hidden for them. A null user
     * leaves it visible.
     */
    private fun setupGuests() {
        numberGuestsTextView = findViewById(R.id.numberOfGuests_textView_CreateEventPreviewActivity)
        guestsLinearLayout = findViewById(R.id.linearLayout_guests_CreateEventPreviewActivity)

        if (currentUser != null) {
            if (currentUser!!.accountType == AccountType.Business) {
                guestsLinearLayout.visibility = View.GONE
            }
        }
    }

    /**
     * Handles only successful results from the Unsplash picker; other codes, or a cancel, change
     * nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == RequestCodeUnsplashActivity) {
            bottomSheetDialog.dismiss()
            val photos = data?.getParcelableArrayListExtra<UnsplashPhoto>("EXTRA_PHOTOS")

            // Only the first returned photo is used, and an empty or missing list leaves the cover
            // unchanged.
            if (photos != null && photos.isNotEmpty()) {
                val photo = photos[0]
                unsplashPhotoUrl = photo.urls.regular
                unsplashPhotoAuthor = photo.user.name
                unsplashPhotoID = photo.id

                // Clearing the gallery URI keeps one photo source: the cover map below has
                // Unsplash keys only.
                galleryBackgroundPhotoForCoverUriString = null
                // Loads the regular-size image at once; setUpCover below loads the same URL again
                // through the cover.
                Picasso.get().load(photo.urls.regular).into(eventCoverImageView)
                setUpUnsplashAuthorCredits(photo)

                val map: HashMap<String, Any> = HashMap()
                map["coverPhotoType"] = photoType.toString()
                map["coverBackgroundType"] = CoverBackgroundType.Photo.toString()
                // Keys for null values are left out, because the map's values are non-null.
                unsplashPhotoID?.let { map["coverUnsplashPhotoID"] = it }
                unsplashPhotoUrl?.let { map["coverUnsplashPhotoUrl"] = it }
                unsplashPhotoAuthor?.let { map["coverUnsplashAuthorName"] = it }
                map["isEventNameChecked"] = false
                map["isStartTimeDateChecked"] = false
                map["isLocationChecked"] = false


                cover = Cover(map)
                setUpCover(cover!!)
            }
        }
    }

    /**
     * Removes any earlier credit label before adding a new one, so repeated picks never stack
     * labels. The new label sits at the bottom left of the cover, 8dp in from each edge, with
     * white 11sp text.
     */
    private fun setUpUnsplashAuthorCredits(photo: UnsplashPhoto) {
        unsplashAuthorCreditsTextView?.let { eventCoverRelativeLayout.removeView(it) }
        unsplashAuthorCreditsTextView = TextView(this)

        val layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            leftMargin = dpToPixels(8f)
            bottomMargin = dpToPixels(8f)
        }
        unsplashAuthorCreditsTextView?.layoutParams = layoutParams

        val name = photo.user.name
        val profileUrl = photo.user.links.self
        val photoUrl = photo.urls.full

        val unsplashPhotoByText = getString(R.string.unsplash_photo_by)

        "$unsplashPhotoByText $name".also { unsplashAuthorCreditsTextView?.text = it }
        unsplashAuthorCreditsTextView?.setTextColor(Color.WHITE)
        unsplashAuthorCreditsTextView?.background = getDrawable(R.drawable.rounded_dark_gray1d_transparent)
        unsplashAuthorCreditsTextView?.textSize = 11f
        val verticalPadding = dpToPixels(2f)
        val horizontalPadding = dpToPixels(4f)
        unsplashAuthorCreditsTextView?.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)

        eventCoverRelativeLayout.addView(unsplashAuthorCreditsTextView)
    }

    /**
     * Hides the create-cover button and draws the cover image. For a gallery cover it also removes
     * the Unsplash credit label and forgets it, so a later Unsplash pick starts with a fresh
     * label.
     */
    private fun setUpCover(cover: Cover) {
        createCoverButton.visibility = View.GONE

        if (cover.getPhotoType() == PhotoType.Gallery) {
            unsplashAuthorCreditsTextView?.let {
                eventCoverRelativeLayout.removeView(it)
            }
            unsplashAuthorCreditsTextView = null
        }

        when (cover.getPhotoType()) {
            PhotoType.Gallery -> {
                // Picasso decodes the image from the stored URI off the main thread, scaled to the view.
                val firstURI = Uri.parse(cover.galleryBackgroundPhotoForCoverUriString)
                Picasso.get().load(firstURI).fit().centerCrop().into(eventCoverImageView)
            }
            PhotoType.Unsplash -> {
                cover.getUnsplashPhotoURL()?.let { url ->
                    if (isValidUrl(url)) {
                        // An Unsplash cover loads only when its URL passes isValidUrl; otherwise
                        // the image view keeps what it showed before.
                        val requestBuilder = Picasso.get().load(url)
                        requestBuilder.into(eventCoverImageView)
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Disabled to prevent a second post while this one is in progress. It is re-enabled when no
     * cover is set and when an upload or a write fails.
     */
    private fun handlePostEvent() {
        postButton.isEnabled = false

        // Without a cover nothing is posted: a short toast explains why and the button is
        // re-enabled.
        if (cover == null) {
            val message = getString(R.string.toast_no_cover_error)
            val length = Toast.LENGTH_SHORT
            val toast = Toast.makeText(this, message, length)
            toast.show()
            postButton.isEnabled = true
            return
        }

        val map = HashMap<String, Any>()

        val currentTimeMillis = System.currentTimeMillis()
        // This timestamp also names the local copy of a gallery image; a value of 1234 gives a
        // file called "1234".
        map["timestamp"] = currentTimeMillis

        // A local non-null copy of the field, so the lines below need no "!!".
        val cover = cover!!
        map["coverBackgroundType"] = cover.getCoverBackgroundType().toString()
        cover.getPhotoType()?.let { map["coverPhotoType"] = it.toString() }
        cover.getUnsplashPhotoID()?.let { map["coverUnsplashPhotoID"] = it }
        currentUser?.let { map["eventHostUID"] = it.uid }
        map["startTimestamp"] = startDate.time
        map["endTimestamp"] = endDate.time
        map["addressType"] = AddressType.Street.toString()
        streetAddress?.let { map["streetAddress"] = it }
        streetLatitude?.let { map["streetLatitude"] = it }
        streetLongitude?.let { map["streetLongitude"] = it }
        map["eventName"] = eventName
        map["description"] = description
        activityTag?.let { map["eventActivityTag"] = it.stringRepresentation() }
        map["isEventNameChecked"] = cover.isEventNameChecked
        map["isStartTimeDateChecked"] = cover.isStartTimeDateChecked
        map["isLocationChecked"] = cover.isLocationChecked

        // Gallery photos are uploaded before saving so the post can carry their download URL. An
        // Unsplash cover already carries its photo ID, and a non-photo cover needs no image, so
        // both are saved at once.
        if (cover.getCoverBackgroundType() == CoverBackgroundType.Photo) {
            if (cover.getPhotoType() == PhotoType.Gallery) {
                cover.galleryBackgroundPhotoForCoverUriString?.let { uriString ->
                    var uri = Uri.parse(uriString)
                    val genericFileName = currentTimeMillis.toString()
                    // A "content" URI is first copied into the app's files directory, and the
                    // upload reads that local file's URI instead.
                    if (uri.scheme == "content") {
                        uri = copyFileToInternalStorage(uri, genericFileName)
                    }
                    uploadImageToFirebaseStorage(uri, map)
                }
            } else if (cover.getPhotoType() == PhotoType.Unsplash) {
                savePostToDatabase(map)
            }
        } else {
            savePostToDatabase(map)
        }
    }

    /**
     * Streams the URI's content into a file of the given name in filesDir and returns a file URI
     * for it. The use blocks close both streams once the copy ends.
     */
    fun copyFileToInternalStorage(
        uri: Uri,
        newFileName: String
    ): Uri {
        val inputStream = this.contentResolver.openInputStream(uri)
        val contextWrapper = applicationContext
        val outputFile = File(contextWrapper.filesDir, newFileName)
        val outputStream = FileOutputStream(outputFile)

        inputStream?.use { input ->
            outputStream.use { output ->
                input.copyTo(output)
            }
        }
        return Uri.fromFile(outputFile)
    }
    /**
     * Uploads the image to "/event_images/<uid>/<random UUID>", so two posts from one user never
     * share a path. Nothing happens when no user is signed in.
     */
    private fun uploadImageToFirebaseStorage(uri: Uri, post: HashMap<String, Any>) {
        if (currentUser == null) return

        val postID = UUID.randomUUID().toString()
        val userID = currentUser!!.uid

        Log.d("uploadImageToFirebaseStorage", "uri is $uri")

        val storageReference = FirebaseStorage.getInstance().getReference("/event_images/$userID/$postID")

        val uploadTask = storageReference.putFile(uri)

        // The post is saved only after the download URL resolves, so the stored event carries
        // coverGalleryPhotoURL. If the upload or URL lookup fails, nothing is saved and the post
        // button is enabled again.
        val callback: (UploadTask.TaskSnapshot) -> Unit = { taskSnapshot ->
            storageReference.downloadUrl.addOnSuccessListener { uri ->
                val uriString = uri.toString()
                post["coverGalleryPhotoURL"] = uriString
                savePostToDatabase(post)
            }.addOnFailureListener { exception ->
                postButton.isEnabled = true
                Toast.makeText(this@CreateEventPreviewActivity, exception.localizedMessage, Toast.LENGTH_LONG).show()
            }
        }

        uploadTask
            .addOnSuccessListener(callback)
            .addOnFailureListener { exception ->
                Log.d("CEPreviewActivity", "Failed to upload image to storage: ${exception.message}")
                postButton.isEnabled = true
                Toast.makeText(this@CreateEventPreviewActivity, exception.localizedMessage, Toast.LENGTH_LONG).show()
            }
    }

    /**
     * Personal accounts fan the event out to several database paths without waiting for the
     * writes; business accounts write one record and wait for it before finishing.
     */
    fun savePostToDatabase(post: HashMap<String, Any>) {
        if (currentUser == null) return

        val currentTimeMillis = System.currentTimeMillis()

        if (currentUser?.accountType == AccountType.Person) {
            // Save the event to all appropriate locations including 'user-posts', 'going-users', etc.
            val eventReference = FirebaseDatabase.getInstance().reference.child("user-posts").push()
            val eventID = eventReference.key.toString()

            // Save the post to the 'user-posts' location
            eventReference.updateChildren(post)
                .addOnSuccessListener { }
                .addOnFailureListener {
                    Log.d("CEPreviewActivity", "Failed to save post to 'user-posts'")
                }

            // Save the public part of the post to the 'user-posts-public' location
            val deltaPost = HashMap<String, Any>()

            deltaPost["eventHostUID"] = currentUser!!.uid
            deltaPost["eventName"] = eventName
            activityTag?.let { deltaPost["eventActivityTag"] = it.stringRepresentation() }

            if (cover!!.getCoverBackgroundType() == CoverBackgroundType.Photo) {
                deltaPost["coverPhotoType"] = cover!!.getPhotoType().toString()
            }

            cover!!.getUnsplashPhotoID()?.let {
                deltaPost["coverUnsplashPhotoID"] = it
            }

            // Present only when a gallery image was uploaded, because uploadImageToFirebaseStorage
            // adds this key before calling here.
            post["coverGalleryPhotoURL"]?.let { deltaPost["coverGalleryPhotoURL"] = it }

            // Keeps the second-to-last comma-separated part: "A, B, C" gives "B". An address with
            // no comma, or no address, stores no public address.
            val addressComponents = streetAddress?.split(",") ?: listOf()
            if (addressComponents.size >= 2) {
                deltaPost["eventPublicAddress"] = addressComponents[addressComponents.size - 2].trim()
            }

            deltaPost["startTimestamp"] = startDate.time

            FirebaseDatabase.getInstance().reference.child("user-posts-public").child(eventID)
                .updateChildren(deltaPost)
                .addOnSuccessListener { }
                .addOnFailureListener {
                    Log.d("CEPreviewActivity", "Failed to save eventID to 'user-posts-public'")
                }

            // Save the eventID to the 'going-events' location
            val updatesForGoingEvents = hashMapOf(eventID to currentTimeMillis)
            FirebaseDatabase.getInstance().reference.child("going-events")
                .child(currentUser!!.uid).updateChildren(updatesForGoingEvents)
                .addOnSuccessListener { }
                .addOnFailureListener {
                    Log.d("CEPreviewActivity", "Failed to save eventID to 'going-events'")
                }

            // Save the user to the 'going-users' location
            val updatesForGoingUsers = hashMapOf(currentUser!!.uid to currentTimeMillis)
            FirebaseDatabase.getInstance().reference.child("going-users")
                .child(eventID).updateChildren(updatesForGoingUsers)
                .addOnSuccessListener { }
                .addOnFailureListener {
                    Log.d("CEPreviewActivity", "Failed to save eventID to 'going-users'")
                }

            // Save the invited users to the 'invited-users' location
            FirebaseDatabase.getInstance().reference.child("invited-users")
                .child(eventID).updateChildren(usersToInviteDictionary)
                .addOnSuccessListener { }
                .addOnFailureListener {
                    Log.d("CEPreviewActivity", "Failed to save usersToInviteDictionary to 'invited-users'")
                }

            // Each invited user gets an entry under "invited-events/<uid>/<eventID>" naming the
            // inviter, marked unseen.
            invitedUsers.forEach { user ->
                FirebaseDatabase.getInstance().reference.child("invited-events")
                    .child(user.uid)
                    .child(eventID).updateChildren(hashMapOf(
                        "timestamp" to currentTimeMillis,
                        "userInvited" to currentUser!!.uid,
                        "seen" to false
                    ))
                    .addOnSuccessListener { }
                    .addOnFailureListener { exception ->
                        postButton.isEnabled = true
                        Log.d("CEPreviewActivity", "Failed to saved event to 'invited-events'", exception)
                    }
            }

            // Create an Event object based on the saved post data
            val event = Event(eventID, ArrayList<User>().apply { add(currentUser!!) }, ArrayList(), cover!!, post)
            event.userIDsGoing = arrayListOf(currentUser!!.uid)
            event.isGoing = true
            globalGoingToEventIDs.add(event.eventID)

            // Finish the activity with the event data passed back
            finishAfterPosting(event)
        } else {
            // If the user is a business, just save the post to 'business-posts'
            val businessRef = FirebaseDatabase.getInstance().reference.child("business-posts").push()
            val businessEventID = businessRef.key

            // For business accounts the Event is built and returned only after the write succeeds;
            // on failure the button is re-enabled and the error is shown.
            businessRef.updateChildren(post)
                .addOnSuccessListener {
                    val event = Event(businessEventID.toString(), ArrayList<User>().apply { add(currentUser!!) }, ArrayList(), cover!!, post)
                    finishAfterPosting(event)
                }
                .addOnFailureListener {
                    Log.d("CEPreviewActivity", "Failed to save post to 'business-posts'")
                    postButton.isEnabled = true
                    Toast.makeText(this@CreateEventPreviewActivity, it.localizedMessage, Toast.LENGTH_LONG).show()
                }
        }
    }

    /**
     * Uses the same "coverBundle" key as the back button, with isEventFinished true and the new
     * event, so the caller reads a single bundle in both cases.
     */
    fun finishAfterPosting(event: Event) {
        val resultIntent = Intent()
        val bundle = Bundle()
        bundle.putSerializable("isEventFinished", true)
        bundle.putSerializable("event", event)
        resultIntent.putExtra("coverBundle", bundle)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
        overridePendingTransition(R.anim.none, R.anim.slide_to_bottom)
    }

    /**
     * Each ratio helper divides a size or position by an image dimension, so a 50-pixel height on
     * a 200-pixel image gives 0.25.
     */
    private fun getHeightRatio(textViewHeight: Float, imageHeight: Float): Float {
        return (textViewHeight) / imageHeight
    }

    private fun getWidthRatio(textViewWidth: Float, imageWidth: Float): Float {
        return (textViewWidth) / imageWidth
    }
    /**
     * A position ratio works the same way: x = 30 on a 120-pixel-wide image gives 0.25.
     */
    private fun getXPositionRatio(xPosition: Float, imageWidth: Float): Float {
        return (xPosition) / imageWidth
    }

    private fun getYPositionRatio(yPosition: Float, imageHeight: Float): Float {
        return (yPosition) / imageHeight
    }
}
