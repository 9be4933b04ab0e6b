/*
 * Builds ResearchStack consent tasks from the study's consent task and its steps, and runs them in
 * the task host from StepHost. consent maps each step's expanded object through StepObjectFactory
 * and hands the results to RSConsentConverter. A task without branches comes back as a plain
 * OrderedTask, and one with branch steps as a BranchManagedTask. The tests check the review text,
 * the result keys and the path taken through the branches.
 */
package com.lorvirix.axon.model.researchstack

import android.widget.EditText
import com.lorvirix.axon.Axon
import com.lorvirix.axon.AxonTestBase
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.assets.StepObjectFactory
import com.lorvirix.axon.model.researchstack.tasks.BranchManagedTask
import com.lorvirix.axon.model.step.ConsentReviewStep
import com.lorvirix.axon.model.task.Task
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.researchstack.backbone.task.OrderedTask

/** J18: the consent task from the study's steps, run in the task host. */
class ConsentTaskTest : AxonTestBase() {
    /**
     * Shared prefix of the step identifiers, stripped by the assertions so they can compare the
     * short ids.
     */
    private val ID = "5f1a0000000000000000"

    private fun consent(task: Task) = RSConsentConverter().createRSConsentTaskFromMDConsentTask(app, task,
        task.steps.map { StepObjectFactory().createStep(it.expandedObjectReference) }) as OrderedTask

    @Test
    fun consentTaskRunsTheStepsThenReviewFormAndSignature() {
        val task = consent(runBlocking { Axon.taskManager!!.fetchPublicInformation() }.data!!.tasks.single())
        assertFalse(task is BranchManagedTask)
        // In this study the review is the third step; its text holds the sections' HTML followed
        // by the agreement.
        val review = task.steps[2].text
        assertTrue(review, review.contains("About the study</h2><p style=\"text-align: left\">What the study is for.</p>") && review.endsWith("<p>I agree to take part.</p>"))
        val a = host(task)
        // The first Next is on the layout's own bar, and the next four use the survey bar.
        a.next(R.id.submit_bar)
        repeat(4) { a.next() }
        assertEquals(listOf("d101", "d102", "d103", "ID_FORM", "signature"), a.answers().keys.map { it.removePrefix(ID) })
    }

    @Test
    fun consentTaskWithoutAReviewStepGoesFromTheSectionsToFormAndSignature() {
        val md = runBlocking { Axon.taskManager!!.fetchPublicInformation() }.data!!.tasks.single()
        // With the review step dropped, the converter still appends the form and the signature
        // after the sections.
        val steps = md.steps.map { StepObjectFactory().createStep(it.expandedObjectReference) }.filter { it !is ConsentReviewStep }
        val task = RSConsentConverter().createRSConsentTaskFromMDConsentTask(app, md, steps) as OrderedTask
        assertEquals(listOf("d101", "d102", "ID_FORM", "signature"), task.steps.map { it.identifier.removePrefix(ID) })
    }

    @Test
    fun taskWithBranchesGoesWhereTheAnswerLeads() {
        // Steps whose c_task ends in d003, wrapped as ObjectInstance and paired with the last
        // stored task.
        val steps = backend.store.getValue("c_steps").filter { it["c_task"].asString.endsWith("d003") }.map(::ObjectInstance)
        val task = consent(Task(ObjectInstance(backend.store.getValue("c_tasks").last()), steps)) as BranchManagedTask
        val review = task.steps[2].text
        assertTrue(review, review.contains("</h1><p>I agree to take part.</p>") && !review.contains("Guardian"))
        // Types the age, goes forward, back and forward again so the branch is decided twice, then
        // presses Next until the host finishes.
        fun run(age: String): List<String> {
            val a = host(task)
            a.findViewById<EditText>(R.id.step_edittext).setText(age)
            a.next()
            a.onBackPressed()
            a.next()
            while (!a.isFinishing) a.next()
            return a.answers().keys.map { it.removePrefix(ID) }
        }
        // With the age 30 the path skips d302; with 15 it passes through d302.
        assertEquals(listOf("d301", "d303", "ID_FORM", "signature"), run("30"))
        assertEquals(listOf("d301", "d302", "d303", "ID_FORM", "signature"), run("15"))
    }
}
