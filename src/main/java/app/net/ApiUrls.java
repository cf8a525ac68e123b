package app.net;

import app.util.DeviceUtils;

import java.io.File;

/** Local folders for downloaded server media. */
public class ApiUrls {

    /** Where notice voice clips are kept; ends with a separator, callers append the file name. */
    public static String voiceDirectory = DeviceUtils.getPicturesPath() + File.separator + "qqcg"
            + File.separator + "voice" + File.separator;
}
