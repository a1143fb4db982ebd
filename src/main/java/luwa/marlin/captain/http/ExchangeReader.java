/*
 * Wraps the exchange's request body in a buffered reader that always decodes UTF-8, whatever
 * charset the request declares; callers must already have called startBlocking.
 */
package luwa.marlin.captain.http;

import io.undertow.server.HttpServerExchange;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class ExchangeReader {
    private ExchangeReader() {}

    public static BufferedReader from(HttpServerExchange httpServerExchange) {
        return new BufferedReader(new InputStreamReader(
                httpServerExchange.getInputStream(), StandardCharsets.UTF_8));
    }
}
