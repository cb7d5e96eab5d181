/*
 * Builds an Event from a key, host and staff lists, a cover and a loosely typed dictionary of
 * stored fields, reading every dictionary entry once in the init block and falling back to a
 * default when a key is missing or has another type. The top-level converters below turn stored
 * strings into the enums the init block needs, and most of them compare case-insensitively and
 * return a default for unknown text. Per-user flags such as going, removed or payment state start
 * false and are set afterwards through their setters. Several read-only properties are aliases
 * that expose private backing fields under a second name.
 */
package app.lorronex.bethere.model

import app.lorronex.bethere.activities.onboarding.GenderType
import app.lorronex.bethere.activities.onboarding.Interest
import app.lorronex.bethere.utils.stringToDoubleOptional
import app.lorronex.bethere.utils.stringToEventGenderType
import app.lorronex.bethere.utils.stringToStringOptional
import java.io.Serializable
import java.util.Date

class Event(
    eventKey: String,
    cohosts: ArrayList<User>,
    staffUsers: ArrayList<User>,
    cover: Cover,
    eventDictionary: Map<String, Any?>
) : Serializable {

    /**
     * Defaults to true, and the init block keeps true when the dictionary has no boolean and the
     * type is Business; only Person events without an explicit value become false.
     */
    var needsTicketManagement: Boolean = true

    /**
     * Filled only when needsTicketManagement is false after parsing, so a ticket-managed event
     * never carries a link even if the dictionary has one.
     */
    var externalLink: String? = null

    var showOnExplore: Boolean = false

    var latestMessage: ChatMessage? = null

    var messages: ArrayList<ChatMessage> = ArrayList()

    var cohosts: ArrayList<User> = ArrayList()

    /**
     * Read-only alias returning the same list object as cohosts, so changes through either name
     * are seen by both.
     */
    val coHosts: ArrayList<User>
        get() = cohosts

    var staffUsers: ArrayList<User> = ArrayList()

    /**
     * Getter and setter go straight to staffUsers; assigning staff replaces that list rather than
     * copying into it.
     */
    var staff: ArrayList<User>
        get() = staffUsers
        set(value) {
            staffUsers = value
        }

    /**
     * These flags are never read from the dictionary and stay false until a caller sets them.
     */
    var isPaymentPending: Boolean = false

    var isPaymentAccepted: Boolean = false

    var isAccessPending: Boolean = false

    var isAccessAccepted: Boolean = false

    var isGoing: Boolean = false

    var isRemoved: Boolean = false

    var createdByCurrentUser: Boolean = false

    /**
     * Drives numberGuests, so adding or removing IDs here is the only way the guest count changes.
     */
    var userIDsGoing: ArrayList<String> = ArrayList()

    var reportedTotal: Int = 0

    /**
     * Assigns the same backing property as the Kotlin setter of isPaymentPending; the two-word
     * name does not collide with the generated setPaymentPending accessor.
     */
    fun setIsPaymentPending(isPaymentPending: Boolean) {
        this.isPaymentPending = isPaymentPending
    }

    fun setIsPaymentAccepted(isPaymentAccepted: Boolean) {
        this.isPaymentAccepted = isPaymentAccepted
    }

    fun setIsAccessPending(isAccessPending: Boolean) {
        this.isAccessPending = isAccessPending
    }

    /**
     * Taken from maxParticipants in the init block, truncated with toInt, so a stored 12.7 becomes
     * 12; a missing value keeps 1000.
     */
    var numberMaxParticipants: Int = 1000
        private set

    /**
     * Filled once during init and never cleared, so constructing a second Event is the way to
     * reload questions.
     */
    val surveyQuestions: ArrayList<Question> = ArrayList()

    var eventGenderType: GenderType? = null

    private var eventActivityTag: Interest? = null

    /**
     * Public view of the private eventActivityTag; writes through it replace the parsed tag.
     */
    var activityTag: Interest?
        get() = eventActivityTag
        set(value) {
            eventActivityTag = value
        }

    /**
     * Always Person or Business after init, because stringToEventType returns only those two
     * values.
     */
    var eventType: EventType
        private set

    var eventPrivacyType: EventPrivacyType
        private set

    /**
     * ID and eventID both return the constructor key held in id.
     */
    val ID: String
        get() = id

    var eventName: String

    val cover: Cover

    private val id: String

    /**
     * Derived on every read, so it tracks userIDsGoing without separate bookkeeping.
     */
    val numberGuests: Int
        get() = userIDsGoing.size

    private var eventDescription: String?

    val description: String?
        get() = eventDescription

    /**
     * Accepts only non-null text, so once set from outside the description cannot be cleared back
     * to null through this method.
     */
    fun setEventDescription(eventDescription: String) {
        this.eventDescription = eventDescription
    }

    var streetAddress: String?

    var streetAddressLatitude: Double?

    var streetAddressLongitude: Double?

    val streetMapkitSnapshotUrl: String?
        get() = mapkitSnapshotUrl

    private val mapkitSnapshotUrl: String?

    val eventID: String
        get() = id

    var startDate: Date

    var endDate: Date

    private var creationDate: Date

    private var creationTimestampValue: Number

    /**
     * The stored Number is widened with toLong, holding the same millisecond value passed to
     * creationDate.
     */
    val creationTimestamp: Long
        get() = creationTimestampValue.toLong()

    var accessControlType: AccessControlType = AccessControlType.Automatic

    var eventPriceType: EventPriceType?

    var eventPaymentMethod: EventPaymentMethod?
        private set

    var bankTransferPaymentDetails: BankTransferPaymentDetails? = null
        /**
         * Built only when every bank-transfer field is present; callers in this module may replace
         * it, others only read it.
         */
        internal set

    private var bankAccountDetails: BankAccountDetails? = null

    var mercadoPagoPaymentLink: String? = null
        private set

    val priceAmount: String?
        get() = paymentAmount

    private var paymentAmount: String? = null

    val supportTelephoneNumber: String?
        get() = paymentSupportTelephoneNumber

    private var paymentSupportTelephoneNumber: String? = null

    /**
     * Never null after init, since a missing or non-boolean dictionary value is stored as false.
     */
    val IsSupportNumberOnWhatsApp: Boolean?
        get() = paymentIsWhatsAppNumber

    private var paymentIsWhatsAppNumber: Boolean?

    init {
        this.id = eventKey
        this.cohosts = cohosts
        this.staffUsers = staffUsers
        this.cover = cover

        // A missing key yields the text "null", which stringToEventType maps to Person like any
        // other unknown value.
        val eventTypeString = eventDictionary["eventType"].toString()

        this.eventType = stringToEventType(eventTypeString)

        // Without an explicit privacy type, business events are public and all others private
        var eventPrivacyTypeString = eventDictionary["eventPrivacyType"] as? String
        // An explicit privacy string wins even if unrecognised, in which case
        // stringToEventPrivacyType gives Private; only when it is absent does the event type
        // decide.
        if (eventPrivacyTypeString != null) {
            this.eventPrivacyType = stringToEventPrivacyType(eventPrivacyTypeString)
        } else {
            eventPrivacyTypeString = eventDictionary["eventType"] as? String
            if (eventPrivacyTypeString != null) {
                if (stringToEventType(eventPrivacyTypeString) == EventType.Business) {
                    this.eventPrivacyType = EventPrivacyType.Public
                } else {
                    this.eventPrivacyType = EventPrivacyType.Private
                }
            } else {
                this.eventPrivacyType = EventPrivacyType.Private
            }
        }

        this.eventName = eventDictionary["eventName"].toString()

        // The cast to Boolean yields null for a missing key or a stored string such as "true", so
        // both cases fall through to the type-based default.
        val eventCreationNeedsTicketManagementBool = eventDictionary["needsTicketManagement"] as? Boolean
        if (eventCreationNeedsTicketManagementBool != null) {
            this.needsTicketManagement = eventCreationNeedsTicketManagementBool
        } else {
            // stringToEventType only yields Person or Business, so one of these two branches
            // always runs.
            if (this.eventType == EventType.Business) {
                this.needsTicketManagement = true
            } else if (this.eventType == EventType.Person) {
                this.needsTicketManagement = false
            }
        }

        val showOnExploreBool = eventDictionary["showOnExplore"] as? Boolean
        if (showOnExploreBool != null) {
            this.showOnExplore = showOnExploreBool
        }

        // Must run after needsTicketManagement is settled above, because that final value decides
        // whether the link is read.
        if (!this.needsTicketManagement) {
            val externalLinkString = eventDictionary["externalLink"] as? String
            if (externalLinkString != null) {
                this.externalLink = externalLinkString
            }
        }

        // Missing or non-numeric timestamps become 0, so the Date falls on the Unix epoch; values
        // are taken as milliseconds since the epoch.
        val epochTimeEventCreationInt = (eventDictionary["timestamp"] as? Number ?: 0).toLong()

        this.creationDate = Date(epochTimeEventCreationInt)
        this.creationTimestampValue = epochTimeEventCreationInt

        val startEpochTimeDate = (eventDictionary["startTimestamp"] as? Number ?: 0).toLong()
        this.startDate = Date(startEpochTimeDate)

        val endEpochTimeDate = (eventDictionary["endTimestamp"] as? Number ?: 0).toLong()
        this.endDate = Date(endEpochTimeDate)

        // A missing description arrives at stringToStringOptional as the text "null".
        this.eventDescription = stringToStringOptional(eventDictionary["description"].toString())

        val maxParticipants = (eventDictionary["maxParticipants"] as? Number)?.toInt() ?: 1000
        this.numberMaxParticipants = maxParticipants

        // The raw value is stringified first and then replaced by the result of
        // stringToStringOptional, so the non-null assertion only sees that stringified text.
        this.streetAddress = eventDictionary["streetAddress"].toString()
        this.streetAddress = stringToStringOptional(this.streetAddress!!)
        this.streetAddressLatitude = stringToDoubleOptional(eventDictionary["streetLatitude"].toString())
        this.streetAddressLongitude = stringToDoubleOptional(eventDictionary["streetLongitude"].toString())
        this.mapkitSnapshotUrl = stringToStringOptional(eventDictionary["mapkitSnapshotURL"].toString())

        // A stored Double such as 3.9 is truncated to 3 by toInt.
        this.reportedTotal = (eventDictionary["reportedTotal"] as? Number ?: 0).toInt()

        val eventActivityTagString = eventDictionary["eventActivityTag"] as? String
        this.eventActivityTag = if (eventActivityTagString != null) {
            Interest.fromString(eventActivityTagString)
        } else {
            null
        }

        val eventGenderTypeObj = eventDictionary["eventGenderType"]
        // The safe call passes null rather than the text "null" to the converter when the key is
        // missing.
        this.eventGenderType = stringToEventGenderType(eventGenderTypeObj?.toString())

        val surveyQuestionsAfter = eventDictionary["surveyQuestions"] as? List<Map<String, Any?>>
        if (surveyQuestionsAfter != null) {
            // The index comes from the list after nulls are removed, so it counts entries that are
            // later skipped; if the entry at index 1 lacks a title, the next kept question still
            // gets numberId 2.
            for ((index, dictionary) in surveyQuestionsAfter.filterNotNull().withIndex()) {
                // Any entry missing title, type or id, or holding another type, is skipped without
                // affecting the other questions.
                val questionTitle = dictionary["questionTitle"] as? String ?: continue
                val questionTypeString = dictionary["questionType"] as? String ?: continue
                // The id is stored as text from the Number, so a Long 3 becomes "3" while a Double
                // 3.0 becomes "3.0".
                val questionId = dictionary["questionId"] as? Number ?: continue
                val questionType = stringToQuestionType(questionTypeString)

                // Options get IDs from their position, "0", "1" and so on; a missing or non-list
                // value leaves the question with an empty option list.
                val surveyQuestionOptionsjustStrings = dictionary["questionOptions"] as? ArrayList<String>
                val surveyQuestionOptions = surveyQuestionOptionsjustStrings?.filterNotNull()?.mapIndexed { optionNumberId, optionString ->
                    Option(optionNumberId.toString(), optionString)
                }?.toCollection(ArrayList()) ?: ArrayList()

                val question = Question(
                    questionId.toString(),
                    questionTitle,
                    questionType,
                    surveyQuestionOptions
                )
                question.numberId = index
                this.surveyQuestions.add(question)
            }
        }

        // With no stored value the converter receives null and yields Automatic.
        var accessControlTypeString = eventDictionary["accessControlType"]?.toString()
        this.accessControlType = stringToAccessControlType(accessControlTypeString)

        // Any value other than "paid" in any letter case, including a missing one, yields Free.
        var price = eventDictionary["eventPriceType"]?.toString()
        this.eventPriceType = stringToEventPriceType(price)

        var paymentMethodString = eventDictionary["eventPaymentMethod"]?.toString()
        this.eventPaymentMethod = stringToEventPaymentMethod(paymentMethodString)

        // The price and support number are required for bank-transfer details below even though
        // neither is passed into BankAccountDetails.
        val priceAmountClause = eventDictionary["ticketAmount"] as? String

        val ticketingBankAccountName = eventDictionary["ticketAccountName"] as? String
        val ticketingBankRut = eventDictionary["ticketAccountRut"] as? String

        var ticketingBankString = eventDictionary["ticketAccountBank"]?.toString()
        var ticketingBank: Bank? = stringToBank(ticketingBankString)

        var ticketingBankAccountTypeString = eventDictionary["ticketBankAccountType"]?.toString()
        // Unrecognised or missing account types fall back to SightAccount, so this value never
        // blocks building the details.
        var ticketingBankAccountType: BankAccountType = stringToBankAccountType(ticketingBankAccountTypeString)

        val ticketingBankAccountNumber = eventDictionary["ticketAccountNumber"] as? String
        val ticketingAccountEmail = eventDictionary["ticketAccountEmail"] as? String
        val supportTelephoneNumber = eventDictionary["ticketSupportTelephoneNumber"] as? String
        val supportNumberIsOnWhatsApp = eventDictionary["ticketIsSupportNumberOnWhatsApp"] as? Boolean ?: false
        val mercadoPagoPaymentLinkString = eventDictionary["mercadoPagoPaymentLink"] as? String

        // All seven values must be present, and the bank name must match a stringToBank entry; if
        // any check fails both bank fields stay null.
        if (ticketingBankAccountNumber != null && ticketingBankAccountName != null &&
            ticketingBank != null && ticketingBankRut != null && ticketingAccountEmail != null &&
            supportTelephoneNumber != null && priceAmountClause != null) {
            val accountDetails = BankAccountDetails(ticketingBankAccountName, ticketingBank, ticketingBankRut,
                ticketingBankAccountType, ticketingAccountEmail, ticketingBankAccountNumber)
            this.bankTransferPaymentDetails = BankTransferPaymentDetails(accountDetails)
            this.bankAccountDetails = accountDetails
        }

        // A MercadoPago link is kept independently of eventPaymentMethod, so it can exist while
        // the method is BankTransfer or null.
        if (mercadoPagoPaymentLinkString != null) {
            this.mercadoPagoPaymentLink = mercadoPagoPaymentLinkString
        }

        if (priceAmountClause != null) {
            this.paymentAmount = priceAmountClause
        }

        if (supportTelephoneNumber != null) {
            this.paymentSupportTelephoneNumber = supportTelephoneNumber
        }

        this.paymentIsWhatsAppNumber = supportNumberIsOnWhatsApp
    }

}

