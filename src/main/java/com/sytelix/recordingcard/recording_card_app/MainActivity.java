/*
 * Bridges a Flutter app to Android features over two method channels: one shares, saves and prints
 * files and fetches app icons, the other reports device info, opens settings screens, starts and
 * stops a recording foreground service and speaks text through the system text-to-speech engine.
 * configureFlutterEngine registers a static dispatcher for each channel. Each dispatcher unpacks
 * the arguments, replacing null with a default, calls a private helper and answers the Dart Result
 * with success, an error code or notImplemented. Save As is split between saveAs and
 * onActivityResult, which share one pending Result and file. Speech keeps one cached engine and a
 * ready flag across calls, and each utterance replies at most once through a shared finished flag.
 */
package com.sytelix.recordingcard.recording_card_app;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.util.Pair;

import androidx.core.content.FileProvider;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.AppShareUnsupportedException;
import unnamed.Maps;
import unnamed.PdfPrintAdapter;
import unnamed.TtsUtteranceListener;

public final class MainActivity extends FlutterActivity {
    /**
     * Both channel names are set in the constructor, and the Dart side must open its channels with
     * exactly these strings.
     */
    private final String channelName;
    private final String systemChannelName;
    /**
     * This code is passed to startActivityForResult in saveAs and checked in onActivityResult;
     * results carrying any other code are left to the superclass.
     */
    private final int saveAsRequestCode;
    /**
     * The handler is bound to the main looper, so the delayed no-audio and timeout checks for
     * speech always run on the UI thread.
     */
    private final Handler mainHandler;
    /**
     * speakTextBySystemTts reuses this engine only while systemTtsReady is true. A failed
     * utterance clears the flag, and the next call then shuts the engine down and builds a new
     * one.
     */
    private TextToSpeech systemTts;
    private boolean systemTtsReady;

    /**
     * Set by requestTtsAudioFocus on API 26 and above and kept so that abandonTtsAudioFocus can
     * release the same request.
     */
    private AudioFocusRequest ttsAudioFocusRequest;
    /**
     * This is a single slot for an in-flight Save As. While it is non-null a document picker is
     * open and saveAs answers SAVE_AS_BUSY. onActivityResult takes and clears it together with
     * pendingSaveFile.
     */
    private MethodChannel.Result pendingSaveResult;

    private File pendingSaveFile;

    public MainActivity() {
        channelName = "recording_card_app/share";
        systemChannelName = "recording_card_app/system";
        saveAsRequestCode = 9101;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * When packageName is not blank and the app is installed, a SEND intent goes straight
     * to that app. Otherwise the call falls through to shareWithSystemChooser. The content URI
     * comes from FileProvider.getUriForFile with the authority formed from the application id plus
     * ".file_provider".
     */
    private void shareToPackage(String path, String mimeType, String text, String subject, String packageName) throws AppShareUnsupportedException {
        File file = new File(path);
        if (!file.exists()) {
            throw new IllegalArgumentException("file not found");
        }
        Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".file_provider", file);
        String name = file.getName();
        if (!packageName.isBlank() && isPackageInstalled(packageName)) {
            Intent shareIntent = buildShareIntent(packageName, uri, mimeType.isBlank() ? "*/*" : mimeType, text, subject, name);
            // The intent is already restricted to packageName, so an empty list means the target
            // app has no activity that accepts this type.
            List<ResolveInfo> activities = getPackageManager().queryIntentActivities(shareIntent, 0);
            // Retry with a wildcard type when no activity of the target app accepts the given type
            if (activities.isEmpty() && !mimeType.isBlank() && !mimeType.equals("*/*")) {
                String retryName = file.getName();
                shareIntent = buildShareIntent(packageName, uri, "*/*", text, subject, retryName);
                List<ResolveInfo> retryActivities = getPackageManager().queryIntentActivities(shareIntent, 0);
                activities = retryActivities;
            }
            if (activities.isEmpty()) {
                throw new AppShareUnsupportedException(packageName);
            }
            // Read access (mode 1) on the URI is granted to every resolved package, on top of the
            // flag set on the intent, so whichever activity handles the share can open the file.
            Iterator<ResolveInfo> it = activities.iterator();
            while (it.hasNext()) {
                grantUriPermission(it.next().activityInfo.packageName, uri, 1);
            }
            // The target activity can disappear between the query and the launch, and that case is
            // reported as AppShareUnsupportedException as well.
            try {
                startActivity(shareIntent);
                return;
            } catch (ActivityNotFoundException e) {
                throw new AppShareUnsupportedException(packageName);
            }
        }
        // Reached when packageName is blank or the package is not installed.
        shareWithSystemChooser(uri, mimeType, text, subject, name);
    }

