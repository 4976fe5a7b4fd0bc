/*
 * The start: runs the stand-in TV and the app in Robolectric, its host, and takes typed commands
 * from stdin or from a file (see README, "Start"). The application is the manifest's; the first
 * screen is the manifest's launcher activity, created as Android would, with Wi-Fi and Bluetooth on.
 *
 *   mvn -q test-compile exec:java -Dexec.args="[--name NAME] [--pin PIN] [--second NAME] [--tv HOST:PORT] [FILE]"
 *
 * --tv points discovery at a stand-in TV that runs outside the host (host/audio-netns.sh).
 */
package com.tallavik.pearlyn.beam.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.tallavik.cux.Singletons;
import com.tallavik.pearlyn.beam.audio.BeamAudioManager;
import com.tallavik.pearlyn.beam.command.MicrophoneCommand;
import com.tallavik.pearlyn.beam.core.ActivitySetup;
import com.tallavik.pearlyn.beam.core.BeamApplication;
import com.tallavik.pearlyn.beam.core.RemoteDeviceListener;
import com.tallavik.pearlyn.beam.utils.MediaInfoHelper;
import com.tallavik.stubs.tv.StandInTv;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

/**
 * Runs as a single JUnit test under Robolectric at SDK 35 with native graphics, so views measure
 * and draw into real bitmaps. main reaches it only through JUnitCore.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BeamHost {
    /**
     * Used both to look up the launch intent and to resolve id names in the app's resources.
     */
    private static final String PACKAGE = "com.tallavik.pearlyn.beam";
    /** The app opens the media-info socket on this port of the TV. */
    private static final int MEDIA_INFO_PORT = 21455;

    /** Robolectric runs the session below as a test; the arguments reach it as system properties. */
    public static void main(String[] args) {
        // Tells Robolectric not to use its preinstrumented Android jars. The property must be set
        // before JUnitCore starts the runner.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Each option takes the next argument as its value, and the ++i skips that value. For
        // example, --pin 9999 sets beam.host.pin to 9999.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--name") || args[i].equals("--pin") || args[i].equals("--second") || args[i].equals("--tv")) {
                System.setProperty("beam.host." + args[i].substring(2), args[++i]);
            } else {
                // Any other argument is the command file. If more than one is given, the last one
                // wins.
                System.setProperty("beam.host.file", args[i]);
            }
        }
        // JUnit builds the test class itself, so system properties are the only way the arguments
        // reach session.
        Result result = new JUnitCore().run(BeamHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status is 0 only when the session test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The activities as Android would stack them, the top last. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Runs in parallel with stack, index for index: true once that activity has been stopped.
     * launch, finish and home keep the two lists the same length.
     */
    private final List<Boolean> stopped = new ArrayList<>();
    private Application application;
    private StandInTv tv;
    /**
     * Counts how many of Robolectric's recorded toasts have already been printed, so settle prints
     * only newer ones. newProcess sets it back to 0.
     */
    private int toastsShown;
    /**
     * Reused for every frame step draws. frameBitmap is replaced only when a window's size differs
     * from the last one drawn.
     */
    private final Canvas frame = new Canvas();
    private Bitmap frameBitmap;

    @Test
    public void session() throws IOException, ClassNotFoundException, InterruptedException {
        String outside = System.getProperty("beam.host.tv");
        // With --tv no local TVs are made, so the list is empty and the finally block stops
        // nothing.
        List<StandInTv> tvs = outside == null ? standInTvs() : List.of();
        String file = System.getProperty("beam.host.file");
        try (BufferedReader in = new BufferedReader(file == null ? new InputStreamReader(System.in) : new FileReader(file))) {
            if (outside == null) {
                start(tvs.toArray(new StandInTv[0]));
            } else {
                start(outside);
            }
            // Only stdin gets a reader thread. When commands come from a file, lines are read
            // directly, and time passes for the app only through wait.
            BlockingQueue<Optional<String>> typed = file == null ? typed(in) : null;
            for (String line = next(in, typed); line != null; line = next(in, typed)) {
                line = line.trim();
                // Blank lines and lines starting with # are skipped without being echoed.
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                if (line.equals("quit")) {
                    break;
                }
                try {
                    run(line);
                } catch (IllegalArgumentException e) {
                    System.out.println("error: " + e.getMessage());
                } catch (Exception e) {
                    System.out.print("error: ");
                    e.printStackTrace(System.out);
                }
                // For example, back on the only screen finishes it, and with nothing left to
                // drive, the session ends.
                if (stack.isEmpty()) {
                    System.out.println("host: the app has no screen left");
                    break;
                }
            }
        } finally {
            // The local TVs are stopped even when a command or startup throws.
            tvs.forEach(StandInTv::stop);
        }
    }

    /** Stdin's lines as they are typed, read on a thread of their own; empty at the end of the input. */
    private static BlockingQueue<Optional<String>> typed(BufferedReader in) {
        BlockingQueue<Optional<String>> typed = new LinkedBlockingQueue<>();
        // Blocking reads happen off the main thread, so the main looper can keep running while the
        // user types.
        Thread reader = new Thread(() -> {
            try {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    typed.add(Optional.of(line));
                }
            } catch (IOException e) {
                System.out.println("host: stdin: " + e.getMessage());
            }
            // The queue cannot hold null, so an empty Optional marks the end of input. next turns
            // it back into null.
            typed.add(Optional.empty());
        }, "stdin");
        // As a daemon, a reader still blocked on stdin does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        return typed;
    }

    /** The next command line; while stdin holds none, time goes on for the app as in wait. */
    private String next(BufferedReader in, BlockingQueue<Optional<String>> typed)
            throws IOException, ClassNotFoundException, InterruptedException {
        if (typed == null) {
            // File mode returns null at end of file, which ends the session loop.
            return in.readLine();
        }
        Optional<String> line;
        // While nothing has been typed, each step advances the main looper by the real time since
        // the last one, about 10 ms per turn. This lets timers and background posts run between
        // commands.
        for (long last = System.currentTimeMillis(); (line = typed.poll()) == null; ) {
            last = step(last);
        }
        return line.orElse(null);
    }

    /** The stand-in TV on loopback and, with --second, a second one for the device list. */
    private List<StandInTv> standInTvs() throws IOException {
        String name = System.getProperty("beam.host.name", "Living Room");
        String pin = System.getProperty("beam.host.pin", "1234");
        Consumer<String> out = line -> System.out.println("tv: " + line);
        StandInTv tv;
        try {
            // The first TV asks for MEDIA_INFO_PORT, where the app looks for the media-info
            // socket.
            tv = new StandInTv(name, pin, "127.0.0.1", 0, 0, MEDIA_INFO_PORT, out);
        } catch (BindException e) {
            System.out.println("host: TCP " + MEDIA_INFO_PORT + " is taken; the TV's media-info socket takes a free port");
            // Same TV with 0 in the media-info place. As the message says, it then takes a free
            // port.
            tv = new StandInTv(name, pin, "127.0.0.1", 0, 0, 0, out);
        }
        tv.start();
        // A second TV on the network, for the device list: its PIN is 5678.
        String second = System.getProperty("beam.host.second");
        List<StandInTv> tvs = new ArrayList<>(List.of(tv));
        if (second != null) {
            // Started only after the first TV, so it is tvs.get(1). Its output lines are prefixed
            // "tv2:".
            tvs.add(new StandInTv(second, "5678", "127.0.0.1", 0, 0, 0, line -> System.out.println("tv2: " + line)));
            tvs.get(1).start();
        }
        return tvs;
    }

    /**
     * Points discovery at the TVs (the first one takes the `tv` command), turns Wi-Fi and
     * Bluetooth on and creates the manifest's launcher activity.
     */
    public void start(StandInTv... tvs) throws ClassNotFoundException {
        // Only the first TV is kept for the tv command. An empty array fails here with
        // ArrayIndexOutOfBoundsException.
        tv = tvs[0];
        List<String> addresses = new ArrayList<>();
        for (StandInTv each : tvs) {
            addresses.add("127.0.0.1:" + each.getDiscoveryPort());
        }
        start(String.join(",", addresses));
    }

    /** The same for TVs outside the host: discovery goes to these host:port addresses. */
    public void start(String discovery) throws ClassNotFoundException {
        // Takes the application Robolectric built from the manifest. newProcess later replaces
        // this field.
        application = RuntimeEnvironment.getApplication();
        // Set before the launcher activity is created, so anything that reads it during startup
        // sees these addresses.
        System.setProperty("tv.remote.discovery", discovery);
        wifi(true);
        bluetooth(true);
        // The shadow microphone answers at once; this one gives 20 ms of 16 kHz 16-bit sound per 20 ms.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // An interrupted read reports 0 bytes rather than throwing.
                    return 0;
                }
                // 16000 samples a second × 2 bytes × 0.02 s = 640 bytes, capped at the buffer size
                // the caller asked for.
                return Math.min(sizeInBytes, 640);
            }
        });
        open();
    }

    /** Opens the app from the launcher: the manifest's MAIN/LAUNCHER activity. */
    public void open() throws ClassNotFoundException {
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(PACKAGE);
        if (launcher == null) {
            throw new IllegalStateException("the manifest has no MAIN/LAUNCHER activity");
        }
        // Goes through the same launch path as any other started activity, and then settle runs
        // what onCreate posted.
        launch(launcher);
        settle();
    }

    /** One command; then the app settles. */
    public void run(String line) throws Exception {
        command(line);
        // Settling after every command lets activities the command started or finished, and tasks
        // it posted, run before the next line is read.
        settle();
    }

    /** Closes every screen, the top first, as leaving the app for good does. */
    public void close() {
        while (!stack.isEmpty()) {
            // Finishing the top each time means each finish resumes the screen below, which the
            // next loop round then finishes.
            finish(stack.size() - 1);
        }
    }

    /**
     * The app's process ends and the launcher opens it again: its screens and application object
     * go, its saved settings stay, and the stand-in TVs keep running.
     */
    public void restart() throws Exception {
        close();
        // Its connections and threads end with the process.
        BeamApplication.getInstance().stop();
        // Runs after close and the application's own stop, so no activity or connection of the old
        // process is left when the statics are cleared.
        newProcess();
        System.out.println("host: the app's process ended; the launcher opens it again");
        open();
    }

    /**
     * A new process for the app: its receivers go and its static state starts afresh; a new
     * application object on the same base context (the same files and settings) is created.
     */
    public void newProcess() throws Exception {
        Application old = RuntimeEnvironment.getApplication();
        // Receivers registered by the old application are dropped, as they would be when its
        // process dies.
        shadowOf(old).clearRegisteredReceivers();
        // The statics below would survive in this JVM but not in a real new process, so each is
        // set back by hand. Those without a setter are written by name through ReflectionHelpers.
        Singletons.reset();
        MediaInfoHelper.stop();
        RemoteDeviceListener.setConnecting(false);
        ReflectionHelpers.setStaticField(RemoteDeviceListener.class, "pairing", false);
        ReflectionHelpers.setStaticField(RemoteDeviceListener.class, "imeActive", false);
        ReflectionHelpers.setStaticField(ActivitySetup.class, "isInstanceSaved", false);
        ReflectionHelpers.setStaticField(ActivitySetup.class, "btDialogShown", false);
        ReflectionHelpers.setStaticField(BeamAudioManager.class, "mInstance", null);
        MicrophoneCommand.active = false;
        // A fresh instance of the manifest's application class, made through its no-argument
        // constructor.
        application = old.getClass().getDeclaredConstructor().newInstance();
        Context base = old.getBaseContext();
        // Rewires the old base context three ways: its outer context becomes the new application,
        // Application.attach binds them, and the package info's mApplication points at the new
        // object.
        ReflectionHelpers.callInstanceMethod(base, "setOuterContext", ClassParameter.from(Context.class, application));
        ReflectionHelpers.callInstanceMethod(Application.class, application, "attach", ClassParameter.from(Context.class, base));
        ReflectionHelpers.setField(ReflectionHelpers.getField(base, "mPackageInfo"), "mApplication", application);
        // Makes RuntimeEnvironment.getApplication return the new object for later launches and
        // shadows.
        RuntimeEnvironment.application = application;
        toastsShown = 0;
        // onCreate runs last, after attach and after the statics are reset, so it starts from a
        // clean state.
        application.onCreate();
    }

    /** A radio turned on or off as the system does: its state, then the broadcasts of the change. */
    private void radio(String radio, String state) {
        // Anything but on or off is rejected with a usage message.
        if (!state.equals("on") && !state.equals("off")) {
            throw new IllegalArgumentException(radio + " on, or " + radio + " off");
        }
        boolean on = state.equals("on");
        if (radio.equals("wifi")) {
            wifi(on);
            // Sends the Wi-Fi state change first, then a network state change carrying the
            // NetworkInfo that wifi() just installed.
            application.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE,
                    on ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED));
            application.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                    application.getSystemService(ConnectivityManager.class).getNetworkInfo(ConnectivityManager.TYPE_WIFI)));
        } else {
            bluetooth(on);
            // The previous state is always the opposite of the new one.
            application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF)
                    .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, on ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON));
        }
    }

    private void bluetooth(boolean on) {
        shadowOf(application.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(on);
    }

    /** Wi-Fi on and connected to the network, with the internet; or off, with no network. */
    private void wifi(boolean on) {
        application.getSystemService(WifiManager.class).setWifiEnabled(on);
        ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        // When on, the info is connected and available. When off, it is disconnected and
        // unavailable.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, on, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // With Wi-Fi off there is no active network at all.
        shadowOf(connectivity).setActiveNetworkInfo(on ? wifi : null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        if (on) {
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            // Internet capability over Wi-Fi is attached to whatever network the connectivity
            // shadow now reports as active.
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        }
    }

    private void command(String line) throws Exception {
        // For example, "type email a b" gives "type" and "email a b". type then splits off
        // "email", so the typed text can contain spaces.
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "tap": tap(rest); break;
            case "swipe": swipe(rest.split("\\s+", 2)[0], rest.contains(" ") ? rest.split("\\s+", 2)[1] : ""); break;
            case "type": type(rest.split("\\s+", 2)[0], rest.contains(" ") ? rest.split("\\s+", 2)[1] : ""); break;
            case "key": key(keyCode(rest)); break;
            case "back": key(KeyEvent.KEYCODE_BACK); break;
            case "home": home(); break;
            case "notification": notification(rest); break;
            case "menu": key(KeyEvent.KEYCODE_MENU); break;
            // A bad number throws NumberFormatException, an IllegalArgumentException, so session
            // prints it as a plain error.
            case "wait": waitFor(Long.parseLong(rest)); break;
            case "texts": texts(); break;
            case "screenshot": screenshot(rest); break;
            case "tv": tv(rest); break;
            case "headset": headset(rest); break;
            // The command word itself tells radio which radio to switch.
            case "wifi": case "bluetooth": radio(words[0], rest); break;
            case "restart": restart(); break;
            default:
                throw new IllegalArgumentException("commands: tap <id|text>, swipe <id|text> <up|down|left|right>, type <id> <text>, key <KEYCODE_...>, back, menu,"
                        + " home, notification [tap|<id>], wait <ms>, texts, screenshot <file.png>, tv <line>,"
                        + " headset <in|out>, wifi <on|off>, bluetooth <on|off>, restart, quit");
        }
    }

    private void tv(String line) {
        // tv is set only by start with local TVs, so it stays null under --tv.
        if (tv == null) {
            throw new IllegalArgumentException("the TV runs outside the host: it takes no lines from here");
        }
        tv.command(line);
    }

    /** A wired headset plugged in or pulled out, as Android tells it: the sticky ACTION_HEADSET_PLUG. */
    private void headset(String state) {
        if (!state.equals("in") && !state.equals("out")) {
            throw new IllegalArgumentException("headset in, or headset out");
        }
        application.getSystemService(AudioManager.class).setWiredHeadsetOn(state.equals("in"));
        // Sticky, so a receiver registered later still receives the last plug state on
        // registration.
        application.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", state.equals("in") ? 1 : 0).putExtra("name", "Headset").putExtra("microphone", 0));
    }

    /**
     * Runs what the main looper holds one message at a time, starting, finishing and resuming
     * activities as Android would between two messages, until both are still.
     */
    private void settle() throws ClassNotFoundException {
        Looper main = Looper.getMainLooper();
        // Starts true so the loop runs at least once, even if the looper is idle on entry.
        boolean changed = true;
        while (changed || !shadowOf(main).isIdle()) {
            changed = false;
            // Activities started since the last round are launched in the order they were
            // requested.
            for (Intent intent = shadowOf(application).getNextStartedActivity(); intent != null;
                    intent = shadowOf(application).getNextStartedActivity()) {
                launch(intent);
                changed = true;
            }
            // Walks from the top down, so removing index i never shifts an entry that is still to
            // be checked.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    finish(i);
                    changed = true;
                }
            }
            if (!shadowOf(main).isIdle()) {
                // Only one task runs per round, so activity starts and finishes that the task
                // requests are handled before the next task.
                shadowOf(main).runOneTask();
                changed = true;
            }
        }
        // Toasts are printed once everything has settled, reading the text field from each toast's
        // shadow.
        List<Toast> toasts = shadowOf(application).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text"));
        }
    }

    private void launch(Intent intent) throws ClassNotFoundException {
        ComponentName component = intent.getComponent();
        if (component == null) {
            // Intents with no component, such as implicit ones, are not resolved. Only their
            // action is printed.
            System.out.println("external: " + intent.getAction());
            return;
        }
        Activity below = top();
        // The screen below counts as running unless it was stopped, for example by home. Only then
        // is it paused before the new one is created.
        boolean belowRunning = below != null && !stopped.get(stopped.size() - 1);
        if (belowRunning) {
            stack.get(stack.size() - 1).pause();
        }
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), intent);
        // Only the first screen on an empty stack is the task root.
        shadowOf(controller.get()).setIsTaskRoot(below == null);
        stack.add(controller);
        stopped.add(false);
        controller.create();
        if (controller.get().isFinishing()) {
            // finish() in onCreate goes straight to onDestroy.
            System.out.println("activity: " + name(controller.get()) + " finished in onCreate");
            controller.destroy();
            stack.remove(stack.size() - 1);
            stopped.remove(stopped.size() - 1);
            // The screen below was only paused, so it is resumed and not restarted.
            if (belowRunning) {
                stack.get(stack.size() - 1).resume();
            }
            return;
        }
        // Robolectric's lifecycle chain ends with this as the resumed top activity.
        controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        System.out.println("activity: " + name(controller.get()) + " started" + (below == null ? "" : " over " + name(below)));
        if (belowRunning) {
            // The old top is stopped only after the new one is visible, the same order Android
            // uses.
            stack.get(stack.size() - 2).stop();
            stopped.set(stopped.size() - 2, true);
        }
    }

    private void finish(int index) {
        ActivityController<? extends Activity> controller = stack.get(index);
        boolean wasTop = index == stack.size() - 1;
        // Only the top screen can be resumed, so only it is paused before stopping. A screen
        // already stopped skips both steps.
        if (wasTop && !stopped.get(index)) {
            controller.pause();
        }
        if (!stopped.get(index)) {
            controller.stop();
        }
        controller.destroy();
        stack.remove(index);
        stopped.remove(index);
        String line = "activity: " + name(controller.get()) + " finished";
        if (wasTop && !stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            // A stopped screen below goes through restart before being resumed, and its stopped
            // mark is cleared.
            if (stopped.get(stack.size() - 1)) {
                below.restart();
                stopped.set(stack.size() - 1, false);
            }
            below.resume().topActivityResumed(true);
            line += "; " + name(below.get()) + " resumed";
        }
        System.out.println(line);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private static String name(Activity activity) {
        return activity.getClass().getSimpleName();
    }

    /** The root views of the top activity's windows (its own, dialogs, popups), the topmost first. */
    private List<View> windows() {
        // Windows are added in order, so walking backwards puts the topmost first.
        List<View> views = WindowManagerGlobal.getInstance().getWindowViews();
        List<View> windows = new ArrayList<>();
        for (int i = views.size() - 1; i >= 0; i--) {
            View root = views.get(i);
            Activity owner = activityOf(root.getContext());
            for (ActivityController<? extends Activity> controller : stack) {
                // A decor view's context may not unwrap to its activity, so each stacked
                // activity's decor view is also compared directly.
                if (controller.get().getWindow().peekDecorView() == root) {
                    owner = controller.get();
                }
            }
            // Keeps shown windows owned by the top activity or by no activity at all, and drops
            // those of screens below.
            if (root.getVisibility() == View.VISIBLE && (owner == null || owner == top())) {
                windows.add(root);
            }
        }
        if (windows.isEmpty()) {
            throw new IllegalStateException("no window is shown");
        }
        return windows;
    }

    private static Activity activityOf(Context context) {
        // Unwraps wrappers until an Activity or a plain context is reached. Any other context
        // gives null.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    private int id(String name) {
        int id = application.getResources().getIdentifier(name, "id", PACKAGE);
        // An id name not in the app's resources is tried among the platform ids. 0 means neither
        // has it.
        return id != 0 ? id : application.getResources().getIdentifier(name, "id", "android");
    }

    /** A shown view with this id name or text, in the topmost window that has one. */
    private View find(String spec) {
        int id = id(spec);
        for (View root : windows()) {
            // An id of 0 goes straight to the text search. A view found by id but hidden also
            // falls back to text in the same window.
            View view = id == 0 ? null : root.findViewById(id);
            if (view == null || !visible(view)) {
                view = withText(root, spec);
            }
            if (view != null) {
                return view;
            }
        }
        // Reached only when no window has a visible match by either id or text.
        throw new IllegalArgumentException("no view with id or text \"" + spec + "\"");
    }

    /** Shown and at least partly inside its window. */
    private static boolean visible(View view) {
        // getGlobalVisibleRect returns false when the view is entirely clipped out of its window.
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    private static View withText(View view, String text) {
        if (!visible(view)) {
            return null;
        }
        // The && binds tighter than ||, so the content description is compared for every kind of
        // view, and text only for TextViews. Both comparisons ignore case.
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())
                || text.equalsIgnoreCase(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth first in child order, so the first match in layout order wins.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A list item is picked; any other view gets a touch down and up at its centre. */
    private void tap(String spec) {
        View view = find(spec);
        // If any ancestor sits directly inside an AbsListView, that ancestor is the row and the
        // tap becomes an item click on it.
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AbsListView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // For example, a view at (100, 200) in its window, 80 × 40 in size, is touched at (140,
        // 220). Root-view coordinates are window coordinates.
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Down and up share one down time and carry no move in between, so the gesture is read as
        // a tap.
        touch(view.getRootView(), down, MotionEvent.ACTION_DOWN, x, y);
        touch(view.getRootView(), down, MotionEvent.ACTION_UP, x, y);
    }

    /** A finger drawn in ten steps across four fifths of the view, from its centre's far side. */
    private void swipe(String spec, String direction) {
        View view = find(spec);
        int dx = direction.equals("left") ? -1 : direction.equals("right") ? 1 : 0;
        int dy = direction.equals("up") ? -1 : direction.equals("down") ? 1 : 0;
        if (dx == 0 && dy == 0) {
            throw new IllegalArgumentException("swipe " + spec + " up, down, left or right");
        }
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Example: a view 100 wide at x 0, swiped right, spans 80, starts at 50 − 40 = 10 and ends
        // at 10 + 80 = 90.
        float spanX = view.getWidth() * 0.8f;
        float spanY = view.getHeight() * 0.8f;
        float x = location[0] + view.getWidth() / 2f - dx * spanX / 2;
        float y = location[1] + view.getHeight() / 2f - dy * spanY / 2;
        long down = SystemClock.uptimeMillis();
        touch(view.getRootView(), down, MotionEvent.ACTION_DOWN, x, y);
        // Steps 1 to 9 are moves and step 10 is the lift, landing on the far end of the span.
        for (int step = 1; step <= 10; step++) {
            touch(view.getRootView(), down, step < 10 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
                    x + dx * spanX * step / 10, y + dy * spanY * step / 10);
        }
    }

    private static void touch(View root, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        // Sent to the root, which routes the event down by coordinates the same way a real touch
        // is routed.
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    /** As a keyboard types: one commit per character through the view's input connection. */
    private void type(String spec, String text) {
        View view = find(spec);
        view.requestFocus();
        // The connection is asked of the view itself, with no keyboard in between. A view that
        // offers none cannot take text.
        InputConnection connection = view.onCreateInputConnection(new EditorInfo());
        if (connection == null) {
            throw new IllegalArgumentException(spec + " takes no text");
        }
        // Iterates by code point, so a character outside the basic plane, such as an emoji, is
        // committed whole and not as two halves.
        text.codePoints().forEach(c -> connection.commitText(new String(Character.toChars(c)), 1));
    }

    private static int keyCode(String name) {
        try {
            // Both "ENTER" and "KEYCODE_ENTER" name the same public static field, read here by
            // reflection.
            return KeyEvent.class.getField(name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no key " + name);
        }
    }

    /**
     * A key press goes to the focused (topmost) window. Enter on a text box with an editor action
     * is the keyboard's action key: the input connection performs the action, as a keyboard does.
     */
    private void key(int code) {
        // The topmost shown window is the one that gets keys, such as a dialog over its screen.
        View root = windows().get(0);
        View focused = root.findFocus();
        if (code == KeyEvent.KEYCODE_ENTER && focused != null) {
            EditorInfo info = new EditorInfo();
            InputConnection connection = focused.onCreateInputConnection(info);
            // Only the action bits count. A text box whose options set NO_ENTER_ACTION gets a
            // plain Enter key instead.
            int action = info.imeOptions & EditorInfo.IME_MASK_ACTION;
            if (connection != null && action != EditorInfo.IME_ACTION_NONE
                    && (info.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0) {
                connection.performEditorAction(action);
                return;
            }
        }
        long time = SystemClock.uptimeMillis();
        // A down and an up event with the same key code. The up event's event time is read again
        // after the down has been handled.
        root.dispatchKeyEvent(new KeyEvent(time, time, KeyEvent.ACTION_DOWN, code, 0));
        root.dispatchKeyEvent(new KeyEvent(time, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
    }

    /** The home key: the app's screen goes to the background, as when the user leaves the app. */
    private void home() {
        // Only acts when the top screen is running, so pressing home twice changes nothing the
        // second time.
        if (!stack.isEmpty() && !stopped.get(stack.size() - 1)) {
            stack.get(stack.size() - 1).pause().stop();
            stopped.set(stack.size() - 1, true);
            System.out.println("activity: " + name(top()) + " stopped; the app is in the background");
        }
    }

    /**
     * The app's posted notifications: without an argument their texts; "tap" opens the newest;
     * an id name clicks that view of its layout.
     */
    private void notification(String what) throws Exception {
        List<Notification> posted = shadowOf(application.getSystemService(NotificationManager.class)).getAllNotifications();
        if (posted.isEmpty()) {
            throw new IllegalArgumentException("no notification is posted");
        }
        // The last entry in Robolectric's list is taken as the newest notification.
        Notification newest = posted.get(posted.size() - 1);
        if (what.isEmpty()) {
            for (Notification each : posted) {
                System.out.println("notification: " + each.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + each.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        } else if (what.equals("tap")) {
            // Any activity the PendingIntent starts is picked up by the settle that follows this
            // command.
            newest.contentIntent.send();
        } else {
            // The notification's RemoteViews are inflated into a throwaway FrameLayout parent so a
            // view can be found by id and clicked.
            View layout = newest.contentView.apply(application, new android.widget.FrameLayout(application));
            View view = layout.findViewById(id(what));
            if (view == null) {
                throw new IllegalArgumentException("the notification has no view " + what);
            }
            view.performClick();
        }
    }

    /**
     * Lets real time pass on the main looper while background threads post to it, drawing a frame
     * of the shown windows each step, as the screen would (scrolls and animations move on).
     */
    private void waitFor(long ms) throws ClassNotFoundException, InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Runs step until the deadline passes, so a wait lasts at least its length in ms and ends
        // after a step.
        for (long last = System.currentTimeMillis(); last < end; ) {
            last = step(last);
        }
    }

    /** About 10 ms of real time since {@code last} on the main looper, then a frame; returns the time now. */
    private long step(long last) throws ClassNotFoundException, InterruptedException {
        Thread.sleep(10);
        long now = System.currentTimeMillis();
        // Advances by the real elapsed time, not a fixed 10 ms. If the previous step's work took
        // 35 ms, this one advances about 45 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
        settle();
        // Nothing is drawn while the app is in the background after home.
        if (!stack.isEmpty() && !stopped.get(stack.size() - 1)) {
            for (View root : windows()) {
                if (frameBitmap == null || frameBitmap.getWidth() != root.getWidth()
                        || frameBitmap.getHeight() != root.getHeight()) {
                    // createBitmap rejects a zero width or height, so a window not yet laid out
                    // gets at least 1 × 1.
                    frameBitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                            Bitmap.Config.ARGB_8888);
                    frame.setBitmap(frameBitmap);
                }
                root.draw(frame);
            }
        }
        return now;
    }

    private void texts() {
        System.out.println("activity: " + name(top()));
        for (View root : windows()) {
            List<String> texts = new ArrayList<>();
            collectTexts(root, texts);
            // The window type gives the label: base application is a screen, application is a
            // dialog, and any other type is a popup.
            int type = ((WindowManager.LayoutParams) root.getLayoutParams()).type;
            String kind = type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION ? "screen"
                    : type == WindowManager.LayoutParams.TYPE_APPLICATION ? "dialog" : "popup";
            System.out.println(kind + ": " + String.join(" | ", texts));
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!visible(view)) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Uses the text if there is any, otherwise the hint marked "(hint)". A TextView with
            // neither adds nothing.
            String text = textView.getText().length() > 0 ? textView.getText().toString()
                    : textView.getHint() != null ? "(hint) " + textView.getHint() : "";
            if (view instanceof CompoundButton) {
                // Check boxes, switches and other compound buttons get a [x] or [ ] mark in front
                // of their text.
                text = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + text;
            }
            if (!text.isEmpty()) {
                // Disabled views are listed with a " (disabled)" suffix.
                texts.add(view.isEnabled() ? text : text + " (disabled)");
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private void screenshot(String file) throws IOException {
        // Only the topmost window is captured, for example a dialog and not the screen under it.
        View root = windows().get(0);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
