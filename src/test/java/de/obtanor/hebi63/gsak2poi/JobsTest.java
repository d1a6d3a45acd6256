/*
 * Runs the program end to end in child JVMs, one test per job, and checks each run's exit code,
 * the texts in its log and the POI file it writes. Before each test, installGsak runs the
 * install-gsak script from stubs/ into a fresh temporary directory. The helpers cache, waypoint
 * and sql then fill the database there through JDBC, start launches the program through
 * OnWindows.java, expect collects the merged output and the exit code, and gpi turns a written POI
 * file back into GPX text with gpsbabel. The registry field is shared state: env hands its current
 * value to each process as it is built, so a test can swap it between starts.
 */
package de.obtanor.hebi63.gsak2poi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test a job: runs the program as its users run it here, through the stand-ins in stubs/.
 */
class JobsTest {
    /**
     * Made absolute so the PATH entry and class path given to child processes point at stubs/ from
     * any working directory.
     */
    private static final Path STUBS = Paths.get("stubs").toAbsolutePath();

    /**
     * JUnit creates a new directory for every test, so each job starts from its own fresh install
     * and registry file.
     */
    @TempDir
    Path dir;
    private Path registry;
    private Path out;

    @BeforeEach
    void installGsak() throws Exception {
        // Must be set before env() is called on the next line, which reads registry.
        registry = dir.resolve("registry");
        out = dir.resolve("out");
        // The install script must exit with 0, or the test fails before its own steps run.
        expect(env(new ProcessBuilder(STUBS.resolve("install-gsak").toString(), dir.toString())).start(), 0);
    }

    @Test
    void job1MakesThePoiFileOfUnfoundCachesWaypointsAndParkingAreas() throws Exception {
        cache("GC1", "T", 50.1);
        cache("GC2", "E", 50.2);
        cache("GC3", "G", 50.3);
        cache("GC4", "T", 50.4, "Archived");
        cache("GC5", "T", 0);
        waypoint("GC1", "S1", "Stages of a Multi-cache", 50.11);
        waypoint("GC1", "P1", "Parking Area", 50.12);
        // Five caches are inserted, but only GC1, GC2 and GC3 count: GC4 is archived and GC5 at
        // 0,0 is left out, which gives 3 caches and one active Traditional Cache.
        expect(start("-o", out.toString()), 0, "Es sind insgesamt 3 Geocaches zu verarbeiten (aktiv:3).",
                "- \"Traditional Cache\" aktiv:1, gefunden:0, eigene:0", "] Total: 00:");
        String gpi = gpi(out.resolve("Geocaches.gpi"));
        for (String name : new String[] {"GC1 Cache GC1", "GC2 Cache GC2", "GC3 Cache GC3",
                "S1-GC1 Cache GC1", "P1-GC1 Cache GC1"}) {
            // Cache points are named "code name", and waypoints "prefix-parent name".
            assertTrue(gpi.contains("<name>" + name + "</name>"), name + " fehlt in " + gpi);
        }
        // Difficulty 1.5 and terrain 2 appear as "1.5/2.0"; the HTML in the text comes back
        // escaped in the GPX.
        assertTrue(gpi.contains("&lt;b&gt;TrSm 1.5/2.0 (A)&lt;/b&gt;&lt;br /&gt;2020-01-01@Hans"), gpi);
        assertFalse(gpi.contains("GC4"), gpi);
        assertFalse(gpi.contains("GC5"), gpi);
    }

    @Test
    void job2KeepsTheCachesWithinTheRadius() throws Exception {
        cache("GC1", "T", 50.1);
        cache("GC2", "T", 50.2);
        // The cache helper sets no Distance, so it is set here: with -r 5, GC1 at 3 is kept and
        // GC2 at 10 is dropped.
        sql("update Caches set Distance = ? where Code = ?", 3, "GC1");
        sql("update Caches set Distance = ? where Code = ?", 10, "GC2");
        expect(start("-o", out.toString(), "-r", "5"), 0);
        String gpi = gpi(out.resolve("Geocaches.gpi"));
        assertTrue(gpi.contains("GC1"), gpi);
        assertFalse(gpi.contains("GC2"), gpi);
    }

