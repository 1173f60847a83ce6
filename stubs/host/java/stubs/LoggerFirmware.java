/*
 * Stand-in for the data logger's firmware (command interpreter, SDI-12 sensors, flash memory);
 * LoggerStandIn is its radio. Config files: stubs/loggers/*.cfg, format below.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stands in for the soil-sensor data logger's firmware and the SDI-12 sensors on its bus: the
 * line protocol the app speaks over the serial service ("cmd~" in, "x#..." lines out), the
 * sensors' answers and the flash memory in the firmware's format. Plain Java, no Android types;
 * LoggerStandIn carries its lines over BLE. Every answer is computed from the state below, which
 * the commands change. Formats follow the app's readers (MainActivity.processReceivedData /
 * processSpecialCommand / saveBlock / dlParseDataV12-14, CommService.handleMeasureCmd,
 * misc/DownloadFileHelper, DownloadDataParser, SamplingConfig).
 *
 * Config file (UTF-8, one key=value a line; blank lines and lines starting with '#' ignored):
 * <pre>
 * ble.name=GPBT14          name advertised (from firmware 2.0 the friendly name, once set by sfrn)
 * ble.address=C0:FF:EE:00:14:01
 * firmware=SwRev1.4        DIS Software Revision String; 1.2, 1.3 binary/text memory, 1.4 and 2.0
 *                          text with "::" records (VSP), 3.0 text with '@' records (NUS)
 * battery.mv=3300          millivolts in 6# lines
 * serial=612345            logger serial (V1.2 memory header; V1.3 header field for ESIENVIR IDs)
 * name=Site14              friendly name (gfrn/sfrn, V1.4+ memory header)
 * interval=60              gint/sint text: "minutes" or "minutes thresholdx10 dailyMinutes"
 * measure=0M!0M1!1M!       measurement commands (gmea/smea, meas~, memory header)
 * clock=20031501103000     logger clock at load, yyMMdd??HHmmss; runs on from there
 * logging=1                1 logging, 0 stopped
 * start=20031501103000     start time of the memory header; empty = memory erased
 * sensor.0=013RIOTTECHGPLPTC021SN612345     SDI-12 ID of the sensor at address 0 (first char = address)
 * sensor.0.M=+25.50+26.10  values aM! measures; sensor.0.M1 .. sensor.0.M9 for aM1! .. aM9!
 * sensor.0.wait=1          seconds the sensor asks for before its data (ttt), default 1
 * ignore=sfrn,sint         commands (leading words) this firmware leaves unanswered and undone
 * record=00+25.50+26.10:01+20.10:10+30.1+0.25+21.3+0
 *                          one logged reading (repeat the key, in order): fields <a><i><values>
 *                          joined by ':', values as in D replies, or $S (skipped) / $E (error)
 * </pre>
 * At load the memory image is built like `start` would build it (header from the state above and
 * the start time), then the records are appended in the firmware's format.
 *
 * While logging, the logger takes a reading of its measurement commands (the sensors' values
 * above) one minute after `start` and every interval after that, on its own timer (the caller's
 * clock, moved on by timePasses); a logger loaded logging takes its next reading one interval
 * after the load. Due readings are written before each command is carried out.
 */
public final class LoggerFirmware {
    /** One reply line (CRLF included) to send waitMs after the line before it. */
    public static final class Line {
        public final byte[] bytes;
        public final long waitMs;

        Line(byte[] bytes, long waitMs) {
            this.bytes = bytes;
            this.waitMs = waitMs;
        }

        public String text() {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }

    private static final class Sensor {
        char addr;
        final String idRest;                                  // ID without its address
        final Map<Integer, String> values = new TreeMap<>();  // measurement index -> values
        int waitSec = 1;
        String data = "";                                     // result of the last aMn!

        Sensor(String id) {
            addr = id.charAt(0);
            idRest = id.substring(1);
        }

        String id() {
            return addr + idRest;
        }
    }

    static final int BLOCK = 128;
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("yyMMdd'%s'HHmmss");

    private String bleName;
    private String bleAddress;
    private String swRev = "SwRev1.4";
    private int version = 14;
    private int batteryMv = 3300;
    private String serial = "000000";
    private String name = "";
    private String interval = "60";
    private String measure = "0M!";
    private LocalDateTime clockAtRef = LocalDateTime.of(2020, 1, 1, 0, 0);
    private String clockMid = "01";
    private long clockRef;                                    // caller's millisecond time at clockAtRef
    private boolean logging;
    private final List<Sensor> sensors = new ArrayList<>();
    private byte[] header;                                    // null: flash erased
    private char loggedAddr = '0';                            // V1.2/V1.3: the one sensor logged
    private final List<String> records = new ArrayList<>();
    private final List<String> ignored = new ArrayList<>();
    private long nextReadingMs;                               // caller's time of the next reading
    static final int MAX_READINGS = 4096;                     // the flash is full after these

