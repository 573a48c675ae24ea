/*
 * Chooses storage for stereo recording sessions and then finds, lists, sizes and annotates those
 * sessions. volumeCandidates turns each external files directory, plus the app-internal files
 * directory, into a RootCandidate. orderedCandidates ranks them, and preferredStorage and
 * newSession walk that order, recording a fallback reason whenever an SD card is passed over.
 * newSession writes a .storage.json marker into each new session folder, and storageInfo reads it
 * back before deriving anything from the volumes mounted now. Session folders are named stereo_
 * plus a UTC timestamp, which list parses back, and chunkDir creates chunk_ subfolders inside
 * them.
 */
package com.garvano.stereo

import android.content.Context
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Apart from the shared formatter it holds no state, so every call reads volumes and folders again
 * and reflects the current mount state.
 */
object Recordings {

    private const val ROOT_NAME = "recordings"

    private const val STORAGE_MARKER = ".storage.json"

    private const val OPERATOR_METADATA_FILE = "operator.json"

    /**
     * The limit is counted in UTF-8 bytes, not characters, and is checked before the JSON is
     * parsed.
     */
    private const val MAX_OPERATOR_METADATA_BYTES = 65536

    private const val MB = 1024L * 1024L

    /**
     * isActive checks only whether this file exists, so the timestamp that markActive writes into
     * it is never read here.
     */
    const val ACTIVE_MARKER = ".recording"

    private val utc: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    data class StorageChoice(val root: File, val info: StorageInfo)

    enum class StorageTarget(val wireName: String) {
        SD_CARD("sd_card"),
        PHONE("phone")
    }

    data class StorageInfo(
        val target: StorageTarget,
        val removable: Boolean,
        val volumeUuid: String?,
        val fallbackReason: String?
    ) {
        /**
         * newSession gives every phone session a non-null reason, so the marker of any phone
         * session it creates reports fallback as true. Info that storageInfo derives from the
         * volumes has a null reason, so it is never a fallback.
         */
        val fallback: Boolean get() = target == StorageTarget.PHONE && fallbackReason != null
    }

    data class Session(
        val dir: File, val name: String, val startedAt: Date,
        val chunkCount: Int, val sizeBytes: Long, val storage: StorageInfo
    )

    data class NewSession(val dir: File, val storage: StorageInfo)

    /**
     * Failures are swallowed, so a missing marker never stops a recording.
     */
    fun markActive(session: File) {
        runCatching { File(session, ACTIVE_MARKER).writeText(System.currentTimeMillis().toString()) }
    }

    fun clearActive(session: File) {
        runCatching { File(session, ACTIVE_MARKER).delete() }
    }

    fun isActive(session: File): Boolean = File(session, ACTIVE_MARKER).exists()

    /**
     * The result of mkdirs is ignored, so the returned folder may not exist.
     */
    fun root(ctx: Context): File = preferredStorage(ctx).root.also { it.mkdirs() }

    /**
     * The sort is stable and false sorts before true, so SD roots come first. Read-only mounts are
     * kept because callers only read. Roots that are not directories yet are skipped and not
     * created.
     */
    fun roots(ctx: Context): List<File> {
        val roots = mutableListOf<File>()
        val seen = HashSet<String>()
        volumeCandidates(ctx)
            .sortedBy { it.target != StorageTarget.SD_CARD }
            .forEach { c ->
                if (!c.mountedReadable) return@forEach
                val root = c.root
                if (root.isDirectory && seen.add(canonicalPath(root))) roots += root
            }
        return roots
    }

    /**
     * listFiles returns null for an unreadable root, which is treated as empty. distinctBy drops a
     * folder that is reachable through two roots.
     */
    fun sessionDirs(ctx: Context): List<File> = roots(ctx)
        .flatMap { root ->
            root.listFiles { f -> f.isDirectory && f.name.startsWith("stereo_") }?.toList()
                ?: emptyList()
        }
        .distinctBy { canonicalPath(it) }

