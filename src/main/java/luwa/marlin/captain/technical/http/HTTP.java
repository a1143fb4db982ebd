/*
 * Static helper around HttpURLConnection; the private constructor prevents instances.
 */
package luwa.marlin.captain.technical.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HTTP {

  private HTTP() {

  }

  /**
   * Sendet einen GET-Request und liefert den HTTP-Antwort-Code.
   */
  public static int GET(String url) throws IOException {
    HttpURLConnection verbindung = (HttpURLConnection) new URL(url).openConnection();
    try {
      // getResponseCode sends the request, and finally disconnects even when it throws.
      return verbindung.getResponseCode();
    } finally {
      verbindung.disconnect();
    }
  }
}