/**
 * Case-insensitive; any other text falls back to Person, so "BUSINESS" maps to Business and "club"
 * to Person.
 */
fun stringToEventType(string: String): EventType {
    if (string.lowercase() == "person") { return EventType.Person }
    if (string.lowercase() == "business") { return EventType.Business }
    return EventType.Person
}

/**
 * Case-insensitive; unknown text falls back to Private.
 */
fun stringToEventPrivacyType(string: String): EventPrivacyType {
    if (string.lowercase() == "private") { return EventPrivacyType.Private }
    if (string.lowercase() == "public") { return EventPrivacyType.Public }
    return EventPrivacyType.Private
}

/**
 * Null or unknown text yields Automatic, the same as the field's initial value.
 */
fun stringToAccessControlType(string: String?): AccessControlType {
    if (string?.lowercase() == "automatic") { return AccessControlType.Automatic }
    if (string?.lowercase() == "manual") { return AccessControlType.Manual }
    return AccessControlType.Automatic
}

fun stringToEventPriceType(string: String?): EventPriceType {
    if (string?.lowercase() == "paid") { return EventPriceType.Paid }
    return EventPriceType.Free
}

/**
 * Unlike the other converters this returns null for unknown or missing text instead of a default,
 * leaving the event without a payment method.
 */
