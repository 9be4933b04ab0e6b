// Stand-in for ResearchStack (not served): the answer to a permission request.
package org.researchstack.backbone.ui.permissions;

import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

public class PermissionResult {
    private final Map<String, Boolean> granted = new HashMap<>();

    public PermissionResult(String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            granted.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
    }

    public boolean containsResult(String permission) {
        return granted.containsKey(permission);
    }

    public boolean isGranted(String permission) {
        return Boolean.TRUE.equals(granted.get(permission));
    }
}
