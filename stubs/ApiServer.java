// Stand-in for the app's API server, which can't be had here; not part of the app. It answers the
// two calls of api.ApiService on the port of the api_url setting (src/main/res/values/strings.xml).
// Start: java stubs/ApiServer.java <version> <forceUpdateYn> <cryptoKey of 16, 24 or 32 characters>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ApiServer {

    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\":(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}]*))");

    public static void main(String[] args) throws IOException {
        String version = args[0], forceUpdateYn = args[1], key = args[2];
        HttpServer server = HttpServer.create(new InetSocketAddress(18080), 0);

        // GET /api/version?os=...
        server.createContext("/api/version", exchange -> answer(exchange, 200, "{\"version\":\"" + version
                + "\",\"forceUpdateYn\":\"" + forceUpdateYn + "\",\"cryptoKey\":\"" + key + "\"}"));

        // POST /api/push with the form field data: the URL-encoded, encrypted registration JSON
        server.createContext("/api/push", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                String data = URLDecoder.decode(form.replaceFirst("^data=", ""), StandardCharsets.UTF_8);
                Map<String, String> registration = parseObject(decrypt(key, data));
                for (String name : new String[] {"serverKey", "userId", "appOsCd", "pushrepYn", "acsUnqId"}) {
                    System.out.println(name + ": " + registration.get(name));
                }
                answer(exchange, 200, "{\"status\":200}");
            } catch (Exception e) {
                answer(exchange, 400, "{\"message\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}");
            }
        });
        server.start();
        System.out.println("API stand-in on http://localhost:18080/api/");
    }

    private static String decrypt(String key, String base64) throws Exception {
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(Arrays.copyOf(keyBytes, 16)));
        return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    /** The fields of a flat JSON object, string values unquoted. */
    private static Map<String, String> parseObject(String json) throws Exception {
        if (!json.startsWith("{") || !json.endsWith("}")) {
            throw new Exception("data is not a JSON object");
        }
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher matcher = FIELD.matcher(json);
        while (matcher.find()) {
            fields.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
