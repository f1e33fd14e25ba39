/*
 * Four tabs, each with a fixed Russian text label.
 */
package ru.solsalin.messenger

enum class Tab(val label: String) {
    CHATS("Чаты"),
    REMINDERS("Напоминания"),
    LINA("Лина"),
    PROFILE("Профиль"),
}
