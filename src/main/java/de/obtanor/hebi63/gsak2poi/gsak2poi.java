/*
 * Turns the caches and waypoints of a GSAK sqlite database into a .gpi POI file. main runs a fixed
 * sequence of steps. It checks the environment, reads the install and user folders from the
 * registry and the current database from gsak.ini, then parses the options into the static fields.
 * It queries the database in several passes and collects each row in a PoiGpx object keyed by
 * category name. It writes these as temporary .gpx files, adds static files and bitmap icons, then
 * builds the .gpi with either POILoader.exe or GpiGen. The helper methods and the SQL fragments
 * read static fields such as supplementMain and sqlWhereDistance, so option parsing must finish
 * before any query runs.
 */
package de.obtanor.hebi63.gsak2poi;

import de.obtanor.hebi63.sqlite.sqlite;
import de.obtanor.hebi63.util.AutoClose;
import de.obtanor.hebi63.util.GpiGen;
import de.obtanor.hebi63.util.ProgressDots;
import de.obtanor.hebi63.util.ResourceLoader;
import de.obtanor.hebi63.util.StopWatch;
import de.obtanor.hebi63.util.WinRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.configuration2.INIConfiguration;
import org.apache.commons.configuration2.builder.fluent.Configurations;
import org.dom4j.io.OutputFormat;

/**
 * Keeps all run state in static fields and has a private constructor, so it is only used through
 * main and its static helpers; every field below is shared across the steps of one run.
 */
public final class gsak2poi {

    /**
     * Written as the very first log line of each run.
     */
    private static String version = "gsak2poi v2.2.0";

    /**
     * Set from --database or, by default, from the database name read out of gsak.ini; used as the
     * folder name under the user's data directory.
     */
    private static String databaseId = "";
    /**
     * Zero means no distance limit; any positive value replaces sqlWhereDistance before the first
     * query is built.
     */
    private static long radius = 0;
    /**
     * Created if missing and used as the parent of both the static folder and the final .gpi file.
     */
    private static String outDir = "";
    /**
     * Resolved relative to outDir, so a bare name such as "Geocaches.gpi" lands directly inside
     * the output directory.
     */
    private static String gpiFileName = "";
    /**
     * Selects the .gpi builder: true runs POILoader.exe, false uses GpiGen; the final autoClose
     * call also receives its negation.
     */
    private static Boolean usePoil = false;
    /**
     * Starts as null, so the registry search under --use-poil always begins with its first
     * attempt; it ends non-null only if a candidate directory exists.
     */
    private static String poiLoaderDir = null;
    /**
     * Picks the resource folder "resources/icon-set-N" that is searched for icons before the
     * default set 0.
     */
    private static int iconSet = 0;
    /**
     * Main category for supplement cache types and for the DNF, Found, Placed and Solved lists,
     * and also the subfolder name for copied static .gpx files; it is empty until option parsing
     * sets it.
     */
    private static String supplementMain = "";
    /**
     * Uppercased list of letters that is only tested with contains, so order and unknown letters
     * do not matter; for example "pfx" acts like "FP".
     */
    private static String extraLists = "";
    /**
     * Becomes true once any waypoint was written or any static .gpx was copied; if it stays false,
     * no .gpi generation is started.
     */
    private static Boolean hasGpiToGenerate = false;

    /**
     * totalWatch supplies the timestamp of every log line and the running total, while stepWatch
     * is reset at the start of each step to time that step alone.
     */
    private static StopWatch totalWatch = new StopWatch(true);
    private static StopWatch stepWatch = new StopWatch(true);

    private static final String FS = System.getProperty("file.separator");

    /**
     * Static so that the lambda that writes the .gpx files can add each file's record count to it.
     */
    private static long wptCount=0;
    /**
     * Maps a category name such as "GC Traditional Cache", "GC DNF", "WP Physical Stage" or "PK
     * Parking Area" to the PoiGpx that collects its rows; each key becomes one temporary .gpx
     * file, and the map is cleared once all are written.
     */
    private static Map<String,PoiGpx > poiGpx = new HashMap<>();

    /**
     * Maps a one-letter cache type code to the main category of its POI file. The geocache and
     * event letters return fixed names; "G", "Y", "O" and any unknown code return supplementMain,
     * so the result depends on option parsing having run first. For example, "E" gives "Geocaching
     * Events" and "G" gives "Zusätzliches" under the default option. A null code throws
     * NullPointerException, as any String switch does.
     */
    public static String getCacheTypeMainCategory(String cacheType) {
        switch(cacheType) {
            // Geocaches
            case "T" : // Traditional Cache
            case "U" : // Unknown Cache
            case "M" : // Multi-cache
            case "R" : // Earthcache
            case "B" : // Letterbox Hybrid
            case "I" : // Wherigo Cache
            case "V" : // Virtual Cache
            case "W" : // Webcam Cache
            case "L" : // Locationless (Reverse) Cache
            case "Q" : // Lab Cache
            case "H" : // Groundspeak HQ
            case "A" : // Project APE Cache
                return "Geocaches";
            // Geocaching Events
            case "E" : // Event Cache
            case "C" : // Cache In Trash Out Event
            case "Z" : // Mega-Event Cache
            case "J" : // Giga-Event Cache
            case "F" : // Community Celebration Event
            case "D" : // Geocaching HQ Celebration
            case "X" : // GPS Adventures Exhibit
            case "P" : // Geocaching HQ Block Party
                return "Geocaching Events";
            // Supplement Geocaches
            case "G" : // Benchmark
            case "Y" : // Waymark
            case "O" : // Other
                return supplementMain;
            // Unknown?
            default:
                return supplementMain;
        }
    }
    /**
     * Gives the display name of a cache type code; it is used both in the per-type log lines and
     * as the suffix of the "GC " map key. Unknown codes fall back to "Other", so they share the
     * "GC Other" file with code "O".
     */
    public static String getCacheTypeName(String cacheType) {
        switch(cacheType) {
            // Geocaches
            case "T" : return "Traditional Cache";
            case "U" : return "Unknown Cache";
            case "M" : return "Multi-cache";
            case "R" : return "Earthcache";
            case "B" : return "Letterbox Hybrid";
            case "I" : return "Wherigo Cache";
            case "V" : return "Virtual Cache";
            case "W" : return "Webcam Cache";
            case "L" : return "Locationless (Reverse) Cache";
            case "Q" : return "Lab Cache";
            case "H" : return "Groundspeak HQ";
            case "A" : return "Project APE Cache";
            // Geocaching Events
            case "E" : return "Event Cache";
            case "C" : return "Cache In Trash Out Event";
            case "Z" : return "Mega-Event Cache";
            case "J" : return "Giga-Event Cache";
            case "F" : return "Community Celebration Event";
            case "D" : return "Geocaching HQ Celebration";
            case "X" : return "GPS Adventures Exhibit";
            case "P" : return "Geocaching HQ Block Party";
            // Supplement Geocaches
            case "G" : return "Benchmark";
            case "Y" : return "Waymark";
            case "O" : return "Other";
            // Unknown?
            default:
                return "Other";
        }
    }
    /**
     * Renames only the two stage types; every other waypoint type is returned unchanged, so for
     * example "Parking Area" stays "Parking Area".
     */
    public static String getWaypointTypeName(String waypointType) {
        switch(waypointType) {
            // Waypoints
            case "Stages of a Multi-cache": return "Physical Stage";
            case "Question to Answer": return "Virtual Stage";
            default:
                return waypointType;
        }
    }

