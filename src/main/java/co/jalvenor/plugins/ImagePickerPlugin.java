/*
 * Starts the image chooser for the page after keeping the page's three params in static fields,
 * shared through the static getters. Each call overwrites them, and the page gets null as its
 * answer.
 */
package co.jalvenor.plugins;

import com.bratazo.bratazo.MainActivity;
import com.mvc.imagepicker.ImagePicker;

public class ImagePickerPlugin {

    private static String domId;
    private static String oldURL;
    private static String requestInfo;

    public static String getDomId() {return domId;}
    public static String getOldURL() {return oldURL;}
    public static String getRequestInfo() {return requestInfo;}

    // params: the DOM id of the image, its old URL, the upload's fields ("name=value;...;in_delta_xml=...")
    public String pickImage(String[] params) {
        // Fewer than three params throw here before the chooser starts, and onJsPrompt then
        // cancels the prompt.
        domId = params[0];
        oldURL = params[1];
        requestInfo = params[2];
        ImagePicker.pickImage(MainActivity.getCurrentActivity(), "Select an image");
        return null;
    }
}
