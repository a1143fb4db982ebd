/*
 * Answers every request with status 200 and body OK, without dispatching, so it runs on the IO
 * thread.
 */
package luwa.marlin.captain.http.handler;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;

public class HealthHandler implements HttpHandler {

    @Override
    public void handleRequest(HttpServerExchange exchange) {
        exchange.setStatusCode(200);
        exchange.getResponseSender().send("OK");
    }
}
