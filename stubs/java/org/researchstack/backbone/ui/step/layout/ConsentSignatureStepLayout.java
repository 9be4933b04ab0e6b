// Stand-in for ResearchStack (not served): the signature screen, shown plainly (title, text, Next).
package org.researchstack.backbone.ui.step.layout;

import android.content.Context;

public class ConsentSignatureStepLayout extends SurveyStepLayout {
    public ConsentSignatureStepLayout(Context context) {
        super(context);
    }
}
