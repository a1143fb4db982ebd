// Stand-in for the discharge computation service "grinder", another program of the system that
// can't be had here. It listens on the grinder's configured host and port (GRINDER_HOST,
// GRINDER_PORT; default localhost:8086), answers GET /trigger with 200 and prints one line per
// call. It computes nothing.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Instant;

import luwa.marlin.component.Component;
import luwa.marlin.configuration.ConfiguredNetwork;

public final class GrinderServer {

    private GrinderServer() {}

    public static void main(String[] args) throws Exception {
        ConfiguredNetwork network = ConfiguredNetwork.forService(Component.grinder);
        HttpServer server = HttpServer.create(new InetSocketAddress(network.host(), network.port()), 0);
        server.createContext("/trigger", exchange -> {
            boolean trigger = "GET".equals(exchange.getRequestMethod())
                    && "/trigger".equals(exchange.getRequestURI().getPath());
            if (trigger) {
                System.out.println(Instant.now() + " Abfluss-Neuberechnung getriggert");
            }
            exchange.sendResponseHeaders(trigger ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
        System.out.printf("Grinder-Stand-in hört auf http://%s:%d/trigger.%n", network.host(), network.port());
    }
}
