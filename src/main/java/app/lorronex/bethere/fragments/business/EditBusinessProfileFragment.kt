/*
 * Lets a business user change their display name and profile photo, connect or disconnect a
 * MercadoPago account, and delete their account. onCreateView copies the global currentUser into
 * currentName and currentUserProfileImageURL, binds the views, disables both save buttons, fills
 * the screen and then attaches listeners. Name and photo saves both end in updateFirebaseDatabase,
 * which writes under users/<uid> and mirrors the value into the "currentUser" SharedPreferences.
 * MercadoPago state is shared through the global mercadoPagoUser and the
 * isOpeningFromCallbackOauth flag. onResume re-checks the flag so that coming back from the OAuth
 * Custom Tab fetches fresh account details.
 */
package app.lorronex.bethere.fragments.business

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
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

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import app.lorronex.bethere.MainActivity
import app.lorronex.bethere.R
import app.lorronex.bethere.activities.login.RequestCodePhotoPicker
import app.lorronex.bethere.currentUser
import app.lorronex.bethere.events
import app.lorronex.bethere.isOpeningFromCallbackOauth
import app.lorronex.bethere.mercadoPagoUser
import app.lorronex.bethere.model.MercadoPagoUser
import app.lorronex.bethere.utils.isValidUrl
import app.lorronex.bethere.utils.makeCircular

import com.facebook.login.LoginManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The only argument is shouldShowBottomBar, set through newInstance and read back in
 * onDestroyView.
 */
class EditBusinessProfileFragment : Fragment() {

    private lateinit var backButton: Button
    private lateinit var moreButton: Button
    private lateinit var editProfilePhoto: ImageView
    private lateinit var savePhotoButton: Button
    private lateinit var nameEditText: EditText
    private lateinit var saveNameButton: Button
    private lateinit var mercadoPagoAccountStatusDotView: View
    private lateinit var mercadoPagoAccountStatusTextView: TextView
    private lateinit var mercadoPagoEmailTextView: TextView
    private lateinit var mercadoPagoNameTextView: TextView
    private lateinit var mercadoPagoLinearLayout: LinearLayout
    private lateinit var connectToMercadoPagoTextView: TextView
    private lateinit var moreOptionsMercadoPagoImageView: ImageView

    /**
     * Set only in onActivityResult after the picker returns RESULT_OK. updateFirebaseStorage reads
     * it, and the photo save button is enabled only after it has been set.
     */
    var selectedImageUri: Uri? = null

    /**
     * The name last known to be saved. The TextWatcher compares typed text against it, and it is
     * replaced only after a successful database write.
     */
    private lateinit var currentName: String
    /**
     * The latest typed name, set by the TextWatcher and the save click. The database success
     * callback reads it to update currentName.
     */
    private var newName: String? = null
    private lateinit var currentUserProfileImageURL: String
    /**
     * Assigned in fetchMercadoPagoAccountDetails just before its first use.
     */
    private lateinit var functions: FirebaseFunctions

    var editBusinessProfileToUserProfileListener: EditBusinessProfileToUserProfileListener? = null

companion object {
    @JvmStatic
    fun newInstance(shouldShowBottomBar: Boolean) = EditBusinessProfileFragment().apply {

        val args = Bundle()
        args.putBoolean("shouldShowBottomBar", shouldShowBottomBar)
        arguments = args
    }
}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView: View = inflater.inflate(R.layout.fragment_edit_business_profile, container, false)
        // currentName and currentUserProfileImageURL are assigned only here, so both depend on
        // currentUser being non-null when the view is created.
        currentUser?.let { currentUser ->
            currentName = currentUser.name
            currentUserProfileImageURL = currentUser.profileImageURL
        }
        // Starting equal to currentName means nothing counts as changed until the user edits the
        // field.
        newName = currentName

