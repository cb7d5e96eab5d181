/*
 * Wraps Firebase Realtime Database reads behind one singleton, mostly as suspend functions. Each
 * starts a single-value listener inside a suspended coroutine and waits for that listener to
 * resume it with a parsed result or an error. Each path is built from a fixed top-level node plus
 * user, event or business IDs, so callers pass only IDs. fetchUsersGoingForEvent combines several
 * reads and fans out one coroutine per participant, collecting users on the main thread. The
 * survey readers and parseAnswer turn stored values into Answer objects, and
 * convertJsonToUnsplashPhoto maps Unsplash photo JSON into the picker library's data classes.
 */
package app.lorronex.bethere.utils

import app.lorronex.bethere.events
import app.lorronex.bethere.fragments.fullevent.Answer
import app.lorronex.bethere.fragments.fullevent.UserAnswer
import app.lorronex.bethere.model.AccessControlType
import app.lorronex.bethere.model.Cover
import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.EventPriceType
import app.lorronex.bethere.model.Question
import app.lorronex.bethere.model.QuestionType
import app.lorronex.bethere.model.User

import com.google.firebase.database.FirebaseDatabase
import com.unsplash.pickerandroid.photopicker.data.UnsplashLinks
import com.unsplash.pickerandroid.photopicker.data.UnsplashPhoto
import com.unsplash.pickerandroid.photopicker.data.UnsplashUrls
import com.unsplash.pickerandroid.photopicker.data.UnsplashUser

import java.net.URL
import java.util.ArrayList

import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

import org.json.JSONObject

object Database {
    val FirebaseDatabaseTag = "FirebaseDatabaseTag"

    /**
     * Unlike the suspend fetchers, this returns at once. The username's entry under
     * username-emails is read a single time, and the result reaches the caller only through
     * completion, via EmailWithUsernameListener.
     */
    fun fetchEmailWithUsername(username: String, completion: (String?) -> Unit) {
        val usernameEmailsRef = FirebaseDatabase.getInstance()
            .reference.child("username-emails")
        usernameEmailsRef.child(username)
            .addListenerForSingleValueEvent(EmailWithUsernameListener(completion))
    }

    /**
     * suspendCoroutine allows only one resume, so the listener must deliver exactly one result or
     * error. A single-value listener, which fires once, fits that rule.
     */
    suspend fun fetchUserWithUid(uid: String): User? {
        return suspendCoroutine { cont ->
            val usersRef = FirebaseDatabase.getInstance().reference.child("users")
            usersRef.child(uid).addListenerForSingleValueEvent(FetchUserWithUidListener(cont))
        }
    }

    suspend fun fetchBusinessesHiddenIDs(userID: String): List<String> {
        return suspendCoroutine { cont ->
            val ref = FirebaseDatabase.getInstance().getReference("users-business-hidden").child(userID)
            ref.addListenerForSingleValueEvent(BusinessHiddenIdsListener(cont))
        }
    }

    suspend fun fetchBusinessesEventIDs(businessId: String): List<String> {
        return suspendCoroutine { cont ->
            val ref = FirebaseDatabase.getInstance().getReference("business-post-ids").child(businessId)
            ref.addListenerForSingleValueEvent(BusinessEventIdsListener(cont))
        }
    }

    /**
     * Reads the same business-post-ids node as fetchBusinessesEventIDs, using the ID argument as
     * the child key, but through a different listener. The result is a MutableList the caller may
     * change.
     */
    suspend fun fetchBusinessCreatedEventIds(userID: String): MutableList<String> {
        return suspendCoroutine { cont ->
            val ref = FirebaseDatabase.getInstance().getReference("business-post-ids").child(userID)
            ref.addListenerForSingleValueEvent(BusinessCreatedEventIdsListener(cont))
        }
    }

    suspend fun fetchInvitedUserIDs(eventID: String): List<String> {
        return suspendCoroutine { cont ->
            val ref = FirebaseDatabase.getInstance().getReference("invited-users").child(eventID)
            ref.addListenerForSingleValueEvent(InvitedUserIdsListener(cont))
        }
    }

    /**
     * This and fetchTotalRequestedInvitedUsersDictionary both read
     * requested-invited-users/eventID. This one resumes with an ID list, the other with the whole
     * child map including its values.
     */
    suspend fun fetchTotalRequestedInvitedUsersIds(eventID: String): List<String> {
        return suspendCoroutine {
            FirebaseDatabase.getInstance()
                .getReference("requested-invited-users")
                .child(eventID).addListenerForSingleValueEvent(TotalRequestedInvitedUsersIdsListener(it))
        }
    }

