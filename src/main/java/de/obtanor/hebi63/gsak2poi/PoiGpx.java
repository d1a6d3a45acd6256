package de.obtanor.hebi63.gsak2poi;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * class PoiGpx
 *
 * @implNote to be used by {@link gsak2poi}
 */

public class PoiGpx {
    private String mainCategory;
    private String typeName;
    private String usedSymbol;

    private Document gpxDoc;
    private long    lWptCount = 0L;

    /**
     * constructor of class PoiGpx, used to create new object
     *
     * @param mainCat  the main category of the wpt-records which will be added
     * @param type     the POI sub-category of the wpt-records which will be added
     * @param symbol   the GPS symbol used in the SYM tag of the wpt-element
     */
    public PoiGpx(String mainCat, String type, String symbol) {
        mainCategory   = mainCat;
        typeName       = type;
        usedSymbol     = symbol;

        gpxDoc         = DocumentHelper.createDocument();
        Namespace ns_gpx  = new Namespace("gpx", "http://www.topografix.com/GPX/1/1");
        Namespace ns_xsi  = new Namespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        Namespace ns_gpxx = new Namespace("gpxx", "http://www.garmin.com/xmlschemas/GpxExtensions/v3");
        // The root is in the GPX 1.1 namespace, and xsi and gpxx are declared on it so that the
        // prefixed names used later resolve.
        Element root = gpxDoc.addElement("gpx", ns_gpx.getURI());
        root.add(ns_xsi);
        root.add(ns_gpx);
        root.add(ns_gpxx);
        root.addAttribute("version", "1.1");
        root.addAttribute("creator",  "poimaker");
        root.addAttribute("xsi:schemaLocation",
            ns_gpx.getURI()  + " http://www.topografix.com/GPX/1/1/gpx.xsd "
            + ns_gpxx.getURI() + " http://xsd.example/xsd_library/GpxExtensionsv3.xsd"
        );
        // Only the root and this comment exist at this point; wpt elements follow it in the order
        // createWpt is called.
        root.addComment("contains the POI records of type \"" + typeName + "\" in category \"" + mainCategory + "\"");
        lWptCount  = 0L;
    }

    /**
     * appends a WPT-record at the current <gpx>...</gpx> envelope at gpxDoc
     *
     * @param     lat       latitude of the waypoint
     * @param     lon       longitude of the waypoint
     * @param     name      content of the name tag
     * @param     cmt       content of the cmt tag
     * @param     desc      content of the desc tag
     * @param     proximity proximity value of the Garmin waypoint extension
     * @return              the created wpt-element
     */
    public Element createWpt(final float lat, final float lon,
                             final String name, final String cmt, final String desc,
                             final long proximity) {
        Element wpt = gpxDoc.getRootElement().addElement("wpt")
                .addAttribute("lat", Float.toString(lat))
                .addAttribute("lon", Float.toString(lon));
        this.lWptCount++;
        wpt.addElement("name").addText(name);
        // The text is escaped on output, so "<p>" arrives as character data, not as child
        // elements; cmt and desc carry HTML as text this way.
        wpt.addElement("cmt" ).addText("<p>" + cmt + "</p>");
        wpt.addElement("desc").addText("<p>" + desc + "</p>");
        wpt.addElement("sym" ).addText(usedSymbol);
        // The "gpxx:" names resolve against the gpxx namespace declared on the root in the
        // constructor.
        Element extension = wpt.addElement("extensions").addElement("gpxx:WaypointExtension");
        extension.addElement("gpxx:Proximity").addText(Long.toString(proximity));
        extension.addElement("gpxx:DisplayMode").addText("SymbolOnly");
        return wpt;
    }

    /**
     * Builds the wpt for one cache row; needs the columns Latitude, Longitude, Code, Name, Status,
     * CacheType, Container, Difficulty, Terrain, PlacedDate, PlacedBy, Found, FoundByMeDate,
     * LastGPXDate and ShortDescription. Each substring(0, 2) or substring(0, 10) throws if its
     * value is shorter or null, so dates must be at least "yyyy-mm-dd" long.
     */
    public void createWptForCache(final ResultSet rSqlResult, final long proximity) throws SQLException {
        createWpt(
            rSqlResult.getFloat("Latitude"),
            rSqlResult.getFloat("Longitude"),
            rSqlResult.getString("Code") + " " + rSqlResult.getString("Name"),
            "<b>"
            + ("A".equals(rSqlResult.getString("Status")) ? "" : "<s>")
            + gsak2poi.getCacheTypeName(rSqlResult.getString("CacheType")).substring(0, 2)
            + rSqlResult.getString("Container").substring(0, 2)
            + " " + String.format("%1$3.1f", rSqlResult.getFloat("Difficulty"))
            + "/" + String.format("%1$3.1f", rSqlResult.getFloat("Terrain"))
            + ("A".equals(rSqlResult.getString("Status")) ? "" : "</s>")
            + " (" + rSqlResult.getString("Status") + ")"
            + "</b>"
            + "<br />"
            // PlaceDate@PlaceBy found:FoundDate upd:LastUpd
            + rSqlResult.getString("PlacedDate").substring(0, 10)
            + "@" +  rSqlResult.getString("PlacedBy").trim()
            + (rSqlResult.getInt("Found") == 1 ? "<br />found:" + rSqlResult.getString("FoundByMeDate").substring(0, 10) : "")
            + "<br />upd:" + rSqlResult.getString("LastGPXDate").substring(0, 10),
            rSqlResult.getString("ShortDescription"),
            proximity
        );
    }

