/*
 * Builds and checks the answer view for a numeric question, either as a typed entry field or, when
 * the step has a device type, as a three-stage Bluetooth scale flow that fills the value from a
 * weight reading. getBodyView inflates one of two layouts and binds the views into fields that
 * every later method uses, so it must run before getStepResult or getBodyAnswerState. In the
 * device flow, executeMarsdenProcess scans, picks the strongest device and reads it;
 * setDeviceFlowState and the three show methods switch which views are visible. getStepResult
 * stores the entry text, and getBodyAnswerState checks it against the step's optional bounds.
 */
package com.lorvirix.axon.model.researchstack.steps.numeric;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.lorvirix.axon.R;
import com.lorvirix.axon.model.researchstack.view.MDEditText;
import com.lorvirix.cortex.blegattsample.MarsdenScaleBleService;
import com.lorvirix.cortex.blegattsample.MarsdenWeight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kotlin.Unit;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;
import org.researchstack.backbone.ui.views.SubmitBar;
import org.researchstack.backbone.utils.TextUtils;

/**
 * Implementation that represents UI that can be used for answers that require a numeric input from the user.
 *
 */
@SuppressWarnings("deprecation")
public class RSNumericBody implements StepBody {

    public final String TAG = "RSNumericBody";

    /**
     * The declaration order is used: setDeviceFlowState compares ordinals, so DISCOVERING <
     * READING < DONE must stay in this order.
     */
    public enum DeviceFlowState { DISCOVERING, READING, DONE }

    /**
     * Kept so getBodyAnswerState can emphasise errors only when it equals VIEW_TYPE_COMPACT.
     */
    public int viewType;

    public ViewGroup parent;
    public Context context;
    public RSNumericStep step;
    public StepResult<String> result;
    public MDEditText textEntry;
    public InputMethodManager inputMethodManager;
    public TextView unitsText;
    public TextView question;
    public TextView errorText;
    public SubmitBar submitBar;
    public View stepDivider12;
    public View stepDivider23;
    public TextView step1, step2, step3;
    public TextView status1, status2, status3;

    /**
     * Replaced on every attempt; the previous instance is cancelled first so that two scans or
     * reads never run at once.
     */
    public MarsdenScaleBleService scaleBleService;
    /**
     * Set in getBodyView; getStepResult uses it to decide whether to hide the soft keyboard.
     */
    public boolean isBluetoothDeviceStep;

    public ImageView loadingIndicator;
    public Button retryButton;

