/*
 * Scans a barcode with the camera inside a ResearchStack step and saves the decoded text as the
 * step's result. initialize casts the step, reuses or creates the result, and builds the views;
 * then the same check runs again on permission grant, choosing between a live scanner and an error
 * panel. The error panel's button either asks the host PermissionMediator for the camera
 * permission or opens the app's system settings and finishes the activity. Window focus changes
 * and detachment pause the camera, and focus gain resumes it only under the same conditions.
 * setCallbacks must be called before any path that saves the step, because callbacks is used
 * without a null check.
 */
package com.lorvirix.axon.model.researchstack.steps.capture.barcode;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoderFactory;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.lorvirix.axon.R;
import com.lorvirix.axon.model.researchstack.view.MDDecoratedBarcodeView;
import com.lorvirix.axon.utils.AxonUtils;

import java.util.Arrays;
import java.util.List;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.permissions.PermissionListener;
import org.researchstack.backbone.ui.permissions.PermissionMediator;
import org.researchstack.backbone.ui.permissions.PermissionResult;
import org.researchstack.backbone.ui.step.layout.StepLayout;
import org.researchstack.backbone.ui.views.SubmitBar;
import org.researchstack.backbone.utils.LocaleUtils;

public class RSBarcodeScannerLayout extends RelativeLayout implements StepLayout, PermissionListener
{
    //region Variables
    public Context context;
    /**
     * Used to leave the step on a scan, a skip, the back key, or an optional step on a device
     * without a camera.
     */
    public StepCallbacks callbacks;
    /**
     * Set by casting in initialize, so any other step type fails there with a ClassCastException.
     */
    public RSBarcodeScannerStep step;
    /**
     * Holds the scanned text, or null after a skip.
     */
    public StepResult<String> result;

    /**
     * These views stay null until initializeStep looks them up.
     */
    public RelativeLayout barcodeViewContainer;
    public LinearLayout cameraErrorContainer;
    public Button requestCameraPermissionButton;
    public TextView error;
    public MDDecoratedBarcodeView barcodeView;
    //endregion


    //region Constructors
    public RSBarcodeScannerLayout(Context context)
    {
        super(context);
        // Kept for permission checks, inflation, localized strings and starting the settings
        // activity.
        this.context = context;
    }


    public RSBarcodeScannerLayout(Context context, AttributeSet set)
    {
        super(context, set);
        this.context = context;
    }


    public RSBarcodeScannerLayout(Context context, AttributeSet set, int defStyle)
    {
        super(context, set, defStyle);
        this.context = context;
    }
    //endregion


    //region Private Methods
    /**
     * Shows the scanner or an error, depending on the camera permission and the presence of a camera.
     * Also invoked after a successful camera permission request for this step to start the scanner.
     */
    private void updateLayoutBasedUponCameraPermissionAndPresence()
    {
        // Permission is checked first, so without it the camera presence is never tested and an
        // optional step is not auto-skipped.
        if (needsToRequestPermissions())
        {
            handleMissingCameraPermission();
        }
        else
        {
            if (AxonUtils.deviceHasCamera(context))
            {
                cameraErrorContainer.setVisibility(GONE);
                barcodeViewContainer.setVisibility(VISIBLE);
                barcodeView.resume();
            }
            else
            {
                handleNoCameraPresent();
            }
        }
    }


    /**
     * This method will check and return a boolean value indicating if camera permission is not granted.
     *
     * @return true if need to request permissions, false if permissions already granted
     */
    private boolean needsToRequestPermissions()
    {
        int cameraPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);

