/*
 * Shows a consent screen for health data access and forwards the user's choice to SampleUploader.
 * The step's MDPermission entries are turned into a read list, a write list and per-type
 * historical flags, and those same three collections feed both the initial "already granted?"
 * check and the authorization request. initialize must run before anything else because it sets
 * step and builds the views through initializeStep. The positive button either advances right away
 * or requests authorization, and the answer comes back through permissionCallback. setCallbacks
 * has to be called before any button is tapped, since the skip action uses callbacks without a
 * check.
 */
package com.lorvirix.axon.model.researchstack.steps.fit.permissions;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvirix.axon.R;
import com.lorvirix.axon.managers.uploader.HealthFitDataType;
import com.lorvirix.axon.managers.uploader.SampleUploader;
import com.lorvirix.axon.model.GoogleFit.MDPermission;
import com.lorvirix.axon.utils.AxonUtils;
import com.lorvirix.cortex.api.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.koin.java.KoinJavaComponent;
import org.researchstack.backbone.ResourcePathManager;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.ViewWebDocumentActivity;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.step.layout.StepLayout;
import org.researchstack.backbone.ui.step.layout.TextViewLinkHandler;
import org.researchstack.backbone.ui.views.SubmitBar;
import org.researchstack.backbone.utils.LocaleUtils;

public class RSGoogleFitPermissionsLayout extends RelativeLayout implements StepLayout {

    public RSGoogleFitPermissionsStep step;
    public StepCallbacks callbacks;
    public Context context;

    public TextView permissionStatus;
    public SubmitBar submitBar;

    /**
     * Compared against MDPermission.getReadWrite(): 1 means read only, 2 write only and 3 both, so
     * an entry with code 3 lands in the read list and the write list.
     */
    public int PERMISSION_READ = 1;
    public int PERMISSION_WRITE = 2;
    public int PERMISSION_READ_WRITE = 3;

    public RSGoogleFitPermissionsLayout(Context context) {
        super(context);
        this.context = context;
    }

    public RSGoogleFitPermissionsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public RSGoogleFitPermissionsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @Override
    public View getLayout() {
        return this;
    }


    @NonNull
    private Map<HealthFitDataType, Boolean> getIncludeHistoricalPerType(RSGoogleFitPermissionsStep step) {
        Map<HealthFitDataType, Boolean> historicalMap = new HashMap<>();

        for (MDPermission permission : step.getPermissions()) {
            // Entries with no subtype are skipped, and so are subtypes that
            // HealthFitDataType.fromString does not resolve, because they return null below.
            if (permission.getSubType() == null) {
                continue;
            }
            HealthFitDataType dataType = HealthFitDataType.fromString(permission.getSubType());
            if ((dataType != null) && ((permission.getReadWrite() == PERMISSION_READ) || (permission.getReadWrite() == PERMISSION_READ_WRITE))) {
                if (!historicalMap.containsKey(dataType)) {
                    historicalMap.put(dataType, permission.includeHistorical());
                }
            }
        }
        return historicalMap;
    }

    /**
     * Keeps types in order of first appearance and drops duplicates: entries [A read, B write, A
     * read/write] give [A].
     */
    private List<HealthFitDataType> getRequiredReadPermissions(RSGoogleFitPermissionsStep step) {
        List<HealthFitDataType> readTypes = new ArrayList<>();

        for (MDPermission permission : step.getPermissions()) {
            if (permission.getSubType() == null) {
                continue;
            }
            HealthFitDataType dataType = HealthFitDataType.fromString(permission.getSubType());
            if ((dataType != null) && ((permission.getReadWrite() == PERMISSION_READ) || (permission.getReadWrite() == PERMISSION_READ_WRITE))) {
                if (!readTypes.contains(dataType)) {
                    readTypes.add(dataType);
                }
            }
        }
        return readTypes;
    }

    /**
     * Same walk as the read list but keeps codes 2 and 3: the entries [A read, B write, A
     * read/write] give [B, A].
     */
    private List<HealthFitDataType> getRequiredWritePermissions(RSGoogleFitPermissionsStep step) {
        List<HealthFitDataType> writeTypes = new ArrayList<>();

        for (MDPermission permission : step.getPermissions()) {
            if (permission.getSubType() == null) {
                continue;
            }
            HealthFitDataType dataType = HealthFitDataType.fromString(permission.getSubType());
            if (dataType != null && (permission.getReadWrite() == PERMISSION_WRITE || permission.getReadWrite() == PERMISSION_READ_WRITE)) {
                if (!writeTypes.contains(dataType)) {
                    writeTypes.add(dataType);
                }
            }
        }
        return writeTypes;
    }

    /**
     * Label and action both follow accessGranted. The action clears both actions after one tap, so
     * a double tap cannot fire twice; onPermissionRejected reinstalls them.
     */
    private void setPositiveAction(SubmitBar submitBar, boolean accessGranted) {
        int positiveActionNameId = accessGranted ? R.string.md_next : R.string.md_grant;
        submitBar.setPositiveTitle(LocaleUtils.getLocalizedString(getContext(), positiveActionNameId));
        submitBar.setPositiveAction(view -> {
            if (accessGranted) {
                permissionCallback.onPermissionGranted(getRequiredReadPermissions(step), getRequiredWritePermissions(step));
            } else {
                // permissionCallback is handed over so that either outcome of the request returns
                // to this layout.
                KoinJavaComponent.get(SampleUploader.class).requestAuthorization(AxonUtils.getActivity(context),
                        getRequiredReadPermissions(step), getRequiredWritePermissions(step), getIncludeHistoricalPerType(step), permissionCallback);
            }
            submitBar.clearActions();
        });
    }

