package app.lorronex.bethere.fragments.profile.editprofile

// signals that the current user has been updated
interface EditProfileToUserProfileListener {
    /**
     * Called after every successful profile update, whichever field changed.
     */
    fun onCurrentUserUpdated()
}
