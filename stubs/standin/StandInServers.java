/*
 * Stand-in launcher: starts, on loopback ports from the stand-in settings, the directory (an
 * UnboundID in-memory server loaded from stubs/standin.ldif) and the analytics collector (prints
 * each telemetry record it receives). Runs until stopped.
 */
package standin;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldif.LDIFReader;
import com.vmware.certificatemanagement.impl.utils.Helper;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServers {
    /** Every record the collector has received, in order. */
    public static final List<String> RECEIVED_RECORDS = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        InMemoryDirectoryServer directory = startDirectory();
        HttpServer collector = startCollector();
        System.out.println("Directory on ldap://localhost:" + directory.getListenPort()
                + ", collector on http://localhost:" + collector.getAddress().getPort() + "/telemetry");
        Thread.currentThread().join();
    }

    /** The directory on the ldap.port setting (0: any free port), loaded from the LDIF data. */
    public static InMemoryDirectoryServer startDirectory() throws LDAPException, IOException {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(Helper.getDomainDN());
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getLoopbackAddress(), Integer.parseInt(Settings.get("ldap.port")), null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        try (InputStream ldif = StandInServers.class.getResourceAsStream("/standin.ldif")) {
            server.importFromLDIF(true, new LDIFReader(ldif));
        }
        server.startListening();
        return server;
    }

    /** The collector on the collector.port setting (0: any free port), path /telemetry. */
    public static HttpServer startCollector() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(Settings.get("collector.port"))), 0);
        server.createContext("/telemetry", exchange -> {
            String record = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            RECEIVED_RECORDS.add(record);
            System.out.println("telemetry: " + record);
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        return server;
    }
}