    suspend fun fetchTotalRequestedInvitedUsersDictionary(eventID: String): Map<String, Any?> {
        return suspendCoroutine {
            FirebaseDatabase.getInstance()
                .getReference("requested-invited-users")
                .child(eventID).addListenerForSingleValueEvent(TotalRequestedInvitedUsersDictionaryListener(it))
        }
    }

    /**
     * The path nests the user before the event (requested-invited-users-from-user/userId/eventID),
     * the reverse of the argument order.
     */
    suspend fun fetchRequestedInvitedUsersByUser(eventID: String, userId: String): List<String> {
        return suspendCoroutine {
            FirebaseDatabase.getInstance().getReference("requested-invited-users-from-user")
                .child(userId).child(eventID)
                .addListenerForSingleValueEvent(RequestedInvitedUsersByUserListener(it))
        }
    }

    /**
     * Reads the same events-hosting/userID node as fetchPublicEventsHostingIds, so any difference
     * in the IDs returned comes from the listener class.
     */
    suspend fun fetchAllEventsHostingIds(userID: String): List<String> {
        return suspendCoroutine {
            FirebaseDatabase.getInstance()
                .getReference("events-hosting")
                .child(userID).addListenerForSingleValueEvent(AllEventsHostingIdsListener(it))
        }
    }

    /**
     * Uses suspendCancellableCoroutine, so cancelling the caller ends the wait with a
     * CancellationException, and a later resume from the listener is dropped. The other fetchers
     * here keep waiting until their listener resumes.
     */
    suspend fun fetchPublicEventsHostingIds(userID: String): List<String> = suspendCancellableCoroutine { cont ->
        FirebaseDatabase.getInstance().reference.child("events-hosting").child(userID)
            .addListenerForSingleValueEvent(PublicEventsHostingIdsListener(cont))
    }

    suspend fun fetchUsersBlockedIDs(userID: String): List<String> {
        return suspendCoroutine {
            FirebaseDatabase.getInstance().getReference("users-blocked").child(userID)
                .addListenerForSingleValueEvent(BlockedIdsListener(it))
        }
    }

    /**
     * Same pattern as fetchUsersBlockedIDs on a different node. Both listeners resume with the
     * child keys, or with an empty list when the node is missing.
     */
    suspend fun fetchUsersBlockedFromIDs(userID: String): List<String> {
        return suspendCoroutine {
            FirebaseDatabase.getInstance().getReference("users-blocked-from").child(userID)
                .addListenerForSingleValueEvent(BlockedFromIdsListener(it))
        }
    }

    suspend fun fetchReportedEventIDs(userID: String): List<String> {
        return suspendCoroutine { cont ->
            val ref = FirebaseDatabase.getInstance().getReference("posts-reported").child(userID)
            ref.addListenerForSingleValueEvent(ReportedEventIdsListener(cont))
        }
    }

