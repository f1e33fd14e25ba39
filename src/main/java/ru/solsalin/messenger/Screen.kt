/*
 * Closed set of screen states: Chat and ClubSettings each carry a String identifier, and the rest
 * are singletons.
 */
package ru.solsalin.messenger

sealed interface Screen {
    data object Chats : Screen
    data object Profile : Screen
    data class Chat(val peer: String) : Screen
    data class ClubSettings(val cid: String) : Screen
    data object Reminders : Screen
    data object LinaTab : Screen
}
