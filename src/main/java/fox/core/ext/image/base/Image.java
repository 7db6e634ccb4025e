/*
 * Holds one image's path, name and time as public mutable fields; toJson copies them into a new
 * JSON object under the keys path, name and time, with time kept as a long.
 */
package fox.core.ext.image.base;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One image of the picker or the viewer: its file path, a name shown with it, and a time.
 */
public class Image {
    public String path;
    public String name;
    public long time;

    public Image(String path, String name, long time) {
        this.path = path;
        this.name = name;
        this.time = time;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("path", path);
        json.put("name", name);
        json.put("time", time);
        return json;
    }
}
