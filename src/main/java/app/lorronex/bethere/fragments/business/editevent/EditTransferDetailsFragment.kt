/*
 * Lets the user edit bank transfer details (RUT, holder name, bank, account type, account number
 * and email) and hands the result to a listener. newInstance stores an optional BankAccountDetails
 * in the arguments, onCreate reads it back, and onCreateView binds the views, builds the bank and
 * account-type pick lists and pre-fills the fields. Picks from either list come back through
 * handleClickInFragment, which stores them as display strings in selectedBankString and
 * selectedBankAccountTypeString. A watcher re-checks the RUT after every edit. On save the fields
 * are validated in order, the strings are turned back into enums, and a BankAccountDetails goes to
 * the listener. useInterface must be called before save is tapped, because the listener field is
 * lateinit.
 */
package app.lorronex.bethere.fragments.business.editevent

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.lorronex.bethere.R
import app.lorronex.bethere.activities.createevent.business.RoundCornerItemDecoration
import app.lorronex.bethere.activities.createevent.business.TransferDetailsRecyclerType
import app.lorronex.bethere.activities.createevent.business.TransferDetailsTextAdapter
import app.lorronex.bethere.activities.createevent.business.TransferDetailsTextAdapterInterface
import app.lorronex.bethere.activities.createevent.business.bankAccountTypeNameStringToBankAccountType
import app.lorronex.bethere.activities.createevent.business.bankNameStringToBank
import app.lorronex.bethere.model.Bank
import app.lorronex.bethere.model.BankAccountDetails
import app.lorronex.bethere.model.BankAccountType
import app.lorronex.bethere.model.bankAccountTypeToString
import app.lorronex.bethere.model.bankTypeToString
import app.lorronex.bethere.utils.hideKeyboard

/**
 * Implements TransferDetailsTextAdapterInterface so that both list adapters, which get this
 * fragment through useInterface, can report a tapped entry back to handleClickInFragment.
 */
