/*
 * Names friend actions: requests, friendship, blocking and following.
 */
package app.lorronex.bethere.fragments.profile.old

enum class FriendRequestType {
    Request,
    RemoveRequest,
    RemoveFriend,
    Accept,
    RejectRequest,
    Block,
    Unblock,
    Follow,
    Unfollow
}
