package com.velnelia.paywall.core.event

import com.velnelia.paywall.core.experiment.ExperimentInfo

/**
 * Event fired when a user is allocated to an experiment variant
 */
data class UserAllocatedEvent(
    override val timestamp: Long,
    val trigger: String,
    val experimentInfo: ExperimentInfo
) : HeliumEvent(timestamp)
