package app.lorronex.bethere.model

import app.lorronex.bethere.utils.stringToBoolean
import app.lorronex.bethere.utils.stringToBooleanOptional
import app.lorronex.bethere.utils.stringToCoverBackgroundType
import app.lorronex.bethere.utils.stringToFloat
import app.lorronex.bethere.utils.stringToFontType
import app.lorronex.bethere.utils.stringToInt
import app.lorronex.bethere.utils.stringToPhotoType
import com.unsplash.pickerandroid.photopicker.data.UnsplashPhoto
import java.io.Serializable

/**
 * Creates object of Cover.
 */
class Cover(coverDictionary: Map<String, Any?>): Serializable {
    /**
     * The map is a plain constructor parameter, not a property, so it is read only in init and is
     * never kept or serialized with the Cover.
     */
    private var backgroundType: CoverBackgroundType? = null         // background type of cover
    /**
     * photoType and the gallery and Unsplash URL, ID and author fields must stay private. As
     * public properties, their generated getters or setters would have the same JVM signatures as
     * the explicit get and set functions below.
     */
    private var photoType: PhotoType? = null                        // type of photo background in cover
    /**
     * Not read from the map, so it stays null until a caller assigns it.
     */
    var unsplashPhoto: UnsplashPhoto? = null                        // photo for cover from Unsplash
    var croppedUnsplashPhotoURL: String? = null                     // cropped Unsplash photo's url as a string
    private var croppedUnsplashPhotoUriString: String? = null       // cropped Unsplash photo's URI as a string
    var galleryBackgroundPhotoForCoverUriString: String? = null     // photo for cover from gallery
        private set
    private var galleryPhotoURL: String?  = null                    // photo for cover from gallery
    private var unsplashPhotoUrl: String? = null                    // photo from Unsplash
    private var unsplashPhotoID: String? = null                     // photo from Unsplash
    private var unsplashPhotoAuthor: String? = null                 // photo from Unsplash
    var isGradientBackground: Boolean? = false                      // is gradient background applied?
        private set
    /**
     * The checked flags are non-nullable, so stringToBoolean must return a Boolean for every
     * input. That includes the text "null" that a missing key produces.
     */
    var isEventNameChecked: Boolean = false                         // is eventName label on?
        private set
    var isStartTimeDateChecked: Boolean = false                     // is startTimeDate label on
        private set
    var isLocationChecked: Boolean = false                          // is location label on?
        private set
    /**
     * Absolute positions and their ratios come from separate keys, and neither is derived from the
     * other here. If the map disagrees, they disagree too. Ratios have public setters, while
     * absolute positions can only be assigned in init.
     */
    var eventNameXPosition: Float? = null                           // eventName label position
        private set
    var eventNameYPosition: Float? = null                           // eventName label position
        private set
    var eventNameXPositionRatio: Float? = null                      // eventName label relative position
    var eventNameYPositionRatio: Float? = null                      // eventName label relative position
    var eventNameWidthRatio: Float? = null                          // eventName label relative position
    var eventNameHeightRatio: Float? = null                         // eventName label relative position
    var startDateTimeXPosition: Float? = null                       // startDateTime label position
        private set
    var startDateTimeYPosition: Float? = null                       // startDateTime label position
        private set
    var startDateTimeXPositionRatio: Float? = null                  // startDateTime label relative position
    var startDateTimeYPositionRatio: Float? = null                  // startDateTime label relative position
    var startDateTimeWidthRatio: Float? = null                      // startDateTime label relative position
    var startDateTimeHeightRatio: Float? = null                     // startDateTime label relative position
    var locationXPosition: Float? = null                            // location label position
        private set
    var locationYPosition: Float? = null                            // location label position
        private set
    var locationXPositionRatio: Float? = null                       // location label relative position
    var locationYPositionRatio: Float? = null                       // location label relative position
    var locationWidthRatio: Float? = null                           // location label relative position
    var locationHeightRatio: Float? = null                          // location label relative position
    var fontSizeEventName: Float? = null                            // eventName label font size
        private set
    var fontSizeStartDateTime: Float? = null                        // startDateTime label font size
        private set
    var fontSizeLocation: Float? = null                             // location label font size
        private set
    var textAlignmentEventName: TextAlignment? = null               // eventName label text alignment
        private set
    var textAlignmentStartDate: TextAlignment? = null               // startDateTime label text alignment
        private set
    var textAlignmentLocation: TextAlignment? = null                // location label text alignment
        private set
    var isEventNameFontBold: Boolean? = false                       // is eventName label font bold
        private set
    var isStartTimeDateFontBold: Boolean? = false                   // is startDateTime label font bold
        private set
    var isLocationFontBold: Boolean? = false                        // is location label font bold
        private set
    var eventNameFont: FontType? = null                             // eventName label font type
        private set
    var startTimeDateFont: FontType? = null                         // startDateTime label font type
        private set
    var locationFont: FontType? = null                              // location label font type
        private set
    var eventNameColorHex: String? = null                           // eventName label font color hex
        private set
    var eventNameColorRed: Int? = null                              // eventName label font color
        private set
    var eventNameColorGreen: Int? = null                            // eventName label font color
        private set
    var eventNameColorBlue: Int? = null                             // eventName label font color
        private set
    var eventNameColorAlpha: Float? = null                          // eventName label font color
        private set
    var eventNameBoxColorRed: Int? = null                           // eventName label font box color
        private set
    var eventNameBoxColorGreen: Int? = null                         // eventName label font box color
        private set
    var eventNameBoxColorBlue: Int? = null                          // eventName label font box color
        private set
    var eventNameBoxColorAlpha: Float? = null                       // eventName label font box color
        private set
    var startDateTimeColorHex: String? = null                       // startDateTime label font color hex
        private set
    var startDateTimeColorRed: Int? = null                          // startDateTime label font color
        private set
    var startDateTimeColorGreen: Int? = null                        // startDateTime label font color
        private set
    var startDateTimeColorBlue: Int? = null                         // startDateTime label font color
        private set
    var startDateTimeColorAlpha: Float? = null                      // startDateTime label font color
        private set
    var startDateTimeBoxColorRed: Int? = null                       // startDateTime label font box color
        private set
    var startDateTimeBoxColorGreen: Int? = null                     // startDateTime label font box color
        private set
    var startDateTimeBoxColorBlue: Int? = null                      // startDateTime label font box color
        private set
    var startDateTimeBoxColorAlpha: Float? = null                   // startDateTime label font box color
        private set
    var locationColorHex: String? = null                            // location label font color hex
        private set
    var locationColorRed: Int? = null                               // location label font color
        private set
    var locationColorGreen: Int? = null                             // location label font color
        private set
    var locationColorBlue: Int? = null                              // location label font color
        private set
    var locationColorAlpha: Float? = null                           // location label font color
        private set
    var locationBoxColorRed: Int? = null                            // location label font box color
        private set
    var locationBoxColorGreen: Int? = null                          // location label font box color
        private set
    var locationBoxColorBlue: Int? = null                           // location label font box color
        private set
    var locationBoxColorAlpha: Float? = null                        // location label font box color
        private set

