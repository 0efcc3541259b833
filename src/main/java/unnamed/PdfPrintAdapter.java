/*
 * Hands an existing file to the Android print framework without rendering it. onLayout reports a
 * single document named after the file, and onWrite then streams the file's bytes into the
 * destination descriptor the framework supplies. Each step checks its cancellation signal first
 * and reports cancellation instead of a result.
 */
package unnamed;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/** Prints a PDF file as it is: one document named after the file, its bytes written unchanged. */
public final class PdfPrintAdapter extends PrintDocumentAdapter {
    private final File file;

    public PdfPrintAdapter(File file) {
        this.file = file;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        // Passing true marks the layout as changed, so the framework goes on to call onWrite; no
        // page count is set on the info.
        callback.onLayoutFinished(new PrintDocumentInfo.Builder(file.getName()).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        if (cancellationSignal.isCanceled()) {
            callback.onWriteCancelled();
            return;
        }
        try (FileInputStream input = new FileInputStream(file);
             FileOutputStream output = new FileOutputStream(destination.getFileDescriptor())) {
            // The whole file is copied whatever pages were asked for, hence ALL_PAGES below; a
            // missing or unreadable file reports failure with the exception message.
            input.transferTo(output);
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (Exception e) {
            callback.onWriteFailed(e.getMessage());
        }
    }
}
