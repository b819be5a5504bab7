package brilatra.control;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import brilatra.KamiServer;
import brilatra.comm.KamiCommand;
import brilatra.elem.KamiLink;
import brilatra.elem.KamiMap;
import brilatra.elem.KamiUser;

/**
 * Processes the users handed to it: login, entering a map, moving, taking links and leaving.
 * 
 */
public class KamiProcessor extends Thread {

    private KamiServer ks_Server = null;            // Server owning this processor
    private HashMap<String, KamiMap> hmLevels = null; // All levels, filled in place by the server
    private final ArrayList<KamiUser> alUsers = new ArrayList<>(); // Users handled here
    private Statement stState = null;               // SQL state, handed over by connect()

    /**
     * Keeps the server and the levels it fills later.
     *
     * @param ks
     * @param levels
     */
    public KamiProcessor(KamiServer ks, HashMap<String, KamiMap> levels) {
        ks_Server = ks;
        hmLevels = levels;
    }

    /**
     * Processes each user in turn, for good.
     */
    @Override
    public void run() {
        ArrayList<KamiUser> users = new ArrayList<>();
        while (true) {
            // A copy, since a user that closes removes itself from alUsers during the loop.
            synchronized (alUsers) {
                users.clear();
                users.addAll(alUsers);
            }
            for (KamiUser ku : users) {
                ku.process();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                System.out.println("Processor interrupted. Message: " + ex);
            }
        }
    }

    /**
     * Returns how many users this processor holds.
     *
     * @return amount of users
     */
    public int getAmount() {
        synchronized (alUsers) {
            return alUsers.size();
        }
    }

    /**
     * Adds a user; called on the listener thread.
     *
     * @param ku
     */
    public void addUser(KamiUser ku) {
        synchronized (alUsers) {
            alUsers.add(ku);
        }
    }

    /**
     * Removes a user from this processor and from the server.
     *
     * @param ku
     */
    public void removeUser(KamiUser ku) {
        synchronized (alUsers) {
            alUsers.remove(ku);
        }
        KamiServer.removeUser(ku);
    }

    /**
     * Sets the statement whose connection the login query uses.
     *
     * @param st
     */
    public void setStatement(Statement st) {
        stState = st;
    }

    /**
     * Clears the command, sets its id and reads the fields of that id from the stream.
     *
     * @param id
     * @param kc
     * @param is
     * @throws IOException if Failed to read from {@link DataInputStream}
     */
    public static void getCommand(int id, KamiCommand kc, DataInputStream is) throws IOException {
        kc.clear();
        kc.setID(id);
        switch (id) {
            case 1: // login: name, password
                kc.set(0, is.readUTF());
                kc.set(1, is.readUTF());
                break;
            case 10: // enter map: map, x, y, dir, avatar name, avatar file, colours
                kc.set(0, is.readUTF());
                kc.set(1, is.readShort());
                kc.set(2, is.readShort());
                kc.set(3, is.readByte());
                kc.set(4, is.readUTF());
                kc.set(5, is.readUTF());
                kc.set(6, is.readUTF());
                break;
            case 13: // move: vx, vy, dir
                kc.set(0, is.readShort());
                kc.set(1, is.readShort());
                kc.set(2, is.readByte());
                break;
            case 14: // stop: x, y
                kc.set(0, is.readShort());
                kc.set(1, is.readShort());
                break;
            case 15: // take link: link id
                kc.set(0, is.readUTF());
                break;
            default:
                break;
        }
    }

