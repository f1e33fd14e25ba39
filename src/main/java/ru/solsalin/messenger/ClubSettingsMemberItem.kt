/*
 * Draws one row of a club's banned-member list inside a lazy list. The caller passes its
 * LazyItemScope and a row index. The stored lambda maps the index to a member key in items, then
 * shows that member's name and ban time from banned. Only when admin is true does it add an unban
 * button, whose action also gets errorState.
 */
package ru.solsalin.messenger

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.solsalin.protocol.Clubs

class ClubSettingsMemberItem(
    private val items: List<String>,
    private val admin: Boolean,
    private val app: Lina,
    private val clubs: Clubs,
    private val cid: String,
    private val club: Clubs.Club,
    private val banned: Map<String, Number>,
    private val errorState: MutableState<String?>,
) {
    // One banned member: name, ban time and, for admins, a button to lift the ban.
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val pub = this@ClubSettingsMemberItem.items.get(index)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the texts all the width the button leaves, and the one-line ellipsis
            // stops a long name from pushing the button off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = this@ClubSettingsMemberItem.clubs.displayName(this@ClubSettingsMemberItem.club, pub),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // getValue throws if pub is not a key of banned, so every entry of items must be
                // there; the label is joined to the whenText result with no separator added.
                Text(
                    text = "бан" + this@ClubSettingsMemberItem.clubs.whenText(this@ClubSettingsMemberItem.banned.getValue(pub).toDouble()),
                    color = LinaColors.textFaint,
                    fontSize = 12.sp,
                )
            }
            if (this@ClubSettingsMemberItem.admin) {
                // The action is kept across recompositions and rebuilt only when app, clubs, cid
                // or this row's member key changes.
                val onUnban = remember(
                    this@ClubSettingsMemberItem.app,
                    this@ClubSettingsMemberItem.clubs,
                    this@ClubSettingsMemberItem.cid,
                    pub,
                ) {
                    ClubMemberBanAction(this@ClubSettingsMemberItem.clubs, this@ClubSettingsMemberItem.cid, pub, this@ClubSettingsMemberItem.app, this@ClubSettingsMemberItem.errorState)
                }
                TextButton(onClick = onUnban) {
                    Text("разбанить")
                }
            }
        }
    }

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Passes scope as the lambda's receiver, so the instance can be called like a composable
        // item function.
        content(scope, index)
    }
}