    /** Reads a config file; the format is described at the top of this class. */
    public static LoggerFirmware load(File config) throws IOException {
        LoggerFirmware fw = new LoggerFirmware();
        String start = "";
        List<String> recs = new ArrayList<>();
        int n = 0;
        for (String raw : Files.readAllLines(config.toPath(), StandardCharsets.UTF_8)) {
            n++;
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int eq = line.indexOf('=');
            if (eq < 0) throw new IOException(config + ":" + n + ": no '=' in " + line);
            String key = line.substring(0, eq).trim(), val = line.substring(eq + 1).trim();
            try {
                switch (key) {
                    case "ble.name": fw.bleName = val; break;
                    case "ble.address": fw.bleAddress = val.toUpperCase(); break;
                    case "firmware": fw.swRev = val; fw.version = Integer.parseInt(val.replace("SwRev", "").replace(".", "").trim()); break;
                    case "battery.mv": fw.batteryMv = Integer.parseInt(val); break;
                    case "serial": fw.serial = val; break;
                    case "name": fw.name = val; break;
                    case "interval": if (!fw.setInterval(val)) throw new IOException("bad interval"); break;
                    case "measure": fw.measure = val; break;
                    case "clock": if (!val.matches("\\d{14}")) throw new IOException("bad clock"); fw.setClock(val, 0); break;
                    case "logging": fw.logging = val.equals("1"); break;
                    case "start": if (!val.matches("(\\d{14})?")) throw new IOException("bad start"); start = val; break;
                    case "record": recs.add(val); break;
                    case "ignore": for (String w : val.split(",")) if (!w.trim().isEmpty()) fw.ignored.add(w.trim()); break;
                    default:
                        if (!key.startsWith("sensor.") || key.length() < 8) throw new IOException("unknown key " + key);
                        char a = key.charAt(7);
                        String sub = key.substring(8);
                        Sensor s = fw.sensor(a);
                        if (sub.isEmpty()) {
                            if (s != null || val.isEmpty() || val.charAt(0) != a) throw new IOException("bad sensor " + val);
                            fw.sensors.add(new Sensor(val));
                        } else if (s == null) {
                            throw new IOException("sensor." + a + " must come first");
                        } else if (sub.equals(".wait")) {
                            s.waitSec = Integer.parseInt(val);
                        } else if (sub.matches("\\.M[0-9]?")) {
                            if (count(val) > 9) throw new IOException("more than 9 values");
                            s.values.put(sub.length() == 2 ? 0 : sub.charAt(2) - '0', val);
                        } else {
                            throw new IOException("unknown key " + key);
                        }
                }
            } catch (IOException | RuntimeException e) {
                throw new IOException(config + ":" + n + ": " + e.getMessage(), e);
            }
        }
        if (fw.bleName == null || fw.bleAddress == null) throw new IOException(config + ": ble.name and ble.address are required");
        if (!start.isEmpty()) {
            if (!fw.writeHeader(start)) throw new IOException(config + ": a measured address has no sensor");
            fw.records.addAll(recs);
        }
        return fw;
    }

    // ---- read access ----
    public synchronized String bleName() { return bleName; }
    public String bleAddress() { return bleAddress; }
    public String firmware() { return swRev; }
    public int version() { return version; }
    public synchronized String friendlyName() { return name; }
    public synchronized String interval() { return interval; }
    public synchronized String measureCommands() { return measure; }
    public synchronized boolean logging() { return logging; }
    public synchronized int memoryBytes() { return image().length; }
    public synchronized byte[] memoryImage() { return image(); }
    public synchronized String clock(long now) { return clockText(now); }

    public synchronized List<Character> sensorAddresses() {
        List<Character> l = new ArrayList<>();
        for (Sensor s : sensors) l.add(s.addr);
        return l;
    }

    /** The ID string of the sensor at addr, or null. */
    public synchronized String sensorId(char addr) {
        Sensor s = sensor(addr);
        return s == null ? null : s.id();
    }

    /** The unsolicited battery line the logger sends after the serial channel opens. */
    public synchronized Line batteryLine() {
        return line("6#" + batteryMv, 0);
    }

