/*
 * Stand-in for the content/business server (BOSS, port 7001) and the certificate authority (port 8111)
 * that the app talks to; serves only the paths the app calls, computing each answer from its data folder
 * and the request.
 *
 * Run: java -cp <classes> standin.StandInServer <dataDir> <stateDir>
 * The data folder is only read; everything the server makes (device certificates, content keys,
 * protected content, rights objects, reported download states) goes to the state folder.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StandInServer {
    static final String CONTENT_BASE = "http://content-portal.example:7001/web/";
    static final String UPDATE_BASE = "http://update.example:7001/web/packages/";
    static final Pattern RANGE = Pattern.compile("bytes=(\\d{0,18})-(\\d{0,18})");
    /** Children of a DownloadItem, in the order the app's parser expects them. */
    static final List<String> ITEM_FIELDS = List.of("ProductGuid", "CategoryId", "CategoryName", "ContentName",
            "Author", "PressName", "OriginFileType", "RoMd5", "CoMd5", "OnShelvesDate", "CoUrl", "RoUrl",
            "ThumbUrl", "DownloadItemID", "ContentSource", "ProductPath", "PublishDate", "PressId", "Version",
            "LanguageCode", "LanguageName", "DeliveryCreateDate");

    /** One answer: status, content type, body and extra headers. */
    record Reply(int status, String type, byte[] body, Map<String, String> headers) {
        static Reply xml(Xml x) {
            return new Reply(200, "text/xml; charset=UTF-8", x.toString().getBytes(UTF_8), Map.of());
        }
    }

    /** Route of one port: null means 404. */
    interface Route {
        Reply answer(HttpExchange ex) throws Exception;
    }

    private final Path data, state;
    private final Object lock = new Object();      // guards everything written to the state folder
    private final SecureRandom random = new SecureRandom();

    StandInServer(Path data, Path state) {
        this.data = data.toAbsolutePath().normalize();
        this.state = state.toAbsolutePath().normalize();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java standin.StandInServer <dataDir> <stateDir>");
            System.exit(2);
        }
        new StandInServer(Path.of(args[0]), Path.of(args[1])).start();
    }

    void start() throws IOException {
        for (String d : List.of("devices", "items", "ro", "status")) Files.createDirectories(state.resolve(d));
        var pool = Executors.newCachedThreadPool();
        HttpServer boss = HttpServer.create(new InetSocketAddress("127.0.0.1", 7001), 0);
        HttpServer ca = HttpServer.create(new InetSocketAddress("127.0.0.1", 8111), 0);
        boss.createContext("/", ex -> serve(ex, this::boss));
        ca.createContext("/", ex -> serve(ex, this::ca));
        boss.setExecutor(pool);
        ca.setExecutor(pool);
        boss.start();
        ca.start();
        System.out.println("StandInServer ready");
        System.out.flush();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void serve(HttpExchange ex, Route route) {
        Reply r;
        try {
            r = "GET".equals(ex.getRequestMethod()) ? route.answer(ex) : null;
        } catch (Exception e) {
            e.printStackTrace();
            r = new Reply(500, "text/plain; charset=UTF-8", "internal error\n".getBytes(UTF_8), Map.of());
        }
        if (r == null) r = new Reply(404, "text/plain; charset=UTF-8", "not found\n".getBytes(UTF_8), Map.of());
        try (ex) {
            ex.getResponseHeaders().set("Content-Type", r.type());
            r.headers().forEach(ex.getResponseHeaders()::set);
            ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
            if (r.body().length > 0) ex.getResponseBody().write(r.body());
        } catch (IOException e) {
            // the client went away; nothing to do
        }
        String q = ex.getRequestURI().getRawQuery();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath()
                + (q == null ? "" : "?" + q) + " " + r.status());
        System.out.flush();
    }

    /** Query parameters, percent-decoded except the one named raw (first occurrence wins). */
    static Map<String, String> query(HttpExchange ex, String raw) {
        Map<String, String> m = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return m;
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            if (!name.equals(raw)) {
                try {
                    value = URLDecoder.decode(value, UTF_8);
                } catch (IllegalArgumentException e) {
                    // keep the value as sent
                }
            }
            m.putIfAbsent(name, value);
        }
        return m;
    }

    /** A file answer that honours "Range: bytes=a-b", "bytes=a-" and "bytes=-n". */
    static Reply file(Path f, String type, String range) throws IOException {
        byte[] all = Files.readAllBytes(f);
        int len = all.length;
        Map<String, String> h = new HashMap<>(Map.of("Accept-Ranges", "bytes"));
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches() || m.group(1).isEmpty() && m.group(2).isEmpty()) {
            return new Reply(200, type, all, h);
        }
        long a, e;
        if (m.group(1).isEmpty()) {
            a = Math.max(0, len - Long.parseLong(m.group(2)));
            e = len - 1;
        } else {
            a = Long.parseLong(m.group(1));
            e = m.group(2).isEmpty() ? len - 1 : Math.min(Long.parseLong(m.group(2)), len - 1);
        }
        if (a >= len) {
            h.put("Content-Range", "bytes */" + len);
            return new Reply(416, type, new byte[0], h);
        }
        if (e < a) return new Reply(200, type, all, h);
        h.put("Content-Range", "bytes " + a + "-" + e + "/" + len);
        byte[] part = new byte[(int) (e - a + 1)];
        System.arraycopy(all, (int) a, part, 0, part.length);
        return new Reply(206, type, part, h);
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".html") || n.endsWith(".htm") || n.endsWith(".jsp")) return "text/html; charset=UTF-8";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    // ---------------------------------------------------------------- port 7001: the BOSS

    private Reply boss(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex, null);
        String range = ex.getRequestHeaders().getFirst("Range");
        switch (path) {
            case "/web/boss/terminalGetUrl.do": return Reply.xml(feed(q));
            case "/web/boss/downloadList.do": return Reply.xml(downloadList(q));
            case "/web/boss/downloadTaskSts.do": return Reply.xml(report(q));
            case "/web/boss/versionInfos.do": return Reply.xml(versionInfos());
            case "/web/boss/downloadListSchedule.do": return Reply.xml(schedule());
            default: break;
        }
        if (path.startsWith("/web/boss/")) return null;
        if (path.startsWith("/web/co/")) {
            String guid = path.substring("/web/co/".length()).replaceFirst("\\.dcf$", "");
            Properties item = path.endsWith(".dcf") ? catalogue().get(guid) : null;
            if (item == null) return null;
            itemKey(guid, item);
            return file(itemFile(guid, ".dcf"), "application/octet-stream", range);
        }
        if (path.startsWith("/web/ro/")) {
            String rest = path.substring("/web/ro/".length());
            int slash = rest.lastIndexOf('/');
            if (slash < 0 || !rest.endsWith(".ro")) return null;
            String t = rest.substring(0, slash), guid = rest.substring(slash + 1, rest.length() - 3);
            Properties item = catalogue().get(guid);
            Path ro = item != null && validTerminal(t) ? ro(t, guid, item) : null;
            return ro == null ? null : file(ro, "application/octet-stream", range);
        }
        if (path.startsWith("/web/")) {
            Path f = inside(data.resolve("web"), path.substring("/web/".length()));
            return f == null ? null : file(f, contentType(f.getFileName().toString()), range);
        }
        return null;
    }

    private Xml feed(Map<String, String> q) throws IOException {
        Xml x = new Xml().open("XHRDBOSS").open("NewsInfo");
        for (String[] f : tsv("feed/news.tsv", 3, limit(q.get("PageNewsSize")))) {
            x.open("OnLineNews").el("NewsTitle", f[0]).el("NewsUrl", f[1]).el("NewsDate", f[2]).close("OnLineNews");
        }
        x.close("NewsInfo").open("HotsInfo");
        for (String[] f : tsv("feed/hots.tsv", 4, limit(q.get("PageHotsSize")))) {
            x.open("OnLineHots").el("HotPicUrl", f[2]).el("HotsPrice", f[1]).el("HotsTitle", f[0])
                    .el("HotTitleUrl", f[3]).close("OnLineHots");
        }
        return x.close("HotsInfo").close("XHRDBOSS");
    }

    private Xml downloadList(Map<String, String> q) throws Exception {
        String t = q.get("TerminalID");
        if (!validTerminal(t)) t = null;
        Properties reported = t == null ? new Properties() : status(t);
        Xml x = new Xml().open("XHRDBOSS").open("DownloadList");
        for (Map.Entry<String, Properties> e : catalogue().entrySet()) {
            String guid = e.getKey();
            Properties p = e.getValue();
            if ("2".equals(reported.getProperty(p.getProperty("DownloadItemID", "").trim()))) continue;
            itemKey(guid, p);
            Map<String, String> computed = new HashMap<>();
            computed.put("ProductGuid", guid);
            computed.put("CoMd5", md5(itemFile(guid, ".dcf")));
            computed.put("CoUrl", CONTENT_BASE + "co/" + guid + ".dcf");
            Path ro = t == null ? null : ro(t, guid, p);
            computed.put("RoMd5", ro == null ? null : md5(ro));
            computed.put("RoUrl", t == null ? null : CONTENT_BASE + "ro/" + t + "/" + guid + ".ro");
            String thumb = p.getProperty("Thumb", "").trim();
            computed.put("ThumbUrl", thumb.isEmpty() ? null : CONTENT_BASE + "thumb/" + thumb);
            x.open("DownloadItem");
            for (String name : ITEM_FIELDS) {
                String v = computed.containsKey(name) ? computed.get(name) : p.getProperty(name);
                x.opt(name, v == null ? null : v.trim());
            }
            x.close("DownloadItem");
        }
        return x.close("DownloadList").close("XHRDBOSS");
    }

    private Xml report(Map<String, String> q) throws IOException {
        String t = q.get("TerminalID"), item = q.get("DownloadItemID"), sts = q.get("DownloadStatus");
        int code = 400;
        if (validTerminal(t) && item != null && !item.isBlank() && sts != null && !sts.isBlank()) {
            synchronized (lock) {
                Properties p = status(t);
                p.setProperty(item.trim(), sts.trim());
                Path f = state.resolve("status").resolve(t + ".properties");
                Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
                try (Writer w = Files.newBufferedWriter(tmp, UTF_8)) {
                    p.store(w, "DownloadItemID = last DownloadStatus reported by " + t);
                }
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
            code = 200;
        }
        return new Xml().open("XHRDBOSS").el("retCode", String.valueOf(code)).close("XHRDBOSS");
    }

    private Xml versionInfos() throws IOException {
        Xml x = new Xml().open("XHRDBOSS").open("VersionInfos");
        for (Path f : listSorted(data.resolve("versions"), ".properties")) {
            Properties p = load(f);
            String name = f.getFileName().toString(), fileName = p.getProperty("FileName", "").trim();
            Path pkg = fileName.isEmpty() ? null : inside(data.resolve("web/packages"), fileName);
            x.open("VersionInfo").el("ComponentID", p.getProperty("ComponentID"))
                    .el("ComponentName", name.substring(0, name.length() - ".properties".length()))
                    .el("LatestVersion", p.getProperty("LatestVersion")).el("Desc", p.getProperty("Desc"))
                    .el("RelaseDate", p.getProperty("RelaseDate"))
                    .open("PackageFile").el("FileName", fileName).el("FTPFileURL", UPDATE_BASE + fileName)
                    .el("MD5", pkg == null ? "" : md5(pkg)).close("PackageFile").close("VersionInfo");
        }
        return x.close("VersionInfos").close("XHRDBOSS");
    }

    private Xml schedule() throws IOException {
        Path f = data.resolve("schedule.properties");
        Properties p = Files.isRegularFile(f) ? load(f) : new Properties();
        Xml x = new Xml().open("XHRDBOSS").open("DownloadListSchedule").el("RelaseDate", p.getProperty("RelaseDate"))
                .open("Schedule");
        for (String time : p.getProperty("Times", "").split(",")) {
            if (!time.isBlank()) x.el("Time", time.trim());
        }
        return x.close("Schedule").close("DownloadListSchedule").close("XHRDBOSS");
    }

    // ---------------------------------------------------------------- content, keys and rights objects

    /** The catalogue items by guid, in file-name order. */
    private Map<String, Properties> catalogue() throws IOException {
        Map<String, Properties> m = new LinkedHashMap<>();
        for (Path f : listSorted(data.resolve("catalogue"), ".properties")) {
            String name = f.getFileName().toString();
            m.put(name.substring(0, name.length() - ".properties".length()), load(f));
        }
        return m;
    }

    private Path itemFile(String guid, String suffix) {
        return state.resolve("items").resolve(guid + suffix);
    }

    /** The item's content key; makes the key and the .dcf once, on first need. */
    private byte[] itemKey(String guid, Properties item) throws Exception {
        synchronized (lock) {
            Path keyFile = itemFile(guid, ".key"), dcf = itemFile(guid, ".dcf");
            byte[] key = Files.isRegularFile(keyFile) ? Files.readAllBytes(keyFile) : null;
            if (key != null && key.length == 16 && Files.isRegularFile(dcf)) return key;
            if (key == null || key.length != 16) {
                key = new byte[16];
                random.nextBytes(key);
                write(keyFile, key);
            }
            Path plain = inside(data.resolve("catalogue"), item.getProperty("File", "").trim());
            if (plain == null) throw new IOException("no content file for " + guid);
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] body = c.doFinal(Files.readAllBytes(plain));
            byte[] co = new byte[16 + body.length];
            System.arraycopy(iv, 0, co, 0, 16);
            System.arraycopy(body, 0, co, 16, body.length);
            write(dcf, co);
            return key;
        }
    }

    /** T's rights object for the item (made when missing or older than T's certificate); null if T is not registered. */
    private Path ro(String t, String guid, Properties item) throws Exception {
        byte[] key = itemKey(guid, item);
        synchronized (lock) {
            Path der = state.resolve("devices").resolve(t + ".der");
            if (!Files.isRegularFile(der)) return null;
            Path ro = state.resolve("ro").resolve(t).resolve(guid + ".ro");
            if (Files.isRegularFile(ro) && !newer(der, ro) && !newer(itemFile(guid, ".key"), ro)) return ro;
            try (InputStream in = Files.newInputStream(der)) {
                var cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
                Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                c.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
                write(ro, c.doFinal(key));
            } catch (GeneralSecurityException e) {
                return null;    // not a usable RSA certificate: as good as unregistered
            }
            return ro;
        }
    }

    private Properties status(String t) throws IOException {
        Path f = state.resolve("status").resolve(t + ".properties");
        return Files.isRegularFile(f) ? load(f) : new Properties();
    }

    // ---------------------------------------------------------------- port 8111: the certificate authority

    private Reply ca(HttpExchange ex) throws Exception {
        if (!ex.getRequestURI().getPath().equals("/GetCert/DevInfo")) return null;
        Map<String, String> q = query(ex, "info");
        String[] a = issue(q.getOrDefault("id", ""), q.get("info"));
        Xml x = new Xml().open("response");
        if (a == null) return Reply.xml(x.el("retCode", "400").close("response"));
        return Reply.xml(x.el("retCode", "200").el("certInfo", a[0]).el("usrAcct", a[1]).el("usrBalance", a[2])
                .close("response"));
    }

    /** Checks the packaged certRequest and registers the device: {certInfo, account, balance}, or null if refused. */
    private String[] issue(String id, String info) {
        try {
            if (!validTerminal(id) || info == null) return null;
            if (info.indexOf('%') >= 0) info = URLDecoder.decode(info, UTF_8);   // tolerate an encoded '='
            byte[] xml = Base64.getDecoder().decode(info.replace('*', '+').replace('-', '/').replaceAll("\\s", ""));
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setExpandEntityReferences(false);
            var builder = dbf.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());    // throw on fatal errors, print nothing
            Element root = builder.parse(new ByteArrayInputStream(xml)).getDocumentElement();
            if (!root.getTagName().equals("certRequest")) return null;
            if (!id.equals(childText(root, "IMEI")) && !id.equals(childText(root, "MAC"))) return null;

            Properties ca = load(data.resolve("ca.properties"));
            String pin = ca.getProperty("pin", "123456").trim();
            synchronized (lock) {
                Path devices = state.resolve("devices");
                Path der = devices.resolve(id + ".der"), p12 = devices.resolve(id + ".p12");
                Path account = devices.resolve(id + ".account");
                Files.deleteIfExists(der);
                Files.deleteIfExists(p12);
                keytool("-genkeypair", "-noprompt", "-alias", "device", "-keyalg", "RSA", "-keysize", "2048",
                        "-dname", "CN=" + id.replaceAll("[^A-Za-z0-9:._-]", "_"), "-validity", "3650",
                        "-storetype", "PKCS12", "-keystore", p12.toString(), "-storepass", pin, "-keypass", pin);
                keytool("-exportcert", "-noprompt", "-alias", "device", "-storetype", "PKCS12",
                        "-keystore", p12.toString(), "-storepass", pin, "-file", der.toString());
                String acct = Files.isRegularFile(account) ? Files.readString(account, UTF_8).trim() : "";
                if (acct.isEmpty()) {
                    long n;
                    try (Stream<Path> s = Files.list(devices)) {
                        n = s.filter(f -> f.getFileName().toString().endsWith(".account")).count();
                    }
                    acct = ca.getProperty("account.prefix", "reader").trim() + String.format("%04d", n + 1);
                    write(account, acct.getBytes(UTF_8));
                }
                Base64.Encoder b64 = Base64.getEncoder();
                String envelope = "<certEnvelope><derStr>" + b64.encodeToString(Files.readAllBytes(der))
                        + "</derStr><pfxStr>" + b64.encodeToString(Files.readAllBytes(p12)) + "</pfxStr></certEnvelope>";
                return new String[] {b64.encodeToString(envelope.getBytes(UTF_8)), acct,
                        ca.getProperty("balance", "0").trim()};
            }
        } catch (Exception e) {    // bad Base64, bad XML, keytool failure...
            return null;
        }
    }

    private static String childText(Element root, String name) {
        NodeList l = root.getElementsByTagName(name);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + out.trim());
    }

    // ---------------------------------------------------------------- small helpers

    /** A terminal id that is safe as a file name. */
    static boolean validTerminal(String t) {
        return t != null && !t.isEmpty() && t.length() <= 200 && !t.equals(".") && !t.equals("..")
                && t.chars().noneMatch(c -> c == '/' || c == '\\' || c < 0x20);
    }

    /** base/rel if it is a regular file inside base, else null. */
    static Path inside(Path base, String rel) {
        try {
            Path b = base.toAbsolutePath().normalize(), f = b.resolve(rel).normalize();
            return !rel.isEmpty() && f.startsWith(b) && Files.isRegularFile(f) ? f : null;
        } catch (InvalidPathException e) {
            return null;
        }
    }

    static List<Path> listSorted(Path dir, String suffix) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(f -> f.getFileName().toString().endsWith(suffix) && Files.isRegularFile(f))
                    .sorted((a, b) -> a.getFileName().toString().compareTo(b.getFileName().toString())).toList();
        }
    }

    static Properties load(Path f) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(f, UTF_8)) {
            p.load(r);
        }
        return p;
    }

    /** Non-blank tab-separated lines of a data file, each padded to cols fields, at most max of them. */
    private List<String[]> tsv(String rel, int cols, int max) throws IOException {
        Path f = data.resolve(rel);
        if (!Files.isRegularFile(f)) return List.of();
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(f, UTF_8)) {
            if (line.isBlank() || rows.size() >= max) continue;
            String[] parts = line.split("\t", -1), row = new String[cols];
            for (int i = 0; i < cols; i++) row[i] = i < parts.length ? parts[i].trim() : "";
            rows.add(row);
        }
        return rows;
    }

    static int limit(String n) {
        try {
            int v = Integer.parseInt(n == null ? "" : n.trim());
            return v < 0 ? Integer.MAX_VALUE : v;
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    static boolean newer(Path a, Path b) throws IOException {
        return Files.isRegularFile(a) && Files.getLastModifiedTime(a).compareTo(Files.getLastModifiedTime(b)) > 0;
    }

    static String md5(Path f) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);   // every JDK has MD5
        }
    }

    /** Writes through a temporary file, so that no reader ever sees half a file. */
    static void write(Path f, byte[] bytes) throws IOException {
        Files.createDirectories(f.getParent());
        Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
        Files.write(tmp, bytes);
        Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** A tiny XML writer; all text is escaped. */
    static final class Xml {
        private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

        Xml open(String name) {
            sb.append('<').append(name).append('>');
            return this;
        }

        Xml close(String name) {
            sb.append("</").append(name).append('>');
            return this;
        }

        Xml el(String name, String text) {
            String t = text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replace("\"", "&quot;").replace("'", "&apos;");
            sb.append('<').append(name).append('>').append(t);
            return close(name);
        }

        /** Like el, but writes nothing when the text is missing or empty. */
        Xml opt(String name, String text) {
            return text == null || text.isEmpty() ? this : el(name, text);
        }

        @Override public String toString() { return sb.toString(); }
    }
}
