/*
 * Phone stand-in, the launcher: starts an activity of the app in Robolectric, with the stand-in
 * logger in range, and carries out the user actions typed on standard input, one a line:
 *   tap <id|text> [row]   hold <id|text>   pick <text>   type <text>   press <button text>
 *   select <id> <index> [row]   drag <id|text> <degrees>   back   wait <seconds>   screen   quit
 *   start <Activity> [key=value | key:int=n | key:char=c ...]
 * Arguments: [--logger <config>|none] [--storage <folder>] [Activity] [key=value | key:int=n | key:char=c ...]
 * The folder stands for the phone's shared storage (Documents/GPReader lands in it).
 */
package stubs;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public class Phone {
    public static void main(String[] args) {
        StringBuilder extras = new StringBuilder();
        System.setProperty("phone.logger", "none");
        System.setProperty("phone.storage", "target/phone-storage");
        System.setProperty("phone.activity", "MainActivity");
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--logger")) {
                System.setProperty("phone.logger", args[++i]);
            } else if (args[i].equals("--storage")) {
                System.setProperty("phone.storage", args[++i]);
            } else if (args[i].contains("=")) {
                extras.append(args[i]).append('\n');
            } else {
                System.setProperty("phone.activity", args[i]);
            }
        }
        System.setProperty("phone.extras", extras.toString());
        Result result = new JUnitCore().run(PhoneSession.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