    @SuppressWarnings("unchecked")
    public RSNumericBody(Step step, StepResult result) {
        this.step = (RSNumericStep) step;
        // With no stored result, an empty StepResult is created for this step, so later code can
        // call result methods without a null check.
        this.result = result != null ? result : new StepResult<>(step);
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        this.parent = parent;
        this.viewType = viewType;
        context = parent.getContext();

        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        View rootView = null;
        // A non-null device type selects the scale layout; in that case the measure_result view
        // takes the place of a typed entry field.
        if(step.getDeviceType() != null) {
            isBluetoothDeviceStep = true;

            rootView = inflater.inflate(R.layout.md_body_numeric_ihealth_step, parent, false);

            // The submit bar belongs to the enclosing parent layout rather than to the inflated
            // root, so it may be absent and every use checks for null.
            submitBar = parent.findViewById(R.id.rsb_submit_bar);

            loadingIndicator = rootView.findViewById(R.id.loading_animation);
            loadingIndicator.setBackgroundResource(R.drawable.loading_animation);
            retryButton = rootView.findViewById(R.id.retry_button);
            retryButton.setOnClickListener(view -> executeMarsdenProcess());

            textEntry = rootView.findViewById(R.id.measure_result);
            errorText = rootView.findViewById(R.id.errorText);
            unitsText = rootView.findViewById(R.id.units);

            step1 = rootView.findViewById(R.id.step1);
            status1 = rootView.findViewById(R.id.measure_status1);
            stepDivider12 = rootView.findViewById(R.id.divider12);
            step2 = rootView.findViewById(R.id.step2);
            status2 = rootView.findViewById(R.id.measure_status2);
            stepDivider23 = rootView.findViewById(R.id.divider23);
            step3 = rootView.findViewById(R.id.step3);
            status3 = rootView.findViewById(R.id.measure_status3);

            // The positive action stays hidden until showResultValue has a reading, and the
            // negative action is turned into a second retry control.
            if(submitBar != null) {
                View positive = submitBar.getPositiveActionView();
                positive.setVisibility(View.GONE);

                TextView negative = (TextView) submitBar.getNegativeActionView();
                negative.setText(R.string.retry_button_text);
                negative.setOnClickListener(view -> executeMarsdenProcess());
            }
        } else {
            isBluetoothDeviceStep = false;

            rootView = inflater.inflate(R.layout.md_body_numeric_step, parent, false);

            //formatting
            TextView units = rootView.findViewById(R.id.units);
            units.setText(step.getUnits());
            units.setTextColor(step.getPrincipalTextColor());
            unitsText = units;

            textEntry = rootView.findViewById(R.id.step_edittext);
            textEntry.styleView(step.getColorSecondary());
            if(step.getPlaceholder() != null) {
                textEntry.setHint(step.getPlaceholder());
            } else {
                textEntry.setHint(R.string.rsb_hint_step_body_text);
            }
            if(step.isDecimal()) {
                textEntry.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED |
                        InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
            } else {
                textEntry.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED |
                        InputType.TYPE_CLASS_NUMBER);
            }
            //if no extra information passed to step, solely display text
            if(step.getUnits() == null || step.getUnits().isEmpty()) {
                //remove the units view
                rootView.findViewById(R.id.units).setVisibility(View.GONE);
            }
            // Side margins are applied only to the typed-entry layout; the device layout keeps its
            // own parameters.
            Resources res = parent.getResources();
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout
                    .LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams
                    .WRAP_CONTENT);
            lp.leftMargin = res.getDimensionPixelSize(R.dimen.md_step_margin_left);
            lp.rightMargin = res.getDimensionPixelSize(R.dimen.md_step_margin_right);
            rootView.setLayoutParams(lp);

        }

        question = rootView.findViewById(R.id.question);
        question.setText(step.getQuestion());
        question.setTextColor(step.getPrincipalTextColor());

        // A stored answer is copied back into the field, so returning to the step shows the
        // earlier value.
        if (result.getResult() != null) {
            textEntry.setText(result.getResults().get("answer"));
        }

        // For the device flow this units text is cleared just below and is only set again from the
        // reading's weight type.
        unitsText.setText(step.getUnits());

        //Prefill measurement value text view if bluetooth step
        if(step.getDeviceType() != null) {
            //start the measurement on the weight scale if there is no value already in result
            unitsText.setText("");
            // A stored value is shown as a reading in kg and the flow jumps to DONE without
            // scanning again; an empty result starts a new scan.
            if(!TextUtils.isEmpty(result.getResult())) {
                showResultValue(new MarsdenWeight(Float.parseFloat(result.getResult()), "kg"));
                setDeviceFlowState(DeviceFlowState.DONE);
            } else {
                executeMarsdenProcess();
            }
        }

        return rootView;
    }

    @Override
    public StepResult getStepResult(boolean skipped) {
        // A hidden step always records its default value, whatever is in the field; a skipped step
        // records null rather than the text.
        if (step.isHidden()) {
            result.setResult(step.getHiddenDefaultValue());
        } else {
            if (skipped) {
                result.setResult(null);
            } else {
                result.setResult(textEntry.getText().toString());
            }
            inputMethodManager.hideSoftInputFromWindow(parent.getWindowToken(), 0);
        }

        // For typed entry the keyboard is hidden on every call, including for hidden steps, which
        // skip the branch above.
        if(!isBluetoothDeviceStep) {
            inputMethodManager.hideSoftInputFromWindow(parent.getWindowToken(), 0);
        }

        return result;
    }

    @Override
    public BodyAnswer getBodyAnswerState() {
        if (step.isHidden()) {
            return BodyAnswer.VALID;
        }

        //change text color and hint string
        question.setTextColor(parent.getResources().getColor(R.color.md_step_text_entry_color));
        // Colours are reset to the normal entry colour first, so an emphasis left by an earlier
        // failed check is cleared before this one runs.
        ViewCompat.setBackgroundTintList(textEntry, ColorStateList.valueOf(parent.getResources()
                .getColor(R.color.md_step_text_entry_color)));

        // A value of 0 is only a placeholder; the range checks below read numInput only after the
        // text has parsed.
        float numInput = 0;
        boolean hasMin = false;
        boolean hasMax = false;
        boolean invalidValues = false;
        boolean aboveMinimum = false;
        boolean belowMaximum = false;

        BodyAnswer answer = BodyAnswer.VALID;

        // Each bound is treated as present only when its float form is set; a bound that is not
        // set counts as unlimited on that side.
        if (step.getMinimumFloat() != null) {
            hasMin = true;
        }
        if (step.getMaximumFloat() != null) {
            hasMax = true;
        }

        // Unparseable text is INVALID. Empty text is INVALID only for a required step. For an
        // optional step it stays valid and the range is not checked.
        if(!TextUtils.isEmpty(textEntry.getText().toString())) {
            // Any parse failure, for example "12.5.1" or a lone "-", makes the answer INVALID with
            // no message.
            try {
                numInput = Float.parseFloat(textEntry.getText().toString());
            } catch (Exception e) {
                answer = BodyAnswer.INVALID;
            }
        } else {
            if(!step.isOptional()) {
                answer = BodyAnswer.INVALID;
            }
        }

        // Range checks run only for text that parsed. Example: with min 10, max 20 and input "25",
        // aboveMinimum is true and belowMaximum is false, so the answer becomes
        // md_numeric_step_invalid with "10" and "20", or "10.0" and "20.0" for a decimal step.
        if(answer.isValid() && !TextUtils.isEmpty(textEntry.getText().toString())) {
            if(hasMin) {
                if(numInput >= step.getMinimumFloat()) { //user input passes minimum value if it exists
                    aboveMinimum = true;
                }
            } else { //minimum = -inf
                aboveMinimum = true;
            }
            if(hasMax) {
                if(numInput <= step.getMaximumFloat()) { //user input passes max value if it exists
                    belowMaximum = true;
                }
            } else { //maximum = +inf
                belowMaximum = true;
            }

            //process condition if there's both a minimum and a maximum value
            if(hasMin && hasMax) {
                if(!aboveMinimum || !belowMaximum) {
                    invalidValues = true;
                }
            } else if(hasMin) {
                if(!aboveMinimum) {
                    invalidValues = true;
                }
            } else if(hasMax){
                if(!belowMaximum) {
                    invalidValues = true;
                }
            }

            //handle invalid inputs
            if(invalidValues) {
                // Bounds in the message are shown in the step's own number form, the float form
                // when decimal and the int form otherwise.
                if (hasMin && hasMax) {
                    answer = new BodyAnswer(false, R.string.md_numeric_step_invalid,
                            String.valueOf(step.isDecimal() ? (Object) step.getMinimumFloat() : step.getMinimumInt()),
                            String.valueOf(step.isDecimal() ? (Object) step.getMaximumFloat() : step.getMaximumInt()));
                } else if (hasMin) {
                    answer = new BodyAnswer(false, R.string.md_numeric_step_below_min,
                            String.valueOf(step.isDecimal() ? (Object) step.getMinimumFloat() : step.getMinimumInt()));
                } else if (hasMax) {
                    answer = new BodyAnswer(false, R.string.md_numeric_step_above_max,
                            String.valueOf(step.isDecimal() ? (Object) step.getMaximumFloat() : step.getMaximumInt()));
                }
            }
        } else if(!answer.isValid()) {
            // Only parse failures and missing required input reach here. They are emphasised only
            // in the compact view type. Range failures return a message without changing colours.
            if(viewType == VIEW_TYPE_COMPACT) {
                question.setTextColor(parent.getResources().getColor(R.color.emphasis));
                ViewCompat.setBackgroundTintList(textEntry, ColorStateList.valueOf(parent
                        .getResources().getColor(R.color.emphasis)));
            }
        }
        return answer;
    }

    private void executeMarsdenProcess() {
        // The scan uses android.bluetooth.le APIs from API 21; older devices only get a toast and
        // the flow does not start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            executeMarsdenProcessApi21();
        } else {
            Toast.makeText(context, "This version of Android does not support required Bluetooth capability", Toast.LENGTH_LONG).show();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void executeMarsdenProcessApi21() {
        // The step is marked empty while a measurement is being taken; showResultValue posts false
        // once a reading is shown.
        StepBody.isStepEmpty.postValue(true);

        // The description view is looked up in the parent layout and cleared if present, to give
        // the flow's status views more room.
        TextView descr = parent.findViewById(R.id.description);
        if(descr != null)
            descr.setText("");

        if(scaleBleService != null) {
            scaleBleService.cancel();
        }

        scaleBleService = new MarsdenScaleBleService(context.getApplicationContext());

        // Created fresh on each attempt, so after a retry the same device can be read again.
        Set<BluetoothDevice> discoveredDevices = new HashSet<>();

        errorText.setText("");
        showLoadingIndicator();
        setDeviceFlowState(DeviceFlowState.DISCOVERING);

        // When the scan callback runs, an empty result list ends the attempt with the retry view
        // and a no-devices message.
        scaleBleService.scanFor(7000, scanResults -> {
            if(scanResults.isEmpty()) {
                showRetryButton();
                Toast.makeText(context, context.getString(R.string.no_devices_found_toast), Toast.LENGTH_LONG).show();
                errorText.setText(R.string.no_devices_found_message);
            } else {
                ArrayList<ScanResult> scanResultsL = new ArrayList<>(scanResults);
                // As an extra measure, sort the results by rssi, strongest (nearest) first, just in
                // case they aren't yet sorted
                Collections.sort(scanResultsL, (o1, o2) -> Integer.compare(o2.getRssi(), o1.getRssi()));

                // The comparator sorts by descending RSSI, so -40 comes before -70 and index 0 is
                // the strongest signal.
                BluetoothDevice device = scanResultsL.get(0).getDevice();
                // If the callback runs again with the same strongest device, nothing happens, so
                // one attempt never starts a second read on that device.
                if(discoveredDevices.contains(device)) {
                    //already looking at this device, duplicate scan result
                } else {
                    discoveredDevices.add(device);
                    setDeviceFlowState(DeviceFlowState.READING);

                    // The read is given 7000 doubled, that is 14000, twice the value given to the
                    // scan.
                    scaleBleService.readScale(device, 7000 * 2, scaleRead -> {
                        if (scaleRead == null) {
                            showRetryButton();
                            Toast.makeText(context, context.getString(R.string.unable_to_read_device_toast), Toast.LENGTH_LONG).show();
                            errorText.setText(R.string.unable_to_read_device_message);
                        } else {
                            // A gross weight of exactly 0 is rejected and needs a retry; any other
                            // value is shown and the flow moves to DONE.
                            if (scaleRead.getGrossWeight().getWeight() == 0) {
                                showRetryButton();
                                errorText.setText(R.string.invalid_weight_device_message);
                            } else {
                                setDeviceFlowState(DeviceFlowState.DONE);
                                showResultValue(scaleRead.getGrossWeight());
                            }
                        }
                        // we don't go back to the scanning ui until the user clicks
                        // retry or next.
                       return Unit.INSTANCE;
                    });
                }
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * This cast depends on getBodyView having set loading_animation as the indicator's background.
     */
    private AnimationDrawable getLoadingAnimator() {
        return (AnimationDrawable) loadingIndicator.getBackground();
    }

    /**
     * A stage is drawn as complete once the state has reached it. Example: READING (ordinal 1)
     * marks step 1 and step 2 and the first divider complete, keeps the second divider and step 3
     * pending, and shows only status2.
     */
    private void setDeviceFlowState(DeviceFlowState state) {
        int accentColor = ContextCompat.getColor(context, R.color.colorAccent);
        int uncompletedColor = ContextCompat.getColor(context, R.color.bluetooth_step_uncompleted);
        Drawable completedCircle = ContextCompat.getDrawable(context, R.drawable.bg_ihealth_device_step_completed);
        Drawable uncompletedCircle = ContextCompat.getDrawable(context, R.drawable.bg_ihealth_device_step_uncompleted);

        int whiteText = ContextCompat.getColor(context, R.color.white);
        int uncompletedText = ContextCompat.getColor(context, R.color.bluetooth_step_uncompleted);

        int ordinal = state.ordinal();

        step1.setTextColor(ordinal >= DeviceFlowState.DISCOVERING.ordinal() ? whiteText : uncompletedText);
        step1.setBackground(ordinal >= DeviceFlowState.DISCOVERING.ordinal() ? completedCircle : uncompletedCircle);
        stepDivider12.setBackgroundColor(ordinal >= DeviceFlowState.READING.ordinal() ? accentColor : uncompletedColor);
        step2.setTextColor(ordinal >= DeviceFlowState.READING.ordinal() ? whiteText : uncompletedText);
        step2.setBackground(ordinal >= DeviceFlowState.READING.ordinal() ? completedCircle : uncompletedCircle);
        // These three are written with "<" instead of ">=", which gives the same result: DONE is
        // the only state that completes stage 3.
        stepDivider23.setBackgroundColor(ordinal < DeviceFlowState.DONE.ordinal() ? uncompletedColor : accentColor);
        step3.setTextColor(ordinal < DeviceFlowState.DONE.ordinal() ? uncompletedText : whiteText);
        step3.setBackground(ordinal < DeviceFlowState.DONE.ordinal() ? uncompletedCircle : completedCircle);
        status1.setVisibility(state == DeviceFlowState.DISCOVERING ? View.VISIBLE : View.INVISIBLE);
        status2.setVisibility(state == DeviceFlowState.READING ? View.VISIBLE : View.INVISIBLE);
        status3.setVisibility(state != DeviceFlowState.DONE ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * While a scan or read runs, the value, the units and both retry controls are hidden, so the
     * user cannot start a second attempt from the view.
     */
    private void showLoadingIndicator() {
        textEntry.setVisibility(View.GONE);
        unitsText.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);

        getLoadingAnimator().start();
        loadingIndicator.setVisibility(View.VISIBLE);
        if(submitBar != null) {
            submitBar.getNegativeActionView().setVisibility(View.GONE);
        }
    }

    /**
     * Both submit actions become visible only here, so the step can be submitted only after a
     * reading or a stored value has been shown.
     */
    private void showResultValue(MarsdenWeight w) {
        textEntry.setVisibility(View.VISIBLE);
        unitsText.setVisibility(View.VISIBLE);

        // The weight goes into the same field that getStepResult reads, so the displayed number
        // becomes the stored answer.
        textEntry.setText(""+w.getWeight());
        unitsText.setText(w.getWeightType());

        retryButton.setVisibility(View.GONE);
        getLoadingAnimator().stop();
        loadingIndicator.setVisibility(View.GONE);
        if(submitBar != null) {
            submitBar.getPositiveActionView().setVisibility(View.VISIBLE);
            submitBar.getNegativeActionView().setVisibility(View.VISIBLE);
        }

        StepBody.isStepEmpty.postValue(false);
    }

    /**
     * Used for every failure; both retry controls lead back to executeMarsdenProcess.
     */
    private void showRetryButton() {
        textEntry.setVisibility(View.GONE);
        unitsText.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);

        getLoadingAnimator().stop();
        loadingIndicator.setVisibility(View.GONE);
        if(submitBar != null) {
            submitBar.getNegativeActionView().setVisibility(View.VISIBLE);
        }
    }

}
