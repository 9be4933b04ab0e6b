// Stand-in for ResearchStack (not served): the plain host that runs a task. Each step is shown through
// its step layout class; Next moves to the task's next step, Back to the one before. When the last step
// is saved, the TaskResult (step results keyed by step id) comes back as EXTRA_TASK_RESULT with
// RESULT_OK; Back on the first step ends with RESULT_CANCELED.
package org.researchstack.backbone.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.task.Task;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.permissions.PermissionListener;
import org.researchstack.backbone.ui.permissions.PermissionMediator;
import org.researchstack.backbone.ui.permissions.PermissionResult;
import org.researchstack.backbone.ui.step.layout.StepLayout;

public class ViewTaskActivity extends AppCompatActivity implements StepCallbacks, PermissionMediator {
    public static final String EXTRA_TASK = "ViewTaskActivity.ExtraTask";
    public static final String EXTRA_TASK_RESULT = "ViewTaskActivity.ExtraTaskResult";
    private static final int REQUEST_PERMISSIONS = 1;

    private Task task;
    private TaskResult taskResult;
    private Step currentStep;
    private StepLayout currentLayout;

    public static Intent newIntent(Context context, Task task) {
        return new Intent(context, ViewTaskActivity.class).putExtra(EXTRA_TASK, task);
    }

    /**
     * This stub ignores savedInstanceState and always starts a fresh TaskResult at the first step,
     * whereas ResearchStack's ViewTaskActivity restores the task, its result and the current step
     * when it is recreated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        task = (Task) getIntent().getSerializableExtra(EXTRA_TASK);
        taskResult = new TaskResult(task.getIdentifier());
        showStep(task.getStepAfterStep(null, taskResult));
    }

    private void showStep(Step step) {
        if (step == null) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_TASK_RESULT, taskResult));
            finish();
            return;
        }
        StepLayout layout;
        try {
            layout = (StepLayout) step.getStepLayoutClass().getConstructor(Context.class).newInstance(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build the layout of step " + step.getIdentifier(), e);
        }
        currentStep = step;
        currentLayout = layout;
        layout.setCallbacks(this);
        layout.initialize(step, taskResult.getStepResult(step.getIdentifier()));
        // a layout may save its step while it is initialized (e.g. a skipped step)
        if (currentLayout == layout) {
            setContentView(layout.getLayout());
        }
    }

    @Override
    public void onSaveStep(int action, Step step, StepResult result) {
        if (action == ACTION_NEXT) {
            taskResult.setStepResultForStepIdentifier(step.getIdentifier(), result != null ? result : new StepResult<>(step));
            showStep(task.getStepAfterStep(step, taskResult));
        } else if (action == ACTION_PREV) {
            if (result != null) {
                taskResult.setStepResultForStepIdentifier(step.getIdentifier(), result);
            }
            Step previous = task.getStepBeforeStep(step, taskResult);
            if (previous == null) {
                setResult(RESULT_CANCELED);
                finish();
            } else {
                showStep(previous);
            }
        }
    }

    /**
     * ResearchStack's ViewTaskActivity only asks the layout, and the layout sends ACTION_PREV
     * itself. This stub goes back on its own, with a null result, when the layout answers false
     * and has not already moved on.
     */
    @Override
    public void onBackPressed() {
        Step shown = currentStep;
        // a layout that answers false may already have gone back through onSaveStep
        if (!currentLayout.isBackEventConsumed() && currentStep == shown && !isFinishing()) {
            onSaveStep(ACTION_PREV, shown, null);
        }
    }

    @Override
    public void requestPermissions(String... permissions) {
        ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
    }

    @Override
    public boolean checkIfShouldShowRequestPermissionRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS && currentLayout instanceof PermissionListener) {
            ((PermissionListener) currentLayout).onPermissionGranted(new PermissionResult(permissions, grantResults));
        }
    }
}
