/*
 * Shows an instruction screen: a title, a description with in-app links, an optional image loaded
 * from the step's facet file, and a Next button that saves a true result. For steps that require
 * Bluetooth, Next instead runs a gate. If Bluetooth is off, a toast is shown. If fine location is
 * not granted, a dialog asks for it. Only then does the step end. A broadcast receiver registered
 * in initializeStep follows adapter state changes, swaps the on/off icon and shows or hides Next,
 * and it is unregistered in onDetachedFromWindow under the same Bluetooth condition.
 * onPermissionGranted re-enters the gate once location access arrives.
 */
package com.lorvirix.axon.model.researchstack.steps.instruction;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.lorvirix.axon.Axon;
import com.lorvirix.axon.MDAxonInternal;
import com.lorvirix.axon.R;
import com.lorvirix.axon.utils.AxonUtils;
import com.lorvirix.cortex.model.contextobjects.Facet;

import java.io.FileNotFoundException;

import org.researchstack.backbone.ResourcePathManager;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.ViewWebDocumentActivity;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.permissions.PermissionListener;
import org.researchstack.backbone.ui.permissions.PermissionMediator;
import org.researchstack.backbone.ui.permissions.PermissionResult;
import org.researchstack.backbone.ui.step.layout.StepLayout;
import org.researchstack.backbone.ui.step.layout.TextViewLinkHandler;
import org.researchstack.backbone.ui.views.SubmitBar;

public class RSInstructionLayout extends RelativeLayout implements StepLayout, PermissionListener {
    public Context context;

    public RSInstructionStep step;
    public StepCallbacks callbacks;
    public ImageView instructionImageView;
    public TextView instructionSummary;
    public SubmitBar submitBar;

    public RSInstructionLayout(Context context) {
        super(context);
        this.context = context;
    }

    public RSInstructionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public RSInstructionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @Override
    public void initialize(Step step, StepResult result) {
        // The framework must supply an RSInstructionStep; any other Step fails this cast.
        this.step = (RSInstructionStep) step;
        initializeStep();
    }

    @Override
    public View getLayout() {
        return this;
    }

    @Override
    public boolean isBackEventConsumed() {
        // Saves a null result with ACTION_PREV and returns false, so the back event is left
        // unconsumed.
        callbacks.onSaveStep(StepCallbacks.ACTION_PREV, step, null);
        return false;
    }

    @Override
    public void setCallbacks(StepCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void initializeStep() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.md_layout_instruction_step, this, true);
        instructionImageView = findViewById(R.id.instruction_image);

        TextView text = findViewById(R.id.title);
        if (step.getText() != null && !step.getText().isEmpty()) {
            text.setVisibility(View.VISIBLE);
            text.setText(step.getText());
            text.setTextColor(step.getPrincipalTextColor());
        } else {
            text.setVisibility(View.GONE);
        }

        instructionSummary = findViewById(R.id.description);
        if (step.getDescription() != null && !step.getDescription().isEmpty()) {
            instructionSummary.setVisibility(View.VISIBLE);
            instructionSummary.setText(step.getDescription());
            instructionSummary.setTextColor(step.getSecondaryTextColor());
            instructionSummary.setMovementMethod(new TextViewLinkHandler() {
                @Override
                public void onLinkClick(String url) {
                    String filePath = ResourcePathManager.getInstance().generateAbsolutePath(0, url);

                    Intent intent = ViewWebDocumentActivity
                            .newIntentForContent(getContext(), step.getTitle(), filePath);
                    getContext().startActivity(intent);
                }
            });
        } else {
            instructionSummary.setVisibility(View.GONE);
        }

        ProgressBar progressBar = findViewById(R.id.md_loader);
        // Tints the loading spinner with the step's primary color.
        progressBar.getIndeterminateDrawable().setColorFilter(step.getPrimaryColor(), PorterDuff.Mode.SRC_IN);

