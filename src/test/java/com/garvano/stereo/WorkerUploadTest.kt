/*
 * Drives the upload path end to end under Robolectric against a local WorkerApi server that
 * accepts the code CODE. session() writes chunk folders of seeded random bytes and a marker, and
 * stores an access code in the worker_tokens preferences. Each test then runs one entry point: the
 * scheduled job, the foreground UploadService, a boot broadcast, a chunked part upload, or a drain
 * followed by retryAll. It compares what the server stored against contents(). Upload threads
 * named r2-upload-* outlive a test, so up() and down() both end them, and down() also clears
 * WorkerTransport.live and closes the server.
 */
package com.garvano.stereo

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Environment
import android.os.Looper
import com.facebook.react.ReactApplication
import com.garvano.stereo.bench.calibrate.MainActivity
import com.garvano.stereo.engine.R
import java.io.File
import java.util.Date
import kotlin.random.Random
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import standin.worker.WorkerApi

/** Worker-bound sessions sent to the worker API stand-in: jobs 12, 13, 14 and 40. */
@RunWith(RobolectricTestRunner::class)
class WorkerUploadTest {
    /**
     * The Robolectric application; its JobScheduler below is where the boot and service tests look
     * for pending jobs.
     */
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val jobs = ctx.getSystemService(JobScheduler::class.java)
    private lateinit var api: WorkerApi

    @Before fun up() {
        endUploadThreads()
        // Robolectric knows no state for the app's external folder unless told; a phone has it mounted.
        ShadowEnvironment.setExternalStorageState(ctx.getExternalFilesDir(null)!!, Environment.MEDIA_MOUNTED)
        // The server knows only CODE, the code session() stores by default, so a session stored
        // under another code or none is refused; refusedAccessCodeFailsUntilRetryAll relies on
        // this.
        api = WorkerApi.start(CODE)
    }

    /**
     * live holds the state of the part upload in progress, which
     * bigFileGoesInPartsAndResumesWithProgress reads, so it is reset after each test.
     */
    @After fun down() { endUploadThreads(); WorkerTransport.live = null; api.close() }

    @Test fun jobSendsWorkerSessionAndRemovesIt() {
        val svc = Robolectric.buildService(UploadJobService::class.java).create().get()
        // No session exists yet, so the job has nothing to do and answers false; the later true
        // means work goes on in the background, hence the wait on isJobFinished.
        assertFalse(svc.onStartJob(null))
        // One session with two chunks: chunk 0 holds files of 3000 and 70,000 bytes and chunk 1
        // one file of 1 byte, so the job record must report chunks = 2.
        val dir = session(listOf(listOf(3000, 70_000), listOf(1)))
        val want = contents(dir)
        assertTrue(svc.onStartJob(null))
        waitFor { shadowOf(svc).isJobFinished }
        assertFalse(shadowOf(svc).isRescheduleNeeded)
        assertEquals(want.keys, api.keys)
        want.forEach { (k, b) -> assertArrayEquals(k, b, api.stored(k)) }
        val job = api.jobs.single()
        assertEquals(
            listOf(DEVICE, dir.name, 2, "full", CAMERA),
            listOf(job["device_id"], job["session"], job["chunks"], job["mode"], job.getJSONObject("camera")["camera_id"]),
        )
        // Keeps only stat requests from the first /v1/jobs request on, so this checks that every
        // uploaded key is confirmed on the server after the job is posted.
        val checked = api.requests.dropWhile { it.path != "/v1/jobs" }.filter { it.path == "/v1/uploads/stat" }
        assertEquals(want.keys, checked.map { it.query["key"] }.toSet())
        // The queue row ends as sent with the server's job id, and the session folder is removed
        // after sending.
        assertEquals(listOf(mapOf("session" to dir.name, "state" to "sent", "jobId" to api.jobIds.single())),
            rows().map { it.filterKeys { k -> k in setOf("session", "state", "jobId") } })
        assertFalse(dir.exists())
    }