    /** Writes the operator metadata, with the current location if one is
     *  available, into an existing session folder and each of its chunk folders. */
    @Synchronized
    fun writeOperatorMetadata(
        ctx: Context,
        sessionPath: String,
        rawJson: String
    ): MetadataWriteResult {
        require(
            rawJson.toByteArray(Charsets.UTF_8).size <= MAX_OPERATOR_METADATA_BYTES
        ) { "Person and worksite details are too large" }
        // The target must match, by canonical path, a session folder that sessionDirs finds under
        // a recording root, so any other path fails with IllegalStateException.
        val canonicalTarget = canonicalPath(File(sessionPath))
        val session = sessionDirs(ctx).firstOrNull { canonicalPath(it) == canonicalTarget }
            ?: throw IllegalStateException("Recording folder is not available")
        require(session.isDirectory && session.name.startsWith("stereo_")) {
            "Recording folder is not available"
        }
        // A malformed document or a missing worksite throws here, before any file has been
        // written.
        val document = JSONObject(rawJson)
        // When the location lookup fails, the failure is logged and the document is written
        // without a location.
        val location = runCatching { Geo.current(ctx) }
            .onFailure { CrashLog.writeException(ctx, "operator.location", it) }
            .getOrNull()
        val worksite = document.optJSONObject("worksite")
            ?: throw IllegalStateException("Worksite details are missing")
        // A missing location is stored as explicit nulls.
        if (location != null) {
            worksite.put("latitude", location.latitude)
            worksite.put("longitude", location.longitude)
        } else {
            worksite.put("latitude", JSONObject.NULL)
            worksite.put("longitude", JSONObject.NULL)
        }
        val text = document.toString(2)
        // The session copy is written first. If a chunk write then throws, the session file and
        // the earlier chunks have already been replaced.
        writeMetadataAtomically(session, text)
        // Only chunk_ followed by exactly six ASCII digits matches. chunkDir produces that for
        // indexes 0 to 999999 in any locale.
        val chunks = session.listFiles { file ->
            file.isDirectory && file.name.matches(Regex("^chunk_\\d{6}$"))
        }?.sortedBy { it.name }.orEmpty()
        // Each chunk folder gets its own copy of the metadata.
        chunks.forEach { writeMetadataAtomically(it, text) }
        // chunkNames follows the sorted folder order, for example chunk_000000 before
        // chunk_000001.
        return MetadataWriteResult(
            session.name,
            chunks.map(File::getName),
            location != null
        )
    }

    data class MetadataWriteResult(
        val sessionId: String,
        val chunkNames: List<String>,
        val locationAttached: Boolean
    )

    /**
     * Writes to a pending file in the same directory, syncs it to disk, removes the old file and
     * renames the pending file into place. Because both files are in one directory, the rename
     * stays on one filesystem.
     */
    private fun writeMetadataAtomically(directory: File, contents: String) {
        require(directory.isDirectory && directory.canWrite()) {
            "Recording folder is not writable"
        }
        val target = File(directory, OPERATOR_METADATA_FILE)
        val pending = File(directory, ".$OPERATOR_METADATA_FILE.pending")
        try {
            FileOutputStream(pending).use { out ->
                out.write(contents.toByteArray(Charsets.UTF_8))
                out.fd.sync()
            }
            // The old document is only removed once the replacement has been synced.
            if (target.exists() && !target.delete()) {
                // The finally block removes the pending file, so after this throw the old document
                // stays in place.
                throw IllegalStateException("Existing person and worksite details could not be replaced")
            }
            if (!pending.renameTo(target)) {
                // Fall back to writing the document directly.
                target.writeText(contents)
                pending.delete()
            }
        } finally {
            // After a successful rename the pending file no longer exists, so this only cleans up
            // after a failure.
            if (pending.exists()) pending.delete()
        }
    }

