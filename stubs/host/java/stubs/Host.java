/*
 * Phone stand-in: the parts of a phone that Robolectric leaves out. It runs the main looper in real
 * time, runs the services the app starts, keeps the activity stack (results go back to the
 * activity that asked), offers the stand-in logger to the app's BLE scans, grants the app's
 * permissions, turns Bluetooth on, maps shared storage to a folder, and performs user actions on
 * the front window (a showing dialog, else the top activity), printing what the screen shows.
 * Stubs.Phone reads the actions from standard input; the tests call the same methods.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.Selection;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class Host {
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    private final PrintStream out;
    private final Application app;
    private final LoggerStandIn logger;
    private final Deque<Screen> stack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId = 0;
    private long lastTick = System.currentTimeMillis();
    private List<String> shown = new ArrayList<>();
    private int toasts = 0;

    public Host(File storage, LoggerStandIn logger, PrintStream out) throws Exception {
        this.out = out;
        this.logger = logger;
        app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // a notification sound, for RingtoneManager
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI), new ShadowMediaPlayer.MediaInfo());
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        if (logger != null) {
            logger.install();
        }
    }

    /** The folder that stands for Documents/GPReader on the phone. */
    public static File dataDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "GPReader");
    }

    /**
     * Starts an activity, as `am start -n` would; no result goes back. Over a screen of the app it
     * opens through that screen's own startActivity, as the app opens its screens.
     */
    public Activity start(Class<? extends Activity> cls, Intent intent) {
        if (stack.isEmpty()) {
            stack.push(new Screen(Robolectric.buildActivity(cls, intent).setup(), -1));
        } else {
            top().startActivity(intent);
        }
        pump(300);
        shown = snapshot();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    public boolean closed() {
        return stack.isEmpty();
    }

    /** Lets the phone run for ms milliseconds of real time. */
    public void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            long now = System.currentTimeMillis();
            // The main looper advances only inside pump, by the real time since the previous pump.
            // Main-thread work posted between calls therefore waits for the next pump, unlike a
            // phone, whose looper runs all the time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastTick)));
            lastTick = now;
            if (logger != null) {
                logger.offerToScans();
            }
            runStartedServices();
            followActivities();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end && !stack.isEmpty());
    }

    /** Lets the phone run until the screen shows the text, for at most maxMs. */
    public boolean waitFor(String text, long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        while (!screenText().contains(text)) {
            if (System.currentTimeMillis() > end || stack.isEmpty()) return false;
            pump(100);
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> sc = services.get(name);
            try {
                if (sc == null) {
                    sc = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, sc);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            sc.withIntent(intent).startCommand(0, ++startId);
        }
    }

    @SuppressWarnings("unchecked")
    private void followActivities() {
        if (stack.isEmpty()) return;
        Screen top = stack.peek();
        Activity activity = top.controller.get();
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            Intent intent = started.intent;
            if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                try {
                    Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                    top.controller.pause();
                    stack.push(new Screen(Robolectric.buildActivity(cls, intent).setup(), started.requestCode));
                    top.controller.stop();
                    out.println("[opened " + cls.getSimpleName() + "]");
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                return;
            }
            // An intent for another app is only printed and then dropped, whereas on a phone the
            // system would open that app.
            out.println("[intent for another app: " + intent.getAction() + " " + intent.getDataString() + "]");
        }
        if (activity.isFinishing()) {
            stack.pop();
            int resultCode = shadowOf(activity).getResultCode();
            Intent data = shadowOf(activity).getResultIntent();
            top.controller.pause().stop().destroy();
            out.println("[closed " + activity.getClass().getSimpleName() + "]");
            if (!stack.isEmpty()) {
                Screen back = stack.peek();
                back.controller.restart();
                if (top.requestCode >= 0) {
                    shadowOf(back.controller.get()).callOnActivityResult(top.requestCode, resultCode, data);
                }
                back.controller.resume();
            }
        }
    }

    // ---------------------------------------------------------------- the front window

    public Dialog frontDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) return dialogs.get(i);
        }
        return null;
    }

    private View frontRoot() {
        Dialog d = frontDialog();
        if (d != null) return d.getWindow().getDecorView();
        return top() == null ? null : top().getWindow().getDecorView();
    }

    /** The front window's texts, each with its view id. */
    public List<String> snapshot() {
        List<String> lines = new ArrayList<>();
        View root = frontRoot();
        if (root != null) collect(root, lines);
        return lines;
    }

    public String screenText() {
        return String.join("\n", snapshot());
    }

    private String idName(View v) {
        if (v.getId() == View.NO_ID) return "";
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    private void collect(View v, List<String> lines) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof Spinner) {
            Object item = ((Spinner) v).getSelectedItem();
            lines.add(idName(v) + ": " + item);
        } else if (v instanceof AdapterView) {
            ListAdapter adapter = (ListAdapter) ((AdapterView<?>) v).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                List<String> row = new ArrayList<>();
                collect(adapter.getView(i, null, (ViewGroup) v), row);
                lines.add(idName(v) + "[" + i + "]: " + String.join(" | ", row));
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), lines);
        } else if (v instanceof TextView) {
            String text = ((TextView) v).getText().toString();
            if (v instanceof CompoundButton) text = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + text;
            if (!text.trim().isEmpty() || v instanceof EditText) {
                String id = idName(v);
                lines.add((id.isEmpty() ? "" : id + ": ") + text.trim().replace("\n", " / ") + (v.isEnabled() ? "" : " (disabled)"));
            }
        }
    }

    private View find(View v, final String key) {
        return first(v, new Predicate<View>() {
            public boolean test(View x) {
                return key.equals(idName(x)) || x instanceof TextView && !(x instanceof EditText)
                        && ((TextView) x).getText().toString().trim().equalsIgnoreCase(key);
            }
        });
    }

    private View findOrFail(String key) {
        View root = frontRoot();
        View v = root == null ? null : find(root, key);
        if (v == null) throw new IllegalArgumentException("no view \"" + key + "\" on the screen");
        return v;
    }

    private <T extends View> T first(View v, Class<T> type) {
        return type.cast(first(v, type::isInstance));
    }

    /** The first visible view, in the window's order, that matches; list rows are not entered. */
    private View first(View v, Predicate<View> match) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (match.test(v)) return v;
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = first(g.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- user actions

    /** A disabled view takes no touch: nothing happens, and the phone says so. */
    private static View enabled(View v, String key) {
        if (!v.isEnabled()) throw new IllegalArgumentException("\"" + key + "\" is disabled: nothing happens");
        return v;
    }

    public void tap(String key) {
        enabled(findOrFail(key), key).performClick();
    }

    /** Taps the view with this id or text inside row `row` of the front window's list. */
    public void tap(String key, int row) {
        enabled(inRow(key, row), key).performClick();
    }

    /** The front window's list (not a spinner). */
    private AbsListView list() {
        AbsListView list = first(frontRoot(), AbsListView.class);
        if (list == null) throw new IllegalArgumentException("no list on the screen");
        return list;
    }

    private View inRow(String key, int row) {
        AbsListView list = list();
        if (row < 0 || row >= list.getCount()) throw new IllegalArgumentException("no list row " + row);
        View item = list.getChildAt(row - list.getFirstVisiblePosition());
        if (item == null) item = list.getAdapter().getView(row, null, list);
        View v = find(item, key);
        if (v == null) throw new IllegalArgumentException("no view \"" + key + "\" in list row " + row);
        return v;
    }

    public void hold(String key) {
        enabled(findOrFail(key), key).performLongClick();
    }

    /**
     * A finger goes down at the top of the view's ring (0.8 of its radius from its centre), moves
     * round it clockwise in 10-degree steps to the given angle (0 at the top) and lifts.
     */
    public void drag(String key, double degrees) {
        View v = enabled(findOrFail(key), key);
        float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f, r = Math.min(cx, cy) * 0.8f;
        long t = SystemClock.uptimeMillis();
        int action = MotionEvent.ACTION_DOWN;
        for (double a = 0; ; a = Math.min(degrees, a + 10)) {
            double rad = Math.toRadians(a);
            float x = cx + (float) (r * Math.sin(rad)), y = cy - (float) (r * Math.cos(rad));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, action, x, y, 0));
            action = MotionEvent.ACTION_MOVE;
            if (a >= degrees) {
                v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
                return;
            }
        }
    }

    /** Picks the first item of the front window's list whose text contains the given text. */
    public void pick(String text) {
        AbsListView list = list();
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            List<String> row = new ArrayList<>();
            View item = adapter.getView(i, null, (ViewGroup) list);
            collect(item, row);
            if (String.join(" ", row).contains(text)) {
                list.performItemClick(item, i, adapter.getItemId(i));
                return;
            }
        }
        throw new IllegalArgumentException("no list item \"" + text + "\"");
    }

    /** Replaces the text of the focused (else the first) text field, entering it a key at a time. */
    public void type(String text) {
        View root = frontRoot();
        View focused = root.findFocus();
        EditText edit = focused instanceof EditText ? (EditText) focused : first(root, EditText.class);
        if (edit == null) throw new IllegalArgumentException("no text field on the screen");
        edit.getText().clear();
        for (char key : text.toCharArray()) {
            Editable e = edit.getText();
            e.replace(Selection.getSelectionStart(e) < 0 ? e.length() : Selection.getSelectionStart(e),
                    Selection.getSelectionEnd(e) < 0 ? e.length() : Selection.getSelectionEnd(e), String.valueOf(key));
        }
    }

    public void press(String buttonText) {
        Dialog d = frontDialog();
        View b = d == null ? null : find(d.getWindow().getDecorView(), buttonText);
        if (b == null) throw new IllegalArgumentException("no dialog button \"" + buttonText + "\"");
        b.performClick();
    }

    /** Touches the spinner (or the one in list row `row`, when row >= 0) and chooses item index. */
    public void select(String id, int index, int row) {
        Spinner spinner = (Spinner) enabled(row < 0 ? findOrFail(id) : inRow(id, row), id);
        if (index < 0 || index >= spinner.getCount()) throw new IllegalArgumentException("no item " + index + " in " + id);
        long t = SystemClock.uptimeMillis();
        spinner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        spinner.setSelection(index);
    }

    public void select(String id, int index) {
        select(id, index, -1);
    }

    public void back() {
        Dialog d = frontDialog();
        if (d != null) {
            d.onBackPressed();
        } else if (top() != null) {
            top().onBackPressed();
        }
    }

    // ---------------------------------------------------------------- output

    /** Prints the lines that are new on the screen since the last call, and any new toast. */
    public void printChanges() {
        List<String> now = snapshot();
        for (String line : now) {
            if (!shown.contains(line)) out.println("  > " + line);
        }
        shown = now;
        List<android.widget.Toast> all = shadowOf(app).getShownToasts();
        if (all.size() > toasts) {
            out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
            toasts = all.size();
        }
    }

    public void printScreen() {
        Dialog d = frontDialog();
        out.println("== " + (d != null ? "dialog over " : "") + (top() == null ? "(closed)" : top().getClass().getSimpleName()));
        shown = snapshot();
        for (String line : shown) out.println("  " + line);
    }
}
