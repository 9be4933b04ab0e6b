/*
 * Shows a date or date-and-time question as a text field. Tapping it opens a Material date picker,
 * and unless the step is date-only, a time dialog follows. Picks accumulate in the shared
 * selectedDate calendar, held in UTC. Each pick is checked against the step's minimum and maximum,
 * then either written into the StepResult or cleared with a visible error. getBodyView must run
 * before any tap, because it captures the context and views that the picker callbacks write to,
 * and it restores a saved answer into the field and calendar. getBodyAnswerState and getStepResult
 * then read that result for validation and submission.
 */
package com.lorvirix.axon.model.researchstack.steps.time.date;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.lorvirix.axon.R;
import com.lorvirix.axon.model.researchstack.view.MDEditText;
import com.lorvirix.axon.utils.AxonLogger;
import com.lorvirix.axon.utils.AxonUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;
import org.researchstack.backbone.utils.LocaleUtils;
import org.researchstack.backbone.utils.ResUtils;
import org.researchstack.backbone.utils.TextUtils;

public class RSDatetimeBody implements StepBody {
    // Wraps the step object
    public RSDateTimeStep step;
    /**
     * Holds the answer string. A pick outside the bounds writes null here, so a required step then
     * counts as unanswered.
     */
    public StepResult<String> result;
    public Resources resources;

    // The selected date of the date picker
    public Calendar selectedDate = new GregorianCalendar();
    /**
     * Set once a pick is confirmed or a saved answer is restored. From then on the picker
     * highlights and opens at selectedDate instead of the step's default date.
     */
    public Boolean isDateSelected = false;

    // The default hours and minutes of the time picker dialog
    public int defaultHour;
    public int defaultMinute;

    // View state
    public Context context;
    public MDEditText textEntry;
    public TextView question;
    public TextView invalidTime;
    /**
     * Kept from getBodyView so getBodyAnswerState can choose between the highlighted message and
     * the plain INVALID answer.
     */
    public int viewType;

    /**
     * A null result is replaced by a fresh one for this step. The step is flagged empty until a
     * restore or a confirmed pick clears the flag. A step that is not an RSDateTimeStep fails the
     * cast with a ClassCastException.
     */
    public RSDatetimeBody(Step step, StepResult result) {
        this.step = (RSDateTimeStep) step;
        this.result = result != null ? result : new StepResult<>(step);
        isStepEmpty.postValue(true);
    }

    /**
     * A valid field is one that contains non null result or the field is optional.
     *
     * @return true if field is valid.
     */
    private boolean isFieldConsideredValid() {
        // Example: a required step whose last pick was out of range has a null result and fails
        // this check, while an optional step passes even with no pick at all.
        boolean hasResult = result != null && result.getResult() != null;
        return step.isOptional() || hasResult;
    }

    private boolean isSelectedDateBetweenMinAndMax() {
        // Each bound is shifted by its own local-to-UTC offset so they compare on the same footing
        // as selectedDate, which runs in UTC. A missing bound is passed on as null.
        Date min = step.getMinDate() != null ? new Date(step.getMinDate().getTime() + TimeZone.getDefault().getOffset(step.getMinDate().getTime())) : null;
        Date max = step.getMaxDate() != null ? new Date(step.getMaxDate().getTime() + TimeZone.getDefault().getOffset(step.getMaxDate().getTime())) : null;
        Date selected = selectedDate.getTime();
        return AxonUtils.isDateBetween(min, max, selected);
    }

    /**
     * The picker refuses to open at a month outside its bounds, so a day before the minimum opens
     * at the minimum and one after the maximum at the maximum (shifted as in showDatePicker).
     */
    private long openAtWithinBounds(long openAt) {
        if (this.step.getMinDate() != null) {
            openAt = Math.max(openAt, this.step.getMinDate().getTime() + TimeZone.getDefault().getOffset(this.step.getMinDate().getTime()));
        }
        if (this.step.getMaxDate() != null) {
            openAt = Math.min(openAt, this.step.getMaxDate().getTime() + TimeZone.getDefault().getOffset(this.step.getMaxDate().getTime()));
        }
        // Example: with a shifted minimum of 1 March and a requested start of 10 February, openAt
        // moves up to 1 March. With neither bound set, the value comes back unchanged.
        return openAt;
    }

