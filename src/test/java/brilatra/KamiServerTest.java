/*
 * Runs the real server, as Main starts it, against a database and map host that must already be
 * up, and drives it through sockets the way players' clients would. The setup stores two test
 * accounts and starts the server once for every test. Client writes each command as an int id
 * followed by its fields and reads replies the same way, so each assertion sequence must match the
 * server's field order exactly. Tests share one server and its static state, so a test that
 * changes that state must restore it.
 */
package brilatra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import brilatra.control.KamiConfig;
import brilatra.elem.KamiUser;

/**
 * Players' clients against the server started as Main starts it: config.cfg, the maps from the
 * map host and the database must be up.
 */
class KamiServerTest {

    /**
     * Filled in startServer from the generated key of the last REPLACE, so it must be test-ann's
     * row; the login test compares the id the server returns against it.
     */
    static int nAnn; // database id of test-ann

    @BeforeAll
    static void startServer() throws Exception {
        HashMap<String, String> hm = new HashMap<>();
        new KamiConfig().readConfig(hm);
        // Uses the database host, schema, user and password keys read from the same config the
        // server reads, so both sides use the same users table.
        try (Connection con = DriverManager.getConnection("jdbc:mysql://" + hm.get("database") + "/" + hm.get("use"), hm.get("name"), hm.get("pass"));
                PreparedStatement ps = con.prepareStatement("REPLACE INTO users (name, pass) VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            // REPLACE makes the accounts exist with password "secret" on every run, whether or not
            // earlier runs left them there; test-ann comes last so getGeneratedKeys yields her id.
            for (String name : new String[] {"test-ben", "test-ann"}) {
                ps.setString(1, name);
                ps.setString(2, "secret");
                ps.executeUpdate();
            }
            ResultSet rs = ps.getGeneratedKeys();
            rs.next();
            nAnn = rs.getInt(1);
        }
        Main.main(new String[0]);
    }

    /** A player's client speaking the wire protocol. */
    static class Client implements Closeable {
        Socket sSocket;
        DataInputStream in;
        DataOutputStream out;
        int nID;

        /**
         * Retries the connection every 100 ms and gives up with the last IOException after about
         * 100 failed tries, roughly ten seconds.
         */
        Client() throws Exception {
            // The listener binds its port on its own thread, shortly after Main returns.
            for (int i = 0; sSocket == null; i++) {
                try {
                    sSocket = new Socket("localhost", 31338);
                } catch (IOException ex) {
                    if (i > 100) {
                        throw ex;
                    }
                    Thread.sleep(100);
                }
            }
            // A five-second read timeout makes a missing reply fail the test instead of hanging
            // it.
            sSocket.setSoTimeout(5000);
            in = new DataInputStream(sSocket.getInputStream());
            out = new DataOutputStream(sSocket.getOutputStream());
        }

        /**
         * Reply 1 is followed by the user's id and reply 2 has no fields, so the id is read only
         * on success to keep the stream aligned.
         */
        int login(String name, String pass) throws IOException {
            out.writeInt(1);
            out.writeUTF(name);
            out.writeUTF(pass);
            out.flush();
            int reply = in.readInt();
            if (reply == 1) {
                nID = in.readInt();
            }
            return reply;
        }

        /**
         * Field order matches what the server reads for id 10: map, x, y, dir, avatar name, file,
         * colours; dir 2 and the three strings are what expectUser checks.
         */
        void enter(String map, int x, int y) throws IOException {
            out.writeInt(10);
            out.writeUTF(map);
            out.writeShort(x);
            out.writeShort(y);
            out.writeByte(2);
            out.writeUTF("avatar");
            out.writeUTF("avatar.png");
            out.writeUTF("red");
            out.flush();
        }

        void send(int id, int... shorts) throws IOException {
            out.writeInt(id);
            for (int s : shorts) {
                out.writeShort(s);
            }
            out.flush();
        }

        void move(int vx, int vy) throws IOException {
            out.writeInt(13);
            out.writeShort(vx);
            out.writeShort(vy);
            out.writeByte(3);
            out.flush();
        }

        /**
         * Reads a 7-field id-11 announcement in the order the server writes it: id, name, file,
         * colours, x, y, dir.
         */
        void expectUser(Client c, int x, int y) throws IOException {
            assertEquals(11, in.readInt());
            assertEquals(c.nID, in.readInt());
            assertEquals("avatar", in.readUTF());
            assertEquals("avatar.png", in.readUTF());
            assertEquals("red", in.readUTF());
            assertEquals(x, in.readShort());
            assertEquals(y, in.readShort());
            assertEquals(2, in.readByte());
        }

        void expectLeft(Client c) throws IOException {
            assertEquals(12, in.readInt());
            assertEquals(c.nID, in.readInt());
        }

        @Override
        public void close() throws IOException {
            // Sending id -1 before closing lets the server see a deliberate quit, unlike the bare
            // socket close in the ping test.
            if (!sSocket.isClosed()) {
                send(-1);
                sSocket.close();
            }
        }
    }

    /** Two players logged in and in town.txt, having seen each other. */
    static void enterTown(Client ann, Client ben, int benX) throws IOException {
        // ann enters first, so she hears about ben only when he arrives, and ben is told about ann
        // as already present; an x above 1020, such as 1100, is expected back as 500.
        assertEquals(1, ann.login("test-ann", "secret"));
        assertEquals(1, ben.login("test-ben", "secret"));
        ann.enter("town.txt", 100, 200);
        ben.enter("town.txt", benX, 300);
        ann.expectUser(ben, benX > 1020 ? 500 : benX, 300);
        ben.expectUser(ann, 100, 200);
    }

    @Test
    void loginIsAcceptedOnlyWithTheRightPassword() throws Exception {
        try (Client c = new Client()) {
            // An unknown id with no fields must leave the stream aligned, which the following
            // login replies prove.
            c.send(99); // an unknown id carries no fields
            // The wrong-case password and the unknown name both give reply 2.
            assertEquals(2, c.login("test-ann", "Secret"));
            assertEquals(2, c.login("nobody", "secret"));
            assertEquals(1, c.login("test-ann", "secret"));
            assertEquals(nAnn, c.nID);
        }
    }

    @Test
    void playersEnterSeeEachOtherAndMove() throws Exception {
        try (Client ann = new Client(); Client ben = new Client()) {
            // Without a login the server ignores enter, so neither enter here sends anything to
            // the other client.
            ben.enter("town.txt", 700, 300);   // before a login: ignored, so ann sees ben at 500
            ann.enter("town.txt", 100, 200);   // likewise
            assertEquals(1, ann.login("test-ann", "secret"));
            ann.enter("missing.txt", 100, 200); // not a loaded map: ignored
            enterTown(ann, ben, 1100);         // x out of range: the server sets 500

            // ben must read exactly one move, 10 and -5 with dir 3, then a stop at 110,195: 100
            // plus one step of 10 gives 110, and 50 lies outside that step.
            ann.move(10, -5);
            ann.move(10, -5);                  // still moving: ignored
            ann.send(14, 50, 195);             // x outside the last step: the server keeps 110
            assertEquals(13, ben.in.readInt());
            assertEquals(ann.nID, ben.in.readInt());
            assertEquals(10, ben.in.readShort());
            assertEquals(-5, ben.in.readShort());
            assertEquals(3, ben.in.readByte());
            assertEquals(14, ben.in.readInt());
            assertEquals(ann.nID, ben.in.readInt());
            assertEquals(110, ben.in.readShort());
            assertEquals(195, ben.in.readShort());
        }
    }

    @Test
    void playerTakesALinkOnlyFromInsideIt() throws Exception {
        try (Client ann = new Client(); Client ben = new Client()) {
            enterTown(ann, ben, 1010);
            // The take-link request is only flushed by the following login, and since the login
            // reply is the next thing ann reads, a refused link must send nothing back.
            ann.send(15);
            ann.out.writeUTF("east");          // ann stands outside the link: refused
            assertEquals(1, ann.login("test-ann", "secret"));

            ben.send(15);
            ben.out.writeUTF("east");
            ben.out.flush();
            // ben, standing at 1010 inside the east link, is told the new map and his new position
            // 0,300 before ann sees him leave town.
            assertEquals(15, ben.in.readInt());
            assertEquals("forest.txt", ben.in.readUTF());
            assertEquals(0, ben.in.readShort());
            assertEquals(300, ben.in.readShort());
            ann.expectLeft(ben);
        }
    }

    @Test
    void playerWhoQuitsIsGone() throws Exception {
        try (Client ann = new Client(); Client ben = new Client()) {
            enterTown(ann, ben, 300);
            // The count is read after both clients are in, so the quit must lower it by exactly
            // one.
            int before = KamiServer.countUsers();
            ben.close();
            ann.expectLeft(ben);
            assertEquals(before - 1, KamiServer.countUsers());
        }
    }

    @Test
    void silentPlayerIsPingedAndDroppedOneIsGone() throws Exception {
        // Shortens the timeout so pings come quickly; the finally block puts back 10000 so later
        // tests on the shared server are not pinged.
        KamiUser.nTimeoutDiff = 300;
        try (Client ann = new Client(); Client ben = new Client()) {
            enterTown(ann, ben, 300);
            int before = KamiServer.countUsers();
            // ann answers each ping with 51 so only ben, whose socket is closed without sending
            // -1, goes unanswered and is dropped.
            assertEquals(50, ann.in.readInt());
            ann.send(51);
            ben.sSocket.close();               // dropped: found when its ping gets no answer
            int id;
            // Pings may keep arriving before ben's drop is noticed, so each one is answered until
            // a different id shows up, which must be ben's leave message.
            while ((id = ann.in.readInt()) == 50) {
                ann.send(51);
            }
            assertEquals(12, id);
            assertEquals(ben.nID, ann.in.readInt());
            assertEquals(before - 1, KamiServer.countUsers());
        } finally {
            KamiUser.nTimeoutDiff = 10000;
        }
    }
}
