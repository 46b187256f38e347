/*
 * Stand-in for the app-upgrade server (DexjarDownloader.DOMAIN_APPUPGRADE), which cannot be had
 * here. It offers the implementation jars of one folder, on the JDK's HTTP server:
 *
 *   java stubs/AppUpgradeServer.java PORT JAR_FOLDER KEY
 *
 * - POST /appupgrade/publicInterface/checksdkimplementjar, form fields key and param: 403 unless
 *   key is the hex HMAC-SHA1 of param under KEY; else param (Base64 of JSON) names the client's
 *   sdkpackagename, sdkbaseversion and sdkimplversion, and the answer lists the jars of the folder
 *   with the same package and base version and a higher implementation version, highest first.
 * - GET /appupgrade/jars/NAME serves the jar NAME of the folder, named in its Content-Disposition.
 * - GET /appupgrade/publicInterface/testConnection answers "ok".
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AppUpgradeServer {

    public static final String ACTION_CHECK = "/appupgrade/publicInterface/checksdkimplementjar";
    public static final String ACTION_TEST_CONNECT = "/appupgrade/publicInterface/testConnection";
    public static final String JARS = "/appupgrade/jars/";
    public static final String JAR_PROPERTIES = "forestdatareport.properties";

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), args[2]);
        System.out.println("app-upgrade server stand-in on port " + server.getAddress().getPort()
                + ", jars from " + new File(args[1]).getAbsolutePath());
    }

    /**
     * Starts the server on the port (0: any free port) and returns it.
     */
    public static HttpServer start(int port, final File jarFolder, final String key) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext(ACTION_CHECK, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                check(exchange, jarFolder, key);
            }
        });
        server.createContext(JARS, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring(JARS.length());
                File jar = new File(jarFolder, name);
                if (name.contains("/") || !jar.isFile()) {
                    send(exchange, 404, "no such jar");
                } else {
                    exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
                    send(exchange, 200, Files.readAllBytes(jar.toPath()), "application/java-archive");
                }
            }
        });
        server.createContext(ACTION_TEST_CONNECT, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, 200, "ok");
            }
        });
        server.start();
        return server;
    }

    private static void check(HttpExchange exchange, File jarFolder, String key) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "POST only");
            return;
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2) {
                form.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1], "UTF-8"));
            }
        }
        String param = form.get("param");
        if (param == null || !hmacSha1Hex(param, key).equals(form.get("key"))) {
            send(exchange, 403, "bad key");
            return;
        }

        String request = new String(Base64.getDecoder().decode(param), StandardCharsets.UTF_8);
        String packageName = jsonValue(request, "sdkpackagename");
        String baseVersion = jsonValue(request, "sdkbaseversion");
        int implVersion = Integer.parseInt(jsonValue(request, "sdkimplversion"));

        List<File> jars = new ArrayList<File>();
        final Map<File, Integer> versions = new HashMap<File, Integer>();
        File[] files = jarFolder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            Properties properties = jarProperties(file);
            String version = properties.getProperty("sdkimplversion");
            if (packageName.equals(properties.getProperty("sdkpackagename"))
                    && baseVersion.equals(properties.getProperty("sdkbaseversion"))
                    && version != null && Integer.parseInt(version) > implVersion) {
                jars.add(file);
                versions.put(file, Integer.parseInt(version));
            }
        }
        jars.sort(new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return versions.get(b) - versions.get(a);
            }
        });

        StringBuilder json = new StringBuilder("{\"result\":[");
        for (File jar : jars) {
            int version = versions.get(jar);
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                    .append("{\"id\":").append(version)
                    .append(",\"sdkpackagename\":\"").append(packageName)
                    .append("\",\"sdkbaseversion\":").append(baseVersion)
                    .append(",\"sdkimplversion\":").append(version)
                    .append(",\"createtime\":").append(jar.lastModified() / 1000)
                    .append(",\"size\":").append(jar.length())
                    .append(",\"md5\":\"").append(md5Hex(Files.readAllBytes(jar.toPath())))
                    .append("\",\"sdkurl\":\"http://").append(exchange.getRequestHeaders().getFirst("Host"))
                    .append(JARS).append(jar.getName()).append("\"}");
        }
        send(exchange, 200, json.append("]}").toString());
    }

    /**
     * A string or number value of a flat JSON object, "" when it has none.
     */
    private static String jsonValue(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|[^,}\\s]+)").matcher(json);
        if (!matcher.find()) {
            return "";
        }
        return matcher.group(2) != null ? matcher.group(2) : matcher.group(1);
    }

    private static Properties jarProperties(File file) {
        Properties properties = new Properties();
        if (!file.getName().endsWith(".jar")) {
            return properties;
        }
        try (JarFile jar = new JarFile(file)) {
            ZipEntry entry = jar.getEntry(JAR_PROPERTIES);
            if (entry != null) {
                try (InputStream in = jar.getInputStream(entry)) {
                    properties.load(in);
                }
            }
        } catch (IOException e) {
            System.err.println("unreadable jar " + file + ": " + e.getMessage());
        }
        return properties;
    }

    private static String hmacSha1Hex(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5Hex(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        send(exchange, code, body.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String contentType) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