        backButton = rootView.findViewById(R.id.back_button_EditBusinessProfileFragment)
        moreButton = rootView.findViewById(R.id.more_button_EditBusinessProfileFragment)
        editProfilePhoto = rootView.findViewById(R.id.editProfilePhoto_imageView_EditBusinessProfileFragment)
        savePhotoButton = rootView.findViewById(R.id.savePhoto_button_EditBusinessProfileFragment)
        nameEditText = rootView.findViewById(R.id.name_editText_EditBusinessProfileFragment)
        saveNameButton = rootView.findViewById(R.id.saveName_button_EditBusinessProfileFragment)
        mercadoPagoAccountStatusDotView = rootView.findViewById(R.id.mercadoPagoAccountStatusDot_view_EditBusinessProfileFragment)
        mercadoPagoAccountStatusTextView = rootView.findViewById(R.id.mercadoPagoAccountStatus_textview_EditBusinessProfileFragment)
        mercadoPagoNameTextView = rootView.findViewById(R.id.mercadoPagoName_textview_EditBusinessProfileFragment)
        mercadoPagoEmailTextView = rootView.findViewById(R.id.mercadoPagoEmail_textview_EditBusinessProfileFragment)
        mercadoPagoLinearLayout = rootView.findViewById(R.id.mercadoPago_linearLayout_EditBusinessProfileFragment)
        connectToMercadoPagoTextView = rootView.findViewById(R.id.connectToMercadoPago_textView_EditBusinessProfileFragment)
        moreOptionsMercadoPagoImageView = rootView.findViewById(R.id.moreOptionsMercadoPago_imageView_EditBusinessProfileFragment)

        // Both save buttons start disabled. The TextWatcher enables the name button and
        // onActivityResult enables the photo button.
        disableSaveNameButton()
        disableSaveProfileImageURLButton()

        // Both calls write to or attach to the views bound above, so they must come after the
        // findViewById block.
        setUpUserProfile()
        setupListeners()

