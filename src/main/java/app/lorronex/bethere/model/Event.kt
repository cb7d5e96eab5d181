package app.lorronex.bethere.model

import app.lorronex.bethere.activities.onboarding.GenderType
import app.lorronex.bethere.activities.onboarding.Interest
import app.lorronex.bethere.utils.stringToDoubleOptional
import app.lorronex.bethere.utils.stringToEventGenderType
import app.lorronex.bethere.utils.stringToStringOptional
import java.io.Serializable
import java.util.Date

/**
 * Built from a key-value map in which most missing or mistyped values fall back to defaults.
 * Because the class is Serializable, every stored field type must be serializable too, or
 * serialization throws NotSerializableException.
 */
class Event(
    eventKey: String,
    cohosts: ArrayList<User>,
    staffUsers: ArrayList<User>,
    cover: Cover,
    eventDictionary: Map<String, Any?>
) : Serializable {

    var needsTicketManagement: Boolean = true

    var externalLink: String? = null

    var showOnExplore: Boolean = false

    var latestMessage: ChatMessage? = null

    var messages: ArrayList<ChatMessage> = ArrayList()

    var cohosts: ArrayList<User> = ArrayList()

    /**
     * This is the same list object as cohosts, so a change through either name shows in both.
     */
    val coHosts: ArrayList<User>
        get() = cohosts

    var staffUsers: ArrayList<User> = ArrayList()

    /**
     * Reading or assigning staff works on the same list as staffUsers.
     */
    var staff: ArrayList<User>
        get() = staffUsers
        set(value) {
            staffUsers = value
        }

    var isPaymentPending: Boolean = false

    var isPaymentAccepted: Boolean = false

    var isAccessPending: Boolean = false

    var isAccessAccepted: Boolean = false

    var isGoing: Boolean = false

    var userIDsGoing: ArrayList<String> = ArrayList()

    var reportedTotal: Int = 0

    fun setIsPaymentPending(isPaymentPending: Boolean) {
        this.isPaymentPending = isPaymentPending
    }

    fun setIsPaymentAccepted(isPaymentAccepted: Boolean) {
        this.isPaymentAccepted = isPaymentAccepted
    }

    fun setIsAccessPending(isAccessPending: Boolean) {
        this.isAccessPending = isAccessPending
    }

    var numberMaxParticipants: Int = 1000
        private set

    val surveyQuestions: ArrayList<Question> = ArrayList()

    var eventGenderType: GenderType? = null

    private var eventActivityTag: Interest? = null

    var activityTag: Interest?
        get() = eventActivityTag
        set(value) {
            eventActivityTag = value
        }

    var eventType: EventType
        private set

    var eventPrivacyType: EventPrivacyType
        private set

    val ID: String
        get() = id

    var eventName: String

    val cover: Cover

    private val id: String

    /**
     * Every entry is counted, so a repeated user ID adds to the total.
     */
    val numberGuests: Int
        get() = userIDsGoing.size

    private var eventDescription: String?

    val description: String?
        get() = eventDescription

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

    val creationTimestamp: Long
        get() = creationTimestampValue.toLong()

    var accessControlType: AccessControlType = AccessControlType.Automatic

    var eventPriceType: EventPriceType?

    var eventPaymentMethod: EventPaymentMethod?
        private set

    var bankTransferPaymentDetails: BankTransferPaymentDetails? = null
        private set

    private var bankAccountDetails: BankAccountDetails? = null

    var mercadoPagoPaymentLink: String? = null
        private set

    val priceAmount: String?
        get() = paymentAmount

    private var paymentAmount: String? = null

    val supportTelephoneNumber: String?
        get() = paymentSupportTelephoneNumber

    private var paymentSupportTelephoneNumber: String? = null

    val IsSupportNumberOnWhatsApp: Boolean?
        get() = paymentIsWhatsAppNumber

    private var paymentIsWhatsAppNumber: Boolean?

    init {
        this.id = eventKey
        this.cohosts = cohosts
        this.staffUsers = staffUsers
        this.cover = cover

        // A missing key yields the text "null" here, not a null value.
        val eventTypeString = eventDictionary["eventType"].toString()

        this.eventType = stringToEventType(eventTypeString)

        // Without an explicit privacy type, business events are public and all others private
        var eventPrivacyTypeString = eventDictionary["eventPrivacyType"] as? String
        if (eventPrivacyTypeString != null) {
            this.eventPrivacyType = stringToEventPrivacyType(eventPrivacyTypeString)
        } else {
            // This reads eventType again as a String. A non-String value therefore gives Private,
            // even though eventType itself was set from its toString form.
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

        // A missing name becomes the literal text "null".
        this.eventName = eventDictionary["eventName"].toString()

        val eventCreationNeedsTicketManagementBool = eventDictionary["needsTicketManagement"] as? Boolean
        if (eventCreationNeedsTicketManagementBool != null) {
            this.needsTicketManagement = eventCreationNeedsTicketManagementBool
        } else {
            // With no stored flag, Business means true and Person false. Any other type keeps the
            // default true.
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

        // This must run after needsTicketManagement is settled, because an external link is kept
        // only for events without ticket management.
        if (!this.needsTicketManagement) {
            val externalLinkString = eventDictionary["externalLink"] as? String
            if (externalLinkString != null) {
                this.externalLink = externalLinkString
            }
        }

        // A missing or non-numeric timestamp falls back to 0, the Unix epoch. The same holds for
        // the start and end dates below.
        val epochTimeEventCreationInt = (eventDictionary["timestamp"] as? Number ?: 0).toLong()

        this.creationDate = Date(epochTimeEventCreationInt)
        this.creationTimestampValue = epochTimeEventCreationInt

        val startEpochTimeDate = (eventDictionary["startTimestamp"] as? Number ?: 0).toLong()
        this.startDate = Date(startEpochTimeDate)

        val endEpochTimeDate = (eventDictionary["endTimestamp"] as? Number ?: 0).toLong()
        this.endDate = Date(endEpochTimeDate)

        this.eventDescription = stringToStringOptional(eventDictionary["description"].toString())

        // A missing or non-numeric value gives 1000. A fractional number is truncated, so 12.7
        // becomes 12.
        val maxParticipants = (eventDictionary["maxParticipants"] as? Number)?.toInt() ?: 1000
        this.numberMaxParticipants = maxParticipants

        this.streetAddress = eventDictionary["streetAddress"].toString()
        // toString never returns null, so this !! cannot throw. A missing address reaches the
        // parser as the text "null".
        this.streetAddress = stringToStringOptional(this.streetAddress!!)
        // Going through toString lets both numeric and text coordinates reach the parser.
        this.streetAddressLatitude = stringToDoubleOptional(eventDictionary["streetLatitude"].toString())
        this.streetAddressLongitude = stringToDoubleOptional(eventDictionary["streetLongitude"].toString())
        this.mapkitSnapshotUrl = stringToStringOptional(eventDictionary["mapkitSnapshotURL"].toString())

        this.reportedTotal = (eventDictionary["reportedTotal"] as? Number ?: 0).toInt()

        val eventActivityTagString = eventDictionary["eventActivityTag"] as? String
        this.eventActivityTag = if (eventActivityTagString != null) {
            Interest.fromString(eventActivityTagString)
        } else {
            null
        }

        val eventGenderTypeObj = eventDictionary["eventGenderType"]
        this.eventGenderType = stringToEventGenderType(eventGenderTypeObj?.toString())

        val surveyQuestionsAfter = eventDictionary["surveyQuestions"] as? List<Map<String, Any?>>
        if (surveyQuestionsAfter != null) {
            // numberId is the position in the non-null list and still counts skipped questions, so
            // ids can have gaps: if the second of three lacks a title, the others get 0 and 2.
            for ((index, dictionary) in surveyQuestionsAfter.filterNotNull().withIndex()) {
                // A question missing its title, type or id, or holding one of the wrong type, is
                // dropped rather than failing the whole event.
                val questionTitle = dictionary["questionTitle"] as? String ?: continue
                val questionTypeString = dictionary["questionType"] as? String ?: continue
                // The id keeps its numeric text form, so 5 becomes "5" but 5.0 becomes "5.0".
                val questionId = dictionary["questionId"] as? Number ?: continue
                val questionType = stringToQuestionType(questionTypeString)

                val surveyQuestionOptionsjustStrings = dictionary["questionOptions"] as? ArrayList<String>
                // Option ids are positions after nulls are removed: ["A", null, "B"] gives ids "0"
                // and "1".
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

        // Unlike the fields above, a missing key passes null here, not the text "null".
        var accessControlTypeString = eventDictionary["accessControlType"]?.toString()
        this.accessControlType = stringToAccessControlType(accessControlTypeString)

        var price = eventDictionary["eventPriceType"]?.toString()
        this.eventPriceType = stringToEventPriceType(price)

        var paymentMethodString = eventDictionary["eventPaymentMethod"]?.toString()
        this.eventPaymentMethod = stringToEventPaymentMethod(paymentMethodString)

        val priceAmountClause = eventDictionary["ticketAmount"] as? String

        val ticketingBankAccountName = eventDictionary["ticketAccountName"] as? String
        val ticketingBankRut = eventDictionary["ticketAccountRut"] as? String

        var ticketingBankString = eventDictionary["ticketAccountBank"]?.toString()
        var ticketingBank: Bank? = stringToBank(ticketingBankString)

        var ticketingBankAccountTypeString = eventDictionary["ticketBankAccountType"]?.toString()
        var ticketingBankAccountType: BankAccountType? = stringToBankAccountType(ticketingBankAccountTypeString)

        val ticketingBankAccountNumber = eventDictionary["ticketAccountNumber"] as? String
        val ticketingAccountEmail = eventDictionary["ticketAccountEmail"] as? String
        val supportTelephoneNumber = eventDictionary["ticketSupportTelephoneNumber"] as? String
        // This defaults to false, so the WhatsApp flag is never null once the constructor has run.
        val supportNumberIsOnWhatsApp = eventDictionary["ticketIsSupportNumberOnWhatsApp"] as? Boolean ?: false
        val mercadoPagoPaymentLinkString = eventDictionary["mercadoPagoPaymentLink"] as? String

        // Bank transfer details exist only when all seven values are present. The account type may
        // still be null. Price and support number are also stored on their own below, so they can
        // be set without these details.
        if (ticketingBankAccountNumber != null && ticketingBankAccountName != null &&
            ticketingBank != null && ticketingBankRut != null && ticketingAccountEmail != null &&
            supportTelephoneNumber != null && priceAmountClause != null) {
            val accountDetails = BankAccountDetails(ticketingBankAccountName, ticketingBank, ticketingBankRut,
                ticketingBankAccountType, ticketingAccountEmail, ticketingBankAccountNumber)
            this.bankTransferPaymentDetails = BankTransferPaymentDetails(accountDetails)
            this.bankAccountDetails = accountDetails
        }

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
