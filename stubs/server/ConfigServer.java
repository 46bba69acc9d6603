// Stand-in for the monitor's config server and IP-check service, which can't be had here. Plain
// Java on the JDK's HTTP server, run from source and not compiled into the library:
//
//   java stubs/server/ConfigServer.java CONFIG_JSON FOLDER [PORT]
//
// It listens on 127.0.0.1, on PORT (80 by default: the monitor's TCP ping connects to port 80 of
// each probed host) and serves
//   /logconf/v1/networkqualityconf  the config file, or "{}" when the request's ver header already
//                                   equals the file's ver;
//   /checkip                        the caller's address as the first line;
//   any other path                  the file of that name under FOLDER, or 404.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigServer {

    private static final Pattern VER = Pattern.compile("\"ver\"\\s*:\\s*(\\d+)");

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java ConfigServer.java CONFIG_JSON FOLDER [PORT]");
            System.exit(2);
        }
        Path configFile = Paths.get(args[0]);
        Path folder = Paths.get(args[1]).toAbsolutePath().normalize();
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 80;

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/logconf/v1/networkqualityconf", exchange -> {
            String config = new String(Files.readAllBytes(configFile), StandardCharsets.UTF_8);
            Matcher ver = VER.matcher(config);
            String asked = exchange.getRequestHeaders().getFirst("ver");
            boolean current = ver.find() && ver.group(1).equals(asked);
            send(exchange, 200, current ? "{}" : config);
        });
        server.createContext("/checkip", exchange ->
                send(exchange, 200, exchange.getRemoteAddress().getAddress().getHostAddress() + "\n"));
        server.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (file.startsWith(folder) && Files.isRegularFile(file)) {
                send(exchange, 200, new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "not found\n");
            }
        });
        server.start();
        System.out.println("ConfigServer listening on 127.0.0.1:" + port);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