    /**
     * Carries out one command (the text before '~'); now is the caller's clock in ms (the RTC runs
     * on it). Returns the reply lines, empty for a command the firmware does not know.
     */
    public synchronized List<Line> execute(String cmd, long now) {
        logDueReadings(now);
        List<Line> out = new ArrayList<>();
        for (String w : ignored) if (cmd.startsWith(w)) return out;
        if (cmd.equals("meas")) {
            measure(out);
        } else if (cmd.equals("gint")) {
            out.add(line("2#" + interval, 0));
        } else if (cmd.startsWith("sint")) {
            setInterval(cmd.substring(4));
            out.add(line("8#OK", 0));
        } else if (cmd.equals("gfrn")) {
            out.add(line("F#" + name, 0));
        } else if (cmd.startsWith("sfrn")) {
            name = cmd.substring(4);
            if (version >= 20) bleName = name;          // 2.0+: advertises its friendly name
            out.add(line("F#" + name, 0));
        } else if (cmd.equals("gmea")) {
            out.add(line("M#" + measure, 0));
        } else if (cmd.startsWith("smea")) {
            measure = cmd.substring(4);
            out.add(line("M#" + measure, 0));
        } else if (cmd.startsWith("tran")) {
            transparent(cmd.substring(4), out);
        } else if (cmd.equals("getr")) {
            out.add(line("0#" + clockText(now), 0));
        } else if (cmd.startsWith("start")) {
            boolean ok = writeHeader(cmd.substring(5));    // erases, then scans the sensors
            logging = ok;
            nextReadingMs = now + 60_000L;                  // first reading a minute after the start
            out.add(line(ok ? "5#Logging Started" : "3#No Sensor", 1000));
        } else if (cmd.equals("stop")) {
            logging = false;
            out.add(line("8#OK", 0));
        } else if (cmd.startsWith("set")) {
            setClock(cmd.substring(3), now);
            out.add(line("8#OK", 0));
        } else if (cmd.equals("erase")) {
            header = null;
            records.clear();
            logging = false;
            out.add(line("8#OK", 1000));
        } else if (cmd.equals("find")) {
            out.add(line(String.format("7#%06X", image().length), 0));
        } else if (cmd.startsWith("read")) {
            read(cmd.substring(4), out);
        }
        return out;
    }

    // ---- commands ----

    /** meas~: runs the measurement commands; below 1.4 only the logged sensor, with its ID. */
    private void measure(List<Line> out) {
        List<String> cmds = commands();
        char first = cmds.isEmpty() ? '0' : cmds.get(0).charAt(0);
        if (version < 14) {
            Sensor s = sensor(first);
            if (s == null) {
                out.add(line("?!", 0));                  // address query unanswered
            } else {
                out.add(line(first + "I!" + s.id(), 0));
            }
        }
        for (String c : cmds) {
            if (version < 14 && (c.charAt(0) != first || sensor(first) == null)) continue;
            String r = sdi12(c);
            if (r == null) {
                out.add(line("3#TMFail", 100));
                continue;
            }
            out.add(line(c + r, 0));
            Sensor s = sensor(c.charAt(0));
            // the D0! line follows every M; with no values it carries no data
            if (isMeasure(c)) out.add(line(s.addr + "D0!" + s.data, count(s.data) > 0 ? s.waitSec * 1000L : 0));
        }
        out.add(batteryLine());
    }

    /** tran<sdi12>~: 8#OK, then the sensor's reply as T#..., or 3#TMFail when none answers. */
    private void transparent(String c, List<Line> out) {
        out.add(line("8#OK", 0));
        String r = sdi12(c);
        if (r == null) {
            out.add(line("3#TMFail", 100));
            return;
        }
        out.add(line("T#" + r, sdi12Ms(c, r)));
        Sensor s = sensor(r.charAt(0));
        if (isMeasure(c) && s != null && count(s.data) > 0) out.add(line("T#" + s.addr, s.waitSec * 1000L)); // service request
    }