    /**
     * Base select for caches; callers append " where " and the filter fragments. Every "@" in a
     * cache name is replaced by "(at)" before the row is used.
     */
    private static String sSqlSelectGeocaches =
            "select c.\"Code\"      ,replace(c.\"Name\",'@','(at)') as \"Name\"      ,c.\"PlacedBy\"      ,c.\"PlacedDate\"      ,c.\"CacheType\"      ,c.\"Container\"      ,c.\"Difficulty\"      ,c.\"Terrain\"      ,c.\"Status\"      ,c.\"Archived\"      ,c.\"Found\"      ,c.\"Latitude\"      ,c.\"Longitude\"      ,c.\"ShortDescription\"      ,c.\"OwnerName\"      ,c.\"IsOwner\"      ,c.\"FoundByMeDate\"      ,c.\"LastGPXDate\""+
                    "  from \"CachesAll\" c";
    /**
     * Lists CachesAll and WayAll without a join condition, so sqlWhereCacheJoinWaypoint must
     * always be appended; without it each waypoint would pair with every cache. Each row carries
     * both the waypoint columns (cCode to cLon) and the columns of its parent cache.
     */
    private static final String sSqlSelectWaypoints =
            "select c.\"Code\"      ,w.\"cCode\"      ,w.\"cPrefix\"      ,w.\"cName\"      ,w.\"cType\"      ,w.\"cLat\"      ,w.\"cLon\"      ,replace(c.\"Name\",'@','(at)') as \"Name\"      ,c.\"PlacedBy\"      ,c.\"PlacedDate\"      ,c.\"CacheType\"      ,c.\"Container\"      ,c.\"Difficulty\"      ,c.\"Terrain\"      ,c.\"Status\"      ,c.\"Archived\"      ,c.\"Found\"      ,c.\"Latitude\"      ,c.\"Longitude\"      ,c.\"ShortDescription\"      ,c.\"OwnerName\"      ,c.\"IsOwner\"      ,c.\"FoundByMeDate\"      ,c.\"LastGPXDate\""+
                    "  from \"CachesAll\" c      ,\"WayAll\" w";

    /**
     * The base candidate set: the cache is not archived and is either available (Status 'A') or
     * owned, user-flagged or watched. Every query except the parking query starts with this
     * condition.
     */
    private static final String sqlWhereCacheCandAll =
            "(c.\"Archived\"=0 and (c.\"Status\"='A' or c.\"IsOwner\"=1 or c.\"UserFlag\"=1 or c.\"Watch\"=1))";
    /**
     * Drops caches whose latitude and longitude both round to 0 at four decimals; for example
     * 0.00004/0.00003 is dropped, while 0.0001/0 is kept because 0.0001 survives the rounding.
     */
    private static final String sqlWhereCacheValidCoords =
            "(not(round(cast(c.\"Latitude\" as decimal),4)=0 and round(cast(c.\"Longitude\" as decimal),4)=0))";
    /**
     * Unfound here also means not owned, so the user's own caches never appear in the unfound
     * lists.
     */
    private static final String sqlWhereCacheCandUnfound=
            "(c.\"Found\"=0 and c.\"IsOwner\"=0)";
    private static final String sqlWhereCacheCandDNF =
            "(c.\"DNF\"=1)";
    private static final String sqlWhereCacheCandSolved =
            "(c.\"HasCorrected\"=1)";
    /**
     * Found caches that the user owns are excluded here; they belong only to the Placed list.
     */
    private static final String sqlWhereCacheCandFound=
            "(c.\"Found\"=1 and c.\"IsOwner\"=0)";
    private static final String sqlWhereCacheCandPlaced =
            "(c.\"IsOwner\"=1)";
    /**
     * A weaker condition than sqlWhereCacheCandAll, used only for parking waypoints: any cache
     * that is not archived qualifies, whatever its status or flags.
     */
    private static final String sqlWhereCacheCandPK=
            "(c.\"Archived\"=0)";
    /**
     * Links a waypoint to its parent cache and drops three kinds of waypoint: "Original
     * Coordinates" entries, points that match the cache position at five decimals, and points at
     * 0/0.
     */
    private static final String sqlWhereCacheJoinWaypoint=
            "(     (w.\"cParent\"=c.\"Code\") and not(w.\"cType\"='Original Coordinates') and not(round(cast(w.\"cLat\" as decimal),5)=round(cast(c.\"Latitude\" as decimal),5) and round(cast(w.\"cLon\" as decimal),5)=round(cast(c.\"Longitude\" as decimal),5)) and not(round(cast(w.\"cLat\" as decimal),5)=0 and round(cast(w.\"cLon\" as decimal),5)=0))";

    /**
     * Always true, so every where clause can append "and " plus this fragment without checking the
     * radius.
     */
    private static String sqlWhereDistance="(1=1)";