        // The spinner is shown while a facet exists and is hidden only after a bitmap is set; if
        // the file is missing or decodes to null, the spinner stays and no image appears.
        if (step.getFacet() != null) {
            progressBar.setVisibility(View.VISIBLE);
            Facet facet = step.getFacet();
            Bitmap bitmap = null;
            try {
                // The image file is looked up by the facet's filename in the general output
                // directory of the shared Axon instance.
                bitmap = AxonUtils.getBitmapFromFile(((MDAxonInternal) Axon.sharedInstance()).getGeneralOutputDirectory(), facet.getFilename());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                try {
                    instructionImageView.setImageBitmap(bitmap);
                    progressBar.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        submitBar = findViewById(R.id.submit_bar);
        submitBar.getNegativeActionView().setVisibility(View.GONE);
        submitBar.setPositiveTitle(R.string.rsb_next);
        submitBar.setPositiveTitleColor(step.getColorSecondary());
        // Default Next ends the step at once; the Bluetooth branch below replaces this action.
        submitBar.setPositiveAction(view -> {
            endStep();
        });

        if (step.isBluetoothRequired()) {
            submitBar.setPositiveTitle(R.string.rsb_next);

            submitBar.setPositiveAction(view -> {
                proceedToNextStepBT();
            });

            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // The receiver is registered on the context field, which is the context
            // onDetachedFromWindow unregisters from when the step requires Bluetooth.
            context.registerReceiver(mReceiver, filter);

            // The image gets a fixed height of 155 dp, converted to pixels and truncated: at
            // density 2.0 that is 310 px, at 1.5 it is 232 px.
            float heightInDp = 155;
            final float scale = context.getResources().getDisplayMetrics().density;
            int heightInPixels = (int) (heightInDp * scale);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightInPixels, 0.0F);
            instructionImageView.setLayoutParams(imageParams);

            // Sets the icon and Next visibility from the current adapter state, because the
            // receiver only reacts to later changes.
            setBluetoothStateUI();
        }
    }

    @Override
    public void onPermissionGranted(@NonNull PermissionResult permissionResult) {
        // Only a granted fine-location result counts; the gate then runs again from the Bluetooth
        // check, so an adapter switched off in the meantime is caught.
        if (permissionResult.containsResult(Manifest.permission.ACCESS_FINE_LOCATION) &&
                permissionResult.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            proceedToNextStepBT();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Mirrors the registration condition in initializeStep, so the receiver is unregistered
        // only when it was registered.
        if (step.isBluetoothRequired()) {
            context.unregisterReceiver(mReceiver);
        }
    }

    private void endStep() {
        // A completed instruction step always records true; the actions are cleared so repeated
        // taps cannot save twice.
        StepResult<Boolean> result = new StepResult<>(step);
        result.setResult(true);
        callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, result);
        submitBar.clearActions();
    }

    /**********************************************************************************************/
    /* BLUETOOTH */
    /**********************************************************************************************/

    private void setBluetoothStateUI() {
        // Next is visible only when the device has BLE, an adapter exists and that adapter is
        // enabled.
        if (checkCompatibilityWithBle() && isBluetoothEnabled()) {
            instructionImageView
                    .setImageDrawable(context.getResources().getDrawable(R.drawable.bluetooth_on));
            submitBar.getPositiveActionView().setVisibility(VISIBLE);
        } else {
            instructionImageView
                    .setImageDrawable(context.getResources().getDrawable(R.drawable.bluetooth_off));
            submitBar.getPositiveActionView().setVisibility(GONE);
        }
    }

    private void proceedToNextStepBT() {
        // The checks run in a fixed order, Bluetooth on before location permission, and the step
        // ends only when both pass.
        if (!isBluetoothEnabled()) {
            requestEnableBluetooth();
        } else if (!hasBluetoothPermissions()) {
            requestBluetoothPermissions();
        } else {
            endStep();
        }
    }

    private boolean isBluetoothEnabled() {
        final BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A device with no adapter counts as Bluetooth off.
        return (bluetoothManager.getAdapter() != null) && (bluetoothManager.getAdapter().isEnabled());
    }

    private void requestEnableBluetooth() {
        // Only tells the user that Bluetooth is needed; nothing here turns the adapter on.
        Toast.makeText(context, context.getString(R.string.bluetooth_needed), Toast.LENGTH_LONG).show();
    }

    private void requestBluetoothPermissions() {
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.bluetooth_permission_request_msg)
                .setTitle(R.string.bluetooth_permission_request_title)
                .setPositiveButton(R.string.zxing_button_ok, (dialogInterface, i) -> {
                    // Permission is requested only when the hosting context is a
                    // PermissionMediator; otherwise a toast tells the user how to grant it.
                    if (getContext() instanceof PermissionMediator) {
                        PermissionMediator mediator = (PermissionMediator) getContext();
                        mediator.requestPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
                    } else {
                        Toast.makeText(getContext(), getContext().getString
                                (R.string.bluetooth_enable_permission_directions), Toast.LENGTH_LONG).show();
                    }
                }).show();
    }

    private boolean hasBluetoothPermissions() {
        // Fine location access is the only permission this gate checks.
        return ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean checkCompatibilityWithBle() {
        // Each failing condition is logged under the BluetoothStep tag and treated as
        // incompatible.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.e("BluetoothStep", context.getString(R.string.ble_not_supported));
            return false;
        }

        final BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null || bluetoothManager.getAdapter() == null) {
            Log.e("BluetoothStep", context.getString(R.string.bluetooth_not_available));
            return false;
        }
        return true;
    }

    public final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // If the state extra is missing, the ERROR default matches no case below and
                // nothing happens.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // Only the settled ON and OFF states refresh the UI; the transitional states are
                // just logged.
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.i("BluetoothStep", "Bluetooth off");
                        setBluetoothStateUI();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.i("BluetoothStep", "Turning Bluetooth off...");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.i("BluetoothStep", "Bluetooth on");
                        setBluetoothStateUI();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.i("BluetoothStep", "Turning Bluetooth on...");
                        break;
                }
            }
        }
    };
}
