/*
 * Starts the captain service by building the network configuration for the captain component and
 * starting a web server with it.
 */
package luwa.marlin.captain;

import luwa.marlin.captain.http.WebServer;
import luwa.marlin.component.Component;
import luwa.marlin.configuration.ConfiguredNetwork;

public final class Main {
  private Main() {}

  public static void main(String[] args) throws Exception {
    ConfiguredNetwork network = ConfiguredNetwork.forService(Component.captain);

    new WebServer().startFor(network);
  }

}
