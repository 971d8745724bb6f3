/*
 * Keeps process-wide VPN state for the UI in one singleton: volatile fields for the active server,
 * connection intent, ping, scan progress and quality, plus a status flow. publish sets the phase
 * and ping together, then derives quality and the Status from the phase string.
 */
package ru.ixtavex.vpn

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.flow.MutableStateFlow

/** Состояние VPN для UI. */
object VpnState {
    sealed class Status {
        object Stopped : Status()
        object Starting : Status()
        object Started : Status()
        data class Error(val message: String) : Status()
    }

    @Volatile var activeServerId: String? = null
    @Volatile var desired: Boolean = false
    @Volatile var pingMs: Int? = null    // задержка до сервера, мс
    @Volatile var scanError: String? = null   // текст ошибки сканирования, null = ок
    @Volatile var scanRunning: Boolean = false // идёт сканирование серверов
    private val status = MutableStateFlow<Status>(Status.Stopped)
    @Volatile var quality = QualitySnapshot()
    @Volatile var phase: String = "disconnected"
    // Результаты проверок серверов.
    val serverChecks: ConcurrentHashMap<String, Int> = ConcurrentHashMap()

    fun publish(value: String, ms: Int?) {
        phase = value
        pingMs = ms
        // A "connected" phase keeps the current quality snapshot. "checking" resets it to
        // "unavailable", and any other phase resets it to "unknown".
        if (value != "connected") quality = QualitySnapshot(if (value == "checking") "unavailable" else "unknown")
        // Any phase besides "connected" or "disconnected", for example "checking", maps to
        // Starting.
        status.value = when (value) {
            "connected" -> Status.Started
            "disconnected" -> Status.Stopped
            else -> Status.Starting
        }
    }
    /**
     * This returns the mutable flow itself, so callers can also set the status directly, bypassing
     * publish.
     */
    fun getStatus(): MutableStateFlow<Status> = status
    /** Подключение к серверу активно. */
    fun isRunning(): Boolean = status.value is Status.Started
}
