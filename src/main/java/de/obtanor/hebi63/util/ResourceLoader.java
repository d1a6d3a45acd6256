package de.obtanor.hebi63.util;

import java.io.InputStream;

/**
 * ResourceLoader class
 *
 * provides a (static) function to read resources from the root of the class path (e.g. the jar-ball)
 */
public final class ResourceLoader {
    private ResourceLoader() {
        // prevent instantiation
    }

    /**
     * opens the resource of the given name at the root of the class path
     *
     * @param name   the "path" to the resource, e.g. "resources/icon-set-0/leer.bmp"
     * @return       the stream of the resource, or null if there is none
     */
    public static InputStream getResourceAsStream(final String name) {
        // The class loader resolves the name from the class path root, so it takes no leading
        // slash; "/resources/..." gives null.
        return ResourceLoader.class.getClassLoader().getResourceAsStream(name);
    }
}
