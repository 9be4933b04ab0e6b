// Stand-in for ResearchStack (not served): text helpers.
package org.researchstack.backbone.utils;

public class TextUtils {
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
