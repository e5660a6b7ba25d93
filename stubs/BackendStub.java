// Stand-in for the clinic's backend server: in-memory, HTTP on a loopback port, the routes of
// data/backend/BackendApi.kt, with results computed from the images it is sent.
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public final class BackendStub {

    private static final int PAGE_SIZE = 50;
    private static final int METHOD_AUTOMATIC = 1;
    private static final int MIN_SAMPLES = 30;
    private static final double MIN_SHARPNESS = 0.35;
    private static final double COMPARABLE_SHARPNESS = 0.62;
    private static final String[] AXES = {"architecture", "squames", "inflammation", "seborrhee"};
    private static final String[] AXIS_LABELS = {"Architecture capillaire", "Squames", "Inflammation", "Séborrhée optique"};
    private static final String[] ADVICE = {
        "Suivre le diamètre au prochain bilan, sur la même zone.",
        "Shampooing purifiant adapté aux squames.",
        "Apaiser le cuir chevelu avant tout soin stimulant.",
        "Réguler le sébum et espacer les shampooings agressifs.",
    };
    private static final String[] LEVELS = {"normal", "discret", "marque", "non_evaluable"};
    private static final String[] LEVEL_LABELS = {"normal", "discret", "marqué", "non évaluable"};
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final ExecutorService analyser = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "analyses");
        thread.setDaemon(true);
        return thread;
    });
    private final String enrollCode;
    private final Path dataDir;
    private final JsonObject catalogue;
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, JsonObject> clients = new HashMap<>();
    private final Map<String, JsonObject> analyses = new LinkedHashMap<>();
    private final Map<String, int[]> intensities = new HashMap<>();

    private record Reply(int status, String type, String body) {}

    private BackendStub(int port, String enrollCode, Path dataDir) throws IOException {
        this.enrollCode = enrollCode.trim();
        this.dataDir = dataDir;
        catalogue = JsonParser.parseString(Files.readString(dataDir.resolve("catalogue.json"))).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on [port] (0 = any free port), reading stubs/catalogue.json and stubs/shop-customers.json. */
    public static BackendStub start(int port, String enrollCode) throws IOException {
        return new BackendStub(port, enrollCode, Path.of("stubs"));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        analyser.shutdownNow();
    }

    /** Changes fields of a stored client as the server's own edit would: updatedAt moves to now. */
    public synchronized void changeClient(String id, String fieldsJson) {
        JsonObject client = clients.get(id);
        if (client == null) throw new IllegalArgumentException("unknown client " + id);
        JsonParser.parseString(fieldsJson).getAsJsonObject().entrySet()
            .forEach(field -> client.add(field.getKey(), field.getValue()));
        client.addProperty("id", id);
        Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        Instant previous = stamp(client);
        client.addProperty("updatedAt", (previous != null && !now.isAfter(previous) ? previous.plusMillis(1) : now).toString());
    }

    public static void main(String[] args) throws IOException {
        int port = 0;
        String code = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--code")) code = args[i + 1];
        }
        if (code == null) {
            System.err.println("usage: BackendStub --port N --code CODE");
            System.exit(2);
        }
        System.out.println("Backend stand-in listening on " + start(port, code).url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = route(exchange.getRequestMethod(), exchange.getRequestURI(),
                exchange.getRequestHeaders().getFirst("Authorization"), body);
        } catch (RuntimeException e) {
            reply = error(500, String.valueOf(e));
        }
        byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        exchange.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private synchronized Reply route(String method, URI uri, String authorization, String body) {
        String[] path = uri.getPath().replaceAll("^/+|/+$", "").split("/");
        Map<String, String> query = query(uri.getRawQuery());
        String route = method + " " + String.join("/", path);
        if (route.equals("POST api/enroll")) return enroll(body);
        if (authorization == null || !authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7))) {
            return error(401, "appareil non enrôlé");
        }
        if (route.equals("GET api/clients")) return listClients(query.get("since"));
        if (route.equals("GET api/clients/search")) return search(query.get("email"));
        if (route.equals("GET api/pathologies")) return pathologies();
        if (route.equals("POST api/analyses")) return submit(body);
        if (path.length == 3 && route.startsWith("PUT api/clients/")) return putClient(path[2], body);
        if (path.length == 4 && route.startsWith("GET api/clients/") && path[3].equals("analyses")) {
            return listAnalyses(path[2]);
        }
        if (path.length == 3 && route.startsWith("GET api/analyses/")) return analysis(path[2]);
        if (path.length == 4 && route.startsWith("PUT api/analyses/") && path[3].equals("orientation")) {
            return orientation(path[2], body);
        }
        if (path.length == 3 && route.startsWith("GET api/protocols/")) return protocol(path[2]);
        if (path.length == 2 && route.startsWith("GET rapport/")) return reportPage(path[1]);
        return error(404, "route inconnue");
    }

    private Reply enroll(String body) {
        JsonObject request = object(body);
        String code = request == null ? null : text(request, "code");
        if (code == null || !code.trim().equalsIgnoreCase(enrollCode)) return error(401, "code d'enrôlement refusé");
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        JsonObject institute = catalogue.getAsJsonObject("institute");
        JsonObject response = new JsonObject();
        response.addProperty("token", token);
        response.addProperty("deviceId", UUID.randomUUID().toString());
        response.addProperty("instituteId", text(institute, "id"));
        response.addProperty("instituteName", text(institute, "name"));
        return json(200, response);
    }

    private Reply putClient(String id, String body) {
        JsonObject client = object(body);
        if (client == null || text(client, "name") == null) return error(400, "fiche invalide");
        client.addProperty("id", id);
        if (text(client, "updatedAt") == null) {
            client.addProperty("updatedAt", Instant.now().truncatedTo(ChronoUnit.MILLIS).toString());
        }
        Instant incoming = stamp(client);
        if (incoming == null) return error(400, "updatedAt illisible");
        client.addProperty("updatedAt", incoming.toString());
        JsonObject stored = clients.get(id);
        boolean applied = stored == null || !stamp(stored).isAfter(incoming);
        if (applied) clients.put(id, client);
        JsonObject response = new JsonObject();
        response.add("client", clients.get(id));
        response.addProperty("applied", applied);
        return json(200, response);
    }

    private Reply listClients(String since) {
        Instant after = since == null || since.isBlank() ? null : instant(since);
        if (since != null && !since.isBlank() && after == null) return error(400, "since illisible");
        List<JsonObject> newer = clients.values().stream()
            .filter(client -> after == null || stamp(client).isAfter(after))
            .sorted(Comparator.comparing(BackendStub::stamp))
            .toList();
        int end = Math.min(PAGE_SIZE, newer.size());
        while (end < newer.size() && stamp(newer.get(end)).equals(stamp(newer.get(end - 1)))) end++;
        JsonObject response = new JsonObject();
        response.add("clients", array(newer.subList(0, end)));
        response.add("deleted", new JsonArray());
        response.addProperty("hasMore", end < newer.size());
        return json(200, response);
    }

    private Reply search(String email) {
        if (email == null || email.isBlank()) return error(400, "email manquant");
        String wanted = email.trim();
        JsonObject response = new JsonObject();
        List<JsonObject> known = clients.values().stream()
            .filter(client -> wanted.equalsIgnoreCase(text(client, "email"))).toList();
        if (!known.isEmpty()) {
            response.addProperty("source", "local");
            response.add("clients", array(known));
            return json(200, response);
        }
        JsonArray candidates = new JsonArray();
        try {
            for (JsonElement customer : JsonParser.parseString(Files.readString(dataDir.resolve("shop-customers.json"))).getAsJsonArray()) {
                if (wanted.equalsIgnoreCase(text(customer.getAsJsonObject(), "email"))) candidates.add(customer);
            }
        } catch (IOException | RuntimeException e) {
            response.addProperty("source", "unavailable");
            response.addProperty("reason", "fichier boutique illisible");
            return json(200, response);
        }
        response.addProperty("source", "shopify");
        response.add("candidates", candidates);
        return json(200, response);
    }

    private Reply submit(String body) {
        JsonObject request = object(body);
        if (request == null || text(request, "id") == null || !request.has("captures")
            || request.getAsJsonArray("captures").isEmpty()) {
            return error(400, "dépôt invalide");
        }
        String id = text(request, "id");
        if (analyses.containsKey(id)) return analysis(id);
        JsonObject analysis = new JsonObject();
        for (String key : List.of("id", "clientId", "sessionId", "moduleId", "acquisitionProfile", "capturedAt")) {
            if (text(request, key) != null) analysis.addProperty(key, text(request, key));
        }
        analysis.addProperty("status", "pending");
        analyses.put(id, analysis);
        Reply reply = analysis(id);
        analyser.execute(() -> process(id, request));
        return reply;
    }

    private Reply analysis(String id) {
        JsonObject analysis = analyses.get(id);
        if (analysis == null) return error(404, "analyse inconnue");
        JsonObject response = new JsonObject();
        response.add("analysis", analysis);
        return json(200, response);
    }

    private Reply listAnalyses(String clientId) {
        JsonArray list = new JsonArray();
        analyses.values().stream()
            .filter(analysis -> clientId.equals(text(analysis, "clientId")))
            .sorted(Comparator.comparing((JsonObject analysis) -> String.valueOf(text(analysis, "capturedAt"))).reversed())
            .forEach(list::add);
        JsonObject response = new JsonObject();
        response.add("analyses", list);
        return json(200, response);
    }

    private Reply pathologies() {
        JsonArray list = new JsonArray();
        for (JsonElement element : catalogue.getAsJsonArray("pathologies")) {
            JsonObject pathology = element.getAsJsonObject().deepCopy();
            pathology.remove("protocol");
            list.add(pathology);
        }
        JsonObject response = new JsonObject();
        response.add("pathologies", list);
        return json(200, response);
    }

    private Reply protocol(String code) {
        JsonObject pathology = pathology(code);
        if (pathology == null) return error(404, "pathologie inconnue");
        JsonObject response = new JsonObject();
        JsonObject protocol = protocolFor(pathology, null);
        if (protocol != null) response.add("protocol", protocol);
        return json(200, response);
    }

    private Reply orientation(String id, String body) {
        JsonObject analysis = analyses.get(id);
        if (analysis == null) return error(404, "analyse inconnue");
        JsonObject request = object(body);
        String code = request == null ? null : text(request, "code");
        if (code == null) return error(400, "code manquant");
        JsonObject pathology = code.isBlank() ? null : pathology(code);
        if (!code.isBlank() && pathology == null) return error(404, "pathologie inconnue");
        JsonObject response = new JsonObject();
        analysis.remove("protocol");
        if (pathology == null) {
            analysis.remove("confirmedPathology");
        } else {
            analysis.addProperty("confirmedPathology", code);
            JsonObject protocol = protocolFor(pathology, id);
            if (protocol != null) analysis.add("protocol", protocol);
            else response.addProperty("reason", "aucun protocole pour cette pathologie");
        }
        response.add("analysis", analysis);
        response.addProperty("snapshot", analysis.has("protocol"));
        return json(200, response);
    }

    private JsonObject pathology(String code) {
        for (JsonElement element : catalogue.getAsJsonArray("pathologies")) {
            if (code.equals(text(element.getAsJsonObject(), "code"))) return element.getAsJsonObject();
        }
        return null;
    }

    /** The catalogue's protocol for [pathology]; with an analysis, its radar scores that analysis. */
    private JsonObject protocolFor(JsonObject pathology, String analysisId) {
        if (!pathology.has("protocol")) return null;
        JsonObject protocol = pathology.getAsJsonObject("protocol").deepCopy();
        protocol.addProperty("code", text(pathology, "code"));
        int[] scores = analysisId == null ? null : intensities.get(analysisId);
        if (scores != null) {
            JsonArray radar = new JsonArray();
            JsonArray blocks = analyses.get(analysisId).getAsJsonObject("results")
                .getAsJsonArray("modules").get(0).getAsJsonObject().getAsJsonArray("blocks");
            for (int axis = 0; axis < AXES.length; axis++) {
                if (scores[axis] < 0) continue;
                JsonObject indicator = new JsonObject();
                indicator.addProperty("key", AXES[axis]);
                indicator.addProperty("label", AXIS_LABELS[axis]);
                indicator.addProperty("score", scores[axis]);
                indicator.addProperty("description", text(blocks.get(axis).getAsJsonObject(), "description"));
                radar.add(indicator);
            }
            protocol.add("radarIndicators", radar);
        }
        return protocol;
    }

    /** What one decoded capture shows. */
    private static final class Shot {
        int index;
        String zone;
        String light;
        Double fieldMm;
        double micronsPerPixel;
        double mean;
        double contrast;
        double sharpness;
        double darkRatio;
        double flakeRatio;
        double shineRatio;
        double redness;
        double[] widthsUm = new double[0];
        double[] flakeBox;
        JsonObject shaft;
    }

    private void process(String id, JsonObject request) {
        synchronized (this) {
            analyses.get(id).addProperty("status", "running");
        }
        List<Shot> shots = new ArrayList<>();
        JsonArray captures = request.getAsJsonArray("captures");
        JsonObject outcome = new JsonObject();
        int[] scores = null;
        try {
            for (int i = 0; i < captures.size(); i++) {
                Shot shot = measure(i, captures.get(i).getAsJsonObject());
                if (shot != null) shots.add(shot);
            }
            if (shots.isEmpty()) throw new IllegalArgumentException("aucune image lisible");
            scores = intensities(shots, "moins_24h".equals(text(request, "lastShampoo")));
            fillResults(outcome, shots, scores, captures.size(), text(request, "moduleId"));
            outcome.addProperty("status", "done");
        } catch (RuntimeException e) {
            scores = null;
            outcome = new JsonObject();
            outcome.addProperty("status", "failed");
            outcome.addProperty("error", e.getMessage());
        }
        outcome.addProperty("completedAt", Instant.now().truncatedTo(ChronoUnit.MILLIS).toString());
        synchronized (this) {
            JsonObject analysis = analyses.get(id);
            for (Map.Entry<String, JsonElement> field : outcome.entrySet()) analysis.add(field.getKey(), field.getValue());
            if (scores != null) intensities.put(id, scores);
        }
    }

    private static Shot measure(int index, JsonObject capture) {
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(text(capture, "imageBase64"))));
        } catch (IOException | RuntimeException e) {
            return null;
        }
        if (image == null) return null;
        Shot shot = new Shot();
        shot.index = index;
        shot.zone = text(capture, "zone") == null ? "other" : text(capture, "zone");
        shot.light = text(capture, "lightMode");
        String magnification = text(capture, "magnification");
        shot.fieldMm = "close".equals(magnification) ? Double.valueOf(2.0) : "wide".equals(magnification) ? Double.valueOf(7.0) : null;
        int step = Math.max(1, Math.max(image.getWidth(), image.getHeight()) / 800);
        int w = image.getWidth() / step;
        int h = image.getHeight() / step;
        int n = w * h;
        if (shot.fieldMm != null) shot.micronsPerPixel = shot.fieldMm * 1000 / image.getWidth() * step;
        double[] lum = new double[n];
        int[] histogram = new int[256];
        double sum = 0;
        double sumSquares = 0;
        double redness = 0;
        int flakes = 0;
        int shine = 0;
        int minX = w, minY = h, maxX = -1, maxY = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = image.getRGB(x * step, y * step);
                int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                double l = 0.299 * r + 0.587 * g + 0.114 * b;
                lum[y * w + x] = l;
                histogram[(int) l]++;
                sum += l;
                sumSquares += l * l;
                redness += (r - g) / (double) (r + g + b + 1);
                if (l > 245) {
                    shine++;
                } else if (l > 200 && Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) < 40) {
                    flakes++;
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        shot.mean = sum / n;
        shot.contrast = Math.sqrt(Math.max(0, sumSquares / n - shot.mean * shot.mean));
        shot.redness = redness / n;
        shot.flakeRatio = flakes / (double) n;
        shot.shineRatio = shine / (double) n;
        if (maxX >= 0) shot.flakeBox = new double[] {minX / (double) w, minY / (double) h, (maxX - minX + 1) / (double) w, (maxY - minY + 1) / (double) h};
        int[] edges = new int[1021];
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int i = y * w + x;
                edges[(int) Math.abs(4 * lum[i] - lum[i - 1] - lum[i + 1] - lum[i - w] - lum[i + w])]++;
            }
        }
        double strongest = 0;
        int counted = 0;
        for (int e = edges.length - 1; e >= 0 && counted < n / 20; e--) {
            int taken = Math.min(edges[e], n / 20 - counted);
            strongest += (double) e * taken;
            counted += taken;
        }
        double edgeRatio = strongest / Math.max(1, counted) / (2 * shot.contrast + 1);
        shot.sharpness = edgeRatio / (edgeRatio + 0.4);
        boolean[] dark = new boolean[n];
        if (shot.contrast >= 8) {
            int threshold = otsu(histogram, n);
            int darkCount = 0;
            for (int i = 0; i < n; i++) {
                dark[i] = lum[i] < threshold;
                if (dark[i]) darkCount++;
            }
            shot.darkRatio = darkCount / (double) n;
        }
        if (shot.fieldMm != null) {
            List<Double> widths = new ArrayList<>();
            collectWidths(dark, w, h, true, widths);
            collectWidths(dark, w, h, false, widths);
            shot.widthsUm = widths.stream().mapToDouble(px -> px * shot.micronsPerPixel)
                .filter(um -> um >= 15 && um <= 150).sorted().toArray();
        }
        shot.shaft = shaft(shot);
        return shot;
    }

    /** Widths in pixels of the dark runs crossed along rows (or columns): the shorter of the two crossings. */
    private static void collectWidths(boolean[] dark, int w, int h, boolean rows, List<Double> widths) {
        int lines = rows ? h : w;
        int length = rows ? w : h;
        for (int line = 0; line < lines; line += 2) {
            int start = -1;
            for (int p = 0; p <= length; p++) {
                boolean isDark = p < length && dark[rows ? line * w + p : p * w + line];
                if (isDark && start < 0) start = p;
                if (!isDark && start >= 0) {
                    int run = p - start;
                    if (run >= 2 && run <= length / 4) {
                        int centre = (start + p) / 2;
                        int across = rows ? runThrough(dark, w, h, centre, line, false) : runThrough(dark, w, h, line, centre, true);
                        widths.add((double) Math.min(run, across));
                    }
                    start = -1;
                }
            }
        }
    }

    private static int runThrough(boolean[] dark, int w, int h, int x, int y, boolean horizontal) {
        int dx = horizontal ? 1 : 0, dy = horizontal ? 0 : 1;
        int count = 1;
        for (int s = 1; x + s * dx < w && y + s * dy < h && dark[(y + s * dy) * w + x + s * dx]; s++) count++;
        for (int s = 1; x - s * dx >= 0 && y - s * dy >= 0 && dark[(y - s * dy) * w + x - s * dx]; s++) count++;
        return count;
    }

    private static int otsu(int[] histogram, int total) {
        double sumAll = 0;
        for (int i = 0; i < 256; i++) sumAll += i * (double) histogram[i];
        double sumBelow = 0, best = -1;
        int weightBelow = 0, threshold = 0;
        for (int t = 0; t < 256; t++) {
            weightBelow += histogram[t];
            if (weightBelow == 0 || weightBelow == total) continue;
            sumBelow += t * (double) histogram[t];
            double meanBelow = sumBelow / weightBelow;
            double meanAbove = (sumAll - sumBelow) / (total - weightBelow);
            double between = (double) weightBelow * (total - weightBelow) * Math.pow(meanBelow - meanAbove, 2);
            if (between > best) {
                best = between;
                threshold = t + 1;
            }
        }
        return threshold;
    }

    private static JsonObject shaft(Shot shot) {
        JsonObject shaft = new JsonObject();
        double[] um = shot.widthsUm;
        boolean measurable = shot.fieldMm != null && shot.sharpness >= MIN_SHARPNESS && um.length >= MIN_SAMPLES;
        shaft.addProperty("measurable", measurable);
        if (!measurable) {
            shaft.addProperty("reason", shot.fieldMm == null ? "grossissement inconnu"
                : shot.sharpness < MIN_SHARPNESS ? "image trop floue" : "trop peu de tiges mesurables");
            return shaft;
        }
        double median = quantile(um, 0.5), p25 = quantile(um, 0.25), p75 = quantile(um, 0.75);
        shaft.addProperty("medianUm", round(median, 1));
        shaft.addProperty("meanUm", round(Arrays.stream(um).average().orElse(0), 1));
        shaft.addProperty("p25Um", round(p25, 1));
        shaft.addProperty("p75Um", round(p75, 1));
        shaft.addProperty("iqrUm", round(p75 - p25, 1));
        shaft.addProperty("dispersion", round((p75 - p25) / median, 3));
        shaft.addProperty("samples", um.length);
        return shaft;
    }

    private static JsonObject coverage(Shot shot) {
        JsonObject coverage = new JsonObject();
        coverage.addProperty("areaPct", round(shot.darkRatio * 100, 1));
        if (shot.shaft.get("measurable").getAsBoolean()) {
            double widthUm = shot.shaft.get("medianUm").getAsDouble();
            coverage.addProperty("lengthMmPerCm2", round(shot.darkRatio / widthUm * 1e5, 1));
        }
        return coverage;
    }

    /** Per clinical axis, 0 (nothing seen) to 100 (strongly marked); -1 when it can't be judged. */
    private static int[] intensities(List<Shot> shots, boolean recentShampoo) {
        Shot used = usedShot(shots);
        List<Shot> white = shots.stream().filter(s -> s.light == null || s.light.equals("white")).toList();
        return new int[] {
            used == null ? -1 : scale(80 - used.shaft.get("medianUm").getAsDouble(), 60),
            scale(shots.stream().mapToDouble(s -> s.flakeRatio).average().orElse(0), 0.09),
            white.isEmpty() ? -1 : scale(white.stream().mapToDouble(s -> s.redness).average().orElse(0) - 0.08, 0.12),
            recentShampoo ? -1 : scale(shots.stream().mapToDouble(s -> s.shineRatio).average().orElse(0), 0.06),
        };
    }

    private static Shot usedShot(List<Shot> shots) {
        return shots.stream().filter(s -> s.shaft.get("measurable").getAsBoolean())
            .max(Comparator.comparing((Shot s) -> s.fieldMm == 2.0).thenComparingDouble(s -> s.sharpness))
            .orElse(null);
    }

    private static void fillResults(JsonObject analysis, List<Shot> shots, int[] scores, int sent, String moduleId) {
        Shot used = usedShot(shots);
        List<String> descriptions = List.of(
            used == null ? "Aucun cliché où mesurer le diamètre des tiges."
                : String.format("Diamètre médian %.0f µm sur %d tiges, dispersion %.2f.", used.shaft.get("medianUm").getAsDouble(),
                    used.shaft.get("samples").getAsInt(), used.shaft.get("dispersion").getAsDouble()),
            String.format("Squames visibles sur %.1f %% de l'image.", 100 * shots.stream().mapToDouble(s -> s.flakeRatio).average().orElse(0)),
            scores[2] < 0 ? "Pas de cliché en lumière blanche." : String.format("Indice de rougeur %.3f.",
                shots.stream().filter(s -> s.light == null || s.light.equals("white")).mapToDouble(s -> s.redness).average().orElse(0)),
            scores[3] < 0 ? "Shampooing de moins de 24 h : non évaluable." : String.format("Reflets gras sur %.1f %% de l'image.",
                100 * shots.stream().mapToDouble(s -> s.shineRatio).average().orElse(0)));
        JsonArray blocks = new JsonArray();
        JsonArray recommendations = new JsonArray();
        int worst = -1, evaluated = 0;
        for (int axis = 0; axis < AXES.length; axis++) {
            int level = level(scores[axis]);
            JsonObject block = new JsonObject();
            block.addProperty("axis", AXES[axis]);
            block.addProperty("level", LEVELS[level]);
            block.addProperty("description", descriptions.get(axis));
            blocks.add(block);
            if (level == 3) continue;
            evaluated++;
            worst = Math.max(worst, level);
            if (level > 0) recommendations.add(ADVICE[axis]);
        }
        JsonObject module = new JsonObject();
        module.addProperty("id", moduleId == null ? "" : moduleId);
        module.add("blocks", blocks);
        module.addProperty("levelLabel", LEVEL_LABELS[worst < 0 ? 3 : worst]);
        module.addProperty("description", String.format("%d axe(s) évalué(s) sur %d cliché(s) lisible(s).", evaluated, shots.size()));
        module.add("recommendations", recommendations);

        Set<String> issues = new LinkedHashSet<>();
        if (shots.size() < sent) issues.add("capture illisible");
        double quality = 0;
        for (Shot s : shots) {
            quality += 100 * (0.6 * s.sharpness + 0.25 * (1 - Math.abs(s.mean - 128) / 128) + 0.15 * Math.min(1, s.contrast / 50));
            if (s.sharpness < MIN_SHARPNESS) issues.add("image floue");
            if (s.mean < 50) issues.add("sous-exposée");
            if (s.mean > 210) issues.add("surexposée");
            if (s.contrast < 15) issues.add("contraste faible");
        }
        int score = (int) Math.round(quality / shots.size());
        JsonObject imageQuality = new JsonObject();
        imageQuality.addProperty("score", score);
        imageQuality.addProperty("usable", score >= 40);
        imageQuality.add("issues", GSON.toJsonTree(issues));

        JsonObject results = new JsonObject();
        results.add("modules", array(List.of(module)));
        results.add("imageQuality", imageQuality);
        results.add("measurements", measurements(shots, used));
        results.addProperty("criteriaStrength", round(evaluated / (double) AXES.length, 2));
        analysis.addProperty("overallQuality", score >= 70 ? "bonne" : score >= 45 ? "moyenne" : "insuffisante");
        analysis.addProperty("confidence", round(score / 100.0, 2));
        analysis.add("results", results);
        analysis.add("findings", findings(shots));
    }

    private static JsonObject measurements(List<Shot> shots, Shot used) {
        JsonObject m = new JsonObject();
        m.addProperty("measured", used != null);
        if (used == null) {
            Shot sharpest = shots.stream().max(Comparator.comparingDouble(s -> s.sharpness)).orElseThrow();
            m.addProperty("reason", sharpest.shaft.get("reason").getAsString());
        } else {
            m.addProperty("method", METHOD_AUTOMATIC);
            m.addProperty("fieldMm", used.fieldMm);
            m.addProperty("micronsPerPixel", round(used.micronsPerPixel, 3));
            m.addProperty("captureUsed", used.index);
            m.addProperty("zone", used.zone);
            m.addProperty("sharpness", round(used.sharpness, 3));
            m.add("shaft", used.shaft);
            m.add("coverage", coverage(used));
        }
        m.addProperty("capturesMeasured", (int) shots.stream().filter(s -> s.shaft.get("measurable").getAsBoolean()).count());
        JsonArray zones = new JsonArray();
        Map<String, Shot> bestByZone = new LinkedHashMap<>();
        for (Shot s : shots) {
            JsonObject zone = new JsonObject();
            zone.addProperty("zone", s.zone);
            zone.addProperty("captureIndex", s.index);
            zone.addProperty("sharpness", round(s.sharpness, 3));
            zone.add("shaft", s.shaft);
            zone.add("coverage", coverage(s));
            zones.add(zone);
            bestByZone.merge(s.zone, s, (a, b) -> rank(b) > rank(a) ? b : a);
        }
        m.add("zones", zones);
        JsonArray quality = new JsonArray();
        bestByZone.values().forEach(s -> {
            boolean measurable = s.shaft.get("measurable").getAsBoolean();
            JsonObject zone = new JsonObject();
            zone.addProperty("zone", s.zone);
            zone.addProperty("status", !measurable ? "inexploitable" : s.sharpness >= COMPARABLE_SHARPNESS ? "comparable" : "mesurable");
            zone.addProperty("sharpness", round(s.sharpness, 3));
            quality.add(zone);
        });
        m.add("zoneQuality", quality);
        JsonObject regional = new JsonObject();
        regional.addProperty("reference", "occipital");
        Shot reference = bestByZone.get("occipital");
        if (reference == null || !reference.shaft.get("measurable").getAsBoolean()) {
            regional.addProperty("unavailable", "pas de gros plan mesurable de l'occipital");
        } else {
            double referenceUm = reference.shaft.get("medianUm").getAsDouble();
            regional.addProperty("referenceUm", referenceUm);
            JsonArray compared = new JsonArray();
            bestByZone.values().stream()
                .filter(s -> s != reference && s.shaft.get("measurable").getAsBoolean())
                .forEach(s -> {
                    JsonObject ratio = new JsonObject();
                    ratio.addProperty("zone", s.zone);
                    ratio.addProperty("medianUm", s.shaft.get("medianUm").getAsDouble());
                    ratio.addProperty("ratio", round(s.shaft.get("medianUm").getAsDouble() / referenceUm, 3));
                    compared.add(ratio);
                });
            regional.add("compared", compared);
        }
        m.add("regional", regional);
        return m;
    }

    private static double rank(Shot shot) {
        return (shot.shaft.get("measurable").getAsBoolean() ? 1 : 0) + shot.sharpness;
    }

    private static JsonArray findings(List<Shot> shots) {
        JsonArray findings = new JsonArray();
        for (Shot s : shots) {
            int level = level(scale(s.flakeRatio, 0.09));
            if (level == 0 || s.flakeBox == null) continue;
            JsonObject box = new JsonObject();
            box.addProperty("x", round(s.flakeBox[0], 3));
            box.addProperty("y", round(s.flakeBox[1], 3));
            box.addProperty("width", round(s.flakeBox[2], 3));
            box.addProperty("height", round(s.flakeBox[3], 3));
            JsonObject finding = new JsonObject();
            finding.addProperty("captureIndex", s.index);
            finding.addProperty("label", String.format("Squames sur %.1f %% du cliché", 100 * s.flakeRatio));
            finding.addProperty("severity", level == 2 ? "issue" : "watch");
            finding.add("box", box);
            findings.add(finding);
        }
        return findings;
    }

    private static int scale(double value, double full) {
        return (int) Math.round(Math.max(0, Math.min(100, value / full * 100)));
    }

    private static int level(int intensity) {
        return intensity < 0 ? 3 : intensity < 33 ? 0 : intensity < 66 ? 1 : 2;
    }

    private static double quantile(double[] sorted, double q) {
        double position = q * (sorted.length - 1);
        int low = (int) Math.floor(position);
        int high = Math.min(sorted.length - 1, low + 1);
        return sorted[low] + (sorted[high] - sorted[low]) * (position - low);
    }

    private static double round(double value, int decimals) {
        double factor = Math.pow(10, decimals);
        return Math.round(value * factor) / factor;
    }

    private Reply reportPage(String id) {
        JsonObject a = analyses.get(id);
        if (a == null) return error(404, "analyse inconnue");
        JsonObject client = clients.get(String.valueOf(text(a, "clientId")));
        StringBuilder html = new StringBuilder("<!doctype html><html lang=\"fr\"><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>Rapport</title><style>"
            + "body{font-family:sans-serif;margin:16px;color:#222}table{border-collapse:collapse;width:100%}"
            + "td,th{border-bottom:1px solid #ddd;padding:4px;text-align:left}h2{margin-top:24px}</style></head><body>");
        html.append("<h1>Rapport d'analyse</h1><p>").append(esc(client == null ? "Client inconnu" : text(client, "name")))
            .append(" · séance du ").append(esc(date(text(a, "capturedAt"))))
            .append(" · module ").append(esc(text(a, "moduleId"))).append("</p>");
        String status = text(a, "status");
        if ("failed".equals(status)) {
            html.append("<p>Analyse refusée : ").append(esc(text(a, "error"))).append("</p>");
        } else if (!"done".equals(status)) {
            html.append("<p>Analyse en cours.</p>");
        } else {
            JsonObject results = a.getAsJsonObject("results");
            JsonObject quality = results.getAsJsonObject("imageQuality");
            html.append("<p>Qualité globale : ").append(esc(text(a, "overallQuality")))
                .append(" (score ").append(quality.get("score").getAsInt()).append("/100)</p>");
            JsonObject module = results.getAsJsonArray("modules").get(0).getAsJsonObject();
            html.append("<h2>Axes cliniques</h2><table><tr><th>Axe</th><th>Niveau</th><th>Constat</th></tr>");
            for (JsonElement element : module.getAsJsonArray("blocks")) {
                JsonObject block = element.getAsJsonObject();
                html.append("<tr><td>").append(AXIS_LABELS[Arrays.asList(AXES).indexOf(text(block, "axis"))])
                    .append("</td><td>").append(LEVEL_LABELS[Arrays.asList(LEVELS).indexOf(text(block, "level"))])
                    .append("</td><td>").append(esc(text(block, "description"))).append("</td></tr>");
            }
            html.append("</table><h2>Mesures par zone</h2><table><tr><th>Zone</th><th>Netteté</th><th>Diamètre médian</th><th>Couverture</th></tr>");
            for (JsonElement element : results.getAsJsonObject("measurements").getAsJsonArray("zones")) {
                JsonObject zone = element.getAsJsonObject();
                JsonObject shaft = zone.getAsJsonObject("shaft");
                html.append("<tr><td>").append(esc(text(zone, "zone"))).append("</td><td>").append(text(zone, "sharpness"))
                    .append("</td><td>").append(shaft.has("medianUm") ? text(shaft, "medianUm") + " µm" : esc(text(shaft, "reason")))
                    .append("</td><td>").append(text(zone.getAsJsonObject("coverage"), "areaPct")).append(" %</td></tr>");
            }
            html.append("</table>");
            JsonArray recommendations = module.getAsJsonArray("recommendations");
            if (!recommendations.isEmpty()) {
                html.append("<h2>Recommandations</h2><ul>");
                recommendations.forEach(r -> html.append("<li>").append(esc(r.getAsString())).append("</li>"));
                html.append("</ul>");
            }
        }
        if (a.has("confirmedPathology")) {
            JsonObject pathology = pathology(text(a, "confirmedPathology"));
            html.append("<h2>Orientation</h2><p>").append(esc(pathology == null ? text(a, "confirmedPathology") : text(pathology, "title"))).append("</p>");
            if (a.has("protocol") && a.getAsJsonObject("protocol").has("protocolSteps")) {
                html.append("<ol>");
                for (JsonElement element : a.getAsJsonObject("protocol").getAsJsonArray("protocolSteps")) {
                    JsonObject step = element.getAsJsonObject();
                    html.append("<li>").append(esc(text(step, "phase"))).append(" : ").append(esc(text(step, "posologie"))).append("</li>");
                }
                html.append("</ol>");
            }
        }
        return new Reply(200, "text/html; charset=utf-8", html.append("</body></html>").toString());
    }

    private static String date(String iso) {
        Instant instant = instant(iso);
        return instant == null ? "?" : DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(ZoneOffset.UTC).format(instant) + " UTC";
    }

    private static String esc(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body));
    }

    private static Reply error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return json(status, body);
    }

    private static JsonObject object(String body) {
        try {
            JsonElement element = JsonParser.parseString(body);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JsonArray array(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        return array;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static Instant instant(String value) {
        try {
            return value == null ? null : Instant.parse(value).truncatedTo(ChronoUnit.MILLIS);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Instant stamp(JsonObject client) {
        return instant(text(client, "updatedAt"));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