    /**
     * Builds and shows a new picker on every tap. The bounds get the same local-offset shift as in
     * isSelectedDateBetweenMinAndMax and restrict which days can be picked. The confirm listener
     * does all the work of storing the pick.
     */
    private void showDatePicker(ViewGroup rootView) {

        final MaterialDatePicker.Builder<Long> materialDatePickerBuilder = MaterialDatePicker.Builder.datePicker();
        materialDatePickerBuilder.setTheme(ResUtils.resolveOrThrow(context, R.attr.materialCalendarTheme));

        final CalendarConstraints.Builder calendarConstraintsBuilder = new CalendarConstraints.Builder();
        if (this.step.getMinDate() != null) {
            calendarConstraintsBuilder.setStart(this.step.getMinDate().getTime() + TimeZone.getDefault().getOffset(this.step.getMinDate().getTime()));
        }

        if (this.step.getMaxDate() != null) {
            calendarConstraintsBuilder.setEnd(this.step.getMaxDate().getTime() + TimeZone.getDefault().getOffset(this.step.getMaxDate().getTime()));
        } else if ("Date of Birth".equalsIgnoreCase((String) question.getText())) {
            calendarConstraintsBuilder.setEnd(System.currentTimeMillis());
        }

        // Before any pick, the step's default date seeds both the highlighted day and the opening
        // month; after a pick, the last pick does. With neither, selectedDate still holds the time
        // it was created with, which is the current moment.
        if (!isDateSelected && this.step.getDefaultDate() != null) {
            materialDatePickerBuilder.setSelection(this.step.getDefaultDate().getTime());
            calendarConstraintsBuilder.setOpenAt(openAtWithinBounds(this.step.getDefaultDate().getTime()));
        } else {
            materialDatePickerBuilder.setSelection(selectedDate.getTimeInMillis());
            calendarConstraintsBuilder.setOpenAt(openAtWithinBounds(selectedDate.getTimeInMillis()));
        }

        materialDatePickerBuilder.setCalendarConstraints(calendarConstraintsBuilder.build());
        materialDatePickerBuilder.setTitleText(R.string.md_datetime_step_select_date);
        final MaterialDatePicker<Long> dp = materialDatePickerBuilder.build();
        // The selection arrives as UTC milliseconds at the start of the chosen day. Because
        // selectedDate runs in UTC, reading YEAR, MONTH and DAY_OF_MONTH from it gives back the
        // picked day whatever the device zone.
        dp.addOnPositiveButtonClickListener(selection -> {
            isDateSelected = true;
            selectedDate.setTime(new Date(selection));
            final String date = AxonUtils.normalizeDate(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH));
            // Date-only steps finish here. Otherwise the result changes only when the time dialog
            // confirms, so cancelling that dialog leaves the previous result as it was, although
            // selectedDate already holds the new day.
            if (step.getDateOnly()) {
                if (isSelectedDateBetweenMinAndMax()) {
                    invalidTime.setVisibility(View.GONE);
                    textEntry.setText(AxonUtils.reformatDateForLocale(context, date));
                    result.setResult(AxonUtils.generateDatetime(date, null));
                } else {
                    // The error shows both bounds formatted for the device locale, and the field
                    // keeps its previous text.
                    invalidTime.setText(LocaleUtils.getLocalizedString(context, R.string.md_datetime_step_time_invalid, AxonUtils.reformatDateForLocale(context, step.getMinDate()), AxonUtils.reformatDateForLocale(context, step.getMaxDate())));
                    invalidTime.setVisibility(View.VISIBLE);
                    result.setResult(null);
                }
            } else {
                showTimePicker(selectedDate, date);
            }
            // Posted as soon as a day is confirmed, before any time dialog is answered and even
            // when the day was rejected.
            isStepEmpty.postValue(false);
        });

