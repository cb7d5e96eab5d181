/*
 * Reacts to a GeoFire radius query over business-post locations. Each key that enters the area is
 * looked up as a post and handed to the fragment, and each key that leaves is removed. The lookup
 * reads user-posts-public first and falls back to business-posts only when that snapshot does not
 * exist, so a key present in both is read from user-posts-public. The shared events list is read
 * here to skip duplicates and written here when a key exits. processPost decides whether a found
 * post is added at all.
 */
package app.lorronex.bethere.fragments.map

import app.lorronex.bethere.currentUserHiddenBusinessEventIDs
import app.lorronex.bethere.currentUserReportedEventIDs
import app.lorronex.bethere.events
import com.firebase.geofire.GeoLocation
import com.firebase.geofire.GeoQueryEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

class BusinessPostsGeoListener(
    private val ref: DatabaseReference,
    private val fragment: MapFragment,
) : GeoQueryEventListener {
    override fun onKeyEntered(key: String, location: GeoLocation) {
        // Skip if the eventID has already been processed, hidden or reported
        val isEventIDAlreadyProcessed = events.any { it.eventID == key }
        // A key is skipped when events already holds it or it is in the current user's hidden or
        // reported IDs, so a key that re-enters the radius is not fetched again.
        val shouldNotProcessEventID =
            isEventIDAlreadyProcessed || currentUserHiddenBusinessEventIDs.contains(key) || currentUserReportedEventIDs.contains(
                key
            )
        if (shouldNotProcessEventID) {
            return
        }

        // If not processed, attempt to get the post from /user-posts-public/$eventID
        val userPostsPublicRef = ref.child("user-posts-public").child(key)
        val businessPostsRef = ref.child("business-posts").child(key)

        // Try fetching from /user-posts-public/$eventID
        userPostsPublicRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(userSnapshot: DataSnapshot) {
                if (userSnapshot.exists()) {
                    fragment.processPost(userSnapshot, key)
                } else {
                    // If not found, fallback to /business-posts/$eventID
                    businessPostsRef.addListenerForSingleValueEvent(object :
                        ValueEventListener {
                        override fun onDataChange(businessSnapshot: DataSnapshot) {
                            if (businessSnapshot.exists()) {
                                fragment.processPost(businessSnapshot, key)
                            } else {
                                println("Post not found in both user-posts-public and business-posts, skipping...")
                            }
                        }

                        override fun onCancelled(businessError: DatabaseError) {
                            println("Failed to load business-posts: ${businessError.message}")
                        }
                    })
                }
            }

            override fun onCancelled(userError: DatabaseError) {
                println("Failed to load user-posts-public: ${userError.message}")
            }
        })
    }

    override fun onKeyExited(key: String) {
        // Only the first matching entry is removed from the shared list. onEventDeleted then drops
        // the event from the fragment's list and removes its pin. A key with no match in events is
        // ignored.
        val index = events.indexOfFirst { it.eventID == key }
        if (index != -1) {
            events.removeAt(index)
            fragment.onEventDeleted(key)
        }
    }

    /**
     * Moves, readiness and query errors need no handling here.
     */
    override fun onKeyMoved(key: String, location: GeoLocation) {}
    override fun onGeoQueryReady() {}
    override fun onGeoQueryError(error: DatabaseError) {}
}
