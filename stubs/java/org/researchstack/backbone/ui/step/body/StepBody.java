// Stand-in for ResearchStack (not served): the question part of a step, built through (Step, StepResult).
package org.researchstack.backbone.ui.step.body;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.MutableLiveData;

import org.researchstack.backbone.result.StepResult;

public interface StepBody {
    /** One question on a screen, or the compact form. */
    int VIEW_TYPE_DEFAULT = 0;
    int VIEW_TYPE_COMPACT = 1;

    /** Bodies post whether the shown step still lacks an answer. */
    MutableLiveData<Boolean> isStepEmpty = new MutableLiveData<>();

    View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent);

    StepResult getStepResult(boolean skipped);

    BodyAnswer getBodyAnswerState();
}
