// Stand-in for the host platform's resource manager: returns the given text.
package kd.bos.dataentity.resource;

public class ResManager {
    /**
     * Returns the description as given and ignores the id, system type and args. The platform
     * looks the text up by resourceID for the current language.
     */
    public static String loadKDString(String description, String resourceID, String systemType, Object... args) {
        return description;
    }
}
