/*
 * Phone stand-in: the session Phone runs inside Robolectric. It reads the settings Phone left in
 * system properties, starts the activity and carries out the typed actions.
 */
package stubs;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * Runs as a single Robolectric test: it builds a Host over the storage folder and an optional
 * logger from the system properties Phone sets, starts the chosen activity, then reads actions
 * from standard input until quit, end of input or the host closes. After each handled action it
 * pumps 300 ms and prints what changed; bad arguments only print a message.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneSession {
    @Test
    public void run() throws Exception {
        String loggerCfg = System.getProperty("phone.logger");
        LoggerStandIn logger = loggerCfg.equals("none") ? null : LoggerStandIn.load(new File(loggerCfg));
        Host host = new Host(new File(System.getProperty("phone.storage")).getAbsoluteFile(), logger, System.out);
        if (logger != null) System.out.println("[logger " + logger.bleName() + " in range]");

        start(host, System.getProperty("phone.activity"), System.getProperty("phone.extras").split("\n"));
        host.printScreen();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (!host.closed() && (line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("$ " + line);
            String verb = line.split("\\s+", 2)[0];
            String arg = line.length() > verb.length() ? line.substring(verb.length()).trim() : "";
            try {
                switch (verb) {
                    case "tap":
                        try {
                            host.tap(arg);
                        } catch (IllegalArgumentException e) {  // tap <id|text> <row>: a view in a list row
                            // The retry happens only when the argument ends in a space and digits,
                            // so "tap save 2" becomes tap("save", 2); otherwise the first error
                            // stands.
                            if (!arg.matches(".+\\s\\d+")) throw e;
                            int sp = arg.lastIndexOf(' ');
                            host.tap(arg.substring(0, sp).trim(), Integer.parseInt(arg.substring(sp + 1)));
                        }
                        break;
                    case "hold": host.hold(arg); break;
                    case "pick": host.pick(arg); break;
                    case "type": host.type(arg); break;
                    case "press": host.press(arg); break;
                    case "select":
                        String[] parts = arg.split("\\s+");
                        host.select(parts[0], Integer.parseInt(parts[1]), parts.length > 2 ? Integer.parseInt(parts[2]) : -1);
                        break;
                    case "drag":
                        int at = arg.lastIndexOf(' ');
                        host.drag(arg.substring(0, at).trim(), Double.parseDouble(arg.substring(at + 1)));
                        break;
                    case "back": host.back(); break;
                    case "start":
                        String[] words = arg.split("\\s+");
                        start(host, words[0], Arrays.copyOfRange(words, 1, words.length));
                        break;
                    case "wait": host.pump((long) (Double.parseDouble(arg) * 1000)); break;
                    case "screen": host.printScreen(); continue;
                    case "quit": return;
                    default: System.out.println("  ? unknown action"); continue;
                }
            } catch (IllegalArgumentException e) {
                System.out.println("  ! " + e.getMessage());
                continue;
            }
            host.pump(300);
            host.printChanges();
        }
    }

    /** Starts the activity by class name with extras key=value, key:int=n or key:char=c. */
    private static void start(Host host, String name, String[] extras) {
        Class<? extends Activity> cls;
        try {
            cls = activityClass(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no activity " + name);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        for (String extra : extras) {
            if (extra.isEmpty()) continue;
            if (extra.indexOf('=') < 0) throw new IllegalArgumentException("an extra is key=value: " + extra);
            String key = extra.substring(0, extra.indexOf('='));
            String value = extra.substring(extra.indexOf('=') + 1);
            if (key.endsWith(":int")) {
                intent.putExtra(key.substring(0, key.length() - 4), Integer.parseInt(value));
            } else if (key.endsWith(":char")) {
                intent.putExtra(key.substring(0, key.length() - 5), value.charAt(0));
            } else {
                intent.putExtra(key, value);
            }
        }
        host.start(cls, intent);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) throws ClassNotFoundException {
        for (String prefix : new String[]{"", "com.talrobex.gpreader.", "com.talrobex.gpreader.unittest."}) {
            try {
                return (Class<? extends Activity>) Class.forName(prefix + name);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new ClassNotFoundException(name);
    }
}
