/*
 * One process-wide setting; currentEnvironment returns whatever value was last assigned.
 */
package com.lormeren.appengine.configuration

object EnvironmentManager {

    enum class Environment { EnvironmentProduction, EnvironmentStaging }

    /**
     * Set by the app; production unless it says otherwise.
     */
    var environment = Environment.EnvironmentProduction

    fun currentEnvironment() = environment
}
