package brilatra.control;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import brilatra.elem.KamiMap;

/**
 * Fetches the maps from the web host and keeps them up to date.
 * 
 */
public class KamiWorldLoader {

    private String sHost = null;                    // map host, as given to getList
    private HashMap<String, KamiMap> hmLevels = null; // the levels filled by loadToMap

    /**
     * Reads the list of map names served at http://host/list.txt, one a line; blank lines are
     * skipped.
     *
     * @param host
     * @return map names
     */
    public ArrayList<String> getList(String host) {
        sHost = host;
        ArrayList<String> al = new ArrayList<>();
        try (Scanner scanner = new Scanner(openURL("list.txt"), "UTF-8")) {
            while (scanner.hasNextLine()) {
                String s = scanner.nextLine().trim();
                if (s.length() > 0) {
                    al.add(s);
                }
            }
        } catch (Exception ex) {
            System.out.println("Unable to read the map list. Message: " + ex);
        }
        return al;
    }

    /**
     * Loads every listed map into the given hashmap, which is filled in place. A map that cannot
     * be read is reported and skipped.
     *
     * @param list
     * @param hm
     */
    public void loadToMap(ArrayList<String> list, HashMap<String, KamiMap> hm) {
        hmLevels = hm;
        for (String map : list) {
            recheckFile(map);
        }
        System.out.println("Maps loaded: " + hmLevels.size());
    }

    /**
     * Reads a map again: one not loaded yet is added, a loaded one whose date changed is
     * recreated. One that cannot be read is reported and what is loaded stays.
     *
     * @param map
     */
    public void recheckFile(String map) {
        try (InputStream is = openURL(map)) {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
            KamiMap km = hmLevels.get(map);
            if (km == null) {
                hmLevels.put(map, new KamiMap(map, doc));
            } else if (!km.checkMod(Long.parseLong(doc.getDocumentElement().getAttribute("date")))) {
                km.recreate(doc);
                System.out.println("Map reloaded: " + map);
            }
        } catch (Exception ex) {
            System.out.println("Unable to load map " + map + ". Message: " + ex);
        }
    }

    private InputStream openURL(String file) throws IOException {
        return new URL("http://" + sHost + "/" + file.replaceAll(" ", "%20")).openStream();
    }
}
