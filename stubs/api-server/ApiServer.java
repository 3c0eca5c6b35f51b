// Stand-in for the product's API server, which cannot be had here. Not part of the SDK's classes.
// Run it by itself: java stubs/api-server/ApiServer.java [port]   (port 0 picks a free one)
// It prints "listening on port N", accepts the profile that ApiClient POSTs as a flat JSON object,
// prints how many fields arrived and the sdDt it got, and answers {"token":"..."} with a token
// made for that submission.

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ApiServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status = 200;
            String answer;
            try {
                Map<String, String> fields = new FlatJson(body).object();
                String token = UUID.randomUUID().toString();
                System.out.println("received " + fields.size() + " fields, sdDt=" + fields.get("sdDt") + ", token=" + token);
                answer = "{\"token\":\"" + token + "\"}";
            } catch (RuntimeException e) {
                System.out.println("rejected a body that is not a flat JSON object: " + e);
                status = 400;
                answer = "{}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("listening on port " + server.getAddress().getPort());
    }

    /**
     * Reads a JSON object whose values are all strings, as the SDK sends it.
     */
    static final class FlatJson {
        private final String text;
        private int pos;

        FlatJson(String text) {
            this.text = text;
        }

        Map<String, String> object() {
            Map<String, String> fields = new LinkedHashMap<>();
            expect('{');
            if (peek() == '}') {
                return fields;
            }
            char next;
            do {
                String key = string();
                expect(':');
                fields.put(key, string());
                next = peek();
                pos++;
            } while (next == ',');
            if (next != '}') {
                throw new IllegalArgumentException("expected } at " + pos);
            }
            return fields;
        }

        private String string() {
            expect('"');
            StringBuilder value = new StringBuilder();
            char c;
            while ((c = text.charAt(pos++)) != '"') {
                if (c == '\\') {
                    c = text.charAt(pos++);
                    switch (c) {
                        case 'n': value.append('\n'); break;
                        case 'r': value.append('\r'); break;
                        case 't': value.append('\t'); break;
                        case 'b': value.append('\b'); break;
                        case 'f': value.append('\f'); break;
                        case 'u':
                            value.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                            pos += 4;
                            break;
                        default: value.append(c);
                    }
                } else {
                    value.append(c);
                }
            }
            return value.toString();
        }

        private char peek() {
            while (Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            return text.charAt(pos);
        }

        private void expect(char c) {
            if (peek() != c) {
                throw new IllegalArgumentException("expected " + c + " at " + pos);
            }
            pos++;
        }
    }
}
