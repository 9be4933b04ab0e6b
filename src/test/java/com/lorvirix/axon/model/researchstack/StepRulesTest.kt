package com.lorvirix.axon.model.researchstack

import com.google.gson.JsonParser
import com.lorvirix.axon.managers.branch.AxonBranchManager
import com.lorvirix.axon.model.step.StepType
import com.lorvirix.axon.utils.AxonUtils
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.researchstack.backbone.result.StepResult
import org.researchstack.backbone.result.TaskResult
import org.researchstack.backbone.step.Step
import org.robolectric.RobolectricTestRunner

/** The rules that the branch-managed task and the date screens rest on. */
@RunWith(RobolectricTestRunner::class)
class StepRulesTest {

    @Test
    fun branchesLeadOnWhenTheAnswerMeetsTheirCondition() {
        val branches = JsonParser.parseString("""[
            {"c_step": "age", "c_condition": "<", "c_answer": "18", "c_next_step": "guardian"},
            {"c_step": "age", "c_condition": ">=", "c_answer": "65", "c_next_step": "senior"},
            {"c_step": "smoker", "c_answer": "yes", "c_next_step": "smoking"},
            {"c_step": "smoker", "c_condition": "~", "c_answer": "no", "c_next_step": "never"}]""").asJsonArray.map { it.asJsonObject }
        val manager = AxonBranchManager(listOf("age", "smoker"), listOf(StepType.Numeric, StepType.Instruction), branches)
        fun next(step: String, answer: String?) = manager.getNextStepIdentifier(step, TaskResult("t").apply {
            setStepResultForStepIdentifier(step, StepResult<String>(Step(step)).apply { result = answer })
        })
        // "9" < "18" as numbers; no match, no answer or a bad number: in order
        assertEquals(listOf("guardian", null, "senior", "smoking", null, null, null),
            listOf(next("age", "9"), next("age", "40"), next("age", "65"), next("smoker", "yes"), next("smoker", "no"), next("age", null), next("age", "old")))
    }

    @Test
    fun datesAreBetweenInclusiveOrOpenBoundsAndAnswersReadBack() {
        val day = AxonUtils.dateFromString(AxonUtils.normalizeDate(2024, 2, 5), true)
        val later = Date(day.time + 1)
        assertEquals(listOf(true, true, false, false), listOf(AxonUtils.isDateBetween(day, day, day), AxonUtils.isDateBetween(null, null, day),
            AxonUtils.isDateBetween(later, null, day), AxonUtils.isDateBetween(null, day, later)))
        assertEquals(day.time + (14 * 60 + 7) * 60_000L, AxonUtils.dateFromString(AxonUtils.generateDatetimeStringResponse(2024, 2, 5, 14, 7), false).time)
    }
}
