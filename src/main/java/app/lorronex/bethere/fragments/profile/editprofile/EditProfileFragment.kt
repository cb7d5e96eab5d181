/*
 * Lets the signed-in user edit their profile photo, name, bio, gender and interests, and delete
 * their account, all read from and written back to the global currentUser plus Firebase.
 * onCreateView copies currentUser's values into local fields, binds the views, fills them and only
 * then attaches listeners. Name and bio saves go through updateFirebaseDatabase, photo saves
 * through updateFirebaseStorage after a picker result sets selectedImageUri. Gender and interest
 * edits open child fragments that report back through the OnEditProfileSelectedListener callbacks,
 * which re-read currentUser. Account deletion goes from a bottom sheet and confirmation dialog
 * into database cleanup and ends in sign-out and a restart of MainActivity.
 */
package app.lorronex.bethere.fragments.profile.editprofile

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import app.lorronex.bethere.AccountType
import app.lorronex.bethere.MainActivity
import app.lorronex.bethere.R
import app.lorronex.bethere.activities.createevent.FlexboxItemDecoration
import app.lorronex.bethere.activities.login.RequestCodePhotoPicker
import app.lorronex.bethere.activities.onboarding.GenderType
import app.lorronex.bethere.activities.onboarding.Interest
import app.lorronex.bethere.adapters.EditInterestAdapter
import app.lorronex.bethere.currentUser
import app.lorronex.bethere.events
import app.lorronex.bethere.utils.isValidUrl
import app.lorronex.bethere.utils.makeCircular