    @Override
    public void initialize(Step step, StepResult previousResult) {
        // The cast requires the framework to pass an RSGoogleFitPermissionsStep, or a
        // ClassCastException is thrown here.
        this.step = (RSGoogleFitPermissionsStep)step;
        // Checked against the same derived lists and flags that a later request would use, so the
        // button label matches what a request would ask for.
        boolean permissionAlreadyGranted = KoinJavaComponent.get(SampleUploader.class).arePermissionsAlreadyGranted(getContext(),
                getRequiredReadPermissions(this.step), getRequiredWritePermissions(this.step), getIncludeHistoricalPerType(this.step));
        initializeStep(permissionAlreadyGranted);
    }

    public void initializeStep(boolean permissionAlreadyGranted) {

        // Attaches the inflated views to this layout, so the findViewById calls below resolve
        // inside it.
        LayoutInflater.from(getContext()).inflate(R.layout.md_layout_google_fit_permissions_step, this, true);

        TextView title = findViewById(R.id.title);
        title.setText(step.getTitle());

        TextView questionTextView = findViewById(R.id.question);
        questionTextView.setText(step.getQuestion());
        questionTextView.setTextColor(step.getPrincipalTextColor());

        TextView text = findViewById(R.id.text);
        if (step.getText() != null && !step.getText().isEmpty()) {
            text.setText(step.getText());
            text.setTextColor(step.getPrincipalTextColor());
        } else {
            text.setVisibility(View.GONE);
        }

        TextView description = findViewById(R.id.description);
        if (step.getDescription() != null && !step.getDescription().isEmpty()) {
            description.setVisibility(View.VISIBLE);
            // The description is rendered as HTML, and link taps go to onLinkClick instead of the
            // default link handling.
            description.setText(Html.fromHtml(step.getDescription()));
            description.setTextColor(step.getSecondaryTextColor());
            description.setMovementMethod(new TextViewLinkHandler()
            {
                @Override
                public void onLinkClick(String url)
                {
                    // The link target is turned into a local document path and opened in
                    // ViewWebDocumentActivity under the step title.
                    String filePath = ResourcePathManager.getInstance().generateAbsolutePath(0, url);

                    Intent intent = ViewWebDocumentActivity.newIntentForContent(getContext(), step.getTitle(), filePath);
                    getContext().startActivity(intent);
                }
            });
        } else {
            description.setVisibility(View.GONE);
        }

        permissionStatus = findViewById(R.id.permission_status);
        // At first this line is only visible when access is already granted; onPermissionRejected
        // later reuses it with a different message.
        permissionStatus.setVisibility(permissionAlreadyGranted ? VISIBLE : GONE);
        String message = LocaleUtils.getLocalizedString(context, R.string.md_gfit_permission_granted);
        permissionStatus.setText(message);

        submitBar = findViewById(R.id.submit_bar);
        submitBar.getPositiveActionView().setVisibility(View.VISIBLE);
        submitBar.setPositiveTitleColor(step.getColorSecondary());
        setPositiveAction(submitBar, permissionAlreadyGranted);


        // A skip button exists only for optional steps.
        submitBar.getNegativeActionView().setVisibility(step.isOptional() ? View.VISIBLE : View.GONE);
        submitBar.setNegativeTitleColor(step.getPrimaryColor());
        submitBar.setNegativeAction(view -> {
            // Skipping moves forward with a null result, and clearing the actions afterwards stops
            // a second tap from saving again.
            callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, null);
            submitBar.clearActions();
        });
    }

    @Override
    public boolean isBackEventConsumed() {
        // Saves a null result with ACTION_PREV and returns false, leaving the back event
        // unconsumed.
        callbacks.onSaveStep(StepCallbacks.ACTION_PREV, step, null);
        return false;
    }

    @Override
    public void setCallbacks(StepCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Built when the instance is created, so it is in place before setPositiveAction first refers
     * to it.
     */
    public SampleUploader.RequestPermissionCallback permissionCallback = new SampleUploader.RequestPermissionCallback() {

        @Override
        public void onPermissionGranted(@Nullable List<HealthFitDataType> readPermissions, @Nullable List<HealthFitDataType> writePermissions) {
            // Sample upload starts only when ApiClient reports a signed-in user; the step moves
            // forward in both cases.
            if (KoinJavaComponent.get(ApiClient.class).getCurrentUser() != null) {
                KoinJavaComponent.get(com.lorvirix.axon.managers.uploader.SampleUploader.class).startSamplesUpload(getContext(), true);
            }

            // Guarded because authorization can finish without setCallbacks ever having been
            // called.
            if (callbacks != null) {
                callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, null);
            }
        }

        @Override
        public void onPermissionRejected() {
            String message = LocaleUtils.getLocalizedString(context, R.string.md_gfit_permission_not_granted);
            Toast.makeText(context,message,Toast.LENGTH_SHORT).show();
            // Optional steps only get the toast; a required step also replaces the status text
            // with the "required" message and makes it visible.
            if (!step.isOptional()) {
                message = LocaleUtils.getLocalizedString(context, R.string.md_gfit_permission_are_required);
                permissionStatus.setText(message);
                permissionStatus.setVisibility(View.VISIBLE);
            }
            // The tap cleared all actions, so the grant and skip actions have to be put back for a
            // retry.
            setPositiveAction(submitBar, false);
            submitBar.setNegativeAction(view -> {
                callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, null);
                submitBar.clearActions();
            });
        }
    };
}
