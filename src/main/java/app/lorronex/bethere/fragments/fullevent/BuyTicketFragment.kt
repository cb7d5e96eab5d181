/*
 * Shows bank-transfer instructions for an event ticket and lets the user pay by uploading a proof
 * image. The event, survey answers and a bottom-bar flag come from the arguments bundle that
 * newInstance builds, and onCreate reads them back. onCreateView then binds the views, registers
 * the permission and picker launchers, and fills in either the pending panel or the three transfer
 * steps. A chosen image passes through the permission flow, the picker callback, Firebase Storage
 * and two Realtime Database writes, after which the screen switches to the pending panel and the
 * delegate is told. The top-level isBuyTicketClicked flag is cleared whenever the screen closes,
 * and formatRut formats the account RUT for display and copying.
 */
package app.lorronex.bethere.fragments.fullevent

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import app.lorronex.bethere.R
import app.lorronex.bethere.currentUser
import app.lorronex.bethere.fragments.SeeSurveyAnswersFragment
import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.bankAccountTypeToString
import app.lorronex.bethere.model.bankTypeToString

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage

/**
 * Must be built through newInstance: event is lateinit and only onCreate assigns it from the
 * arguments, so a fragment without an "event" argument fails on the first use of event in
 * setupViews.
 */
class BuyTicketFragment : Fragment() {
    // region Fields
    private var lastRequestedPhotoPermission: String? = null

    /**
     * Registered in setupPhotoPermissions. Its callback reads lastRequestedPhotoPermission, which
     * requestPhotoPermission sets just before each launch, to choose the fallback when a request
     * is denied.
     */
    private lateinit var requestPermissionLauncher: ActivityResultLauncher<String>
    lateinit var event: Event
    private var isLoading = false
    /**
     * Set only by the photo picker callback. handleUploadProof refuses to upload while it is still
     * null.
     */
    private var selectedImageUri: Uri? = null
    private lateinit var step3ProofImageView: ImageView
    private lateinit var pendingPaymentRelativeLayout: RelativeLayout
    private lateinit var photoPickerLauncher: ActivityResultLauncher<Intent>
    /**
     * Assigned through useInterface. Because it is lateinit, a successful upload throws if it was
     * never set.
     */
    lateinit var buyTicketFragmentDelegate: BuyTicketFragmentDelegate
    /**
     * Comes from the "answers" argument, may be null, and is passed unchanged to didFinishBuying.
     */
    var surveyAnswers: ArrayList<Answer>? = null

    private lateinit var navTitle: TextView
    private lateinit var buyTicketDetailsScrollView: ScrollView
    private lateinit var backButton: Button
    private lateinit var eventNameTextView: TextView
    private lateinit var totalPriceTextView: TextView
    private lateinit var step1NameTextView: TextView
    private lateinit var step1RutTextView: TextView
    private lateinit var step1BankTextView: TextView
    private lateinit var step1AccountTypeTextView: TextView
    private lateinit var step1AccountNumberTextView: TextView
    private lateinit var step1EmailTextView: TextView
    private lateinit var step1CopyDetailsButton: Button
    private lateinit var step2AmountTextView: TextView
    private lateinit var step2CopyAmountImageView: ImageView
    private lateinit var step2SubjectTextView: TextView
    private lateinit var step2CopySubjectImageView: ImageView
    private lateinit var step2WarningTextView: TextView
    private lateinit var step3ChooseProofButton: Button
    private lateinit var uploadProofButton: Button
    private lateinit var uploadProofButtonFrameLayout: FrameLayout
    private lateinit var uploadProofProgressBar: ProgressBar

    private lateinit var closeButton: Button
    private lateinit var pendingMessageTextView: TextView

    private lateinit var seeAnswersButton: Button
    // endregion