    /**
     * Apart from the String casts, every value goes through toString(). Kotlin's toString() on
     * null returns the text "null", so a missing key reaches the parsers as "null" rather than as
     * a null reference. Non-String values such as numbers are parsed from their printed form.
     */
    init {
        this.backgroundType = stringToCoverBackgroundType(coverDictionary["coverBackgroundType"].toString())
        this.photoType = stringToPhotoType(coverDictionary["coverPhotoType"].toString())
        // These casts behave differently from the parsers. A missing key yields null, but a value
        // of any other type, such as a number, throws ClassCastException and aborts construction.
        this.croppedUnsplashPhotoURL = coverDictionary["croppedUnsplashPhotoURL"] as String?
        this.galleryBackgroundPhotoForCoverUriString = coverDictionary["galleryBackgroundPhotoForCoverUriString"] as String?
        this.galleryPhotoURL = coverDictionary["coverGalleryPhotoURL"] as String?
        this.unsplashPhotoUrl = coverDictionary["coverUnsplashPhotoUrl"] as String?
        this.unsplashPhotoID = coverDictionary["coverUnsplashPhotoID"] as String?
        this.unsplashPhotoAuthor = coverDictionary["coverUnsplashAuthorName"] as String?
        this.isGradientBackground = stringToBooleanOptional(coverDictionary["coverIsGradientBackground"].toString())
        // These assignments run in declaration order and independently, so a bad value in one key
        // does not affect the others unless a helper throws.
        this.isEventNameChecked = stringToBoolean(coverDictionary["isEventNameChecked"].toString())
        this.isStartTimeDateChecked = stringToBoolean(coverDictionary["isStartTimeDateChecked"].toString())
        this.isLocationChecked = stringToBoolean(coverDictionary["isLocationChecked"].toString())
        this.eventNameXPosition = stringToFloat(coverDictionary["coverEventNameXPosition"].toString())
        this.eventNameYPosition = stringToFloat(coverDictionary["coverEventNameYPosition"].toString())
        this.eventNameXPositionRatio = stringToFloat(coverDictionary["coverEventNameXPositionRatio"].toString())
        this.eventNameYPositionRatio = stringToFloat(coverDictionary["coverEventNameYPositionRatio"].toString())
        this.eventNameWidthRatio = stringToFloat(coverDictionary["coverEventNameWidthRatio"].toString())
        this.eventNameHeightRatio = stringToFloat(coverDictionary["coverEventNameHeightRatio"].toString())
        this.startDateTimeXPosition = stringToFloat(coverDictionary["coverStartDateTimeXPosition"].toString())
        this.startDateTimeYPosition = stringToFloat(coverDictionary["coverStartDateTimeYPosition"].toString())
        this.startDateTimeXPositionRatio = stringToFloat(coverDictionary["coverStartDateTimeXPositionRatio"].toString())
        this.startDateTimeYPositionRatio = stringToFloat(coverDictionary["coverStartDateTimeYPositionRatio"].toString())
        this.startDateTimeWidthRatio = stringToFloat(coverDictionary["coverStartDateTimeWidthRatio"].toString())
        this.startDateTimeHeightRatio = stringToFloat(coverDictionary["coverStartDateTimeHeightRatio"].toString())
        this.locationXPosition = stringToFloat(coverDictionary["coverLocationXPosition"].toString())
        this.locationYPosition = stringToFloat(coverDictionary["coverLocationYPosition"].toString())
        this.locationXPositionRatio = stringToFloat(coverDictionary["coverLocationXPositionRatio"].toString())
        this.locationYPositionRatio = stringToFloat(coverDictionary["coverLocationYPositionRatio"].toString())
        this.locationWidthRatio = stringToFloat(coverDictionary["coverLocationWidthRatio"].toString())
        this.locationHeightRatio = stringToFloat(coverDictionary["coverLocationHeightRatio"].toString())
        // Font sizes skip the stringTo helpers: toFloatOrNull turns both a missing key and
        // unparsable text into null. For example, 14 becomes "14" and then 14.0f, 14.5 becomes
        // 14.5f, and a missing key becomes "null" and then null.
        this.fontSizeEventName = coverDictionary["coverEventNameFontSize"].toString().toFloatOrNull()
        this.fontSizeStartDateTime = coverDictionary["coverStartDateTimeFontSize"].toString().toFloatOrNull()
        this.fontSizeLocation = coverDictionary["coverLocationFontSize"].toString().toFloatOrNull()
        this.textAlignmentEventName = stringToTextAlignment(coverDictionary["coverTextAlignmentEventName"].toString())
        this.textAlignmentStartDate = stringToTextAlignment(coverDictionary["coverTextAlignmentStartDate"].toString())
        this.textAlignmentLocation = stringToTextAlignment(coverDictionary["coverTextAlignmentLocation"].toString())
        this.isEventNameFontBold = stringToBooleanOptional(coverDictionary["coverIsEventNameFontBold"].toString())
        this.isStartTimeDateFontBold = stringToBooleanOptional(coverDictionary["coverIsStartTimeDateFontBold"].toString())
        this.isLocationFontBold = stringToBooleanOptional(coverDictionary["coverIsLocationFontBold"].toString())
        this.eventNameFont = stringToFontType(coverDictionary["coverEventNameFont"].toString())
        this.startTimeDateFont = stringToFontType(coverDictionary["coverStartTimeDateFont"].toString())
        this.locationFont = stringToFontType(coverDictionary["coverLocationFont"].toString())
        // Hex colours are never read from the map. They start as null, and their private setters
        // leave no other assignment in this class, so only the RGB and alpha values carry colour.
        this.eventNameColorHex = null
        this.eventNameColorRed = stringToInt(coverDictionary["coverEventNameColorRed"].toString())
        this.eventNameColorGreen = stringToInt(coverDictionary["coverEventNameColorGreen"].toString())
        this.eventNameColorBlue = stringToInt(coverDictionary["coverEventNameColorBlue"].toString())
        this.eventNameColorAlpha = stringToFloat(coverDictionary["coverEventNameColorAlpha"].toString())
        this.eventNameBoxColorRed = stringToInt(coverDictionary["coverEventNameBoxColorRed"].toString())
        this.eventNameBoxColorGreen = stringToInt(coverDictionary["coverEventNameBoxColorGreen"].toString())
        this.eventNameBoxColorBlue = stringToInt(coverDictionary["coverEventNameBoxColorBlue"].toString())
        this.eventNameBoxColorAlpha = stringToFloat(coverDictionary["coverEventNameBoxColorAlpha"].toString())
        this.startDateTimeColorHex = null
        this.startDateTimeColorRed = stringToInt(coverDictionary["coverStartDateTimeColorRed"].toString())
        this.startDateTimeColorGreen = stringToInt(coverDictionary["coverStartDateTimeColorGreen"].toString())
        this.startDateTimeColorBlue = stringToInt(coverDictionary["coverStartDateTimeColorBlue"].toString())
        this.startDateTimeColorAlpha = stringToFloat(coverDictionary["coverStartDateTimeColorAlpha"].toString())
        this.startDateTimeBoxColorRed = stringToInt(coverDictionary["coverStartDateTimeBoxColorRed"].toString())
        this.startDateTimeBoxColorGreen = stringToInt(coverDictionary["coverStartDateTimeBoxColorGreen"].toString())
        this.startDateTimeBoxColorBlue = stringToInt(coverDictionary["coverStartDateTimeBoxColorBlue"].toString())
        this.startDateTimeBoxColorAlpha = stringToFloat(coverDictionary["coverStartDateTimeBoxColorAlpha"].toString())
        this.locationColorHex = null
        this.locationColorRed = stringToInt(coverDictionary["coverLocationColorRed"].toString())
        this.locationColorGreen = stringToInt(coverDictionary["coverLocationColorGreen"].toString())
        this.locationColorBlue = stringToInt(coverDictionary["coverLocationColorBlue"].toString())
        this.locationColorAlpha = stringToFloat(coverDictionary["coverLocationColorAlpha"].toString())
        this.locationBoxColorRed = stringToInt(coverDictionary["coverLocationBoxColorRed"].toString())
        this.locationBoxColorGreen = stringToInt(coverDictionary["coverLocationBoxColorGreen"].toString())
        this.locationBoxColorBlue = stringToInt(coverDictionary["coverLocationBoxColorBlue"].toString())
        this.locationBoxColorAlpha = stringToFloat(coverDictionary["coverLocationBoxColorAlpha"].toString())
    }

