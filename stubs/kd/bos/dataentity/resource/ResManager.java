// Stand-in for the Kingdee BOS platform, which cannot be had here: an in-memory store, not Kingdee's code.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text;
    }
}
