/*
 * Lists the available tasks by name and runs a tapped one in ResearchStack's task activity. A tap
 * turns the task's step objects into typed steps, then into a consent task when a consent review
 * step is present, or else into an ordered task. The task activity is started from the host
 * activity with TASK_REQUEST, so its result goes to TasksViewModel.handleActivityResult through
 * that activity.
 */
package com.lorvirix.axon.flask.ui.tasks

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.fragment.app.Fragment
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.utils.observe
import com.lorvirix.axon.managers.assets.StepObjectFactory
import com.lorvirix.axon.model.researchstack.RSConsentConverter
import com.lorvirix.axon.model.researchstack.ResearchStackConverter
import com.lorvirix.axon.model.step.ConsentReviewStep
import com.lorvirix.axon.model.task.Task
import kotlinx.android.synthetic.main.page_list.*
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.researchstack.backbone.task.OrderedTask
import org.researchstack.backbone.ui.ViewTaskActivity

/** The Tasks tab: the available tasks; a tapped one runs in the step host. */
class TasksFragment : Fragment() {

    private val viewModel: TasksViewModel by sharedViewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.page_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter and the listener are rebuilt for each list so the tapped position indexes
        // the list the rows show.
        observe(viewLifecycleOwner, viewModel.availableTasks) { tasks ->
            pageList.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, tasks.map { it.name })
            pageList.setOnItemClickListener { _, _, position, _ -> start(tasks[position]) }
        }
    }

    /** A task with a consent review runs as a consent task. */
    private fun start(task: Task) {
        // A step whose c_type is not a known StepType makes the factory throw, and the tap does
        // not start a task.
        val steps = task.steps.map { StepObjectFactory().createStep(it.expandedObjectReference) }
        // One consent review step anywhere in the task is enough to switch to the consent
        // converter.
        val rsTask = if (steps.any { it is ConsentReviewStep }) RSConsentConverter().createRSConsentTaskFromMDConsentTask(requireContext(), task, steps)
        else OrderedTask(task.id.stringRepresentation(), ResearchStackConverter.ExposedRSStepConverter().convertLorvirixStepsToRSSteps(steps))
        // Launched from the activity, so the result comes back with request code 1 to the
        // activity's onActivityResult.
        requireActivity().startActivityForResult(ViewTaskActivity.newIntent(requireContext(), rsTask), TasksViewModel.TASK_REQUEST)
    }
}