    /**
     * Same layout as createWptForCache, but the position, parent code and desc come from the
     * c-prefixed columns (cLat, cLon, cCode, cPrefix, cName), and the name reads "cCode-Code
     * Name".
     */
    public void createWptForWaypoint(final ResultSet rSqlResult, final long proximity) throws SQLException {
        createWpt(
            rSqlResult.getFloat("cLat"),
            rSqlResult.getFloat("cLon"),
            rSqlResult.getString("cCode") + "-" + rSqlResult.getString("Code") + " " + rSqlResult.getString("Name"),
            "<b>"
            + ("A".equals(rSqlResult.getString("Status")) ? "" : "<s>")
            + rSqlResult.getString("cPrefix")
            + "@"
            + gsak2poi.getCacheTypeName(rSqlResult.getString("CacheType")).substring(0, 2)
            + rSqlResult.getString("Container").substring(0, 2)
            + " " + String.format("%1$3.1f", rSqlResult.getFloat("Difficulty"))
            + "/" + String.format("%1$3.1f", rSqlResult.getFloat("Terrain"))
            + ("A".equals(rSqlResult.getString("Status")) ? "" : "</s>")
            + " (" + rSqlResult.getString("Status") + ")"
            + "</b>"
            + "<br />"
            // PlaceDate@PlaceBy found:FoundDate upd:LastUpd
            + rSqlResult.getString("PlacedDate").substring(0, 10)
            + "@" +  rSqlResult.getString("PlacedBy").trim()
            + (rSqlResult.getInt("Found") == 1 ? "<br />found:" + rSqlResult.getString("FoundByMeDate").substring(0, 10) : "")
            + "<br />upd:" + rSqlResult.getString("LastGPXDate").substring(0, 10),
            rSqlResult.getString("cName"),
            proximity
        );
    }


    /**
     * Counts every createWpt call since construction; close() resets it to zero.
     */
    public long getRecordsCount() {
        return lWptCount;
    }

    /**
     * writes the created XML document-structure of gpxDoc to the file generated from the stored type-name
     * in a sub-directory named after the stored category under the directory path passed as parameter
     * (<category>/<type>.gpx)
     *
     * @param gpxPath
     * @return false, if the file could not be written
     */
    public boolean write(final Path gpxPath, final OutputFormat format, final boolean deleteOnExit) {
        // Called once per write; a second write appends a second "Records" comment. With 1234 wpts
        // it reads "Records: 1,234" in the default locale.
        gpxDoc.getRootElement().addComment(String.format("Records: %,d", this.lWptCount));
        try {
            Files.createDirectories(Paths.get(gpxPath.toString(), mainCategory));
            if (deleteOnExit) {
                // Registered before the file's own deleteOnExit, so at exit the file goes first
                // and the then-empty directory can be removed.
                Paths.get(gpxPath.toString(), mainCategory).toFile().deleteOnExit();
            }
            Path gpxFile = Paths.get(gpxPath.toString(), mainCategory, typeName + ".gpx");
            // Keeps the XML declaration in line with the UTF-8 writer below; the caller's format
            // object is changed by this call.
            format.setEncoding("utf-8");
            OutputStreamWriter fileWriter = new OutputStreamWriter(new FileOutputStream(gpxFile.toString()),
                                                                   StandardCharsets.UTF_8);
            XMLWriter writer = new XMLWriter(fileWriter,format);
            try {
                writer.write(gpxDoc);
            } finally {
                writer.close();
            }
            if (deleteOnExit) {
                gpxFile.toFile().deleteOnExit();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * set all content/references of this instance to default value
     */
    public void close() {
        // After close the instance is unusable: any further call fails on the null gpxDoc.
        mainCategory = null;
        typeName = null;
        usedSymbol = null;
        gpxDoc.clearContent();
        gpxDoc = null;
        lWptCount = 0;
    }
}
