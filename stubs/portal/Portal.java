// Stand-in for the portal (Constants.BASE_URL), which can't be had here: on a free loopback port it takes
// a token at /account/fcmid when X-CSRF-Token equals the _csrfToken cookie and the JSON body holds fcmid.
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Portal {

    public final List<String> tokens = new CopyOnWriteArrayList<>();
    public final String url;

    public Portal() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/account/fcmid", this::fcmid);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void fcmid(HttpExchange exchange) throws IOException {
        String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        Matcher csrf = Pattern.compile("(^|;\\s*)_csrfToken=([^;]*)").matcher(cookie);
        Matcher fcmid = Pattern.compile("\"fcmid\"\\s*:\\s*\"([^\"]*)\"")
                .matcher(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
        boolean taken = csrf.find() && fcmid.find()
                && csrf.group(2).equals(exchange.getRequestHeaders().getFirst("X-CSRF-Token"));
        if (taken) {
            tokens.add(fcmid.group(1));
        }
        exchange.sendResponseHeaders(taken ? 200 : 403, -1);
        exchange.close();
    }
}
