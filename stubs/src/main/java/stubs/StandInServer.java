// Stands in, on 127.0.0.1 port 80, for the servers that LicenseCheck reaches: the EC2 instance metadata
// service, the ECS container metadata endpoint and the online license service, which always refuses.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class StandInServer {

    // AWS Marketplace product codes, one a line: none unless a test sets them
    private static volatile String productCodes;

    public static void setProductCodes(String codes) {
        productCodes = codes;
    }

    public static HttpServer start(String accountId, String image) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        // Real IMDSv2 gives a token only to a PUT with a TTL header; this stub answers any request
        // with a fixed token.
        server.createContext("/latest/api/token", exchange -> reply(exchange, 200, "stand-in-token"));
        server.createContext("/latest/meta-data/product-codes", exchange -> {
            String codes = productCodes;
            reply(exchange, codes == null ? 404 : 200, codes == null ? "" : codes);
        });
        // The real identity document also holds the region, the instance ID and more; this stub
        // gives only accountId.
        server.createContext("/latest/dynamic/instance-identity/document",
                exchange -> reply(exchange, 200, "{\"accountId\": \"" + accountId + "\"}"));
        server.createContext("/v4", exchange -> reply(exchange, 200, "{\"Image\": \"" + image + "\"}"));
        server.createContext("/development/licenseCheck", exchange -> {
            System.out.println("license service asked: "
                    + URLDecoder.decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8));
            reply(exchange, 200, "{\"licenseCheck\": \"FAILED\"}");
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        start(args[0], args[1]);
        System.out.println("stand-in server on http://127.0.0.1:80 (ECS container metadata at /v4)");
    }
}
