/*
 * Collects an optional profile photo during onboarding and forwards it, with the account type,
 * name and (for people) birth date, to the next step. On start it reads the incoming extras, wires
 * the buttons and registers the permission and picker launchers, then tries to prefill the photo
 * from a Facebook or Google sign-in. Tapping the add-photo text checks the storage permission for
 * the running Android version, asks for it if needed, and opens a content picker. The chosen or
 * downloaded photo ends up in selectedImageUri, which handleNext passes on as a string extra.
 */
package app.lorronex.bethere.activities.onboarding

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.lorronex.bethere.AccountType
import app.lorronex.bethere.R
import app.lorronex.bethere.utils.makeCircular
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

class ProfilePhotoActivity : AppCompatActivity() {

    /**
     * Copied from the launching intent in onCreate and forwarded unchanged by handleNext; the
     * birth date fields stay 0 unless the account type is Person.
     */
    private lateinit var accountType: AccountType
    private lateinit var name: String
    private var birthDay: Int = 0
    private var birthMonth: Int = 0
    private var birthYear: Int = 0

    private lateinit var profileImageLoadingSpinner: ProgressBar
    private lateinit var profileImageView: ImageView
    private lateinit var placeholderProfileImageView: ImageView
    private lateinit var addPhotoTextView: TextView
    private lateinit var backButton: Button
    private lateinit var nextButton: Button

    /**
     * The setter toggles the spinner, so it must not be assigned before profileImageLoadingSpinner
     * is bound in onCreate, or the lateinit access throws.
     */
    private var isLoading: Boolean = false
        set(value) {
            field = value
            println("isLoading didSet is $value")

            if (value) {
                profileImageLoadingSpinner.visibility = View.VISIBLE
            } else {
                profileImageLoadingSpinner.visibility = View.GONE
            }
        }

    /**
     * Null means no photo, which handleNext forwards as a null string extra; set either by the
     * social-login download or by the picker, whichever finishes last.
     */
    private var selectedImageUri: Uri? = null;

