/*
 * Checks that the map loader reads a map list and its maps from a local HTTP server whose file
 * contents each test sets in a shared map. Missing names get a 404 and the loader is pointed at
 * the server's actual port. Tests cover skipping unreadable maps and deciding, when a map is
 * re-read, whether to add it, rebuild it or keep it.
 */
package brilatra.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import brilatra.elem.KamiMap;

/**
 * The loader against a small map host whose files each test sets.
 */
class KamiWorldLoaderTest {

    static final HashMap<String, String> hmFiles = new HashMap<>();
    static HttpServer hsHost;
    static String sHost;

    @BeforeAll
    static void serve() throws IOException {
        // Port 0 lets the system choose a free port, read back below into sHost.
        hsHost = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        hsHost.createContext("/", ex -> {
            // The path without its leading slash is the key in hmFiles, so "/a.txt" serves the
            // entry "a.txt".
            String body = hmFiles.get(ex.getRequestURI().getPath().substring(1));
            byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, which covers a 404 and an empty
            // file; a length of 0 would mean a chunked body instead.
            ex.sendResponseHeaders(body == null ? 404 : 200, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        hsHost.start();
        sHost = "localhost:" + hsHost.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        hsHost.stop(0);
    }

    /**
     * Each map has one 20 by 20 link at the origin whose id is chosen by the caller, so a rebuild
     * can be detected by which link id the map holds.
     */
    static String map(long date, String link) {
        return "<map date=\"" + date + "\">\n <linklayer>\n  <links>\n   <link id=\"" + link
                + "\" x=\"0\" y=\"0\" width=\"20\" height=\"20\" map=\"b.txt\" nx=\"0\" ny=\"y+0\"/>\n  </links>\n </linklayer>\n</map>\n";
    }

    static HashMap<String, KamiMap> load(KamiWorldLoader kwl, String list) {
        hmFiles.put("list.txt", list);
        HashMap<String, KamiMap> hm = new HashMap<>();
        kwl.loadToMap(kwl.getList(sHost), hm);
        return hm;
    }

    @Test
    void loadSkipsMapsThatCannotBeReadOrParsed() {
        hmFiles.put("a.txt", map(1, "one"));
        hmFiles.put("b.txt", map(1, "one"));
        hmFiles.put("broken.txt", "<map date=\"1\"><linklayer>");
        // The blank line is skipped, broken.txt fails to parse, missing.txt gets a 404, and each
        // failure is skipped without stopping the maps listed after it.
        HashMap<String, KamiMap> hm = load(new KamiWorldLoader(), "a.txt\n\nbroken.txt\nmissing.txt\nb.txt\n");
        assertEquals(Set.of("a.txt", "b.txt"), hm.keySet());
    }

    @Test
    void recheckRebuildsOnlyAChangedMap() {
        hmFiles.put("a.txt", map(1, "one"));
        hmFiles.put("b.txt", map(1, "one"));
        KamiWorldLoader kwl = new KamiWorldLoader();
        HashMap<String, KamiMap> hm = load(kwl, "a.txt\nb.txt\n");
        KamiMap a = hm.get("a.txt");
        KamiMap b = hm.get("b.txt");

        hmFiles.put("a.txt", map(2, "two"));   // date changed: rebuilt
        hmFiles.put("b.txt", map(1, "two"));   // same date: kept as it is
        hmFiles.put("c.txt", map(1, "one"));   // not loaded yet: added
        kwl.recheckFile("a.txt");
        kwl.recheckFile("b.txt");
        kwl.recheckFile("c.txt");
        hmFiles.remove("a.txt");               // cannot be read: what is loaded stays
        kwl.recheckFile("a.txt");

        // The same KamiMap object is kept and rebuilt in place rather than replaced, so anything
        // holding a reference to it sees the new contents.
        assertSame(a, hm.get("a.txt"));
        assertTrue(a.checkMod(2));
        assertNotNull(a.getLink("two"));
        assertNull(a.getLink("one"));          // a link removed from the file goes
        assertSame(b, hm.get("b.txt"));
        // With an unchanged date, b's file is not applied, so the new link "two" is absent.
        assertNull(b.getLink("two"));
        assertNotNull(hm.get("c.txt"));
    }
}
