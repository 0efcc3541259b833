/*
 * Drives the share channel through ChannelTest and checks what the app asked of the phone: the
 * icon it returns, the document picker and copy for saveAs, the media store row for
 * saveToDownloads, the print job for printPdf, and the SEND or chooser intent for shareToPackage.
 * Replies that wait on the phone are checked after tick.
 */
package com.sytelix.recordingcard.recording_card_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

public class ShareChannelTest extends ChannelTest {
    private File memo() throws IOException {
        // A five-byte file in the app's cache directory; the tests compare copies against its
        // bytes.
        File file = new File(activity.getCacheDir(), "memo.m4a");
        Files.write(file.toPath(), new byte[]{1, 2, 3, 4, 5});
        return file;
    }

    private static byte[] bytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void getAppIconGivesPngOfAnInstalledAppAndNullOtherwise() {
        byte[] png = Base64.decode((String) send(SHARE, "getAppIcon", "packageName", Phone.SHARE_APP).value, Base64.DEFAULT);
        // Bytes 1 to 3 of a PNG signature spell PNG, so this shows the reply decodes to PNG data.
        assertEquals("PNG", new String(png, 1, 3));
        // A blank package name gives success with a null value, like an uninstalled one.
        assertNull(send(SHARE, "getAppIcon", "packageName", " ").value);
        Reply unknown = send(SHARE, "getAppIcon", "packageName", "no.such.app");
        assertEquals("success", unknown.kind);
        assertNull(unknown.value);
    }

    @Test
    public void saveAsCopiesTheFileToThePickedDocument() throws IOException {
        File memo = memo();
        Reply reply = send(SHARE, "saveAs", "path", memo.getPath(), "fileName", "", "mimeType", "");
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("*/*", picker.getType());
        assertEquals("memo.m4a", picker.getStringExtra(Intent.EXTRA_TITLE));
        // The reply stays open until the phone answers the picker on this tick and the app copies
        // the file to the chosen document.
        tick(1);
        assertEquals(true, reply.value);
        assertArrayEquals(bytes(memo), bytes(new File(Phone.STORAGE, "Documents/memo.m4a")));
    }

    @Test
    public void saveAsIsBusyWhileThePickerIsOpenAndCancelRepliesFalse() throws IOException {
        // A missing source fails at once, before any picker is opened.
        Reply missing = send(SHARE, "saveAs", "path", "no/such/file");
        assertEquals("SAVE_AS_FAILED", missing.kind);
        Reply first = send(SHARE, "saveAs", "path", memo().getPath(), "fileName", "copy.m4a", "mimeType", "audio/mp4");
        // While the first picker is still open, a second saveAs is refused rather than queued.
        assertEquals("SAVE_AS_BUSY", send(SHARE, "saveAs", "path", memo().getPath()).kind);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("audio/mp4", picker.intent.getType());
        assertEquals("copy.m4a", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        // Cancelling the picker completes the first call with false, not an error.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(false, first.value);
    }

    @Test
    public void saveToDownloadsWritesAPendingDownloadsRowThenClearsTheMark() throws IOException {
        File memo = memo();
        // A blank fileName and empty mimeType fall back to the file's name and
        // application/octet-stream; the reply is the display path.
        assertEquals("下载/声纪/memo.m4a", send(SHARE, "saveToDownloads", "path", memo.getPath(), "fileName", " ", "mimeType", "").value);
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("memo.m4a", row.getAsString("_display_name"));
        assertEquals("application/octet-stream", row.getAsString("mime_type"));
        assertEquals("Download/声纪", row.getAsString("relative_path"));
        // The row is inserted with is_pending 1 and the first update clears it to 0 once the bytes
        // are written.
        assertEquals(1, (int) row.getAsInteger("is_pending"));
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger("is_pending"));
        assertArrayEquals(bytes(memo), bytes(Phone.MediaStore.file(row)));
        assertEquals("SAVE_DOWNLOADS_FAILED", send(SHARE, "saveToDownloads", "path", "no/such/file").kind);
    }

    @Test
    public void saveToDownloadsBeforeApi29NumbersATakenName() throws IOException {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so it is set to 28 to reach the pre-API-29 branch and
        // restored in finally so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            String first = (String) send(SHARE, "saveToDownloads", "path", memo().getPath(), "fileName", "memo.m4a").value;
            String second = (String) send(SHARE, "saveToDownloads", "path", memo().getPath(), "fileName", "memo.m4a").value;
            assertTrue(first, first.endsWith("Download/声纪/memo.m4a"));
            // A taken name gets " (1)" before the extension, and the reply is a file path that can
            // be read directly.
            assertTrue(second, second.endsWith("Download/声纪/memo (1).m4a"));
            assertArrayEquals(bytes(memo()), bytes(new File(second)));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void printPdfHandsTheFileToThePrintService() throws IOException {
        File memo = memo();
        // An empty title names the job after the file; printPdf succeeds once the job is queued,
        // before anything is printed.
        assertEquals("success", send(SHARE, "printPdf", "path", memo.getPath(), "title", "").kind);
        assertEquals("memo.m4a", Phone.PrintService.jobs.get(0)[0]);
        tick(1);
        // The bytes are copied as they are, so even a non-PDF file prints to an identical .pdf.
        assertArrayEquals(bytes(memo), bytes(new File(Phone.STORAGE, "Printed/memo.m4a.pdf")));
        assertEquals("PRINT_FAILED", send(SHARE, "printPdf", "path", "no/such/file").kind);
    }

    @Test
    public void shareToPackageSendsAReadableStreamToThatApp() throws IOException {
        File memo = memo();
        assertEquals("success", send(SHARE, "shareToPackage", "path", memo.getPath(), "mimeType", "audio/mp4", "text", "hi", "subject", "memo", "packageName", Phone.SHARE_APP).kind);
        Intent share = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Phone.SHARE_APP, share.getPackage());
        assertEquals("audio/mp4", share.getType());
        assertEquals("hi", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("memo", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The read grant is what lets the receiving app open the stream asserted below.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream input = activity.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class))) {
            assertArrayEquals(bytes(memo), input.readAllBytes());
        }
    }

    @Test
    public void shareToPackageRetriesWithAnyTypeThenFallsBackToTheChooser() throws IOException {
        // An installed app whose SEND filter takes only text/plain, so an audio/mp4 share to it
        // must retry.
        Phone.addActivity(shadowOf(activity.getPackageManager()), "org.example.notes", Intent.ACTION_SEND, "text/plain");
        String path = memo().getPath();
        send(SHARE, "shareToPackage", "path", path, "mimeType", "audio/mp4", "packageName", "org.example.notes");
        assertEquals("*/*", shadowOf(activity.getApplication()).getNextStartedActivity().getType());
        send(SHARE, "shareToPackage", "path", path, "mimeType", "audio/mp4", "packageName", "not.installed");
        // A package that is not installed falls back to the system chooser, whose inner intent
        // targets no package.
        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertNull(chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getPackage());
        // An installed package with no SEND activity is reported as unsupported rather than sent
        // to the chooser.
        assertEquals("APP_SHARE_UNSUPPORTED", send(SHARE, "shareToPackage", "path", path, "packageName", Phone.SPEECH_ENGINE).kind);
        // A missing source file fails before any intent is started.
        assertEquals("SHARE_FAILED", send(SHARE, "shareToPackage", "path", "no/such/file", "packageName", Phone.SHARE_APP).kind);
    }
}
