package cz.yq.ant.stubs;

/*
 * WebStub: a small stand-in for the web services that the app talks to (their addresses in the
 * code are placeholders that cannot be reached from here): the race configuration source (race
 * lists and INI files), the start list and maps download, the result upload, the log upload and
 * the online answers of Marshal. It does their work for real from the files of one folder and the
 * requests it gets; nothing is canned. It listens on 127.0.0.1 only and needs just the JDK
 * (com.sun.net.httpserver).
 *
 * Start: in-process with WebStub.start(port, folder) (port 0 picks a free one, see getPort()) and
 * stop(); by hand with the single-file source launcher:
 *     java stubs/cz/yq/ant/stubs/WebStub.java 8080 /tmp/webroot
 *
 * Folder layout (made when missing):
 *     ini/       INI files of races ("*.ini"), listed by the list id ".E."
 *     samples/   INI files of sample races ("*.ini"), listed by the list id ".S."
 *     results/   result files received by POST (part RESULTS): the lines the stored file
 *                lacks are appended (so a resent whole file and incremental uploads both end
 *                as one copy of each line)
 *     logs/      log files received by POST (part LOG), replaced
 *     uploads/   any other file part sent along with a RESULTS or LOG part
 *     answers.txt  online answers received by GET, one line each
 *     posts.txt    one line for each POST: its form fields, stored files and answer
 *     anything else: served as is by GET of its path (start lists, maps tars, stored files)
 * A race is known by the [Race] section of its INI file: ID=, Date=, Name= (an [IniFile]
 * Charset= key makes the file be read in that charset), as the app's Configure reads them.
 *
 * Requests (the app's own settings point at them; "$race_id" is substituted by the app):
 *     GET  /ini?id=<race id>   the INI file of that race, as stored
 *     GET  /ini?id=.E.|.S.|.A. a race list of the races | samples | both: "[Race List]" and one
 *                              "ID;date;name" line for each race; "No competition found" when
 *                              there is none. Optional &charset=X encodes it in X (else UTF-8).
 *     GET  /<path>             the file <path> under the folder (404 when missing)
 *     GET  <any path>?...answers=...  an online answer (Marshal: race, answers, times, stat, task,
 *                              chip, startnum, compid, devid): appended to answers.txt,
 *                              answer "ANT: OK 1 answer(s)"
 *     POST <any path>          multipart/form-data: each file part is stored (RESULTS ->
 *                              results/, LOG -> logs/, others -> uploads/), answer
 *                              "ANT: OK <n> record(s)" for results (record = non-empty line not
 *                              starting with '#'), "ANT: OK <bytes> bytes" for a log
 * A request it cannot use gets "ANT: ER <reason>" (status 200 like the app's own Server, so the
 * app reads the reason; a missing static file gets status 404).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebStub {

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final File mFolder;
    private boolean mVerbose;

    private WebStub(HttpServer server, ExecutorService executor, File folder) {
        mServer = server;
        mExecutor = executor;
        mFolder = folder;
    }

    /** Starts serving folder on 127.0.0.1:port (0 = any free port) and returns the running stub. */
    public static WebStub start(int port, File folder) throws IOException {
        File dir = folder.getCanonicalFile();
        for (String sub : new String[] { "", "ini", "samples", "results", "logs", "uploads" }) {
            File d = new File(dir, sub);
            if (!d.isDirectory() && !d.mkdirs())
                throw new IOException("Cannot create folder " + d);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newFixedThreadPool(4);
        WebStub stub = new WebStub(server, executor, dir);
        server.createContext("/", stub::handle);
        server.setExecutor(executor);
        server.start();
        return stub;
    }

    public static WebStub start(int port, String folder) throws IOException {
        return start(port, new File(folder));
    }

    /** Stops the server and frees its port. */
    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT" */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public File getFolder() {
        return mFolder;
    }

    /** Prints one line for each request to standard output. */
    public WebStub setVerbose(boolean verbose) {
        mVerbose = verbose;
        return this;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: java stubs/cz/yq/ant/stubs/WebStub.java <port> <folder>");
            System.exit(2);
        }
        final WebStub stub = start(Integer.parseInt(args[0]), new File(args[1])).setVerbose(true);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("WebStub serving " + stub.getFolder() + " on " + stub.getBaseUrl()
                + " (Ctrl+C stops it)");
        System.out.println("  race list: " + stub.getBaseUrl() + "/ini?id=.A.   INI: " + stub.getBaseUrl()
                + "/ini?id=<race id>   uploads: POST " + stub.getBaseUrl() + "/results, /logs");
    }

    // ---------------------------------------------------------------------------------------
    // Dispatch

    private void handle(HttpExchange ex) throws IOException {
        String answer;
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            if (method.equals("POST")) {
                answer = doPost(ex, path, query);
            } else if (method.equals("GET") || method.equals("HEAD")) {
                if (query.containsKey("answers"))
                    answer = doAnswers(ex, path, ex.getRequestURI().getRawQuery(), query);
                else if (path.equals("/ini") || path.equals("/ini/"))
                    answer = doIni(ex, query);
                else
                    answer = doFile(ex, path);
            } else {
                answer = reply(ex, 405, "ANT: ER Method " + method + " not supported");
            }
        } catch (Exception e) {
            answer = reply(ex, 500, "ANT: ER " + e);
        } finally {
            ex.close();
        }
        if (mVerbose)
            System.out.println(stamp() + " " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> "
                    + answer);
    }

    // ---------------------------------------------------------------------------------------
    // INI files and race lists

    private static final class Race {
        String mId = "", mDate = "", mName = "";
        File mFile;
    }

    private String doIni(HttpExchange ex, Map<String, String> query) throws IOException {
        String id = query.get("id");
        if (id == null || id.isEmpty())
            return reply(ex, 200, "ANT: ER Race ID missing (use /ini?id=<race id>)");
        Charset charset = StandardCharsets.UTF_8;
        String chs = query.get("charset");
        if (chs != null && !chs.isEmpty()) {
            try {
                charset = Charset.forName(chs);
            } catch (Exception e) {
                return reply(ex, 200, "ANT: ER Unknown charset " + chs);
            }
        }
        List<Race> races;
        switch (id) {
        case ".E.":
            races = readRaces("ini");
            break;
        case ".S.":
            races = readRaces("samples");
            break;
        case ".A.":
            races = readRaces("ini", "samples");
            break;
        default:
            Race race = findRace(id);
            if (race == null)
                return reply(ex, 200, "ANT: ER No race with ID " + id);
            return replyBytes(ex, 200, "text/plain", Files.readAllBytes(race.mFile.toPath()),
                    race.mFile.getName() + " (race " + race.mId + ")");
        }
        if (races.isEmpty())
            return reply(ex, 200, "No competition found");
        StringBuilder list = new StringBuilder("[Race List]\n");
        for (Race r : races)
            list.append(r.mId.replace(';', ',')).append(';').append(r.mDate.replace(';', ','))
                    .append(';').append(r.mName.replace(';', ',')).append('\n');
        replyBytes(ex, 200, "text/plain; charset=" + charset.name(), list.toString().getBytes(charset),
                null);
        return races.size() + " race(s)";
    }

    /** The races of the INI files in the given subfolders, by file name, an ID listed once. */
    private List<Race> readRaces(String... subdirs) {
        List<Race> races = new ArrayList<>();
        for (String sub : subdirs) {
            File[] files = new File(mFolder, sub).listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".ini"));
            if (files == null)
                continue;
            Arrays.sort(files);
            for (File f : files) {
                Race r = readRace(f, "UTF-8");
                if (r.mId.isEmpty() || r.mName.isEmpty())
                    continue;
                boolean seen = false;
                for (Race o : races)
                    seen |= o.mId.equals(r.mId);
                if (!seen)
                    races.add(r);
            }
        }
        return races;
    }

    /** The race of that ID (exact, else ignoring case), races before samples. */
    private Race findRace(String id) {
        List<Race> races = readRaces("ini", "samples");
        for (Race r : races)
            if (r.mId.equals(id))
                return r;
        for (Race r : races)
            if (r.mId.equalsIgnoreCase(id))
                return r;
        return null;
    }

    /** Reads ID, Date and Name of the [Race] section; an [IniFile] Charset key rereads in it. */
    private static Race readRace(File file, String charset) {
        Race race = new Race();
        race.mFile = file;
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath(), Charset.forName(charset));
        } catch (Exception e) {
            // Not readable in this charset: try a single-byte one, the charset key then decides.
            try {
                lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
            } catch (IOException e2) {
                return race;
            }
        }
        String group = "";
        for (String line : lines) {
            line = line.replace("\uFEFF", "").trim();
            if (line.isEmpty()) {
                group = "";
                continue;
            }
            char c = line.charAt(0);
            if (c == '#' || c == '<' || c == ';')
                continue;
            if (c == '[') {
                group = "";
                if (line.endsWith("]")) {
                    String section = line.substring(1, line.length() - 1).trim();
                    int sp = section.indexOf(' ');
                    group = (sp == -1 ? section : section.substring(0, sp)).toUpperCase(Locale.ROOT);
                }
                continue;
            }
            int sep = line.indexOf('=');
            if (sep <= 0 || line.substring(0, sep).indexOf(';') != -1)
                continue;
            String key = line.substring(0, sep).trim().toUpperCase(Locale.ROOT);
            String value = line.substring(sep + 1).trim();
            if (group.equals("RACE")) {
                if (key.equals("ID"))
                    race.mId = value;
                else if (key.equals("DATE"))
                    race.mDate = value;
                else if (key.equals("NAME"))
                    race.mName = value;
            } else if (group.equals("INIFILE") && key.equals("CHARSET") && !value.isEmpty()
                    && !value.equalsIgnoreCase(charset) && Charset.isSupported(value)) {
                return readRace(file, value);
            }
        }
        return race;
    }

    // ---------------------------------------------------------------------------------------
    // Static files

    private String doFile(HttpExchange ex, String rawPath) throws IOException {
        String path = URLDecoder.decode(rawPath.replace("+", "%2B"), StandardCharsets.UTF_8);
        File file = inFolder(path);
        if (file == null || !file.isFile())
            return reply(ex, 404, "ANT: ER File not found: " + path);
        String n = file.getName().toLowerCase(Locale.ROOT);
        String type = n.endsWith(".tar") ? "application/x-tar"
                : (n.endsWith(".ini") || n.endsWith(".txt") || n.endsWith(".csv")) ? "text/plain"
                : n.endsWith(".html") ? "text/html" : "application/octet-stream";
        return replyBytes(ex, 200, type, Files.readAllBytes(file.toPath()), file.getName());
    }

    /** The file of that relative path if it lies inside the folder, else null. */
    private File inFolder(String path) throws IOException {
        File f = new File(mFolder, path).getCanonicalFile();
        return f.getPath().startsWith(mFolder.getPath() + File.separator) ? f : null;
    }

    // ---------------------------------------------------------------------------------------
    // Online answers

    private String doAnswers(HttpExchange ex, String path, String rawQuery, Map<String, String> query)
            throws IOException {
        String stat = query.get("stat");
        if (stat == null || !stat.matches("[0-9]+") || Integer.parseInt(stat) == 0)
            return reply(ex, 200, "ANT: ER Station number (stat) missing");
        if (query.get("answers").isEmpty() && !query.containsKey("task"))
            return reply(ex, 200, "ANT: ER No answers and no task");
        StringBuilder line = new StringBuilder(stamp()).append(' ').append(path);
        for (Map.Entry<String, String> e : query.entrySet())
            line.append(' ').append(e.getKey()).append('=').append(e.getValue());
        append(new File(mFolder, "answers.txt"), (line + "\n").getBytes(StandardCharsets.UTF_8));
        return reply(ex, 200, "ANT: OK 1 answer(s)");
    }

    // ---------------------------------------------------------------------------------------
    // Multipart uploads

    private static final class Part {
        String mName, mFilename;
        byte[] mData;
    }

    private String doPost(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = headerParam(type, "boundary");
        if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || boundary == null)
            return reply(ex, 200, "ANT: ER Not a multipart/form-data request");
        List<Part> parts = parseMultipart(body, boundary);
        if (parts == null)
            return reply(ex, 200, "ANT: ER Multipart body malformed");

        StringBuilder fields = new StringBuilder();
        List<Part> files = new ArrayList<>();
        for (Part p : parts) {
            if (p.mFilename == null)
                fields.append(' ').append(p.mName).append('=')
                        .append(new String(p.mData, StandardCharsets.UTF_8).replace('\n', ' '));
            else
                files.add(p);
        }
        String answer;
        StringBuilder stored = new StringBuilder();
        boolean usable = false;
        for (Part p : files)
            usable |= "RESULTS".equals(p.mName) || "LOG".equals(p.mName);
        if (!usable) {
            answer = "ANT: ER No file part RESULTS or LOG received";
        } else {
            int records = 0, bytes = 0;
            boolean hasResults = false, hasLog = false;
            answer = null;
            for (Part p : files) {
                String name = p.mFilename;
                if (name.isEmpty() && "LOG".equals(p.mName) && query.get("log") != null)
                    name = query.get("log");
                name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
                if (name.isEmpty() || name.equals(".") || name.equals("..")) {
                    answer = "ANT: ER Filename format invalid";
                    break;
                }
                if ("RESULTS".equals(p.mName)) {
                    mergeLines(new File(mFolder, "results/" + name), p.mData);
                    records += countRecords(p.mData);
                    hasResults = true;
                    stored.append(" stored=results/").append(name);
                } else if ("LOG".equals(p.mName)) {
                    File f = new File(mFolder, "logs/" + name);
                    Files.write(f.toPath(), p.mData);
                    bytes += p.mData.length;
                    hasLog = true;
                    stored.append(" stored=logs/").append(name);
                } else {
                    File f = new File(mFolder, "uploads/" + name);
                    Files.write(f.toPath(), p.mData);
                    stored.append(" stored=uploads/").append(name);
                }
            }
            if (answer == null) {
                if (hasResults && hasLog)
                    answer = "ANT: OK " + records + " record(s), " + bytes + " bytes";
                else if (hasResults)
                    answer = "ANT: OK " + records + " record(s)";
                else
                    answer = "ANT: OK " + bytes + " bytes";
            }
        }
        append(new File(mFolder, "posts.txt"), (stamp() + " POST " + ex.getRequestURI() + fields + stored
                + " -> " + answer + "\n").getBytes(StandardCharsets.UTF_8));
        return reply(ex, 200, answer);
    }

    /**
     * Appends the received lines that the stored file lacks, so a whole file sent again and an
     * incremental upload (only the new records) both leave one copy of each line. Bytes are kept
     * as sent (any charset); line ends become "\n" and empty lines are dropped.
     */
    private static synchronized void mergeLines(File f, byte[] data) throws IOException {
        java.util.Set<String> have = new java.util.HashSet<>();
        if (f.isFile())
            for (String line : new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).split("\n"))
                have.add(line.replace("\r", ""));
        StringBuilder add = new StringBuilder();
        for (String line : new String(data, StandardCharsets.ISO_8859_1).split("\n")) {
            line = line.replace("\r", "");
            if (!line.trim().isEmpty() && have.add(line))
                add.append(line).append('\n');
        }
        append(f, add.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Records are the non-empty lines that do not start with '#'. */
    private static int countRecords(byte[] data) {
        int n = 0;
        for (String line : new String(data, StandardCharsets.ISO_8859_1).split("\n")) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#"))
                n++;
        }
        return n;
    }

    /** Splits a multipart body at "--boundary" lines; null when it holds none. */
    private static List<Part> parseMultipart(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int pos = indexOf(body, delim, 0);
        if (pos < 0)
            return null;
        while (true) {
            int start = pos + delim.length;
            // "--" after the boundary closes the body.
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
                break;
            int next = indexOf(body, delim, start);
            if (next < 0)
                break; // unterminated: the rest is no part
            // The part runs from the end of the boundary line to the line break before the next one.
            int from = skipLineBreak(body, start);
            int to = next;
            if (to > from && body[to - 1] == '\n')
                to--;
            if (to > from && body[to - 1] == '\r')
                to--;
            Part p = parsePart(Arrays.copyOfRange(body, from, Math.max(from, to)));
            if (p != null)
                parts.add(p);
            pos = next;
        }
        return parts;
    }

    private static Part parsePart(byte[] raw) {
        // Headers end at the first empty line (CRLF CRLF or LF LF).
        int end = -1, dataStart = -1;
        for (int i = 0; i < raw.length; i++) {
            if (raw[i] != '\n')
                continue;
            if (i + 1 < raw.length && raw[i + 1] == '\n') {
                end = i;
                dataStart = i + 2;
                break;
            }
            if (i + 2 < raw.length && raw[i + 1] == '\r' && raw[i + 2] == '\n') {
                end = i;
                dataStart = i + 3;
                break;
            }
        }
        if (end < 0) {
            end = raw.length;
            dataStart = raw.length;
        }
        Part p = new Part();
        for (String h : new String(raw, 0, end, StandardCharsets.UTF_8).split("\r?\n")) {
            if (h.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
                p.mName = headerParam(h, "name");
                p.mFilename = headerParam(h, "filename");
            }
        }
        if (p.mName == null)
            return null;
        p.mData = Arrays.copyOfRange(raw, dataStart, raw.length);
        return p;
    }

    private static int skipLineBreak(byte[] b, int i) {
        if (i < b.length && b[i] == '\r')
            i++;
        if (i < b.length && b[i] == '\n')
            i++;
        return i;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++)
                if (hay[i + j] != needle[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    /** The value of name=value or name="value" in a header; null when absent. */
    private static String headerParam(String header, String name) {
        if (header == null)
            return null;
        for (String item : header.split(";")) {
            item = item.trim();
            int eq = item.indexOf('=');
            if (eq <= 0 || !item.substring(0, eq).trim().equalsIgnoreCase(name))
                continue;
            String v = item.substring(eq + 1).trim();
            if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\""))
                v = v.substring(1, v.length() - 1);
            return v;
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty())
            return q;
        for (String item : raw.split("&")) {
            if (item.isEmpty())
                continue;
            int eq = item.indexOf('=');
            String k = eq < 0 ? item : item.substring(0, eq);
            String v = eq < 0 ? "" : item.substring(eq + 1);
            q.put(decode(k), decode(v));
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s; // a stray '%' stays as sent
        }
    }

    private static synchronized void append(File f, byte[] data) throws IOException {
        try (OutputStream out = new FileOutputStream(f, true)) {
            out.write(data);
        }
    }

    private static String stamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    private static String reply(HttpExchange ex, int status, String text) throws IOException {
        replyBytes(ex, status, "text/plain; charset=UTF-8", (text + "\n").getBytes(StandardCharsets.UTF_8), null);
        return text;
    }

    private static String replyBytes(HttpExchange ex, int status, String type, byte[] data, String what)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : (data.length == 0 ? -1 : data.length));
        if (!head && data.length > 0)
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        return what == null ? status + "" : what + " (" + data.length + " bytes)";
    }
}
