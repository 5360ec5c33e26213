// Stand-in for the share site, Modrinth and GitHub: one HTTPS server on this machine, told apart
// by the Host header. It keeps what is published in <dir>/share/, serves the jars in
// <dir>/modrinth/ as Modrinth's and those in <dir>/github/<owner>/<repo>/ as that repository's
// newest release. Its certificate is the build's target/sites.p12, given as javax.net.ssl.keyStore.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;
import javax.net.ssl.SSLContext;

public final class SiteServer {
    private static final List<String> ASSET_HOSTS =
            List.of("github.com", "objects.githubusercontent.com", "release-assets.githubusercontent.com");

    public static void main(String[] args) throws Exception {
        start(443, Path.of(args[0]), args[1]);
        System.out.println("Serving " + Path.of(args[0]).toAbsolutePath() + " on port 443");
    }

    public static HttpsServer start(int port, Path dir, String key) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange, dir, key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex, Path dir, String key) throws Exception {
        String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        String[] parts = path.substring(1).split("/");
        boolean post = ex.getRequestMethod().equals("POST");
        if (host.equals("share.example") && post && path.matches("/api/publish/[\\w.-]+")) {
            if (!("Bearer " + key).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 401, "Wrong publishing key.");
                return;
            }
            Files.createDirectories(dir.resolve("share"));
            Files.write(dir.resolve("share").resolve(parts[2]), ex.getRequestBody().readAllBytes());
            send(ex, 200, "Published.");
        } else if (host.equals("share.example") && path.matches("/[\\w.-]+")) {
            serve(ex, dir.resolve("share").resolve(parts[0]));
        } else if (host.equals("api.modrinth.com") && post && path.equals("/v2/version_files")) {
            JsonObject query = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            // Only sha512 in this stub; Modrinth also accepts sha1.
            if (!"sha512".equals(query.get("algorithm").getAsString())) {
                send(ex, 400, "Only sha512 is known here.");
                return;
            }
            JsonObject found = new JsonObject();
            for (Path jar : jars(dir.resolve("modrinth"))) {
                String sha512 = sha512(jar);
                if (!query.getAsJsonArray("hashes").contains(new com.google.gson.JsonPrimitive(sha512))) continue;
                JsonObject file = new JsonObject();
                // Modrinth's file URLs carry project and version ids in the path; here there is
                // only the file name.
                file.addProperty("url", "https://cdn.modrinth.com/data/" + jar.getFileName());
                file.addProperty("primary", true);
                JsonObject hashes = new JsonObject();
                hashes.addProperty("sha512", sha512);
                file.add("hashes", hashes);
                JsonArray files = new JsonArray();
                files.add(file);
                // A real Modrinth version object has many more fields; here it has files only.
                JsonObject version = new JsonObject();
                version.add("files", files);
                found.add(sha512, version);
            }
            send(ex, 200, found.toString());
        } else if (host.equals("cdn.modrinth.com") && path.matches("/data/[\\w.-]+")) {
            serve(ex, dir.resolve("modrinth").resolve(parts[1]));
        } else if (host.equals("api.github.com") && path.matches("/repos/[\\w.-]+/[\\w.-]+/releases/(latest|assets/\\d+)")) {
            List<Path> assets = jars(dir.resolve("github").resolve(parts[1]).resolve(parts[2]));
            String repo = parts[1] + "/" + parts[2];
            // Always a 302 here; GitHub answers with the asset's JSON unless asked for
            // application/octet-stream.
            if (parts[4].equals("assets")) {
                int id = Integer.parseInt(parts[5]);
                if (id < 1 || id > assets.size()) {
                    send(ex, 404, "Not Found");
                    return;
                }
                ex.getResponseHeaders().add("Location", "https://objects.githubusercontent.com/" + repo + "/" + assets.get(id - 1).getFileName());
                ex.sendResponseHeaders(302, -1);
                return;
            }
            if (assets.isEmpty()) {
                send(ex, 404, "{\"message\": \"Not Found\"}");
                return;
            }
            JsonArray list = new JsonArray();
            for (int i = 0; i < assets.size(); i++) {
                JsonObject asset = new JsonObject();
                String name = assets.get(i).getFileName().toString();
                asset.addProperty("name", name);
                // Ids here are 1-based positions in the sorted jar list, not GitHub's own asset
                // ids.
                asset.addProperty("id", i + 1);
                // GitHub puts the release tag in this path; here it is always latest.
                asset.addProperty("browser_download_url", "https://github.com/" + repo + "/releases/download/latest/" + name);
                list.add(asset);
            }
            JsonObject release = new JsonObject();
            release.add("assets", list);
            send(ex, 200, release.toString());
        } else if (ASSET_HOSTS.contains(host) && parts.length >= 3) {
            serve(ex, dir.resolve("github").resolve(parts[0]).resolve(parts[1]).resolve(parts[parts.length - 1]).normalize());
        } else {
            send(ex, 404, "Not Found");
        }
    }

    /** The jars in a folder, sorted; none when it is missing. */
    private static List<Path> jars(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) return List.of();
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(p -> p.toString().endsWith(".jar")).sorted().toList();
        }
    }

    private static String sha512(Path file) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(Files.readAllBytes(file)));
    }

    private static void serve(HttpExchange ex, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            send(ex, 404, "Not Found");
            return;
        }
        byte[] body = Files.readAllBytes(file);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }
}