fun stringToEventPaymentMethod(string: String?): EventPaymentMethod? {
    if (string?.lowercase() == "banktransfer") {
        return EventPaymentMethod.BankTransfer
    }
    if (string?.lowercase() == "mercadopago") {
        return EventPaymentMethod.MercadoPago
    }

    return null
}

/**
 * Produces display names for a Bank; these are not the keys stringToBank accepts, so the two are
 * not inverses.
 */
fun bankTypeToString(bank: Bank): String {
    return when (bank) {
        Bank.BancoDeChile -> "Banco de Chile/Edwards"
        Bank.BancoInternacional -> "Banco Internacional"
        Bank.BancoEstado -> "Banco Estado"
        Bank.BancoScotiabank -> "Banco ScotiaBank"
        Bank.BancoBCI -> "Banco BCI/MACH"
        Bank.BancoBrasil -> "Banco do Brasil"
        Bank.BancoCorpbanca -> "Corpbanca"
        Bank.BancoBICE -> "Banco BICE"
        Bank.BancoHSBC -> "Banco HSBC"
        Bank.BancoSantander -> "Banco Santander"
        Bank.BancoItau -> "Banco Itaú"
        Bank.BancoSecurity -> "Banco Security"
        Bank.BancoFalabella -> "Banco Falabella"
        Bank.BancoRipley -> "Banco Ripley"
        Bank.RaboBank -> "Rabobank"
        Bank.BancoConsorcio -> "Banco Consorcio"
        Bank.BancoParis -> "Banco Paris"
        Bank.BancoBBVA -> "BBVA"
        Bank.BancoDesarrollo -> "Banco del Desarrollo"
        Bank.BancoCoopeuch -> "Coopeuch"
        Bank.BancoLaPolarPrepago -> "La Polar Prepago"
        Bank.PrepagoLosHeroes -> "Prepago Los Héroes"
        Bank.TappCajaLosAndres -> "TAPP Caja Los Andrés"
        Bank.Global66 -> "Global66"
        Bank.CopecPay -> "Copec Pay"
        Bank.MercadoPago -> "Mercado Pago"
        Bank.BancoTenpo -> "Tenpo"
    }
}

