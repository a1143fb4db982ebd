// Stand-in for the maker's shared library (luwa.marlin.configuration): host and port of a service,
// read from the environment as <SERVICE>_HOST and <SERVICE>_PORT.
package luwa.marlin.configuration;

import java.util.Optional;

import luwa.marlin.component.Component;

public final class ConfiguredNetwork {

    private final String host;
    private final int port;

    private ConfiguredNetwork(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static ConfiguredNetwork forService(Component component) {
        String prefix = component.name().toUpperCase();
        int standardPort = component == Component.captain ? 8085 : 8086;
        String host = Optional.ofNullable(System.getenv(prefix + "_HOST")).orElse("localhost");
        int port = Optional.ofNullable(System.getenv(prefix + "_PORT")).map(Integer::parseInt).orElse(standardPort);
        return new ConfiguredNetwork(host, port);
    }

    public String host() {
        return host;
    }

    public int port() {
        return port;
    }
}
