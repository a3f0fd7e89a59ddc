/*
 * Bridges a Flutter method channel to the Android contacts provider and to device identifiers.
 * Each incoming call either returns a brand, model, OS and id map, or saves one or many
 * name-and-phone entries as new raw contacts, each written as a three-insert batch. When
 * WRITE_CONTACTS is not yet granted, the entries and their channel result are parked in two fields
 * until onRequestPermissionsResult answers, and only one parked request is held at a time. Bulk
 * saves run on a worker thread and push progress events back over the same channel, so the channel
 * is kept in a field.
 */
package com.yx.contactapp

import android.Manifest
import android.content.ContentProviderOperation
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.ContactsContract
import android.telephony.TelephonyManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.util.UUID

class MainActivity : FlutterActivity() {
    private val channelName = "contact_app/contacts"
    /**
     * onRequestPermissionsResult matches this code to ignore answers to other permission prompts.
     */
    private val contactsPermissionRequest = 7301
    /**
     * Kept so sendProgress can call into Dart. It is null until configureFlutterEngine runs, and
     * progress is then dropped by the safe call.
     */
    private var contactsChannel: MethodChannel? = null
    /**
     * Non-null only while a permission prompt is outstanding, and it doubles as the busy flag
     * checked before another prompt is started.
     */
    private var pendingResult: MethodChannel.Result? = null
    /**
     * Holds the entries waiting on the permission answer and is reset to empty once that answer is
     * consumed.
     */
    private var pendingContacts: List<Map<String, String>> = emptyList()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        contactsChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName).apply {
            setMethodCallHandler { call, result ->
                when (call.method) {
                    "getDeviceInfo" -> result.success(getDeviceInfo())
                    "addContact" -> {
                        // A missing or blank argument becomes "", so a call without a phone is
                        // answered with the not-saved result and no prompt is shown.
                        val name = call.argument<String>("name")?.trim().orEmpty()
                        val phone = call.argument<String>("phone")?.trim().orEmpty()
                        addContactWithPermission(
                            mapOf("name" to name, "phone" to phone),
                            result
                        )
                    }
                    "addContacts" -> {
                        // A missing "contacts" argument parses to an empty list, which is answered
                        // with zero counts.
                        val contacts = parseContacts(call.argument("contacts"))
                        addContactsWithPermission(contacts, result)
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }

    private fun getDeviceInfo(): Map<String, String> {
        val imei = getImei()
        // When getImei returns "", the persisted generated id is used, so "imei" and "deviceid"
        // always carry the same value.
        val deviceId = imei.ifEmpty { getStableDeviceId() }

        // Each Build value goes through an elvis fallback, so the channel only ever receives
        // non-null strings.
        return mapOf(
            "brand" to (Build.BRAND ?: ""),
            "model" to (Build.MODEL ?: ""),
            "osversion" to (Build.VERSION.RELEASE ?: ""),
            "imei" to deviceId,
            "deviceid" to deviceId
        )
    }

    /**
     * Returns the same id across launches by storing the first generated one, "app-" plus a random
     * UUID, in private shared preferences.
     */
    private fun getStableDeviceId(): String {
        val preferences = getSharedPreferences("contact_app_device", Context.MODE_PRIVATE)
        val stored = preferences.getString("device_id", "").orEmpty()
        if (stored.isNotEmpty()) return stored

        val generated = "app-${UUID.randomUUID()}"
        preferences.edit().putString("device_id", generated).apply()
        return generated
    }

    private fun getImei(): String {
        // From Android 10 onward no hardware id is read, and the caller falls back to the
        // generated id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return ""
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return ""
        }

        return try {
            val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            // API 26 and later read imei, while older levels read deviceId. A null manager or any
            // exception yields "".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) telephonyManager?.imei.orEmpty()
            else @Suppress("DEPRECATION") telephonyManager?.deviceId.orEmpty()
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Values are converted with toString and trimmed, and a blank or missing name falls back to
     * the phone, so {name:" ", phone:" 123 "} becomes {name:"123", phone:"123"}. Entries with an
     * empty phone are kept in the list.
     */
    private fun parseContacts(rawContacts: List<Map<String, Any?>>?): List<Map<String, String>> {
        return (rawContacts ?: emptyList()).map {
            val phone = it["phone"]?.toString()?.trim().orEmpty()
            mapOf(
                "name" to (it["name"]?.toString()?.trim()?.ifEmpty { phone } ?: phone),
                "phone" to phone
            )
        }
    }

    private fun addContactsWithPermission(
        contacts: List<Map<String, String>>,
        result: MethodChannel.Result
    ) {
        // An empty batch is answered at once without any permission check.
        if (contacts.isEmpty()) {
            result.success(mapOf("saved" to 0, "failed" to 0))
            return
        }

        // With permission present, the work moves to a worker thread and the result is answered
        // later on the UI thread.
        if (hasContactsPermission()) {
            saveContactsAsync(contacts, result)
            return
        }

        // A second caller gets BUSY, so the parked result of the first caller is not overwritten.
        if (pendingResult != null) {
            result.error("BUSY", "A contact export is already running.", null)
            return
        }

        pendingContacts = contacts
        pendingResult = result
        // The answer arrives in onRequestPermissionsResult under contactsPermissionRequest.
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS),
            contactsPermissionRequest
        )
    }

    private fun addContactWithPermission(contact: Map<String, String>, result: MethodChannel.Result) {
        // This failure map has no failedCount key, unlike the one built by singleContactResult.
        if ((contact["phone"] ?: "").isEmpty()) {
            result.success(
                mapOf(
                    "success" to false,
                    "saved" to false,
                    "savedCount" to 0
                )
            )
            return
        }

        if (hasContactsPermission()) {
            // The single save runs synchronously on the thread that delivered the channel call.
            val saved = saveContact(contact)
            result.success(singleContactResult(saved))
            return
        }

        if (pendingResult != null) {
            result.error("BUSY", "A contact export is already running.", null)
            return
        }

        // Parked as a one-element list, so the permission callback takes the single-contact path.
        pendingContacts = listOf(contact)
        pendingResult = result
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS),
            contactsPermissionRequest
        )
    }

    /**
     * WRITE_CONTACTS alone decides, and READ_CONTACTS is not checked here.
     */
    private fun hasContactsPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != contactsPermissionRequest) return

        // With nothing parked, the callback does nothing. The fields are cleared before saving, so
        // a new request can park while this one is saved.
        val result = pendingResult ?: return
        val contacts = pendingContacts
        pendingResult = null
        pendingContacts = emptyList()

        // Any granted entry counts, so grantResults [GRANTED, DENIED] is treated as granted.
        val granted = grantResults.any { it == PackageManager.PERMISSION_GRANTED }
        if (granted) {
            // List size picks the reply shape, so a one-entry batch parked by addContacts is
            // answered with the single-contact map, saved synchronously.
            if (contacts.size == 1) {
                result.success(singleContactResult(saveContact(contacts.first())))
            } else {
                saveContactsAsync(contacts, result)
            }
        } else {
            // A denial reports every parked entry as failed and sets permissionDenied, and
            // single-contact callers also receive this shape.
            result.success(
                mapOf(
                    "saved" to 0,
                    "failed" to contacts.size,
                    "permissionDenied" to true
                )
            )
        }
    }

    /**
     * Counts each contact's outcome, and a failed save never stops the loop.
     */
    private fun saveContacts(contacts: List<Map<String, String>>): Map<String, Any> {
        var saved = 0
        var failed = 0
        val total = contacts.size

        contacts.forEachIndexed { index, contact ->
            if (saveContact(contact)) saved += 1 else failed += 1
            val current = index + 1
            // Progress is sent on every tenth contact and on the last one, so a total of 25 sends
            // at 10, 20 and 25, and a total of 3 sends once at 3.
            if (current == total || current % 10 == 0) {
                sendProgress(current, total, saved, failed)
            }
        }

        return mapOf("saved" to saved, "failed" to failed)
    }

    private fun saveContactsAsync(contacts: List<Map<String, String>>, result: MethodChannel.Result) {
        // 放到后台线程执行，完成后回到 UI 线程返回结果。
        Thread {
            val summary = saveContacts(contacts)
            // Channel results are delivered on the main thread, which is why runOnUiThread is
            // used.
            runOnUiThread { result.success(summary) }
        }.start()
    }

    private fun sendProgress(current: Int, total: Int, saved: Int, failed: Int) {
        // invokeMethod is posted to the main thread as well, and each event carries running
        // totals.
        runOnUiThread {
            contactsChannel?.invokeMethod(
                "contactsProgress",
                mapOf(
                    "current" to current,
                    "total" to total,
                    "saved" to saved,
                    "failed" to failed
                )
            )
        }
    }

    /**
     * Any exception during the batch, including a missing permission, is turned into false and
     * counted as a failure.
     */
    private fun saveContact(contact: Map<String, String>): Boolean {
        return try {
            val operations = ArrayList<ContentProviderOperation>()
            // ACCOUNT_TYPE and ACCOUNT_NAME are null, so the raw contact is inserted without an
            // account.
            operations.add(
                ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build()
            )
            // Back reference 0 fills RAW_CONTACT_ID with the id from the first insert, so this row
            // must stay after it in the list.
            operations.add(
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                        ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                        0
                    )
                    .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                    )
                    .withValue(
                        ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                        contact["name"]
                    )
                    .build()
            )
            // Uses the same back reference, and the number is stored as TYPE_MOBILE.
            operations.add(
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                        0
                    )
                    .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                    )
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contact["phone"])
                    .withValue(
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
                    )
                    .build()
            )
            // All three inserts go to the contacts authority in one applyBatch call.
            contentResolver.applyBatch(ContactsContract.AUTHORITY, operations)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * "success" and "saved" carry the same flag, and the counts are 1 and 0 on success or 0 and 1
     * on failure.
     */
    private fun singleContactResult(saved: Boolean): Map<String, Any> {
        return mapOf(
            "success" to saved,
            "saved" to saved,
            "savedCount" to if (saved) 1 else 0,
            "failedCount" to if (saved) 0 else 1
        )
    }
}
