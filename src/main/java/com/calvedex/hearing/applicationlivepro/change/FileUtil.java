/*
 * Turns a Uri into a File by its path alone and throws as soon as nothing exists there.
 */
package com.calvedex.hearing.applicationlivepro.change;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileUtil {

    /**
     * Returns the file that a file Uri names; throws when there is no such file.
     */
    public static File from(Context context, Uri uri) throws IOException {
        // Only the path is read, so the scheme and authority play no part.
        File file = new File(uri.getPath());
        if (!file.exists()) {
            throw new FileNotFoundException(uri.toString());
        }
        return file;
    }
}
