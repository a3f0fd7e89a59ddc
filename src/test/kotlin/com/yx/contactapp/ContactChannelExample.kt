package com.yx.contactapp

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
        val contacts = given.split(",").map { mapOf("name" to it.substringBefore(":"), "phone" to it.substringAfter(":", "")) }
        val side = FlutterSide()

        println("getDeviceInfo: ${side.call("getDeviceInfo").await()}")
        val single = side.call("addContact", contacts.first())
        shadowOf(side.activity).lastRequestedPermission?.let { request ->
            println("permission asked: ${request.requestedPermissions.joinToString()}; the user grants it")
            shadowOf(side.activity.application).grantPermissions(WRITE_CONTACTS)
            side.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PERMISSION_GRANTED })
        }
        println("addContact: ${single.await()}")
        val list = side.call("addContacts", mapOf("contacts" to contacts)).await()
        side.progress.forEach { println("contactsProgress: $it") }
        println("addContacts: $list")
    }
}