    @Test fun bootRearmsJobsOnlyForWorkerSessions() {
        // Cancels all jobs, sends the broadcast, idles the main looper so the receiver runs, then
        // returns the ids of the jobs left pending.
        fun pendingAfter(action: String): Set<Int> {
            jobs.cancelAll()
            ctx.sendBroadcast(Intent(action))
            shadowOf(Looper.getMainLooper()).idle()
            return jobs.allPendingJobs.map { it.id }.toSet()
        }
        // With no worker session on disk, boot arms nothing.
        assertEquals(emptySet<Int>(), pendingAfter(Intent.ACTION_BOOT_COMPLETED))
        session(listOf(listOf(10)))
        // Once a worker session exists, each of these three actions arms jobs 8801 and 8802.
        for (a in listOf(Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON", Intent.ACTION_MY_PACKAGE_REPLACED)) {
            assertEquals(a, setOf(8801, 8802), pendingAfter(a))
        }
        // Job 8802 repeats every 15 minutes, that is 900,000 ms.
        assertEquals(15 * 60_000L, jobs.getPendingJob(8802).intervalMillis)
        jobs.cancelAll()
        // The receiver is called directly with an action it does not handle, and no job is armed.
        BootReceiver().onReceive(ctx, Intent(Intent.ACTION_TIME_CHANGED))
        assertEquals(emptyList<Any>(), jobs.allPendingJobs)
    }

    @Test fun serviceSendsInForegroundThenStops() {
        val dir = session(listOf(listOf(5000)))
        val want = contents(dir)
        // Starting a command puts the service in the foreground with a notification before it
        // sends anything.
        val svc = Robolectric.buildService(UploadService::class.java).create().startCommand(0, 1).get()
        val n = shadowOf(svc).lastForegroundNotification
        assertEquals(R.drawable.ic_stat_stereo, n.smallIcon.resId)
        // The notification counts the queued recordings and names the camera id of the next one.
        assertEquals("Sending 1 recording, $CAMERA next", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        waitFor { shadowOf(svc).isStoppedBySelf }
        // Once the queue is empty, the service stops itself, leaves the foreground and removes its
        // notification.
        assertTrue(shadowOf(svc).isForegroundStopped && shadowOf(svc).notificationShouldRemoved)
        want.forEach { (k, b) -> assertArrayEquals(k, b, api.stored(k)) }
        assertFalse(dir.exists())
        // A successful foreground run leaves no fallback job pending.
        assertEquals(emptyList<Any>(), jobs.allPendingJobs)

        session(listOf(listOf(10)))
        // From a context that may start foreground services, kick starts UploadService directly
        // and schedules no job.
        UploadService.kick(ctx)
        assertEquals(UploadService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component?.className)
        assertEquals(emptyList<Any>(), jobs.allPendingJobs)
        // When startForegroundService throws ForegroundServiceStartNotAllowedException, kick falls
        // back to scheduling job 8801 alone.
        UploadService.kick(object : ContextWrapper(ctx) {
            override fun startForegroundService(i: Intent?): ComponentName? =
                throw ForegroundServiceStartNotAllowedException("in background")
        })
        assertEquals(listOf(8801), jobs.allPendingJobs.map { it.id })
    }

    @Test fun markerWithBadFieldIsRefusedAndNotWritten() {
        val dir = Recordings.newSession(ctx, Date()).dir
        // Each pair replaces one field of an otherwise valid marker for ref bench.
        for ((k, v) in listOf(
            "api_base" to "http://127.0.0.1:1", "token_ref" to "Bench", "device_id" to "b1",
            "camera_id" to "YC12345", "session" to "stereo_other",
        )) {
            // Every replaced field must make writeMarker throw IllegalArgumentException, and no
            // marker file may be left on disk.
            assertThrows(k, IllegalArgumentException::class.java) {
                WorkerTransport.writeMarker(dir, JSONObject(marker("bench")).put(k, v).toString())
            }
            assertFalse(k, File(dir, WorkerTransport.MARKER).exists())
        }
    }

    @Test fun bigFileGoesInPartsAndResumesWithProgress() {
        val host = (ctx as ReactApplication).reactHost
        val events = mutableListOf<Map<String, Any?>?>()
        host.addListener("OpenRobotRecorder", "onUploadProgress") { events += it }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // One chunk holds two files of 8 MiB and 8 MiB + 1 bytes; the test expects the upload to
        // report 3 parts.
        val dir = session(listOf(listOf(MIB8, MIB8 + 1)))
        val chunk = File(dir, "chunk_000000")
        val files = chunk.listFiles { f -> !f.name.startsWith(".") }!!.sortedBy { it.name }
        val marker = WorkerTransport.markerOf(dir)!!
        fun sent(path: String) = api.requests.filter { it.path == "/v1/uploads/$path" }
        // online is asked before requests. The first run's predicate turns false as soon as one
        // part request has reached the server.
        fun upload(online: () -> Boolean) = WorkerTransport.uploadChunk(ctx, chunk, marker, files, {}, online)
        // Idles the main looper so posted events arrive, then returns session, part and parts from
        // the latest progress event.
        fun progress(): List<Any?> {
            shadowOf(Looper.getMainLooper()).idle()
            val e = events.last()!!
            return listOf(e["session"], (e["part"] as Number).toInt(), (e["parts"] as Number).toInt())
        }
        // The first run goes offline after its first part and throws OfflinePause; the last event
        // still reads part 0 of 3.
        assertThrows(R2Uploader.OfflinePause::class.java) { upload { sent("part").isEmpty() } }
        assertEquals(listOf(dir.name, 0, 3), progress())
        upload { true }
        assertEquals(listOf(dir.name, 1, 3), progress())
        assertEquals(3, WorkerTransport.live!!.part)
        // Across both runs there is one small and one create request, and part requests 1 and 2
        // each once, so the resumed run did not resend part 1.
        assertEquals(listOf(1, 1), listOf(sent("small").size, sent("create").size))
        assertEquals(listOf("1", "2"), sent("part").map { it.query["part"] })
        contents(dir).forEach { (k, b) -> assertArrayEquals(k, b, api.stored(k)) }
        // Destroys the host so its module stops following the recorder state in later tests.
        host.destroy()
    }

    @Test fun refusedAccessCodeFailsUntilRetryAll() {
        // stale is stored with a code the server refuses; none has its ref other and no code
        // stored at all.
        val stale = session(listOf(listOf(100)), "bench", "stale")
        val none = session(listOf(listOf(100)), "other", null)
        // The drain reports false when sessions fail; both sessions must be marked failed with the
        // refusal reason.
        assertFalse(R2Uploader.drainBlocking(ctx, 1, "test") { true })
        val refused = listOf("failed", "the access code was refused")
        for (d in listOf(stale, none)) assertEquals(refused, rows().single { it["session"] == d.name }.let { listOf(it["state"], it["reason"]) })
        // Every request was answered 401, and no request names the session that has no stored
        // code.
        assertTrue(api.requests.all { it.status == 401 && none.name !in it.query["key"].orEmpty() })
        tokens().edit().putString("bench", CODE).putString("other", CODE).commit()
        // After both refs hold CODE, retryAll requeues both failed sessions and answers 2; they
        // are then sent in the background.
        assertEquals(2, WorkerTransport.retryAll(ctx))
        waitFor { rows().count { it["state"] == "sent" } == 2 }
        assertEquals(2, api.jobs.size)
    }

    /**
     * Writes file j of chunk i with n bytes from Random(n), so a given size always yields the same
     * bytes; a null code leaves the ref without a stored token.
     */
    private fun session(chunks: List<List<Int>>, ref: String = "bench", code: String? = CODE): File {
        val dir = Recordings.newSession(ctx, Date()).dir
        chunks.forEachIndexed { i, sizes ->
            val c = Recordings.chunkDir(dir, i)
            sizes.forEachIndexed { j, n -> File(c, "f$j.bin").writeBytes(Random(n).nextBytes(n)) }
        }
        WorkerTransport.writeMarker(dir, marker(ref))
        if (code != null) tokens().edit().putString(ref, code).commit()
        return dir
    }

    /**
     * token_ref names the worker_tokens key under which the access code is stored, not the code
     * itself.
     */
    private fun marker(ref: String) = JSONObject().put("api_base", api.baseUrl + "/").put("token_ref", ref)
        .put("device_id", DEVICE).put("camera_id", CAMERA).toString()

    private fun tokens() = ctx.getSharedPreferences("worker_tokens", Context.MODE_PRIVATE)

    /**
     * Maps each expected object key, calibration/uploads/DEVICE/session/chunk/file, to the file's
     * bytes, skipping names that start with a dot.
     */
    private fun contents(dir: File): Map<String, ByteArray> =
        dir.listFiles { f -> f.name.startsWith("chunk_") }!!.flatMap { c ->
            c.listFiles { f -> !f.name.startsWith(".") }!!
                .map { "calibration/uploads/$DEVICE/${dir.name}/${c.name}/${it.name}" to it.readBytes() }
        }.toMap()

    @Suppress("UNCHECKED_CAST")
    private fun rows() = WorkerTransport.queueSnapshot(ctx)["sessions"] as List<Map<String, Any?>>

    /**
     * Polls every 20 ms and fails with "timed out" after 20 seconds.
     */
    private fun waitFor(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
    }

    /** Upload threads outlive a test and hold its application: let drains end, then end the dispatcher. */
    private fun endUploadThreads() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("r2-upload-") }
        .sortedBy { it.name == "r2-upload-dispatch" }.forEach { t ->
            if (t.name != "r2-upload-dispatch") t.join(20_000)
            // sortedBy places the dispatcher last, since false orders before true. Drain threads
            // are joined for up to 20 s first. Anything still alive then gets up to 50 rounds of
            // interrupt and a 100 ms join.
            repeat(50) { if (t.isAlive) { t.interrupt(); t.join(100) } }
        }

    private companion object {
        const val CODE = "code-1"
        const val DEVICE = "bench-01"
        const val CAMERA = "YC123456789012"
        /**
         * 8 shl 20 is 8 MiB, 8,388,608 bytes.
         */
        const val MIB8 = 8 shl 20
    }
}
