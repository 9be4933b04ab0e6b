// Stand-in for ResearchStack (not served): whether a body's answer is valid, and else why not.
package org.researchstack.backbone.ui.step.body;

import android.content.Context;

import androidx.annotation.StringRes;

import org.researchstack.backbone.R;
import org.researchstack.backbone.utils.LocaleUtils;

public class BodyAnswer {
    public static final BodyAnswer VALID = new BodyAnswer(true, 0);
    public static final BodyAnswer INVALID = new BodyAnswer(false, R.string.rsb_invalid_answer_default);

    private final boolean valid;
    private final int reason;
    private final String[] params;

    public BodyAnswer(boolean valid, @StringRes int reason, String... params) {
        this.valid = valid;
        this.reason = reason;
        this.params = params;
    }

    public boolean isValid() {
        return valid;
    }

    /** The reason, formatted with its parameters. */
    public String getString(Context context) {
        return LocaleUtils.getLocalizedString(context, reason, (Object[]) params);
    }
}
