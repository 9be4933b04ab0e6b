/*
 * Helpers the step tests share for building the ResearchStack task host and driving it. host
 * builds ViewTaskActivity from the intent that newIntent creates, after passing that intent
 * through a parcel, so the task must survive parcelling. next, answers and answer then click
 * through the screens and read the TaskResult the host set as its result.
 */
package com.lorvirix.axon.model.researchstack

import android.content.Intent
import android.os.Looper
import android.os.Parcel
import com.google.gson.JsonParser
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.assets.StepObjectFactory
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import java.time.Duration
import org.researchstack.backbone.result.TaskResult
import org.researchstack.backbone.step.Step
import org.researchstack.backbone.task.OrderedTask
import org.researchstack.backbone.task.Task
import org.researchstack.backbone.ui.ViewTaskActivity
import org.researchstack.backbone.ui.views.SubmitBar
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The task host as the app starts it. */
fun host(task: Task): ViewTaskActivity =
    Robolectric.buildActivity(ViewTaskActivity::class.java, ViewTaskActivity.newIntent(RuntimeEnvironment.getApplication(), task).parcelled()).setup().get()

/** The intent as another process receives it: parcelled, as a device hands it on. */
fun Intent.parcelled(): Intent = Parcel.obtain().let { out ->
    writeToParcel(out, 0)
    // The marshalled bytes are taken out before the first parcel is recycled, then read into a
    // fresh parcel from position 0.
    val bytes = out.marshall().also { out.recycle() }
    Parcel.obtain().run { unmarshall(bytes, 0, bytes.size); setDataPosition(0); Intent.CREATOR.createFromParcel(this).also { recycle() } }
}

/**
 * Wraps the given steps in an OrderedTask named "task".
 */
fun host(vararg steps: Step) = host(OrderedTask("task", steps.toList()))

/** Next on a survey step, or on a layout's own bar. */
fun ViewTaskActivity.next(bar: Int = R.id.rsb_submit_bar) = findViewById<SubmitBar>(bar).positiveActionView.performClick()

/**
 * Reads the result intent the host has set; this fails if no result is set yet or it holds no
 * TaskResult.
 */
fun ViewTaskActivity.answers() = (shadowOf(this).resultIntent.getSerializableExtra(ViewTaskActivity.EXTRA_TASK_RESULT) as TaskResult).results

/**
 * getValue throws for an id with no result.
 */
fun ViewTaskActivity.answer(id: String): Any? = answers().getValue(id).result

/** The RS step of a step object. */
fun rs(id: String, json: String): Step = ResearchStackConverter.ExposedRSStepConverter().convertLorvirixStepsToRSSteps(
    listOf(StepObjectFactory().createStep(ObjectInstance(JsonParser.parseString("""{"_id": "$id", $json}""").asJsonObject)))).single()

/**
 * Advances the main looper by the given span of looper time; 0 runs only what is already due.
 */
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