    /**
     * Uses Task.await on get() calls, run one after another: first the primary IDs, then the
     * external registrations, and only then the per-user work. coroutineScope keeps this function
     * suspended until every child launched below has finished.
     */
    suspend fun fetchUsersGoingForEvent(event: Event): List<User> = coroutineScope {
        val participants = mutableListOf<User>()
        // Paid is checked before manual access, so an event that is both reads
        // payment-accepted-users. Only an event that is neither reads going-users.
        val isPaidEvent = event.eventPriceType == EventPriceType.Paid
        val isAccessControlled = event.accessControlType == AccessControlType.Manual

        // 1) Get the primary list of user IDs
        val primaryRef = FirebaseDatabase.getInstance()
            .getReference(
                when {
                    isPaidEvent -> "payment-accepted-users"
                    isAccessControlled -> "access-accepted-users"
                    else -> "going-users"
                }
            )
            .child(event.eventID)
        val primarySnapshot = primaryRef.get().await()
        // Only the child keys matter here; each key is a participant ID.
        val primaryIds = primarySnapshot.children.mapNotNull { it.key }

        // 2) Get all the external registrations as raw maps
        val externalRef = FirebaseDatabase.getInstance()
            .getReference("external-event-registrations")
            .child(event.eventID)
        val externalSnapshot = externalRef.get().await()
        // Entries whose value is not a map are kept with a null value. Their key still counts as
        // an external ID, but they never take the email-user branch below.
        val externalData: Map<String, Map<*, *>?> = externalSnapshot.children
            .filter { it.key != null }
            .associate { it.key!! to (it.value as? Map<*, *>) }
        val externalIds = externalData.keys.toList()

        // 3) Decide which IDs to process
        val idsToProcess = if (isPaidEvent && isAccessControlled) {
            primaryIds
        } else {
            (primaryIds + externalIds).distinct()
        }

        // 4) Launch a coroutine per ID
        val jobs = idsToProcess.map { uid ->
            launch(Dispatchers.IO) {
                // external registration?
                val external = externalData[uid]
                // Only a verified external entry becomes an email user. An unverified or non-map
                // entry falls through and is fetched as an ordinary user by the same ID.
                if (external != null && external["verified"] == true) {
                    // build an “email-only” User
                    val name = external["name"] as? String ?: "Unknown"
                    val paymentAccepted = external["isPaymentAccepted"] as? Boolean ?: false
                    val accessAccepted = external["isAccessAccepted"] as? Boolean ?: false
                    val extUser = User(
                        mapOf(
                            "uid" to uid,
                            "email" to uid.replace(",", "."),
                            "name" to name,
                            "isEmailUser" to true,
                            "isPaymentAccepted" to paymentAccepted,
                            "isAccessAccepted" to accessAccepted
                        )
                    )

                    // only keep users accepted under the event's access and payment rules
                    if ((isAccessControlled && accessAccepted) ||
                        (isPaidEvent && paymentAccepted) ||
                        (!isAccessControlled && !isPaidEvent)
                    ) {
                        // The filter keeps an external user when either active rule accepts them,
                        // or when neither rule applies; on a paid, manual-access event,
                        // accessAccepted alone is enough. Adds run on the main dispatcher, so the
                        // shared list, which is not thread-safe, is changed from one thread only.
                        withContext(Dispatchers.Main) {
                            participants.add(extUser)
                        }
                    }
                    // Returning here stops a verified external ID from also being looked up as a
                    // Firebase user, even when the filter rejected it.
                    return@launch
                }

                // normal (Firebase) user
                try {
                    // A null result skips the ID without adding anything.
                    val user = fetchUserWithUid(uid) ?: return@launch
                    // The flag resets and the add both run on the main thread, like the
                    // external-user adds, so the list is never touched concurrently. The final
                    // order follows completion order, not ID order.
                    withContext(Dispatchers.Main) {
                        user.isFriend = false
                        user.hasBeenRequested = false
                        user.hasRequestedCurrentUser = false
                        participants.add(user)
                    }
                } catch (e: Exception) {
                    // users that fail to load are skipped
                }
            }
        }

        // wait for all of them to finish
        jobs.joinAll()

        // Returned only after joinAll, so every add has landed. Users that were missing or failed
        // to load are simply absent.
        participants
    }


    suspend fun createEvent(postDictionary: Map<String, Any?>, key: String, unsplashClientID: String): Event = coroutineScope {
        // Passes the client ID second and the key third to createEventFromPost, the reverse of
        // this function's own parameter order.
        createEventFromPost(postDictionary, unsplashClientID, key)
    }



    /**
     * Runs buildEventWithHosts inside coroutineScope, which returns only once that call and any
     * children started in the scope finish.
     */
    internal suspend fun createEventWithHosts(
        key: String,
        cohosts: ArrayList<User>,
        staffUsers: ArrayList<User>,
        cover: Cover,
        postDictionary: Map<String, Any?>
    ): Event = coroutineScope {
        buildEventWithHosts(
            key, cohosts, staffUsers, cover, postDictionary
        )
    }

    /**
     * Same coroutineScope wrapper pattern, around fetchUserEventWithIdBody.
     */
    suspend fun fetchUserEventWithID(id: String): Event? = coroutineScope {
        fetchUserEventWithIdBody(id)
    }




    /**
     * Looks in user-posts first and falls back to business-posts only when that node does not
     * exist. Returns false when the chosen snapshot holds no map, and true otherwise, including
     * when the event was already cached.
     */
    suspend fun fetchEventAndPutInEvents(eventID: String): Boolean {
        val userPostSnapshot = FirebaseDatabase.getInstance().getReference("user-posts").child(eventID).get().await()
        val snapshot = if (userPostSnapshot.exists()) userPostSnapshot
            else FirebaseDatabase.getInstance().getReference("business-posts").child(eventID).get().await()
        val eventDict = snapshot.value as? Map<String, Any?> ?: return false
        val event = createEvent(eventDict, eventID, "YOUR_SECRET_KEY")
        // events is shared, and this check keeps one entry per event ID. A repeated call still
        // builds the event again but does not add a duplicate.
        if (events.none { it.eventID == eventID }) {
            events.add(event)
        }
        return true
    }

