/*
 * Tests MainActivity through its channel, using a fresh FlutterSide for each test. A fake contacts
 * provider records the rows the app inserts, and permissions are granted in the shadow application
 * or answered by hand through onRequestPermissionsResult with request code 7301. The tests cover
 * launch themes and icon, device info kept in preferences, single and batch contact saves with
 * their progress, and calls held while permission is asked.
 */
package com.yx.contactapp

import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.WRITE_CONTACTS
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own activity, channel and
     * empty progress list.
     */
    private val side = FlutterSide()
    private val activity = side.activity

    /** The device's contacts provider: keeps each inserted row, and fails any insert of the value "fail". */
    class ContactsProvider : ContentProvider() {
        val rows = ArrayList<Pair<Uri, Map<String, Any?>>>()

        override fun insert(uri: Uri, values: ContentValues?): Uri? {
            val row = values!!.valueSet().associate { it.key to it.value }
            // A row holding "fail" in any column is refused with a null URI; in the failing test
            // below only a phone number carries it.
            if ("fail" in row.values) return null
            rows.add(uri to row)
            // Ids count the kept rows, so a first raw contact gets id 1, which the name and phone
            // rows are expected to reference.
            return ContentUris.withAppendedId(uri, rows.size.toLong())
        }

        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * Registered under the contacts authority, so the app's inserts reach this provider instead of
     * the shadow resolver.
     */
    private fun contactsProvider() = Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)

    /**
     * Only write is granted; the tests show that this alone lets a save go ahead without asking.
     */
    private fun grantContacts() = shadowOf(activity.application).grantPermissions(WRITE_CONTACTS)

    private fun contacts(vararg pairs: Pair<String?, String>) =
        mapOf("contacts" to pairs.map { (name, phone) -> mapOf("name" to name, "phone" to phone) })

    /**
     * The answer to a single contact saved; a held batch of one contact is expected to get this
     * same shape too.
     */
    private val savedSingle = mapOf("success" to true, "saved" to true, "savedCount" to 1, "failedCount" to 0)

    @Test
    fun launchesWithItsThemesAndIconAndAnswersUnknownMethodsNotImplemented() {
        val background = activity.theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowBackground))
        assertEquals(R.drawable.launch_background, background.getResourceId(0, 0))
        val info = activity.packageManager.getActivityInfo(activity.componentName, PackageManager.GET_META_DATA)
        assertEquals(R.style.LaunchTheme, info.themeResource)
        assertEquals(R.style.NormalTheme, info.metaData.getInt("io.flutter.embedding.android.NormalTheme"))
        assertEquals(R.mipmap.ic_launcher, activity.applicationInfo.icon)

        // With no handler for the name, the app answers notImplemented during the call itself.
        assertTrue(side.call("noSuchMethod").notImplemented)
    }

    @Test
    fun deviceInfoCarriesOneStoredGeneratedIdAsImeiAndDeviceId() {
        val info = side.call("getDeviceInfo").await() as Map<*, *>
        val id = info["deviceid"] as String
        assertTrue(id.startsWith("app-"))
        assertEquals(mapOf("brand" to Build.BRAND, "model" to Build.MODEL, "osversion" to Build.VERSION.RELEASE,
            "imei" to id, "deviceid" to id), info)
        val preferences = activity.getSharedPreferences("contact_app_device", Context.MODE_PRIVATE)
        assertEquals(id, preferences.getString("device_id", null))
        // A second call reuses the id stored in preferences, so the whole map repeats.
        assertEquals(info, side.call("getDeviceInfo").await())
    }

    @Test
    fun addContactWithABlankPhoneSavesNothingAndAsksNoPermission() {
        val answer = side.call("addContact", mapOf("name" to "Ann", "phone" to "  "))
        // A blank phone is answered during the call, before any permission request.
        assertEquals(mapOf("success" to false, "saved" to false, "savedCount" to 0), answer.value)
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun addContactInsertsARawContactWithItsTrimmedNameAndMobileNumber() {
        val provider = contactsProvider()
        grantContacts()
        assertEquals(savedSingle, side.call("addContact", mapOf("name" to " Ann ", "phone" to " 555 0101 ")).await())

        // Order matters: the raw contact with null account columns, then its name row, then its
        // mobile phone row, both with raw contact id 1 and trimmed values.
        assertEquals(listOf(
            RawContacts.CONTENT_URI to mapOf(RawContacts.ACCOUNT_TYPE to null, RawContacts.ACCOUNT_NAME to null),
            Data.CONTENT_URI to mapOf(Data.RAW_CONTACT_ID to 1L, Data.MIMETYPE to StructuredName.CONTENT_ITEM_TYPE,
                StructuredName.DISPLAY_NAME to "Ann"),
            Data.CONTENT_URI to mapOf(Data.RAW_CONTACT_ID to 1L, Data.MIMETYPE to Phone.CONTENT_ITEM_TYPE,
                Phone.NUMBER to "555 0101", Phone.TYPE to Phone.TYPE_MOBILE)
        ), provider.rows)
    }

    @Test
    fun addContactsWithAnEmptyListAnswersZerosAtOnce() {
        val answer = side.call("addContacts", mapOf("contacts" to emptyList<Any>()))
        // Read without await, so an empty list is answered during the call and no permission is
        // asked.
        assertEquals(mapOf("saved" to 0, "failed" to 0), answer.value)
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun addContactsReportsProgressEveryTenthContactAndAfterTheLast() {
        grantContacts()
        val answer = side.call("addContacts", contacts(*Array(25) { "Contact $it" to "555 $it" })).await()
        assertEquals(mapOf("saved" to 25, "failed" to 0), answer)
        // With 25 contacts, progress is sent at 10 and 20, then at 25 for the last one; each
        // report carries counts up to that point.
        assertEquals(listOf(10, 20, 25).map { mapOf("current" to it, "total" to 25, "saved" to it, "failed" to 0) }, side.progress)
    }

    @Test
    fun addContactsNamesABlankOrMissingNameAfterThePhone() {
        val provider = contactsProvider()
        grantContacts()
        side.call("addContacts", contacts("  " to " 555 0101 ", null to "555 0102")).await()
        // A blank name is replaced by the trimmed phone, and so is a missing (null) name.
        assertEquals(listOf("555 0101", "555 0102"),
            provider.rows.filter { it.second[Data.MIMETYPE] == StructuredName.CONTENT_ITEM_TYPE }.map { it.second[StructuredName.DISPLAY_NAME] })
    }

    @Test
    fun addContactsCountsAContactWhoseBatchThrowsAsFailed() {
        contactsProvider()
        grantContacts()
        assertEquals(mapOf("saved" to 1, "failed" to 1), side.call("addContacts", contacts("Ann" to "fail", "Bob" to "555")).await())
        // Two contacts are fewer than ten, so the only progress report is the one after the last.
        assertEquals(listOf(mapOf("current" to 2, "total" to 2, "saved" to 1, "failed" to 1)), side.progress)
    }

    @Test
    fun aHeldContactIsSavedWithTheSingleContactAnswerWhenEitherPermissionIsGranted() {
        val held = side.call("addContacts", contacts("Ann" to "555 0101"))
        val request = shadowOf(activity).lastRequestedPermission
        // The first save without permission asks for both permissions with code 7301 and holds the
        // call.
        assertEquals(7301, request.requestCode)
        assertArrayEquals(arrayOf(WRITE_CONTACTS, READ_CONTACTS), request.requestedPermissions)
        // While a call is held, a second save is refused with BUSY during the call, and the held
        // one stays unanswered.
        assertEquals("BUSY", side.call("addContact", mapOf("name" to "Bob", "phone" to "555 0102")).errorCode)
        assertFalse(held.answered)

        // Write denied but read granted is enough: the held batch then saves, and its one contact
        // is answered in the single-contact shape.
        activity.onRequestPermissionsResult(7301, request.requestedPermissions, intArrayOf(PERMISSION_DENIED, PERMISSION_GRANTED))
        assertEquals(savedSingle, held.await())
    }

    @Test
    fun aDeniedPermissionAnswersEveryHeldContactFailed() {
        val held = side.call("addContact", mapOf("name" to "Ann", "phone" to "555 0101"))
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(7301, request.requestCode)
        assertEquals("BUSY", side.call("addContacts", contacts("Bob" to "555 0102")).errorCode)

        activity.onRequestPermissionsResult(7301, request.requestedPermissions, intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        // Denying both answers during onRequestPermissionsResult, so value is read without await;
        // even a single addContact gets the batch-style failure map.
        assertEquals(mapOf("saved" to 0, "failed" to 1, "permissionDenied" to true), held.value)
    }
}