    /**
     * Unlike newSession, it makes no probe write and creates no session; it checks only canWrite.
     * Example with a 100 MB minimum: an SD card with 10 MB free gives the reason
     * sd_insufficient_space, a phone volume with enough space comes first in the order, and that
     * volume is returned carrying this reason.
     */
    fun preferredStorage(
        ctx: Context,
        minimumFreeBytes: Long = 0L,
    ): StorageChoice {
        val all = volumeCandidates(ctx)
        val candidates = orderedCandidates(all, minimumFreeBytes, forcePhone = false)
        // The reason is computed up front so that a phone choice can explain why SD was skipped,
        // even if no SD candidate was ever tried.
        var fallbackReason = initialSdFallbackReason(all, minimumFreeBytes)
        candidates.forEach { c ->
            if (!c.mountedWritable) return@forEach
            val root = c.root
            if (!root.isDirectory && !root.mkdirs()) {
                if (c.target == StorageTarget.SD_CARD)
                    fallbackReason = "sd_unwritable"
                return@forEach
            }
            // An existing directory may still be unwritable.
            if (!root.canWrite()) {
                if (c.target == StorageTarget.SD_CARD)
                    fallbackReason = "sd_unwritable"
                return@forEach
            }
            // An SD choice carries no reason, and a phone choice inherits the reason recorded so
            // far.
            val reason = if (c.target == StorageTarget.PHONE)
                fallbackReason
            else null
            return StorageChoice(root, info(c, reason))
        }
        // Last resort: app-internal storage.
        val fallback = File(ctx.filesDir, ROOT_NAME).also { it.mkdirs() }
        return StorageChoice(
            fallback,
            StorageInfo(
                StorageTarget.PHONE,
                false,
                null,
                fallbackReason ?: "external_storage_unavailable"
            )
        )
    }

    /**
     * Returns the first candidate on which a synced probe write, the session folder and its marker
     * all succeed. forcePhone leaves SD out of the order. When every candidate fails, it throws an
     * IOException listing each failure as target:cause.
     */
    fun newSession(
        ctx: Context,
        at: Date,
        minimumFreeBytes: Long = 0L,
        forcePhone: Boolean = false,
        forcedFallbackReason: String? = null,
    ): NewSession {
        val candidates = volumeCandidates(ctx)
        // forcedFallbackReason takes precedence, then forcePhone, then the current SD state.
        var fallbackReason = forcedFallbackReason
            ?: if (forcePhone) "sd_write_failed"
            else initialSdFallbackReason(candidates, minimumFreeBytes)
        val failures = mutableListOf<String>()
        val orderedRoots = orderedCandidates(candidates, minimumFreeBytes, forcePhone)
        // The name is chosen once, before the loop, so it is the same on whichever volume wins.
        // Uniqueness is checked across all readable roots.
        val sessionName = uniqueSessionName(ctx, "stereo_" + formatUtc(at))
        orderedRoots.forEach { c ->
            if (!c.mountedWritable) {
                if (c.target == StorageTarget.SD_CARD) fallbackReason = stateFallbackReason(c.state)
                return@forEach
            }
            // An SD card with low space is still tried, from the low-space tail of the order. This
            // reason only matters if a phone volume ends up being used.
            if (c.availableBytes < minimumFreeBytes && c.target == StorageTarget.SD_CARD) {
                fallbackReason = "sd_insufficient_space"
            }
            val root = c.root
            val probeError = writeProbe(root)
            if (probeError != null) {
                failures += "${c.target.wireName}:${probeError.javaClass.simpleName}"
                if (c.target == StorageTarget.SD_CARD) fallbackReason = "sd_unwritable"
                return@forEach
            }
            val dir = File(root, sessionName)
            // An existing folder with the same name is accepted as well as a newly created one.
            if (dir.mkdir() || dir.isDirectory) {
                val reason = if (c.target == StorageTarget.PHONE)
                    // Defaulting the reason here means every phone session records a fallback.
                    fallbackReason ?: "sd_not_mounted"
                else null
                val info = info(c, reason)
                // If the marker cannot be written, the folder is removed so no session is left
                // without a marker, and the next candidate is tried.
                val markerError = runCatching { writeStorageMarker(dir, info) }.exceptionOrNull()
                if (markerError != null) {
                    runCatching { dir.deleteRecursively() }
                    failures += "${c.target.wireName}:marker"
                    if (c.target == StorageTarget.SD_CARD) fallbackReason = "sd_unwritable"
                    return@forEach
                }
                // Integer division rounds down, so 1,572,864 free bytes are reported as 1 MB.
                Telemetry.info("storage.selected", storageFields(info) + mapOf(
                    "free_mb" to availableBytes(dir) / MB
                ))
                CrashLog.line(
                    "storage",
                    "selected ${info.target.wireName}; fallback=${info.fallbackReason ?: "none"}"
                )
                return NewSession(dir, info)
            }
            failures += "${c.target.wireName}:mkdir"
            if (c.target == StorageTarget.SD_CARD) fallbackReason = "sd_unwritable"
        }
        // Example message: No writable recording storage (sd_card:IOException, phone:marker).
        throw IOException("No writable recording storage (${failures.joinToString()})")
    }

