/*
 * Checks how AxonBranchManager picks the next step from a step's answer and the list of branches.
 * Each query builds a TaskResult holding one string answer and asks the manager for the next
 * identifier, where null means no branch matched.
 */
package com.lorvirix.axon.model.researchstack

import com.google.gson.JsonParser
import com.lorvirix.axon.managers.branch.AxonBranchManager
import com.lorvirix.axon.model.step.StepType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.researchstack.backbone.result.StepResult
import org.researchstack.backbone.result.TaskResult
import org.researchstack.backbone.step.Step
import org.robolectric.RobolectricTestRunner

/** The rules that the branch-managed task rests on. */
@RunWith(RobolectricTestRunner::class)
class StepRulesTest {

    @Test
    fun branchesLeadOnWhenTheAnswerMeetsTheirCondition() {
        // Two branches per step. "smoker" with "no" leads nowhere here, even though a branch lists
        // it under "~".
        val branches = JsonParser.parseString("""[
            {"c_step": "age", "c_condition": "<", "c_answer": "18", "c_next_step": "guardian"},
            {"c_step": "age", "c_condition": ">=", "c_answer": "65", "c_next_step": "senior"},
            {"c_step": "smoker", "c_answer": "yes", "c_next_step": "smoking"},
            {"c_step": "smoker", "c_condition": "~", "c_answer": "no", "c_next_step": "never"}]""").asJsonArray.map { it.asJsonObject }
        // Step types pair with the ids by position: age is Numeric and smoker is Instruction.
        val manager = AxonBranchManager(listOf("age", "smoker"), listOf(StepType.Numeric, StepType.Instruction), branches)
        fun next(step: String, answer: String?) = manager.getNextStepIdentifier(step, TaskResult("t").apply {
            setStepResultForStepIdentifier(step, StepResult<String>(Step(step)).apply { result = answer })
        })
        // "9" < "18" as numbers; no match, no answer or a bad number: in order
        assertEquals(listOf("guardian", null, "senior", "smoking", null, null, null),
            listOf(next("age", "9"), next("age", "40"), next("age", "65"), next("smoker", "yes"), next("smoker", "no"), next("age", null), next("age", "old")))
    }
}
