/*
 * A timer task that calls Direct.tellOwn(true) every time it fires.
 */
package ru.solsalin.messenger

import java.util.TimerTask

class DirectAnnounceBusyTask : TimerTask() {
    override fun run() {
        Direct.tellOwn(true)
    }
}
