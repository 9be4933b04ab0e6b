// Stand-in for ResearchStack (not served): only its factory of the consent's personal-info form is used;
// consent tasks run in ViewTaskActivity.
package org.researchstack.backbone.ui;

import android.content.Context;

import org.researchstack.backbone.R;
import org.researchstack.backbone.step.FormStep;
import org.researchstack.backbone.utils.LocaleUtils;

public final class ConsentViewTaskActivity {
    public static final String ID_FORM = "ID_FORM";

    private ConsentViewTaskActivity() {
    }

    /** A form naming what the signer gives (the name), or null when it is not required; no signature asks the birth date. */
    public static FormStep getConsentPersonalInfoFormStep(Context context, boolean requiresName, boolean requiresBirthDate) {
        if (!requiresName) {
            return null;
        }
        return new FormStep(ID_FORM, LocaleUtils.getLocalizedString(context, R.string.rsb_consent_form_title), LocaleUtils.getLocalizedString(context, R.string.rsb_name));
    }
}
