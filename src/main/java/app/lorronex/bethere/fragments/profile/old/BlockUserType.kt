/*
 * Two constants, Block and Unblock, telling the two block actions apart.
 */
package app.lorronex.bethere.fragments.profile.old

enum class BlockUserType {
    Block, Unblock
}
