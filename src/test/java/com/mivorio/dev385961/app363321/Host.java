package com.mivorio.dev385961.app363321;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.manager.RequestManagerRetriever;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's part that Robolectric leaves undone: it creates and binds the app's services, runs
 * the intents started for them as Android would, and stands in for the MediaStore provider and
 * the audio device (Robolectric's media player).
 */
public final class Host {
    /**
     * The application prepare last ran for; a different one means a new test.
     */
    private static Application app;
    /**
     * One live instance per service class. destroy removes it, so the next service() call creates
     * a fresh one.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Classes whose onBind returned a binder; stops never destroy them.
     */
    private static final Set<Class<?>> bound = new LinkedHashSet<>();
    /**
     * An identity set, because the bind intents Robolectric also lists as started must be skipped
     * as those exact objects.
     */
    private static final Set<Intent> bindIntents = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Increases across all starts and is passed to onStartCommand; the first start gets 1.
     */
    private static int startId;

    private Host() {
    }

    /** Once per test: MediaStore stand-in, media player, inline AsyncTasks, bindable services. */
    public static void prepare() {
        Application current = RuntimeEnvironment.getApplication();
        // Same application means this test is already prepared.
        if (current == app) {
            return;
        }
        app = current;
        services.clear();
        bound.clear();
        bindIntents.clear();
        try {
            // A static singleton: drop the one (and its receivers) that an earlier test's screens
            // registered with
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            // Glide's too: a decode that ended as an earlier test stopped had its result dropped
            // with that test's main looper queue, and its job would hold every later load of the
            // same image
            Field glide = Glide.class.getDeclaredField("glide");
            glide.setAccessible(true);
            glide.set(null, null);
            Field manager = RequestManagerRetriever.class.getDeclaredField("applicationManager");
            manager.setAccessible(true);
            manager.set(RequestManagerRetriever.get(), null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Serves the "media" authority from memory.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // Every data source reports a 30000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // AsyncTasks run inline on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        try {
            // Robolectric answers a bind by the whole intent; Android by the service it names
            ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            Field binders = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
            binders.setAccessible(true);
            binders.set(instrumentation, new ByComponent());
            // Each manifest service is created now. One with a binder is registered for binding by
            // its component, and one without is destroyed so a later start creates it anew.
            ServiceInfo[] infos = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo info : infos) {
                Class<?> cls = Class.forName(info.name);
                Service service = service(cls.asSubclass(Service.class));
                IBinder binder = service.onBind(new Intent(app, cls));
                if (binder != null) {
                    bound.add(cls);
                    ComponentName component = new ComponentName(app, cls);
                    // The key intent carries only the component, which matches the keys
                    // ByComponent builds.
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                            new Intent().setComponent(component), component, binder);
                } else {
                    destroy(cls);
                }
            }
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T extends Activity> ActivityController<T> launch(Class<T> activity) {
        prepare();
        // Launches the activity as the launcher would.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, activity);
        return launch(activity, launcher);
    }

    public static <T extends Activity> ActivityController<T> launch(Class<T> activity, Intent intent) {
        prepare();
        // setup runs the activity through create, start, resume and visible, and settle then runs
        // the service starts the screen made.
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        settle();
        return controller;
    }

    /** The live instance of a service, created as Android creates it when there is none. */
    public static <T extends Service> T service(Class<T> cls) {
        // The service is created only; a start reaches it through settle.
        prepare();
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls, new Intent(app, cls)).create().get();
            services.put(cls, service);
        }
        return cls.cast(service);
    }

    /** Until quiet: idles the main looper and runs each intent started for a service in it. */
    public static void settle() {
        prepare();
        Looper main = Looper.getMainLooper();
        // 200 rounds is the cap for services that keep starting each other, after which the
        // exception below is thrown.
        for (int round = 0; round < 200; round++) {
            shadowOf(main).idle();
            Intent stopped;
            // Stops are handled first, destroying each stopped service that is not bound.
            while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
                Class<?> cls = classOf(stopped);
                if (cls != null && !bound.contains(cls)) {
                    destroy(cls);
                }
            }
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                return;
            }
            Class<?> cls = classOf(started);
            // A start with no resolvable class is dropped. A bind intent is removed here, so it is
            // skipped exactly once.
            if (cls == null || bindIntents.remove(started)) {
                continue;
            }
            Service service = service(cls.asSubclass(Service.class));
            service.onStartCommand(started, 0, ++startId);
            // IntentService passes the intent to its worker thread, so the worker is waited on,
            // and the main looper is then idled for anything the worker posted.
            if (service instanceof IntentService) {
                drainWorker((IntentService) service);
                shadowOf(main).idle();
            }
            // After stopSelf an unbound service is destroyed, as on a device.
            if (shadowOf(service).isStoppedBySelf() && !bound.contains(cls)) {
                destroy(cls);
            }
        }
        throw new IllegalStateException("the app's services did not settle");
    }

    /**
     * Returns null for an implicit intent or a class not on the classpath.
     */
    private static Class<?> classOf(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            return null;
        }
        try {
            return Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Does nothing when no instance is live.
     */
    private static void destroy(Class<?> cls) {
        Service service = services.remove(cls);
        if (service != null) {
            service.onDestroy();
        }
    }

    /** Waits until the IntentService's worker has handled everything queued so far. */
    private static void drainWorker(IntentService service) {
        // mServiceLooper is private, so it is read by reflection. A countdown posted behind the
        // queued messages runs only after they are handled, and the wait ends there or after 60
        // seconds. With no looper, or a failed post, there is no wait.
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            Looper looper = (Looper) field.get(service);
            CountDownLatch done = new CountDownLatch(1);
            if (looper != null && new Handler(looper).post(done::countDown)) {
                done.await(60, TimeUnit.SECONDS);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Bindings kept by the service's component alone. */
    private static final class ByComponent extends HashMap<Object, Object> {
        /**
         * Reduces a key to a bare intent holding only the component, so binds to one service with
         * different actions or extras share one entry.
         */
        private static Object key(Object comparison) {
            ComponentName component = ((Intent.FilterComparison) comparison).getIntent().getComponent();
            return new Intent.FilterComparison(new Intent().setComponent(component));
        }

        @Override
        public Object put(Object comparison, Object binding) {
            return super.put(key(comparison), binding);
        }

        @Override
        public boolean containsKey(Object comparison) {
            return super.containsKey(key(comparison));
        }

        /** Asked at each bind: the intent is remembered, since Robolectric also lists it as started. */
        @Override
        public Object getOrDefault(Object comparison, Object otherwise) {
            bindIntents.add(((Intent.FilterComparison) comparison).getIntent());
            return super.getOrDefault(key(comparison), otherwise);
        }
    }

    /**
     * MediaStore's stand-in (authority "media"): rows kept in memory per table, "col=?" selections.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Each "col = ?" in order, where the i-th match is compared with args[i]. Any other words
         * are ignored, so conditions are always combined as AND: "title=? AND artist=?" with {"a",
         * "b"} needs both.
         */
        private static final Pattern CONDITION = Pattern.compile("(\\w+)\\s*=\\s*\\?");
        private final Map<String, List<ContentValues>> tables = new HashMap<>();
        /**
         * One id counter shared by every table, starting at 1.
         */
        private long nextId = 1;

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * True when the last segment is all digits, as in "/audio/media/5".
         */
        private static boolean hasId(Uri uri) {
            return uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+");
        }

        /**
         * Drops a trailing id: "/audio/media/5" gives "/audio/media".
         */
        private static String table(Uri uri) {
            String path = uri.getPath();
            return hasId(uri) ? path.substring(0, path.lastIndexOf('/')) : path;
        }

        private synchronized List<ContentValues> select(Uri uri, String selection, String[] args) {
            List<ContentValues> rows = new ArrayList<>();
            for (ContentValues row : tables.getOrDefault(table(uri), new ArrayList<>())) {
                // With an id in the uri, only the row whose _id has that text matches.
                boolean match = !hasId(uri) || row.getAsString("_id").equals(uri.getLastPathSegment());
                if (selection != null) {
                    Matcher m = CONDITION.matcher(selection);
                    for (int i = 0; m.find(); i++) {
                        // A column the row lacks reads as null and never equals an argument.
                        match &= args[i].equals(row.getAsString(m.group(1)));
                    }
                }
                if (match) {
                    rows.add(row);
                }
            }
            return rows;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            // Stored as a copy, and _id is set here whatever the caller passed.
            ContentValues row = new ContentValues(values);
            long id = nextId++;
            row.put("_id", id);
            tables.computeIfAbsent(table(uri), t -> new ArrayList<>()).add(row);
            // The first insert into "/audio/media" returns ".../audio/media/1".
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            List<ContentValues> rows = select(uri, selection, args);
            // With no projection, columns are the union of the matched rows' keys in first-seen
            // order; a row missing a column gives null.
            if (projection == null) {
                Set<String> columns = new LinkedHashSet<>();
                for (ContentValues row : rows) {
                    columns.addAll(row.keySet());
                }
                projection = columns.toArray(new String[0]);
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
            // The matched rows are the stored objects, so putAll edits the table in place; the
            // count is returned.
            List<ContentValues> rows = select(uri, selection, args);
            for (ContentValues row : rows) {
                row.putAll(values);
            }
            return rows.size();
        }

        @Override
        public synchronized int delete(Uri uri, String selection, String[] args) {
            List<ContentValues> rows = select(uri, selection, args);
            // Removes the matched rows from their table; an unknown table removes nothing.
            tables.getOrDefault(table(uri), new ArrayList<>()).removeAll(rows);
            return rows.size();
        }

        @Override
        public String getType(Uri uri) {
            // The mime_type of the first row matching the uri, or null when nothing matches.
            List<ContentValues> rows = select(uri, null, null);
            return rows.isEmpty() ? null : rows.get(0).getAsString("mime_type");
        }
    }
}