    // region Lifecycle
    fun useInterface(buyTicketInterface: BuyTicketFragmentDelegate) {
        buyTicketFragmentDelegate = buyTicketInterface
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If arguments is null, nothing is assigned here and event stays uninitialized.
        arguments?.let {
            // From API 33 the typed overload is used, and the !! throws when the key is missing.
            // On older APIs the non-null cast throws in the same case.
            event = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getSerializable("event", Event::class.java)!!
            } else {
                @Suppress("DEPRECATION")
                it.getSerializable("event") as Event
            }
            // newInstance stores a nullable list, so the cast to a nullable type keeps an absent
            // or null value as null.
            surveyAnswers = it.getSerializable("answers") as ArrayList<Answer>?
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_buy_ticket, container, false)
        // setupViews must come first, because setupListeners and the text assignments below use
        // the lateinit views. The launchers are registered here, before the fragment reaches the
        // started state, as registerForActivityResult requires.
        setupViews(view)
        setupPhotoPermissions(view)
        setupListeners(view)
        // Bound to viewLifecycleOwner, so it is removed with the view. With no back stack entry it
        // disables itself before forwarding, so the activity's back handling does not come
        // straight back into this callback.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    val fragmentManager = parentFragmentManager
                    if (fragmentManager.backStackEntryCount > 0) {
                        fragmentManager.popBackStack()
                    } else {
                        isEnabled = false
                        requireActivity().onBackPressed()
                    }

