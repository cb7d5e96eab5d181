/*
 * Collects bank transfer details (RUT, holder name, bank, account type, account number and email)
 * and returns them to the caller as a serialized BankAccountDetails. Details passed in through the
 * intent prefill the form. The bank and account type are picked from two RecyclerView lists of
 * display strings, which this activity shows and hides itself. Each list's
 * TransferDetailsTextAdapter reports a tap through handleClickInFragment, which stores the chosen
 * string. On save, handleSave checks the fields in turn, maps both strings back to enum values
 * with the top-level lookups, and finishes with RESULT_OK.
 */
package app.lorronex.bethere.activities.createevent.business

import app.lorronex.bethere.model.Bank
import app.lorronex.bethere.model.BankAccountType
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.lorronex.bethere.R
import app.lorronex.bethere.model.BankAccountDetails
import app.lorronex.bethere.model.bankAccountTypeToString
import app.lorronex.bethere.model.bankTypeToString
import app.lorronex.bethere.utils.hideKeyboard

const val RequestCodeTransferDetailsActivity = 70

/**
 * Maps a bank display name to its Bank value by exact, case-sensitive comparison. Null or any
 * unlisted name returns null. handleSave uses it to turn the label picked in the list back into an
 * enum, so the list labels have to match these strings exactly or saving stops.
 */
fun bankNameStringToBank(name: String?): Bank? {
    when (name) {
        "Banco Consorcio" -> return Bank.BancoConsorcio
        "Copec Pay" -> return Bank.CopecPay
        "Banco ScotiaBank" -> return Bank.BancoScotiabank
        "Prepago Los Héroes" -> return Bank.PrepagoLosHeroes
        "La Polar Prepago" -> return Bank.BancoLaPolarPrepago
        "Banco de Chile/Edwards" -> return Bank.BancoDeChile
        "Banco Estado" -> return Bank.BancoEstado
        "Coopeuch" -> return Bank.BancoCoopeuch
        "Global66" -> return Bank.Global66
        "Banco Ripley" -> return Bank.BancoRipley
        "Mercado Pago" -> return Bank.MercadoPago
        "TAPP Caja Los Andrés" -> return Bank.TappCajaLosAndres
        "Rabobank" -> return Bank.RaboBank
        "Banco Paris" -> return Bank.BancoParis
        "Banco BICE" -> return Bank.BancoBICE
        "Banco HSBC" -> return Bank.BancoHSBC
        "Banco Itaú" -> return Bank.BancoItau
        "BBVA" -> return Bank.BancoBBVA
        "Tenpo" -> return Bank.BancoTenpo
        "Banco BCI/MACH" -> return Bank.BancoBCI
        "Banco Internacional" -> return Bank.BancoInternacional
        "Corpbanca" -> return Bank.BancoCorpbanca
        "Banco Security" -> return Bank.BancoSecurity
        "Banco Falabella" -> return Bank.BancoFalabella
        "Banco Santander" -> return Bank.BancoSantander
        "Banco do Brasil" -> return Bank.BancoBrasil
        "Banco del Desarrollo" -> return Bank.BancoDesarrollo
    }
    return null
}

/**
 * Same lookup for account types: an exact match on one of the three names, null for anything else,
 * null input included.
 */
fun bankAccountTypeNameStringToBankAccountType(name: String?): BankAccountType? {
    when (name) {
        "Cuenta de Ahorro" -> return BankAccountType.SavingsAccount
        "Cuenta Corriente" -> return BankAccountType.CheckingAccount
        "Cuenta Vista" -> return BankAccountType.SightAccount
    }
    return null
}

class TransferDetailsActivity : AppCompatActivity(), TransferDetailsTextAdapterInterface {

    // Back and Save Buttons
    private lateinit var backButton: Button
    private lateinit var saveButton: TextView

    private lateinit var rutEditText: EditText
    private lateinit var rutErrorLinearLayout: LinearLayout
    private lateinit var rutCorrectLinearLayout: LinearLayout

    private lateinit var nameEditText: EditText

    private lateinit var bankTextView: TextView
    private lateinit var bankRecyclerView: RecyclerView
    /**
     * Tells a tap on bankTextView whether to close the bank list or open it.
     */
    private var isBankRecyclerViewOpen = false
    private lateinit var bankAdapter: TransferDetailsTextAdapter
    private lateinit var bankLayoutManager: LinearLayoutManager

    private lateinit var bankAccountTypeTextView: TextView
    private lateinit var bankAccountTypeRecyclerView: RecyclerView
    private var isBankAccountTypeRecyclerViewOpen = false
    private lateinit var bankAccountTypeAdapter: TransferDetailsTextAdapter
    private lateinit var bankAccountTypeLayoutManager: LinearLayoutManager

