package com.garvano.stereo

/** Alerts spoken to the operator; [spoken] is the phrase read out. */
enum class OperatorAlert(val spoken: String) {
    STORAGE_LOW("Storage is almost full"),
    BATTERY_LOW("Battery is low"),
    CONNECT_CAMERA("Connect the camera"),
}

/** Sets or clears the alert in [RecorderState]; each raise gets a new nonce, so it is spoken once. */
object OperatorAlerts {
    fun raise(alert: OperatorAlert) {
        RecorderState.update { copy(alert = alert, alertNonce = alertNonce + 1) }
    }

    fun clear() {
        RecorderState.update { copy(alert = null) }
    }
}
