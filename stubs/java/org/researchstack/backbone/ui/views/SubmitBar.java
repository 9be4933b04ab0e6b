// Stand-in for ResearchStack (not served): the bar under a step with a negative (Skip) and a positive
// (Next) action.
package org.researchstack.backbone.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.researchstack.backbone.R;
import org.researchstack.backbone.utils.LocaleUtils;

public class SubmitBar extends LinearLayout {
    private final TextView negativeView;
    private final TextView positiveView;

    public SubmitBar(Context context) {
        this(context, null);
    }

    public SubmitBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        negativeView = addAction(R.string.rsb_step_skip);
        addView(new View(context), new LayoutParams(0, 0, 1));
        positiveView = addAction(R.string.rsb_next);
    }

    private TextView addAction(int title) {
        TextView view = new TextView(getContext());
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setAllCaps(true);
        view.setText(LocaleUtils.getLocalizedString(getContext(), title));
        addView(view);
        return view;
    }

    public View getPositiveActionView() {
        return positiveView;
    }

    public View getNegativeActionView() {
        return negativeView;
    }

    public void setPositiveTitle(int title) {
        setPositiveTitle(LocaleUtils.getLocalizedString(getContext(), title));
    }

    public void setPositiveTitle(String title) {
        positiveView.setText(title);
    }

    public void setPositiveTitleColor(int color) {
        positiveView.setTextColor(color);
    }

    public void setNegativeTitleColor(int color) {
        negativeView.setTextColor(color);
    }

    /** The action receives the tapped view. */
    public void setPositiveAction(View.OnClickListener action) {
        positiveView.setOnClickListener(action);
    }

    public void setNegativeAction(View.OnClickListener action) {
        negativeView.setOnClickListener(action);
    }

    public void clearActions() {
        positiveView.setOnClickListener(null);
        negativeView.setOnClickListener(null);
    }
}
