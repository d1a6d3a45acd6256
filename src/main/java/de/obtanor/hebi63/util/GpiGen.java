package de.obtanor.hebi63.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/**
 * GpiGen class
 *
 * provides a (static) function to "convert a single GPX-file to a GPI-file"
 */


public final class GpiGen {
    private GpiGen() {
        // prevent instantiation
    }

    /**
     * Also serves as the resource folder prefix and as the temp directory name prefix.
     */
    public static final String gpigenVersion = "gpigen-1.2.0";

    /**
     * internal function to copy a resource to a given directory
     * it is used to copy "gpigen.exe" and "sqlite3.dll" to a temporary directory
     *
     * @param resName   the "path" to the resource in the jar-ball
     * @param dstPath   the directory where it shall be copied to (the filename will be taken from resName
     *
     * @throws IOException
     */
    private static void copyResourceToDir(final String resName, final Path dstPath)
            throws IOException {
        Path dstFile = Paths.get(dstPath.toString(), resName.substring(resName.lastIndexOf("/") + 1));
        InputStream resIS = ResourceLoader.getResourceAsStream(resName);

        if (resIS != null) {
            try {
                Files.copy(resIS, dstFile);
            } finally {
                resIS.close();
            }
            // A missing resource is skipped without error. Files.copy throws if the target already
            // exists, so each call needs a fresh directory.
            dstFile.toFile().deleteOnExit();
        }
    }

    /**
     * main function of this class which extracts the required file s from the resource section of the jar-ball and
     * generates using these a GPI-file
     *
     * @param gpxPath    Path where the source GPX-file can be found
     * @param gpiFilePath Paht where the generated GPI-file will be stored
     * @return           the functions return value
     */
    public static int generateGpi(final Path gpxPath, final Path gpiFilePath) {
        try {
            Path tmpPath = Files.createTempDirectory(gpigenVersion);
            // The directory is registered before its files, so at exit the files are deleted first
            // and the then-empty directory can be removed.
            tmpPath.toFile().deleteOnExit();
            copyResourceToDir(gpigenVersion + "/gpigen.exe", tmpPath);
            copyResourceToDir(gpigenVersion + "/readme.txt", tmpPath);
            copyResourceToDir(gpigenVersion + "/sqlite3.dll", tmpPath);
            Runtime rt = Runtime.getRuntime();
            rt.gc();
            // Runs through cmd with /s, whose outer quotes wrap the whole command so the quoted
            // paths with spaces survive; output goes to nul. This only works on Windows.
            final String cmdCall =
                    "cmd /q /u /s /c \"\"" + tmpPath + System.getProperty("file.separator") + "gpigen.exe"
                    + "\" \"" + gpxPath.toString() + "\" \"" + gpiFilePath.toString() + "\" >nul:\"";

            Process pr = rt.exec(cmdCall);
            // wait for termination (max. 1 minute)
            if (pr.waitFor(60, TimeUnit.SECONDS)) {
                return pr.exitValue();
            } else {
                pr.destroyForcibly();
                // Return codes 16 (IO), 32 (interrupt) and 64 (timeout) are set by this method,
                // not by the tool, and may overlap with its own exit codes.
                return 64;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 16;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return 32;
        }
    }
}