    suspend fun fetchEventSurveyAnswersForUser(event: Event, userID: String): List<Answer> {
        val questions = event.surveyQuestions
        // Indexing by numberId lets the listener match each stored answer to its question
        // directly. If two questions share a numberId, the later one wins.
        val questionsLookup = questions.associateBy { it.numberId }
        return suspendCoroutine {
            FirebaseDatabase.getInstance().reference.child("event-survey-answers")
                .child(event.eventID)
                .child(userID)
                .addListenerForSingleValueEvent(UserSurveyAnswersListener(it, questions, questionsLookup))
        }
    }


    /**
     * Non-user answers live under the registration's surveyAnswers child, keyed by the encoded
     * email instead of a user ID.
     */
    suspend fun fetchEventSurveyAnswersForNonUser(event: Event, email: String): List<Answer> {
        val questions = event.surveyQuestions
        val questionsLookup = questions.associateBy { it.numberId }
        // Firebase keys cannot contain '.', so registrations are stored under the email with ',' instead
        val emailComponent = email.replace(".", ",")
        return suspendCoroutine {
            FirebaseDatabase.getInstance().reference.child("external-event-registrations")
                .child(event.eventID)
                .child(emailComponent)
                .child("surveyAnswers")
                .addListenerForSingleValueEvent(NonUserSurveyAnswersListener(it, questions, questionsLookup))
        }
    }


    /**
     * Reads every user's answers under event-survey-answers/eventID in one read. The empty answers
     * list is created here and handed to the listener together with the continuation.
     */
    suspend fun fetchEventSurveyAnswers(event: Event): ArrayList<UserAnswer> {
        val answers = arrayListOf<UserAnswer>()
        val surveyQuestions = event.surveyQuestions

        return suspendCoroutine {
            FirebaseDatabase.getInstance().reference.child("event-survey-answers")
                .child(event.eventID)
                .addListenerForSingleValueEvent(EventSurveyAnswersListener(answers, it, surveyQuestions))

        }
    }


    /**
     * Reads whole external registrations for the event rather than only their surveyAnswers, so
     * the listener receives each registration's full data.
     */
    suspend fun fetchNonUserEventSurveyAnswers(event: Event): List<UserAnswer> {
        val answers = arrayListOf<UserAnswer>()
        val surveyQuestions = event.surveyQuestions
        val questionsLookup = surveyQuestions.associateBy { it.numberId }
        return suspendCoroutine {
            FirebaseDatabase.getInstance().reference
                .child("external-event-registrations")
                .child(event.eventID)
                .addListenerForSingleValueEvent(NonUserEventSurveyAnswersListener(it, answers, questionsLookup))
        }
    }


    /**
     * Returns an Answer only when the stored value has the shape its question type expects: a
     * String for multiple choice and text, a List for checkboxes. A mismatched value falls through
     * to null, and any other question type throws.
     */
    internal fun parseAnswer(answerValue: Any?, question: Question): Answer? {
        when (question.type) {
            QuestionType.MultipleChoice ->
                (answerValue as? String)?.let {
                    // The displayed number is one-based, so numberId 0 becomes "1". A
                    // multiple-choice string goes in the fifth argument, while text answers use
                    // the fourth.
                    return Answer(
                        (question.numberId + 1).toString(),
                        question.title,
                        question.type,
                        null,
                        it,
                        null
                    )
                }
            QuestionType.TextAnswer ->
                (answerValue as? String)?.let {
                    return Answer(
                        (question.numberId + 1).toString(),
                        question.title,
                        question.type,
                        it,
                        null,
                        null
                    )
                }
            // Non-string items are dropped, so ["A", 3, "B"] becomes ["A", "B"], and an empty list
            // still yields an Answer.
            QuestionType.Checkboxes -> (answerValue as? List<*>)?.let { list ->
                val answers = list.filterIsInstance<String>()
                return Answer(
                    (question.numberId + 1).toString(),
                    question.title,
                    question.type,
                    null,
                    null,
                    answers
                )
            }
            else -> throw NoWhenBranchMatchedException()
        }
        // Reached only when a cast failed, because each let body returns directly on success.
        return null
    }

