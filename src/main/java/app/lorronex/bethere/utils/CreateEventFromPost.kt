/*
 * Turns a raw post map into an Event for the signed-in user, and throws if no user is signed in.
 * It builds a Cover from the map and may overwrite its image and author with a photo fetched from
 * the Unsplash API. It then resolves the hosts from either a single eventHostUID or an eventHosts
 * map, and adds staff if a staffUsers map is present. Users already in loadedUsers are reused, and
 * the rest are requested as async jobs in the receiving scope and awaited together. The results
 * are handed to Database.createEventWithHosts.
 */
package app.lorronex.bethere.utils

import app.lorronex.bethere.loadedUsers
import app.lorronex.bethere.model.Cover
import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.User
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import java.net.URL

internal suspend fun CoroutineScope.createEventFromPost(
    postDictionary: Map<String, Any?>, unsplashClientID: String, key: String
): Event {

    // Check if the current user is authenticated
    FirebaseAuth.getInstance().currentUser ?: throw Exception("current user is null")

    // Build the cover for the event
    val cover = Cover(postDictionary)

    // If there is an Unsplash photo, fetch its URL and author information
    val coverUnsplashPhotoID = postDictionary["coverUnsplashPhotoID"] as String?
    if (coverUnsplashPhotoID != null) {
        val url = URL("https://api.unsplash.com/photos/${coverUnsplashPhotoID}?client_id=${unsplashClientID}")
        // If the fetch yields null, the cover keeps whatever Cover(postDictionary) set.
        val unsplashPhoto = Database.fetchUnsplashPhoto(url)
        if (unsplashPhoto != null) {
            cover.setUnsplashPhotoUrl(unsplashPhoto.urls.regular)
            // The regular-size URL serves as both the photo URL and the cropped URL.
            cover.croppedUnsplashPhotoURL = unsplashPhoto.urls.regular
            cover.setUnsplashPhotoAuthor(unsplashPhoto.user.name)
        }
    }


    // Gather event host information
    val eventHostUID = postDictionary["eventHostUID"] as? String
    val eventHosts = postDictionary["eventHosts"] as? Map<String, Any>
    // eventHostUID takes precedence, so eventHosts is read only when it is absent, and having
    // neither throws.
    if (eventHostUID == null) {
        if (eventHosts == null) {
            throw Exception("No event host information found")
        } else {
            // Each eventHosts key is a user ID. For example, two IDs, one already in loadedUsers
            // and one not, give one returnCohostUser job and one fetchCohostUser job, and any null
            // results are dropped after both finish.
            val cohosts = eventHosts.keys.map { uid ->
                val localUser = loadedUsers.firstOrNull { it.uid == uid }
                if (localUser != null) {
                    async { returnCohostUser(localUser) }
                } else {
                    async { fetchCohostUser(uid) }
                }
            }.awaitAll().filterNotNull()

            // Gather staff user information
            val staffUsersDict = postDictionary["staffUsers"] as? Map<String, Any>
            return if (staffUsersDict == null) {
                // Null results were filtered out above, so an empty list here means not one host
                // resolved.
                if (cohosts.isEmpty()) {
                    throw Exception("Failed to fetch any event hosts")
                }
                Database.createEventWithHosts(
                    key = key,
                    cohosts = cohosts as ArrayList<User>,
                    staffUsers = ArrayList(),
                    cover = cover,
                    postDictionary = postDictionary
                )
            } else {
                // Staff IDs are resolved the same way, and awaitAll returns the results in the
                // order the keys were iterated.
                val staffUsers = staffUsersDict.keys.map { uid ->
                    val localUser = loadedUsers.firstOrNull { it.uid == uid }
                    if (localUser != null) {
                        async { returnStaffUser(localUser) }
                    } else {
                        async { fetchStaffUser(uid) }
                    }
                }.awaitAll()

                // Create the event with the hosts and staff users
                if (cohosts.isNotEmpty()) {
                    Database.createEventWithHosts(
                        key = key,
                        cohosts = cohosts as ArrayList<User>,
                        staffUsers = staffUsers as ArrayList<User>,
                        cover = cover,
                        postDictionary = postDictionary
                    )
                } else {
                    throw Exception("Failed to fetch any event hosts")
                }
            }
        }
    } else {
        // Fetch the event host user
        val user = loadedUsers.firstOrNull { it.uid == eventHostUID } ?: Database.fetchUserWithUid(eventHostUID)
        ?.also { loadedUsers.add(it) } ?: throw Exception("Failed to fetch event host")
        // Fetch the staff users
        val staffUsersDict = postDictionary["staffUsers"] as? Map<String, Any>
        // Here user is either the cached entry or a freshly fetched one that was appended to
        // loadedUsers, so later calls reuse it. The host list is always just this one user.
        return if (staffUsersDict == null) {
            // Create event with one host and no staff
            Database.createEventWithHosts(
                key = key,
                cohosts = arrayListOf(user),
                staffUsers = ArrayList(),
                cover = cover,
                postDictionary = postDictionary
            )
        } else {
            // Each staff key becomes its own async job, using the cached user when loadedUsers has
            // one.
            val staffUsers = staffUsersDict.keys.map { staffUserUID ->
                val localUser = loadedUsers.firstOrNull { it.uid == staffUserUID }
                if (localUser != null) {
                    async { returnStaffUser(localUser) }
                } else {
                    async { fetchStaffUser(staffUserUID) }
                }
            }.awaitAll()

            // Create event with host and staff users
            Database.createEventWithHosts(
                key = key,
                cohosts = arrayListOf(user),
                staffUsers = staffUsers as ArrayList<User>,
                cover = cover,
                postDictionary = postDictionary
            )
        }
    }
}