    private void read(String hex, List<Line> out) {
        int addr;
        try {
            addr = Integer.parseInt(hex.trim(), 16);
        } catch (NumberFormatException e) {
            return;
        }
        byte[] img = image();
        byte[] block = new byte[BLOCK];
        for (int i = 0; i < BLOCK; i++) block[i] = addr + i < img.length ? img[addr + i] : (byte) 0xFF;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes("9#".getBytes(StandardCharsets.ISO_8859_1));
        if (version <= 12) {                                  // binary flash: sent as hex
            StringBuilder h = new StringBuilder();
            for (byte b : block) h.append(String.format("%02X", b & 0xFF));
            o.writeBytes(h.toString().getBytes(StandardCharsets.ISO_8859_1));
        } else {                                              // text flash: sent as it is
            o.writeBytes(block);
        }
        o.writeBytes("\r\n".getBytes(StandardCharsets.ISO_8859_1));
        out.add(new Line(o.toByteArray(), 0));
    }

    /**
     * One SDI-12 exchange on the bus: the sensor's reply without CRLF, or null when no sensor
     * answers. Handles ?!, a!, aI!, aAb!, aM!/aMn! (reply atttn) and aDn!.
     */
    private String sdi12(String c) {
        if (c.equals("?!")) return sensors.isEmpty() ? null : String.valueOf(lowestAddr());
        if (c.length() < 2 || !c.endsWith("!")) return null;
        Sensor s = sensor(c.charAt(0));
        if (s == null) return null;
        String body = c.substring(1, c.length() - 1);
        if (body.isEmpty()) return String.valueOf(s.addr);
        if (body.equals("I")) return s.id();
        if (body.length() == 2 && body.charAt(0) == 'A') {
            char b = body.charAt(1);
            if (!Character.isLetterOrDigit(b) || b > 'z' || (b != s.addr && sensor(b) != null)) return null;
            s.addr = b;
            return String.valueOf(b);
        }
        if (isMeasure(c)) {
            s.data = s.values.getOrDefault(body.length() == 1 ? 0 : body.charAt(1) - '0', "");
            int n = count(s.data);
            return s.addr + String.format("%03d", n == 0 ? 0 : s.waitSec) + n;
        }
        if (body.length() == 2 && body.charAt(0) == 'D' && Character.isDigit(body.charAt(1))) {
            return s.addr + (body.charAt(1) == '0' ? s.data : "");
        }
        return null;
    }

    /**
     * Time an exchange takes on the SDI-12 bus: break and marking, then command and reply with
     * CRLF at 1200 baud, 10 bits a character.
     */
    private static long sdi12Ms(String cmd, String reply) {
        return 12 + 8 + (cmd.length() + reply.length() + 2) * 25L / 3;
    }

    // ---- memory ----

    /**
     * Erases the flash and writes a new header naming the sensors of the measurement commands.
     * False (and nothing changed) when one of those addresses has no sensor.
     */
    private boolean writeHeader(String startTime) {
        List<Character> addrs = new ArrayList<>();
        for (String c : commands()) if (!addrs.contains(c.charAt(0))) addrs.add(c.charAt(0));
        if (addrs.isEmpty()) return false;
        for (char a : addrs) if (sensor(a) == null) return false;
        String minutes = interval.split(" ")[0];
        StringBuilder h = new StringBuilder(startTime).append(':');
        Sensor first = sensor(addrs.get(0));
        if (version <= 12) {            // YYMMDD01hhmmss:<min>:<serial6>:<ID>: + pad to even
            h.append(minutes).append(':').append(serial).append(':').append(first.id()).append(':');
            if (h.length() % 2 == 1) h.append('\0');
        } else if (version == 13) {     // YYMMDD01hhmmss:<min>:<ID>:[<serial>:] (serial for ESIENVIR and RIOTTECH ...023 IDs)
            h.append(minutes).append(':').append(first.id()).append(':');
            String id = first.id();
            if (id.contains("ESIENVIR") || (id.contains("RIOTTECH") && id.length() >= 20 && id.substring(17, 20).equals("023"))) {
                h.append(serial).append(':');
            }
        } else {                        // YYMMDD01hhmmss:<name>:<min>:<cmds>:<ID>:...
            h.append(name).append(':').append(minutes).append(':').append(measure).append(':');
            for (char a : addrs) h.append(sensor(a).id()).append(':');
        }
        header = h.toString().getBytes(StandardCharsets.UTF_8);
        loggedAddr = first.addr;
        records.clear();
        return true;
    }

