/*
 * The stage is checked only when the task fires, so an answered or ended call is left alone.
 */
package ru.solsalin.messenger

import java.util.TimerTask

// Завершает исходящий звонок, если на него так и не ответили.
class DirectStartCallTask : TimerTask() {
    override fun run() {
        if (Calls.current?.stage == "calling") Direct.endCall("no-answer")
    }
}