    /**
     * Held in a field because Picasso keeps only a weak reference to a Target, so a local-only
     * target could be collected before the download calls back.
     */
    private var profilePhotoTarget: Target? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_photo)

        // Retrieve passed data
        accountType = AccountType.valueOf(intent.getStringExtra("accountType")!!)
        // Both accountType and name are required: a missing extra fails the non-null assertion,
        // and an unknown accountType string makes valueOf throw.
        name = intent.getStringExtra("name")!!

        // The birth date extras are only read for people; each falls back to 1 when absent.
        if (accountType == AccountType.Person) {
            birthDay = intent.getIntExtra("birthDay", 1)
            birthMonth = intent.getIntExtra("birthMonth", 1)
            birthYear = intent.getIntExtra("birthYear", 1)
        }

        // find views
        profileImageLoadingSpinner = findViewById(R.id.spinner_ProfilePhotoActivity)
        profileImageView = findViewById(R.id.profilePhoto_imageView_ProfilePhotoActivity)
        placeholderProfileImageView = findViewById(R.id.placeholderProfilePhoto_imageView_ProfilePhotoActivity)
        addPhotoTextView = findViewById(R.id.addphoto_textView_ProfilePhotoActivity)
        backButton = findViewById(R.id.back_button_ProfilePhotoActivity)
        nextButton = findViewById(R.id.next_button_ProfilePhotoActivity)

        // Set click listeners
        addPhotoTextView.setOnClickListener {
            // Handle "add photo" button click to open photo picker
            if (isPermissionGranted(getStoragePermission())) {
                // Already granted, so the picker opens directly without any dialog.
                launchPhotoPicker()
            } else {
                // Not yet granted: either a rationale dialog or the system prompt follows, and the
                // picker only opens later from the permission callback.
                requestPermissionOrShowRationale(getStoragePermission())
            }
        }

        backButton.setOnClickListener {
            // Handle back button click to go back to the previous activity
            finish()
        }

        nextButton.setOnClickListener {
            // Handle next button click to proceed to the next onboarding step
            handleNext()
        }

        // Must run in onCreate, because activity result launchers have to be registered before the
        // activity reaches the started state.
        setupPhotoPermissions()

        // Runs after all views are bound, since it uses the spinner, image views and text view.
        checkIfProfilePhotoExists()
    }


    private fun checkIfProfilePhotoExists() {
        // If the user signed in via Facebook or Google, show the account's photo
        isLoading = true
        // Hidden while checking; every branch below makes it visible again unless a photo is
        // shown.
        placeholderProfileImageView.visibility = View.GONE

        val currentUser = FirebaseAuth.getInstance().currentUser
        // Each value is either the matching provider id or null, so the check below is true when
        // at least one linked provider is Facebook or Google.
        val isFacebookLoggedIn = currentUser?.providerData?.find { it.providerId == "facebook.com" }?.providerId
        val isGoogleLoggedIn = currentUser?.providerData?.find { it.providerId == "google.com" }?.providerId

        if (isFacebookLoggedIn == "facebook.com" || isGoogleLoggedIn == "google.com") {
            // User is logged in via Facebook or Google
            val currentUser = FirebaseAuth.getInstance().currentUser
            // A linked provider without a photo URL falls to the run block and shows the
            // placeholder.
            currentUser?.photoUrl?.let {



                val target1 = object : Target {
                    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                        // A null bitmap only stops the spinner; the placeholder stays hidden.
                        if (bitmap != null) {
                            // The downloaded photo is written to app storage so the next step gets
                            // a local location rather than the remote URL.
                            val profilePhotoUrl = saveBitmapToInternalStorage(bitmap, this@ProfilePhotoActivity)
                            selectedImageUri = profilePhotoUrl
                            profileImageView.setImageBitmap(bitmap)
                            profileImageView.makeCircular()
                            addPhotoTextView.text = getString(R.string.edit_profile_photo)
                            isLoading = false
                        } else {
                            isLoading = false
                        }
                    }

                    // On a failed download the placeholder returns and selectedImageUri stays as
                    // it was.
                    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                        // Handle failure
                        isLoading = false
                        placeholderProfileImageView.visibility = View.VISIBLE
                    }

                    // Receives the rounded_gray drawable set with placeholder() below and shows it
                    // circular while the download runs.
                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                        // Show the placeholder while loading
                        profileImageView.setImageDrawable(placeHolderDrawable)
                        profileImageView.makeCircular()
                    }
                }
                // Request a larger version of the account photo
                var url = "$it?width=500&height=500"
                // The query string asks for a larger size, for example 500 by 500 pixels, instead
                // of the default account photo.
                profilePhotoTarget = target1
                Picasso.get().load(url).placeholder(R.drawable.rounded_gray).into(target1)

            } ?: run {
                // Signed in with Facebook or Google but the account has no photo.
                isLoading = false
                placeholderProfileImageView.visibility = View.VISIBLE
            }

        } else {
            // No Facebook or Google account, show placeholder from xml
            placeholderProfileImageView.visibility = View.VISIBLE
            isLoading = false
        }
    }

    /**
     * Every call writes the same file name in filesDir, so a later photo overwrites an earlier
     * one.
     */
    fun saveBitmapToInternalStorage(bitmap: Bitmap, context: Context): Uri {
        val fileName = "your_desired_filename_here.png"
        val file = File(context.filesDir, fileName)

        try {
            val outputStream: OutputStream = FileOutputStream(file)
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            outputStream.flush()
            outputStream.close()
        } catch (e: IOException) {
            // The error is only printed; the method still returns the path even if writing failed.
            e.printStackTrace()
        }

        // The Uri is parsed from a bare file path, so it carries no scheme.
        return Uri.parse(file.absolutePath)
    }


    /**
     * Each branch sends accountType, name and the photo string; for a value other than Person or
     * Business no activity is started.
     */
    private fun handleNext() {
        // Stays null when the user picked nothing and no social photo was saved.
        val profileImageUriString = selectedImageUri?.toString()

        if (accountType == AccountType.Person) {
            val intent = Intent(this, GenderActivity::class.java)
            // Pass accountType to the next activity
            intent.putExtra("accountType", accountType.name)
            intent.putExtra("name", name) // Pass the name

            intent.putExtra("birthDay", birthDay)
            intent.putExtra("birthMonth", birthMonth)
            intent.putExtra("birthYear", birthYear)

            // PASS profileimage
            intent.putExtra("profileImageUriString", profileImageUriString)
            startActivity(intent)

        } else if (accountType == AccountType.Business) {
            val intent = Intent(this, UsernameActivity::class.java)

            // Pass accountType to the next activity
            intent.putExtra("accountType", accountType.name)
            intent.putExtra("name", name) // Pass the name

            // PASS profileimage
            intent.putExtra("profileImageUriString", profileImageUriString)
            // The business code is read straight from this activity's own launching intent and
            // passed through.
            intent.putExtra("businessCode", this.intent.getStringExtra("businessCode"))

            startActivity(intent)
        }
    }

    ///////////////////
    ///////////////////
    // PERMISSION STUFFF
    ///////////////////
    ///////////////////


    private var lastRequestedPhotoPermission: String? = null
    /**
     * Both launchers are assigned in setupPhotoPermissions and used from click handlers and the
     * permission callback.
     */
    private lateinit var photoPickerLauncher: ActivityResultLauncher<Intent>
    private lateinit var requestPermissionLauncher: ActivityResultLauncher<String>

    private fun isPermissionGranted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * The rationale dialog appears only when the system says the user has already declined once;
     * otherwise the system prompt is shown directly.
     */
    private fun requestPermissionOrShowRationale(permission: String) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            showPermissionRationaleDialog(permission)
        } else {
            requestPhotoPermission(permission)
        }
    }

    /**
     * Tapping OK leads to the same request as requestPhotoPermission; Cancel just closes the
     * dialog and nothing else happens.
     */
    private fun showPermissionRationaleDialog(permission: String) {
        val title = getString(R.string.permission_needed)
        val message = getString(R.string.app_needs_access_images)
        val positiveButtonText = getString(R.string.OK)
        val negativeButtonText = getString(R.string.cancel)
        val alertDialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveButtonText) { _, _ ->
                requestPhotoPermission(permission)
            }
            .setNegativeButton(negativeButtonText, null) // This will just dismiss the dialog
            .create()

        // Button colors and case are set in the show listener because getButton returns the
        // buttons only once the dialog is shown.
        alertDialog.setOnShowListener {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(Color.DKGRAY) // You can set this to any color you want
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(Color.DKGRAY) // Same as above

            // Keep the button text in its original case
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).isAllCaps = false
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).isAllCaps = false
        }
        alertDialog.show()
    }

    private fun requestPhotoPermission(permission: String) {
        // Remembered so the result callback can tell which of the two permissions was just denied.
        lastRequestedPhotoPermission = permission
        requestPermissionLauncher.launch(permission)
    }

    private fun setupPhotoPermissions() {
        // The picker result is ignored unless it is RESULT_OK and carries a data Uri.
        photoPickerLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.data?.let { uri ->
                    selectedImageUri = uri
                    // Decodes the full image synchronously on the calling thread before showing
                    // it.
                    val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri)
                    profileImageView.setImageBitmap(bitmap)
                    profileImageView.makeCircular()

                    placeholderProfileImageView.visibility = View.GONE
                    addPhotoTextView.text = getString(R.string.edit_profile_photo)
                }
            }
        }

        // Denial handling, for example on Android 13 and later: READ_MEDIA_IMAGES is requested
        // first; if denied, READ_EXTERNAL_STORAGE is tried; if that is denied too, the settings
        // dialog appears. On older versions a denial of READ_EXTERNAL_STORAGE shows the snackbar
        // instead.
        requestPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            if (isGranted) {
                // Any granted permission, whether the first or the fallback, opens the picker.
                launchPhotoPicker()
            } else if (lastRequestedPhotoPermission == Manifest.permission.READ_MEDIA_IMAGES) {
                // The media images permission was denied, fall back to the external storage permission
                requestPermissionOrShowRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
            } else {
                // Did everything, still some didn't give it
                if (getStoragePermission() == Manifest.permission.READ_MEDIA_IMAGES) {
                    // Reached on Android 13 and later after both permissions were refused, so the
                    // user is pointed to the app's system settings to grant access there.
                    showSettingsDialog()
                } else {
                    showPhotosDeniedSnackbar()
                }
            }
        }
    }

    private fun showPhotosDeniedSnackbar() {
        Snackbar.make(findViewById(android.R.id.content), getString(R.string.toast_permission_photos_denied), Snackbar.LENGTH_LONG).show()
    }

    /**
     * Opens this app's details page in system settings, which is where access can still be granted
     * once in-app requests no longer lead anywhere.
     */
    private fun showSettingsDialog() {
        val getSettingsPageIntent = Intent()
        getSettingsPageIntent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        getSettingsPageIntent.data = Uri.fromParts("package", packageName, null)

        val settingsAlertDialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.go_to_settings_title))
            .setMessage(getString(R.string.go_to_settings_message))
            .setPositiveButton(getString(R.string.go_to_settings_button)) { dialog, _ ->
                startActivity(getSettingsPageIntent)
            }
            .setNegativeButton( getString(R.string.cancel), null)
            .create()
        settingsAlertDialog.setOnShowListener {
            settingsAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(Color.DKGRAY) // You can set this to any color you want
            settingsAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(Color.DKGRAY) // Same as above
        }
        settingsAlertDialog.show()
    }

    private fun launchPhotoPicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        photoPickerLauncher.launch(intent)
    }

    /**
     * Android 13 (TIRAMISU) and later use the media images permission; earlier versions use
     * external storage read access.
     */
    private fun getStoragePermission() =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
}