import com.facebook.login.LoginManager
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EditProfileFragment : Fragment(),
    OnEditProfileSelectedListener {
    var editProfileToUserProfileListener: EditProfileToUserProfileListener? = null

    private lateinit var backButton: Button
    private lateinit var moreButton: Button

    private lateinit var editProfilePhoto: ImageView
    private lateinit var savePhotoButton: Button

    private lateinit var nameEditText: EditText
    private lateinit var saveNameButton: Button

    private lateinit var bioEditText: EditText
    private lateinit var saveBioButton: Button

    private lateinit var genderLinearLayout: LinearLayout
    private lateinit var genderTextView: TextView

    private lateinit var interestsLinearLayout: LinearLayout
    private lateinit var moreInterestsTextView: TextView
    private lateinit var interestsRecyclerView: RecyclerView
    private var interestAdapter: EditInterestAdapter? = null

    /**
     * Snapshot of the saved values; the text watchers compare typed text against these, and
     * updateFirebaseDatabase replaces them once a write succeeds.
     */
    private lateinit var currentUserProfileImageURL: String
    private lateinit var currentName: String
    private lateinit var currentBio: String
    /**
     * Shared by reference with EditInterestAdapter; reassigned and the adapter rebuilt in
     * onInterestsUpdated.
     */
    private var currentUserInterests = arrayListOf<Interest>()
    /**
     * Latest text typed into the name field, updated by its TextWatcher and read by the save
     * button and the success handler in updateFirebaseDatabase.
     */
    private var newName: String? = null
    private var newBio: String? = null

    /**
     * Set only by onActivityResult after a successful image pick and read by updateFirebaseStorage
     * when the photo is saved.
     */
    var selectedImageUri: Uri? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_edit_profile, container, false)

        // todo edge case if not logged in or when user is null
        currentUser?.let {
            currentName = it.name
            currentBio = it.bio
            currentUserProfileImageURL = it.profileImageURL
            currentUserInterests = it.getInterests()
        }
        // Both start equal to the saved values, so nothing counts as changed until the user types.
        newName = currentName
        newBio = currentBio

        backButton = view.findViewById(R.id.back_button_EditProfileFragment)
        moreButton = view.findViewById(R.id.more_button_EditProfileFragment)

        editProfilePhoto = view.findViewById(R.id.editProfilePhoto_imageView_EditProfileFragment)
        savePhotoButton = view.findViewById(R.id.savePhoto_button_EditProfileFragment)

        nameEditText = view.findViewById(R.id.name_editText_EditProfileFragment)
        saveNameButton = view.findViewById(R.id.saveName_button_EditProfileFragment)

        bioEditText = view.findViewById(R.id.bio_editText_EditProfileFragment)
        saveBioButton = view.findViewById(R.id.saveBio_button_EditProfileFragment)

        interestsLinearLayout = view.findViewById(R.id.interests_linearLayout_EditProfileFragment)
        moreInterestsTextView = view.findViewById(R.id.moreInterests_textView_EditProfileFragment)
        interestsRecyclerView = view.findViewById(R.id.interests_recyclerView_EditProfileFragment)

        genderLinearLayout = view.findViewById(R.id.gender_linearLayout_EditProfileFragment)
        genderTextView = view.findViewById(R.id.gender_textView_EditProfileFragment)

        // Interests and gender are only shown for person accounts
        if (currentUser?.accountType == AccountType.Person) {
            setUpInterestsView()
        } else {
            interestsLinearLayout.visibility = View.GONE
            genderLinearLayout.visibility = View.GONE
        }

        // The save buttons start disabled; setUpUserProfile then fills the fields before
        // setupListeners attaches the text watchers, so populating the text does not trigger the
        // enable logic.
        disableSaveNameButton()
        disableSaveBioButton()
        disableSaveProfileImageURLButton()
        setUpUserProfile()

        setupListeners()

        return view
    }

    /**
     * Lays the interest chips out in wrapping rows aligned to the start, passing 8 to
     * FlexboxItemDecoration for spacing, then sets the overflow label. Called once from
     * onCreateView, so the decoration is added once.
     */
    private fun setUpInterestsView() {
        interestsLinearLayout.visibility = View.VISIBLE
        interestsRecyclerView.addItemDecoration(FlexboxItemDecoration(8))
        val flexboxLayoutManager = FlexboxLayoutManager(context)
        flexboxLayoutManager.flexDirection = FlexDirection.ROW
        flexboxLayoutManager.justifyContent = JustifyContent.FLEX_START
        interestsRecyclerView.layoutManager = flexboxLayoutManager

        setUpMoreText()
    }

    /**
     * Shows an overflow label only when there are more than 8 interests. With 11 interests
     * moreNumber is 11 - 8 = 3 and the label reads "+ 3 " followed by the more string; with
     * exactly 8 moreNumber is 0 and the label is hidden, as it is for fewer than 8.
     */
    private fun setUpMoreText() {
        // If current user interests are more than 8, show more text
        val limitInterests = 8
        val currentSize = currentUserInterests.size

        if (currentSize >= limitInterests) {
            val moreNumber = currentUserInterests.size - (limitInterests)
            if (moreNumber > 0) {
                val more = getString(R.string.more)
                moreInterestsTextView.text = "+ $moreNumber $more"
                moreInterestsTextView.visibility = View.VISIBLE
            } else {
                moreInterestsTextView.visibility = View.GONE
            }
        } else {
            moreInterestsTextView.visibility = View.GONE
        }
    }

    /**
     * Fills the photo, name and bio views from the snapshot fields, then binds the interests
     * adapter and gender label. The photo is fetched only when the stored URL passes isValidUrl,
     * otherwise the view keeps whatever image the layout gives it.
     */
    private fun setUpUserProfile() {
        if (currentUserProfileImageURL.isValidUrl()) {
            Picasso.get().load(currentUserProfileImageURL)
                .placeholder(R.drawable.ic_userprofile)
                .into(editProfilePhoto, object : Callback {
                    // Once the image loads it is made circular and its padding removed, so the
                    // padding only affects the placeholder.
                    override fun onSuccess() {
                        editProfilePhoto.makeCircular()
                        editProfilePhoto.setPadding(0, 0, 0, 0)
                    }

                    override fun onError(e: java.lang.Exception?) {
                    }
                })
        }
        editProfilePhoto.clipToOutline = true

        // Hint and text both hold the saved value, so clearing the field still shows the old value
        // as a hint.
        nameEditText.hint = currentName
        nameEditText.setText(currentName)

        bioEditText.hint = currentBio
        bioEditText.setText(currentBio)

        setUpInterestsAdapter()
        setupGender()
    }

    /**
     * Maps the user's GenderType to its display string; when currentUser or its genderType is null
     * the label is left unchanged. Also called again from onGenderUpdated.
     */
    private fun setupGender() {
        currentUser?.genderType?.let { genderType ->
            when (genderType) {
                GenderType.Man -> {
                    genderTextView.text = getString(R.string.Man)
                }
                GenderType.Woman -> {
                    genderTextView.text = getString(R.string.Woman)
                }
                GenderType.Nonbinary -> {
                    genderTextView.text = getString(R.string.gender_nonbinary)
                }
                GenderType.NotDisclosed -> {
                    genderTextView.text = getString(R.string.gender_notdisclosed)
                }
            }
        }
    }

    /**
     * Builds a new adapter over currentUserInterests; tapping any chip opens the interests editor
     * regardless of position. The context must be a FragmentActivity.
     */
    private fun setUpInterestsAdapter() {
        val listener = object : EditInterestAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                openEditInterests()
            }
        }

        interestAdapter = EditInterestAdapter(context as FragmentActivity, currentUserInterests, listener)
        interestsRecyclerView.adapter = interestAdapter
    }

    /**
     * Wires every control; must run after the views are bound and filled in onCreateView.
     */
    private fun setupListeners() {
        // Hides the keyboard for both text fields, then leaves: pops one back stack entry if there
        // is one, otherwise finishes the host activity.
        backButton.setOnClickListener {
            hideKeyboardFrom(context as FragmentActivity, nameEditText)
            hideKeyboardFrom(context as FragmentActivity, bioEditText)

            val activity = context as FragmentActivity
            val fm = activity.supportFragmentManager
            if (fm.backStackEntryCount > 0) {
                fm.popBackStack()
            } else {
                activity.finish()
            }
        }

        // Opens the system content picker for any image type; the result arrives in
        // onActivityResult under RequestCodePhotoPicker.
        editProfilePhoto.setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            startActivityForResult(intent, RequestCodePhotoPicker)
        }

        nameEditText.addTextChangedListener(object : TextWatcher {
            // Save is enabled only when the text is non-empty and differs from currentName. With
            // currentName "Ann", typing "Anna" enables it, going back to "Ann" or clearing the
            // field disables it.
            override fun afterTextChanged(s: Editable?) {
                newName = s.toString()
                if (currentName != newName && newName!!.isNotEmpty()) {
                    enableSaveNameButton()
                } else {
                    disableSaveNameButton()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // The progress dialog is shown first and dismissed at once if the name is unchanged;
        // otherwise updateFirebaseDatabase owns the dialog and dismisses it on failure. An empty
        // field leaves newName as it was.
        saveNameButton.setOnClickListener {
            val nameInput = nameEditText.text.toString()
            if (!TextUtils.isEmpty(nameInput)) {
                newName = nameInput
            }

            val progressDialog = ProgressDialog(context)
            val title = getString(R.string.progress_dialog_editprofile_name_title)
            val message = getString(R.string.progress_dialog_please_wait)
            progressDialog.setTitle(title)
            progressDialog.setMessage(message)
            progressDialog.setCanceledOnTouchOutside(false)
            progressDialog.show()

            if (currentName == newName) {
                progressDialog.dismiss()
                return@setOnClickListener
            }

            updateFirebaseDatabase("name", nameInput, progressDialog)
        }

        bioEditText.addTextChangedListener(object : TextWatcher {
            // Same rule as the name field, compared against currentBio.
            override fun afterTextChanged(s: Editable?) {
                newBio = s.toString()
                if (currentBio != newBio && newBio!!.isNotEmpty()) {
                    enableSaveBioButton()
                } else {
                    disableSaveBioButton()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // Same flow as saving the name, writing the "bio" key.
        saveBioButton.setOnClickListener {
            val bioInput = bioEditText.text.toString()
            if (!TextUtils.isEmpty(bioInput)) {
                newBio = bioInput
            }

            val progressDialog = ProgressDialog(context)
            val title = getString(R.string.progress_dialog_editprofile_bio_title)
            val message = getString(R.string.progress_dialog_please_wait)
            progressDialog.setTitle(title)
            progressDialog.setMessage(message)
            progressDialog.setCanceledOnTouchOutside(false)
            progressDialog.show()

            if (currentBio == newBio) {
                progressDialog.dismiss()
                return@setOnClickListener
            }

            updateFirebaseDatabase("bio", bioInput, progressDialog)
        }

        // Enabled only after onActivityResult has stored a picked image, so selectedImageUri is
        // set by the time the upload reads it.
        savePhotoButton.setOnClickListener {
            val progressDialog = ProgressDialog(context)
            val title = getString(R.string.progress_dialog_editprofile_photo_title)
            val message = getString(R.string.progress_dialog_please_wait)
            progressDialog.setTitle(title)
            progressDialog.setMessage(message)
            progressDialog.setCanceledOnTouchOutside(false)
            progressDialog.show()

            updateFirebaseStorage(progressDialog)
        }

        moreButton.setOnClickListener {
            // The fragment's root view is passed so the bottom sheet layout can be inflated
            // relative to it; nothing happens if the view is gone.
            view?.let {
                openMore(it)
            }
        }

        interestsLinearLayout.setOnClickListener {
            openEditInterests()
        }

        interestsRecyclerView.setOnClickListener {
            openEditInterests()
        }

        genderLinearLayout.setOnClickListener {
            openEditGender()
        }
    }

    /**
     * Hides the soft keyboard attached to the given view's window.
     */
    fun hideKeyboardFrom(context: Context, view: View) {
        val imm: InputMethodManager =
            context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Hides the bottom navigation bar and adds EditGenderFragment over R.id.container with this
     * fragment as listener, so the result comes back through onGenderUpdated. Using add keeps this
     * fragment underneath, and the back stack entry lets a back press slide the editor away. The
     * host must be MainActivity.
     */
    private fun openEditGender() {
        val fragment = EditGenderFragment()
        fragment.listener = this

        val activity = context as MainActivity

        val navBar = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        navBar.visibility = View.GONE

        activity.supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.anim.slide_from_bottom,
                R.anim.none,
                R.anim.none,
                R.anim.slide_to_bottom)
            .add(R.id.container, fragment)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Same presentation as openEditGender, opening EditInterestsFragment, whose result returns
     * through onInterestsUpdated.
     */
    private fun openEditInterests() {
        val fragment = EditInterestsFragment()
        fragment.listener = this

        val activity = context as MainActivity

        val navBar = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        navBar.visibility = View.GONE

        activity.supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.anim.slide_from_bottom,
                R.anim.none,
                R.anim.none,
                R.anim.slide_to_bottom)
            .add(R.id.container, fragment)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Shows a bottom sheet with delete and cancel entries. Delete asks for confirmation in an
     * AlertDialog; confirming shows a toast and starts deleteUserFromDatabase only when
     * FirebaseAuth has a signed-in user.
     */
    private fun openMore(editProfileLayout: View) {
        val bottomSheetDialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialogTheme)
        val bottomSheetView = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_editprofile, editProfileLayout.findViewById(R.id.linearLayout_EditProfileBottomSheet))

        bottomSheetView.findViewById<TextView>(R.id.deleteAccount_textView_EditProfileBottomSheet).setOnClickListener {
            val title = getString(R.string.alert_delete_account_title)
            val message = getString(R.string.alert_delete_account_message)
            val cancel = getString(R.string.cancel)
            val delete = getString(R.string.alert_delete_account_confirm)

            val mAlertDialog = AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(cancel) { dialog, which ->
                    dialog.dismiss()
                }
                .setPositiveButton(delete) { dialog, which ->
                    val toast = getString(R.string.toast_deleting_account)
                    Toast.makeText(context, toast, Toast.LENGTH_SHORT).show()
                    dialog.dismiss()

                    val currentFirebaseUser = FirebaseAuth.getInstance().currentUser

                    if (currentFirebaseUser != null) {
                        deleteUserFromDatabase()
                    } else {
                        Log.d("EditProfile", "currentFirebaseUser is null")
                    }
                }
                .create()

            // Dialog buttons can only be fetched once the dialog is showing, so their colors are
            // set in the show listener.
            mAlertDialog.setOnShowListener {
                val positiveButton = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                positiveButton.setTextColor(Color.DKGRAY)

                val negativeButton = mAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                negativeButton.setTextColor(Color.DKGRAY)
            }
            mAlertDialog.show()
        }

        bottomSheetView.findViewById<TextView>(R.id.cancel_textView_EditProfileBottomSheet).setOnClickListener {
            bottomSheetDialog.dismiss()
        }

        bottomSheetDialog.setContentView(bottomSheetView)
        bottomSheetDialog.show()
    }

    /**
     * Runs after the auth account is deleted: signs out of Facebook and Firebase, clears the
     * global events, empties the fragment back stack, then starts a fresh MainActivity. CLEAR_TASK
     * with NEW_TASK removes the old task so the back button cannot return to signed-in screens.
     * Skipped if the host activity is gone or finishing.
     */
    private fun onAccountDeletedSuccessfully() {
        LoginManager.getInstance().logOut()
        FirebaseAuth.getInstance().signOut()
        events.clear()
        activity?.let { appCompatActivity ->
            if (!appCompatActivity.isFinishing) {
                val fm = appCompatActivity.supportFragmentManager
                if (fm.backStackEntryCount > 0) {
                    val backStackCount = fm.backStackEntryCount
                    // popBackStackImmediate runs synchronously, so looping the captured count
                    // empties the stack before the new activity starts.
                    for (i in 0 until backStackCount) {
                        fm.popBackStackImmediate()
                    }
                }
                val intent = Intent(appCompatActivity, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                appCompatActivity.startActivity(intent)
            }
        }
    }

    /**
     * Enabled by onActivityResult once an image is picked.
     */
    private fun enableSaveProfileImageURLButton() {
        savePhotoButton.isEnabled = true
        savePhotoButton.setTextColor(Color.WHITE)
    }

    fun disableSaveProfileImageURLButton() {
        savePhotoButton.isEnabled = false
        savePhotoButton.setTextColor(Color.GRAY)
    }

    private fun enableSaveNameButton() {
        saveNameButton.isEnabled = true
        // Uses the theme's dark primary color, falling back to dark gray when the fragment is
        // detached and has no context.
        saveNameButton.setTextColor(this.context?.getColor(R.color.colorPrimaryDark1d) ?: Color.DKGRAY)
        saveNameButton.setBackgroundResource(R.drawable.rounded_yellow)
    }

    private fun disableSaveNameButton() {
        saveNameButton.isEnabled = false
        saveNameButton.setTextColor(Color.GRAY)
        // Resource id 0 removes the background, so a disabled button shows no rounded highlight.
        saveNameButton.setBackgroundResource(0)
    }

    private fun enableSaveBioButton() {
        saveBioButton.isEnabled = true
        saveBioButton.setTextColor(this.context?.getColor(R.color.colorPrimaryDark1d) ?: Color.DKGRAY)
        saveBioButton.setBackgroundResource(R.drawable.rounded_yellow)
    }

    private fun disableSaveBioButton() {
        saveBioButton.isEnabled = false
        saveBioButton.setTextColor(Color.GRAY)
        saveBioButton.setBackgroundResource(0)
    }

    /**
     * Needs both uid and username from currentUser; if either is null nothing is deleted. On the
     * IO dispatcher it requests removal of the user's private record, public record and username
     * entry, then passes this fragment, the uid, the reference and the username to the
     * four-argument deleteUserFromDatabase.
     */
    private fun deleteUserFromDatabase() {
        val firebaseDatabaseReference = FirebaseDatabase.getInstance().reference
        val uid = currentUser?.uid
        val username = currentUser?.username

        if (uid == null || username == null) { return }

        // Remove the user's data in the background, then delete the account itself
        CoroutineScope(Dispatchers.IO).launch {
            firebaseDatabaseReference.child("users").child(uid).removeValue()
            firebaseDatabaseReference.child("users-public").child(uid).removeValue()
            firebaseDatabaseReference.child("usernames").child(username).removeValue()
            deleteUserFromDatabase(this@EditProfileFragment, uid, firebaseDatabaseReference, username)
        }
    }

    /**
     * Deletes the FirebaseAuth account of the signed-in user; does nothing when no user is signed
     * in.
     */
    fun deleteUserFromFirebase() {
        val currentFirebaseUser = FirebaseAuth.getInstance().currentUser

        // Only a successful delete leads to sign-out and restart. A failure is logged and shown.
        currentFirebaseUser?.delete()?.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                onAccountDeletedSuccessfully()
            } else {
                Log.d("EditProfile", "Failed to delete user account")
                // Shows the exception's localized message when there is one, otherwise the generic
                // error string; skipped if the fragment is detached.
                context?.let { Toast.makeText(it, task.exception?.localizedMessage ?: it.getString(R.string.unexpected_error), Toast.LENGTH_LONG).show() }
            }
        }
    }

    /**
     * Writes one profile field under users/<uid>. Only the keys profileImageURL, username, bio and
     * name go into the map, so any other key produces an empty update. On success
     * UpdateFirebaseDatabaseListener is given the users-public reference, map, dialog, this
     * fragment, key and value; on failure a toast is shown and the dialog dismissed.
     */
    fun updateFirebaseDatabase(
        key: String,
        value: String,
        progressDialog: ProgressDialog
    ) {
        System.currentTimeMillis()
        val firebaseDatabaseUserReference = FirebaseDatabase.getInstance().reference.child("users")
        val firebaseDatabasePublicUserReference = FirebaseDatabase.getInstance().reference.child("users-public")
        val map = HashMap<String, Any>()
        when (key) {
            "profileImageURL" -> map["profileImageURL"] = value
            "username" -> map["username"] = value
            "bio" -> map["bio"] = value
            "name" -> map["name"] = value
        }

        val uid = currentUser?.uid
        // Without a uid there is no path to write to, so the call reports failure and returns
        // before touching Firebase.
        if (uid == null) {
            Toast.makeText(context, getString(R.string.edit_profile_failed_update), Toast.LENGTH_SHORT).show()
            progressDialog.dismiss()
            return
        }

        val updateTask = firebaseDatabaseUserReference.child(uid).updateChildren(map)
        updateTask.apply {
            addOnSuccessListener(UpdateFirebaseDatabaseListener(firebaseDatabasePublicUserReference, uid, map, progressDialog,
                this@EditProfileFragment, key, value)::invoke)
            addOnFailureListener {
                Toast.makeText(context, getString(R.string.edit_profile_failed_update), Toast.LENGTH_SHORT).show()
                progressDialog.dismiss()
            }
        }

        // This block runs only once the write has succeeded.
        updateTask.addOnSuccessListener {
        // For a name, currentName is replaced before the text is reset, so the TextWatcher sees
        // the field equal to the saved value and disables the save button. The name is also stored
        // in the "currentUser" shared preferences (mode 0, private) with a synchronous commit.
        when (key) {
            "name" -> {
                newName?.let {
                    currentName = it
                    nameEditText.setText("")
                    nameEditText.hint = currentName
                    nameEditText.setText(currentName)

                    context?.getSharedPreferences("currentUser", 0)?.edit()?.let { editor ->
                        editor.putString("name", newName)
                        editor.commit()
                    }
                }
            }
            "bio" -> {
                // For a bio, only the snapshot and the field are refreshed; no preference is
                // written.
                newBio?.let {
                    currentBio = it
                    bioEditText.setText("")
                    bioEditText.hint = currentBio
                    bioEditText.setText(currentBio)
                }
            }
            "profileImageURL" -> {
                // For a photo URL, only the "currentUser" preference is written here.
                context?.getSharedPreferences("currentUser", 0)?.edit()?.let { editor ->
                    editor.putString("profileImageURL", value)
                    editor.commit()
                }
            }
        }
        }
    }

    /**
     * Uploads the picked image to profile_images/<uid>.jpg, so each new photo replaces the
     * previous file at the same path. On success UploadSuccessListener receives the storage
     * reference, this fragment and the dialog; on failure the error is logged, shown in a toast
     * and the dialog dismissed. Nothing happens when currentUser is null.
     */
    private fun updateFirebaseStorage(progressDialog: ProgressDialog) {
        currentUser?.let { currentUser ->
            val fileName = "${currentUser.uid}.jpg"
            val ref = FirebaseStorage.getInstance().getReference("/profile_images/$fileName")

            ref.putFile(selectedImageUri!!)
                .addOnSuccessListener(UploadSuccessListener(ref, this, progressDialog)::invoke)
                .addOnFailureListener { exception ->
                    Log.d("EditProfile", "Error: ${exception.message}")
                    Toast.makeText(
                        context,
                        getString(R.string.edit_profile_failed_update_profile_image) + ": " + exception.message,
                        Toast.LENGTH_SHORT
                    ).show()
                    progressDialog.dismiss()
                }
        }
    }

    /**
     * On a successful pick, stores the Uri, decodes it to a bitmap for an immediate preview and
     * enables the photo save button. Nothing is uploaded until the save button is pressed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RequestCodePhotoPicker && resultCode == Activity.RESULT_OK && data != null) {
            selectedImageUri = data.data

            val bitmap = MediaStore.Images.Media.getBitmap(
                requireActivity().contentResolver,
                selectedImageUri
            )
            editProfilePhoto.setImageBitmap(bitmap)
            editProfilePhoto.clipToOutline = true
            enableSaveProfileImageURLButton()
        }
    }

    /**
     * Restores the bottom navigation bar according to the flag given to newInstance; without
     * arguments the flag is false and the bar stays hidden.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val shouldShowBottomBar = arguments?.getBoolean("shouldShowBottomBar") ?: false
        requireActivity().findViewById<BottomNavigationView>(R.id.nav_view).visibility = if (!shouldShowBottomBar) View.GONE else View.VISIBLE
    }

    companion object {
        @JvmStatic
        fun newInstance(shouldShowBottomBar: Boolean): EditProfileFragment {
            return EditProfileFragment().apply {
                arguments = Bundle().apply {
                    this.putBoolean("shouldShowBottomBar", shouldShowBottomBar)
                }
            }
        }
    }

    /**
     * Re-reads the interests from currentUser instead of using updatedInterests, then rebuilds the
     * adapter and the overflow label. Does nothing when currentUser is null.
     */
    override fun onInterestsUpdated(updatedInterests: ArrayList<Interest>) {
        currentUser?.let {
            currentUserInterests = it.getInterests()
            setUpInterestsAdapter()
            setUpMoreText()
        }
    }

    /**
     * Refreshes the label from currentUser's genderType; the passed genderType is not read.
     */
    override fun onGenderUpdated(genderType: GenderType) {
        setupGender()
    }
}
