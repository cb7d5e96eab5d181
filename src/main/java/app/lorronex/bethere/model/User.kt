/*
 * Builds a user profile from a key-value snapshot map, with every field read once in the
 * constructor. Absent or mistyped keys fall back to "", "es", false or null, and nested maps for
 * location and edit history are unpacked there too. The relationship flags and totalFriends are
 * never read from the map, so they start at false or 0 until callers set them. Birth date parts
 * stay private and are only combined on request by getBirthDate.
 */
package app.lorronex.bethere.model

import app.lorronex.bethere.AccountType
import app.lorronex.bethere.activities.onboarding.GenderType
import app.lorronex.bethere.activities.onboarding.Interest
import app.lorronex.bethere.utils.stringToAccountType
import app.lorronex.bethere.utils.stringToBoolean
import app.lorronex.bethere.utils.stringToGenderType
import java.io.Serializable
import java.time.LocalDate

class User(userSnapshotValue: Map<String, Any?>) : Serializable {
    internal var uid: String = ""
    var username = ""
    var name = ""
    var bio = ""
    var email = ""
    var profileImageURL = ""
    var proofImageUrl: String? = ""
    var hideReportedEvents = false;
    /**
     * Property initializers and init run in source order, so this reads the map before the init
     * block starts, and as a val it is fixed after construction.
     */
    val accountType = stringToAccountType(userSnapshotValue["accountType"]?.toString() ?: "")
    var locale = "es"
    /**
     * This has no initializer, so the assignment in init is required for the class to compile.
     */
    var genderType: GenderType
    /**
     * This stays an empty list when the map has no interests list.
     */
    private var interests = arrayListOf<Interest>()
    var genderHistory: List<Pair<GenderType, Long>> = listOf()
    var hasInvited = false
    /**
     * The parts are held as Number so any numeric type in the map is accepted; getBirthDate
     * narrows them with toInt.
     */
    private var birthDay: Number? = null
    private var birthMonth: Number? = null
    private var birthYear: Number? = null
    var userLocationCountry: String? = null
        private set
    private var userLocationChileRegion: String? = null
    var userLocationChileComuna: String? = null
        private set
    var isEmailUser = false
    var isPaymentAccepted = false
    var isAccessAccepted = false
    /**
     * These flags and the counts below are not taken from the snapshot and keep their defaults
     * until set by other code.
     */
    var hasBeenRequested = false
    var hasBeenRequestedForEvent = false
    var totalFriends = 0
    var hasRequestedCurrentUser = false
    var isFriend = false
    var isStaff = false

    init {
        uid = userSnapshotValue["uid"]?.toString() ?: ""
        username = userSnapshotValue["username"]?.toString() ?: ""
        name = userSnapshotValue["name"]?.toString() ?: ""
        bio = userSnapshotValue["bio"]?.toString() ?: ""
        email = userSnapshotValue["email"]?.toString() ?: ""
        profileImageURL = userSnapshotValue["profileImageURL"]?.toString() ?: ""
        // The key is "proofImageURL", which differs in case from the property name.
        proofImageUrl = userSnapshotValue["proofImageURL"]?.toString() ?: ""
        hideReportedEvents = stringToBoolean(userSnapshotValue["hideReportedEvents"]?.toString() ?: "")
        genderType = stringToGenderType(userSnapshotValue["genderType"]?.toString() ?: "")
        locale = userSnapshotValue["locale"]?.toString() ?: "es"
        // This is a plain cast, not a safe one, so a non-numeric value under these keys throws
        // ClassCastException.
        birthDay = userSnapshotValue["birthDay"] as Number?
        birthMonth = userSnapshotValue["birthMonth"] as Number?
        birthYear = userSnapshotValue["birthYear"] as Number?

        // Region and comuna are only read for users located in Chile
        val userLocation = userSnapshotValue["userLocation"] as? Map<String, Any?>
        // For a country other than "CL", the country is stored but region and comuna stay null.
        if (userLocation != null) {
            userLocationCountry = userLocation["countryCode"] as? String
            if ("CL" == userLocationCountry) {
                userLocationChileRegion = userLocation["chileRegion"] as? String
                userLocationChileComuna = userLocation["chileComuna"] as? String
            }
        } else {
            userLocationCountry = null
            userLocationChileRegion = null
            userLocationChileComuna = null
        }
        val interestList = userSnapshotValue["interests"] as? List<String>
        if (interestList != null) {
            // Stored names that match no Interest constant are left out of the list.
            interests = mapInterestsFromDatabase(interestList) as ArrayList<Interest>
        }

        val editHistory = userSnapshotValue["editHistory"] as? Map<String, Any?>
        val genderHistoryPairs = mutableListOf<Pair<GenderType, Long>>()
        if (editHistory != null) {
            val editHistoryGenderHistory = editHistory["genderHistory"] as? Map<String, Any?>
            if (editHistoryGenderHistory != null) {
                // The history keeps the map's iteration order and is never sorted by timestamp.
                for (editHistoryGenderHistoryElement in editHistoryGenderHistory) {
                    // This is a hard cast, so every history entry must itself be a map.
                    val value = editHistoryGenderHistoryElement.value as Map<String, Any?>
                    val valueString = value["value"] as? String
                    // `as? Long` yields null for a boxed Integer, so a timestamp stored as 5 (an
                    // Int) causes that entry to be skipped.
                    val timestamp = value["timestamp"] as? Long

                    if (valueString != null && timestamp != null) {
                        genderHistoryPairs.add(Pair(stringToGenderType(valueString), timestamp  ))
                    }
                }
            }
        }
        genderHistory = genderHistoryPairs
        // Only real Boolean values count, so a string such as "true" gives false.
        isEmailUser = userSnapshotValue["isEmailUser"] as? Boolean ?: false
        isPaymentAccepted = userSnapshotValue["isPaymentAccepted"] as? Boolean ?: false
        isAccessAccepted = userSnapshotValue["isAccessAccepted"] as? Boolean ?: false
    }

    /**
     * Returns null if any part is missing, and LocalDate.of throws if the combination is invalid.
     * For example, 15/3/1990 gives 1990-03-15, but day 31 with month 2 throws DateTimeException.
     */
    fun getBirthDate(): LocalDate? {
        val day = birthDay ?: return null
        val month = birthMonth ?: return null
        val year = birthYear ?: return null
        return LocalDate.of(year.toInt(), month.toInt(), day.toInt())
    }

    /**
     * Builds a new list with the pair at the end and leaves genderType unchanged.
     */
    fun addToGenderHistory(value: GenderType, timestamp: Long) {
        genderHistory = genderHistory + Pair(value, timestamp)
    }

    fun getUID(): String {
        return uid
    }

    fun setUID(uid: String) {
        this.uid = uid
    }

    /**
     * Returns the stored list itself, so changes made by the caller show up in this user.
     */
    fun getInterests(): ArrayList<Interest> {
        return interests
    }

    fun setInterests(interests: ArrayList<Interest>) {
        this.interests = interests
    }

    fun getProofImageURL(): String? {
        return proofImageUrl
    }

    fun setProofImageURL(url: String?) {
        proofImageUrl = url
    }
}