    /**
     * "%06d" with Locale.ROOT gives ASCII digits, so index 7 becomes chunk_000007. An existing
     * folder is reused, and the IOException is thrown only when the folder cannot be created.
     */
    fun chunkDir(session: File, index: Int): File =
        File(session, "chunk_%06d".format(Locale.ROOT, index)).apply {
            if (!isDirectory && !mkdirs()) throw IOException("Cannot create recording chunk")
        }

    /**
     * The timestamp format sorts correctly as text, so sorting by name in descending order puts
     * the newest session first. stereo_T_01 sorts before stereo_T. chunkCount counts every folder
     * that starts with chunk_, which is looser than the six-digit pattern used for metadata.
     */
    fun list(ctx: Context): List<Session> = sessionDirs(ctx)
        .sortedByDescending { it.name }
        .map { dir ->
            val chunks = dir.listFiles { f -> f.isDirectory && f.name.startsWith("chunk_") }
            Session(
                dir = dir,
                name = dir.name,
                startedAt = parseName(dir.name) ?: Date(dir.lastModified()),
                chunkCount = chunks?.size ?: 0,
                sizeBytes = dirSize(dir),
                storage = storageInfo(ctx, dir)
            )
        }

    fun deleteSession(dir: File): Boolean = dir.deleteRecursively()

    /**
     * Every regular file in the tree is counted, including the markers and operator.json.
     */
    fun dirSize(dir: File): Long =
        dir.walkTopDown().filter { it.isFile }.map { it.length() }.sum()

    /**
     * A readable marker takes precedence. Otherwise the first volume whose root contains the
     * session is used, with a null reason. When no volume contains it, the result is a phone
     * target with all other fields null.
     */
    fun storageInfo(ctx: Context, session: File): StorageInfo {
        readStorageMarker(session)?.let { return it }
        val sessionPath = canonicalPath(session)
        val root = volumeCandidates(ctx).firstOrNull { contains(it.root, sessionPath) }
        return root?.let { info(it, null) }
            ?: StorageInfo(StorageTarget.PHONE, false, null, null)
    }

    fun storageFields(info: StorageInfo): Map<String, Any?> = linkedMapOf(
        "storage_target" to info.target.wireName,
        "storage_removable" to info.removable,
        "storage_volume_uuid" to info.volumeUuid,
        "storage_fallback" to info.fallback,
        "storage_fallback_reason" to info.fallbackReason
    )

    /** True when the session's storage target is still mounted writable
     *  and contains the session folder. */
    fun isSessionStorageWritable(ctx: Context, session: File): Boolean {
        // An existing phone session only needs canWrite. A missing phone session, or an SD
        // session, needs a mounted-writable volume of the same target whose root contains the
        // path.
        val info = storageInfo(ctx, session)
        if (info.target == StorageTarget.PHONE && session.exists()) return session.canWrite()
        val path = canonicalPath(session)
        return volumeCandidates(ctx).any { c ->
            c.target == info.target && c.mountedWritable && contains(c.root, path)
        }
    }

    /**
     * Any failure, including a missing path, counts as 0 bytes, so with a positive minimum the
     * volume is placed in the low-space group.
     */
    fun availableBytes(dir: File): Long = try {
        StatFs(dir.absolutePath).availableBytes
    } catch (e: Throwable) {
        0L
    }

    data class RootCandidate(
        val baseDir: File,
        val target: StorageTarget,
        val removable: Boolean,
        val volumeUuid: String?,
        val state: String,
        val availableBytes: Long
    ) {
        /**
         * Computed on each access as the recordings folder under baseDir, and not created here.
         */
        val root: File get() = File(baseDir, ROOT_NAME)
        val mountedWritable: Boolean get() = state == Environment.MEDIA_MOUNTED
        val mountedReadable: Boolean
            get() = state == Environment.MEDIA_MOUNTED ||
                state == Environment.MEDIA_MOUNTED_READ_ONLY
    }

