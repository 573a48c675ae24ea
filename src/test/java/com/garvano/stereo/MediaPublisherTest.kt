/*
 * Tests migrating recorded sessions into the shared media store. The raw H.265 stream and its
 * frame index become an MP4 under Movies/Stereo, and the side files go to Documents/Stereo, with
 * imu.imu renamed to imu.csv. A diagnostics report and a notification summarise each run. setUp
 * builds one normal session and one session carrying the worker marker under the recordings root,
 * with a MediaProvider registered for the media authority so rows can be inserted and queried.
 */
package com.garvano.stereo

import android.app.NotificationManager
import android.media.MediaCodec
import android.media.MediaMuxer
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileDescriptor
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import standin.media.MediaProvider

@RunWith(RobolectricTestRunner::class)
class MediaPublisherTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var root: File
    private val name = "stereo_2023-11-14_22-13-20"
    /**
     * Prefixes the given NAL bytes with a four-byte start code.
     */
    private fun sc(vararg nal: Int) = byteArrayOf(0, 0, 0, 1) + nal.map { it.toByte() }
    /**
     * au0 is four NAL units ending with an IRAP, and au1 is a single non-key NAL. The flag test
     * relies on this difference.
     */
    private val au0 = sc(0x40, 1, 0x0c) + sc(0x42, 1, 0x01) + sc(0x44, 1, 0xc1) + sc(0x26, 1, 0xaf, 0x10)
    private val au1 = sc(0x02, 1, 0xd0, 0x20, 0x30)

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        ShadowEnvironment.setExternalStorageState(app.getExternalFilesDir(null), Environment.MEDIA_MOUNTED)
        root = Recordings.root(app)
        val chunk = File(root, "$name/chunk_000000").apply { mkdirs() }
        File(chunk, "video.h265").writeBytes(au0 + au1)
        // A header, then one row per access unit: frame number, host ns, pts, byte offset and size
        // in video.h265. The offsets must match the concatenation of au0 and au1 written just
        // above.
        File(chunk, "frames.idx").writeText("frame,host_ns,pts,offset,size\n0,0,1000,0,${au0.size}\n1,0,34333,${au0.size},${au1.size}\n")
        File(chunk, "imu.imu").writeText("t,ax\n1,2\n")
        File(chunk, "meta.json").writeText("{}")
        File(chunk, "stereo_calibration.bin").writeBytes(byteArrayOf(1, 2, 3))
        File(chunk, "calibration.json").writeText("{\"fx\":1}")
        // The second session has only side files and the WorkerTransport marker at its top level.
        // migrate must neither publish it nor mark it.
        val worker = File(root, "stereo_2023-11-15_08-00-00/chunk_000000").apply { mkdirs() }
        worker.resolve("imu.imu").writeText("x")
        worker.resolve("stereo_calibration.bin").writeBytes(byteArrayOf(1))
        worker.resolve("calibration.json").writeText("{}")
        File(root, "stereo_2023-11-15_08-00-00/${WorkerTransport.MARKER}").writeText("{}")
    }

    /** Every finished (not pending) media row, by relative path and name, with its file. */
    private fun published(): Map<String, File> = app.contentResolver.query(
        MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), arrayOf("relative_path", "_display_name", "_data"),
        null, null, null)!!.use { c -> buildMap { while (c.moveToNext()) put(c.getString(0) + c.getString(1), File(c.getString(2))) } }

    /**
     * Fails unless exactly one notification exists, and returns that notification's title.
     */
    private fun notice() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        .extras.getString("android.title")

    @Test
    fun migratePublishesTheMp4AndSideFilesMarksTheSessionAndReports() {
        ShadowStatFs.registerStats(root, 1_000_000, 1_000_000, 1_000_000) // about 4 GB free
        MediaPublisher.migrate(app, root)
        val docs = "Documents/Stereo/$name/"
        val out = published()
        // Seven rows: the MP4, five side files, and the diagnostics report. The session's
        // video.h265 itself is not published.
        assertEquals(setOf("Movies/Stereo/$name.mp4", "${docs}imu.csv", "${docs}meta.json", "${docs}frames.idx",
            "${docs}stereo_calibration.bin", "${docs}calibration.json", "Documents/Stereo/_diagnostics.txt"), out.keys)
        assertTrue(out.getValue("Movies/Stereo/$name.mp4").length() > 0)
        assertEquals("t,ax\n1,2\n", out.getValue("${docs}imu.csv").readText())
        // The .published_v2 file in the session directory records that the session was published.
        assertTrue(File(root, "$name/.published_v2").exists())
        // The worker session is neither published nor marked.
        assertFalse(File(root, "stereo_2023-11-15_08-00-00/.published_v2").exists())
        val report = out.getValue("Documents/Stereo/_diagnostics.txt").readText()
        // A session of a few hundred bytes reports 0 MB.
        assertTrue(report, "== $name  (0 MB)\n   published: YES\n" in report)
        assertTrue(report, "== stereo_2023-11-15_08-00-00  (0 MB)\n   published: NO\n" in report)
        assertEquals("Recordings ready", notice())

        // A second run leaves the published calibration.json as it was and replaces the report.
        File(root, "$name/chunk_000000/calibration.json").writeText("{\"fx\":2}")
        MediaPublisher.migrate(app, root)
        // Re-running adds no rows and removes none.
        assertEquals(out.keys, published().keys)
        // out still holds the File objects from the first query. Re-reading one shows that its
        // content kept fx 1 although the source now says fx 2.
        assertEquals("{\"fx\":1}", out.getValue("${docs}calibration.json").readText())
    }

    @Test @Config(shadows = [FlagMuxer::class])
    fun everyIrapOfTheStreamIsAKeyFrameOfTheMp4() {
        // Appending au0 again, with a third index row at the matching offset, gives the sequence
        // IRAP, non-key, IRAP.
        File(root, "$name/chunk_000000/video.h265").appendBytes(au0)
        File(root, "$name/chunk_000000/frames.idx").appendText("2,0,67666,${au0.size + au1.size},${au0.size}\n")
        ShadowStatFs.registerStats(root, 1_000_000, 1_000_000, 1_000_000)
        MediaPublisher.migrate(app, root)
        // One flag per written sample, in order. Only the samples that start with an IRAP carry
        // the key-frame flag.
        assertEquals(listOf(MediaCodec.BUFFER_FLAG_KEY_FRAME, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME), FlagMuxer.flags)
    }

    @Test
    fun withoutRoomTheSessionIsLeftWithAnInsufficientSpaceError() {
        ShadowStatFs.registerStats(root, 1_000_000, 1000, 1000) // about 4 MB free
        MediaPublisher.migrate(app, root)
        val error = File(root, "$name/.publish_error").readText()
        // 1000 free blocks of 4096 bytes are 4,096,000 bytes, about 3.9 MiB, which the report
        // shows as 3MB. The few hundred bytes needed show as 0MB, so the check fails although the
        // need looks smaller than the free space.
        assertEquals("INSUFFICIENT_SPACE need=0MB free=3MB", error)
        assertFalse(File(root, "$name/.published_v2").exists())
        val out = published()
        // The same error text appears in the published report, while the session stays unmarked
        // and no MP4 row is written.
        assertTrue(out.getValue("Documents/Stereo/_diagnostics.txt").readText().contains("last error: $error"))
        assertFalse(out.containsKey("Movies/Stereo/$name.mp4"))
        assertEquals("Conversion finished with errors", notice())
    }
}

/** A muxer that keeps the flags of each sample it is given and writes nothing. */
@Implements(MediaMuxer::class)
class FlagMuxer {
    /**
     * Robolectric calls these static hooks in place of MediaMuxer's native methods. The flags list
     * sits in the companion, so it is shared by every muxer and every test that uses this shadow.
     */
    companion object {
        val flags = mutableListOf<Int>()

        /**
         * Returns a nonzero handle, so the muxer is treated as set up although no native muxer
         * exists.
         */
        @JvmStatic @Implementation
        fun nativeSetup(fd: FileDescriptor, format: Int) = 1L

        @JvmStatic @Implementation
        fun nativeWriteSampleData(muxer: Long, track: Int, buf: ByteBuffer, offset: Int, size: Int, ptsUs: Long, sampleFlags: Int) {
            // Only the flags are kept; the sample bytes and timestamps are ignored.
            flags += sampleFlags
        }
    }
}
