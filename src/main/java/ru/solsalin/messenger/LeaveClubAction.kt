package ru.solsalin.messenger

import ru.solsalin.protocol.Clubs

private class LeaveClubAction(private val app: Lina, private val c: Clubs.Club) : () -> Unit {
	
	override fun invoke() = leaveClub()
	
	private fun leaveClub() {
		app.background {
			// Does nothing when messenger or clubs is null, and the caller gets no signal that the
			// leave was skipped.
			app.messenger?.clubs?.leave(c.id, true)
		}
	}
}