    /**
     * A null or blank packageName leaves the intent untargeted so the chooser can
     * offer every app. The URI goes into both ClipData and EXTRA_STREAM, and the read-grant flag
     * applies to the URIs carried in ClipData. The text and subject extras are added only when
     * they are not blank.
     */
    private Intent buildShareIntent(String packageName, Uri uri, String mimeType, String text, String subject, String label) {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType(mimeType);
        if (packageName != null && !packageName.isBlank()) {
            intent.setPackage(packageName);
        }
        intent.setClipData(ClipData.newUri(getContentResolver(), label, uri));
        intent.putExtra("android.intent.extra.STREAM", uri);
        if (!text.isBlank()) {
            intent.putExtra("android.intent.extra.TEXT", text);
        }
        if (!subject.isBlank()) {
            intent.putExtra("android.intent.extra.SUBJECT", subject);
        }
        // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the receiving app read the content
        // URI without any storage access of its own.
        intent.addFlags(1);
        return intent;
    }

    /**
     * Dispatches the share channel by method name, passing "" in place of missing string
     * arguments. getAppIcon reports every failure, including an unknown package, as a null success
     * rather than an error. The other branches turn exceptions into their own error codes,
     * carrying the exception message.
     */
    private static final void handleShareCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "getAppIcon":
                    try {
                        String packageName = (String) call.argument("packageName");
                        if (packageName == null) {
                            packageName = "";
                        }
                        result.success(activity.getAppIconBase64(packageName));
                        return;
                    } catch (Exception e) {
                        result.success(null);
                        return;
                    }
                case "saveAs":
                    try {
                        String path = (String) call.argument("path");
                        if (path == null) {
                            path = "";
                        }
                        String fileName = (String) call.argument("fileName");
                        if (fileName == null) {
                            fileName = "";
                        }
                        String mimeType = (String) call.argument("mimeType");
                        if (mimeType == null) {
                            mimeType = "";
                        }
                        // The Result is handed to saveAs because the reply arrives later from
                        // onActivityResult, so nothing is answered here on success.
                        activity.saveAs(path, fileName, mimeType, result);
                        return;
                    } catch (Exception e) {
                        result.error("SAVE_AS_FAILED", e.getMessage(), null);
                        return;
                    }
                case "saveToDownloads":
                    try {
                        String path = (String) call.argument("path");
                        if (path == null) {
                            path = "";
                        }
                        String fileNameArg = (String) call.argument("fileName");
                        String fileName = fileNameArg != null ? fileNameArg : "";
                        String mimeType = (String) call.argument("mimeType");
                        if (mimeType == null) {
                            mimeType = "";
                        }
                        // The reply is the location string from saveToDownloads: an absolute path
                        // before API 29, or a readable Downloads location from API 29 on.
                        result.success(activity.saveToDownloads(path, fileName, mimeType));
                        return;
                    } catch (Exception e) {
                        result.error("SAVE_DOWNLOADS_FAILED", e.getMessage(), null);
                        return;
                    }
                case "printPdf":
                    try {
                        String path = (String) call.argument("path");
                        if (path == null) {
                            path = "";
                        }
                        String title = (String) call.argument("title");
                        activity.printPdf(path, title != null ? title : "");
                        // The reply is sent once the print dialog has been requested, not after
                        // anything has printed.
                        result.success(null);
                        return;
                    } catch (Exception e) {
                        result.error("PRINT_FAILED", e.getMessage(), null);
                        return;
                    }
                case "shareToPackage":
                    try {
                        String path = (String) call.argument("path");
                        if (path == null) {
                            path = "";
                        }
                        String mimeType = (String) call.argument("mimeType");
                        if (mimeType == null) {
                            mimeType = "";
                        }
                        String text = (String) call.argument("text");
                        if (text == null) {
                            text = "";
                        }
                        String subject = (String) call.argument("subject");
                        if (subject == null) {
                            subject = "";
                        }
                        String packageName = (String) call.argument("packageName");
                        activity.shareToPackage(path, mimeType, text, subject, packageName != null ? packageName : "");
                        result.success(null);
                        return;
                    } catch (AppShareUnsupportedException e) {
                        result.error("APP_SHARE_UNSUPPORTED", e.getMessage(), null);
                        return;
                    } catch (Exception e) {
                        result.error("SHARE_FAILED", e.getMessage(), null);
                        return;
                    }
            }
        }
        // A null method name or one not listed above ends here.
        result.notImplemented();
    }

    /**
     * Builds an untargeted intent, grants read access to every app that can handle it and wraps
     * the intent in a chooser titled "分享". When no app resolves, AppShareUnsupportedException
     * names "system chooser", and handleShareCall reports that as APP_SHARE_UNSUPPORTED too.
     */
    private void shareWithSystemChooser(Uri uri, String mimeType, String text, String subject, String label) throws AppShareUnsupportedException {
        // The MIME fallback is the same wildcard that shareToPackage uses.
        String resolvedMimeType = mimeType.isBlank() ? "*/*" : mimeType;
        Intent shareIntent = buildShareIntent(null, uri, resolvedMimeType, text, subject, label);
        List<ResolveInfo> activities = getPackageManager().queryIntentActivities(shareIntent, 0);
        if (activities.isEmpty()) {
            throw new AppShareUnsupportedException("system chooser");
        }
        Iterator<ResolveInfo> it = activities.iterator();
        while (it.hasNext()) {
            grantUriPermission(it.next().activityInfo.packageName, uri, 1);
        }
        startActivity(Intent.createChooser(shareIntent, "分享"));
    }

    /**
     * Looks the package up with PackageInfoFlags on API 33 and above, and through getPackageInfo
     * with no flags below that. Only NameNotFoundException counts as "not installed"; any other
     * exception propagates to the caller.
     */
    private boolean isPackageInstalled(String packageName) {
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                getPackageManager().getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0));
            } else {
                getPackageManager().getPackageInfo(packageName, 0);
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns null when the package name is blank. An unknown package throws
     * NameNotFoundException, which handleShareCall turns into a null success. The icon is encoded
     * as PNG, which is lossless so quality 100 changes nothing, then as Base64 with flag 2
     * (NO_WRAP), giving a single line with no breaks.
     */
    private String getAppIconBase64(String packageName) throws PackageManager.NameNotFoundException {
        if (packageName.isBlank()) {
            return null;
        }
        Drawable applicationIcon = getPackageManager().getApplicationIcon(packageName);
        Bitmap bitmap = drawableToBitmap(applicationIcon);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), 2);
    }

    /**
     * A BitmapDrawable's own bitmap is returned without copying. Any other drawable is drawn onto
     * a new ARGB_8888 bitmap. A side with no intrinsic size (0 or -1) falls back to 96 pixels, so
     * a drawable reporting width -1 and height 48 becomes 96x48.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        if ((drawable instanceof BitmapDrawable) && ((BitmapDrawable) drawable).getBitmap() != null) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            return bitmap;
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 96, drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 96, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must match the canvas before draw, or the drawable paints into whatever bounds it
        // already had.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Launches the system Bluetooth settings screen; handleSystemCall replies success right after
     * the launch.
     */
    private void openBluetoothSettings() {
        startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS"));
    }

    private void openLocationSettings() {
        startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
    }

    private void saveAs(String path, String fileName, String mimeType, MethodChannel.Result result) {
        if (this.pendingSaveResult != null) {
            result.error("SAVE_AS_BUSY", "save as is already running", null);
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            throw new IllegalArgumentException("file not found");
        }
        // The fields are set before launching so that onActivityResult finds them however quickly
        // the picker returns.
        this.pendingSaveFile = file;
        this.pendingSaveResult = result;
        Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType(mimeType.isBlank() ? "*/*" : mimeType);
        intent.putExtra("android.intent.extra.TITLE", fileName.isBlank() ? file.getName() : fileName);
        // If the picker cannot be launched, the pending fields are reset before the exception is
        // rethrown. Later saveAs calls then do not hit SAVE_AS_BUSY, and handleShareCall reports
        // this one as SAVE_AS_FAILED.
        try {
            startActivityForResult(intent, this.saveAsRequestCode);
        } catch (Exception e) {
            this.pendingSaveFile = null;
            this.pendingSaveResult = null;
            throw e;
        }
    }

    /**
     * Used before API 29: copies straight into Download/声纪 on shared storage, creating the folder
     * when needed, and returns the absolute path of the copy. An existing file is never
     * overwritten, because nextAvailableFile picks an unused name.
     */
    private String saveToDownloadsByPublicFile(File file, String fileName) throws IOException {
        File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File targetDir = new File(externalStoragePublicDirectory, "声纪");
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            throw new IllegalStateException("create downloads directory failed");
        }
        File targetFile = nextAvailableFile(targetDir, fileName);
        // Try-with-resources closes both streams even when the copy throws, and the
        // IOException then reaches handleShareCall as SAVE_DOWNLOADS_FAILED.
        try (FileInputStream inputStream = new FileInputStream(file);
             FileOutputStream outputStream = new FileOutputStream(targetFile)) {
            inputStream.transferTo(outputStream);
        }
        String path = targetFile.getAbsolutePath();
        return path;
    }

    /**
     * Adds " (n)" before the extension, counting up from 1 until a name is free. If "memo.m4a" and
     * "memo (1).m4a" exist, the result is "memo (2).m4a". The extension starts at the last dot,
     * but only when that dot is not the first character, so ".nomedia" becomes ".nomedia (1)" and
     * "a.b.c" becomes "a.b (1).c".
     */
    private File nextAvailableFile(File dir, String fileName) {
        File file = new File(dir, fileName);
        if (!file.exists()) {
            return file;
        }
        int dotIndex = fileName.lastIndexOf('.');
        String baseName = dotIndex > 0 ? fileName.substring(0, dotIndex) : fileName;
        String extension = dotIndex > 0 ? fileName.substring(dotIndex) : "";
        int i = 1;
        while (true) {
            File candidate = new File(dir, baseName + " (" + i + ")" + extension);
            if (!candidate.exists()) {
                return candidate;
            }
            i++;
        }
    }

    /**
     * Dispatches the system channel by method name. speakText is the only branch that does not
     * reply here: speakTextBySystemTts answers once speech finishes or fails. Every other listed
     * method replies directly, or with an error code where a failure is caught.
     */
    private static final void handleSystemCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "getDeviceAudioProfile":
                    result.success(activity.getDeviceAudioProfile());
                    return;
                case "openTtsDataSettings":
                    try {
                        // INSTALL_TTS_DATA opens the engine's voice-data installer. When no
                        // activity handles it the reply is TTS_SETTINGS_UNAVAILABLE, and any other
                        // failure gives TTS_SETTINGS_FAILED.
                        activity.startActivity(new Intent("android.speech.tts.engine.INSTALL_TTS_DATA"));
                        result.success(null);
                        return;
                    } catch (ActivityNotFoundException e) {
                        result.error("TTS_SETTINGS_UNAVAILABLE", e.getMessage(), null);
                        return;
                    } catch (Exception e) {
                        result.error("TTS_SETTINGS_FAILED", e.getMessage(), null);
                        return;
                    }
                case "speakText": {
                    String text = (String) call.argument("text");
                    if (text == null) {
                        text = "";
                    }
                    String language = (String) call.argument("language");
                    activity.speakTextBySystemTts(text, language != null ? language : "", result);
                    return;
                }
                case "openBluetoothSettings":
                    activity.openBluetoothSettings();
                    result.success(null);
                    return;
                case "openLocationSettings":
                    activity.openLocationSettings();
                    result.success(null);
                    return;
                case "stopRecordingForegroundService":
                    // Stopping a service that is not running just returns false, so this branch
                    // always replies success.
                    activity.stopService(new Intent(activity, RecordingForegroundService.class));
                    result.success(null);
                    return;
                case "startRecordingForegroundService":
                    try {
                        // A missing mode becomes "microphone" and reaches
                        // RecordingForegroundService as the "mode" extra.
                        String mode = (String) call.argument("mode");
                        if (mode == null) {
                            mode = "microphone";
                        }
                        Intent serviceIntent = new Intent(activity, RecordingForegroundService.class).putExtra("mode", mode);
                        // From API 26 on it goes through startForegroundService, below that through
                        // startService. Success means the start request was made, not that the
                        // service is already running.
                        if (Build.VERSION.SDK_INT >= 26) {
                            activity.startForegroundService(serviceIntent);
                        } else {
                            activity.startService(serviceIntent);
                        }
                        result.success(Boolean.TRUE);
                        return;
                    } catch (Exception e) {
                        result.error("RECORDING_FOREGROUND_SERVICE_START_FAILED", e.getMessage(), null);
                        return;
                    }
                case "getSystemTtsStatus":
                    result.success(activity.getSystemTtsStatus());
                    return;
            }
        }
        result.notImplemented();
    }

    /**
     * Collects Build fields, with null replaced by "", and two system properties read by
     * reflection into a map built by Maps.of from pairs. isHarmony is false only when the harmony
     * version is blank, the device is not Huawei by manufacturer or brand, and the hw_sc platform
     * property is blank too. Because being Huawei alone makes isHarmony true,
     * isHuaweiHarmony always equals isHuawei.
     */
    private Map<String, Object> getDeviceAudioProfile() {
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer == null) {
            manufacturer = "";
        }
        String brand = Build.BRAND;
        if (brand == null) {
            brand = "";
        }
        String harmonyVersion = readSystemProperty("ro.build.version.harmony");
        boolean isHuawei = manufacturer.equalsIgnoreCase("huawei") || brand.equalsIgnoreCase("huawei");
        boolean isHarmony = (harmonyVersion.isBlank() && !isHuawei && readSystemProperty("hw_sc.build.platform.version").isBlank()) ? false : true;
        String modelValue = Build.MODEL;
        String model = modelValue != null ? modelValue : "";
        String releaseValue = Build.VERSION.RELEASE;
        String release = releaseValue != null ? releaseValue : "";
        return Maps.of(new Pair<>("manufacturer", manufacturer), new Pair<>("brand", brand), new Pair<>("model", model), new Pair<>("androidVersion", release), new Pair<>("harmonyVersion", harmonyVersion), new Pair<>("isHuaweiHarmony", Boolean.valueOf(isHuawei && isHarmony)));
    }

    /**
     * Calls the hidden android.os.SystemProperties.get(String) through reflection. A missing class
     * or method, a refused call or a non-String value all return "", so callers cannot tell an
     * unset property from a failed read.
     */
    private String readSystemProperty(String key) {
        try {
            Method getMethod = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            Object value = getMethod.invoke(null, key);
            return value instanceof String ? (String) value : "";
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Each lambda passes this activity to a static dispatcher, which is how the dispatchers
        // reach the private helpers. Both handlers are registered every time an engine is
        // configured.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), this.channelName).setMethodCallHandler((call, result) -> handleShareCall(this, call, result));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), this.systemChannelName).setMethodCallHandler((call, result) -> handleSystemCall(this, call, result));
    }

    /**
     * Hands the file to the system print service with default attributes. The job name is the
     * title, or the file name when the title is blank, and PdfPrintAdapter wraps the file. The
     * call only brings up the print flow and returns at once.
     */
    private void printPdf(String path, String title) {
        File file = new File(path);
        if (!file.exists()) {
            throw new IllegalArgumentException("file not found");
        }
        Object systemService = getSystemService("print");
        ((PrintManager) systemService).print(title.isBlank() ? file.getName() : title, new PdfPrintAdapter(file), new PrintAttributes.Builder().build());
    }

    /**
     * Used from API 29 on. It inserts a Downloads row under Download/声纪 marked pending, copies the
     * bytes through the row's output stream, then clears the mark so the finished file becomes
     * visible. Any failure after the insert deletes the row and rethrows the exception. The return
     * value is the readable location "下载/声纪/" plus the name, not a path or URI.
     */
    private String saveToDownloadsByMediaStore(File file, String fileName, String mimeType) throws IOException {
        String relativePath = Environment.DIRECTORY_DOWNLOADS + "/声纪";
        ContentValues contentValues = new ContentValues();
        contentValues.put("_display_name", fileName);
        // An unknown type is stored as generic binary data.
        contentValues.put("mime_type", mimeType.isBlank() ? "application/octet-stream" : mimeType);
        contentValues.put("relative_path", relativePath);
        contentValues.put("is_pending", 1);
        ContentResolver contentResolver = getContentResolver();
        Uri uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
        if (uri == null) {
            throw new IllegalStateException("create download file failed");
        }
        try {
            OutputStream outputStream = contentResolver.openOutputStream(uri);
            if (outputStream == null) {
                throw new IllegalStateException("open download output stream failed");
            }
            try (OutputStream output = outputStream;
                 FileInputStream inputStream = new FileInputStream(file)) {
                inputStream.transferTo(output);
            }
            // The values are cleared so this update changes only is_pending and leaves the name
            // and folder as inserted.
            contentValues.clear();
            contentValues.put("is_pending", 0);
            contentResolver.update(uri, contentValues, null, null);
            return "下载/声纪/" + fileName;
        } catch (Exception e) {
            // Deleting the row removes the partial entry, so a failed save leaves nothing in
            // Downloads.
            contentResolver.delete(uri, null, null);
            throw e;
        }
    }

    /**
     * From API 29 on, the copy goes through MediaStore, because scoped storage restricts direct
     * writes to shared Downloads there; older versions use the plain file route. fileName falls
     * back to the source file's name when it is blank.
     */
    private String saveToDownloads(String path, String fileName, String mimeType) throws IOException {
        File file = new File(path);
        if (!file.exists()) {
            throw new IllegalArgumentException("file not found");
        }
        if (fileName.isBlank()) {
            fileName = file.getName();
        }
        if (Build.VERSION.SDK_INT >= 29) {
            return saveToDownloadsByMediaStore(file, fileName, mimeType);
        }
        return saveToDownloadsByPublicFile(file, fileName);
    }

    /**
     * available is true only when findTtsEnginePackage returned a package that is not
     * blank. engine is that package, or null.
     */
    private Map<String, Object> getSystemTtsStatus() {
        String enginePackage = findTtsEnginePackage();
        boolean available = !(enginePackage == null || enginePackage.isBlank());
        return Maps.of(new Pair<>("available", Boolean.valueOf(available)), new Pair<>("engine", enginePackage));
    }

    /**
     * Blank text is answered with false, not an error. A ready cached engine is reused
     * directly. Otherwise any old engine is shut down and a new TextToSpeech is bound to the
     * chosen engine package, and its init callback carries the call forward. The holder is needed
     * because the callback lambda refers to the very instance its own constructor returns, which a
     * local variable cannot provide inside its initializer.
     */
    private void speakTextBySystemTts(String text, String language, MethodChannel.Result result) {
        if (text.isBlank()) {
            result.success(Boolean.FALSE);
            return;
        }
        TextToSpeech textToSpeech = this.systemTts;
        if (textToSpeech != null && this.systemTtsReady) {
            speakWithSystemTts(textToSpeech, text, language, result);
            return;
        }
        TextToSpeech staleTts = this.systemTts;
        if (staleTts != null) {
            staleTts.shutdown();
        }
        this.systemTts = null;
        this.systemTtsReady = false;
        String enginePackage = findTtsEnginePackage();
        if (enginePackage == null || enginePackage.isBlank()) {
            result.error("SYSTEM_TTS_UNAVAILABLE", "no system speech engine", null);
            return;
        }
        final TextToSpeech[] ttsHolder = new TextToSpeech[1];
        // If the callback fires before this assignment completes, ttsHolder[0] is still null and
        // onSystemTtsInit answers SYSTEM_TTS_INIT_FAILED.
        ttsHolder[0] = new TextToSpeech(this, status -> onSystemTtsInit(this, ttsHolder, text, language, result, status), enginePackage);
    }

    /**
     * Status 0 is TextToSpeech.SUCCESS, and any other status shuts the new engine down and fails
     * the pending Result. On success the new engine replaces the cached one, which is shut down
     * when another call's engine got there first, and is marked ready before speaking, so later
     * speakText calls reuse it. After a failure systemTts stays null, and the next call starts
     * over from engine lookup.
     */
    private static final void onSystemTtsInit(MainActivity activity, TextToSpeech[] ttsHolder, String text, String language, MethodChannel.Result result, int status) {
        if (status != 0) {
            TextToSpeech failedTts = ttsHolder[0];
            if (failedTts != null) {
                failedTts.shutdown();
            }
            result.error("SYSTEM_TTS_INIT_FAILED", "system tts init failed", null);
            return;
        }
        TextToSpeech textToSpeech = ttsHolder[0];
        if (textToSpeech == null) {
            result.error("SYSTEM_TTS_INIT_FAILED", "system tts is null", null);
            return;
        }
        TextToSpeech earlierTts = activity.systemTts;
        if (earlierTts != null && earlierTts != textToSpeech) {
            earlierTts.shutdown();
        }
        activity.systemTts = textToSpeech;
        activity.systemTtsReady = true;
        activity.speakWithSystemTts(textToSpeech, text, language, result);
    }

    /**
     * Runs one utterance and replies only once. finished and started are one-element arrays shared
     * by the listener, the two delayed checks and the finish helpers. Every reply goes through
     * speakWithSystemTts$finishFailure or speakWithSystemTts$finishSuccess, which set finished
     * first, so a late check or callback changes nothing.
     */
    private void speakWithSystemTts(TextToSpeech textToSpeech, String text, String language, MethodChannel.Result result) {
        String utteranceId = "recording-card-" + System.currentTimeMillis();
        boolean[] finished = {false};
        boolean[] started = {false};
        try {
            // stop() cuts off any earlier utterance before focus is requested; queue mode 0
            // (QUEUE_FLUSH) in speak below likewise drops anything still queued.
            textToSpeech.stop();
            requestTtsAudioFocus();
            // Usage 1 and content type 1 are USAGE_MEDIA and CONTENT_TYPE_SPEECH, the same
            // attributes the focus request uses.
            textToSpeech.setAudioAttributes(new AudioAttributes.Builder().setUsage(1).setContentType(1).build());
            Locale locale = localeFromLanguage(language);
            int languageResult = textToSpeech.setLanguage(locale);
            // -1 and -2 are LANG_MISSING_DATA and LANG_NOT_SUPPORTED. For example, "en-AU" without
            // voice data is retried as Locale.US, while "fr-FR" has no fallback and ends in
            // SYSTEM_TTS_LANGUAGE_UNSUPPORTED.
            if (languageResult == -2 || languageResult == -1) {
                // Fall back to a default regional variant when the exact locale is not supported
                Locale fallbackLocale;
                if ("en".equalsIgnoreCase(locale.getLanguage())) {
                    fallbackLocale = Locale.US;
                } else if ("zh".equalsIgnoreCase(locale.getLanguage())) {
                    fallbackLocale = Locale.SIMPLIFIED_CHINESE;
                } else {
                    fallbackLocale = null;
                }
                if (fallbackLocale != null) {
                    languageResult = textToSpeech.setLanguage(fallbackLocale);
                }
            }
            if (languageResult != -2 && languageResult != -1) {
                textToSpeech.setSpeechRate(0.95f);
                textToSpeech.setPitch(1.0f);
                Handler handler = this.mainHandler;
                // Neither delayed check is removed when speech ends; the finished flag makes each
                // one a no-op after the reply.
                Runnable noAudioCheck = () -> failIfTtsNotStarted(started, finished, this, result);
                try {
                    textToSpeech.setOnUtteranceProgressListener(new TtsUtteranceListener(utteranceId, started, finished, this, result));
                    Bundle bundle = new Bundle();
                    // Stream 3 is STREAM_MUSIC, played at full utterance volume.
                    bundle.putInt("streamType", 3);
                    bundle.putFloat("volume", 1.0f);
                    int speakResult = textToSpeech.speak(text, 0, bundle, utteranceId);
                    // A non-zero result is TextToSpeech.ERROR: the utterance was never queued, so
                    // no progress events will follow.
                    if (speakResult != 0) {
                        speakWithSystemTts$finishFailure(finished, this, result, "SYSTEM_TTS_SPEAK_FAILED", "system tts speak failed");
                        return;
                    }
                    try {
                        // After 2.5 seconds, failIfTtsNotStarted answers SYSTEM_TTS_NO_AUDIO
                        // unless playback has started or the call has already finished.
                        handler.postDelayed(noAudioCheck, 2500L);
                        Handler timeoutHandler = this.mainHandler;
                        Runnable timeoutCheck = () -> failIfTtsTimedOut(started, finished, this, result);
                        try {
                            // Timeout scales with text length, clamped to 8-30 seconds
                            long timeout = text.length() * 260L;
                            long bound = 8000;
                            if (timeout < bound) {
                                timeout = bound;
                            } else {
                                bound = 30000;
                                if (timeout > 30000) {
                                    timeout = bound;
                                }
                            }
                            // At 260 ms per character, 20 characters gives 5200, raised to 8000;
                            // 60 gives 15600, kept as is; 200 gives 52000, cut to 30000.
                            timeoutHandler.postDelayed(timeoutCheck, timeout);
                            return;
                        } catch (Exception e) {
                            speakWithSystemTts$finishFailure(finished, this, result, "SYSTEM_TTS_SPEAK_FAILED", "system tts playback failed");
                            return;
                        }
                    } catch (Exception e) {
                        speakWithSystemTts$finishFailure(finished, this, result, "SYSTEM_TTS_SPEAK_FAILED", "system tts playback failed");
                        return;
                    }
                } catch (Exception e) {
                    speakWithSystemTts$finishFailure(finished, this, result, "SYSTEM_TTS_SPEAK_FAILED", "system tts playback failed");
                    return;
                }
            }
            // Reached only when both the requested locale and its fallback, if there is one, are
            // rejected.
            speakWithSystemTts$finishFailure(finished, this, result, "SYSTEM_TTS_LANGUAGE_UNSUPPORTED", "system tts language unsupported");
        } catch (Exception e) {
            speakWithSystemTts$finishFailure(finished, this, result, "SYSTEM_TTS_SPEAK_FAILED", "system tts playback failed");
        }
    }

    /**
     * Switches the audio mode to 0 (MODE_NORMAL), then asks for focus with speech media
     * attributes. On API 26 and above it uses an AudioFocusRequest, kept in ttsAudioFocusRequest
     * for later release. Below that it uses the legacy call with stream 3 and gain 3 (transient,
     * may duck). The grant result is never checked and every exception is swallowed, so speech
     * goes ahead even without focus.
     */
    private final void requestTtsAudioFocus() {
        try {
            Object systemService = getSystemService("audio");
            AudioManager audioManager = (AudioManager) systemService;
            audioManager.setMode(0);
            if (Build.VERSION.SDK_INT >= 26) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(1).setContentType(1).build();
                AudioFocusRequest audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(audioAttributes).setOnAudioFocusChangeListener(MainActivity::ignoreAudioFocusChange).build();
                audioManager.requestAudioFocus(audioFocusRequest);
                this.ttsAudioFocusRequest = audioFocusRequest;
            } else {
                audioManager.requestAudioFocus(null, 3, 3);
            }
        } catch (Exception e) {
        }
    }

    /**
     * With no stored request on API 26 and above, this only clears the field, which lets both
     * finish helpers and onDestroy call it without checks. The legacy branch abandons with a null
     * listener, matching the null listener used when focus was requested.
     */
    private final void abandonTtsAudioFocus() {
        try {
            Object systemService = getSystemService("audio");
            AudioManager audioManager = (AudioManager) systemService;
            if (Build.VERSION.SDK_INT >= 26) {
                AudioFocusRequest audioFocusRequest = this.ttsAudioFocusRequest;
                if (audioFocusRequest != null) {
                    audioManager.abandonAudioFocusRequest(audioFocusRequest);
                }
                this.ttsAudioFocusRequest = null;
            } else {
                audioManager.abandonAudioFocus(null);
            }
        } catch (Exception e) {
        }
    }

    // Focus changes during speech are deliberately ignored
    private static final void ignoreAudioFocusChange(int focusChange) {
    }

    private final String findTtsEnginePackage() {
        Iterable services;
        try {
            // Flag 131072 is MATCH_ALL, which asks for unfiltered results, so every installed
            // engine service is listed.
            List<ResolveInfo> resolvedServices = getPackageManager().queryIntentServices(new Intent("android.intent.action.TTS_SERVICE"), 131072);
            services = resolvedServices;
        } catch (Exception e) {
            // A failed query leaves nothing to iterate, and the method then ends up returning null
            // when that yields no packages.
            services = Collections.emptyList();
        }
        ArrayList<String> packageNames = new ArrayList<>();
        Iterator it = services.iterator();
        while (it.hasNext()) {
            ServiceInfo serviceInfo = ((ResolveInfo) it.next()).serviceInfo;
            String packageName = serviceInfo != null ? serviceInfo.packageName : null;
            if (packageName != null) {
                packageNames.add(packageName);
            }
        }
        // The LinkedHashSet drops duplicate package names while keeping their discovery order,
        // since one engine can register several services.
        List<String> engines = new ArrayList<>(new LinkedHashSet<>(packageNames));
        if (engines.isEmpty()) {
            return null;
        }
        // The default engine from the tts_default_synth secure setting wins only when it is among
        // the packages found; a failure reading the setting is ignored.
        String defaultEngine = null;
        try {
            defaultEngine = Settings.Secure.getString(getContentResolver(), "tts_default_synth");
        } catch (Exception e) {
        }
        // Prefer the user's default engine, otherwise the first installed one
        return (defaultEngine == null || defaultEngine.isBlank() || !engines.contains(defaultEngine)) ? engines.get(0) : defaultEngine;
    }

    /**
     * A blank language becomes "zh-CN". Underscores are turned into hyphens, so
     * Java-style "en_US" parses as the language tag "en-US".
     */
    private final Locale localeFromLanguage(String language) {
        if (language.isBlank()) {
            language = "zh-CN";
        }
        Locale locale = Locale.forLanguageTag(language.replace('_', '-'));
        return locale;
    }

    /**
     * Silent once playback has started or the call has already ended; otherwise it ends the call
     * as SYSTEM_TTS_NO_AUDIO.
     */
    private static final void failIfTtsNotStarted(boolean[] started, boolean[] finished, MainActivity activity, MethodChannel.Result result) {
        if (finished[0] || started[0]) {
            return;
        }
        speakWithSystemTts$finishFailure(finished, activity, result, "SYSTEM_TTS_NO_AUDIO", "system tts did not start playback");
    }

    /**
     * Fires only when playback started but no finish arrived in time. An utterance that never
     * started has already been ended by the earlier no-audio check.
     */
    private static final void failIfTtsTimedOut(boolean[] started, boolean[] finished, MainActivity activity, MethodChannel.Result result) {
        if (finished[0] || !started[0]) {
            return;
        }
        speakWithSystemTts$finishFailure(finished, activity, result, "SYSTEM_TTS_TIMEOUT", "system tts playback timed out");
    }

    /**
     * The first call wins. It clears systemTtsReady so the next speakText builds a fresh engine
     * instead of reusing one that just failed, releases audio focus and replies with the given
     * code. It is static and takes the shared flag, activity and Result explicitly, so it can be
     * called from outside the method that set them up.
     */
    public static final void speakWithSystemTts$finishFailure(final boolean[] finished, final MainActivity activity, final MethodChannel.Result result, final String code, final String message) {
        if (finished[0]) {
            return;
        }
        finished[0] = true;
        activity.systemTtsReady = false;
        activity.abandonTtsAudioFocus();
        result.error(code, message, null);
    }

    /**
     * Uses the same single-reply guard as the failure path but leaves the engine marked ready for
     * reuse, then replies true.
     */
    public static final void speakWithSystemTts$finishSuccess(final boolean[] finished, final MainActivity activity, final MethodChannel.Result result) {
        if (finished[0]) {
            return;
        }
        finished[0] = true;
        activity.abandonTtsAudioFocus();
        result.success(Boolean.TRUE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode != this.saveAsRequestCode) {
            return;
        }
        MethodChannel.Result result = this.pendingSaveResult;
        File file = this.pendingSaveFile;
        this.pendingSaveResult = null;
        this.pendingSaveFile = null;
        if (resultCode != -1 || (intent != null ? intent.getData() : null) == null) {
            if (result != null) {
                result.success(Boolean.FALSE);
                return;
            }
            return;
        }
        try {
            Uri data = intent.getData();
            if (file == null || !file.exists()) {
                throw new IllegalArgumentException("source file not found");
            }
            OutputStream outputStream = getContentResolver().openOutputStream(data);
            if (outputStream == null) {
                throw new IllegalArgumentException("open output stream failed");
            }
            try (OutputStream output = outputStream;
                 FileInputStream inputStream = new FileInputStream(file)) {
                inputStream.transferTo(output);
            }
            if (result != null) {
                result.success(Boolean.TRUE);
            }
        } catch (Exception e) {
            if (result != null) {
                result.error("SAVE_AS_FAILED", e.getMessage(), null);
            }
        }
    }

    @Override
    public void onDestroy() {
        abandonTtsAudioFocus();
        TextToSpeech textToSpeech = this.systemTts;
        if (textToSpeech != null) {
            textToSpeech.stop();
        }
        TextToSpeech textToSpeech2 = this.systemTts;
        if (textToSpeech2 != null) {
            textToSpeech2.shutdown();
        }
        this.systemTts = null;
        this.systemTtsReady = false;
        super.onDestroy();
    }
}
