/*
 * Sets up the parts of a device that MainActivity calls into, so the channel tests and Launch can
 * watch their effects. The constructor wipes target/phone, installs activities, icons, a speech
 * engine service and languages, registers the media store provider and empties the print queue.
 * Nothing the app starts runs on its own; each tick first idles the main looper for one second,
 * then initialises a newly created speech engine, answers a document picker, drains started
 * activities, print jobs and started or stopped services, and prints what happened to out. The
 * static print queue and the media store files tie the app's calls to tick.
 */
package com.sytelix.recordingcard.recording_card_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * What a phone has beside the app, on Robolectric: an app that takes SEND of any type, a speech
 * engine, the settings screens, a document picker, the system chooser, a print service and a media
 * store, whose files land under target/phone. tick runs one second of the phone and plays its parts.
 * The print service is a shadow: a class that runs on this phone names it in its @Config.
 */
final class Phone {
    /**
     * Package that resolves ACTION_SEND for every type; ShareChannelTest shares to it and reads
     * its icon.
     */
    static final String SHARE_APP = "org.example.messenger";
    /**
     * Package holding both the TTS engine service and the INSTALL_TTS_DATA activity.
     */
    static final String SPEECH_ENGINE = "org.example.speech";
    /**
     * Relative path, so every file the phone writes lands under the working directory's
     * target/phone.
     */
    static final File STORAGE = new File("target/phone");

    private final Application app = RuntimeEnvironment.getApplication();
    private final PrintStream out;
    /**
     * Foreground services by component, so a later stop destroys the same controller the start
     * created.
     */
    private final Map<ComponentName, ServiceController<RecordingForegroundService>> services = new HashMap<>();
    /**
     * Last engine instance this phone initialised, so each instance gets onInit exactly once.
     */
    private TextToSpeech boundSpeech;

    /** A new phone: its storage starts empty. */
    Phone(PrintStream out) throws IOException {
        this.out = out;
        // Reverse path order deletes files before their directories, which only delete once empty.
        if (STORAGE.exists()) {
            try (Stream<Path> files = Files.walk(STORAGE.toPath())) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        addActivity(packageManager, SHARE_APP, Intent.ACTION_SEND, "*/*");
        addActivity(packageManager, "com.android.settings", "android.settings.BLUETOOTH_SETTINGS", null);
        addActivity(packageManager, "com.android.settings", "android.settings.LOCATION_SOURCE_SETTINGS", null);
        addActivity(packageManager, "com.android.documentsui", Intent.ACTION_CREATE_DOCUMENT, "*/*");
        addActivity(packageManager, "android", Intent.ACTION_CHOOSER, null);
        addActivity(packageManager, SPEECH_ENGINE, "android.speech.tts.engine.INSTALL_TTS_DATA", null);
        packageManager.setApplicationIcon(SHARE_APP, new ColorDrawable(Color.rgb(0x1e, 0x88, 0xe5)));
        packageManager.setApplicationIcon(SPEECH_ENGINE, new ColorDrawable(Color.rgb(0x43, 0xa0, 0x47)));
        // A service answering the TTS_SERVICE action is what lets engine lookup see SPEECH_ENGINE
        // as installed.
        ComponentName engine = new ComponentName(SPEECH_ENGINE, SPEECH_ENGINE + ".Engine");
        packageManager.addServiceIfNotPresent(engine);
        packageManager.addIntentFilterForService(engine, new IntentFilter("android.intent.action.TTS_SERVICE"));
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // Registered under the "media" authority, so MediaStore inserts and file opens from the
        // app reach the provider below.
        Robolectric.setupContentProvider(MediaStore.class, "media");
        // The queue is static and outlives a test, so each new phone starts with none.
        PrintService.jobs.clear();
        // With this on, starting an activity that nothing resolves throws, which is how the app
        // can tell a missing screen or share target.
        shadowOf(app).checkActivities(true);
    }

    /** Installs an activity of packageName that takes action, and with a type an openable one. */
    static void addActivity(ShadowPackageManager packageManager, String packageName, String action, String type) {
        // The class name is the package plus the action's last segment, e.g. com.android.settings
        // with android.settings.BLUETOOTH_SETTINGS gives com.android.settings.BLUETOOTH_SETTINGS;
        // SystemChannelTest removes the INSTALL_TTS_DATA activity by this name.
        ComponentName component = new ComponentName(packageName, packageName + "." + action.substring(action.lastIndexOf('.') + 1));
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A typed filter also needs CATEGORY_OPENABLE so that a CREATE_DOCUMENT request, which
        // carries that category, matches it.
        if (type != null) {
            filter.addCategory(Intent.CATEGORY_OPENABLE);
            try {
                filter.addDataType(type);
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new IllegalArgumentException(e);
            }
        }
        packageManager.addIntentFilterForActivity(component, filter);
    }

    /** One second of device time, then the phone answers what the app asked of it. */
    void tick(Activity activity) {
        // Runs every main-thread task due within the second, including delayed timeouts the app
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // An engine created while this tick idles is initialised after idling, so what it speaks
        // only runs on the next tick; this is why speakText tests tick twice.
        if (speech != null && speech != boundSpeech) {
            boundSpeech = speech;
            shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        // Taking the request removes it; a started-for-result activity that is not a document
        // picker is dropped unanswered.
        ShadowActivity.IntentForResult picked = shadowOf(activity).getNextStartedActivityForResult();
        if (picked != null && Intent.ACTION_CREATE_DOCUMENT.equals(picked.intent.getAction())) {
            // The saved document is named by the picker's EXTRA_TITLE, e.g. memo.m4a goes to
            // target/phone/Documents/memo.m4a.
            File document = new File(STORAGE, "Documents/" + picked.intent.getStringExtra(Intent.EXTRA_TITLE));
            document.getParentFile().mkdirs();
            out.println("picker: saving to " + document.getPath());
            shadowOf(activity).receiveResult(picked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        }
        // Drains every activity started since the last tick and logs it with its target package,
        // if any.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            out.println("started " + started.getAction() + (started.getPackage() != null ? " in " + started.getPackage() : ""));
            Uri stream = started.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
            if (stream != null) {
                // Opening the shared stream through the app's resolver shows whether the receiving
                // app could read it; failure is logged, not thrown.
                try (InputStream input = app.getContentResolver().openInputStream(stream)) {
                    out.println("  it opens " + stream + ": " + input.readAllBytes().length + " bytes");
                } catch (Exception e) {
                    out.println("  it cannot open " + stream + ": " + e);
                }
            }
        }
        // Jobs queue up in PrintService.print and are only laid out and written here, in the order
        // they were asked for.
        while (!PrintService.jobs.isEmpty()) {
            print(PrintService.jobs.remove(0));
        }
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // Each started service gets a fresh controller run through create and onStartCommand,
            // which puts it in the foreground before its notification text is read.
            ServiceController<RecordingForegroundService> service = Robolectric.buildService(RecordingForegroundService.class, started).create().startCommand(0, 1);
            services.put(started.getComponent(), service);
            out.println("service " + started.getComponent().getShortClassName() + " in the foreground: " + shadowOf(service.get()).getLastForegroundNotification().extras.getCharSequence("android.text"));
        }
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
            // A stop for a service this phone never started is ignored.
            ServiceController<RecordingForegroundService> service = services.remove(stopped.getComponent());
            if (service != null) {
                service.destroy();
                out.println("service " + stopped.getComponent().getShortClassName() + " stopped");
            }
        }
    }

