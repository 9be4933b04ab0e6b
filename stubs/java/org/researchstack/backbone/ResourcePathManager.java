// Stand-in for ResearchStack (not served): turns a resource name into the path a document view loads.
package org.researchstack.backbone;

public class ResourcePathManager {
    private static final ResourcePathManager INSTANCE = new ResourcePathManager();

    public static ResourcePathManager getInstance() {
        return INSTANCE;
    }

    /**
     * @param type the kind of resource; 0, a document, is the only kind in use
     * @param name a file name under the app's assets, or a full URL, which is returned as it is
     */
    public String generateAbsolutePath(int type, String name) {
        return name.contains("://") ? name : "file:///android_asset/" + name;
    }
}