/**
 * Matches the lowercased stored key exactly; any text not listed, and null, return null, which
 * prevents bank-transfer details from being built.
 */
fun stringToBank(string: String?): Bank? {
    return when (string?.lowercase()) {
        "bancodechile" -> Bank.BancoDeChile
        "bancointernacional" -> Bank.BancoInternacional
        "bancoestado" -> Bank.BancoEstado
        "bancoscotiabank" -> Bank.BancoScotiabank
        "bancobci" -> Bank.BancoBCI
        "bancobrasil" -> Bank.BancoBrasil
        "bancocorpbanca" -> Bank.BancoCorpbanca
        "bancobice" -> Bank.BancoBICE
        "bancohsbc" -> Bank.BancoHSBC
        "bancosantander" -> Bank.BancoSantander
        "bancoitau" -> Bank.BancoItau
        "bancosecurity" -> Bank.BancoSecurity
        "bancofalabella" -> Bank.BancoFalabella
        "bancoripley" -> Bank.BancoRipley
        "rabobank" -> Bank.RaboBank
        "bancoconsorcio" -> Bank.BancoConsorcio
        "bancoparis" -> Bank.BancoParis
        "bancobbva" -> Bank.BancoBBVA
        "bancodesarrollo" -> Bank.BancoDesarrollo
        "bancocoopeuch" -> Bank.BancoCoopeuch
        "bancolapolaprepago" -> Bank.BancoLaPolarPrepago
        "prepapolosheroes" -> Bank.PrepagoLosHeroes
        "tappcajalosandres" -> Bank.TappCajaLosAndres
        "global66" -> Bank.Global66
        "copecpay" -> Bank.CopecPay
        "mercadopago" -> Bank.MercadoPago
        "bancotenpo" -> Bank.BancoTenpo
        else -> null
    }
}

