/*
 * Runs the app end to end on a contact list given as a system property, acting as its Flutter
 * side. It asks for the device info, adds the first contact alone, then adds the whole list and
 * prints every progress report. Before it waits for each answer, it plays a user who grants any
 * contacts permission the activity has asked for.
 */
package com.yx.contactapp

import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.WRITE_CONTACTS
import android.content.pm.PackageManager.PERMISSION_GRANTED
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start (see README): launches MainActivity and plays the app's Flutter side on its channel, with the
 * contacts given as -Dcontacts="name:phone,name:phone,...". A user who is asked for the contacts permission grants it.
 */
@RunWith(RobolectricTestRunner::class)
class ContactChannelExample {
    @Test
    fun run() {
        val given = requireNotNull(System.getProperty("contacts")) { "give the contacts: -Dcontacts=\"name:phone,...\"" }
        // Each entry splits at its first colon, so "Ann:555:1" gives name Ann and phone "555:1",
        // and "Ann" alone gives name Ann and phone "". An empty property still makes one contact,
        // so first() below always finds one.
        val contacts = given.split(",").map { mapOf("name" to it.substringBefore(":"), "phone" to it.substringAfter(":", "")) }
        val side = FlutterSide()
        val activity = side.activity
        fun answerOf(call: FlutterSide.Answer): Any? {
            val request = shadowOf(activity).lastRequestedPermission
            // The request stays recorded after it is granted, so the write-permission check makes
            // the grant run only once, for the first call that is held.
            if (request != null && activity.checkSelfPermission(WRITE_CONTACTS) != PERMISSION_GRANTED) {
                println("permission asked: ${request.requestedPermissions.joinToString()}; the user grants it")
                shadowOf(activity.application).grantPermissions(WRITE_CONTACTS, READ_CONTACTS)
                // The activity gets an all-granted result with the request's own code, which lets
                // the held call go on so await can see its answer.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    IntArray(request.requestedPermissions.size) { PERMISSION_GRANTED })
            }
            return call.await()
        }
        println("getDeviceInfo: ${answerOf(side.call("getDeviceInfo"))}")
        println("addContact: ${answerOf(side.call("addContact", contacts.first()))}")
        val list = answerOf(side.call("addContacts", mapOf("contacts" to contacts)))
        side.progress.forEach { println("contactsProgress: $it") }
        println("addContacts: $list")
    }
}