    private fun volumeCandidates(ctx: Context): List<RootCandidate> {
        val storageManager = runCatching {
            ctx.getSystemService(StorageManager::class.java)
        }.getOrNull()
        val result = mutableListOf<RootCandidate>()
        val seen = HashSet<String>()
        runCatching { ctx.getExternalFilesDirs(null) }
            .getOrDefault(emptyArray())
            .forEachIndexed { index, dir ->
                if (dir == null || !seen.add(canonicalPath(dir))) return@forEachIndexed
                val volume = runCatching { storageManager?.getStorageVolume(dir) }.getOrNull()
                // getExternalFilesDirs lists primary storage first, so later entries count as SD
                // even when StorageManager gives no volume for them.
                val removable = volume?.isRemovable == true || index > 0
                // When the state cannot be read it becomes MEDIA_UNKNOWN, which is neither
                // writable nor readable, so the candidate is left out of every ordering.
                val state = runCatching { Environment.getExternalStorageState(dir) }
                    .getOrDefault(Environment.MEDIA_UNKNOWN)
                result += RootCandidate(
                    baseDir = dir,
                    target = if (removable) StorageTarget.SD_CARD else StorageTarget.PHONE,
                    removable = removable,
                    volumeUuid = volume?.uuid,
                    state = state,
                    availableBytes = availableBytes(dir)
                )
            }
        // App-internal storage is always added as a last-resort phone candidate.
        ctx.filesDir.also { internal ->
            if (seen.add(canonicalPath(internal))) {
                // Internal storage has no mount state, so it is given MEDIA_MOUNTED to pass the
                // mountedWritable checks. Being appended last, it stays behind the external phone
                // directories.
                result += RootCandidate(
                    baseDir = internal,
                    target = StorageTarget.PHONE,
                    removable = false,
                    volumeUuid = null,
                    state = Environment.MEDIA_MOUNTED,
                    availableBytes = availableBytes(internal)
                )
            }
        }
        return result
    }

    /**
     * Example with a 100 MB minimum: SD with 50 MB, phone with 500 MB and internal with 20 MB are
     * ordered phone, SD, internal. With a minimum of 0, every candidate has enough space, so all
     * SD candidates come before all phone candidates.
     */
    internal fun orderedCandidates(
        candidates: List<RootCandidate>,
        minimumFreeBytes: Long,
        forcePhone: Boolean,
    ): List<RootCandidate> {
        val mounted = candidates.filter { it.mountedWritable }
        val sd = if (forcePhone) emptyList()
            else mounted.filter { it.target == StorageTarget.SD_CARD }
        val phone = mounted.filter { it.target == StorageTarget.PHONE }
        return enoughSpace(minimumFreeBytes, sd) +
            enoughSpace(minimumFreeBytes, phone) +
            lowSpace(minimumFreeBytes, sd) +
            lowSpace(minimumFreeBytes, phone)
    }

    private fun enoughSpace(
        minimumFreeBytes: Long,
        candidates: List<RootCandidate>,
    ) = candidates.filter { it.availableBytes >= minimumFreeBytes }

    private fun lowSpace(
        minimumFreeBytes: Long,
        candidates: List<RootCandidate>,
    ) = candidates.filter { it.availableBytes < minimumFreeBytes }

    /**
     * No SD candidates gives sd_not_mounted. No writable SD gives a reason from the first SD's
     * state. Any SD with enough space gives null. Otherwise the reason is sd_insufficient_space.
     */
    private fun initialSdFallbackReason(
        candidates: List<RootCandidate>,
        minimumFreeBytes: Long,
    ): String? {
        val sd = candidates.filter { it.target == StorageTarget.SD_CARD }
        if (sd.isEmpty()) return "sd_not_mounted"
        val mounted = sd.any { it.mountedWritable }
        return when {
            !mounted -> stateFallbackReason(sd.firstOrNull()?.state)
            sd.any { it.availableBytes >= minimumFreeBytes } -> null
            else -> "sd_insufficient_space"
        }
    }

    /**
     * Removed, unknown and every other state fall through to sd_not_mounted.
     */
    private fun stateFallbackReason(state: String?): String = when (state) {
        Environment.MEDIA_UNMOUNTABLE -> "sd_unmountable"
        Environment.MEDIA_BAD_REMOVAL -> "sd_bad_removal"
        Environment.MEDIA_MOUNTED_READ_ONLY -> "sd_read_only"
        else -> "sd_not_mounted"
    }

