package brilatra.elem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.sql.SQLException;

import brilatra.KamiServer;
import brilatra.comm.KamiCommand;
import brilatra.control.KamiProcessor;

/**
 * Most important element, defines the user
 */
public class KamiUser {

    /**
     * Timeout to check for user alive
     */
    public static long nTimeoutDiff = 10000;
    /**
     * Reference to the {@link Socket} used for connection
     */
    private Socket sSocket;
    /**
     * Reference to actual map user's in
     */
    private KamiMap km_Map;
    /**
     * Reference to {@link KamiProcessor} that inserted user
     */
    private KamiProcessor kp_Parent;
    /**
     * Input stream
     */
    private DataInputStream isInput;
    /**
     * Output stream
     */
    private DataOutputStream osOutput;
    /**
     * KamiCommand used for reading
     */
    private KamiCommand kc_Command;
    /**
     * User name
     */
    private String sUserName;
    /**
     * User identification number
     */
    private int nUserID;
    /**
     * Location x and y in map
     */
    private short x, y;
    /**
     * Vector velocity x and y
     */
    private short vx, vy;
    /**
     * Direction
     */
    private byte dir;
    /**
     * Avatar name
     */
    private String sName;
    /**
     * Avatar file name
     */
    private String sFile;
    /**
     * Avatar colors
     */
    private String sColors;
    /* 
     * Control
     */
    private int nCommandID;
    private long nTime;
    private long nTimeout;

    public KamiUser(Socket s, KamiProcessor kp) throws IOException {
        sSocket = s;
        kp_Parent = kp;
        kc_Command = new KamiCommand();
        
        // nTimeout holds the time of the last sign of life. After nTimeoutDiff (10000 ms) without
        // input, process sends a ping.
        nTimeout = System.currentTimeMillis();
                
        osOutput = new DataOutputStream(sSocket.getOutputStream());
        isInput = new DataInputStream(sSocket.getInputStream());
    }
    
    /**
     * Processes 1 command each time it executes
     * @return true if socket is closed and can be removed
     */
    public boolean process() {
        try {            
            // A socket that is closed or half shut down ends the user before any read.
            if (!sSocket.isConnected() || sSocket.isClosed() || sSocket.isInputShutdown() || sSocket.isOutputShutdown()) {
                close();
                return true;
            }
            
            nCommandID = -1;

            // available() keeps this call from blocking while the client is silent. An id of -1 is
            // the client's request to disconnect.
            if(isInput.available() > 0) {
                nCommandID = isInput.readInt();
                if(nCommandID == -1) {
                    close();
                    return true;
                }                
                readCommand();
                return false;
            }
            if(System.currentTimeMillis() > (nTimeout + nTimeoutDiff)) {
                // Ping: 50 is sent, then readInt blocks until the client answers. 51 only resets
                // the timer, -1 disconnects, and any other id is read as a normal command.
                osOutput.writeInt(50);
                osOutput.flush();
                nCommandID = isInput.readInt();
                if(nCommandID != -1) {
                    if(nCommandID == 51) {
                        nTimeout = System.currentTimeMillis();
                        return false;
                    } else {
                        readCommand();
                        return false;
                    }
                } else {  
                    close();
                    return true;
                }                        
            }
            return false;
        } catch (IOException ex) {
            System.out.println("Failed to read or write to Stream. Message: " + ex);
            close();
            return true;
        } catch (SQLException ex) {
            System.out.println("Failed to process requested command. Message: " + ex.toString());
            // After reconnecting, the same user is processed again and its result returned. Each
            // further SQL failure adds one more nested call.
            KamiServer.reconnect();
            return process();
        } catch (Exception ex) {
            System.out.println("Unknow error. Message: " + ex);
            close();
            return true;
        }
    }

    /**
     * Reads a command with given id
     * @throws SQLException if requested command failed
     * @throws IOException if Failed to read or write to {@link DataInputStream} or {@link DataOutputStream}
     */
    private void readCommand() throws SQLException, IOException {
        // The single kc_Command is refilled from the stream and handed to the processor every
        // time. Any command read also counts as a sign of life.
        KamiProcessor.getCommand(nCommandID, kc_Command, isInput);
        kc_Command.setCaller(this);
        kp_Parent.addCommand(kc_Command);
        nTimeout = System.currentTimeMillis();
    }

    /**
     * Sends the specified command
     * @param id Command ID
     * @param data Array contining data to be sent
     * @param len Length of data array to send
     * @throws IOException if Failed to write to {@link DataOutputStream}
     */    
    public void sendCommand(int id, byte[] data, int len) throws IOException {
        // Writes a 4-byte big-endian id, then the first len bytes of data. Nothing is sent, and no
        // error is raised, when the socket is closed or half shut down.
        if (sSocket.isConnected() && !sSocket.isClosed() && !sSocket.isInputShutdown() && !sSocket.isOutputShutdown()) {
            osOutput.writeInt(id);
            osOutput.write(data, 0, len);
            osOutput.flush();
        }
    }

    /**
     * Sends a byte array directly to the socket
     * @param data
     * @throws IOException
     */
    public void sendRaw(byte[] data) throws IOException {
        if (sSocket.isConnected() && !sSocket.isClosed() && !sSocket.isInputShutdown() && !sSocket.isOutputShutdown()) {
            osOutput.write(data);
            osOutput.flush();
        }
    }

    /**
     * Sends the specified command
     * @param id Command ID
     * @throws IOException if Failed to write to {@link DataOutputStream}
     */
    public void sendID(int id) throws IOException {
        if (sSocket.isConnected() && !sSocket.isClosed() && !sSocket.isInputShutdown() && !sSocket.isOutputShutdown()) {
            osOutput.writeInt(id);
        }
    }

