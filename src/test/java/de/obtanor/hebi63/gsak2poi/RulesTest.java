/*
 * Checks the rules the jobs rest on, without starting the program. The first test reads the static
 * cache-type tables of gsak2poi: the main category and name of a cache type, and the name of a
 * waypoint type. The second writes one point through PoiGpx into a temporary directory, then
 * checks the raw text and, parsed again with dom4j, the namespaces, attributes and elements of the
 * result.
 */
package de.obtanor.hebi63.gsak2poi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules that the jobs rest on: the cache-type tables and the GPX that PoiGpx writes.
 */
class RulesTest {
    /**
     * Namespace of GPX 1.1, used for the root and all standard elements.
     */
    private static final String GPX = "http://www.topografix.com/GPX/1/1";
    private static final String GPXX = "http://www.garmin.com/xmlschemas/GpxExtensions/v3";

    @Test
    void cacheTypeTablesGiveMainCategoryNameAndWaypointTypeName() {
        assertEquals("Geocaches", gsak2poi.getCacheTypeMainCategory("T"));
        assertEquals("Geocaches", gsak2poi.getCacheTypeMainCategory("A"));
        assertEquals("Geocaching Events", gsak2poi.getCacheTypeMainCategory("E"));
        assertEquals("Geocaching Events", gsak2poi.getCacheTypeMainCategory("P"));
        // Benchmark, Waymark, Other and unknown types go to the supplement category
        assertEquals(gsak2poi.getCacheTypeMainCategory("?"), gsak2poi.getCacheTypeMainCategory("G"));
        assertEquals(gsak2poi.getCacheTypeMainCategory("?"), gsak2poi.getCacheTypeMainCategory("O"));

        assertEquals("Traditional Cache", gsak2poi.getCacheTypeName("T"));
        assertEquals("Giga-Event Cache", gsak2poi.getCacheTypeName("J"));
        assertEquals("Waymark", gsak2poi.getCacheTypeName("Y"));
        assertEquals("Other", gsak2poi.getCacheTypeName("?"));

        assertEquals("Physical Stage", gsak2poi.getWaypointTypeName("Stages of a Multi-cache"));
        assertEquals("Virtual Stage", gsak2poi.getWaypointTypeName("Question to Answer"));
        assertEquals("Parking Area", gsak2poi.getWaypointTypeName("Parking Area"));
    }

    @Test
    void poiGpxWritesCategoryTypeGpxWithNamespacesWaypointAndRecordsComment(@TempDir Path dir)
            throws Exception {
        // The first argument is the folder and the second the file name of the GPX written, while
        // the third is the symbol of every point.
        PoiGpx poi = new PoiGpx("Geocaches", "GC Traditional Cache", "Geocache");
        // 50.5 and 8.25 are exact as floats, so the attributes read back as "50.5" and "8.25";
        // comment and description are wrapped in <p>.
        poi.createWpt(50.5f, 8.25f, "GC1 Am Bach", "<b>TrSm</b>", "Dose", 300);
        poi.write(dir, OutputFormat.createPrettyPrint(), false);

        Path file = dir.resolve("Geocaches").resolve("GC Traditional Cache.gpx");
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        // In the raw file the HTML of the comment is escaped; parsed again, it reads as plain
        // "<p><b>TrSm</b></p>".
        assertTrue(text.contains("&lt;p&gt;&lt;b&gt;TrSm&lt;/b&gt;&lt;/p&gt;"), text);
        // One point was created, so the count comment reads 1.
        assertTrue(text.contains("<!--Records: 1-->"), text);

        Document doc = new SAXReader().read(file.toFile());
        Element root = doc.getRootElement();
        assertEquals(GPX, root.getNamespaceURI());
        assertEquals("gpx", root.getName());
        assertEquals(GPX, root.getNamespaceForPrefix("gpx").getURI());
        assertEquals(GPXX, root.getNamespaceForPrefix("gpxx").getURI());
        assertEquals("http://www.w3.org/2001/XMLSchema-instance", root.getNamespaceForPrefix("xsi").getURI());
        assertEquals("1.1", root.attributeValue("version"));

        // Looked up by name and GPX namespace, so a point in another namespace would not be found.
        Element wpt = root.element(QName.get("wpt", GPX));
        assertEquals("50.5", wpt.attributeValue("lat"));
        assertEquals("8.25", wpt.attributeValue("lon"));
        assertEquals("GC1 Am Bach", wpt.elementText(QName.get("name", GPX)));
        assertEquals("<p><b>TrSm</b></p>", wpt.elementText(QName.get("cmt", GPX)));
        assertEquals("<p>Dose</p>", wpt.elementText(QName.get("desc", GPX)));
        assertEquals("Geocache", wpt.elementText(QName.get("sym", GPX)));
        Namespace gpxx = Namespace.get("gpxx", GPXX);
        Element extension = wpt.element(QName.get("extensions", GPX))
                .element(QName.get("WaypointExtension", gpxx));
        // The proximity given as 300 is written as the gpxx Proximity, and every point gets the
        // display mode SymbolOnly.
        assertEquals("300", extension.elementText(QName.get("Proximity", gpxx)));
        assertEquals("SymbolOnly", extension.elementText(QName.get("DisplayMode", gpxx)));
    }
}
