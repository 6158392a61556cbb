package db;

import db.dynamo.manage.Dynamo;

import identity.Token;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Starts the DynamoDB stand-in (dynalite from stubs/dynamodb) on a free loopback port once for the
 * whole test run, points the settings at it, creates the tables of the "test" environment and
 * stops the stand-in at exit.
 */
public class LocalDynamo {

    public static final Token TOKEN = new Token("tester", "test-app");

    private static boolean started;

    /**
     * Every test class calls this. With the flag under synchronized, the server starts once per
     * JVM.
     */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        int port;
        // Port 0 asks the OS for a free port. The socket closes before launch so dynalite can bind
        // that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // Output is discarded so the child never stalls on a full pipe.
        Process process = new ProcessBuilder("node", "stubs/dynamodb/node_modules/dynalite/cli.js",
                "--host", "127.0.0.1", "--port", Integer.toString(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls every 100 ms. After 102 failed connects, about 10 s, the last error is thrown.
        for (int attempt = 0; ; attempt++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                if (attempt > 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // These are set only once the port answers, and before createTables, which reads them.
        System.setProperty("dynamo.endpoint", "http://127.0.0.1:" + port);
        System.setProperty("aws.accessKeyId", "local");
        System.setProperty("aws.secretKey", "local");
        System.setProperty("aws.java.v1.disableDeprecationAnnouncement", "true");
        System.setProperty("dynamo.env", "test");
        Dynamo.createTables(TOKEN);
        // Set last, so a failed start is tried again by the next class.
        started = true;
    }
}
