package example;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import s3.LocalS3Server;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Unity's part and no more: boots an activity as Unity's, then runs the calls in the file
 * named by -Dcalls, one a line: class, method and arguments separated by tabs ("\n" in an
 * argument is a line break). A static method is called on the class, an instance method on one
 * instance of the class made on first use, as AndroidJavaClass and AndroidJavaObject do; a name
 * that is a field is set, as SetStatic does; "new" with arguments makes the class's instance, as
 * new AndroidJavaObject(class, args) does. "wait<TAB>ms" lets that much time pass. It prints
 * each return value, each UnitySendMessage, each toast and each Intent to another app.
 * Android's part here: the services and the app's activities that the calls start are created
 * (and destroyed once they finish), the media player knows every source that is there as
 * 10 s long, and the microphone hears a steady level. -Ds3.root=folder serves that folder as the S3 server.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    static final long MEDIA_LENGTH_MS = 10000;

    private static final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private static final Map<Class<?>, Object> instances = new HashMap<>();
    private static final List<ActivityController<?>> activities = new ArrayList<>();
    private static int messagesShown;
    private static int toastsShown;

    @Test
    public void run() throws Exception {
        String root = System.getProperty("s3.root");
        LocalS3Server server = root == null ? null : new LocalS3Server(new File(root));
        if (server != null) {
            System.setProperty("s3.endpoint", server.endpoint());
        }
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\t", -1);
            System.out.println("> " + line);
            if (parts[0].equals("wait")) {
                waitFor(Long.parseLong(parts[1]));
            } else {
                try {
                    Object result = call(parts[0], parts[1], Arrays.copyOfRange(parts, 2, parts.length));
                    System.out.println("= " + result);
                } catch (Throwable e) {
                    System.out.println("! " + (e.getCause() != null ? e.getCause() : e));
                }
                settle();
            }
            printNews();
        }
        if (server != null) {
            server.stop();
        }
    }

    /** Boots Unity's activity. */
    public static Activity start() {
        services.clear();
        instances.clear();
        activities.clear();
        messagesShown = 0;
        toastsShown = 0;
        // a local file that is not there fails, as on a device
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String path = ReflectionHelpers.getField(source, "dataSource");
            return path.startsWith("/") && !new File(path).exists() ? null : new ShadowMediaPlayer.MediaInfo((int) MEDIA_LENGTH_MS, 0);
        });
        // the microphone hears a steady level of 100, 44100 samples a second
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                Arrays.fill(buffer, offset, offset + size, (short) 100);
                try {
                    Thread.sleep(size * 1000L / 44100);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        return activity;
    }

    /** Calls a static method, or one on the class's shared instance, as Unity does. */
    public static Object call(String className, String name, String... args) throws Exception {
        Class<?> type = Class.forName(className);
        if (name.equals("new")) {
            // new AndroidJavaObject(className, args): this instance takes the shared one's place
            for (Constructor<?> constructor : type.getConstructors()) {
                if (constructor.getParameterCount() == args.length && Arrays.stream(constructor.getParameterTypes())
                        .noneMatch(Context.class::isAssignableFrom)) {
                    instances.put(type, constructor.newInstance(convert(args, constructor.getParameterTypes())));
                    return null;
                }
            }
        }
        for (Class<?> owner = type; owner != null; owner = owner.getSuperclass())
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                Object target = Modifier.isStatic(method.getModifiers()) ? null : instance(type);
                try {
                    return method.invoke(target, convert(args, method.getParameterTypes()));
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
                    throw (Error) e.getCause();
                }
            }
        }
        Field field = type.getField(name);
        field.set(null, convert(args[0], field.getType()));
        return null;
    }

    /** The instance of the class that calls go to, made on first use. */
    public static Object instance(Class<?> type) throws Exception {
        if (!instances.containsKey(type)) {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            instances.put(type, constructor.newInstance());
        }
        return instances.get(type);
    }

    /** Unity's arguments as the parameter types take them, with "\n" made a line break. */
    private static Object[] convert(String[] args, Class<?>[] types) {
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = convert(args[i].replace("\\n", "\n"), types[i]);
        }
        return values;
    }

    private static Object convert(String value, Class<?> type) {
        if (type == int.class || type == Integer.class) return Integer.valueOf(value);
        if (type == long.class) return Long.valueOf(value);
        if (type == float.class) return Float.valueOf(value);
        if (type == boolean.class || type == Boolean.class) return Boolean.valueOf(value);
        return value;
    }

    /** Lets ms pass, real and on the main looper's clock, running what is due. */
    public static void waitFor(long ms) throws InterruptedException {
        for (long passed = 0; passed < ms; passed += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            settle();
        }
    }

    /** Lets time pass, as waitFor does, until done holds or ms have passed. */
    public static void waitUntil(long ms, BooleanSupplier done) throws InterruptedException {
        for (long passed = 0; passed < ms && !done.getAsBoolean(); passed += 50) {
            waitFor(50);
        }
    }

    /** Runs what is due on the main looper and creates the services and activities started. */
    public static void settle() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        for (int round = 0; round < 10; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // the project stops a service before it starts it again, never the other way round
            Intent intent = application.getNextStoppedService();
            if (intent != null) {
                ServiceController<?> controller = services.remove(classOf(intent));
                if (controller != null) {
                    controller.destroy();
                }
                continue;
            }
            intent = application.getNextStartedService();
            if (intent != null) {
                startService(intent);
                continue;
            }
            for (ActivityController<?> screen : activities) {
                if (screen.get().isFinishing() && !screen.get().isDestroyed()) {
                    screen.pause().stop().destroy();
                }
            }
            intent = application.getNextStartedActivity();
            if (intent == null) {
                return;
            }
            Class<?> activity = classOf(intent);
            if (activity == null) {
                System.out.println("startActivity " + intent + " " + intent.getExtras());
            } else {
                activities.add(Robolectric.buildActivity(activity.asSubclass(Activity.class), intent).setup());
            }
        }
    }

    private static void startService(Intent intent) {
        Class<?> type = classOf(intent);
        ServiceController<?> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type.asSubclass(Service.class), intent).create();
            services.put(type, controller);
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return intent.getComponent() == null ? null : Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** What Unity received since the start, one "gameObject<TAB>method<TAB>message" a line. */
    public static List<String> messages() {
        return logs("Unity");
    }

    /** The lines logged under tag since the start, as the stand-ins record what reaches them. */
    public static List<String> logs(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    private static void printNews() {
        List<String> lines = messages();
        for (; messagesShown < lines.size(); messagesShown++) {
            System.out.println("UnitySendMessage " + lines.get(messagesShown));
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            System.out.println("toast " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text"));
        }
    }
}
