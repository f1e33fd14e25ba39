package ru.solsalin.messenger

import android.content.Context
import android.content.SharedPreferences

// Emoji panel state kept in preferences: recent emoji and the selected panel view.
internal object PanelPrefs {
    private fun p(ctx: Context) = ctx.getSharedPreferences("lina.ui", Context.MODE_PRIVATE)
    fun recent(ctx: Context): List<String> =
        p(ctx).getString("emoji_recent", "")!!.split('\u0001').filter { it.isNotEmpty() }
    fun addRecent(ctx: Context, e: String) {
        // The chosen emoji moves to the front and any earlier copy is dropped, so stored [b, a]
        // plus a gives [a, b]; the list is capped at 24.
        val r = (listOf(e) + recent(ctx).filterNot { it == e }).take(24)
        p(ctx).edit().putString("emoji_recent", r.joinToString("\u0001")).apply()
    }
    fun view(ctx: Context): String = p(ctx).getString("panel_view", "emoji")!!
    fun setView(ctx: Context, v: String) = p(ctx).edit().putString("panel_view", v).apply()
}