class EditTransferDetailsFragment : Fragment(),
    TransferDetailsTextAdapterInterface {

    private lateinit var backButton: Button
    private lateinit var saveButton: TextView
    private lateinit var rutEditText: EditText
    private lateinit var rutErrorLinearLayout: LinearLayout
    private lateinit var rutCorrectLinearLayout: LinearLayout
    private lateinit var nameEditText: EditText
    private lateinit var accountNumberEditText: EditText
    private lateinit var emailEditText: EditText

    private lateinit var bankRecyclerView: RecyclerView
    private lateinit var bankTextView: TextView
    private var bankLayoutManager: LinearLayoutManager? = null
    private var bankAdapter: TransferDetailsTextAdapter? = null

    private lateinit var bankAccountTypeRecyclerView: RecyclerView
    private lateinit var bankAccountTypeTextView: TextView
    private var bankAccountTypeLayoutManager: LinearLayoutManager? = null
    private var bankAccountTypeAdapter: TransferDetailsTextAdapter? = null

    /**
     * Accessing this before useInterface assigns it throws UninitializedPropertyAccessException,
     * which happens in handleSave once all checks pass.
     */
    lateinit var editTransferDetailsFragmentInterface: EditTransferDetailsFragmentInterface

    /**
     * These flags mirror the visibility of the two lists and decide whether a tap on a header
     * opens or closes its list; opening one list clears the other flag and hides the other list,
     * so at most one is true.
     */
    private var isBankRecyclerViewOpen = false
    private var isBankAccountTypeRecyclerViewOpen = false

    /**
     * These hold display strings as produced by bankTypeToString, bankAccountTypeToString or the
     * adapters; null means nothing has been picked yet, and handleSave rejects that.
     */
    var selectedBankString: String? = null
    var selectedBankAccountTypeString: String? = null

    /**
     * Read from the arguments in onCreate; null leaves every field empty.
     */
    private var bankAccountDetails: BankAccountDetails? = null

    private var lastSelected: TransferDetailsRecyclerType = TransferDetailsRecyclerType.Bank

    /**
     * These are rebuilt from the enums in the setup methods and cleared first, so a recreated view
     * does not get duplicate entries.
     */
    private val banks: ArrayList<String> = ArrayList()
    private val bankAccountTypes: ArrayList<String> = ArrayList()

    /**
     * Holds the result of the last check made by the text watcher; handleSave calls the isRutValid
     * function instead, and Kotlin tells the two apart by the call syntax.
     */
    private var isRutValid = true

    companion object {

        /**
         * The details are stored under the same key that onCreate reads; passing null is allowed
         * and gives an empty form.
         */
        @JvmStatic
        fun newInstance(bankAccountDetails: BankAccountDetails?) =
            EditTransferDetailsFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("bankAccountDetails", bankAccountDetails)
                }
            }

    }

    fun useInterface(adapterInterface: EditTransferDetailsFragmentInterface) {
        editTransferDetailsFragmentInterface = adapterInterface
    }
    /**
     * This runs before onCreateView, so bankAccountDetails is already set when the view is
     * pre-filled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            bankAccountDetails =
                it.getSerializable("bankAccountDetails") as BankAccountDetails?
        }
    }

    /**
     * The setup methods also bind bankTextView and bankAccountTypeTextView, so they must run
     * before setupBankAccountDetails, which writes to those views.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val fragmentView =
            inflater.inflate(R.layout.fragment_edit_transfer_details, container, false)

        backButton = fragmentView.findViewById(R.id.back_button_EditTransferDetailsFragment)
        saveButton = fragmentView.findViewById(R.id.save_button_EditTransferDetailsFragment)
        rutEditText = fragmentView.findViewById(R.id.rut_editText_EditTransferDetailsFragment)
        rutErrorLinearLayout =
            fragmentView.findViewById(R.id.rutError_linearLayout_EditTransferDetailsFragment)
        rutCorrectLinearLayout =
            fragmentView.findViewById(R.id.rutCorrect_linearLayout_EditTransferDetailsFragment)
        nameEditText = fragmentView.findViewById(R.id.name_editText_EditTransferDetailsFragment)
        accountNumberEditText =
            fragmentView.findViewById(R.id.accountNumber_editText_EditTransferDetailsFragment)
        emailEditText = fragmentView.findViewById(R.id.email_editText_EditTransferDetailsFragment)

        setupBankRecyclerView(fragmentView)
        setupBankAccountTypeRecyclerView(fragmentView)

        // Pre-fill happens before the RUT watcher is added, so the pre-filled RUT does not toggle
        // the correct/error layouts until the user first edits it.
        bankAccountDetails?.let { setupBankAccountDetails(it) }

        backButton.setOnClickListener {
            closeFragment()
        }

        saveButton.setOnClickListener {
            handleSave()
        }

        // A tap on the header toggles its list; opening it also hides the other list.
        bankTextView.setOnClickListener {
            hideKeyboard(requireActivity())
            if (isBankRecyclerViewOpen) {
                closeBankRecyclerView()
            } else {
                openBankRecyclerView()
            }
        }

        bankAccountTypeTextView.setOnClickListener {
            hideKeyboard(requireActivity())
            if (isBankAccountTypeRecyclerViewOpen) {
                closeBankAccountTypeRecyclerView()
            } else {
                openBankAccountTypeRecyclerView()
            }
        }

        // Add a TextWatcher to the RUT EditText
        rutEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            // This fires after every change to the RUT field, so the correct/error layouts track
            // the text as it is typed.
            override fun afterTextChanged(p0: Editable?) {
                handleRutTextInputChange()
            }

        })

        return fragmentView
    }

    /**
     * The checks run in a fixed order (RUT, name, bank, account type, account number, email). The
     * first one that fails shows a Toast and stops, so only one error is reported per tap. The RUT
     * is checked again here rather than taken from the cached field.
     */
    fun handleSave() {
        // Check that the rut is valid before calling the interface
        if(!rutEditText.text.isNullOrEmpty() && isRutValid(rutEditText.text.toString())){
            // Only the error layout is hidden here; the correct layout is left as the watcher set
            // it.
            rutErrorLinearLayout.visibility = View.GONE

            val name = nameEditText.text.toString()

            // Check that all the values are valid before sending them
            // Make sure name exists
            if (name.isBlank()) {
                val alert = getString(R.string.TransferDetailsActivity_noNameError)
                showError(alert)
                return
            }

            // Make sure bank exists
            if (selectedBankString == null) {
                val alert = getString(R.string.TransferDetailsActivity_noBankError)
                showError(alert)
                return
            }

            // Make sure bank account type exists
            if (selectedBankAccountTypeString == null) {
                val alert = getString(R.string.TransferDetailsActivity_noBankAccountTypeError)
                showError(alert)
                return
            }

            // Make sure account number exists
            val accountNumber = accountNumberEditText.text.toString()
            if (accountNumber.isBlank()) {
                val alert = getString(R.string.TransferDetailsActivity_noAccountNumberError)
                showError(alert)
                return
            }

            // Make sure email is correct
            val email = emailEditText.text.toString()
            // An empty email fails too, because the regex needs at least one character before the
            // @.
            if (!isEmail(email)) {
                val alert = getString(R.string.TransferDetailsActivity_noValidEmailError)
                showError(alert)
                return
            }

            // The non-null assertions hold because the null checks above return earlier when
            // either selection is null.
            val bank = bankNameStringToBank(selectedBankString!!)
            val bankAccountType =
                bankAccountTypeNameStringToBankAccountType(selectedBankAccountTypeString!!)

            // If a stored string does not map back to an enum, the save stops with only a console
            // print: no Toast is shown and the fragment stays open.
            if(bank == null || bankAccountType == null){
                println("bank is $bank")
                return
            }

            // Send all fields to interface
            val bankAccountDetails = BankAccountDetails(
                accountName = name,
                accountBank = bank,
                accountRut = rutEditText.text.toString(),
                bankAccountType = bankAccountType,
                accountEmail = email,
                accountNumber = accountNumber
            )
            // The RUT is passed exactly as typed, dots and dash included, not in the filtered form
            // used for checking. The fragment closes only after the listener has been called.
            editTransferDetailsFragmentInterface.handleSendBankAccountDetails(bankAccountDetails)

            closeFragment()
        } else {
            // If it isn't valid, display appropriate error
            rutErrorLinearLayout.visibility = View.VISIBLE

            // Display error message as a Toast
            val alert = getString(R.string.TransferDetailsActivity_invalidRutError)
            showError(alert)
        }
    }

    /**
     * Shows the given alert string as a Toast message
     */
    private fun showError(alert: String) {
        // requireActivity throws if the fragment is no longer attached to an activity.
        Toast.makeText(requireActivity(), alert, Toast.LENGTH_LONG).show()
    }

    /**
     * Returns true if the given value is an email
     */
    fun isEmail(value: String): Boolean {
        val emailRegex = "^[\\w._%+-]+@[\\w.-]+\\.[a-zA-Z]{2,}$".toRegex()
        return emailRegex.matches(value)
    }

    /**
     * Closes this fragment either by popping it from the back stack or finishing the current activity
     * if the back stack is empty
     */
    private fun closeFragment() {
        // The context is cast to FragmentActivity. If entries exist on the back stack this
        // fragment is popped; otherwise the whole host activity is finished.
        hideKeyboard(requireActivity())
        val activity = context as FragmentActivity
        val fm = activity.supportFragmentManager
        if (fm.backStackEntryCount > 0) {
            fm.popBackStack()
        } else {
            activity.finish()
        }
    }


    /**
     * Fills in the user's current saved bank account details into the fields
     */
    private fun setupBankAccountDetails(bankAccountDetails: BankAccountDetails) {
        // Setting the headers' text color to white marks them as chosen, the same as
        // handleClickInFragment does after a pick.
        rutEditText.setText(bankAccountDetails.accountRut)
        nameEditText.setText(bankAccountDetails.accountName)
        selectedBankString = bankTypeToString(bankAccountDetails.accountBank)
        bankTextView.setTextColor(Color.WHITE)
        bankTextView.text = selectedBankString
        selectedBankAccountTypeString = bankAccountTypeToString(bankAccountDetails.bankAccountType)
        bankAccountTypeTextView.setTextColor(Color.WHITE)
        bankAccountTypeTextView.text = selectedBankAccountTypeString
        accountNumberEditText.setText(bankAccountDetails.accountNumber)
        emailEditText.setText(bankAccountDetails.accountEmail)
    }

    /**
     * Set up the bank recycler view and assign values
     */
    private fun setupBankRecyclerView(view: View) {
        // Fill in all banks array
        banks.clear()
        // The entries follow the declaration order of Bank.values(), and each name comes from
        // bankTypeToString, the same conversion that setupBankAccountDetails uses.
        for(bank in Bank.values()){
            banks.add(bankTypeToString(bank))
        }
        bankTextView = view.findViewById(R.id.bank_textView_EditTransferDetailsFragment)
        bankRecyclerView = view.findViewById(R.id.bank_recyclerView_EditTransferDetailsFragment)
        bankRecyclerView.setHasFixedSize(true)
        bankRecyclerView.addItemDecoration(RoundCornerItemDecoration(6))
        bankLayoutManager = LinearLayoutManager(requireActivity(), RecyclerView.VERTICAL, false)
        bankRecyclerView.layoutManager = bankLayoutManager
        bankAdapter =
            TransferDetailsTextAdapter(requireActivity(), banks, TransferDetailsRecyclerType.Bank)
        bankAdapter!!.useInterface(this)
        bankRecyclerView.adapter = bankAdapter
    }

    /**
     * Set up the bank account type recycler view and assign values
     */
    private fun setupBankAccountTypeRecyclerView(view: View) {
        // Fill in all bank account types
        bankAccountTypes.clear()
        // The entries follow the declaration order of BankAccountType.values(), and each name
        // comes from bankAccountTypeToString.
        for(accountType in BankAccountType.values()){
            bankAccountTypes.add(bankAccountTypeToString(accountType))
        }
        bankAccountTypeTextView = view.findViewById(R.id.bankAccountType_textView_EditTransferDetailsFragment)
        bankAccountTypeRecyclerView =
            view.findViewById(R.id.bankAccount_recyclerView_EditTransferDetailsFragment)
        bankAccountTypeRecyclerView.setHasFixedSize(true)
        bankAccountTypeRecyclerView.addItemDecoration(RoundCornerItemDecoration(6))
        bankAccountTypeLayoutManager =
            LinearLayoutManager(requireActivity(), RecyclerView.VERTICAL, false)
        bankAccountTypeRecyclerView.layoutManager = bankAccountTypeLayoutManager
        bankAccountTypeAdapter =
            TransferDetailsTextAdapter(
                requireActivity(),
                bankAccountTypes,
                TransferDetailsRecyclerType.BankAccountType
            )
        bankAccountTypeAdapter!!.useInterface(this)
        bankAccountTypeRecyclerView.adapter = bankAccountTypeAdapter
    }

    /**
     * Checks whether the entered rut is valid and shows the rut correct or rut error
     * linear layout accordingly
     */
    private fun handleRutTextInputChange() {
        // When the text is null the error layout is shown, but the isRutValid field keeps its
        // previous value.
        val rutEditTextText = rutEditText.text
        if (rutEditTextText != null) {
            // Check whether the current rut is valid
            isRutValid = isRutValid(rutEditTextText.toString())

            // If it is, show the correct checkmark layout, if not, show the error cross layout
            if (isRutValid) {
                hideRutError()
            } else {
                showRutError()
            }
        } else {
            showRutError()
        }
    }

    private fun hideRutError() {
        rutErrorLinearLayout.visibility = View.GONE
        rutCorrectLinearLayout.visibility = View.VISIBLE
    }

    private fun showRutError() {
        rutErrorLinearLayout.visibility = View.VISIBLE
        rutCorrectLinearLayout.visibility = View.GONE
    }

    /**
     * Turns visibility of recycler view into visible and turns bank recycler view visibility
     * to VISIBLE and bank account type recycler view visibility to GONE
     */
    private fun openBankRecyclerView() {
        hideKeyboard(requireActivity())
        // Opening this list also hides the account-type list and clears its flag, and lastSelected
        // records which list was opened last.
        isBankRecyclerViewOpen = true
        lastSelected = TransferDetailsRecyclerType.Bank
        bankRecyclerView.visibility = View.VISIBLE
        bankAccountTypeRecyclerView.visibility = View.GONE
        isBankAccountTypeRecyclerViewOpen = false
    }

    private fun closeBankRecyclerView() {
        isBankRecyclerViewOpen = false
        bankRecyclerView.visibility = View.GONE
    }

    /**
     * Turns bank recycler view visibility to GONE and bank account type recycler view
     * visibility to VISIBLE
     */
    private fun openBankAccountTypeRecyclerView() {
        hideKeyboard(requireActivity())
        // This mirrors openBankRecyclerView: the bank list is hidden and its flag cleared.
        isBankAccountTypeRecyclerViewOpen = true
        lastSelected = TransferDetailsRecyclerType.BankAccountType
        bankRecyclerView.visibility = View.GONE
        bankAccountTypeRecyclerView.visibility = View.VISIBLE
        isBankRecyclerViewOpen = false
    }

    private fun closeBankAccountTypeRecyclerView() {
        isBankAccountTypeRecyclerViewOpen = false
        bankAccountTypeRecyclerView.visibility = View.GONE
    }

    /**
     * Checks that the rut given is valid by first filtering all numbers that are not between 0-9 or K and
     * then checking whether the last number is equal to what the verification algorithm calculates
     */
    private fun isRutValid(rut: String): Boolean {
        // Only digits and K/k are kept. For example, "12.345.678-5" becomes "123456785", and
        // anything shorter than 8 kept characters is rejected.
        val cleanRut = rut.filter { it.isDigit() || it.uppercaseChar() == 'K' }
        if (cleanRut.length < 8) return false

        // The last character is the verifier and the rest is the body. A K inside the body, or a
        // body too large for Int, makes toIntOrNull return null, which leads to false.
        val rutNumber = cleanRut.dropLast(1).toIntOrNull()
        val rutVerifier = cleanRut.lastOrNull()?.uppercaseChar()

        return if (rutNumber == null || rutVerifier == null) {
            false
        } else {
            // Both sides are compared as strings of one character, and the verifier was
            // uppercased, so "k" and "K" both match a computed 'K'.
            calculateRutVerifier(rutNumber).toString() == rutVerifier.toString()
        }
    }

    /**
     * Verification algorithm for Chilean RUT using modulo 11
     */
    private fun calculateRutVerifier(rutNumber: Int): Char {
        // Digits are taken from the rightmost one leftward, with multipliers that cycle 2 to 7 and
        // then start again at 2.
        val multipliers = intArrayOf(2, 3, 4, 5, 6, 7)

        var sum = 0
        var temp = rutNumber
        var i = 0

        // For the body 12345678, the digits 8,7,6,5,4,3,2,1 are multiplied by 2,3,4,5,6,7,2,3,
        // giving 16+21+24+25+24+21+4+3 = 138.
        while (temp > 0) {
            val digit = temp % 10
            temp /= 10

            sum += digit * multipliers[i % multipliers.size]
            i++
        }

        // Continuing the example, 138 % 11 = 6 and 11 - 6 = 5, so the verifier is '5'. A remainder
        // of 0 gives 11, which maps to '0', and 10 maps to 'K'. Any other result is a single digit
        // from 1 to 9.
        return when (val remainder = 11 - (sum % 11)) {
            11 -> '0'
            10 -> 'K'
            else -> remainder.toString().first()
        }
    }

    /**
     * The adapter sends the tapped text and the type of list it was set up with. The type picks
     * which selection and header are updated, and then that list is closed.
     */
    override fun handleClickInFragment(text: String, textType: TransferDetailsRecyclerType) {
        if(textType == TransferDetailsRecyclerType.Bank){
            selectedBankString = text
            bankTextView.text = text
            bankTextView.setTextColor(Color.WHITE)
            closeBankRecyclerView()
        } else if(textType == TransferDetailsRecyclerType.BankAccountType){
            selectedBankAccountTypeString = text
            bankAccountTypeTextView.text = text
            bankAccountTypeTextView.setTextColor(Color.WHITE)
            closeBankAccountTypeRecyclerView()
        }
    }

}