        return rootView
    }

    /**
     * Loads the photo only when the stored URL passes isValidUrl, otherwise the layout's own image
     * stays. It then fills the name field, shows the cached MercadoPago state and possibly starts
     * a fresh fetch.
     */
    private fun setUpUserProfile() {
        // Check if the image URL is valid
        if (isValidUrl(currentUserProfileImageURL)) {
            Picasso.get()
                .load(currentUserProfileImageURL)
                .placeholder(R.drawable.ic_userprofile)
                .into(editProfilePhoto, object : Callback {
                    // The circular shape and zero padding are applied only once the real image
                    // arrives, so the placeholder keeps the layout's padding. On error the
                    // placeholder simply stays.
                    override fun onSuccess() {
                        // Now that the image is loaded, make it circular and remove padding
                        editProfilePhoto.makeCircular()
                        editProfilePhoto.setPadding(0, 0, 0, 0)
                    }
                    override fun onError(e: Exception?) {
                    }
                })
        }
        editProfilePhoto.clipToOutline = true
        nameEditText.hint = currentName
        // setupListeners runs after this method, so this setText does not reach the TextWatcher
        // and the name save button stays disabled.
        nameEditText.setText(currentName)

        // The cached global is drawn first for an immediate result. checkIfCallbackOauth then
        // overwrites it with server data when returning from OAuth.
        setupMercadoPagoAccount()
        checkIfCallbackOauth()
    }

    /**
     * Called from setUpUserProfile and from onResume. It does nothing unless the global flag is
     * set and currentUser is non-null.
     */
    private fun checkIfCallbackOauth() {
        if (isOpeningFromCallbackOauth) {

            val firebaseUser = currentUser
            if (firebaseUser != null) {
                if (isOpeningFromCallbackOauth) {

                    fetchMercadoPagoAccountDetails(firebaseUser.uid)
                }
            }
        }
    }

    /**
     * Calls the getMercadoPagoAccountDetails callable with {"userId": uid}. The response is
     * expected to be a map with "status" and, when connected, email, firstName and lastName. Every
     * handled outcome updates the global mercadoPagoUser and clears the flag.
     */
    private fun fetchMercadoPagoAccountDetails(userId: String) {
        functions = Firebase.functions
        val data = mapOf("userId" to userId)

        functions.getHttpsCallable("getMercadoPagoAccountDetails")
            .call(data)
            .addOnSuccessListener { result ->
                if (!isAdded || view == null) return@addOnSuccessListener
                // A result that is not a map returns before the flag is cleared, so the next
                // onResume asks again.
                val response = result.data as? Map<String, Any> ?: return@addOnSuccessListener
                when (response["status"] as? String) {
                    "connected" -> {
                        // Missing fields fall back to fixed strings. For example, a response with
                        // firstName "<first>" and no lastName yields the name "<first> No last
                        // name".
                        val email = response["email"] as? String ?: "No email"
                        val firstName = response["firstName"] as? String ?: "No first name"
                        val lastName = response["lastName"] as? String ?: "No last name"
                        mercadoPagoUser = MercadoPagoUser("$firstName $lastName", email)
                        setupConnectedAccount(email,"$firstName $lastName")

                        // The dialog appears only while the flag is still set. If two fetches
                        // overlap, only the first one to succeed shows it, because the flag is
                        // cleared right after.
                        if (isOpeningFromCallbackOauth) {

                            showAccountConnectedSuccessDialog()
                        }
                        isOpeningFromCallbackOauth = false
                    }
                    "not_connected", "token_invalid" -> {
                        isOpeningFromCallbackOauth = false
                        mercadoPagoUser = null
                        setupUnconnectedAccount()
                    }
                    else -> {
                        isOpeningFromCallbackOauth = false
                        mercadoPagoUser = null
                        setupUnconnectedAccount()
                    }
                }
            }
            .addOnFailureListener { error ->
                isOpeningFromCallbackOauth = false
                // On failure only the flag is cleared. mercadoPagoUser and the displayed account
                // keep their previous state.
                println("Error: ${error.localizedMessage}")
            }
    }

    override fun onPause() {
        super.onPause()

    }

    override fun onStop() {
        super.onStop()

    }

    override fun onDestroy() {
        super.onDestroy()

    }

    /**
     * Launching the Custom Tab from openMercadoPagoOAuth leaves this screen. Returning resumes the
     * fragment, where the flag triggers a refresh; this class itself only ever clears that flag.
     */
    override fun onResume() {
        super.onResume()
        checkIfCallbackOauth()

    }

    override fun onStart() {
        super.onStart()

    }

    private fun setupListeners(){
        // Hides the keyboard first, then pops this fragment if the back stack has entries and
        // otherwise finishes the host. The casts require the host to be a FragmentActivity.
        backButton.setOnClickListener{
            hideKeyboardFrom(context as FragmentActivity, nameEditText)
            if ((context as FragmentActivity).supportFragmentManager.backStackEntryCount > 0) {
                    (context as FragmentActivity?)!!.supportFragmentManager.popBackStack()
                } else {
                    (context as FragmentActivity?)!!.finish()
                }
        }

        // The chosen image comes back through onActivityResult under RequestCodePhotoPicker.
        editProfilePhoto.setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            startActivityForResult(intent, RequestCodePhotoPicker)
        }

        nameEditText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Saving is enabled only for non-empty text that differs from currentName. With
            // currentName "Cafe": typing "Cafe" disables, "" disables and "Cafe 2" enables.
            override fun afterTextChanged(s: Editable?) {
                newName = s.toString()
                if(currentName != newName && newName!!.isNotEmpty()){
                    enableSaveNameButton()
                }
                else{
                    disableSaveNameButton()
                }
            }
        })

        // The local newName shadows the field. Since the button is disabled for empty or unchanged
        // text, this handler normally sees a new non-empty name.
        saveNameButton.setOnClickListener {
            val newName = nameEditText.text.toString()

            if (!TextUtils.isEmpty(newName)) {
                this.newName = newName
            }

            val progressDialog = ProgressDialog(context)
            progressDialog.setTitle(getString(R.string.progress_dialog_editprofile_name_title))
            progressDialog.setMessage(getString(R.string.progress_dialog_please_wait))
            progressDialog.setCanceledOnTouchOutside(false)
            progressDialog.show()
            // Equal names close the dialog without any write.
            if(currentName == this.newName){
                progressDialog.dismiss()
            }
            else{
                // Writes the local text value. The success callback in updateFirebaseDatabase then
                // reads the field this.newName to update currentName.
                updateFirebaseDatabase("name", newName, progressDialog)

            }
        }

        // The dialog is dismissed later by whichever success or failure branch of the upload chain
        // finishes.
        savePhotoButton.setOnClickListener {
            val progressDialog = ProgressDialog(context)
            progressDialog.setTitle(getString(R.string.progress_dialog_editprofile_photo_title))
            progressDialog.setMessage(getString(R.string.progress_dialog_please_wait))
            progressDialog.setCanceledOnTouchOutside(false)
            progressDialog.show()

            updateFirebaseStorage(progressDialog)
        }

        moreButton.setOnClickListener {
            view?.let { openMore(it) }
        }

        mercadoPagoLinearLayout.setOnClickListener {
            openMercadoPagoOAuth()
        }

        moreOptionsMercadoPagoImageView.setOnClickListener {
            view?.let { openMoreOptionsMercadoPago(it) }
        }
    }

    /**
     * Shows a non-cancelable dialog and closes it after 2500 ms through a main-looper Handler. The
     * isShowing check skips dismissal if the dialog is already gone by then.
     */
    fun showAccountConnectedSuccessDialog() {
        // Inflate the custom layout
        val inflater = LayoutInflater.from(requireActivity())
        val dialogView = inflater.inflate(R.layout.dialog_mercadopago_account_connected_success, null)

        // Build the AlertDialog
        val builder = AlertDialog.Builder(requireActivity())
            .setView(dialogView)
            .setCancelable(false) // To prevent it from being dismissed by tapping outside

        val dialog = builder.create()

        // Make dialog background transparent for rounded corners
        dialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))

        dialog.show()

        // Close the dialog after 2.5 seconds
        Handler(Looper.getMainLooper()).postDelayed({
            if (dialog.isShowing) {
                dialog.dismiss()
            }
        }, 2500)
    }

    /**
     * Opens the MercadoPago authorization page in a Custom Tab, passing the Firebase uid as the
     * OAuth state parameter, which the provider returns unchanged to the redirect URI. It does
     * nothing when no user is signed in. URL() throws MalformedURLException if the string is not a
     * valid URL.
     */
    private fun openMercadoPagoOAuth(){
        val firebaseUser = FirebaseAuth.getInstance().currentUser
        if (firebaseUser != null) {
            val uid = firebaseUser.uid
            val authUrl = "https://auth.mercadopago.com/authorization?client_id=YOUR_MERCADOPAGO_CLIENT_ID&response_type=code&state=$uid&redirect_uri=https://functions.example/mercadoPagoOAuth"
            val uri = URL(authUrl).toString()
            val customTabsIntent = CustomTabsIntent.Builder().build()

            // Launch Custom Tab
            customTabsIntent.launchUrl(requireActivity(), Uri.parse(uri))
        }

    }

    /**
     * A bottom sheet offering to disconnect the account or to cancel.
     */
    private fun openMoreOptionsMercadoPago(view: View) {
        val moreOptionsBottomSheet = BottomSheetDialog(requireContext(), R.style.BottomSheetDialogTheme)

        // Inflate the layout for the bottom sheet
        val bottomSheetView = LayoutInflater.from(context).inflate(
            R.layout.bottom_sheet_editbusinessprofile_mercadopago,
            view.findViewById<ViewGroup>(R.id.linearLayout_EditBusinessProfileMercadoPagoBottomSheet)
        )

        // Setup the click listener for the "Disconnect Account" option
        val disconnectAccount = bottomSheetView.findViewById<TextView>(R.id.disconnectAccount_textView_EditBusinessProfileMercadoPagoBottomSheet)
        disconnectAccount.setOnClickListener {
            handleDisconnectAccount(moreOptionsBottomSheet)
        }

        // Setup the click listener for the "Cancel" option
        val cancelOption = bottomSheetView.findViewById<TextView>(R.id.cancel_textView_EditBusinessProfileMercadoPagoBottomSheet)
        cancelOption.setOnClickListener {
            moreOptionsBottomSheet.dismiss()
        }

        // Set the view for the bottom sheet and show it
        moreOptionsBottomSheet.setContentView(bottomSheetView)
        moreOptionsBottomSheet.show()
    }

    /**
     * Deletes users/<uid>/mercadoPagoTokens. On success it clears the cached account, redraws the
     * section and closes the sheet. On failure the sheet stays open and the error is only printed.
     */
    private fun handleDisconnectAccount(bottomSheetDialog: BottomSheetDialog) {
        val firebaseUser = FirebaseAuth.getInstance().currentUser
        if (firebaseUser != null) {
            val databaseRef = FirebaseDatabase.getInstance().reference
            val mercadoPagoTokenRef = databaseRef.child("users").child(firebaseUser.uid).child("mercadoPagoTokens")

            mercadoPagoTokenRef.removeValue().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    println("Account disconnected successfully")
                    mercadoPagoUser = null
                    setupMercadoPagoAccount()
                    bottomSheetDialog.dismiss()
                } else {
                    println("Error disconnecting MercadoPago account: ${task.exception?.localizedMessage}")
                }
            }
        }
    }

    /**
     * The global is copied into a local because Kotlin cannot smart-cast a mutable top-level
     * property, which could change between the null check and its use.
     */
    fun setupMercadoPagoAccount(){
        val mercadoPagoUser = mercadoPagoUser
        if (mercadoPagoUser != null) {
            setupConnectedAccount(mercadoPagoUser.email, mercadoPagoUser.name)
        }
        else{
            setupUnconnectedAccount()
        }
    }

    /**
     * Shows the name and email, a green dot, the connected label and the options icon, and turns
     * the connect text into the reconnect label.
     */
    private fun setupConnectedAccount(email: String, name: String){
        connectToMercadoPagoTextView.text = getString(R.string.reConnectTo)
        mercadoPagoEmailTextView.text = email
        mercadoPagoNameTextView.text = name
        mercadoPagoNameTextView.visibility = View.VISIBLE
        mercadoPagoEmailTextView.visibility = View.VISIBLE
        mercadoPagoAccountStatusDotView.setBackgroundResource(R.drawable.rounded_green)
        mercadoPagoAccountStatusTextView.text = getString(R.string.accountConnected)
        mercadoPagoAccountStatusTextView.setTextColor(Color.WHITE)
        moreOptionsMercadoPagoImageView.visibility = View.VISIBLE
    }

    /**
     * The reverse of setupConnectedAccount: it empties and hides the account fields, greys the dot
     * and label, and hides the options icon.
     */
    private fun setupUnconnectedAccount(){
        connectToMercadoPagoTextView.text = getString(R.string.connectTo)
        mercadoPagoEmailTextView.text = ""
        mercadoPagoNameTextView.text = ""
        mercadoPagoNameTextView.visibility = View.GONE
        mercadoPagoEmailTextView.visibility = View.GONE
        mercadoPagoAccountStatusDotView.setBackgroundResource(R.drawable.rounded_light_gray)
        mercadoPagoAccountStatusTextView.text = getString(R.string.noAccountConnected)
        mercadoPagoAccountStatusTextView.setTextColor(resources.getColor(R.color.lightGray))
        moreOptionsMercadoPagoImageView.visibility = View.GONE
    }

    /**
     * Uses the given view's window token. A flag value of 0 hides the keyboard without extra
     * conditions.
     */
    fun hideKeyboardFrom(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * The delete option asks for confirmation before anything is removed.
     */
    private fun openMore(view: View) {
        val moreOptionsBottomSheet = BottomSheetDialog(requireContext(),R.style.BottomSheetDialogTheme)

        // Inflate the layout for the bottom sheet
        val bottomSheetView = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_editprofile,
            view.findViewById<ViewGroup>(R.id.linearLayout_EditProfileBottomSheet))

        // Setup the click listener for the "Delete Account" option
        val deleteAccountOption = bottomSheetView.findViewById<TextView>(R.id.deleteAccount_textView_EditProfileBottomSheet)
        deleteAccountOption.setOnClickListener {

            val title = getString(R.string.alert_delete_account_title)
            val message = getString(R.string.alert_delete_account_message)
            val cancel = getString(R.string.cancel)
            val confirm = getString(R.string.alert_delete_account_confirm)

            val alertDialog = AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                .setPositiveButton(confirm) { dialog, _ ->
                    // Delete the user from Firebase
                    val toastMessage = getString(R.string.toast_deleting_account)
                    Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                    val currentFirebaseUser = FirebaseAuth.getInstance().currentUser

                    // Deletion proceeds only while Firebase Auth still has a signed-in user.
                    if(currentFirebaseUser != null){

                        deleteUserFromDatabase()
                    }
                    else{
                        Log.d("EditBusinessProfile", "currentFirebaseUser is null")
                    }
                }
                .create()
            // AlertDialog returns its buttons from getButton only once the dialog is shown, so
            // they are recoloured in the show listener.
            alertDialog.setOnShowListener { _ ->
                // Set the color of the buttons to dark gray
                val positive: Button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                positive.setTextColor(Color.DKGRAY)
                val neutral: Button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                neutral.setTextColor(Color.DKGRAY)
            }
            alertDialog.show()
        }

        // Setup the click listener for the "Cancel" option
        val cancelOption = bottomSheetView.findViewById<TextView>(R.id.cancel_textView_EditProfileBottomSheet)
        cancelOption.setOnClickListener {
            moreOptionsBottomSheet.dismiss()
        }

        // Set the view for the bottom sheet and show it
        moreOptionsBottomSheet.setContentView(bottomSheetView)
        moreOptionsBottomSheet.show()
    }

    /**
     * Runs after the Auth account is deleted. It signs out of Facebook and Firebase, empties the
     * global events list, unwinds the back stack and restarts MainActivity.
     */
    private fun onAccountDeletedSuccessfully() {
        // Log out the user from Facebook's SDK
        LoginManager.getInstance().logOut()

        // Log out the user from Firebase
        FirebaseAuth.getInstance().signOut()

        // Clear the user's events
        events.clear()

        // Clear the back stack
        val activity = activity!!
        val fragmentManager = activity.supportFragmentManager
        val backStackCount = fragmentManager.backStackEntryCount
        // popBackStackImmediate removes one entry per call and finishes it at once, so looping
        // backStackCount times empties the stack before the new activity starts.
        for (i in 0 until backStackCount) {
            fragmentManager.popBackStackImmediate()
        }

        // Navigate to MainActivity and clear the back stack
        val intent = Intent(activity, MainActivity::class.java)
        // CLEAR_TASK combined with NEW_TASK discards the current task, so back cannot return to
        // the deleted account's screens.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        activity.startActivity(intent)
    }

    private fun enableSaveProfileImageURLButton(){
        savePhotoButton.isEnabled = true
        savePhotoButton.setTextColor(Color.WHITE)
    }

    fun disableSaveProfileImageURLButton(){
        savePhotoButton.isEnabled = false

        savePhotoButton.setTextColor(Color.GRAY)
    }

    private fun enableSaveNameButton() {
        saveNameButton.isEnabled = true
        // Falls back to DKGRAY when the fragment has no context.
        val textColor = context?.getColor(R.color.colorPrimaryDark1d) ?: Color.DKGRAY
        saveNameButton.setTextColor(textColor)
        saveNameButton.setBackgroundResource(R.drawable.rounded_yellow)
    }

    private fun disableSaveNameButton() {
        saveNameButton.isEnabled = false
        saveNameButton.setTextColor(Color.GRAY)
        // Resource id 0 removes the background that enableSaveNameButton set.
        saveNameButton.setBackgroundResource(0)
    }

    /**
     * Needs both the uid and the username, otherwise nothing happens. removeValue only starts each
     * delete and returns a Task, so the calls inside the coroutine do not wait for one another.
     */
    private fun deleteUserFromDatabase() {
        val databaseRef = FirebaseDatabase.getInstance().reference
        val userToDeleteUid = currentUser?.uid
        val userToDeleteUsername = currentUser?.username

        if (userToDeleteUid != null && userToDeleteUsername != null) {
            CoroutineScope(Dispatchers.IO).launch {
                // Remove the user's data, then the Firebase account itself
                databaseRef.child("usernames").child(userToDeleteUsername).removeValue()
                databaseRef.child("users").child(userToDeleteUid).removeValue()
                deleteUserFromDatabaseJobs(userToDeleteUid, this@EditBusinessProfileFragment, databaseRef, userToDeleteUsername)
            }
        }
    }

    /**
     * Deletes the Firebase Auth account. Success leads to sign-out and navigation; failure shows
     * the exception message or a generic error text.
     */
    fun deleteUserFromFirebase() {
        val user = FirebaseAuth.getInstance().currentUser
        user?.let { previousUser ->
            previousUser.delete()?.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    onAccountDeletedSuccessfully()
                } else {
                    Log.d("EditBusinessProfile", "Failed to delete user account")
                    context?.let { Toast.makeText(it, task.exception?.localizedMessage ?: it.getString(R.string.unexpected_error), Toast.LENGTH_LONG).show() }
                }
            }
        }
    }

    /**
     * Writes one field under users/<uid> with updateChildren, so sibling fields stay untouched.
     * Only "name", "username" and "profileImageURL" add an entry; any other key produces an empty
     * map.
     */
    fun updateFirebaseDatabase(key: String, value: String, progressDialog: ProgressDialog) {
        val updateDate = System.currentTimeMillis()
        val databaseRef = FirebaseDatabase.getInstance().reference.child("users")

        // Filling the key/value with the user selected data to update firebase database
        val hashMap: HashMap<String, Any> = HashMap()
        when (key) {

            "name" -> hashMap["name"] = value
            "username" -> hashMap["username"] = value
            "profileImageURL" -> hashMap["profileImageURL"] = value
        }

        currentUser?.let { currentUser ->
            databaseRef.child(currentUser.uid)
                .updateChildren(hashMap)
                .addOnSuccessListener {
                    // Resetting the EditText fires the TextWatcher twice. setText("") sets newName
                    // to "" and disables saving, then setText(currentName) sets newName equal to
                    // currentName, so saving stays disabled.
                    if (key == "name") {
                        newName?.let {
                            currentName = it

                            // Update the UI
                            nameEditText.setText("") // Clear the EditText
                            nameEditText.hint = currentName // Set the new name as the hint
                            nameEditText.setText(currentName) // Set the new name as the current text

                            // Update the SharedPreferences
                            val preferences = context?.getSharedPreferences("currentUser", Context.MODE_PRIVATE)
                            preferences?.edit()?.apply {
                                putString("name", newName)
                                commit()
                            }
                        }
                    }
                    // Once the write has succeeded, the matching save button is disabled so the
                    // same value is not submitted again.
                    UpdateFirebaseDatabaseCallback(progressDialog, this, key, hashMap, value)(it)
                    if (key == "name") {
                        disableSaveNameButton()
                    } else if (key == "profileImageURL") {
                        disableSaveProfileImageURLButton()
                    }
                }
                .addOnFailureListener {
                    val message = getString(R.string.edit_profile_failed_update)
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                    progressDialog.dismiss()
                }

            // Runs as soon as the write is started, not in the success listener, so the stored URL
            // changes even if the database write later fails.
            if (key == "profileImageURL") {
                // Update the data in the SharedPreferences
                val preferences = context?.getSharedPreferences("currentUser", Context.MODE_PRIVATE)
                preferences?.edit()?.apply {
                    putString("profileImageURL", value)
                    commit()
                }
            }
        } ?: run {
            // With no currentUser, no write is attempted; the failure is shown and the dialog
            // closed.
            val message = getString(R.string.edit_profile_failed_update)
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            progressDialog.dismiss()
        }
    }

    /**
     * Uploads to profile_images/<uid>.jpg, so each upload replaces the previous file. After that
     * it fetches the download URL and hands it to updateFirebaseDatabase, which then owns
     * dismissing the dialog. Each failure branch closes the dialog itself.
     */
    private fun updateFirebaseStorage(progressDialog: ProgressDialog) {
        val user = currentUser ?: return
        val filename = "${user.uid}.jpg"
        val reference = FirebaseStorage.getInstance().getReference("/profile_images/$filename")
        reference.putFile(selectedImageUri!!)
            .addOnSuccessListener {
                // Save the uploaded image's URL in the user's profile
                reference.downloadUrl.addOnSuccessListener { uri ->
                    updateFirebaseDatabase("profileImageURL", uri.toString(), progressDialog)
                }.addOnFailureListener { e ->
                    Log.d("EditBusinessProfile", "Error: ${e.message}")
                    Toast.makeText(context, "${getString(R.string.edit_profile_failed_update_profile_image)}: ${e.message}", Toast.LENGTH_SHORT).show()
                    progressDialog.dismiss()
                }
            }
            .addOnFailureListener { e ->
                // Handle failure
                Log.d("EditBusinessProfile", "Error: ${e.message}")
                Toast.makeText(context, "${getString(R.string.edit_profile_failed_update_profile_image)}: ${e.message}", Toast.LENGTH_SHORT).show()
                progressDialog.dismiss()
            }
    }

    /**
     * Handles only a successful photo-picker result carrying data. It previews the chosen image
     * immediately and enables saving; nothing is uploaded until the save button is pressed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode==RequestCodePhotoPicker && resultCode== Activity.RESULT_OK && data!=null){

            selectedImageUri = data.data
            val selectedImageBitmap = MediaStore.Images.Media.getBitmap(requireActivity().contentResolver,selectedImageUri)
            editProfilePhoto.setImageBitmap(selectedImageBitmap)
            editProfilePhoto.clipToOutline = true

            enableSaveProfileImageURLButton()
        }
    }

    /**
     * Restores the host's bottom navigation visibility from the argument, defaulting to hidden
     * when there are no arguments. The host activity must contain nav_view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val shouldShowBottomBar = arguments?.getBoolean("shouldShowBottomBar") ?: false
        requireActivity().findViewById<BottomNavigationView>(R.id.nav_view)
            .isVisible = shouldShowBottomBar
    }
}