        // The picker is a dialog fragment, so it shows only when the parent's context is a
        // FragmentActivity; otherwise the tap does nothing visible.
        if (rootView.getContext() instanceof FragmentActivity) {
            dp.show(((FragmentActivity) rootView.getContext()).getSupportFragmentManager(), dp.toString());
        }

    }

    /**
     * Opens a 12-hour time dialog, chosen by the false last argument, that starts at defaultHour
     * and defaultMinute. The calendar passed in is selectedDate. On confirm it goes through
     * AxonUtils.setDayParam with the chosen hour and minute before the bounds check reads it.
     */
    private void showTimePicker(final Calendar calendar, final String date) {

        TimePickerDialog timePickerDialog = new TimePickerDialog(context, R.style.Axon_Step_DatePicker, (view, hourOfDay, minute) -> {
            defaultHour = hourOfDay;
            defaultMinute = minute;
            AxonUtils.setDayParam(calendar, hourOfDay, minute);
            if (isSelectedDateBetweenMinAndMax()) {
                invalidTime.setVisibility(View.GONE);
                result.setResult(AxonUtils.generateDatetimeStringResponse(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), hourOfDay, minute));
            } else {
                invalidTime.setText(LocaleUtils.getLocalizedString(context, R.string.md_datetime_step_time_invalid, AxonUtils.reformatDateTimeForLocale(context, step.getMinDate()), AxonUtils.reformatDateTimeForLocale(context, step.getMaxDate())));
                invalidTime.setVisibility(View.VISIBLE);
                result.setResult(null);
            }
            // The field shows the chosen date and time even when they are out of range, so the
            // visible text can differ from the cleared result.
            String formattedTime = AxonUtils.formatTimeForUI(hourOfDay, minute);
            textEntry.setText(String.format("%s %s", AxonUtils.reformatDateForLocale(context, date), formattedTime));
        }, defaultHour, defaultMinute, false);

        if (isDateSelected) {
            timePickerDialog.updateTime(defaultHour, defaultMinute);
        }
        timePickerDialog.setTitle(LocaleUtils.getLocalizedString(context, R.string.md_datetime_step_select_time));

        timePickerDialog.show();
    }

    /**
     * Does nothing until getBodyView has set both the context and the view.
     */
    private void updateTextColorCompat(@Nullable TextView textView, @ColorRes int colorResId) {
        if (textView != null && context != null) {
            textView.setTextColor(ContextCompat.getColor(context, colorResId));
        }
    }

    @Override
    public BodyAnswer getBodyAnswerState() {
        // Resets the question colour first, so an earlier invalid highlight clears once the answer
        // becomes valid or the step is hidden.
        updateTextColorCompat(question, R.color.md_step_text_entry_color);
        // hidden steps are always valid.
        if (!step.isHidden() && !isFieldConsideredValid()) {
            // Only the compact view type highlights the question and gives a message. Other view
            // types get a plain INVALID.
            if (viewType == VIEW_TYPE_COMPACT) {
                updateTextColorCompat(question, R.color.emphasis);
                return new BodyAnswer(false, R.string.md_datetime_step_invalid);
            }
            return BodyAnswer.INVALID;
        }
        return BodyAnswer.VALID;
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        final View bodyView = inflater.inflate(R.layout.md_body_datetime_step, parent, false);
        // UTC, so the day fields read back from this calendar match MaterialDatePicker selections,
        // which are UTC day starts.
        selectedDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        context = parent.getContext();
        resources = parent.getResources();
        this.viewType = viewType;
        textEntry = bodyView.findViewById(R.id.step_edittext);
        textEntry.styleView(step.getColorSecondary());
        if (TextUtils.isEmpty(step.getPlaceholder())) {
            textEntry.setHint(LocaleUtils.getLocalizedString(context, R.string.rsb_hint_step_body_text));
        } else {
            // A non-empty placeholder is treated as a date string and reformatted for the device
            // locale.
            textEntry.setHint(AxonUtils.reformatDateForLocale(context, step.getPlaceholder()));
        }
        question = bodyView.findViewById(R.id.question);
        question.setText(step.getQuestion());
        question.setTextColor(step.getPrincipalTextColor());
        invalidTime = bodyView.findViewById(R.id.invalid_time);
        invalidTime.setVisibility(View.GONE);
        // Restore last date selected
        if (!TextUtils.isEmpty(result.getResult())) {
            // The saved answer is read under the answers key answer. It is parsed as a bare date
            // or as a date-time, following the step's date-only flag, and the displayed text uses
            // the matching locale format. A ParseException is only logged, which leaves the field
            // blank and isDateSelected false.
            final String resultDate = result.getResults().get("answer");
            try {
                Date date;
                String reformattedDate;
                if (step.getDateOnly()) {
                    date = AxonUtils.dateFromString(resultDate, true);
                    reformattedDate = AxonUtils.reformatDateForLocale(context, resultDate);
                } else {
                    date = AxonUtils.dateFromString(resultDate, false);
                    reformattedDate = AxonUtils.reformatDateTimeForLocale(context, resultDate);
                }
                // Adds the device zone's offset before the value enters the UTC calendar, matching
                // the shift applied to the bounds. For example, at UTC+2 the parsed instant moves
                // two hours later. The restored hour and minute then seed the time dialog.
                date.setTime(date.getTime() + TimeZone.getDefault().getOffset(date.getTime()));
                selectedDate.setTime(date);
                defaultHour = selectedDate.get(Calendar.HOUR_OF_DAY);
                defaultMinute = selectedDate.get(Calendar.MINUTE);
                textEntry.setText(reformattedDate);
                isStepEmpty.postValue(false);
                isDateSelected = true;
            } catch (ParseException e) {
                AxonLogger.log("RSDatetimeBody", "Failed the parsing. Don't fit the value");
            }
        }

        // For a date-time step whose field is still empty, the time dialog's starting hour and
        // minute come from the step's default date, read in UTC, before the picker opens.
        textEntry.setOnClickListener(v -> {
            Calendar defaultDate = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            if (selectedDate != null && step.getDefaultDate() != null) {
                defaultDate.setTime(step.getDefaultDate());
                if (!step.getDateOnly() && textEntry.getText().toString().isEmpty()) {
                    defaultHour = defaultDate.get(Calendar.HOUR_OF_DAY);
                    defaultMinute = defaultDate.get(Calendar.MINUTE);
                }
            }
            showDatePicker(parent);
        });

        final Resources resources = parent.getResources();
        final ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParams.leftMargin = resources.getDimensionPixelSize(R.dimen.md_step_margin_left);
        layoutParams.rightMargin = resources.getDimensionPixelSize(R.dimen.md_step_margin_right);
        bodyView.setLayoutParams(layoutParams);

        return bodyView;
    }

    @Override
    public StepResult getStepResult(boolean skipped) {
        // A hidden step always submits its hidden default value. A skip then overrides even that
        // with null.
        if (step.isHidden()) {
            result.setResult(step.getHiddenDefaultValue());
        }
        if (skipped) {
            result.setResult(null);
        }
        return result;
    }

}