/**
 * Null or unknown text falls back to SightAccount.
 */
fun stringToBankAccountType(string: String?): BankAccountType {
    return when (string?.lowercase()) {
        "checking" -> BankAccountType.CheckingAccount
        "sight" -> BankAccountType.SightAccount
        "savings" -> BankAccountType.SavingsAccount
        else -> BankAccountType.SightAccount
    }
}

/**
 * Gives the display label for each account type; the exhaustive when forces a new BankAccountType
 * value to get a label here.
 */
fun bankAccountTypeToString(bankAccountType: BankAccountType): String {
    return when (bankAccountType) {
        BankAccountType.CheckingAccount -> "Cuenta Corriente"
        BankAccountType.SightAccount -> "Cuenta Vista"
        BankAccountType.SavingsAccount -> "Cuenta de Ahorro"
    }
}

/**
 * Comparison is case-sensitive, so "MultipleChoice" with a capital M falls to TextAnswer, as does
 * the "textAnswer" string written by stringFromQuestionType.
 */
fun stringToQuestionType(string: String): QuestionType {
    return when (string) {
        "multipleChoice" -> QuestionType.MultipleChoice
        "checkboxes" -> QuestionType.Checkboxes
        else -> QuestionType.TextAnswer
    }
}

/**
 * Inverse of stringToQuestionType for its three types, so writing then reading a type returns the
 * same value.
 */
fun stringFromQuestionType(type: QuestionType): String {
    return when (type) {
        QuestionType.MultipleChoice -> "multipleChoice"
        QuestionType.Checkboxes -> "checkboxes"
        QuestionType.TextAnswer -> "textAnswer"
    }
}
