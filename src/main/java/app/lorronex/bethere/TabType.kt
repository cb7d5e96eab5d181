/*
 * Lists three fixed tab kinds: Map, Search and Chats, in declaration order.
 */
package app.lorronex.bethere

enum class TabType {
    Map,
    Search,
    Chats
}