    /**
     * Carries the command out at once for its caller.
     *
     * @param kc
     */
    public void addCommand(KamiCommand kc) {
        KamiUser ku = kc.getCaller();
        try {
            switch (kc.getID()) {
                case 1:
                    login(ku, (String) kc.get(0), (String) kc.get(1));
                    break;
                case 10:
                    KamiMap km = hmLevels.get(kc.get(0));
                    if (ku.getUserName() != null && km != null) {
                        leaveMap(ku);
                        ku.setData((String) kc.get(4), (String) kc.get(5), (String) kc.get(6));
                        ku.setDir((Byte) kc.get(3));
                        ku.setLocation((Short) kc.get(1), (Short) kc.get(2));
                        joinMap(ku, km);
                    }
                    break;
                case 12: // from KamiUser.close(), which has left the map already
                    sendToMap(ku, 12, kc.get(0));
                    break;
                case 13:
                    if (ku.getMap() != null && ku.isReadyToMove()) {
                        ku.setVectors((Short) kc.get(0), (Short) kc.get(1));
                        ku.setDir((Byte) kc.get(2));
                        ku.move();
                        sendToMap(ku, 13, ku.getID(), kc.get(0), kc.get(1), kc.get(2));
                    }
                    break;
                case 14:
                    if (ku.getMap() != null) {
                        ku.checkAndSetLocation((Short) kc.get(0), (Short) kc.get(1));
                        ku.setVectors(0, 0);
                        sendToMap(ku, 14, ku.getID(), ku.getX(), ku.getY());
                    }
                    break;
                case 15:
                    takeLink(ku, (String) kc.get(0));
                    break;
                default:
                    break;
            }
        } catch (SQLException ex) {
            System.out.println("Failed to query the database. Message: " + ex);
            KamiServer.reconnect();
        } catch (IOException ex) {
            System.out.println("Failed to write to Stream. Message: " + ex);
        }
    }

    private void login(KamiUser ku, String name, String pass) throws SQLException, IOException {
        try (PreparedStatement ps = stState.getConnection().prepareStatement("SELECT id FROM users WHERE name = ? AND pass = ?")) {
            ps.setString(1, name);
            ps.setString(2, pass);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    ku.setID(rs.getInt(1));
                    ku.setUserName(name);
                    send(ku, 1, ku.getID());
                } else {
                    send(ku, 2);
                }
            }
        }
    }

    private void takeLink(KamiUser ku, String id) throws IOException {
        KamiMap km = ku.getMap();
        if (km == null || km.notInLink(id, ku) || !km.getLink(id).validLink()) {
            return;
        }
        KamiLink kl = km.getLink(id);
        KamiServer.checkMap(kl.map);
        KamiMap next = hmLevels.get(kl.map);
        if (next == null) {
            return;
        }
        leaveMap(ku);
        ku.setLocation(kl.getNX(ku.getX()), kl.getNY(ku.getY()));
        send(ku, 15, kl.map, ku.getX(), ku.getY());
        joinMap(ku, next);
    }

    private void leaveMap(KamiUser ku) throws IOException {
        if (ku.getMap() != null) {
            ku.getMap().removePlayer(ku);
            sendToMap(ku, 12, ku.getID());
        }
    }

    private void joinMap(KamiUser ku, KamiMap km) throws IOException {
        ku.setMap(km);
        sendToMap(ku, 11, describe(ku));
        synchronized (km.getPlayers()) {
            for (KamiUser other : km.getPlayers()) {
                if (other != ku) {
                    send(ku, 11, describe(other));
                }
            }
        }
    }

    private static Object[] describe(KamiUser ku) {
        return new Object[] {ku.getID(), ku.getName(), ku.getFile(), ku.getColors(), ku.getX(), ku.getY(), ku.getDir()};
    }

    /**
     * Sends to every other player in the map of ku; a player that cannot be written to is
     * reported and the others still get theirs.
     */
    private static void sendToMap(KamiUser ku, int id, Object... fields) throws IOException {
        byte[] data = pack(fields);
        ArrayList<KamiUser> players = ku.getMap().getPlayers();
        synchronized (players) {
            for (KamiUser other : players) {
                if (other != ku) {
                    try {
                        other.sendCommand(id, data, data.length);
                    } catch (IOException ex) {
                        System.out.println("Failed to write to user " + other.getID() + ". Message: " + ex);
                    }
                }
            }
        }
    }

    private static void send(KamiUser ku, int id, Object... fields) throws IOException {
        byte[] data = pack(fields);
        ku.sendCommand(id, data, data.length);
    }

    /**
     * Writes Integer as int, Short as short, Byte as byte and anything else as UTF.
     */
    private static byte[] pack(Object... fields) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        for (Object o : fields) {
            if (o instanceof Integer) {
                dos.writeInt((Integer) o);
            } else if (o instanceof Short) {
                dos.writeShort((Short) o);
            } else if (o instanceof Byte) {
                dos.writeByte((Byte) o);
            } else {
                dos.writeUTF((String) o);
            }
        }
        return bos.toByteArray();
    }
}
