// Stand-in for ResearchStack (not served): a step layout that hears the answer to a permission request.
package org.researchstack.backbone.ui.permissions;

public interface PermissionListener {
    /** Called with every answer, granted or not. */
    void onPermissionGranted(PermissionResult result);
}