    private lateinit var emailEditText: EditText
    private lateinit var accountNumberEditText: EditText

    private var lastSelected = TransferDetailsRecyclerType.Bank

    private var bankAccountDetails: BankAccountDetails? = null

    /**
     * Display strings for the two lists. The setup methods fill them once and hand the same lists
     * to the adapters.
     */
    private var banks = arrayListOf<String>()
    private var bankAccountTypes = arrayListOf<String>()

    /**
     * Each holds the string chosen in its list, or null until one is picked or prefilled;
     * handleSave rejects null.
     */
    var selectedBankString: String? = null
    var selectedBankAccountTypeString: String? = null

    private var isRutValid = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer_details)

        // The safe call gives null when the bundle is absent, and a missing key also gives null,
        // so the form starts empty.
        bankAccountDetails = intent.getBundleExtra("bankAccountDetailsBundle")?.getSerializable("bankAccountDetails") as BankAccountDetails?

        backButton = findViewById(R.id.back_button_TransferDetailsActivity)
        saveButton = findViewById(R.id.save_button_TransferDetailsActivity)

        rutEditText = findViewById(R.id.rut_editText_TransferDetailsActivity)
        rutErrorLinearLayout = findViewById(R.id.rutError_linearLayout_TransferDetailsActivity)
        rutCorrectLinearLayout = findViewById(R.id.rutCorrect_linearLayout_TransferDetailsActivity)
        nameEditText = findViewById(R.id.name_editText_TransferDetailsActivity)
        accountNumberEditText = findViewById(R.id.accountNumber_editText_TransferDetailsActivity)
        emailEditText = findViewById(R.id.email_editText_TransferDetailsActivity)
        // The setup methods also look up bankTextView and bankAccountTypeTextView, so they must
        // run before the prefill and the click listeners below, which use those lateinit fields.
        setupBankRecyclerView()
        setupBankAccountTypeRecyclerView()

        bankAccountDetails?.let { setupBankAccountDetails(bankAccountDetails = it) }

        
        /** BACK AND SAVE BUTTONS UI METHODS *****************************/
        backButton.setOnClickListener {
            // Finishing without setResult leaves the caller with RESULT_CANCELED, so whatever was
            // typed is dropped.
            finish()
            overridePendingTransition(R.anim.none, R.anim.slide_to_bottom)
        }

        saveButton.setOnClickListener {
            handleSave()
        }
        /** BACK AND SAVE BUTTONS UI METHODS *****************************/


        /** OPEN - CLOSE FUNCTION UI METHODS ****************************************/
        bankTextView.setOnClickListener {
            hideKeyboard(this)
            // Each header toggles its own list; opening one list also hides the other.
            if (isBankRecyclerViewOpen)
                closeBankRecyclerView()
            else
                openBankRecyclerView()
        }

        bankAccountTypeTextView.setOnClickListener {
            hideKeyboard(this)
            if (isBankAccountTypeRecyclerViewOpen)
                closeBankAccountTypeRecyclerView()
            else
                openBankAccountTypeRecyclerView()
        }
        /** OPEN - CLOSE FUNCTION UI METHODS ****************************************/


        rutEditText.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                    // No se necesita hacer nada aquí
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // No se necesita hacer nada aquí
                }

                // Runs after every change to the RUT field. The watcher is added after the
                // prefill, so the setText calls in setupBankAccountDetails don't reach it and the
                // indicators don't change until the user edits.
                override fun afterTextChanged(s: Editable?) {
                    // Método llamado cuando el texto ha cambiado
                    handleRutTextInputChange()
                }
            }
        )
    }

    /**
     * Setting the two selected strings here, and not just the header texts, lets handleSave pass
     * its bank and account type checks without a new pick. The white text matches what a real pick
     * sets.
     */
    private fun setupBankAccountDetails(bankAccountDetails: BankAccountDetails) {
        bankAccountDetails.accountRut.let { rutEditText.setText(it) }
        bankAccountDetails.accountName.let { nameEditText.setText(it) }

        selectedBankString = bankTypeToString(bankAccountDetails.accountBank)
        bankTextView.setTextColor(Color.WHITE)
        bankTextView.text = selectedBankString

        selectedBankAccountTypeString = bankAccountTypeToString(bankAccountDetails.bankAccountType)
        bankAccountTypeTextView.setTextColor(Color.WHITE)
        bankAccountTypeTextView.text = selectedBankAccountTypeString

        bankAccountDetails.accountNumber.let { accountNumberEditText.setText(it) }
        bankAccountDetails.accountEmail.let { emailEditText.setText(it) }
    }

    /**
     * Builds the bank labels from Bank.values() in declaration order through bankTypeToString,
     * then gives the list an adapter tagged Bank.
     */
    private fun setupBankRecyclerView() {
        // Llenar la lista de bancos
        for (bank in Bank.values()) {
            banks.add(bankTypeToString(bank))
        }

        bankTextView = findViewById(R.id.bank_textView_TransferDetailsActivity)

        bankRecyclerView = findViewById(R.id.bank_recyclerView_TransferDetailsActivity)
        bankRecyclerView.setHasFixedSize(true)
        bankRecyclerView.addItemDecoration(RoundCornerItemDecoration(6))
        bankLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        bankRecyclerView.layoutManager = bankLayoutManager

        bankAdapter = TransferDetailsTextAdapter(this, banks, TransferDetailsRecyclerType.Bank)
        // The adapter's listener field is lateinit, so it has to be set before any row can be
        // tapped.
        bankAdapter.useInterface(this) // Set the custom interface
        bankRecyclerView.adapter = bankAdapter
    }

    /**
     * Mirrors setupBankRecyclerView for BankAccountType, with the tag routing taps to the account
     * type branch of handleClickInFragment.
     */
    private fun setupBankAccountTypeRecyclerView() {
        // Llenar la lista de tipos de cuentas
        for (bankAccountType in BankAccountType.values()) {
            bankAccountTypes.add(bankAccountTypeToString(bankAccountType))
        }

        bankAccountTypeTextView = findViewById(R.id.bankAccountType_textView_TransferDetailsActivity)

        bankAccountTypeRecyclerView = findViewById(R.id.bankAccount_recyclerView_TransferDetailsActivity)
        bankAccountTypeRecyclerView.setHasFixedSize(true)
        bankAccountTypeRecyclerView.addItemDecoration(RoundCornerItemDecoration(6))
        bankAccountTypeLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        bankAccountTypeRecyclerView.layoutManager = bankAccountTypeLayoutManager

        bankAccountTypeAdapter = TransferDetailsTextAdapter(this, bankAccountTypes, TransferDetailsRecyclerType.BankAccountType)
        bankAccountTypeAdapter.useInterface(this) // Set the custom interface
        bankAccountTypeRecyclerView.adapter = bankAccountTypeAdapter
    }

    /**
     * Revalidates the whole RUT on each edit and swaps the indicators; null text counts as an
     * error.
     */
    private fun handleRutTextInputChange() {
        // Obtén el texto actual del EditText
        val inputText = rutEditText.text
        // Hacer algo con el texto ingresado
        if (inputText != null) {
            isRutValid = isRutValid(inputText.toString())

            if (isRutValid) {
                hideRutError()
            } else {
                showRutError()
            }
        } else {
            showRutError()
        }

    }

    /**
     * The error and correct layouts are kept exclusive, so exactly one is visible after either
     * call.
     */
    private fun hideRutError() {
        rutErrorLinearLayout.visibility = View.GONE
        rutCorrectLinearLayout.visibility = View.VISIBLE
    }

    private fun showRutError() {
        rutErrorLinearLayout.visibility = View.VISIBLE
        rutCorrectLinearLayout.visibility = View.GONE
    }

    private fun openBankRecyclerView() {
        hideKeyboard(this)

        // Opening the bank list hides the account type list and clears its flag, so at most one
        // list is open and each flag matches its list's visibility.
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

    private fun openBankAccountTypeRecyclerView() {
        hideKeyboard(this)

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
     * Keeps only digits and K or k, so the dots and hyphen of a formatted RUT are ignored, and
     * splits off the last character as the check digit. Example: 12.345.678-5 cleans to 123456785
     * (9 characters), giving the number 12345678 and the verifier 5, which matches the computed
     * digit. Fewer than 8 kept characters, a K anywhere but last, or a number too big for Int
     * (toIntOrNull gives null) returns false.
     */
    private fun isRutValid(rut: String): Boolean {
        val cleanRut = rut.filter { it.isDigit() || it.uppercaseChar() == 'K' }
        if (cleanRut.length < 8) {
            // RUT debe tener al menos 8 caracteres (7 números y 1 dígito verificador)
            return false
        }

        val rutNumber = cleanRut.dropLast(1).toIntOrNull()
        val rutVerifier = cleanRut.lastOrNull()

        if (rutNumber != null && rutVerifier != null) {
            val calculatedVerifier = calculateRutVerifier(rutNumber)
            return calculatedVerifier.toString() == rutVerifier.uppercaseChar().toString()
        }

        return false
    }

    /**
     * Computes the modulo 11 check digit. Digits are taken from the right and multiplied by 2 to
     * 7, cycling. For 12345678: 8·2+7·3+6·4+5·5+4·6+3·7+2·2+1·3 = 138, 138 % 11 = 6, and 11 − 6 =
     * 5, so the digit is 5.
     */
    private fun calculateRutVerifier(rutNumber: Int): Char {
        val factors = intArrayOf(2, 3, 4, 5, 6, 7)
        var sum = 0
        var index = 0

        var rut = rutNumber
        while (rut > 0) {
            val digit = rut % 10
            sum += digit * factors[index % factors.size]
            rut /= 10
            index++
        }

        // sum % 11 is 0 to 10, so remainder is always 1 to 11. A result of 10 becomes K, 11
        // becomes 0, and the rest are single digits.
        val remainder = 11 - (sum % 11)

        return when (remainder) {
            10 -> 'K'
            11 -> '0'
            else -> remainder.toString().first()
        }
    }


    ////////// INTERFACE IMPLEMENTATION /////////

    override fun handleClickInFragment(text: String, textType: TransferDetailsRecyclerType) {
        // Called by either adapter on a tap, with the type naming the list it came from. The
        // string is stored for handleSave, shown in white in the header, and the list closes.
        if (textType == TransferDetailsRecyclerType.Bank) {
            selectedBankString = text
            bankTextView.text = text
            bankTextView.setTextColor(Color.WHITE)
            closeBankRecyclerView()
        } else if (textType == TransferDetailsRecyclerType.BankAccountType) {
            selectedBankAccountTypeString = text
            bankAccountTypeTextView.text = text
            bankAccountTypeTextView.setTextColor(Color.WHITE)
            closeBankAccountTypeRecyclerView()
        }
    }

    /**
     * Checks RUT, name, bank, account type, account number and email in that order and stops at
     * the first failure with a long Toast, so one error shows at a time. It builds the result only
     * when every check passes and both strings map to enum values.
     */
    fun handleSave() {
        // The RUT is checked again here instead of reading isRutValid, so a prefilled RUT that was
        // never edited is still checked.
        if (rutEditText.text.isNullOrEmpty() || !isRutValid(rutEditText.text.toString())) {
            rutErrorLinearLayout.visibility = View.VISIBLE
            val alert = getString(R.string.TransferDetailsActivity_invalidRutError)
            showError(alert)
            return
        } else {
            rutErrorLinearLayout.visibility = View.GONE
        }

        val accountName = nameEditText.text.toString()
        if (accountName.isBlank()) {
            val alert = getString(R.string.TransferDetailsActivity_noNameError)
            showError(alert)
            return
        }

        if (selectedBankString == null) {
            val alert = getString(R.string.TransferDetailsActivity_noBankError)
            showError(alert)
            return
        }

        if (selectedBankAccountTypeString == null) {
            val alert = getString(R.string.TransferDetailsActivity_noBankAccountTypeError)
            showError(alert)
            return
        }

        val accountNumber = accountNumberEditText.text.toString()
        if (accountNumber.isBlank()) {
            val alert = getString(R.string.TransferDetailsActivity_noAccountNumberError)
            showError(alert)
            return
        }

        val email = emailEditText.text.toString()
        if (!isEmail(email)) {
            val alert = getString(R.string.TransferDetailsActivity_noValidEmailError)
            showError(alert)
            return
        }

        // The null checks above already returned, so !! cannot throw here. A string with no match
        // in the lookups still gives null.
        val bank = bankNameStringToBank(selectedBankString!!)
        val bankAccountType = bankAccountTypeNameStringToBankAccountType(selectedBankAccountTypeString!!)

        if (bank != null && bankAccountType != null) {
            val bankAccountDetails = BankAccountDetails(
                accountName = accountName,
                accountBank = bank,
                accountRut = rutEditText.text.toString(),
                bankAccountType = bankAccountType,
                accountEmail = email,
                accountNumber = accountNumber
            )

            println("bankAccountDetails are $bankAccountDetails")

            val bundle = Bundle().apply {
                putSerializable("bankAccountDetails", bankAccountDetails)
            }

            // The caller reads the details under transferDetailsBundle and then
            // bankAccountDetails, which is not the bankAccountDetailsBundle key that onCreate
            // reads.
            val intent = Intent().apply {
                putExtra("transferDetailsBundle", bundle)
            }

            setResult(Activity.RESULT_OK, intent)
            finish()
            overridePendingTransition(R.anim.none, R.anim.slide_to_bottom)
        } else {
            // If a lookup fails, no result is set and the activity stays open; only this line is
            // printed.
            println("bank is $bank")
        }
    }

    private fun showError(alert: String) {
        Toast.makeText(this, alert, Toast.LENGTH_LONG).show()
    }

    fun isEmail(value: String): Boolean =
        Regex("^[\\w._%+-]+@[\\w.-]+\\.[a-zA-Z]{2,}$").matches(value)
}
