package brilatra;

import java.io.IOException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import brilatra.control.KamiConfig;
import brilatra.control.KamiListener;
import brilatra.control.KamiProcessor;
import brilatra.control.KamiWorldLoader;
import brilatra.elem.KamiMap;
import brilatra.elem.KamiUser;

/**
 * The main application/server class.
 * 
 */
public class KamiServer {

    /**
     * Set by the constructor so the static helpers reach the running instance; constructing a
     * second server points them at the new one.
     */
    public static KamiServer main;              // Static access
    public static String sHost = null;          //server host
    private final int nProcessors = 1;          // number of processors
    // Config
    private KamiConfig kc_Config = null;        // Config file loader
    private HashMap<String, String> hmConfig = null; // HashMap for config
    // Maps
    private KamiWorldLoader kwl_Loader = null;  // Level fetcher
    /**
     * The processors receive this same map in the constructor and start() fills it later, so it
     * must be filled in place and never replaced.
     */
    private HashMap<String, KamiMap> hmLevels = null; // All levels
    //DB
    private Connection conConnection;           // SQL connection
    private Statement stState;                  // SQL state
    // Connection
    private KamiListener kl_Listener = null;    // Main listener for users
    private KamiProcessor[] kp_Processors = null;// Processor handling user requests
    private ArrayList<KamiUser> alUsers = null; // All users connected
    private int nPort = 0;                      // Server port
    private String sDBURL;

    /**
     * Sets up config, loaders, listener and processors for the given port.
     */
    public KamiServer(int port) {
        main = this;
        nPort = port;
        hmConfig = new HashMap<>();
        hmLevels = new HashMap<>();
        alUsers = new ArrayList<>();

        kc_Config = new KamiConfig();
        kwl_Loader = new KamiWorldLoader();

        // Only the port is stored here; the server socket is bound when the listener thread
        // starts.
        kl_Listener = new KamiListener(nPort);
        kp_Processors = new KamiProcessor[nProcessors];

        for (int i = 0; i < nProcessors; i++) {
            kp_Processors[i] = new KamiProcessor(this, hmLevels);
        }
    }

    /**
     * Starts the server.
     * 1) read some config
     * 2) load maps
     * 3) start listener
     * 4) start processor
     * 
     * The class instances will then wait for users.
     */
    public void start() {
        //read config and get host name for map checking
        kc_Config.readConfig(hmConfig);
        // The config has to be read first because the hostname selects which maps get loaded.
        sHost = hmConfig.get("hostname");

        //now load our maps
        kwl_Loader.loadToMap(kwl_Loader.getList(sHost), hmLevels);

        //Now, prepare the database connection
        try {
            // Loads the MySQL driver so DriverManager can resolve the jdbc:mysql URL in connect().
            // Any failure here ends the process.
            Class.forName("com.mysql.jdbc.Driver").newInstance();
            // Built once and reused by every reconnect(). A missing config key ends up in the URL
            // as the text "null".
            sDBURL = "jdbc:mysql://" + hmConfig.get("database") + "/" + hmConfig.get("use") + "?user=" + hmConfig.get("name") + "&password=" + hmConfig.get("pass") + "&autoReconnect=true";
            connect();
        } catch (java.lang.InstantiationException ex) {
            System.out.println("SQL Connection failed - Class not found.");
            System.exit(-1);

        } catch (java.lang.IllegalAccessException ex) {
            System.out.println("SQL Connection failed - Class not found.");
            System.exit(-1);

        } catch (java.lang.ClassNotFoundException e) {
            System.out.println("SQL Connection failed - Class not found.");
            System.exit(-1);
        }


        //Lets start the listener and processor
        kl_Listener.start();
        // Processors start after connect() has handed them a statement.
        for (KamiProcessor kp : kp_Processors) {
            kp.start();
        }
    }

    /**
     * A user counts as listed when checkSame matches its socket against any entry.
     */
    public boolean hasUser(KamiUser ku) {
        synchronized (alUsers) { // is this user's socket already listed?
            Iterator<KamiUser> itr = alUsers.iterator();
            while (itr.hasNext()) {
                if (itr.next().checkSame(ku.getSocket())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs on the listener thread for every accepted socket.
     */
    public static void addUser(Socket s) {
        // Lets look for the processor which has the least users
        int i_low = main.kp_Processors[0].getAmount();
        int i_id = 0;
        // Strict comparison, so ties go to the lowest index; with counts 2, 1, 1 processor 1 is
        // chosen.
        for (int i = 0; i < main.kp_Processors.length; i++) {
            if (i_low > main.kp_Processors[i].getAmount()) {
                i_id = i;
                i_low = main.kp_Processors[i].getAmount();
            }
        }
        try {
            KamiUser ku = new KamiUser(s, main.kp_Processors[i_id]);
            synchronized (main.alUsers) {
                main.alUsers.add(ku);
            }
            main.kp_Processors[i_id].addUser(ku);
            System.out.println("New user connected. Current amount: " + main.alUsers.size());
        } catch (IOException ex) {
            System.out.println("Unable to add user.");
            try {
                s.close();
            } catch (IOException ec) {
                System.out.println("Failed to close Socket");
            }
        }

    }

    public static void removeUser(KamiUser ku) {
        synchronized (main.alUsers) {
            main.alUsers.remove(ku);
        }
    }

    public static int countUsers() {
        synchronized (main.alUsers) {
            return main.alUsers.size();
        }
    }

    public static ArrayList<KamiUser> getUsers() {
        return main.alUsers;
    }

    public void connect() {
        System.out.println("[KamiServer::connect] Establishing a mysql connection");
        try {
            // The old connection is closed only if it still answers; a timeout of 0 means isValid
            // waits without limit.
            if (conConnection != null && conConnection.isValid(0)) {
                conConnection.close();
            }
            conConnection = DriverManager.getConnection(sDBURL);
            stState = conConnection.createStatement();
        } catch (Exception e) {
            System.out.println("SQL Connection failed - Unknow error.");
            System.exit(-1);
        }
        //If we have a new statement, lets push it to the processor
        for (KamiProcessor kp : kp_Processors) {
            kp.setStatement(stState);
        }
    }

    //static access to connect()
    public static void reconnect() {
        main.connect();
    }

    public static void checkMap(String map) {
        main.kwl_Loader.recheckFile(map);
    }
}
