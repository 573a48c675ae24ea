/*
 * Exercises the device-facing singletons (RecorderState, SessionMeta, Resources,
 * SessionPowerTracker, Geo, Voice, CrashLog and the capture stores) against Robolectric's shadows
 * for location, battery, power, storage, speech and tones. Helpers post a sticky
 * ACTION_BATTERY_CHANGED broadcast with scale 200, build location fixes, and reach private fields
 * by reflection. These objects keep state across tests, so resetSingletons runs both before and
 * after each test. It restores the snapshot, timestamps and preview cap, shuts speech down, stops
 * location updates, and clears the cached fix and the telemetry tags. The tests then set shadow
 * values and compare the derived percentages, watts, hours or megabytes against numbers worked out
 * by hand.
 */
package com.garvano.stereo

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.BatteryManager
import android.os.BatteryManager.BATTERY_STATUS_CHARGING
import android.os.BatteryManager.BATTERY_STATUS_DISCHARGING
import android.os.Environment
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.speech.tts.TextToSpeech
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class DeviceStateTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are getters, not stored values, so each use fetches the shadow of the current system
     * service.
     */
    private val lm get() = shadowOf(app.getSystemService(LocationManager::class.java))
    private val bm get() = shadowOf(app.getSystemService(BatteryManager::class.java))

    /**
     * The scale is fixed at 200, so level 150 reads as 75 % and level 100 as 50 %.
     */
    private fun battery(level: Int, status: Int, voltageMv: Int = 4000) = app.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
            .putExtra(BatteryManager.EXTRA_SCALE, 200).putExtra(BatteryManager.EXTRA_STATUS, status)
            .putExtra(BatteryManager.EXTRA_VOLTAGE, voltageMv))

    /**
     * Only the latitude and time vary, so a test can tell from the latitude which fix was picked.
     */
    private fun fix(provider: String, time: Long, lat: Double) =
        Location(provider).apply { latitude = lat; longitude = 72.5; accuracy = 8f; this.time = time }

    /**
     * Makes a private field readable and writable through reflection. setField uses it to reset
     * the internals of the singletons.
     */
    private fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }
    private fun setField(owner: Any, name: String, value: Any?) = field(owner, name).set(owner, value)

    @Before @After
    fun resetSingletons() {
        RecorderState.set(RecorderState.Snapshot())
        RecorderState.imuLastSeenMs = 0L
        RecorderState.videoLastSeenMs = 0L
        RecorderState.previewFpsCap = RecorderState.DEFAULT_PREVIEW_FPS
        Voice.shutdown()
        Geo.stopUpdates(app)
        // Drops Geo's cached fix so that current() cannot answer with a fix from an earlier test.
        setField(Geo, "cached", null)
        (field(Telemetry, "tags").get(Telemetry) as MutableMap<*, *>).clear()
    }

    @Test
    fun stampAndSessionStartCarryIdentityStorageLocationAndPower() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev-1")
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        // The fix is 5 s old, so its reported age must fall in 5000..60000 ms, which leaves room
        // for a slow test run.
        lm.simulateLocation(fix(NETWORK_PROVIDER, System.currentTimeMillis() - 5000, 23.0))
        ShadowEnvironment.setExternalStorageState(app.getExternalFilesDir(null), Environment.MEDIA_MOUNTED)
        val session = Recordings.newSession(app, Date())
        val meta = JSONObject()
        // The task is passed with surrounding spaces, and the stamped value is expected trimmed.
        // The null camera serial is stamped as an empty string.
        SessionMeta.stamp(meta, app, "s1", null, "fw9", imuMissing = true, interrupted = false,
            task = "  pick box ", sessionDir = session.dir)
        assertEquals(listOf("s1", "pick box", "dev-1", "", "fw9", true, "phone", "sd_not_mounted", JSONObject.NULL, "coarse"),
            listOf("session_id", "task", "device_id", "camera_serial", "camera_fw", "imu_missing", "storage_target",
                "storage_fallback_reason", "storage_volume_uuid", "location_permission").map { meta.get(it) })
        val loc = meta.getJSONObject("location")
        assertEquals(listOf(23.0, 8.0, "network", true), listOf(loc.getDouble("lat"), loc.getDouble("accuracy_m"),
            loc.get("provider"), loc.getLong("fix_age_ms") in 5000L..60_000L))

        // 5368709120 bytes is 5120 MiB, which appears in the log as storage_free_mb_start=5120.
        // The power_scope tag given as x is logged with a fixed value instead.
        SessionMeta.beginSentrySession(app, "s1", Resources.powerSnapshot(app), mapOf("power_scope" to "x", "rig" to 2),
            session.storage, 5_368_709_120L)
        // The last session.started line is taken, because earlier tests may have logged others.
        val line = ShadowLog.getLogsForTag("Telemetry").map { it.msg }.last { it.startsWith("session.started") }
        listOf("location_available=true", "storage_fallback_reason=sd_not_mounted", "storage_free_mb_start=5120", "rig=2",
            "power_scope=whole_device_battery_flow_not_camera_only", "[session_id=s1,", "storage_target=phone,location=23.0,72.5±8.0m]",
        ).forEach { assertTrue("$it in $line", it in line) }

        shadowOf(app).denyPermissions(ACCESS_COARSE_LOCATION)
        // With coarse permission now denied, stamping again sets location to JSON null and the
        // permission level to none.
        SessionMeta.stamp(meta, app, "s1", "cam", null, imuMissing = false, interrupted = true)
        assertEquals(listOf(JSONObject.NULL, "none"), listOf(meta.get("location"), meta.get("location_permission")))
    }

    /**
     * Builds a snapshot whose battery flow is the negated draw. The energy counter is in nWh and
     * the charge counter in µAh.
     */
    private fun snap(drawW: Double?, energyNwh: Long?, chargeUah: Long? = null, remainingWh: Double? = null, fullWh: Double? = null) =
        Resources.PowerSnapshot(50, false, 4000, null, null, chargeUah, energyNwh, null, drawW?.let { -it }, drawW, remainingWh, fullWh)

    @Test
    fun powerTrackerIntegratesDrawOverUnbrokenSpansAndSummarises() {
        // One second in nanoseconds, the unit that sample and finish take.
        val s = 1_000_000_000L
        val tracker = SessionPowerTracker()
        tracker.start(snap(2.0, 20_000_000_000, 5_000_000), 0)
        tracker.sample(snap(4.0, null), s)     // 3 W for 1 s
        tracker.sample(snap(null, null), 2 * s) // no reading breaks the span
        tracker.sample(snap(6.0, null), 5 * s)
        tracker.sample(snap(2.0, null), 4 * s)  // clock went back: no interval, new base
        val sum = tracker.finish(snap(2.0, 19_000_000_000, 4_000_000, remainingWh = 7.0, fullWh = 14.0), 6 * s) // 2 W for 2 s
        tracker.sample(snap(50.0, null), 7 * s)  // after finish: ignored
        assertEquals(sum, tracker.finish(snap(50.0, null), 8 * s))
        // There are 6 calls from start through finish, and 5 of them carry a reading. The longest
        // integrated span is the final 2 s. The energy counter fell from 20e9 to 19e9 nWh, which
        // is 1 Wh used. The charge counter fell from 5e6 to 4e6 µAh, which is 1000 mAh used.
        assertEquals(listOf(6L, 5L, 5L, 6.0, 2000L, 1.0, 1000.0), with(sum) {
            listOf(sampleCount, powerSampleCount, drawSampleCount, peakDeviceDrawW, maxIntegratedGapMs,
                batteryEnergyCounterUsedWh, batteryChargeCounterUsedMah) })
        // This is the plain mean of the five flow readings: (-2 - 4 - 6 - 2 - 2) / 5 = -3.2. It is
        // not weighted by time.
        assertEquals(-3.2, sum.averageBatteryFlowW!!, 1e-9)
        // Trapezoids over the unbroken spans give 3 J for the first 1 s and 4 J for the last 2 s.
        // That is 7 J, or 7/3600 Wh.
        assertEquals(7.0 / 3600, sum.integratedDeviceEnergyWh!!, 1e-12)
        assertEquals(7.0 / 3, sum.averageDeviceDrawW!!, 1e-9) // 7 J·h/3600 over 3 s
        // 7 Wh remaining at 7/3 W gives 3 h, and 14 Wh full gives 6 h.
        assertEquals(3.0, sum.remainingRuntimeHours!!, 1e-9)
        assertEquals(6.0, sum.fullChargeRuntimeHours!!, 1e-9)

        // A near-zero draw gives no runtime, and a counter that rose (charging) gives no usage.
        val idle = SessionPowerTracker().apply { start(snap(0.01, 1_000), 0) }.finish(snap(0.01, 2_000, remainingWh = 7.0), s)
        assertEquals(listOf(null, null), listOf(idle.remainingRuntimeHours, idle.batteryEnergyCounterUsedWh))
    }

    @Test
    fun resourcesReadBatteryPowerFreeSpaceAndThermalFromTheDevice() {
        battery(150, BATTERY_STATUS_DISCHARGING) // 75 %
        bm.setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -500_000)
        bm.setLongProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER, 15_000_000_000)
        assertEquals(75 to false, Resources.batteryPct(app) to Resources.isCharging(app))
        // -500000 µA at 4000 mV is a 2.0 W outflow and a 2.0 W draw. 15e9 nWh is 15 Wh remaining,
        // and at 75 % that projects 20 Wh when full.
        assertEquals(Resources.PowerSnapshot(75, false, 4000, -500_000, null, null, 15_000_000_000, "current_now",
            -2.0, 2.0, 15.0, 20.0), Resources.powerSnapshot(app))
        shadowOf(app.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
        // A severe thermal status maps to THERMAL_WARN.
        assertEquals(Resources.THERMAL_WARN, Resources.thermalStatus(app))
        // Free space: of the recording folder while one is set, else of the preferred storage.
        val ext = app.getExternalFilesDir(null)!!
        ShadowEnvironment.setExternalStorageState(ext, Environment.MEDIA_MOUNTED)
        // With 4096-byte blocks, 768000 available blocks are 3000 MiB. The 512 blocks registered
        // for the session folder are 2 MiB.
        ShadowStatFs.registerStats(ext, 1_000_000, 768_000, 768_000)
        assertEquals(3000L, Resources.freeMb(app))
        val session = File(ext, "recordings/s").apply { mkdirs() }
        ShadowStatFs.registerStats(session, 1000, 512, 512)
        // Once a session folder is set, freeMb measures that folder rather than the preferred
        // storage.
        RecorderState.update { copy(sessionDirPath = session.path) }
        assertEquals(2L, Resources.freeMb(app))
    }

    @Test
    fun batteryReadingsFallBackAndImplausibleOnesAreDropped() {
        // With no broadcast and no properties, the level defaults to 100 % and not charging.
        assertEquals(100 to false, Resources.batteryPct(app) to Resources.isCharging(app)) // nothing known
        // Without a battery broadcast, the capacity property supplies the percentage.
        bm.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42)
        assertEquals(42, Resources.batteryPct(app))
        // 25000 mV is rejected, so the voltage is null. The 30 A current_now is rejected too, so
        // the source falls back to current_average. With no voltage, no watts or Wh can be
        // derived.
        battery(100, BATTERY_STATUS_CHARGING, voltageMv = 25_000)
        bm.setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, 30_000_000)
        bm.setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE, 1_000_000)
        bm.setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 2_000_000)
        val bogus = Resources.powerSnapshot(app)
        assertEquals(listOf(50, true, null, null, "current_average", null, null), with(bogus) {
            listOf(batteryPct, charging, voltageMv, currentNowUa, powerCurrentSource, batteryPowerFlowW, remainingEnergyWh) })
        // With the default 4000 mV, current_average 1 A gives 4.0 W of flow. 2e6 µAh is 2 Ah,
        // which at 4 V is 8 Wh, and at 50 % that projects 16 Wh full.
        battery(100, BATTERY_STATUS_CHARGING)
        val charging = Resources.powerSnapshot(app)
        // While charging the flow is the charger's, so no device draw is given.
        assertEquals(listOf(4.0, null, 8.0, 16.0), with(charging) {
            listOf(batteryPowerFlowW, devicePowerDrawW, remainingEnergyWh, estimatedFullEnergyWh) })
    }

    @Test
    fun geoReportsPermissionLevelNewestFixAndKeepsUpdates() {
        lm.simulateLocation(fix(GPS_PROVIDER, 1000, 1.0))
        lm.simulateLocation(fix(NETWORK_PROVIDER, 2000, 2.0))
        // Without any location permission, the level is none and no fix is returned, even though
        // the providers have fixes.
        assertEquals("none", Geo.permissionLevel(app))
        assertNull(Geo.current(app))
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        assertEquals("coarse", Geo.permissionLevel(app))
        // The network fix, with time 2000, wins over the older GPS fix, with time 1000.
        assertEquals(2.0, Geo.current(app)!!.latitude, 0.0)
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        assertEquals("fine", Geo.permissionLevel(app))

        Geo.startUpdates(app)
        // Starting twice still leaves exactly one listener per provider.
        Geo.startUpdates(app)
        assertEquals(listOf(1, 1), listOf(GPS_PROVIDER, NETWORK_PROVIDER).map { lm.getLocationUpdateListeners(it).size })
        lm.simulateLocation(fix(GPS_PROVIDER, 3000, 3.0))
        // The update is delivered on the main looper, so the looper must run before Geo sees it.
        shadowOf(Looper.getMainLooper()).idle()
        // With the last-known fixes cleared, only the kept update can answer current().
        lm.setLastKnownLocation(GPS_PROVIDER, null)
        lm.setLastKnownLocation(NETWORK_PROVIDER, null)
        assertEquals(3.0, Geo.current(app)!!.latitude, 0.0) // the update was kept
        Geo.stopUpdates(app)
        assertTrue(lm.locationUpdateListeners.isEmpty())
    }

    @Test
    fun voiceBeepsAtOnceAndSpeaksOnlyOnceTtsIsReady() {
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        // Only US English is available. This checks that the German default falls back to US.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        try {
            Voice.init(app)
            val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            // Before the TTS engine reports success, speak plays a tone but says nothing.
            Voice.speak(OperatorAlert.BATTERY_LOW.spoken)
            assertNull(tts.lastSpokenText)
            tts.onInitListener.onInit(TextToSpeech.SUCCESS)
            Voice.speak(OperatorAlert.BATTERY_LOW.spoken)
            assertEquals("Battery is low", tts.lastSpokenText)
            assertEquals(TextToSpeech.QUEUE_FLUSH, tts.queueMode)
            assertEquals(Locale.US, tts.currentLanguage) // German is not available
            // One tone is played per speak call, whether or not TTS was ready.
            assertEquals(2, ShadowToneGenerator.getPlayedTones().size)
            Voice.shutdown()
            assertTrue(tts.isShutdown)
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun crashLogInstallsOnFirstUseWritesLinesAndPassesUncaughtExceptionsOn() {
        // The previous handler is kept so the finally block can restore it. The test installs a
        // recording handler that CrashLog must chain to.
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val passedOn = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn += e }
        // Clearing logFile makes the next CrashLog call act as its first use, which installs its
        // handler.
        setField(CrashLog, "logFile", null)
        try {
            CrashLog.line(app, "storage", "selected phone")
            CrashLog.writeException("upload", IOException("offline"))
            val boom = IllegalStateException("boom")
            // Invoking the installed handler directly must both log the exception and pass it to
            // the handler that was there before.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread("rec"), boom)
            assertEquals(listOf<Throwable>(boom), passedOn)
            val log = File(app.getExternalFilesDir(null), "logs/crash.log").readText()
            // The log holds a launch banner, then one line per call, tagged with its source or
            // thread.
            listOf("===== launch OpenRobot Camera v0.3.9 =====\n", "[storage] selected phone\n",
                "[upload] java.io.IOException: offline\n", "[UNCAUGHT thread=rec] java.lang.IllegalStateException: boom\n",
            ).forEach { assertTrue(log, it in log) }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
            setField(CrashLog, "logFile", null)
        }
    }

    @Test
    fun captureModeIsStoredAndUnknownNamesFallBack() {
        val prefs = app.getSharedPreferences("capture_mode", 0)
        CaptureModeStore.save(app, CaptureMode.STANDARD)
        assertEquals("STANDARD", prefs.getString("mode", null))
        // A stored name that matches no mode loads as STANDARD.
        prefs.edit().putString("mode", "NIGHT").commit()
        assertEquals(CaptureMode.STANDARD, CaptureModeStore.load(app))
        // indoor maps to INDOOR, while sunny and null both map to OUTDOOR.
        assertEquals(listOf(CaptureProfile.INDOOR, CaptureProfile.OUTDOOR, CaptureProfile.OUTDOOR),
            listOf("indoor", "sunny", null).map { CaptureProfile.fromId(it) })
    }

    @Test
    fun recorderStateUpdatesSetsAgesAndPreviewInterval() {
        // Each update applies its block to the current snapshot, so the two +5 steps add up to 10.
        RecorderState.update { copy(phase = RecorderState.Phase.DEVICE_READY, framesWritten = framesWritten + 5) }
        RecorderState.update { copy(framesWritten = framesWritten + 5) }
        assertEquals(10L, RecorderState.state.value.framesWritten)
        assertTrue(RecorderState.snapshot().readyToRecord)
        // set replaces the whole snapshot, so fields from earlier updates are gone.
        RecorderState.set(RecorderState.Snapshot(batteryPct = 40))
        assertEquals(RecorderState.Snapshot(batteryPct = 40), RecorderState.snapshot())

        // Advancing the clock makes elapsedRealtime large enough that now - 250 stays positive.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        val now = SystemClock.elapsedRealtime()
        // A last-seen time of 0 means never seen, which reads as -1.
        assertEquals(-1L, RecorderState.imuAgeMs())
        RecorderState.imuLastSeenMs = now - 250
        RecorderState.videoLastSeenMs = now + 1000
        // A last-seen time in the future gives an age of 0, not a negative one.
        assertEquals(250L to 0L, RecorderState.imuAgeMs() to RecorderState.videoAgeMs())
        // A cap of 0 gives a 1 s interval, and 5 gives 200 ms. A cap of 120 gives 16666666 ns, the
        // 60 fps interval.
        assertEquals(listOf(1_000_000_000L, 200_000_000L, 16_666_666L),
            listOf(0, 5, 120).map { RecorderState.previewFpsCap = it; RecorderState.previewIntervalNs() })
    }
}
