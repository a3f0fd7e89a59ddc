/*
 * Acts as the app's Flutter side in tests: builds and resumes MainActivity, takes its engine's
 * messenger, and keeps every contactsProgress call the app sends back. Each outgoing call gets a
 * fresh Answer. The app fills it either during send itself or later from a background save, and
 * await then drives the main looper until the answer lands.
 */
package com.yx.contactapp

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Plays the app's Flutter side: launches MainActivity, calls it on its channel and hears its progress. */
class FlutterSide {
    /**
     * setup() runs the activity through create and resume, so onCreate has already made the engine
     * that the next line unwraps.
     */
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    val progress = ArrayList<Any?>()

    init {
        // Registered at construction so no progress report is missed; calls with any other method
        // name are dropped.
        messenger.listen(CHANNEL) { if (it.method == "contactsProgress") progress.add(it.arguments) }
    }

    /**
     * Returns the Answer even if it is not filled yet. Answers given during send can be read at
     * once, without await.
     */
    fun call(method: String, arguments: Any? = null) = Answer().also { messenger.send(CHANNEL, MethodCall(method, arguments), it) }

    /** What the app answered one call; the main looper is idled while a background save is under way. */
    class Answer : MethodChannel.Result {
        var answered = false
        var value: Any? = null
        var errorCode: String? = null
        var notImplemented = false

        override fun success(result: Any?) { value = result; answered = true }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { this.errorCode = errorCode; answered = true }
        override fun notImplemented() { notImplemented = true; answered = true }

        /**
         * Idles the main looper so that replies posted from a background save run, polling every 5
         * ms for at most 10 seconds.
         */
        fun await(): Any? {
            val deadline = System.currentTimeMillis() + 10_000
            while (!answered && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                if (!answered) Thread.sleep(5)
            }
            // With no answer by the deadline it throws IllegalStateException; an error or
            // notImplemented answer returns a null value here.
            check(answered) { "no answer" }
            return value
        }
    }

    companion object {
        const val CHANNEL = "contact_app/contacts"
    }
}
