// Stand-in for ResearchStack (not served): the task host, which asks the system for permissions.
package org.researchstack.backbone.ui.permissions;

public interface PermissionMediator {
    void requestPermissions(String... permissions);

    boolean checkIfShouldShowRequestPermissionRationale(String permission);
}
