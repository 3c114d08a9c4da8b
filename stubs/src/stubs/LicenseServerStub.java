/*
 * STAND-IN for the network licence server that the console administers (the real server can't be had here).
 * A small HTTP server answering the console's ?json=<Command> requests (see ../shared/PROTOCOL.md) from the
 * state folder given on the command line: its config file licserver.cfg, its license folder licenses/, its
 * log (LOG_FILE), its usage database (USAGE_DATABASE) and data.json, the features and checked-out users it
 * starts with. It listens on loopback at TCP_LISTEN_PORT and computes every answer from that state.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.pelvavel.ApplicationResourcesBundle;
import com.pelvavel.ConfigSettings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class LicenseServerStub {

    public static final String VERSION = "1.0 (stand-in)";
    private static final int LOG_CHUNK = 16384;

    private final Gson gson = new Gson();
    private final File folder;
    private final File configFile;
    private final File licenseFolder;
    private final JsonArray features;
    private final JsonArray users;
    private final Map<String, Long> activationKeys = new LinkedHashMap<>();
    private final List<JsonObject> usageSamples = new ArrayList<>();
    private final List<JsonObject> networkSamples = new ArrayList<>();
    private final Timer sampler = new Timer(true);
    private ConfigSettings settings;
    private HttpServer server;
    private long startTime;
    private long received, sent, requests;

    public LicenseServerStub(File folder) throws IOException {
        this.folder = folder;
        configFile = new File(folder, "licserver.cfg");
        licenseFolder = new File(folder, "licenses");
        JsonObject data = gson.fromJson(read(new File(folder, "data.json")), JsonObject.class);
        features = data.getAsJsonArray("features");
        users = data.getAsJsonArray("users");
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < users.size(); i++) {
            JsonObject user = users.get(i).getAsJsonObject();
            long checkout = now - user.get("checkedOutSecondsAgo").getAsLong();
            user.addProperty("uid", i + 1);
            user.addProperty("checkout", checkout);
            user.addProperty("loginTime", formatTime(checkout));
            user.addProperty("checkoutTime", formatTime(checkout));
            user.addProperty("action", true);
        }
        start();
        sampler.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                sample();
            }
        }, 0, data.get("sampleSeconds").getAsInt() * 1000L);
    }

    public static void main(String[] args) throws IOException {
        new LicenseServerStub(new File(args[0]));
    }

    /** Reads the config and listens on its TCP_LISTEN_PORT */
    private synchronized void start() throws IOException {
        settings = readSettings(null);
        int port = settings.isKeyPresent("TCP_LISTEN_PORT") ? Integer.parseInt(settings.getSingleResult("TCP_LISTEN_PORT")) : 6200;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        startTime = System.currentTimeMillis();
        log("INFO", "License server " + VERSION + " started, listening on port " + port);
    }

    public void stop() {
        sampler.cancel();
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        // the body is name=<JSON>, not URL-encoded
        String param = body.isEmpty() ? null : body.substring(body.indexOf('=') + 1);
        String command = query.get("json");
        byte[] reply;
        synchronized (this) {
            reply = gson.toJson(answer(command, query, param)).getBytes(StandardCharsets.UTF_8);
            received += exchange.getRequestURI().toString().length() + body.length();
            sent += reply.length;
            requests++;
        }
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
        if (command.equals("RestartServer") || command.equals("ShutdownServer")) {
            new Thread(() -> {
                if (command.equals("ShutdownServer")) {
                    stop();
                    return;
                }
                server.stop(0);
                try {
                    start();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }).start();
        }
    }

    private Object answer(String command, Map<String, String> query, String param) throws IOException {
        switch (command) {
            case "GetServerStatus":
                return getStatus();
            case "GetHostids":
                return getHostids();
            case "GetFeatures":
                return features;
            case "GetUsers":
                return users;
            case "RemoveUser":
                return removeUser(Long.parseLong(query.get("uid")));
            case "GetFeatureStatistics":
                return samplesAfter(usageSamples, Long.parseLong(query.get("lastUpdateTime")),
                        query.get("featureName"), query.get("featureVersion"));
            case "GetNetworkStatistics":
                return samplesAfter(networkSamples, Long.parseLong(query.get("lastUpdateTime")), null, null);
            case "GetLog":
                return getLog(Integer.parseInt(query.get("from")));
            case "GetConfigFile":
                return getFile(configFile);
            case "SetConfigFile":
                Files.writeString(configFile.toPath(), gson.fromJson(param, String.class));
                log("INFO", "Configuration file saved");
                return true;
            case "ReadSettings":
                return readSettings(gson.fromJson(param, new TypeToken<List<String>>() { }.getType()));
            case "SaveSettings":
                saveSettings(gson.fromJson(param, ConfigSettings.class));
                log("INFO", "Settings saved");
                return true;
            case "AreCredentialsValid":
                return areCredentialsValid(query.get("checksum"));
            case "GetLicenseFilesPath":
                return licenseFolder.getAbsolutePath() + File.separator;
            case "GetLicenseFilesList":
                return getLicenseFiles();
            case "SaveLicenseFile":
                File licenseFile = new File(licenseFolder, new File(query.get("licenseFilename")).getName());
                Files.writeString(licenseFile.toPath(), gson.fromJson(param, String.class));
                log("INFO", "License file " + licenseFile.getName() + " saved");
                return true;
            case "RemoveLicenseFile":
                return removeLicenseFile(new File(gson.fromJson(param, String.class)));
            case "GetActivationKeys":
                return getActivationKeys();
            case "SetActivationKey":
                return setActivationKey(query.get("activationKey"), Long.parseLong(query.get("activationTime")));
            case "GetPPUDatabase":
                return getFile(getSettingFile("USAGE_DATABASE"));
            case "GetLogFile":
                return getFile(getSettingFile(ConfigSettings.LOG_FILE_PARAM));
            case "RestartServer":
                log("INFO", "REMOTE_RESTART: restart asked by the console");
                return null;
            case "ShutdownServer":
                log("INFO", "REMOTE_SHUTDOWN: shutdown asked by the console");
                return null;
            default:
                log("ERROR", "Unknown command " + command);
                return null;
        }
    }

    private Map<String, Object> getStatus() throws IOException {
        Map<String, Object> status = new LinkedHashMap<>();
        List<String> ipAddresses = new ArrayList<>();
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                ipAddresses.add(address.getHostAddress());
            }
        }
        status.put("ipAddresses", ipAddresses);
        status.put("hostname", InetAddress.getLocalHost().getHostName());
        status.put("port", getPort());
        status.put("uptime", (System.currentTimeMillis() - startTime) / 1000);
        status.put("isHalEnabled", settings.isKeyPresent("HAL_SERVER1"));
        status.put("users", users.size());
        status.put("licenses", features.size());
        status.put("version", VERSION);
        status.put("platform", System.getProperty("os.name") + " " + System.getProperty("os.arch"));
        File cpuinfo = new File("/proc/cpuinfo");
        status.put("machineType", cpuinfo.exists() && read(cpuinfo).contains(" hypervisor") ? "Virtual" : "Physical");
        status.put("isExtLogEnabled", settings.isKeyPresent(ConfigSettings.LOG_FORMAT_PARAM)
                && settings.getSingleResult(ConfigSettings.LOG_FORMAT_PARAM).equals(ConfigSettings.USAGE_FORMAT_TYPE_SAVED_PARAM_MAP.get("Extended")));
        status.put("username", System.getProperty("user.name"));
        return status;
    }

    private List<Map<String, String>> getHostids() throws IOException {
        List<Map<String, String>> hostids = new ArrayList<>();
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] mac = networkInterface.getHardwareAddress();
            if (mac != null && mac.length > 0) {
                StringBuilder value = new StringBuilder();
                for (byte b : mac) {
                    value.append(String.format("%02x", b));
                }
                hostids.add(hostid("Ethernet", value.toString(), "MAC address of " + networkInterface.getDisplayName()));
            }
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                hostids.add(hostid("IP address", address.getHostAddress(), "IP address of " + networkInterface.getDisplayName()));
            }
        }
        hostids.add(hostid("Hostname", InetAddress.getLocalHost().getHostName(), "Name of the machine"));
        hostids.add(hostid("Username", System.getProperty("user.name"), "User running the license server"));
        return hostids;
    }

    private static Map<String, String> hostid(String type, String value, String description) {
        Map<String, String> hostid = new LinkedHashMap<>();
        hostid.put("type", type);
        hostid.put("value", value);
        hostid.put("description", description);
        return hostid;
    }

    /** Removes the user when it has been checked out for MIN_USER_REMOVE_TIME seconds (-1: never) */
    private String removeUser(long uid) {
        long minRemoveTime = settings.isKeyPresent("MIN_USER_REMOVE_TIME") ? Long.parseLong(settings.getSingleResult("MIN_USER_REMOVE_TIME")) : 120;
        for (JsonElement user : users) {
            if (user.getAsJsonObject().get("uid").getAsLong() == uid) {
                long age = System.currentTimeMillis() / 1000 - user.getAsJsonObject().get("checkout").getAsLong();
                if (minRemoveTime == -1 || age < minRemoveTime) {
                    log("WARNING", "REMOVE_USER: refused for a user checked out " + age + " seconds ago (MIN_USER_REMOVE_TIME " + minRemoveTime + ")");
                    return minRemoveTime == -1 ? "Removing users is disabled" : "User checked out less than " + minRemoveTime + " seconds ago";
                }
                users.remove(user);
                log("INFO", "REMOVE_USER: " + user.getAsJsonObject().get("name").getAsString() + " removed from "
                        + user.getAsJsonObject().get("feature").getAsString());
                return "User removed";
            }
        }
        log("WARNING", "REMOVE_USER: no user with id " + uid);
        return "User not found";
    }

    /** Takes a usage sample of each feature and a network sample, and appends the usage to the usage database */
    private synchronized void sample() {
        long now = System.currentTimeMillis() / 1000;
        StringBuilder record = new StringBuilder();
        for (JsonElement feature : features) {
            String name = feature.getAsJsonObject().get("feature").getAsString();
            int total = feature.getAsJsonObject().get("totalLicenses").getAsInt();
            int used = 0;
            for (JsonElement user : users) {
                if (user.getAsJsonObject().get("feature").getAsString().equals(name)) {
                    used += user.getAsJsonObject().get("usedLicenses").getAsInt();
                }
            }
            JsonObject sample = new JsonObject();
            sample.addProperty("timestamp", now);
            sample.addProperty("feature", name);
            sample.addProperty("version", feature.getAsJsonObject().get("version").getAsString());
            sample.addProperty("used", used);
            sample.addProperty("denials", total == -1 ? 0 : Math.max(0, used - total));
            usageSamples.add(sample);
            record.append(now).append(' ').append(name).append(' ').append(sample.get("version").getAsString())
                    .append(' ').append(used).append('\n');
        }
        JsonObject network = new JsonObject();
        network.addProperty("timestamp", now);
        network.addProperty("dataReceived", received / 1024f);
        network.addProperty("dataSent", sent / 1024f);
        network.addProperty("connections", requests);
        network.addProperty("users", users.size());
        networkSamples.add(network);
        received = sent = requests = 0;
        File database = getSettingFile("USAGE_DATABASE");
        if (database != null) {
            append(database, record.toString());
        }
    }

    private static List<JsonObject> samplesAfter(List<JsonObject> samples, long lastUpdateTime, String feature, String version) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject sample : samples) {
            if (sample.get("timestamp").getAsLong() > lastUpdateTime && (feature == null
                    || (sample.get("feature").getAsString().equals(feature) && sample.get("version").getAsString().equals(version)))) {
                result.add(sample);
            }
        }
        return result;
    }

    private Map<String, Object> getLog(int from) throws IOException {
        Map<String, Object> log = new LinkedHashMap<>();
        File logFile = getSettingFile(ConfigSettings.LOG_FILE_PARAM);
        if (logFile == null || !logFile.exists()) {
            log.put("newLogFile", true);
            log.put("isEndOfFile", true);
            log.put("log", ApplicationResourcesBundle.getText("tab.logViewer.msg.noFile"));
            return log;
        }
        String content = read(logFile);
        int start = from > content.length() ? 0 : from;
        int end = Math.min(start + LOG_CHUNK, content.length());
        log.put("newLogFile", start == 0);
        log.put("isEndOfFile", end == content.length());
        log.put("log", content.substring(start, end));
        return log;
    }

    private Map<String, Object> getFile(File file) throws IOException {
        if (file == null || !file.exists()) {
            return null;
        }
        byte[] content = Files.readAllBytes(file.toPath());
        Map<String, Object> jsonFile = new LinkedHashMap<>();
        jsonFile.put("size", content.length);
        jsonFile.put("content", Base64.getEncoder().encodeToString(content));
        return jsonFile;
    }

    /** Reads the KEY = value lines of the config file; a key may stand on several lines. keys null: all keys */
    private ConfigSettings readSettings(List<String> keys) throws IOException {
        ConfigSettings result = new ConfigSettings();
        for (String line : read(configFile).split("\n")) {
            String[] keyValue = splitSetting(line);
            if (keyValue != null && (keys == null || keys.contains(keyValue[0]))) {
                result.computeIfAbsent(keyValue[0], k -> new ArrayList<>()).add(keyValue[1]);
            }
        }
        return result;
    }

    private static String[] splitSetting(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return null;
        }
        String[] keyValue = trimmed.split("\\s*=\\s*|\\s+", 2);
        return new String[]{keyValue[0], keyValue.length > 1 ? keyValue[1].trim() : ""};
    }

    /** Replaces the lines of each key given by its values; an empty list removes the key */
    private void saveSettings(ConfigSettings newSettings) throws IOException {
        List<String> lines = new ArrayList<>();
        Set<String> written = new HashSet<>();
        for (String line : read(configFile).split("\n")) {
            String[] keyValue = splitSetting(line);
            if (keyValue == null || !newSettings.containsKey(keyValue[0])) {
                lines.add(line);
            } else if (written.add(keyValue[0])) {
                addSetting(lines, keyValue[0], newSettings.get(keyValue[0]));
            }
        }
        for (String key : newSettings.keySet()) {
            if (written.add(key)) {
                addSetting(lines, key, newSettings.get(key));
            }
        }
        Files.writeString(configFile.toPath(), String.join("\n", lines) + "\n");
    }

    private static void addSetting(List<String> lines, String key, List<String> values) {
        for (String value : values) {
            lines.add(key + " = " + value);
        }
    }

    private boolean areCredentialsValid(String checksum) {
        String password = settings.isKeyPresent("REMOTE_ACCESS_PASSWORD") ? settings.getSingleResult("REMOTE_ACCESS_PASSWORD") : "";
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(password.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            if (hex.toString().equalsIgnoreCase(checksum)) {
                log("INFO", "Remote access granted");
                return true;
            }
        } catch (java.security.NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
        log("WARNING", "Wrong password for remote access");
        return false;
    }

    private List<Map<String, Object>> getLicenseFiles() {
        List<Map<String, Object>> files = new ArrayList<>();
        String[] names = licenseFolder.list();
        Arrays.sort(names);
        for (String name : names) {
            Map<String, Object> file = new LinkedHashMap<>();
            file.put("filename", name);
            file.put("action", true);
            files.add(file);
        }
        return files;
    }

    private boolean removeLicenseFile(File file) throws IOException {
        if (file.getCanonicalFile().getParentFile().equals(licenseFolder.getCanonicalFile()) && file.delete()) {
            log("INFO", "License file " + file.getName() + " removed");
            return true;
        }
        log("ERROR", "Removing license file " + file + " refused: not a file of the license folder");
        return false;
    }

    private List<Map<String, Object>> getActivationKeys() {
        List<Map<String, Object>> keys = new ArrayList<>();
        for (Map.Entry<String, Long> key : activationKeys.entrySet()) {
            Map<String, Object> activationKey = new LinkedHashMap<>();
            activationKey.put("activationKey", key.getKey());
            activationKey.put("activationTime", key.getValue() == 0 ? "" : formatTime(key.getValue()));
            activationKey.put("activationStatus", key.getValue() == 0 ? "Not activated" : "Activated");
            activationKey.put("action", true);
            keys.add(activationKey);
        }
        return keys;
    }

    /** activationTime: 0 adds the key, -1 removes it, else the key was activated at that time (seconds) */
    private boolean setActivationKey(String key, long activationTime) {
        if (activationTime == -1) {
            log("INFO", "Activation key " + key + " removed");
            return activationKeys.remove(key) != null;
        }
        if (activationTime == 0 && activationKeys.containsKey(key)) {
            return true;
        }
        activationKeys.put(key, activationTime);
        log("INFO", "Activation key " + key + (activationTime == 0 ? " added" : " activated"));
        return true;
    }

    /** The file named by the setting, relative to the state folder; null when the setting is not set */
    private File getSettingFile(String key) {
        if (!settings.isKeyPresent(key)) {
            return null;
        }
        File file = new File(settings.getSingleResult(key));
        return file.isAbsolute() ? file : new File(folder, file.getPath());
    }

    private void log(String level, String message) {
        File logFile = getSettingFile(ConfigSettings.LOG_FILE_PARAM);
        if (logFile != null) {
            append(logFile, formatTime(System.currentTimeMillis() / 1000) + " " + level + ": " + message + "\n");
        }
    }

    private static String formatTime(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000));
    }

    private static void append(File file, String text) {
        try {
            Files.writeString(file.toPath(), text, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }
}
