/*
 * Removes a user's data from the database by launching many concurrent cleanup coroutines in the
 * receiver scope, then hands over to the fragment for the final account deletion. Cleanups keyed
 * by the user id start first. Per-event cleanups follow for the events the user hosts and for the
 * business-created events. Each launched job goes into one list, and the function waits on every
 * one of them before calling fragment.deleteUserFromFirebase, so that call always runs last.
 */
package app.lorronex.bethere.fragments.profile.editprofile

import app.lorronex.bethere.utils.Database
import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

suspend fun CoroutineScope.deleteUserFromDatabase(
    fragment: EditProfileFragment,
    currentUserID: String,
    dbReference: DatabaseReference,
    currentUsername: String
) {
    // Each launch starts at once in the receiver scope, so the cleanups run alongside each other
    // and alongside the suspending id fetches below; this list is what lets the final loop wait
    // for all of them.
    val deleteJobs = arrayListOf<Job>()

    deleteJobs += launch { removeFollower(dbReference, currentUserID) }
    deleteJobs += launch { removeFriend(dbReference, currentUserID) }
    deleteJobs += launch { removeFriendRequest(dbReference, currentUserID) }
    deleteJobs += launch { removeFriendRequestSent(dbReference, currentUserID) }
    deleteJobs += launch { removeGoingEvents(dbReference, currentUserID) }
    deleteJobs += launch { removeInvitedEvents(dbReference, currentUserID) }
    deleteJobs += launch { removeRequestedInvitedUsersFromUser(dbReference, currentUserID) }
    deleteJobs += launch { removePaymentProofEvent(dbReference, currentUserID) }
    deleteJobs += launch { removePaymentAcceptedEvent(dbReference, currentUserID) }
    deleteJobs += launch { removeAccessRequestedEvents(dbReference, currentUserID) }
    deleteJobs += launch { removeAccessAcceptedEvents(dbReference, currentUserID) }

    // hosting events
    val hostedEventIds = Database.fetchAllEventsHostingIds(currentUserID)
    // Per-event jobs can only be launched once the hosted ids have been fetched; an empty result
    // adds nothing here, and for example two hosted events add 28 jobs.
    for (eventId in hostedEventIds) {
        deleteJobs += launch { removeUserPosts(dbReference, eventId) }
        deleteJobs += launch { removeUserPostsPublic(dbReference, eventId) }
        deleteJobs += launch { removeBusinessPosts(dbReference, eventId) }
        deleteJobs += launch { removeBusinessPostsPublic(dbReference, eventId) }
        deleteJobs += launch { removeBusinessPostsGeo(dbReference, eventId) }
        deleteJobs += launch { removeGoingUsers(dbReference, eventId) }
        deleteJobs += launch { removeInvitedUsers(dbReference, eventId) }
        deleteJobs += launch { removePaymentProofUsers(dbReference, eventId) }
        deleteJobs += launch { removePaymentAcceptedUsers(dbReference, eventId) }
        deleteJobs += launch { removeAccessRequestedUsers(dbReference, eventId) }
        deleteJobs += launch { removeAccessAcceptedUsers(dbReference, eventId) }
        deleteJobs += launch { removeExternalEventRegistrations(dbReference, eventId) }
        deleteJobs += launch { removeEventMessages(dbReference, eventId) }
        deleteJobs += launch { removeEventSurveyAnswers(dbReference, eventId) }
    }
    // Launched after the per-event jobs, but nothing orders it after them, so it may finish before
    // they do.
    deleteJobs += launch { removeHostingEvents(dbReference, currentUserID) }

    // business-created events
    val businessEventIds = Database.fetchBusinessCreatedEventIds(currentUserID)
    for (eventId in businessEventIds) {
        deleteJobs += launch { removeBusinessPosts(dbReference, eventId) }
        deleteJobs += launch { removeBusinessPostsPublic(dbReference, eventId) }
        deleteJobs += launch { removeBusinessPostsGeo(dbReference, eventId) }
        deleteJobs += launch { removeEventSurveyAnswers(dbReference, eventId) }
    }
    deleteJobs += launch { removeBusinessPostIds(dbReference, currentUserID) }
    deleteJobs += launch { removeUsernameEmails(dbReference, currentUsername) }
    deleteJobs += launch { removeUser(dbReference, currentUserID) }

    // Waiting on every job here means fragment.deleteUserFromFirebase starts only after every
    // launched database cleanup has ended.
    for (job in deleteJobs) {
        job.join()
    }
    fragment.deleteUserFromFirebase()
}