        // A missing permission counts as anything other than PERMISSION_GRANTED.
        return cameraPermission != PackageManager.PERMISSION_GRANTED;
    }


    /**
     * This method creates a DecoderFactory instance which is set onto the BarcodeView to limit the
     * barcode types to detect during the task.
     *
     * @return the decoder factory
     */
    private DecoderFactory createDecoderFactory()
    {
        // Seventeen formats in a fixed-size list; a format not listed here is not decoded.
        List<BarcodeFormat> formats = Arrays.asList(
            BarcodeFormat.AZTEC,
            BarcodeFormat.CODABAR,
            BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93,
            BarcodeFormat.CODE_128,
            BarcodeFormat.DATA_MATRIX,
            BarcodeFormat.EAN_8,
            BarcodeFormat.EAN_13,
            BarcodeFormat.ITF,
            BarcodeFormat.MAXICODE,
            BarcodeFormat.PDF_417,
            BarcodeFormat.QR_CODE,
            BarcodeFormat.RSS_14,
            BarcodeFormat.RSS_EXPANDED,
            BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E,
            BarcodeFormat.UPC_EAN_EXTENSION
        );

        // The factory builds readers limited to the given formats.
        return new DefaultDecoderFactory(formats);
    }


    /**
     * This method will set the layout for when the step shows that the camera permission is not granted
     */
    private void handleMissingCameraPermission()
    {
        error.setText(LocaleUtils
            .getLocalizedString(context, R.string.md_camera_permission_not_granted));
        barcodeViewContainer.setVisibility(GONE);
        cameraErrorContainer.setVisibility(VISIBLE);

        // The button uses the step's primary color, with a text color computed to contrast with
        // it.
        requestCameraPermissionButton.setBackgroundColor(step.getPrimaryColor());
        requestCameraPermissionButton.setTextColor(AxonUtils
            .getContrastColor(step.getPrimaryColor()));

        // Shown explicitly because the no-camera branch hides the same button.
        requestCameraPermissionButton.setVisibility(VISIBLE);
    }


    /**
     * This method will set the layout for when the step shows that there is no camera available on the device
     */
    private void handleNoCameraPresent()
    {
        // An optional step is skipped at once with a null result and no message; a required step
        // shows the error without the permission button, since granting access would not help.
        if (step.isOptional())
        {
            callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, null);
        }
        else
        {
            error.setText(LocaleUtils.getLocalizedString(context, R.string.md_image_capture_step_no_camera_error));
            barcodeViewContainer.setVisibility(GONE);
            cameraErrorContainer.setVisibility(VISIBLE);
            requestCameraPermissionButton.setVisibility(GONE);
        }
    }
    //endregion


    //region Overrides
    @Override
    public void initialize(Step step, StepResult result)
    {
        this.step = (RSBarcodeScannerStep) step;
        // With no earlier result, a fresh one bound to this step is created.
        this.result = result != null ? result : new StepResult<>(step);
        // Cleared so the focus and detach handlers skip the scanner until initializeStep finds the
        // new view.
        barcodeView = null;

        initializeStep();
    }


    public void initializeStep()
    {
        // attachToRoot is true, so the inflated children become children of this layout and
        // findViewById works on it.
        LayoutInflater.from(context).inflate(R.layout.md_layout_barcode_scanner_step, this, true);

        SubmitBar submitBar = findViewById(R.id.submit_bar);

        // On an optional step only the negative (skip) action is visible, and it saves a null
        // result; on a required step the bar is hidden, so only a scan or the back key leaves.
        if (step.isOptional())
        {
            submitBar.setNegativeAction(v -> {
                result.setResult(null);
                callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, result);
            });
            submitBar.setNegativeTitleColor(step.getPrimaryColor());
            submitBar.getPositiveActionView().setVisibility(View.GONE);
            submitBar.getNegativeActionView().setVisibility(View.VISIBLE);
        }
        else
            submitBar.setVisibility(View.GONE);

        // Without step text, the text view keeps whatever the inflated layout gives it.
        if(step.getStepText() != null) {
            ((TextView) findViewById(R.id.barcode_step_text)).setText(step.getStepText());
        }

        barcodeViewContainer = findViewById(R.id.barcode_view_container);
        cameraErrorContainer = findViewById(R.id.camera_error_container);
        requestCameraPermissionButton = findViewById(R.id.button_open_app_settings);
        error = findViewById(R.id.camera_error_text);

        barcodeView = findViewById(R.id.barcode_scanner);
        // The decoder factory is set before decoding starts so that only the listed formats are
        // tried.
        barcodeView.getBarcodeView().setDecoderFactory(createDecoderFactory());
        // Continuous decoding can call the callback many times, which is why the callback pauses
        // the scanner on success.
        barcodeView.decodeContinuous(barcodeCallback);
        barcodeView.setStatusText("");
        barcodeView.getViewFinder().setVisibility(INVISIBLE);

        requestCameraPermissionButton.setOnClickListener(v ->
        {
            // If the rationale should be shown, the mediator asks for the permission again;
            // otherwise, or when the context is not a PermissionMediator, the app's settings page
            // opens and the current activity is finished.
            if (context instanceof PermissionMediator && ((PermissionMediator) context).checkIfShouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
            {
                ((PermissionMediator) context).requestPermissions(Manifest.permission.CAMERA);
            }
            else
            {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
                context.startActivity(intent);
                AxonUtils.getActivity(context).finish();
            }
        });

        // Runs once at setup; later runs come from onPermissionGranted.
        updateLayoutBasedUponCameraPermissionAndPresence();
    }


    @Override
    public boolean isBackEventConsumed()
    {
        // Back saves with ACTION_PREV and a null result, then returns false so the event is not
        // reported as consumed.
        callbacks.onSaveStep(StepCallbacks.ACTION_PREV, step, null);
        return false;
    }


    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Detaching can happen before initialize has found the scanner, hence the null check.
        if (barcodeView != null)
        {
            barcodeView.pause();
        }
    }


    @Override
    public void onPermissionGranted(@NonNull PermissionResult permissionResult)
    {
        // Reruns the same decision, so a device without a camera still gets the no-camera handling
        // after the grant.
        updateLayoutBasedUponCameraPermissionAndPresence();
    }


    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        super.onWindowFocusChanged(hasWindowFocus);

        // Pause the scanner while the window has no focus
        if (barcodeView != null)
        {
            // The camera is resumed only as the update method does: with the permission and a camera.
            if (hasWindowFocus && !needsToRequestPermissions() && AxonUtils.deviceHasCamera(context))
            {
                barcodeView.resume();
            }
            else if (!hasWindowFocus)
            {
                // Unlike pause, this waits for the camera to close before returning.
                barcodeView.pauseAndWait();
            }
        }
    }


    @Override
    public View getLayout()
    {
        // The step layout is this view itself.
        return RSBarcodeScannerLayout.this;
    }


    @Override
    public void setCallbacks(StepCallbacks stepCallbacks)
    {
        this.callbacks = stepCallbacks;
    }
    //endregion


    //region Callbacks
    /**
     * Saves the text of a found barcode as the step result, or shows a message when the result is empty
     */
    public BarcodeCallback barcodeCallback = new BarcodeCallback()
    {
        @Override
        public void barcodeResult(BarcodeResult barcodeResult)
        {
            // A result counts only with non-null, non-empty text; the scanner is paused before
            // saving so no second result arrives while the step moves on.
            if (barcodeResult != null && barcodeResult.getText() != null && !barcodeResult.getText().isEmpty())
            {
                barcodeView.pause();
                result.setResult(barcodeResult.getText());
                callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, result);
            }
            else
            {
                // An empty result only shows a short message and scanning continues.
                Toast
                    .makeText(context, LocaleUtils.getLocalizedString(context, R.string.md_barcode_scanner_step_empty), Toast.LENGTH_SHORT)
                    .show();
            }
        }

        // Candidate points are ignored, and the viewfinder that could show them is hidden in
        // initializeStep.
        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints)
        {
            // DO NOTHING
        }
    };
    //endregion
}
