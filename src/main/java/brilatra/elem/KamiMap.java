package brilatra.elem;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * One loaded map: its name, the "date" of its XML, links keyed by id, and the players currently in
 * it.
 */
public class KamiMap {

    /**
     * Map Name
     */
    String name = null;
    /**
     * Modified
     */
    Long mod;
    /**
     * HashMap for links
     */
    HashMap<String, KamiLink> hmLinks = null;
    /**
     * ArrayList for players in the Map
     */
    ArrayList <KamiUser> alPlayers = null;
    
    public KamiMap(String mapName, Document doc) {
        name = mapName;
        hmLinks = new HashMap<String, KamiLink>();
        alPlayers = new ArrayList<KamiUser>();

        recreate(doc);
    }

    /** Recreate Map from XML data
     *
     * @param doc
     */
    public void recreate(Document doc) {
        // Whitespace text is stripped first so the child and sibling lookups below land on
        // elements. A missing or non-numeric date attribute throws NumberFormatException.
        removeWhitespaceNodes(doc.getDocumentElement());
        doc.normalize();

        mod = Long.parseLong(doc.getDocumentElement().getAttribute("date"));


        // Links are the children of the first element inside the first "linklayer"; a leading text
        // node is skipped.
        Node n = doc.getDocumentElement().getElementsByTagName("linklayer").item(0).getFirstChild();
        NodeList nlLinks = null;
        if (n.getNodeType() == Node.TEXT_NODE) {
            nlLinks = n.getNextSibling().getChildNodes();
        } else {
            nlLinks = n.getChildNodes();
        }

        // hmLinks is cleared, so only the new document's links stay, and a repeated id replaces the
        // earlier one.
        hmLinks.clear();
        parseLinks(nlLinks);
    }

    /** Retrieve link (can return null)
     *
     * @param s
     * @return
     */
    public KamiLink getLink(String s) {
        return hmLinks.get(s);
    }

    /** Check if file has same modification date as the XML data stored here
     *
     * @param l
     * @return
     */
    public boolean checkMod(long l) {
        return (mod.longValue() == l);
    }

    /** Check if KamiUser is outside a rectangle link (true if the link is not found)
     *
     * @param s
     * @param ku
     * @return
     */
    public synchronized boolean notInLink(String s, KamiUser ku) {
        // An unknown id counts as outside. The bounds are inclusive, as in KamiLink.notInLink, and
        // use the user's current position.
        KamiLink kl = hmLinks.get(s);
        if (kl == null) {
            return true;
        }
        return ((ku.getX() < kl.x) || (ku.getX() > kl.x + kl.w) || (ku.getY() < kl.y) || (ku.getY() > kl.y + kl.h));
    }

    /**
     * Retrive list of players in the Map
     * @return 
     */
    public ArrayList <KamiUser> getPlayers() {
        // This is the live list; iterate it inside synchronized on the list, as addPlayer and
        // removePlayer lock on it.
        return alPlayers;
    }

    /**
     * Add player to Map list of players
     * @param ku
     */
    public void addPlayer(KamiUser ku) {
        synchronized (alPlayers) {
            alPlayers.add(ku);
        }
    }

    /**
     * Remove player from Map list of players
     * @param ku
     */
    public void removePlayer(KamiUser ku) {
        synchronized (alPlayers) {
            alPlayers.remove(ku);
        }
    }

    @Override
    public String toString() {
        return name;
    }

    /** Parse links given
     *
     * @param nlLinks
     */
    protected void parseLinks(NodeList nlLinks) {
        int l = nlLinks.getLength();
        if (l < 1) {
            return;
        }

        // Every node after an optional leading text node must be an element with x, y, width,
        // height, map, nx, ny and id attributes. A missing one throws NullPointerException.
        int i = ((nlLinks.item(0).getNodeType() == Node.TEXT_NODE) ? 1 : 0);
        KamiLink kl = null;
        do {
            kl = new KamiLink(
                    Integer.parseInt(nlLinks.item(i).getAttributes().getNamedItem("x").getNodeValue()),
                    Integer.parseInt(nlLinks.item(i).getAttributes().getNamedItem("y").getNodeValue()),
                    Integer.parseInt(nlLinks.item(i).getAttributes().getNamedItem("width").getNodeValue()),
                    Integer.parseInt(nlLinks.item(i).getAttributes().getNamedItem("height").getNodeValue()),
                    nlLinks.item(i).getAttributes().getNamedItem("map").getNodeValue(),
                    nlLinks.item(i).getAttributes().getNamedItem("nx").getNodeValue(),
                    nlLinks.item(i).getAttributes().getNamedItem("ny").getNodeValue());

            hmLinks.put(nlLinks.item(i).getAttributes().getNamedItem("id").getNodeValue(), kl);
        } while (++i < l);
    }

    /** Remove empty Nodes
     *
     * @param e
     */
    private static void removeWhitespaceNodes(Element e) {
        NodeList children = e.getChildNodes();
        // Runs backwards because the NodeList is live: removing a child shifts the indices of
        // those after it.
        for (int i = children.getLength() - 1; i >= 0; i--) {
            Node child = children.item(i);
            if (child instanceof Text && ((Text) child).getData().trim().length() == 0) {
                e.removeChild(child);
            } else if (child instanceof Element) {
                removeWhitespaceNodes((Element) child);
            }
        }
    }
}
