/*
 * After a fetch, view setup is just a call to setupViewsAnyAccount.
 */
package app.lorronex.bethere

suspend fun MainActivity.setupViewsAfterFetch() {
    setupViewsAnyAccount()
}