    /**
     * Replaced by a new instance each time timedLogWithProgress runs; every log call stops the
     * current one first, so the dots end before the next line is printed.
     */
    private static ProgressDots progress = new ProgressDots();

    private gsak2poi() {
    }

    /**
     * Stops the progress dots, then prints the timestamp in brackets followed by the trimmed
     * message. A blank message prints only the timestamp; for example "  Dauer: 3s " becomes "[ts]
     * Dauer: 3s".
     */
    private static void timedLog(String msg) {
        progress.stopRun();
        System.out.println("["+totalWatch.getCurrentLocale()+"]"+
                (msg.trim().contentEquals("")?"":" "+msg.trim()));
    }
    /**
     * Uses print instead of println, so the new ProgressDots started here can keep adding dots to
     * the same line until the next timedLog stops them.
     */
    private static void timedLogWithProgress(String msg) {
        progress.stopRun();
        System.out.print("["+totalWatch.getCurrentLocale()+"]"+
                (msg.trim().contentEquals("")?"":" "+msg.trim()));
        progress = new ProgressDots();
        progress.start();
    }
    /**
     * With both flags false the message stays empty, so only a timestamp line is printed.
     */
    private static void logElapsed(boolean elapsed, boolean total) {
        String msg = "";
        if (elapsed) {
            msg += " Dauer: "+stepWatch.getElapsed();
        }
        if (total) {
            msg += " Total: "+totalWatch.getElapsed();
        }
        timedLog(msg);
    }

