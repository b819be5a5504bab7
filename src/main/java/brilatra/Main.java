package brilatra;

/**
 * The main class launching it all.
 * 
 */
public class Main {

    /**
     * Let's just launch it.
     * 
     * @param args
     */
    public static void main(String[] args) {
        // Fixed port 31338; start() returns once the listener and processor threads are running.
        KamiServer app = new KamiServer(31338);
        app.start();
    }
}
