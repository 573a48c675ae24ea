/*
 * Tests where recording sessions are stored and how they are named, listed, stamped with operator
 * metadata and deleted. A ContextWrapper adds an SD card directory to the app's external files
 * dirs, and device() sets that card's mount state and registers it with StorageManager. The first
 * test follows the whole life of sessions on a writable card. The second checks each reason for
 * falling back to the phone. The third covers metadata without a location and the inputs that are
 * refused.
 */
package com.garvano.stereo

import android.Manifest
import android.content.Context
import android.content.ContextWrapper
import android.location.Location
import android.location.LocationManager
import android.os.Environment
import android.os.UserHandle
import android.os.storage.StorageManager
import com.garvano.stereo.Recordings.StorageInfo
import com.garvano.stereo.Recordings.StorageTarget.PHONE
import com.garvano.stereo.Recordings.StorageTarget.SD_CARD
import java.io.File
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.StorageVolumeBuilder

/**
 * Robolectric's context lists one external files dir; [Device] adds the SD card's, as a phone with
 * a card in does. Volume state, removability and uuid come from ShadowEnvironment and
 * ShadowStorageManager.
 */
@RunWith(RobolectricTestRunner::class)
class RecordingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val phone = app.getExternalFilesDir(null)!!
    /**
     * A temp directory laid out like the card's app-specific files path; mkdirs makes it exist
     * before any test uses it.
     */
    private val sd = File(RuntimeEnvironment.getTempDirectory().create("sd").toFile(), "Android/data/${app.packageName}/files").apply { mkdirs() }
    private val at = Date(1_700_000_000_000L) // 2023-11-14 22:13:20 UTC
    private val base = "stereo_2023-11-14_22-13-20"

    private class Device(base: Context, val sd: File?) : ContextWrapper(base) {
        /**
         * Lists the phone directory first, then the card when there is one.
         */
        override fun getExternalFilesDirs(type: String?) = listOfNotNull(baseContext.getExternalFilesDir(type), sd).toTypedArray()
    }

    /** The app on a phone whose SD card is in [sdState], or has no card when it is null. */
    private fun device(sdState: String?): Context {
        ShadowEnvironment.setExternalStorageState(phone, Environment.MEDIA_MOUNTED)
        // With no card, no volume is registered and only the phone directory is listed.
        if (sdState == null) return Device(app, null)
        ShadowEnvironment.setExternalStorageState(sd, sdState)
        // Registering the volume lets StorageManager report the card as removable with uuid
        // 1234-ABCD, which sdInfo expects.
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder("sd", sd, "SD card", UserHandle.getUserHandleForUid(0), sdState)
                .setIsRemovable(true).setFsUuid("1234-ABCD").build())
        return Device(app, sd)
    }

    /**
     * The fields are target, removable, uuid and fallback reason; the card entry has no reason.
     */
    private val sdInfo = StorageInfo(SD_CARD, true, "1234-ABCD", null)
    private fun phoneInfo(reason: String?) = StorageInfo(PHONE, false, null, reason)
    /**
     * Reads the worksite object from a directory's operator.json.
     */
    private fun operator(dir: File) = JSONObject(File(dir, "operator.json").readText()).getJSONObject("worksite")

    @Test
    fun sessionsOnAWritableSdCardAreNamedListedStampedAndDeleted() {
        val ctx = device(Environment.MEDIA_MOUNTED)
        assertEquals(Recordings.StorageChoice(File(sd, "recordings"), sdInfo), Recordings.preferredStorage(ctx))
        val first = Recordings.newSession(ctx, at)
        // The second session with the same start time gets the _01 suffix instead of reusing the
        // first directory.
        val second = Recordings.newSession(ctx, at)
        assertEquals(Recordings.NewSession(File(sd, "recordings/$base"), sdInfo), first)
        assertEquals("${base}_01", second.dir.name)
        // chunkDir creates the directories, since a file is written into chunks[1] without any
        // mkdirs.
        val chunks = listOf(0, 1).map { Recordings.chunkDir(first.dir, it) }
        assertEquals("chunk_000001", chunks[1].name)
        File(chunks[1], "video.h265").writeBytes(ByteArray(1000))

        val list = Recordings.list(ctx)
        // The _01 session is listed before the base one, and both report the same start time.
        assertEquals(listOf(second.dir, first.dir), list.map { it.dir })
        assertEquals(listOf(at, at), list.map { it.startedAt })
        // The first session counts both chunk directories, including the empty chunk_000000; the
        // second has none.
        assertEquals(listOf(0, 2), list.map { it.chunkCount })
        assertTrue(list[1].sizeBytes > 1000)
        assertEquals(sdInfo, list[1].storage)

        // Granting the permission and setting a GPS fix is what lets the metadata carry latitude
        // 23.0 and longitude 72.5.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 23.0; longitude = 72.5; time = 1 })
        val result = Recordings.writeOperatorMetadata(ctx, first.dir.path,
            """{"person":{"name":"Asha"},"worksite":{"name":"Bay 4"}}""")
        // The result names the session, both chunks in order, and reports that a location was
        // attached.
        assertEquals(Recordings.MetadataWriteResult(first.dir.name, chunks.map { it.name }, true), result)
        (chunks + first.dir).forEach { assertEquals(listOf("Bay 4", 23.0, 72.5), operator(it).run { listOf(get("name"), getDouble("latitude"), getDouble("longitude")) }) }

        // After deletion, only the _01 session is listed.
        assertTrue(Recordings.deleteSession(first.dir))
        assertEquals(listOf(second.dir), Recordings.list(ctx).map { it.dir })
    }

    @Test
    fun aReadOnlyMissingUnwritableOrFullSdCardFallsBackToThePhoneWithItsReason() {
        // Each assertion uses the reason as its message, so a failure shows which case broke.
        fun check(ctx: Context, reason: String, minFree: Long = 0L) {
            val choice = Recordings.preferredStorage(ctx, minFree)
            // The choice must point at the phone's recordings directory with this reason, and the
            // session created next must land there too.
            assertEquals(reason, File(phone, "recordings") to phoneInfo(reason), choice.root to choice.info)
            val session = Recordings.newSession(ctx, at, minFree)
            assertEquals(reason, File(phone, "recordings"), session.dir.parentFile)
            assertEquals(reason, phoneInfo(reason), session.storage)
            // The marker keeps the reason, which the path alone would not tell.
            assertEquals(reason, phoneInfo(reason), Recordings.storageInfo(ctx, session.dir))
        }
        check(device(Environment.MEDIA_MOUNTED_READ_ONLY), "sd_read_only")
        check(device(null), "sd_not_mounted")
        // A plain file where the card's recordings directory would go makes the card unwritable.
        val blocked = File(sd, "recordings").apply { writeText("") }
        check(device(Environment.MEDIA_MOUNTED), "sd_unwritable")
        blocked.delete()
        // With 4096-byte blocks the phone has about 4 GB free, while the card has 10 blocks, about
        // 40 KB. That is below the 1 GiB minimum passed for this case.
        ShadowStatFs.registerStats(phone, 1_000_000, 1_000_000, 1_000_000)
        ShadowStatFs.registerStats(sd, 1000, 10, 10)
        check(device(Environment.MEDIA_MOUNTED), "sd_insufficient_space", 1L shl 30)
        // The read-only card is still listed.
        ShadowEnvironment.setExternalStorageState(sd, Environment.MEDIA_MOUNTED_READ_ONLY)
        File(sd, "recordings/$base").mkdirs()
        // A session whose grandparent is the card directory, that is, one under sd/recordings.
        assertTrue(Recordings.list(device(Environment.MEDIA_MOUNTED_READ_ONLY)).any { it.dir.parentFile!!.parentFile == sd })
    }

    @Test
    fun operatorMetadataWithoutLocationHasNullsAndBadInputIsRefused() {
        // No card, so the session goes to the phone; no location fix is set up in this test.
        val ctx = device(null)
        val session = Recordings.newSession(ctx, at).dir
        // a chunk made under a locale with its own digits gets the metadata too
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        // The try/finally puts the default locale back even if chunkDir throws, so later code runs
        // under the usual locale.
        try { Recordings.chunkDir(session, 0) } finally { Locale.setDefault(locale) }
        val ok = Recordings.writeOperatorMetadata(ctx, session.path, """{"worksite":{}}""")
        // The chunk made under ar-EG still has the name chunk_000000 with ASCII digits and
        // receives the metadata.
        assertEquals(listOf("chunk_000000"), ok.chunkNames)
        assertFalse(ok.locationAttached)
        // Without a location, latitude is written as JSON null rather than left out.
        assertTrue(operator(session).isNull("latitude") && operator(session).has("longitude"))

        // The note alone is 65536 characters, so the whole document is larger than 64 KiB.
        val big = """{"worksite":{"note":"${"x".repeat(65536)}"}}"""
        assertThrows(IllegalArgumentException::class.java) { Recordings.writeOperatorMetadata(ctx, session.path, big) }
        // A directory with a session-style name that lies outside any recordings root.
        val elsewhere = File(app.cacheDir, base).apply { mkdirs() }
        assertThrows(IllegalStateException::class.java) { Recordings.writeOperatorMetadata(ctx, elsewhere.path, "{}") }
        File(session, "operator.json").delete()
        // With operator.json removed, this input, which has a person but no worksite, is refused.
        // The assertion after it shows that nothing was written.
        assertThrows(IllegalStateException::class.java) { Recordings.writeOperatorMetadata(ctx, session.path, """{"person":{}}""") }
        assertFalse(File(session, "operator.json").exists())
    }
}
