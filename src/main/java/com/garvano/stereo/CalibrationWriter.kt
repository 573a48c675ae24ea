/*
 * Pushes a calibration blob built from YAML and a serial number to a stereo camera, and reads the
 * active blob back, through an XuTransport using get and set calls on the INFO, COMMAND, STATUS
 * and TRANSFER selectors. write validates the blob before any device call. It unlocks with a token
 * from UnlockTokenProvider, then checks the device STATUS after each command. Progress goes to an
 * optional Listener as RUNNING, then DONE or FAILED, for each Step. Every failure reaches the
 * caller as a FlashException naming the step, and the exception records whether an ABORT was sent.
 * A session id from newSessionId is created once per write and used for every command and transfer
 * in it, including the final readback.
 */
package com.garvano.stereo

/**
 * Writes a schema v2 calibration blob to a stereo camera over its calibration
 * extension unit.
 *
 * Wire flow: INFO read, COMMAND(UNLOCK_WRITE) with a session-bound token,
 * BEGIN_WRITE, repeated write transfers, COMMIT, ACTIVATE, then a readback.
 */
class CalibrationWriter(
    private val xu: XuTransport,
    private val newSessionId: () -> Long = { CalibXu.randomSessionId() },
) {
  // UNLOCK also covers building and size-checking the blob, so input errors are reported as UNLOCK
  // failures.
  enum class Step { UNLOCK, SEND, SAVE, ACTIVATE, READBACK }

  enum class StepState { RUNNING, DONE, FAILED }

  interface Listener {
    /**
     * Each step reports RUNNING first and then exactly one of DONE or FAILED; detail holds the
     * failure message or a short summary.
     */
    fun onStep(step: Step, state: StepState, detail: String? = null)

    /**
     * Called after each chunk is sent; sentBytes is the end offset of that chunk, so it equals
     * totalBytes on the last call.
     */
    fun onSendProgress(sentBytes: Int, totalBytes: Int) {}
  }

  /** Supplies the unlock token for a write session. */
  fun interface UnlockTokenProvider {
    /**
     * Called once per write, after the session id is created, with the nonce read from
     * CALIB_COMMAND and the INFO read before unlocking.
     */
    fun token(sessionId: Long, unlockNonce: Long, info: CalibXu.Info): Long
  }

  // aborted is true only if an ABORT command was sent without throwing after BEGIN_WRITE was
  // accepted.
  class FlashException(
      message: String,
      val step: Step,
      val aborted: Boolean,
      cause: Throwable? = null,
  ) : Exception(message, cause)

  // write only returns a Result after the readback matched, so readbackMatch is always true there.
  data class Result(
      val blob: ByteArray,
      val blobCrc32: Long,
      val sessionId: Long,
      val chunkCount: Int,
      val previousInfo: CalibXu.Info,
      val activeInfo: CalibXu.Info,
      val readbackMatch: Boolean,
  ) {
    /**
     * Compares blob by content, because ByteArray equality would otherwise be by identity.
     */
    override fun equals(other: Any?): Boolean =
        this === other ||
            (other is Result &&
                blob.contentEquals(other.blob) &&
                blobCrc32 == other.blobCrc32 &&
                sessionId == other.sessionId &&
                chunkCount == other.chunkCount &&
                previousInfo == other.previousInfo &&
                activeInfo == other.activeInfo &&
                readbackMatch == other.readbackMatch)

    /**
     * Uses contentHashCode for blob so hashing stays consistent with the content-based equals.
     */
    override fun hashCode(): Int {
      var result = blob.contentHashCode()
      result = 31 * result + blobCrc32.hashCode()
      result = 31 * result + sessionId.hashCode()
      result = 31 * result + chunkCount
      result = 31 * result + previousInfo.hashCode()
      result = 31 * result + activeInfo.hashCode()
      result = 31 * result + readbackMatch.hashCode()
      return result
    }
  }

  fun readInfo(): CalibXu.Info = CalibXu.unpackInfo(xu.getCur(selector = CalibXu.SEL_INFO, CalibXu.INFO_LEN))

  fun readCommand(): CalibXu.Command = CalibXu.unpackCommand(xu.getCur(selector = CalibXu.SEL_COMMAND, CalibXu.COMMAND_LEN))

  fun readStatus(): CalibXu.Status = CalibXu.unpackStatus(xu.getCur(selector = CalibXu.SEL_STATUS, CalibXu.STATUS_LEN))

  /** Reads, reassembles, and CRC-checks the device's active blob. */
  fun readBlob(sessionId: Long, maxBlobSize: Int = CalibrationBlob.MAX_BLOB_SIZE): Pair<ByteArray, CalibXu.Info> {
    // Length and status are checked before allocating, so the array size is bounded by maxBlobSize
    // and toInt cannot overflow.
    val info = readInfo()
    val declared = info.payloadLength
    if (declared <= 0) throw CalibXu.XuError("device reports no active calibration blob")
    if (declared > maxBlobSize)
        throw CalibXu.XuError("reported blob length $declared exceeds max $maxBlobSize")
    if (info.statusCode != 0) throw CalibXu.XuError("CALIB_INFO status_code is not OK: ${info.statusCode}")
    val blob = ByteArray(declared.toInt())
    var offset = 0L
    while (offset < declared) {
      // Chunks are at most DATA_MAX bytes; with a limit of 512, a 1000-byte blob is read as 512
      // bytes and then 488 bytes.
      val remaining = (declared - offset).toInt()
      val chunkLen = minOf(CalibXu.DATA_MAX, remaining)
      // Each chunk needs a read request on COMMAND before its TRANSFER get, so the two calls must
      // stay in this order.
      xu.setCur(selector = CalibXu.SEL_COMMAND, CalibXu.packReadChunk(sessionId, offset, chunkLen))
      val chunk = CalibXu.unpackTransfer(xu.getCur(selector = CalibXu.SEL_TRANSFER, CalibXu.TRANSFER_LEN), sessionId, offset)
      if (chunk.size != chunkLen)
          throw CalibXu.XuError("TRANSFER chunk_len mismatch: ${chunk.size} != $chunkLen")
      System.arraycopy(chunk, 0, blob, offset.toInt(), chunkLen)
      offset += chunkLen
    }
    // The CRC is taken over the whole reassembled blob, so any corrupted chunk makes the read
    // fail.
    val crc = CalibrationBlob.crc32(blob)
    if (crc != info.payloadCrc32)
        throw CalibXu.XuError("blob CRC32 mismatch: $crc != ${info.payloadCrc32}")
    return blob to info
  }

  /**
   * The full guarded flash. A failure after BEGIN_WRITE was accepted and before
   * ACTIVATE was sent aborts the open write session.
   */
  fun write(
      yaml: ByteArray,
      serialNumber: String,
      tokens: UnlockTokenProvider,
      listener: Listener? = null,
      maxBlobSize: Int = CalibrationBlob.MAX_BLOB_SIZE,
  ): Result {
    // Build + budget the blob first: no device state is touched on bad input.
    listener?.onStep(Step.UNLOCK, StepState.RUNNING)
    // A FlashException thrown by fail inside this try is not an IllegalArgumentException, so it
    // passes through unchanged.
    val blob =
        try {
          val b = CalibrationBlob.buildKalibrV2(yaml, serialNumber)
          if (b.size > maxBlobSize) fail(listener, Step.UNLOCK, "schema v2 blob length ${b.size} exceeds max $maxBlobSize")
          b
        } catch (error: IllegalArgumentException) {
          fail(listener, Step.UNLOCK, error.message ?: "invalid calibration", false, error)
        }

    val sessionId: Long
    val previousInfo: CalibXu.Info
    try {
      // Captured before unlocking; it is given to the token provider and returned as previousInfo.
      previousInfo = readInfo()
      val command = readCommand()
      if (command.protocolVersion != CalibXu.COMMAND_PROTOCOL_VERSION)
          throw CalibXu.XuError("unsupported CALIB_COMMAND protocol version: ${command.protocolVersion}")
      sessionId = newSessionId()
      // An authorized session id of zero counts as no holder, so only a different nonzero id
      // blocks the write.
      if (command.writeUnlocked &&
          command.authorizedSessionId != 0L &&
          command.authorizedSessionId != sessionId)
          throw CalibXu.XuError("another host has an active calibration write authorization")
      val token = tokens.token(sessionId, command.unlockNonce, previousInfo)
      setCommand(
          CalibXu.packCommand(CalibXu.CMD_UNLOCK_WRITE, sessionId = sessionId, arg0 = command.unlockNonce, arg1 = token),
          "UNLOCK_WRITE")
      // Reads COMMAND again, because a set call that did not throw does not by itself show the
      // session was authorized.
      val unlocked = readCommand()
      if (!unlocked.writeUnlocked || unlocked.authorizedSessionId != sessionId)
          throw CalibXu.XuError("UNLOCK_WRITE did not authorize the requested session")
    } catch (error: FlashException) {
      throw error
    } catch (error: Throwable) {
      fail(listener, Step.UNLOCK, error.message ?: error.javaClass.simpleName, false, error)
    }
    listener?.onStep(Step.UNLOCK, StepState.DONE)

    // The same CRC is sent with BEGIN_WRITE and later compared with the active INFO.
    val blobCrc32 = CalibrationBlob.crc32(blob)
    // Records which step a failure in the try below is reported under.
    var currentStep = Step.UNLOCK
    var aborting = false
    var chunkCount = 0
    try {
      // --- SEND ---
      currentStep = Step.SEND
      listener?.onStep(Step.SEND, StepState.RUNNING)
      setCommand(
          CalibXu.packCommand(CalibXu.CMD_BEGIN_WRITE, CalibrationBlob.SCHEMA_V2, sessionId, blob.size.toLong(), blobCrc32),
          "BEGIN_WRITE")
      // From here on a failure leaves an open write session that must be aborted.
      aborting = true
      // aborting is set only after BEGIN_WRITE was accepted, so a rejected BEGIN_WRITE is not
      // followed by an ABORT.
      requireStatus(readStatus(), CalibXu.STATE_RECEIVING, "BEGIN_WRITE", 0L)
      var offset = 0
      while (offset < blob.size) {
        val nextEnd = minOf(blob.size, offset + CalibXu.DATA_MAX)
        // copyOfRange end is exclusive; offsets are byte positions into the blob.
        xu.setCur(selector = CalibXu.SEL_TRANSFER, CalibXu.packWriteTransfer(sessionId, offset.toLong(), blob.copyOfRange(offset, nextEnd)))
        chunkCount += 1
        listener?.onSendProgress(nextEnd, blob.size)
        offset = nextEnd
      }
      // After the last chunk, the device must still be RECEIVING and must report exactly blob.size
      // bytes.
      requireStatus(readStatus(), CalibXu.STATE_RECEIVING, "TRANSFER", blob.size.toLong())
      listener?.onStep(Step.SEND, StepState.DONE, "$chunkCount pieces")

      // --- SAVE ---
      currentStep = Step.SAVE
      listener?.onStep(Step.SAVE, StepState.RUNNING)
      setCommand(CalibXu.packCommand(CalibXu.CMD_COMMIT, sessionId = sessionId), "COMMIT")
      requireStatus(readStatus(), CalibXu.STATE_READY, "COMMIT", blob.size.toLong())
      listener?.onStep(Step.SAVE, StepState.DONE)

      // --- ACTIVATE ---
      currentStep = Step.ACTIVATE
      listener?.onStep(Step.ACTIVATE, StepState.RUNNING)
      // ACTIVATE is the last call covered by the abort handler; failures after it are reported
      // with aborted false.
      setCommand(CalibXu.packCommand(CalibXu.CMD_ACTIVATE, sessionId = sessionId), "ACTIVATE")
    } catch (error: Throwable) {
      // The abort is a single attempt and its errors are swallowed, so the original failure is
      // always the one reported.
      var aborted = false
      if (aborting) {
        try {
          xu.setCur(selector = CalibXu.SEL_COMMAND, CalibXu.packCommand(CalibXu.CMD_ABORT, sessionId = sessionId))
          aborted = true
        } catch (_: Throwable) {
        }
      }
      if (error is FlashException) {
        listener?.onStep(currentStep, StepState.FAILED, error.message)
        // Rebuilt so that step and aborted reflect this phase, keeping the message and the
        // original cause.
        throw FlashException(error.message ?: "", currentStep, aborted, error.cause)
      }
      fail(listener, currentStep, error.message ?: error.javaClass.simpleName, aborted, error)
    }
    val activeInfo =
        try {
          // After ACTIVATE the device must be IDLE, and its INFO must match the committed blob's
          // schema, length and CRC.
          requireStatus(readStatus(), CalibXu.STATE_IDLE, "ACTIVATE", 0L)
          val active = readInfo()
          if (active.schemaVersion != CalibrationBlob.SCHEMA_V2 ||
              active.payloadLength != blob.size.toLong() ||
              active.payloadCrc32 != blobCrc32)
              throw CalibXu.XuError("active CALIB_INFO does not match the committed schema v2 blob")
          active
        } catch (error: FlashException) {
          listener?.onStep(currentStep, StepState.FAILED, error.message)
          throw error
        } catch (error: Throwable) {
          fail(listener, currentStep, error.message ?: error.javaClass.simpleName, false, error)
        }
    listener?.onStep(Step.ACTIVATE, StepState.DONE)

    // --- READBACK ---
    val readbackStep = Step.READBACK
    listener?.onStep(readbackStep, StepState.RUNNING)
    // The INFO from the readback is discarded, because activeInfo was already checked against the
    // blob.
    val (readback, _) =
        try {
          readBlob(sessionId, maxBlobSize)
        } catch (error: Throwable) {
          fail(listener, readbackStep, error.message ?: error.javaClass.simpleName, false, error)
        }
    // A byte comparison, in addition to the CRC check inside readBlob.
    if (!readback.contentEquals(blob))
        fail(listener, readbackStep, "schema v2 calibration readback does not match the uploaded blob")
    listener?.onStep(readbackStep, StepState.DONE, "match")
    return Result(blob, blobCrc32, sessionId, chunkCount, previousInfo, activeInfo, true)
  }

  private fun setCommand(payload: ByteArray, stage: String) {
    // On failure, reports the device STATUS when it can be read, which replaces the transport
    // error in the message.
    try {
      xu.setCur(selector = CalibXu.SEL_COMMAND, payload)
    } catch (error: Throwable) {
      val status = runCatching { readStatus() }.getOrNull()
      if (status != null) throw CalibXu.XuError("$stage rejected: CALIB_STATUS $status")
      // Reached only when the STATUS read also failed.
      throw error
    }
  }

  private fun requireStatus(
      status: CalibXu.Status,
      expectedState: Int,
      stage: String,
      expectedReceived: Long?,
  ) {
    // A nonzero status code fails even when the state matches.
    if (status.state != expectedState || status.statusCode != 0)
        throw CalibXu.XuError("$stage failed: CALIB_STATUS $status")
    // Null skips the length check; every caller here passes a value.
    if (expectedReceived != null && status.receivedLength != expectedReceived)
        throw CalibXu.XuError("$stage received length mismatch: ${status.receivedLength} != $expectedReceived")
  }

  private fun fail(
      listener: Listener?,
      step: Step,
      message: String,
      aborted: Boolean = false,
      cause: Throwable? = null,
  ): Nothing {
    // Returns Nothing, which lets catch branches and assignments use it as an expression.
    listener?.onStep(step, StepState.FAILED, message)
    throw FlashException(message, step, aborted, cause)
  }
}
