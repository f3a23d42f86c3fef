// Stand-in for the isnc face SDK so the app builds and runs here, not the vendor's code.
package com.isnc.facesdk.common;

import java.io.File;

/**
 * Face SDK settings: the folder (ending with a separator) where a face image would be left.
 */
public class SDKConfig {

    public static final String TEMP_PATH = System.getProperty("java.io.tmpdir", "/tmp")
            + File.separator + "facesdk" + File.separator;

    private SDKConfig() {
    }
}
