/*
 * Runs on its own thread, accepting client connections on one port and handing each socket to
 * KamiServer.addUser, which assigns it to the processor with the fewest users.
 */
package brilatra.control;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import brilatra.KamiServer;

/**
 * hand out sockets to the processor.
 * 
 */
public class KamiListener extends Thread {

    ServerSocket ss_Socket;
    Socket s_Socket;

    int nPort = 0;

    public KamiListener(int port) {
        nPort = port;
    }

    @Override
    public void run() {
        try {
            // The port is bound here, once the thread runs, not in the constructor.
            ss_Socket = new ServerSocket(nPort);
            System.out.println("Server listener: Accepting.");
            while (true) {
                s_Socket = ss_Socket.accept();
                System.out.println("Server listener: Socket accepted - adding.");
                KamiServer.addUser(s_Socket);

                System.out.println("Server listener: New user connected.");
            }
        } catch (IOException e) {
            // Any failure to bind or accept stops the whole server process.
            System.out.println("Accept failed: " + nPort);
            System.exit(-1);
        }
    }
}
