package de.obtanor.hebi63.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * WinRegistry class
 *
 * provides (static) functions to read and write string values of the MS-Windows registry
 * by means of the Windows' own "reg.exe"
 */
public final class WinRegistry {
    private WinRegistry() {
        // prevent instantiation
    }

    /**
     * the root key HKEY_CURRENT_USER (value as in the Windows API)
     */
    public static final int HKEY_CURRENT_USER = 0x80000001;
    /**
     * the root key HKEY_LOCAL_MACHINE (value as in the Windows API)
     */
    public static final int HKEY_LOCAL_MACHINE = 0x80000002;

    /**
     * reg query prints a value as "    name    REG_SZ    data"; the data starts right after this
     * padded type.
     */
    private static final String REG_SZ = "    REG_SZ    ";

    private static String root(final int hkey) {
        // Every hkey but HKEY_LOCAL_MACHINE, unknown values included, goes to HKCU.
        return (hkey == HKEY_LOCAL_MACHINE ? "HKLM" : "HKCU");
    }

    /**
     * runs reg.exe with the given arguments (one a word)
     *
     * @return its output, or null if it failed or could not be started
     */
    private static String reg(final String... args) throws InterruptedException {
        // One argument per element and no shell, so spaces in keys or data need no quoting.
        String[] cmd = new String[args.length + 1];
        cmd[0] = "reg";
        System.arraycopy(args, 0, cmd, 1, args.length);
        StringBuilder out = new StringBuilder();
        try {
            // Error text joins the output, so one reader drains both and reg cannot stall on a
            // full error pipe.
            Process pr = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(pr.getInputStream()))) {
                String line;
                while ((line = in.readLine()) != null) {
                    out.append(line).append('\n');
                }
            }
            // Waits only after the output has been read to its end; a non-zero exit discards the
            // collected text.
            return (pr.waitFor() == 0 ? out.toString() : null);
        } catch (IOException e) {
            // Also null when reg cannot be started at all.
            return null;
        }
    }

    /**
     * reads a string value (REG_SZ) of the registry
     *
     * @param hkey       the root key: HKEY_CURRENT_USER or HKEY_LOCAL_MACHINE
     * @param key        the key below the root, e.g. "Software\\GSAK"
     * @param valueName  the name of the value
     * @return           the data of the value, or null if there is no such value
     * @throws InterruptedException
     */
    public static String readString(final int hkey, final String key, final String valueName)
            throws InterruptedException {
        String out = reg("query", root(hkey) + "\\" + key, "/v", valueName);
        if (out != null) {
            for (String line : out.split("\n")) {
                // The first REG_SZ line wins; the data is returned as printed after the padding.
                if (line.contains(REG_SZ)) {
                    return line.substring(line.indexOf(REG_SZ) + REG_SZ.length());
                }
            }
        }
        return null;
    }

    /**
     * writes (creates or replaces) a string value (REG_SZ) of the registry
     *
     * @param hkey       the root key: HKEY_CURRENT_USER or HKEY_LOCAL_MACHINE
     * @param key        the key below the root, e.g. "Software\\Garmin\\POI Loader\\Settings"
     * @param valueName  the name of the value
     * @param value      the data to be written
     * @throws InterruptedException
     */
    public static void writeStringValue(final int hkey, final String key, final String valueName,
                                        final String value) throws InterruptedException {
        // /f replaces an existing value without asking.
        reg("add", root(hkey) + "\\" + key, "/v", valueName, "/t", "REG_SZ", "/d", value, "/f");
    }
}