    /** The print service lays the job out and has it written to target/phone/Printed/NAME.pdf. */
    private void print(Object[] job) {
        // A job is the array built in PrintService.print: name, adapter, attributes.
        PrintDocumentAdapter adapter = (PrintDocumentAdapter) job[1];
        File printed = new File(STORAGE, "Printed/" + job[0] + ".pdf");
        printed.getParentFile().mkdirs();
        adapter.onStart();
        // The layout callback overrides nothing, so its result is not checked; old attributes are
        // null as on a first layout.
        adapter.onLayout(null, (PrintAttributes) job[2], new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
        }, new Bundle());
        // Mode wt truncates any earlier print of the same name before the adapter writes.
        try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(printed, ParcelFileDescriptor.parseMode("wt"))) {
            adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                @Override
                public void onWriteFinished(PageRange[] pages) {
                    out.println("print service: " + job[0] + " written to " + printed.getPath() + ", " + printed.length() + " bytes");
                }

                @Override
                public void onWriteFailed(CharSequence error) {
                    out.println("print service: " + job[0] + " failed: " + error);
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // onFinish follows the write whether it finished or failed.
        adapter.onFinish();
    }

    /** The phone's print service takes each job: its name, adapter and attributes. */
    @Implements(PrintManager.class)
    public static final class PrintService {
        /**
         * Static so that jobs from any PrintManager reach the same queue that tick drains and
         * tests read.
         */
        static final List<Object[]> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobs.add(new Object[]{printJobName, documentAdapter, attributes});
            // No PrintJob is returned, so the app gets null from print.
            return null;
        }
    }

    /** The phone's media store: a row is the file RELATIVE_PATH/DISPLAY_NAME under target/phone. */
    public static final class MediaStore extends ContentProvider {
        private final Map<Uri, ContentValues> rows = new HashMap<>();

        static File file(ContentValues row) {
            // E.g. relative_path Download/声纪 and display name memo.m4a give
            // target/phone/Download/声纪/memo.m4a.
            return new File(STORAGE, row.getAsString("relative_path") + "/" + row.getAsString("_display_name"));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids count up from 1 with the number of rows held, so the first insert gets id 1
            // under the given uri.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            // A copy is stored, so the caller changing its ContentValues later does not change the
            // row.
            rows.put(row, new ContentValues(values));
            return row;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The parent directories are made on open, so a row can be written without creating
            // them first.
            File file = file(rows.get(uri));
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Merges into the row, e.g. setting is_pending back to 0 after the write.
            rows.get(uri).putAll(values);
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Deleting a row also deletes its file.
            file(rows.remove(uri)).delete();
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Queries are not supported and always give null.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            // The type comes from the row's mime_type column.
            return rows.get(uri).getAsString("mime_type");
        }
    }
}
