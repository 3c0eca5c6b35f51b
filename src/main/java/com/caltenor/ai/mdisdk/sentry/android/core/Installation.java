package com.caltenor.ai.mdisdk.sentry.android.core;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * An id for this installation of the app: a UUID written to a file under the app's files dir on
 * first use and read back after that.
 */
public class Installation {
    private static final String INSTALLATION = "INSTALLATION";

    /**
     * Synchronized so that two first calls cannot write two different ids. The file is read back
     * each time, so every call returns the same id. IO failures become unchecked.
     */
    public static synchronized String a(Context context) {
        File file = new File(context.getFilesDir(), INSTALLATION);
        try {
            if (!file.exists()) {
                Files.write(file.toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
            }
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