    /**
     * Sets User Name
     * @param n User Name
     */
    public void setUserName(String n) {
        sUserName = n;
    }

    /**
     * Sets Map
     * @param km As {@link KamiMap} reference
     */
    public void setMap(KamiMap km) {
        // Only joins the new map; leaving the previous one is up to the caller.
        km_Map = km;
        km.addPlayer(this);
    }

    /**
     * Sets ID
     * @param id As int
     */
    public void setID(int id) {
        nUserID = id;
    }

    /**
     * Sets direction
     * @param d as byte
     */
    public void setDir(byte d) {
        dir = d;
    }

    /**
     * Sets Data
     * @param name
     * @param file
     * @param colors
     */
    public void setData(String name, String file, String colors) {
        sName = name;
        sFile = file;
        sColors = colors;
    }

    /**
     * Sets Location (x and y)
     * @param nx As short
     * @param ny As short
     */
    public void setLocation(short nx, short ny) {
        // Each axis is checked on its own, and a value outside 0..1020 resets to 500. For example,
        // (1100, 30) becomes (500, 30).
        x = (nx >= 0) && (nx <= 1020) ? nx : 500;
        y = (ny >= 0) && (ny <= 1020) ? ny : 500;
    }

    /**
     * Sets Vectors (x and y)
     * @param nx as short
     * @param ny as short
     */
    public void setVectors(short nx, short ny) {
        vx = nx;
        vy = ny;
    }

    /**
     * Sets Vectors (x and y)
     * @param nx as int
     * @param ny as int
     */
    public void setVectors(int nx, int ny) {
        // Narrows to short, so values outside -32768..32767 wrap.
        vx = (short) nx;
        vy = (short) ny;
    }

    public void setTime(long t) {
        nTime = t;
    }

    /**
     * Returns User Name
     * @return User Name as String
     */
    public String getUserName() {
        return sUserName;
    }

    /**
     * Returns User ID
     * @return User ID as an int
     */
    public int getID() {
        return nUserID;
    }

    /**
     * Returns User name
     * @return User name as String
     */
    public String getName() {
        return sName;
    }

    /**
     * Returns User file
     * @return User file in String format
     */
    public String getFile() {
        return sFile;
    }

    /**
     * Returns User colors
     * @return User colors as String
     */
    public String getColors() {
        return sColors;
    }

    /**
     * Returns X location
     * @return X location
     */
    public short getX() {
        return x;
    }

    /**
     * Returns Y location
     * @return Y location
     */
    public short getY() {
        return y;
    }

    /**
     * returns user direction
     * @return user direction
     */
    public byte getDir() {
        return dir;
    }

    /**
     * Returns time as stored by User class
     * @return time as long
     */
    public long getTime() {
        return nTime;
    }

    /**
     * Returns Map user is currently located
     * @return Map user is located
     */
    public KamiMap getMap() {
        return km_Map;
    }

    /**
     * Returns currently used socket
     * @return Socket currently used
     */
    public Socket getSocket() {
        return sSocket;
    }

    /**
     * Return true if Socket supplied is the same as the one used currently
     * @param s Socket to compare with currently used
     * @return true if it is the same
     */
    public boolean checkSame(Socket s) {
        // Compares remote addresses only, so two connections from the same host count as the same.
        return s.getInetAddress().equals(sSocket.getInetAddress());
    }

    /**
     * Move user with the vectors supplied
     */
    public void move() {
        // There is no range check here, unlike in setLocation; a coordinate passing 32767 wraps.
        x += vx;
        y += vy;
    }

    /**
     * Check if users have vectors with 0 values, if they are 0 then they are "waiting", so it is ready for movement processing
     * @return true if is ready to move, false otherwise
     */
    public boolean isReadyToMove() {
        return ((vx == 0) && (vy == 0));
    }

    /**
     * Check if New Location supplied lands in range of current position
     * @param nx
     * @param ny
     */
    public void checkAndSetLocation(short nx, short ny) {
        int tmin, tmax;
        // The accepted range spans the current position and the one before the last move (x - vx).
        // Example: x = 110, vx = 10 gives 100..110, so 105 is taken and 95 leaves x unchanged.
        if (x < (x - vx)) {
            tmin = x;
            tmax = x - vx;
        } else {
            tmax = x;
            tmin = x - vx;
        }
        if (nx >= tmin && nx <= tmax) {
            x = nx;
        }
        if (y < (y - vy)) {
            tmin = y;
            tmax = y - vy;
        } else {
            tmax = y;
            tmin = y - vy;
        }
        if (ny >= tmin && ny <= tmax) {
            y = ny;
        }
    }

    /**
     * Closes User
     */
    public void close() {
        // Each close has its own try so that one failure does not skip the rest.
        try {
            isInput.close();
        } catch (Exception ec) {
            System.out.println("Failed to close Input");
        }
        try {
            osOutput.close();
        } catch (Exception ec) {
            System.out.println("Failed to close Output");
        }
        try {
            sSocket.close();
        } catch (Exception ec) {
            System.out.println("Failed to close Socket");
        }

        //remove from list close
        kp_Parent.removeUser(this);

        //removes from its map removes from list players and send to other that this one left
        if (km_Map != null) {
            // Players still in the map are told through command 12 carrying this user's id. The
            // shared kc_Command is reused for it.
            km_Map.removePlayer(this);
            kc_Command.clear();
            kc_Command.setCaller(this);
            kc_Command.setID(12);
            kc_Command.set(0, nUserID);
            kp_Parent.addCommand(kc_Command);
        }
    }
}