    /** The flash contents up to the end of data (the bytes find~ reports). */
    private byte[] image() {
        if (header == null) return new byte[0];
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(header);
        for (String rec : records) {
            String[] fields = rec.split(":");
            if (version <= 12) {        // big-endian signed words, value x 100
                for (String f : fields) {
                    if (f.length() < 2 || f.charAt(0) != loggedAddr || f.contains("$")) continue;
                    for (String v : f.substring(2).replace("+", " +").replace("-", " -").trim().split(" ")) {
                        if (v.isEmpty()) continue;
                        int w = (int) Math.max(-32768, Math.min(32767, Math.round(Double.parseDouble(v) * 100)));
                        o.write(w >> 8);
                        o.write(w);
                    }
                }
                continue;
            }
            StringBuilder t = new StringBuilder();
            if (version == 13) {        // <i><values>: for the logged sensor
                for (String f : fields) if (f.length() >= 2 && f.charAt(0) == loggedAddr) t.append(f.substring(1)).append(':');
            } else {                    // 1.4/2.0: ':' + fields + ':' ("::" between readings); 3.0: '@' + fields + ':'
                t.append(version >= 30 ? "@" : ":");
                for (String f : fields) if (!f.isEmpty()) t.append(f).append(':');
            }
            o.writeBytes(t.toString().getBytes(StandardCharsets.UTF_8));
        }
        return o.toByteArray();
    }

    // ---- helpers ----

    private boolean setInterval(String spec) {
        String[] p = spec.trim().split("\\s+");
        try {
            for (String s : p) Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return false;
        }
        if (p.length != 1 && p.length != 3) return false;
        interval = String.join(" ", p);
        return true;
    }

    private void setClock(String t, long now) {
        if (!t.matches("\\d{14}")) return;
        try {
            clockAtRef = LocalDateTime.parse(t.substring(0, 6) + t.substring(8), DateTimeFormatter.ofPattern("yyMMddHHmmss"));
        } catch (RuntimeException e) {
            return;                                           // not a date: the clock keeps running
        }
        clockMid = t.substring(6, 8);
        clockRef = now;
    }

    /** Lets the clock loaded from the config run from the caller's time now (and the logging timer). */
    public synchronized void clockStartsAt(long now) {
        clockRef = now;
        nextReadingMs = now + intervalMs();
    }

    /**
     * Time passes for the logger faster than for the phone: its clock and its logging timer move
     * on by ms at once (the readings falling due in that time are logged). now: the caller's clock.
     */
    public synchronized void timePasses(long ms, long now) {
        clockRef -= ms;
        nextReadingMs -= ms;
        logDueReadings(now);
    }

    /** Takes the readings that have fallen due by now while logging. */
    private void logDueReadings(long now) {
        while (logging && header != null && nextReadingMs <= now && records.size() < MAX_READINGS) {
            String r = reading();
            if (!r.isEmpty()) records.add(r);
            nextReadingMs += intervalMs();
        }
    }

    /** One reading: "<a><i><values>" for each measurement command with values, joined by ':'. */
    private String reading() {
        StringBuilder r = new StringBuilder();
        for (String c : commands()) {
            Sensor s = sensor(c.charAt(0));
            if (s == null || !isMeasure(c)) continue;
            int i = c.length() == 3 ? 0 : c.charAt(2) - '0';
            String v = s.values.getOrDefault(i, "");
            if (count(v) == 0) continue;
            if (r.length() > 0) r.append(':');
            r.append(s.addr).append(i).append(v);
        }
        return r.toString();
    }

    private long intervalMs() {
        return Math.max(1, Integer.parseInt(interval.split(" ")[0])) * 60_000L;
    }

    private String clockText(long now) {
        LocalDateTime t = clockAtRef.plusNanos(Math.max(0, now - clockRef) * 1_000_000L);
        return String.format(t.format(CLOCK), clockMid);
    }

    /** The measurement string as commands, e.g. "0M!0M1!" -> [0M!, 0M1!]. */
    private List<String> commands() {
        List<String> l = new ArrayList<>();
        for (String c : measure.split("!")) if (!c.isEmpty()) l.add(c + "!");
        return l;
    }

    private static boolean isMeasure(String c) {
        return c.matches(".M[0-9]?!");
    }

    private Sensor sensor(char addr) {
        for (Sensor s : sensors) if (s.addr == addr) return s;
        return null;
    }

    private char lowestAddr() {
        char a = Character.MAX_VALUE;
        for (Sensor s : sensors) if (s.addr < a) a = s.addr;
        return a;
    }

    /** Number of values in an SDI-12 data string: one per sign. */
    private static int count(String values) {
        return values.length() - values.replaceAll("[+-]", "").length();
    }

    private static Line line(String text, long waitMs) {
        return new Line((text + "\r\n").getBytes(StandardCharsets.UTF_8), waitMs);
    }
}