                    // Cleared on every back press, the same as in closeFragment.
                    isBuyTicketClicked = false
                }
            })

        // --- Set texts for pending view ---
        val perfectPaymentMessagePart1 = (context as FragmentActivity).getString(R.string.buyTicket_finishedPaymentMessage_part1)
        val perfectPaymentMessagePart2 = (context as FragmentActivity).getString(R.string.buyTicket_finishedPaymentMessage_part2)


        // Built as part1, a space, the first co-host's username, a space and part2. With no
        // co-hosts the view keeps its layout text.
        event.coHosts.firstOrNull()?.let { host ->
            pendingMessageTextView.text = "$perfectPaymentMessagePart1 ${host.username} $perfectPaymentMessagePart2"
        }

        eventNameTextView.text = event.eventName

        // Update UI based on if the payment is pending or not
        if (event.isPaymentPending) {
            // isPaymentPending decides the whole layout: true shows only the pending panel and the
            // close button, while false shows the transfer steps and the upload button.
            showFinishedPayment()
        } else {

            hideFinishedPayment()

            val transferSubjectWarningPart1 = (context as FragmentActivity).getString(R.string.buyTicket_transferSubjectWarning_part1)
            val transferSubjectWarningPart2 = (context as FragmentActivity).getString(R.string.buyTicket_transferSubjectWarning_part2)

            // Uses the same first-co-host rule as the pending message above.
            event.coHosts.firstOrNull()?.let { host ->
                step2WarningTextView.text = "$transferSubjectWarningPart1 ${host.username} $transferSubjectWarningPart2"
            }

            // --- Set texts for incomplete view ---
            event.bankTransferPaymentDetails?.let {

                // The step texts are filled only when both the transfer details and priceAmount
                // are non-null; otherwise the views keep their layout defaults. "$$priceAmount" is
                // a literal dollar sign before the amount, so 5000 shows as "$5000".
                event.priceAmount?.let { priceAmount ->
                    totalPriceTextView.text = "$$priceAmount"

                    step1NameTextView.text = it.bankAccountDetails.accountName
                    // Turns a stored value such as "154328769" into "15.432.876-9".
                    step1RutTextView.text = formatRut(it.bankAccountDetails.accountRut)
                    step1BankTextView.text = bankTypeToString(it.bankAccountDetails.accountBank)
                    step1AccountTypeTextView.text =
                        bankAccountTypeToString(it.bankAccountDetails.bankAccountType)
                    step1AccountNumberTextView.text = it.bankAccountDetails.accountNumber
                    step1EmailTextView.text = it.bankAccountDetails.accountEmail.lowercase()

                    step2AmountTextView.text = "$$priceAmount"
                    // Built from the same text handleCopySubject copies, so the subject shown
                    // matches the one put on the clipboard.
                    step2SubjectTextView.text = "bondi ${currentUser?.username}"
                }
            }
        }

        return view
    }


    /**
     * Sets the same five views as showFinishedPayment, each to the opposite state, and restores
     * the title.
     */
    private fun hideFinishedPayment() {
        buyTicketDetailsScrollView.visibility = View.VISIBLE
        uploadProofButtonFrameLayout.visibility = View.VISIBLE

        pendingPaymentRelativeLayout.visibility = View.GONE
        closeButton.visibility = View.GONE

        backButton.visibility = View.VISIBLE
        navTitle.text = (context as FragmentActivity).getString(R.string.BuyTicketTitle)
    }

    /**
     * Also called after a successful upload, so the screen switches to the pending state without
     * being reopened.
     */
    private fun showFinishedPayment() {
        buyTicketDetailsScrollView.visibility = View.GONE
        uploadProofButtonFrameLayout.visibility = View.GONE

        pendingPaymentRelativeLayout.visibility = View.VISIBLE
        closeButton.visibility = View.VISIBLE

        backButton.visibility = View.GONE
        navTitle.text = ""
    }

    /**
     * Restores the bottom bar when the view goes away. A missing or false "shouldShowBottomBar"
     * argument leaves it hidden.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val bottomNavigationView =
            requireActivity().findViewById<BottomNavigationView>(R.id.nav_view)
        bottomNavigationView.visibility =
            if (arguments?.getBoolean("shouldShowBottomBar") != true) View.GONE else View.VISIBLE
    }
    // endregion

    // region Setup
    private fun setupListeners(view: View) {
        backButton.setOnClickListener {
            closeFragment()
        }

        closeButton.setOnClickListener {
            closeFragment()
        }

        uploadProofButton.setOnClickListener {
            handleUploadProof()
        }

        step1CopyDetailsButton.setOnClickListener {
            handleCopyAccountDetails()
        }

        step2CopyAmountImageView.setOnClickListener {
            handleCopyAmount()
        }

        step2CopySubjectImageView.setOnClickListener {
            handleCopySubject()
        }

        // The permission is checked on every tap, since it may have been revoked, and its name
        // depends on the API level through getStoragePermission.
        step3ChooseProofButton.setOnClickListener {
            if (isPermissionGranted(getStoragePermission())) launchPhotoPicker() else requestPermissionOrShowRationale(
                getStoragePermission()
            )
        }

        seeAnswersButton.setOnClickListener {
            // Does nothing when no user is signed in.
            currentUser?.let {
                val seeSurveyAnswersFragment =
                    SeeSurveyAnswersFragment.newInstance(it, event, false)

                // The answers fragment is added on top rather than replacing this one, so back
                // returns here. The four animations are enter, exit, pop enter and pop exit, which
                // means it slides in from the right and slides back out on pop.
                val fragmentActivity = context as FragmentActivity
                // get current bottom nav bar instance and hide it
                val bottomNavigationView =
                    fragmentActivity.findViewById<BottomNavigationView>(R.id.nav_view)


                bottomNavigationView.visibility = View.GONE

                // Navigate to a new fragment
                val supportFragmentManager = fragmentActivity.supportFragmentManager
                val transaction = supportFragmentManager.beginTransaction()

                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.none, R.anim.none, R.anim.slide_out_right)

                transaction.add(R.id.container, seeSurveyAnswersFragment)
                transaction.addToBackStack(null)
                transaction.commit()
            }
        }
    }

    private fun setupViews(view: View) {
        navTitle = view.findViewById(R.id.navTitle_TextView_BuyTicketFragment)
        buyTicketDetailsScrollView = view.findViewById(R.id.scrollView_BuyTicketFragment)
        pendingPaymentRelativeLayout =
            view.findViewById(R.id.pendingPayment_relativeLayout_BuyTicketFragment)
        backButton = view.findViewById(R.id.cancel_button_BuyTicketFragment)
        eventNameTextView = view.findViewById(R.id.eventName_textView_BuyTicketFragment)
        totalPriceTextView = view.findViewById(R.id.totalPrice_textView_BuyTicketFragment)
        step1NameTextView = view.findViewById(R.id.step1_name_textView_BuyTicketFragment)
        step1RutTextView = view.findViewById(R.id.step1_rut_textView_BuyTicketFragment)
        step1BankTextView = view.findViewById(R.id.step1_bank_textView_BuyTicketFragment)
        step1AccountTypeTextView =
            view.findViewById(R.id.step1_accountType_textView_BuyTicketFragment)
        step1AccountNumberTextView =
            view.findViewById(R.id.step1_accountNumber_textView_BuyTicketFragment)
        step1EmailTextView = view.findViewById(R.id.step1_email_textView_BuyTicketFragment)
        step1CopyDetailsButton = view.findViewById(R.id.step1_copyDetailsButton_BuyTicketFragment)
        step2AmountTextView = view.findViewById(R.id.step2_amount_textView_BuyTicketFragment)
        step2CopyAmountImageView =
            view.findViewById(R.id.step2_copyAmount_imageView_BuyTicketFragment)
        step2SubjectTextView = view.findViewById(R.id.step2_subject_textView_BuyTicketFragment)
        step2CopySubjectImageView =
            view.findViewById(R.id.step2_copySubject_imageView_BuyTicketFragment)
        step2WarningTextView = view.findViewById(R.id.step2_warningTextView_BuyTicketFragment)
        step3ProofImageView = view.findViewById(R.id.step3_proofImageView_BuyTicketFragment)
        step3ChooseProofButton = view.findViewById(R.id.step3_proofButton_BuyTicketFragment)
        uploadProofButton = view.findViewById(R.id.uploadProof_button_BuyTicketFragment)
        uploadProofButtonFrameLayout =
            view.findViewById(R.id.uploadProof_buttonFrameLayout_BuyTicketFragment)
        uploadProofProgressBar = view.findViewById(R.id.uploadProof_progressBar_BuyTicketFragment)
        closeButton = view.findViewById(R.id.close_button_BuyTicketFragment)
        pendingMessageTextView =
            view.findViewById(R.id.pendingMessage_textView_BuyTicketFragment)
        seeAnswersButton = view.findViewById(R.id.seeAnswers_button_BuyTicketFragment)

        // Without survey questions there is nothing to show, so the button is removed.
        if (event.surveyQuestions.size < 1) {
            seeAnswersButton.visibility = View.GONE
        }
    }

    /**
     * This uses the activity's supportFragmentManager, while the back callback uses
     * parentFragmentManager. The two behave the same only when this fragment sits directly in the
     * activity. With an empty back stack the activity is finished.
     */
    private fun closeFragment() {
        val fragmentActivity = context as FragmentActivity
        val fragmentManager = fragmentActivity.supportFragmentManager

        if (fragmentManager.backStackEntryCount > 0) {
            fragmentManager.popBackStack()
        } else {
            fragmentActivity.finish()
        }

        isBuyTicketClicked = false
    }
    // endregion

    // region Actions
    fun handleUploadProof() {
        // Keeps the event reference for the async callbacks below. Setting isPaymentPending later
        // changes this same object, which is what the delegate receives.
        val event = event
        // Returns without any message when no user is signed in.
        val userId = currentUser?.uid ?: return

        if (selectedImageUri == null) {
            val buyTicket_noImageProofError = (context as FragmentActivity).getString(R.string.buyTicket_noImageProofError)

            showToast(buyTicket_noImageProofError)
            return
        }

        // Start the upload process
        setLoading(true)
        // The path is payment_proof_images/<eventID>/<userId>, so uploading again for the same
        // event replaces the user's earlier file.
        val storageRef = FirebaseStorage.getInstance().reference.child("payment_proof_images")
            .child(event.eventID).child(userId)
        val uploadTask = storageRef.putFile(selectedImageUri!!)

        uploadTask.addOnCompleteListener { task ->
            if (task.isSuccessful || task.exception == null) {
                // Once the file is stored, its download URL and a timestamp are written twice:
                // under payment-proof-events/<userId>/<eventID> and under
                // payment-proof-users/<eventID>/<userId>. This indexes the proof by user and by
                // event, and updateChildren leaves sibling keys in place.
                storageRef.downloadUrl.addOnSuccessListener { downloadUri ->
                    val proofImageURL = downloadUri.toString()
                    // Epoch milliseconds from the device clock.
                    val timestamp = System.currentTimeMillis()
                    val updateChildValues = mapOf(
                        "timestamp" to timestamp, "proofImageURL" to proofImageURL
                    )
                    val eventUpdate = mapOf(event.eventID to updateChildValues)

                    val refEventPayment =
                        FirebaseDatabase.getInstance().reference.child("payment-proof-events")
                            .child(userId)
                    // Both writes start at once without waiting for each other. This one only
                    // reports failure, and the success path is driven by the second write alone.
                    refEventPayment.updateChildren(eventUpdate).addOnCompleteListener { eventTask ->
                        if (!eventTask.isSuccessful) {
                            setLoading(false)

                            // A null context means the fragment is detached, so the toast is
                            // skipped instead of crashing.
                            val buyTicket_uploadError = (context as? FragmentActivity ?: return@addOnCompleteListener).getString(R.string.buyTicket_uploadError)
                            showToast(buyTicket_uploadError)
                        }
                    }

                    val userUpdate = mapOf(userId to updateChildValues)
                    val refUserPayment =
                        FirebaseDatabase.getInstance().reference.child("payment-proof-users")
                            .child(event.eventID)
                    // Loading is cleared before the result is checked, so the button comes back
                    // whether the write succeeded or failed.
                    refUserPayment.updateChildren(userUpdate).addOnCompleteListener { userTask ->
                        setLoading(false)
                        if (userTask.isSuccessful) {
                            // The update was successful
                            showFinishedPayment()
                            // The pending flag is set on the shared Event before the delegate
                            // receives it, so the caller sees the paid-pending state.
                            event.isPaymentPending = true
                            buyTicketFragmentDelegate.didFinishBuying(event, surveyAnswers)
                        } else {
                            // Handle unsuccessful update here
                            val buyTicket_uploadError = (context as? FragmentActivity ?: return@addOnCompleteListener).getString(R.string.buyTicket_uploadError)
                            showToast(buyTicket_uploadError)
                        }
                    }

                }.addOnFailureListener {
                    setLoading(false)

                    val buyTicket_uploadError = (context as? FragmentActivity ?: return@addOnFailureListener).getString(R.string.buyTicket_uploadError)
                    showToast(buyTicket_uploadError)
                }
            } else {
                setLoading(false)

                val buyTicket_uploadError = (context as? FragmentActivity ?: return@addOnCompleteListener).getString(R.string.buyTicket_uploadError)

                // Handle image upload failure here
                showToast(buyTicket_uploadError)
            }
        }
    }

    /**
     * Copies the same six values shown in step 1, one per line, with trimIndent stripping the
     * shared indentation. Without transfer details nothing is copied and no toast appears.
     */
    fun handleCopyAccountDetails() {
        event.bankTransferPaymentDetails?.let {
            val accountName = it.bankAccountDetails.accountName
            val accountRut = formatRut(it.bankAccountDetails.accountRut)
            val accountBank = bankTypeToString(it.bankAccountDetails.accountBank)
            val accountType = bankAccountTypeToString(it.bankAccountDetails.bankAccountType)
            val accountNumber = it.bankAccountDetails.accountNumber
            val accountEmail = it.bankAccountDetails.accountEmail.lowercase()

            val copyText = """
            $accountName
            $accountRut
            $accountBank
            $accountType
            $accountNumber
            $accountEmail
        """.trimIndent()

            val clipboard =
                (context as FragmentActivity).getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Copied Text", copyText)
            clipboard.setPrimaryClip(clip)

            showToast("Account details copied to clipboard")
        }
    }

    /**
     * Copies the bare amount without the dollar sign and shows no toast. If the price is null,
     * nothing happens.
     */
    fun handleCopyAmount() {
        event.priceAmount?.let { priceAmount ->
            val clipboard =
                (context as FragmentActivity).getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Copied Text", priceAmount)
            clipboard.setPrimaryClip(clip)
        }
    }

    /**
     * Copies "bondi " followed by the username, the subject shown in step 2. Nothing is copied
     * when no user is signed in.
     */
    fun handleCopySubject() {
        currentUser?.let { currentUser ->
            val copyText = "bondi ${currentUser.username}"

            val clipboard =
                (context as FragmentActivity).getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Copied Text", copyText)
            clipboard.setPrimaryClip(clip)
        }
    }
    // endregion

    // region Helpers
    private fun setLoading(value: Boolean) {
        // Swapping the button for the progress bar keeps the upload from being started again while
        // one is running.
        isLoading = value
        if (value) {
            uploadProofButton.visibility = View.GONE
            uploadProofProgressBar.visibility = View.VISIBLE
        } else {
            uploadProofButton.visibility = View.VISIBLE
            uploadProofProgressBar.visibility = View.GONE
        }
    }

    private fun showToast(message: String) {
        // This cast throws when the fragment is detached and context is null, which is why the
        // async callers check context with as? before calling here.
        Toast.makeText((context as FragmentActivity), message, Toast.LENGTH_SHORT).show()
    }

    private fun isPermissionGranted(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(
            (context as FragmentActivity), permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The rationale check is true after an earlier plain denial, so the dialog explains first.
     * Otherwise, on a first request or after "don't ask again", the system prompt is requested
     * directly.
     */
    private fun requestPermissionOrShowRationale(permission: String) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                (context as FragmentActivity), permission
            )
        ) {
            showPermissionRationaleDialog(permission)
        } else {
            requestPhotoPermission(permission)
        }
    }

    /**
     * OK asks for the permission and Cancel only dismisses. Strings are read before building
     * because the builder needs them up front.
     */
    private fun showPermissionRationaleDialog(permission: String) {
        val permission_needed = (context as FragmentActivity).getString(R.string.permission_needed)
        val app_needs_access_images = (context as FragmentActivity).getString(R.string.app_needs_access_images)
        val ok = (context as FragmentActivity).getString(R.string.OK)
        val cancel = (context as FragmentActivity).getString(R.string.cancel)

        val alertDialog = AlertDialog.Builder((context as FragmentActivity))
            .setTitle(permission_needed)
            .setMessage(app_needs_access_images)
            .setPositiveButton(ok) { _, _ ->
                requestPhotoPermission(permission)
            }
            .setNegativeButton(cancel, null)
            .create()

        // getButton returns null until the dialog is shown, so the button styling has to wait for
        // the show listener.
        alertDialog.setOnShowListener {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.DKGRAY)
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.DKGRAY)

            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).isAllCaps = false
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).isAllCaps = false
        }

        alertDialog.show()
    }

    private fun requestPhotoPermission(permission: String) {
        // Remembered so the result callback knows which of the two permissions was refused.
        lastRequestedPhotoPermission = permission
        requestPermissionLauncher.launch(permission)
    }

    private fun setupPhotoPermissions(view: View) {
        // Photo picker
        photoPickerLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // A result without a data URI is ignored.
                result.data?.data?.let {
                    selectedImageUri = it
                    try {
                        // The URI is kept before decoding, so if the preview decode throws, only
                        // the stack trace is printed and the upload can still use the URI.
                        @Suppress("DEPRECATION") val bitmap = MediaStore.Images.Media.getBitmap(
                            (context as FragmentActivity).contentResolver, selectedImageUri
                        )
                        step3ProofImageView.setImageBitmap(bitmap)

                        val buyTicket_step3_editPhotoButtonTitle = (context as FragmentActivity).getString(R.string.buyTicket_step3_editPhotoButtonTitle)
                        step3ChooseProofButton.text = buyTicket_step3_editPhotoButtonTitle
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        //Request permissions
        requestPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
                if (isGranted) {
                    launchPhotoPicker()
                } else {
                    // On API 33, a first refusal of READ_MEDIA_IMAGES retries with
                    // READ_EXTERNAL_STORAGE. If that is refused too, lastRequested no longer
                    // matches but getStoragePermission does, so the settings dialog opens. Below
                    // API 33, a refused READ_EXTERNAL_STORAGE shows the snackbar instead.
                    if (lastRequestedPhotoPermission == Manifest.permission.READ_MEDIA_IMAGES) {
                        requestPermissionOrShowRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
                    } else {
                        if (getStoragePermission() == Manifest.permission.READ_MEDIA_IMAGES) {
                            showSettingsDialog()
                        } else {
                            showPhotosDeniedSnackbar(view)
                        }
                    }
                }
            }
    }

    /**
     * Anchored to the fragment's root view that setupPhotoPermissions received.
     */
    private fun showPhotosDeniedSnackbar(view: View) {
        Snackbar.make(
            view,
            getString(R.string.toast_permission_photos_denied),
            Snackbar.LENGTH_LONG
        ).show()
    }

    /**
     * A "package" URI with this app's name opens its system details page, where the user can grant
     * the permission by hand.
     */
    private fun showSettingsDialog() {
        val alertDialog = AlertDialog.Builder((context as FragmentActivity))
            .setTitle(getString(R.string.go_to_settings_title))
            .setMessage(getString(R.string.go_to_settings_message))
            .setPositiveButton(getString(R.string.go_to_settings_button)) { _, _ ->
                val intent = Intent()
                intent.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                val uri = Uri.fromParts(
                    "package", (context as FragmentActivity).packageName, null
                )
                intent.data = uri
                startActivity(intent)
            }.setNegativeButton(getString(R.string.cancel), null).create()

        alertDialog.setOnShowListener {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.DKGRAY)
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.DKGRAY)

            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).isAllCaps = false
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).isAllCaps = false
        }

        alertDialog.show()
    }

    private fun launchPhotoPicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        photoPickerLauncher.launch(intent)
    }

    /**
     * TIRAMISU is API 33, where media reads use READ_MEDIA_IMAGES instead of
     * READ_EXTERNAL_STORAGE.
     */
    private fun getStoragePermission(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
    }
    // endregion

    companion object {
        /**
         * The keys here must match those read in onCreate and onDestroyView. putSerializable
         * requires Event and the answers list to be Serializable, and a null answers list is
         * stored as null.
         */
        fun newInstance(event: Event, answers: ArrayList<Answer>?, shouldShowBottomBar: Boolean) =
            BuyTicketFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("shouldShowBottomBar", shouldShowBottomBar)
                    putSerializable("event", event)
                    putSerializable("answers", answers)
                }
            }
    }

}

/**
 * A global flag that this file only ever resets to false, in closeFragment and in the back
 * callback.
 */
var isBuyTicketClicked = false

// Groups the digits in threes with dots and puts the last character after a dash.
fun formatRut(rut: String): String {
    // Only the digits and the check letter count, as isRutValid cleans them: "15.432.876-9" is "154328769".
    val cleanRut = rut.filter { it.isDigit() || it.uppercaseChar() == 'K' }
    // Assumes at least one character is left after filtering, since last() throws on an empty
    // string. A lowercase k is kept as it is, not uppercased.
    val vrut = cleanRut.dropLast(1)
    val vdv = cleanRut.last()
    val stringReversed = vrut.reversed()
    val builder = StringBuilder()
    // For body "15432876" the reversed string is "67823451", and a dot goes before indexes 3 and
    // 6, which gives "678.234.51".
    for ((i, element) in stringReversed.withIndex()) {
        if (i % 3 == 0 && i != 0)
            builder.append(".")
        builder.append(element)
    }
    // Reversing restores the order, "15.432.876", and the check character then follows a dash,
    // giving "15.432.876-9".
    builder.reverse()
    return builder.append("-$vdv").toString()
}
