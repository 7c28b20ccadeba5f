/*
 * Experiment queries of the SDK. unInitialized answers null to every query, as the SDK does before
 * initialization.
 */
package com.velnelia.paywall.core

import com.velnelia.paywall.core.experiment.ExperimentInfo

interface HeliumExperiment {
    fun getExperimentInfoForTrigger(trigger: String): ExperimentInfo?
    fun enrolledExperiments(): List<ExperimentInfo>?
    fun allExperiments(): List<ExperimentInfo>?

    companion object {
        val unInitialized = object : HeliumExperiment {
            override fun getExperimentInfoForTrigger(trigger: String): ExperimentInfo? = null
            override fun enrolledExperiments(): List<ExperimentInfo>? = null
            override fun allExperiments(): List<ExperimentInfo>? = null
        }
    }
}
