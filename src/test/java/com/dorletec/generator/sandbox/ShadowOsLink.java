package com.dorletec.generator.sandbox;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric leaves libcore's native link(2) unimplemented (the call does nothing), so the
 * sandbox's hard-link mirror of node_modules would come out empty. This shadow makes the link on
 * the JVM's file system, as the device does.
 */
@Implements(value = Os.class, isInAndroidSdk = false)
public class ShadowOsLink {

    @Implementation
    protected static void link(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.createLink(Paths.get(newPath), Paths.get(oldPath));
        } catch (IOException e) {
            throw new ErrnoException("link", OsConstants.EEXIST);
        }
    }
}