    /**
     * backgroundType has no setter, so it is fixed when the Cover is constructed.
     */
    fun getCoverBackgroundType(): CoverBackgroundType? {
        return backgroundType
    }

    fun getPhotoType(): PhotoType? {
        return photoType
    }

    /**
     * Takes a non-null PhotoType, so callers can change the photo type but cannot reset it to
     * null.
     */
    fun setPhotoType(photoType: PhotoType) {
        this.photoType = photoType
    }

    fun getGalleryPhotoURL(): String? {
        return galleryPhotoURL
    }

    /**
     * Only a non-null URL is accepted here, so the gallery URL cannot be cleared through this
     * setter.
     */
    fun setGalleryPhotoURL(url: String) {
        galleryPhotoURL = url
    }

    /**
     * Returns unsplashPhotoUrl. The differing capitalisation of the function name avoids a getter
     * clash, but setUnsplashPhotoUrl still shares a name with the property's setter.
     */
    fun getUnsplashPhotoURL(): String? {
        return unsplashPhotoUrl
    }

    /**
     * This is the only photo setter that accepts null. The author and ID setters below take
     * non-null values, so those can be replaced but not reset to null.
     */
    fun setUnsplashPhotoUrl(url: String?) {
        unsplashPhotoUrl = url
    }

    fun getUnsplashPhotoAuthor(): String? {
        return unsplashPhotoAuthor
    }

    fun setUnsplashPhotoAuthor(author: String) {
        unsplashPhotoAuthor = author
    }

    fun getUnsplashPhotoID(): String? {
        return unsplashPhotoID
    }

    fun setUnsplashPhotoID(id: String) {
        unsplashPhotoID = id
    }
}