    /**
     * Runs fetchUnsplashPhotoFromUrl on the IO dispatcher so its work stays off the caller's
     * thread.
     */
    suspend fun fetchUnsplashPhoto(url: URL): UnsplashPhoto? = withContext(Dispatchers.IO) {
        fetchUnsplashPhotoFromUrl(url)

    }

    /**
     * get* calls throw JSONException when a key is missing or has the wrong type, so those fields
     * are required. opt* calls fall back to an empty string or 0.
     */
    internal fun convertJsonToUnsplashPhoto(jsonObject: JSONObject): UnsplashPhoto {
        val urlsJsonObject = jsonObject.getJSONObject("urls")
        val raw = urlsJsonObject.optString("raw")
        val full = urlsJsonObject.optString("full")
        val regular = urlsJsonObject.optString("regular")
        val small = urlsJsonObject.optString("small")
        val thumb = urlsJsonObject.optString("thumb")
        val large = urlsJsonObject.optString("large")
        val medium = urlsJsonObject.optString("medium")
        // UnsplashUrls takes thumb first and raw last, so the arguments are reordered from the
        // order they were read in.
        val photoUrls = UnsplashUrls(thumb, small, medium, regular, large, full, raw)

        val links = jsonObject.getJSONObject("links")
        // self and html are required, while the remaining photo links default to empty strings.
        val photoSelf = links.getString("self")
        val photoHtml = links.getString("html")
        val photoPhotos = links.optString("photos")
        val photoLikes = links.optString("likes")
        val photoPortfolio = links.optString("portfolio")
        val photoDownload = links.optString("download")
        val photoDownloadLocation = links.optString("download_location")
        val photoLinks = UnsplashLinks(photoSelf, photoHtml, photoPhotos, photoLikes, photoPortfolio, photoDownload, photoDownloadLocation)

        val user = jsonObject.getJSONObject("user")
        val userLinksJsonObject = user.getJSONObject("links")
        val linksSelf = userLinksJsonObject.getString("self")
        val linksHtml = userLinksJsonObject.getString("html")
        val linksPhotos = userLinksJsonObject.optString("photos")
        val linksLikes = userLinksJsonObject.optString("likes")
        val linksPortfolio = userLinksJsonObject.optString("portfolio")
        val linksDownload = userLinksJsonObject.optString("download")
        val linksDownloadLocation = userLinksJsonObject.optString("download_location")
        val userLinks = UnsplashLinks(linksSelf, linksHtml, linksPhotos, linksLikes, linksPortfolio, linksDownload, linksDownloadLocation)

        val profileImage = user.getJSONObject("profile_image")
        val profileImageThumb = profileImage.optString("thumb")
        // Only the small profile image is required; the other sizes may be absent.
        val profileImageSmall = profileImage.getString("small")
        val profileImageMedium = profileImage.optString("medium")
        val profileImageRegular = profileImage.optString("regular")
        val profileImageLarge = profileImage.optString("large")
        val profileImageFull = profileImage.optString("full")
        val profileImageRaw = profileImage.optString("raw")
        val profileImageUrls = UnsplashUrls(profileImageThumb, profileImageSmall, profileImageMedium, profileImageRegular, profileImageLarge, profileImageFull, profileImageRaw)


        val userId = user.getString("id")
        val userUsername = user.getString("username")
        val userName = user.getString("name")
        val userPortfolioUrl = user.optString("portfolio_url")
        val userBio = user.optString("bio")
        val userLocation = user.optString("location")
        // total_likes and total_photos are required integers, while total_collections defaults to
        // 0.
        val userTotalLikes = user.getInt("total_likes")
        val userTotalPhotos = user.getInt("total_photos")
        val userTotalCollections = user.optInt("total_collections")


        val userObject = UnsplashUser(
            userId, userUsername, userName,
            userPortfolioUrl, userBio, userLocation,
            userTotalLikes, userTotalPhotos, userTotalCollections,
            profileImageUrls, userLinks
        )

        val id = jsonObject.getString("id")
        val createdAt = jsonObject.getString("created_at")
        val width = jsonObject.getInt("width")
        val height = jsonObject.getInt("height")
        val color = jsonObject.getString("color")
        val likesCount = jsonObject.getInt("likes")

        // description is read with getString, so photo JSON without that key fails the whole
        // conversion.
        return UnsplashPhoto(id, createdAt, width, height, color, likesCount, description = jsonObject.getString("description"), photoUrls, photoLinks, userObject)
    }

}
