/*
 * Holds four separate device lists, one each for the morning, night, good night and good morning
 * scenarios.
 */
package jp.co.zalralor.iot.droom.features.settings.scenario

import jp.co.zalralor.iot.droom.data.ScenarioDevice

data class Scenario(
    val morningScenario: List<ScenarioDevice>,
    val nightScenario: List<ScenarioDevice>,
    val goodNightScenario: List<ScenarioDevice>,
    val goodMorningScenario: List<ScenarioDevice>
)