    @Test
    void job3PutsEachExtraListApart() throws Exception {
        cache("GC1", "T", 50.1, "DNF");
        cache("GC2", "T", 50.2, "HasCorrected");
        cache("GC3", "T", 50.3, "Found");
        cache("GC4", "T", 50.4, "IsOwner");
        // With -x dfps each flagged cache goes to its own list, and the log reports that list's
        // icon as missing.
        String log = expect(start("-o", out.toString(), "-x", "dfps"), 0, "- \"GC DNF.bmp\" fehlt?",
                "- \"GC Solved.bmp\" fehlt?", "- \"GC Found.bmp\" fehlt?", "- \"GC Placed.bmp\" fehlt?");
        // No cache is left for the plain Traditional Cache list, so its icon is never looked up.
        assertFalse(log.contains("GC Traditional Cache"), log);
        String gpi = gpi(out.resolve("Geocaches.gpi"));
        for (String code : new String[] {"GC1", "GC2", "GC3", "GC4"}) {
            assertTrue(gpi.contains("<name>" + code + " "), code + " fehlt in " + gpi);
        }
    }

    @Test
    void job4AddsTheStaticContent() throws Exception {
        Path statics = Files.createDirectories(out.resolve("static"));
        Files.write(statics.resolve("Extra.gpx"), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" creator=\"test\">"
                + "<wpt lat=\"50.5\" lon=\"8.5\"><name>Statisch</name></wpt></gpx>")
                .getBytes(StandardCharsets.UTF_8));
        // Holds only the two signature bytes of a BMP file; the log must list the GPX file but not
        // this one.
        Files.write(statics.resolve("Extra.bmp"), new byte[] {'B', 'M'});
        String log = expect(start("-o", out.toString()), 0, "- \"Extra.gpx\"");
        assertFalse(log.contains("Extra.bmp"), log);
        assertTrue(gpi(out.resolve("Geocaches.gpi")).contains("<name>Statisch</name>"));
    }

    @Test
    void job5TakesEachIconFromStaticElseFromTheIconSets() throws Exception {
        cache("GC1", "T", 50.1);
        waypoint("GC1", "P1", "Parking Area", 50.12);
        // An icon in the static folder is taken in place of the icon set's, so only the parking
        // icon is reported missing.
        Files.write(Files.createDirectories(out.resolve("static")).resolve("GC Traditional Cache.bmp"),
                new byte[] {'B', 'M'});
        String log = expect(start("-o", out.toString(), "-i", "1"), 0, "- \"PK Parking Area.bmp\" fehlt?");
        assertFalse(log.contains("GC Traditional Cache.bmp"), log);
    }

    @Test
    void job6MakesThePoiFileThroughPoiLoaderAndRestoresItsSettings() throws Exception {
        cache("GC1", "T", 50.1);
        // Snapshot of the registry file, compared after the run to show the program put back the
        // settings it changed.
        List<String> before = Files.readAllLines(registry);
        expect(start("-o", out.toString(), "-g", "Poil.gpi", "-p"), 0, "Garmin® POI Loader wird gestartet.");
        assertTrue(gpi(out.resolve("Poil.gpi")).contains("<name>GC1 Cache GC1</name>"));
        assertEquals(before, Files.readAllLines(registry));

        // no POI Loader below the programs folder, and none registered
        registry = Files.write(dir.resolve("no-poil-registry"), before.stream()
                .filter(line -> !line.contains("InstallDir")).collect(Collectors.toList()));
        // Runs after registry was switched to the file without InstallDir, so the reg script
        // writes ProgramFilesDir into that file.
        expect(env(new ProcessBuilder(STUBS.resolve("reg").toString(), "add",
                "HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion", "/v",
                "ProgramFilesDir", "/t", "REG_SZ", "/d", dir.toString(), "/f")).start(), 0);
        // Taken after the ProgramFilesDir entry is added, so only the program's own changes are
        // compared.
        before = Files.readAllLines(registry);
        expect(start("-o", out.toString(), "-p"), 1, "Abbruch: Keine Garmin® POI Loader Installation gefunden!");
        assertEquals(before, Files.readAllLines(registry));
    }

    @Test
    void job7PrintsTheUsageOnHelpAndOnAnUnknownOption() throws Exception {
        // Both runs are started before either is awaited, so they run side by side.
        Process help = start("-h");
        Process unknown = start("-q");
        expect(help, 0, "usage: java -jar gsak2poi.jar", "-x,--extra <arg>");
        expect(unknown, 1, "Unrecognized option: -q", "usage: java -jar gsak2poi.jar");
    }

    @Test
    void job8RefusesWithoutWindowsGsakOrDatabaseAndEndsWhenNothingIsToDo() throws Exception {
        // Starts the main class directly instead of through OnWindows.java, so the JVM keeps its
        // real os.name.
        Process linux = env(new ProcessBuilder(java(), "-cp", classPath(),
                "de.obtanor.hebi63.gsak2poi.gsak2poi")).start();
        Process noDatabase = start("-o", out.toString(), "-d", "Nix");
        // No caches were added, so this run finds nothing to make and must not write
        // Geocaches.gpi.
        Process nothing = start("-o", out.toString());
        Path installed = registry;
        // The empty registry file is passed only to the noGsak run: env copies the path when the
        // process is built, so restoring the field afterwards does not change it.
        registry = Files.createFile(dir.resolve("empty-registry"));
        Process noGsak = start();
        registry = installed;

        expect(linux, 1, "nur auf Windows-Systemen");
        expect(noGsak, 1, "Abbruch: Keine GSAK Installation gefunden!");
        // The database path is built from the -d name, as the text ".../data/Nix/sqlite.db3"
        // shows.
        expect(noDatabase, 1, "Abbruch: Datenbank", "/data/Nix/sqlite.db3\" nicht gefunden.");
        expect(nothing, 0, "Generierung wird NICHT gestartet");
        assertFalse(Files.exists(out.resolve("Geocaches.gpi")));
    }

    private static String java() {
        return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    }

    private static String classPath() {
        return System.getProperty("java.class.path");
    }

    private ProcessBuilder env(ProcessBuilder pb) {
        // The stubs folder comes first, so its scripts are found before any command of the same
        // name; ":" is the Unix path separator.
        pb.environment().put("PATH", STUBS + ":" + System.getenv("PATH"));
        pb.environment().put("REGISTRY", registry.toString());
        pb.environment().put("LANG", "C.UTF-8");
        pb.environment().put("TZ", "Asia/Kolkata"); // half an hour off a whole-hour zone
        return pb.redirectErrorStream(true);
    }

    /** starts gsak2poi with the given options on the Windows host stand-in */
    private Process start(String... options) throws IOException {
        // The class path includes stubs/ and the launcher is given as a source file, so the
        // program runs inside OnWindows.
        List<String> cmd = new ArrayList<>(Arrays.asList(java(), "-cp", classPath() + ":" + STUBS,
                STUBS.resolve("OnWindows.java").toString()));
        cmd.addAll(Arrays.asList(options));
        return env(new ProcessBuilder(cmd)).start();
    }

    /** waits for the run's end, checks its exit code and that its log holds each text; returns the log */
    private static String expect(Process process, int exitCode, String... texts) throws Exception {
        // stderr is merged into stdout in env(), so this reader sees the whole log.
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String log = in.lines().collect(Collectors.joining("\n"));
            // The output is read to its end before waitFor, so the child never blocks on a full
            // pipe; the log goes into any failure message.
            assertEquals(exitCode, process.waitFor(), log);
            for (String text : texts) {
                assertTrue(log.contains(text), text + " fehlt in " + log);
            }
            return log;
        }
    }

    /** the POI file read back as GPX */
    private static String gpi(Path file) throws Exception {
        // Converts the GPI file to GPX on stdout ("-F -"); expect returns that text and requires
        // exit code 0.
        return expect(new ProcessBuilder("gpsbabel", "-i", "garmin_gpi", "-f", file.toString(),
                "-o", "gpx", "-F", "-").redirectErrorStream(true).start(), 0);
    }

    private void sql(String statement, Object... values) throws Exception {
        // This is the database in the install's Default folder, which the runs read unless -d
        // names another.
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:"
                + dir.resolve("gsak-data/data/Default/sqlite.db3"));
             PreparedStatement stmt = conn.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters count from 1, so values[0] binds the first "?".
                stmt.setObject(i + 1, values[i]);
            }
            stmt.executeUpdate();
        }
    }

    /** adds a cache at lat,lat; each flag names a column that is set to 1 */
    private void cache(String code, String type, double lat, String... flags) throws Exception {
        // The given lat serves as both latitude and longitude; every cache gets container Small,
        // difficulty 1.5 and terrain 2.
        sql("insert into Caches (Code, Name, PlacedBy, PlacedDate, CacheType, Container, Difficulty,"
                + " Terrain, Latitude, Longitude, LastGPXDate, FoundByMeDate)"
                + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                code, "Cache " + code, "Hans", "2020-01-01", type, "Small", 1.5, 2, lat, lat,
                "2024-01-01", "2023-05-05");
        for (String flag : flags) {
            // The flag is put into the SQL as a quoted column name, because a column name cannot
            // be bound as a parameter.
            sql("update Caches set \"" + flag + "\" = ? where Code = ?", 1, code);
        }
    }

    private void waypoint(String parent, String prefix, String type, double lat) throws Exception {
        // The prefix fills both cCode and cPrefix, and the type fills both cName and cType.
        sql("insert into WayAll (cParent, cCode, cPrefix, cName, cType, cLat, cLon)"
                + " values (?, ?, ?, ?, ?, ?, ?)", parent, prefix, prefix, type, type, lat, lat);
    }
}