    private fun info(candidate: RootCandidate, fallbackReason: String?) = StorageInfo(
        target = candidate.target,
        removable = candidate.removable,
        volumeUuid = candidate.volumeUuid,
        fallbackReason = fallbackReason
    )

    /**
     * The Throwable is returned rather than thrown so that newSession can record its class name
     * and try the next candidate. The root is created if it is missing.
     */
    private fun writeProbe(root: File): Throwable? {
        val probe = try {
            if (!root.isDirectory && !root.mkdirs()) throw IOException("mkdir failed")
            // Probe the root with a real, synced write.
            File.createTempFile(".openrobot-write-", ".tmp", root)
        } catch (t: Throwable) {
            return t
        }
        return try {
            probe.outputStream().use {
                // Writing and syncing bytes catches volumes that allow the file to be created but
                // reject the data.
                it.write(byteArrayOf('O'.code.toByte(), 'R'.code.toByte()))
                it.fd.sync()
            }
            null
        } catch (t: Throwable) {
            t
        } finally {
            // A probe that cannot be deleted is left for deletion when the process exits.
            if (!probe.delete()) probe.deleteOnExit()
        }
    }

    /**
     * readStorageMarker reads back only target, removable, volume_uuid and fallback_reason.
     * version, fallback and selected_at_ms are written but not read here.
     */
    private fun writeStorageMarker(session: File, info: StorageInfo) {
        val json = JSONObject()
        json.put("version", 1)
        json.put("target", info.target.wireName)
        json.put("removable", info.removable)
        json.put("volume_uuid", info.volumeUuid ?: JSONObject.NULL)
        json.put("fallback", info.fallback)
        json.put("fallback_reason", info.fallbackReason ?: JSONObject.NULL)
        json.put("selected_at_ms", System.currentTimeMillis())
        File(session, STORAGE_MARKER).writeText(json.toString())
    }

    /**
     * A missing, unreadable or malformed marker gives null through runCatching, and an unknown
     * target returns null from the function. The "null" text check covers fields written as
     * JSONObject.NULL, which optString can return as that text.
     */
    private fun readStorageMarker(session: File): StorageInfo? = runCatching {
        val json = JSONObject(File(session, STORAGE_MARKER).readText())
        val target = when (json.getString("target")) {
            StorageTarget.SD_CARD.wireName -> StorageTarget.SD_CARD
            StorageTarget.PHONE.wireName -> StorageTarget.PHONE
            else -> return null
        }
        StorageInfo(
            target = target,
            removable = json.optBoolean("removable", target == StorageTarget.SD_CARD),
            volumeUuid = json.optString("volume_uuid").takeUnless { it.isBlank() || it == "null" },
            fallbackReason = json.optString("fallback_reason")
                .takeUnless { it.isBlank() || it == "null" }
        )
    }.getOrNull()

    /** Appends a two-digit suffix when a session with the same name already exists. */
    private fun uniqueSessionName(ctx: Context, base: String): String {
        // Example: if stereo_T and stereo_T_01 already exist, the result is stereo_T_02.
        val existing = HashSet<String>()
        sessionDirs(ctx).forEach { existing += it.name }
        var name = base
        var suffix = 1
        while (existing.contains(name)) {
            name = "%s_%02d".format(base, suffix)
            suffix++
        }
        return name
    }

    @Synchronized
    private fun formatUtc(at: Date): String = utc.format(at)

    @Synchronized
    private fun parseName(name: String): Date? = try {
        // take(19) keeps only the timestamp, so a suffix such as _01 is ignored. A name that
        // cannot be parsed gives null.
        utc.parse(name.removePrefix("stereo_").take(19))
    } catch (e: Exception) {
        null
    }

    fun parsePublic(name: String): Date? = parseName(name)

    /**
     * When canonicalization throws, the absolute path is used, so two paths to the same folder may
     * not match.
     */
    private fun canonicalPath(file: File): String = try {
        file.canonicalPath
    } catch (e: Throwable) {
        file.absolutePath
    }

    /**
     * The separator boundary means /x/recordings2 is not treated as inside /x/recordings.
     */
    private fun contains(root: File, childCanonicalPath: String): Boolean {
        val rootPath = canonicalPath(root).trimEnd(File.separatorChar)
        return childCanonicalPath == rootPath ||
            childCanonicalPath.startsWith(rootPath + File.separator)
    }
}