    /**
     * java -jar gsak2poi-?.?.?.jar
     *      --database/-d = Name der GSAK-Datenbank, Default=aktuelle Datenbank
     *      --radius/-r = Radius um das Zentrum, Default=0 (alle)
     *      --out-dir/-o = Ausgabeverzeichnis, Default=$HOME/gsak2poi
     *      --gpi-file/-g = Ausgabe-.gpi Datei, Default=(out-dir)/Geocaches.gpi
     *      --use-poil/-p = false --> das interne gpi-Tool nutzen
     *                   = true  --> den Garmin® POILoader nutzen, wenn installiert
     *      --icon-set/-i = Nummer der mitgelieferten Icon-Sammlung, Default=0
     *      --supplement/-s = Hauptkategorie für das Supplement <static>
     *      --extra/-x = mögliche Zusatzlisten = D,F,P,S, Default=FP
     *
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        // --- 1. Bestimme mögliche Optionen und lesen der entsprechenden Werte
        stepWatch.reset();
        // The header line is printed before any check, so it appears even when the run is aborted
        // early.
        timedLog(version);
        // 1.1 Bestimme den Ablaufrahmen: MS-Windows und GSAK sollen installiert sein
        timedLog("Check der Ablaufumgebung");
        // Matches any OS name that contains "win" in any case, such as "Windows 10".
        if (System.getProperty("os.name").toLowerCase().indexOf("win") < 0) {
            timedLog("  Betriebssystem ist \""+System.getProperty("os.name")+"\"");
            timedLog("Abbruch: Dieses Programm kann leider nur auf Windows-Systemen sinnvoll arbeiten!");
            AutoClose.autoClose(1,60);
        }
        // This is a plain string comparison: "1.7.0_80" sorts below "1.8.0" and is rejected, while
        // "1.8.0_291" and "17.0.2" sort above it, because '7' comes after '.'.
        if (System.getProperty("java.version").compareToIgnoreCase("1.8.0")<0) {
            timedLog("  JAVA_HOME      ist \"" + System.getProperty("java.home")+"\"");
            timedLog("  JVMArchitektur ist \"" + System.getProperty("os.arch")+"\"");
            timedLog("  JVM-Version    ist \"" + System.getProperty("java.vendor") + " " + System.getProperty("java.runtime.version")+"\"");
            timedLog("Abbruch: Dieses Programm benötigt mindestens Java v1.8.0!");
            AutoClose.autoClose(1,60);
        }

        // 1.2 ermittle das Programm-Verz-Verz.
        // HKEY_CURRENT_USER\Software\GSAK\ExePath = f:\Program Files\gsak
        String gsakPrgDir = WinRegistry.readString(
                WinRegistry.HKEY_CURRENT_USER,"Software\\GSAK","ExePath");
        // The null check has to come before Paths.get, which cannot take a null path.
        if (gsakPrgDir==null) {
            timedLog("Abbruch: Keine GSAK Installation gefunden!");
            AutoClose.autoClose(1,60);
        }
        // The canonical form matters because this exact string is then used as the value name for
        // the user-folder lookup in the registry.
        gsakPrgDir = Paths.get(gsakPrgDir).toFile().getCanonicalPath();
        Path gsakPrgPath = Paths.get(gsakPrgDir);
        if (Files.notExists(gsakPrgPath)) {
            timedLog("  GSAK-InstPath  ist \""+gsakPrgDir+"\"");
            timedLog("Abbruch: Keine GSAK Installation gefunden!");
            AutoClose.autoClose(1,60);
        }
        // 1.3 ermittle das User-Verz-Verz.
        String gsakUsrDir = WinRegistry.readString(
                WinRegistry.HKEY_CURRENT_USER,"Software\\GSAK",gsakPrgDir);
        // The user folder is stored under a registry value named after the canonical program
        // folder, so a different spelling of that path would find nothing.
        if (gsakUsrDir==null) {
            timedLog("Abbruch: keine GSAK Einstellungen für "+System.getProperty("user.name")+" gefunden!");
            AutoClose.autoClose(1,60);
        }
        Path gsakUsrPath = Paths.get(gsakUsrDir);
        if (Files.notExists(gsakUsrPath)) {
            timedLog("  GSAK-UserPath  ist \""+gsakUsrPath+"\"");
            timedLog("Abbruch: keine GSAK Einstellungen für "+System.getProperty("user.name")+" gefunden!");
            AutoClose.autoClose(1,60);
        }
        // 1.4 Setze Voreinstellungen:
        // - default-DB-Name = GSAK-Default DB name
        // lies die gsak.ini bzgl. "Datenbank"
        Configurations configs = new Configurations();
        // gsak.ini is read from the user folder, not from the program folder.
        INIConfiguration gsakIni = configs.ini(gsakUsrPath.toString() + FS + "gsak.ini");
        // In this configuration library a doubled dot escapes a literal dot in a key, so this
        // reads the key "lblDbase.Caption" from the [TfmOffline] section.
        String gsakCurrDB = gsakIni.subset("TfmOffline").getString("lblDbase..Caption");
        logElapsed(true,true);
        // --- 2. Check der Aufruf-Parameter
        stepWatch.reset();
        timedLog("Check der Aufruf-Parameter");
        // The bracketed text in each description shows that option's default, and the database
        // default is the name just read from gsak.ini.
        Options options = new Options();
        options.addOption(new Option("h", "help", false, "zeigt diese Hilfestellung an"));
        options.addOption(new Option("d", "database", true, "GSAK-Datenbank-Name         [\""+gsakCurrDB+"\"]"));
        options.addOption(new Option("r", "radius", true, "Radius vom Zentrum (0=alle) [\"0\"]"));
        options.addOption(new Option("o", "out-dir", true, "Ausgabeverzeichnis          [\""+System.getProperty("user.home") + FS + "gsak2poi\"]"));
        options.addOption(new Option("g", "gpi-file", true, "zu erzeugende POI-Datei     [\"Geocaches.gpi\"]"));
        options.addOption(new Option("i", "icon-set", true, "das zu nutzende Icon-Set    [\"0\"]"));
        options.addOption(new Option("p", "use-poil", false, "benutze Garmin® POI Loader"));
        options.addOption(new Option("s", "supplement", true, "zusätzliche Hauptkategorie" +
                "  [\"Zusätzliches\"]"));
        options.addOption(new Option("x", "extra", true, "Extra-Listen (D,F,P,S)      [\"FP\"]"));

        CommandLineParser parser = new DefaultParser();
        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(100);
        CommandLine cmd = null;
        try {
            cmd = parser.parse( options, args);

            databaseId = cmd.getOptionValue("database",gsakCurrDB);
            // A radius or icon set that is not a number throws NumberFormatException; that is not
            // a ParseException, so it is not caught below.
            radius = Long.parseLong(cmd.getOptionValue("radius","0"));
            outDir = cmd.getOptionValue("out-dir", System.getProperty("user.home") + FS + "gsak2poi");
            gpiFileName = cmd.getOptionValue("gpi-file","Geocaches.gpi");
            iconSet = Integer.parseInt(cmd.getOptionValue("icon-set", "0"));
            supplementMain = cmd.getOptionValue("supplement","Zusätzliches");
            // Uppercased so that "fp" and "FP" act the same in the contains checks that follow.
            extraLists = cmd.getOptionValue("extra","FP").toUpperCase();
        }  catch (ParseException e) {
            System.out.println(e.getMessage());
            formatter.printHelp("java -jar gsak2poi.jar", "Erzeugt eine Garmin® kompatible POI Datei aus einer GSAK-Datenbank\n" + "Erwartete Parameter:\n", options, "", true);
            AutoClose.autoClose(1,60);
        }
        // Help is only checked after a successful parse, so an unparsable command line shows the
        // same help text through the catch branch with code 1 instead of 0.
        if( cmd.hasOption( "help" ) ) {
            formatter.printHelp("java -jar gsak2poi.jar", "Erzeugt eine Garmin® kompatible POI Datei aus einer GSAK-Datenbank\n" + "Erwartete Parameter:\n", options, "", true);
            AutoClose.autoClose(0,15);
        }
        // Echoes the effective values, defaults included, so the log shows what the run actually
        // used.
        timedLog("    --database=\"" + databaseId+"\"");
        timedLog("      --radius=\"" + radius+"\"");
        timedLog("     --out-dir=\"" + outDir+"\"");
        timedLog("    --gpi-file=\"" + gpiFileName+"\"");
        timedLog("    --icon-set=\"" + iconSet+"\"");
        timedLog("  --supplement=\"" + supplementMain+"\"");
        timedLog("       --extra=\"" + extraLists+"\"");
        // Nutze POI-Loader
        if( cmd.hasOption( "use-poil" ) ) {
            usePoil = true;
            timedLog("  --use-poil");
            if (poiLoaderDir==null) {
                // 1.Versuch: 64bit  /Software/Garmin/Applications/POILoader/InstallDir
                poiLoaderDir = WinRegistry.readString(
                        WinRegistry.HKEY_LOCAL_MACHINE,
                        "SOFTWARE\\Garmin\\Applications\\POILoader",
                        "InstallDir");
                // An empty then-branch leaves poiLoaderDir null, so the next attempt runs.
                if (poiLoaderDir==null) {
                } else {
                    if (Files.notExists(Paths.get(poiLoaderDir))) {
                        poiLoaderDir = null;
                    }
                }
            }
            if (poiLoaderDir==null) {
                // 1.Versuch [Fallback]: 32bit  /Software/Wow6432Node/Garmin/Applications/POILoader/InstallDir
                poiLoaderDir = WinRegistry.readString(
                        WinRegistry.HKEY_LOCAL_MACHINE,
                        "SOFTWARE\\WOW6432Node\\Garmin\\Applications\\POILoader",
                        "InstallDir");
                if (poiLoaderDir==null) {
                } else {
                    if (Files.notExists(Paths.get(poiLoaderDir))) {
                        poiLoaderDir = null;
                    }
                }
            }
            if (poiLoaderDir==null) {
                // 2.Versuch: 64bit   /Software/Garmin/POI Loader/InstallDir
                poiLoaderDir = WinRegistry.readString(
                        WinRegistry.HKEY_LOCAL_MACHINE,
                        "SOFTWARE\\Garmin\\POI Loader",
                        "InstallDir");
                if (poiLoaderDir==null) {
                } else {
                    if (Files.notExists(Paths.get(poiLoaderDir))) {
                        poiLoaderDir = null;
                    }
                }
            }
            if (poiLoaderDir==null) {
                // 2.Versuch [Fallback]: 32bit   /Software/Wow6432Node/Garmin/POI Loader
                poiLoaderDir = WinRegistry.readString(
                        WinRegistry.HKEY_LOCAL_MACHINE,
                        "SOFTWARE\\WOW6432Node\\Garmin\\POI Loader",
                        "InstallDir");
                if (poiLoaderDir==null) {
                } else {
                    if (Files.notExists(Paths.get(poiLoaderDir))) {
                        poiLoaderDir = null;
                    }
                }
            }
            // The path is built first and then tested for the executable, not just for the folder,
            // because a folder built this way may not exist.
            if (poiLoaderDir==null) {
                // 3.Versuch: 64bit   /Software/Microsoft/Windows/CurrentVersion/ProgramFilesDir
                poiLoaderDir = WinRegistry.readString(
                        WinRegistry.HKEY_LOCAL_MACHINE,
                        "SOFTWARE\\Microsoft\\Windows\\CurrentVersion",
                        "ProgramFilesDir");
                if (poiLoaderDir==null) {
                } else {
                    poiLoaderDir = Paths.get(poiLoaderDir,"Garmin","POI Loader").toString();
                    if (Files.notExists(Paths.get(poiLoaderDir,"POILoader.exe"))) {
                        poiLoaderDir = null;
                    }
                }
            }
            if (poiLoaderDir==null) {
                // 3.Versuch: 32bit  /Software/Wow6432Node/Microsoft/Windows/CurrentVersion/ProgramFilesDir
                poiLoaderDir = WinRegistry.readString(
                        WinRegistry.HKEY_LOCAL_MACHINE,
                        "SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion",
                        "ProgramFilesDir");
                if (poiLoaderDir==null) {
                } else {
                    poiLoaderDir = Paths.get(poiLoaderDir,"Garmin","POI Loader").toString();
                    if (Files.notExists(Paths.get(poiLoaderDir,"POILoader.exe"))) {
                        poiLoaderDir = null;
                    }
                }
            }
            // Reached only when all six attempts left poiLoaderDir null.
            if (poiLoaderDir==null) {
                // alle Versuche gescheitert
                timedLog("Abbruch: Keine Garmin® POI Loader Installation gefunden!");
                AutoClose.autoClose(1,60,true);
            }
        }
        // For example, a radius of 25 turns the fragment into (c."Distance"<=25); the value is
        // compared directly with the Distance column.
        if (radius > 0) {
            sqlWhereDistance = "(c.\"Distance\"<="+radius+")";
        }
        // 2.3 Prepare output dirs
        Path outPath = Files.createDirectories(Paths.get(outDir));
        // Not created here; the static step further down runs only if the user has made this
        // folder.
        Path staticPath = Paths.get(outDir,"static");
        //  -- TempPath
        Path tmpPath = Files.createTempDirectory("gsak2poi");
        tmpPath.toFile().deleteOnExit();
        // This GPX subfolder is the single input folder for both POILoader.exe and GpiGen.
        Path gpxPath = Paths.get(tmpPath.toString(),"GPX");
        Files.createDirectories(gpxPath).toFile().deleteOnExit();
        logElapsed(true,true);

        // --- 3. Öffne GSAK-DB; schaue, ob die DB existiert?
        stepWatch.reset();
        // DB im UserPfad
        String gsakDBFile = gsakUsrPath.toString()+ FS +"data"+FS+ databaseId +FS+
                "sqlite.db3";
        if (Files.notExists(Paths.get(gsakDBFile))) {
            timedLog("Abbruch: Datenbank \""+gsakDBFile+"\" nicht gefunden.");
            AutoClose.autoClose(1,60,true);
        }
        sqlite dbGSAK = new sqlite();
        Connection dbConn = dbGSAK.getConn(gsakDBFile);
        // --- 4. Lese DB-Caches
        String sSqlQuery = "select count(*) as \"ANZAHL\"" +
                "      ,sum(case \"Status\" when 'A' then 1 else 0 end) as \"AKTIV\""+
                "  from \"Caches\" c" +
                " where "+sqlWhereCacheCandAll +
                "   and "+sqlWhereCacheValidCoords +
                "   and "+sqlWhereDistance;
        Statement sqlStmt = dbConn.createStatement();
        ResultSet rSqlResult = sqlStmt.executeQuery(sSqlQuery);
        while (rSqlResult.next()) {
            timedLog("Es sind insgesamt "+ rSqlResult.getLong("ANZAHL")+ " Geocaches zu verarbeiten (aktiv:"+rSqlResult.getLong("AKTIV")+").");
        }
        rSqlResult.close();
        sqlStmt.close();

        // (4.1) Die einzelnen Geocache-Typen aufschlüsseln
        sSqlQuery = "select c.\"CacheType\"" +
                "      ,count(*) as \"ANZAHL\"" +
                "      ,sum(\"Found\") as \"FOUND\"" +
                "      ,sum(\"IsOwner\") as \"PLACED\"" +
                "      ,sum(case \"Status\" when 'A' then 1 else 0 end) as \"AKTIV\"" +
                "  from \"Caches\" c "+
                " where "+sqlWhereCacheCandAll +
                "   and "+sqlWhereCacheValidCoords +
                "   and "+sqlWhereDistance  +
                " group by c.\"CacheType\"" +
                " order by 1"
                ;
        sqlStmt = dbConn.createStatement();
        rSqlResult = sqlStmt.executeQuery(sSqlQuery);
        while (rSqlResult.next()) {
            timedLog("- \""+ getCacheTypeName(rSqlResult.getString("CacheType"))+
                    "\" aktiv:"+rSqlResult.getLong("AKTIV") +
                    ", gefunden:"+rSqlResult.getLong("FOUND") +
                    ", eigene:"+rSqlResult.getLong("PLACED")
            );
        }
        rSqlResult.close();
        sqlStmt.close();

        stepWatch.reset();
        // From here until the next timedLog, progress dots run on the same line.
        timedLogWithProgress("Erzeuge temporäre .gpx-Dateien ");
        // Ermittle die zu verarbeitenden POIs; erst Caches
        sSqlQuery = sSqlSelectGeocaches +
                " where "+sqlWhereCacheCandAll +
                "   and "+sqlWhereCacheValidCoords +
                "   and "+sqlWhereCacheCandUnfound +
                "   and "+sqlWhereDistance;
        if (extraLists.contains("D")) {
            sSqlQuery += " and not "+ sqlWhereCacheCandDNF;
        }
        if (extraLists.contains("S")) {
            sSqlQuery += " and not "+ sqlWhereCacheCandSolved;
        }
        sqlStmt = dbConn.createStatement();
        rSqlResult = sqlStmt.executeQuery(sSqlQuery);
        // The first row of a cache type creates its PoiGpx, with the type's main category, the key
        // as name and "Geocache"; every row, including the first, then goes through
        // createWptForCache with 300.
        while (rSqlResult.next()) {
            if (!poiGpx.containsKey("GC "+getCacheTypeName(rSqlResult.getString("CacheType")))) {
                poiGpx.put("GC "+getCacheTypeName(rSqlResult.getString("CacheType")), new PoiGpx(getCacheTypeMainCategory(rSqlResult.getString("CacheType")),
                        "GC "+getCacheTypeName(rSqlResult.getString("CacheType")),
                        "Geocache"));
            }
            poiGpx.get("GC "+getCacheTypeName(rSqlResult.getString("CacheType"))).createWptForCache(rSqlResult
                    ,300);
        }
        rSqlResult.close();
        sqlStmt.close();

        // DNF
        if (extraLists.contains("D")) {
            // Ermittle die zu verarbeitenden POIs; Caches mit DNF
            sSqlQuery = sSqlSelectGeocaches +
                    " where "+sqlWhereCacheCandAll +
                    "   and "+sqlWhereCacheValidCoords +
                    "   and "+sqlWhereCacheCandUnfound +
                    "   and "+sqlWhereCacheCandDNF +
                    "   and "+sqlWhereDistance;
            if (extraLists.contains("S")) {
                sSqlQuery += " and not "+ sqlWhereCacheCandSolved;
            }
            sqlStmt = dbConn.createStatement();
            rSqlResult = sqlStmt.executeQuery(sSqlQuery);
            while (rSqlResult.next()) {
                if (!poiGpx.containsKey("GC "+"DNF")) {
                    poiGpx.put("GC "+"DNF", new PoiGpx(supplementMain,
                            "GC "+"DNF",
                            "Geocache"));
                }
                poiGpx.get("GC "+"DNF").createWptForCache(rSqlResult
                        ,300);
            }
            rSqlResult.close();
            sqlStmt.close();
        }
        // Found
        if (extraLists.contains("F")) {
            // Ermittle die zu verarbeitenden POIs; gefundene Caches
            sSqlQuery = sSqlSelectGeocaches +
                    " where "+sqlWhereCacheCandAll +
                    "   and "+sqlWhereCacheValidCoords +
                    "   and "+sqlWhereCacheCandFound +
                    "   and "+sqlWhereDistance;
            sqlStmt = dbConn.createStatement();
            rSqlResult = sqlStmt.executeQuery(sSqlQuery);
            while (rSqlResult.next()) {
                if (!poiGpx.containsKey("GC "+"Found")) {
                    poiGpx.put("GC "+"Found", new PoiGpx(supplementMain,
                            "GC "+"Found",
                            "Geocache"));
                }
                poiGpx.get("GC "+"Found").createWptForCache(rSqlResult
                        ,0);
            }
            rSqlResult.close();
            sqlStmt.close();
        }
        // Placed
        if (extraLists.contains("P")) {
            // Ermittle die zu verarbeitenden POIs; eigene Caches
            sSqlQuery = sSqlSelectGeocaches +
                    " where "+sqlWhereCacheCandAll +
                    "   and "+sqlWhereCacheValidCoords +
                    "   and "+sqlWhereCacheCandPlaced +
                    "   and "+sqlWhereDistance;
            sqlStmt = dbConn.createStatement();
            rSqlResult = sqlStmt.executeQuery(sSqlQuery);
            while (rSqlResult.next()) {
                if (!poiGpx.containsKey("GC "+"Placed")) {
                    poiGpx.put("GC "+"Placed", new PoiGpx(supplementMain,
                            "GC "+"Placed",
                            "Geocache"));
                }
                poiGpx.get("GC "+"Placed").createWptForCache(rSqlResult
                        ,0);
            }
            rSqlResult.close();
            sqlStmt.close();
        }
        // Geocache selber gelöst
        if (extraLists.contains("S")) {
            // Ermittle die zu verarbeitenden POIs; Caches, die selber gelöst wurden
            sSqlQuery = sSqlSelectGeocaches +
                    " where "+sqlWhereCacheCandAll +
                    "   and "+sqlWhereCacheValidCoords +
                    "   and "+sqlWhereCacheCandUnfound +
                    "   and "+sqlWhereCacheCandSolved +
                    "   and "+sqlWhereDistance;
            if (extraLists.contains("D")) {
                sSqlQuery += " and not "+ sqlWhereCacheCandDNF;
            }
            sqlStmt = dbConn.createStatement();
            rSqlResult = sqlStmt.executeQuery(sSqlQuery);
            while (rSqlResult.next()) {
                if (!poiGpx.containsKey("GC "+"Solved")) {
                    poiGpx.put("GC "+"Solved", new PoiGpx(supplementMain,
                            "GC "+"Solved",
                            "Geocache"));
                }
                poiGpx.get("GC "+"Solved").createWptForCache(rSqlResult
                        ,300);
            }
            rSqlResult.close();
            sqlStmt.close();
        }

        // Ermittle die zu verarbeitenden POIs; Waypoints
        sSqlQuery = sSqlSelectWaypoints +
                " where "+sqlWhereCacheCandAll +
                "   and ("+sqlWhereCacheCandUnfound+" or "+sqlWhereCacheCandPlaced+")"+
                "   and "+sqlWhereCacheValidCoords +
                "   and "+sqlWhereCacheJoinWaypoint +
                "   and not (w.\"cType\"='Parking Area')" +
                "   and "+sqlWhereDistance;
        sqlStmt = dbConn.createStatement();
        rSqlResult = sqlStmt.executeQuery(sSqlQuery);
        while (rSqlResult.next()) {
            if (!poiGpx.containsKey("WP "+
                 getWaypointTypeName(rSqlResult.getString("cType")))) {
                poiGpx.put("WP "+
                        getWaypointTypeName(rSqlResult.getString("cType")),
                        new PoiGpx("Wegpunkte",
                                "WP "+
                                        getWaypointTypeName(rSqlResult.getString("cType")),
                                "Waypoint"));
            }
            poiGpx.get("WP "+
                    getWaypointTypeName(rSqlResult.getString("cType"))).createWptForWaypoint(rSqlResult
                    ,300);
        }
        rSqlResult.close();
        sqlStmt.close();

        // Ermittle die zusätzliche Wegpunkte: nur PK
        sSqlQuery = sSqlSelectWaypoints +
                " where "+sqlWhereCacheCandPK +
                "   and "+sqlWhereCacheJoinWaypoint +
                "   and  w.\"cType\"='Parking Area'" +
                "   and "+sqlWhereDistance;
        sqlStmt = dbConn.createStatement();
        rSqlResult = sqlStmt.executeQuery(sSqlQuery);
        while (rSqlResult.next()) {
            // The key is tested with the raw cType but stored with the renamed one; for "Parking
            // Area" both are the same string, since getWaypointTypeName passes it through
            // unchanged.
            if (!poiGpx.containsKey("PK "+
                 rSqlResult.getString("cType"))) {
                poiGpx.put("PK "+
                        getWaypointTypeName(rSqlResult.getString("cType")),
                        new PoiGpx("Parkplätze",
                                "PK "+
                                      getWaypointTypeName(rSqlResult.getString("cType")),
                                "Waypoint"));
            }
            poiGpx.get("PK "+
                    getWaypointTypeName(rSqlResult.getString("cType"))).createWptForWaypoint(rSqlResult
                    ,0);
        }
        rSqlResult.close();
        sqlStmt.close();

        // noch zu schliessende SQL-Objekte: GSAK-DB
        dbConn.close();

        // temporäre .gpx-Dateien schreiben und schliessen
        poiGpx.forEach((k,v) -> {
            if (!v.write(gpxPath,OutputFormat.createPrettyPrint(), true)) {
                timedLog("Abbruch: \""+k+".gpx\" konnte nicht geschrieben werden!");
                AutoClose.autoClose(1,60,true);
            }
            wptCount += v.getRecordsCount();
            v.close();
        });
        // After writing, the PoiGpx objects are no longer needed, so the map is cleared.
        poiGpx.clear();
        // With no waypoints at all, generation now depends only on whether static .gpx files get
        // copied next.
        if (wptCount > 0) {
            hasGpiToGenerate = true;
        }

        timedLog("Es wurden "+wptCount+" POIs ermittelt.");
        logElapsed(true,true);

        // kopiere die Statischen Sachen
        if (Files.exists(staticPath)) {
            stepWatch.reset();
            timedLog("Kopiere statische Inhalte...");
            try(Stream<Path> walk = Files.walk(staticPath,1)) {
                Pattern p = Pattern.compile("\\.[Gg][Pp][Xx]$");
                List<String> result = walk
                        .map(x -> x.toString())
                        .filter(f -> p.matcher(f).find())
                        .collect(Collectors.toList());
                result.forEach( (gpxFileName) -> {
                    // Zieldatei festlegen
                    try {
                        String gpxBodyName =  Paths.get(gpxFileName).getFileName().toString();
                        timedLog("- \""+gpxBodyName+"\"");
                        // Cuts at the last dot so names containing dots keep all but their
                        // extension; "a.b.gpx" becomes "a.b".
                        gpxBodyName = gpxBodyName.substring(0,gpxBodyName.lastIndexOf("."));
                        Path dstPath = Paths.get(gpxPath.toString(),supplementMain);
                        Files.createDirectories(dstPath).toFile().deleteOnExit();
                        // .gpx kopieren
                        Files.copy(Paths.get(gpxFileName),
                                Paths.get(dstPath.toString(),gpxBodyName+".gpx"))
                                .toFile().deleteOnExit();
                        hasGpiToGenerate=true;
                        // .bmp kopieren, wenn vorhanden
                        String bmpFileName = gpxFileName;
                        bmpFileName = bmpFileName.substring(0,bmpFileName.lastIndexOf("."))+".bmp";
                        if (Files.exists(Paths.get(bmpFileName))) {
                            Files.copy(Paths.get(bmpFileName),
                                    Paths.get(dstPath.toString(), gpxBodyName + ".bmp"))
                                    .toFile().deleteOnExit();
                        }
                    } catch(IOException e) {
                        e.printStackTrace();
                    }
                });
            } catch(IOException e) {
                e.printStackTrace();
            }
            logElapsed(true,true);
        }
        stepWatch.reset();
        timedLogWithProgress("Kopiere Bitmap-Icons ");
        // ergänze die Bitmaps aus den entsprechenden Verzeichnissen
        try(Stream<Path> walk = Files.walk(gpxPath)) {
            Pattern p = Pattern.compile("\\.[Gg][Pp][Xx]$");
            List<String> result = walk
                    .map(x -> x.toString())
                    .filter(f -> p.matcher(f).find())
                    .collect(Collectors.toList());
            result.forEach( (gpxFileName) -> {
                try {
                    String bmpFullName = gpxFileName.substring(0,gpxFileName.lastIndexOf(".")) + ".bmp";
                    Path bmpFilePath = Paths.get(bmpFullName);
                    // The short name is everything after the last path separator, and it is the
                    // file name looked up in each source.
                    String bmpShortName = bmpFullName.substring(bmpFullName.lastIndexOf(FS) + 1);
                    // .bmp ist noch nicht da: am Supplementpfad?
                    if (Files.notExists(bmpFilePath)) {
                        // Only the top level of the static folder is searched, matching the
                        // depth-1 walk above.
                        Path bmpStaticPath = Paths.get(outPath.toString(), "static", bmpShortName);
                        if (Files.exists(bmpStaticPath)) {
                            Files.copy(bmpStaticPath, bmpFilePath);
                        }
                    }
                    // .bmp ist noch nicht da: in der iconSet-Resource (mit diesen Namen)?
                    if (Files.notExists(bmpFilePath)) {
                        String bmpResName = "resources/icon-set-"+iconSet+"/" + bmpShortName;
                        InputStream bmpIS = ResourceLoader.getResourceAsStream(bmpResName);
                        // A null stream means the resource does not exist under that name, so the
                        // next source is tried.
                        if (null != bmpIS) {
                            try {
                                Files.copy(bmpIS, bmpFilePath);
                            } finally {
                                bmpIS.close();
                            }
                        }
                    }
                    // .bmp ist NOCH nicht da: in der Default-Resource (mit diesen Namen)?
                    if (Files.notExists(bmpFilePath)) {
                        String bmpResName = "resources/icon-set-0/" + bmpShortName;
                        InputStream bmpIS = ResourceLoader.getResourceAsStream(bmpResName);
                        if (null != bmpIS) {
                            try {
                                Files.copy(bmpIS, bmpFilePath);
                            } finally {
                                bmpIS.close();
                            }
                        }
                    }
                    // .bmp ist IMMER NOCH nicht da: in der Default-Resource (als leer.bmp)?
                    if (Files.notExists(bmpFilePath)) {
                        timedLog("- \""+bmpShortName+"\" fehlt?");
                        String bmpResName = "resources/icon-set-0/leer.bmp";
                        InputStream bmpIS = ResourceLoader.getResourceAsStream(bmpResName);
                        if (null != bmpIS){
                            try {
                                Files.copy(bmpIS,bmpFilePath);
                            } finally {
                                bmpIS.close();
                            }
                        }
                    }
                    // und zuletzt die Datei beim Beenden löschen, wenn vorhanden
                    if (Files.exists(bmpFilePath)) {
                        bmpFilePath.toFile().deleteOnExit();
                    }
                } catch(IOException e) {
                    e.printStackTrace();
                }
            });
        } catch(IOException e) {
            e.printStackTrace();
        }
        logElapsed(true,true);

        // A request to the JVM to collect garbage before the .gpi step; the JVM may ignore it.
        Runtime.getRuntime().gc();

        // aus den temp-gpx-Dateien die .gpi-Datei generieren
        if (hasGpiToGenerate) {
            if (usePoil) {
                stepWatch.reset();
                timedLog("Garmin® POI Loader wird gestartet.");
                // The loader's Directory and SaveDirectory settings are saved and pointed at
                // gpxPath and tmpPath. The loader runs silently, and the saved values are written
                // back only after waitFor returns. Restoring them earlier would let the loader
                // read the user's old folders instead.
                String oldPoilDir = WinRegistry.readString(
                        WinRegistry.HKEY_CURRENT_USER,"Software\\Garmin\\POI Loader\\Settings","Directory");
                String oldPoilSav = WinRegistry.readString(
                        WinRegistry.HKEY_CURRENT_USER,"Software\\Garmin\\POI Loader\\Settings","SaveDirectory");
                WinRegistry.writeStringValue(
                        WinRegistry.HKEY_CURRENT_USER,"Software\\Garmin\\POI Loader\\Settings","Directory",
                        gpxPath.toString());
                WinRegistry.writeStringValue(
                        WinRegistry.HKEY_CURRENT_USER,"Software\\Garmin\\POI Loader\\Settings","SaveDirectory",
                        tmpPath.toString());
                Runtime rt = Runtime.getRuntime();
                timedLogWithProgress("Warten auf Beendigung des Garmin® POI Loaders ");
                Process pr = rt.exec( poiLoaderDir+FS+"POILoader.exe /Silent /Directory \"" +
                            tmpPath.toString() + "\"");

                int retCode = pr.waitFor();
                WinRegistry.writeStringValue(
                        WinRegistry.HKEY_CURRENT_USER,"Software\\Garmin\\POI Loader\\Settings","Directory",
                        oldPoilDir);
                WinRegistry.writeStringValue(WinRegistry.HKEY_CURRENT_USER,
                        "Software\\Garmin\\POI Loader\\Settings","SaveDirectory",
                        oldPoilSav);
                // Registered for deletion whether or not the loader produced the file.
                Paths.get(tmpPath.toString(),"Poi.gpi").toFile().deleteOnExit();
                logElapsed(true,true);
                // A non-zero exit code from the loader is passed on unchanged as the autoClose
                // code.
                if (retCode != 0) {
                    timedLog("Abbruch: Garmin® POI Loader meldete RC="+retCode);
                    AutoClose.autoClose(retCode,60);
                } else {
                    // Any existing target is deleted first, because Files.copy without
                    // REPLACE_EXISTING fails when the target exists.
                    if (Files.exists(Paths.get(tmpPath.toString(),"Poi.gpi"))) {
                        Files.deleteIfExists(Paths.get(outDir, gpiFileName));
                        Files.copy(Paths.get(tmpPath.toString() + FS + "Poi.gpi"),
                                Paths.get(outDir, gpiFileName));
                        timedLog("\"" + outDir + FS + gpiFileName + "\" wurde erfolgreich erstellt.");
                    } else {
                        timedLog("Abbruch: Garmin® POI Loader hat keine gültige .gpi Datei erzeugt!");
                        AutoClose.autoClose(1,60);
                    }
                }
            } else {
                stepWatch.reset();
                timedLogWithProgress("Generierung der POI-Datei ");
                // Reads every .gpx under gpxPath and writes straight into outDir, so no temporary
                // Poi.gpi is involved on this path.
                int retCode = GpiGen.generateGpi(gpxPath,Paths.get(outDir,gpiFileName));
                if (retCode != 0) {
                    timedLog("Abbruch: Generierung meldete RC="+retCode);
                    AutoClose.autoClose(retCode, 60, true);
                }
                logElapsed(true,true);
            }
        } else {
            // Reached when there were no waypoints and no static .gpx files, so neither builder
            // runs.
            timedLog("Generierung wird NICHT gestartet, weil es einfach nichts zu tun gibt!");
            timedLog("Verarbeitung beendet");
            logElapsed(false,true);
            AutoClose.autoClose(0,10,true);
        }
        timedLog("Verarbeitung beendet");
        logElapsed(false,true);
        // The third argument is true only when the internal generator was used.
        AutoClose.autoClose(0,5,usePoil==false);
    }

}
