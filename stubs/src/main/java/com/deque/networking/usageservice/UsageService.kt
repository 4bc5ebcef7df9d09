// Plain stand-in for the usage service (com.deque.networking.usageservice): keeps and logs the
// events, and sends nothing.
package com.deque.networking.usageservice

import com.deque.networking.AxeLogger

enum class UsageServiceEvent { LOGIN, SCAN }

data class UsageServiceConfig(val type: String, val userId: String, val email: String, val org: String, val url: String)

interface UsageService {
    fun configure(config: UsageServiceConfig)
    fun sendEvent(event: UsageServiceEvent)
    fun reset()
}

fun UsageService(): UsageService = RecordingUsageService()

fun legacyUsageServiceUrl(): String = "https://usage.service.example"

class RecordingUsageService : UsageService {
    var config: UsageServiceConfig? = null
        private set
    val events = ArrayList<UsageServiceEvent>()

    override fun configure(config: UsageServiceConfig) {
        this.config = config
    }

    override fun sendEvent(event: UsageServiceEvent) {
        events.add(event)
        AxeLogger.info("usage: $event for ${config?.org ?: "an unconfigured service"}")
    }

    override fun reset() {
        config = null
        events.clear()
    }
}
