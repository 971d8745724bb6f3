/*
 * Ends only the current-epoch scan, and stops the engine and service unless manager.desired is
 * set.
 */
package ru.ixtavex.vpn

import android.app.Service

internal fun IxtavexVpnService.checkScanEpoch(epoch: Long) {
    if (epoch == scanGeneration.get()) {
        VpnState.scanRunning = false
        if (!manager.desired) { synchronized(engineLock) { stopBoxQuietly() }; stopForeground(Service.STOP_FOREGROUND_REMOVE); stopSelf() }
    }
}
