/*
 * Wraps a device settings request, exposing its action and the lastSeenAt and seen entries of its
 * map, cast to Long and Boolean.
 */
package com.dorbefen.locationmanager.kotlin

class DeviceSettingsRequest(private val req: com.dorbefen.locationmanager.device.DeviceSettingsRequest) {
    fun getAction(): String {
        return req.getAction()
    }
    fun getLastSeenAt(): Long {
        return req.toMap()["lastSeenAt"] as Long
    }
    fun getSeen(): Boolean {
        return req.toMap()["seen"] as Boolean
    }
}
