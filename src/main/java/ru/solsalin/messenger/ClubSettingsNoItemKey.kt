package ru.solsalin.messenger

object ClubSettingsNoItemKey : Function1<Any?, Void?> {
    /**
     * Always returns null, whatever argument is given, including null.
     */
    override fun invoke(p1: Any?): Void? {
        return null as Void?
    }
}
