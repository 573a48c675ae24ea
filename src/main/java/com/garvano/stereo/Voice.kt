package com.garvano.stereo

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.speech.tts.TextToSpeech
import java.util.Locale

/** Operator alerts: a short tone + spoken phrase. All failures are swallowed. */
object Voice {
    private var tts: TextToSpeech? = null
    @Volatile private var ready = false
    // One tone generator for every alert, released at shutdown.
    private var tone: ToneGenerator? = null

    fun init(ctx: Context) {
        // Repeat calls do nothing until shutdown clears tts.
        if (tts != null) return
        tts = TextToSpeech(ctx.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                runCatching {
                    val loc = Locale.getDefault()
                    val avail = tts?.isLanguageAvailable(loc) ?: TextToSpeech.LANG_NOT_SUPPORTED
                    // Falls back to US English when the default locale's language is not
                    // available.
                    tts?.language = if (avail >= TextToSpeech.LANG_AVAILABLE) loc else Locale.US
                }
                // Ready is set even if choosing the language threw.
                ready = true
            }
        }
    }

    /** Plays a tone immediately and speaks the phrase if TTS is ready. */
    fun speak(text: String) {
        runCatching {
            (tone ?: ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80).also { tone = it })
                .startTone(ToneGenerator.TONE_PROP_BEEP, 150)
        }
        // Before TTS is ready, only the tone plays. The phrase is dropped, not queued.
        if (ready) runCatching {
            // QUEUE_FLUSH cuts off any phrase still playing.
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "operator-alert")
        }
    }

    fun shutdown() {
        runCatching { tts?.shutdown() }
        tts = null
        runCatching { tone?.release() }
        tone = null
        ready = false
    }
}
