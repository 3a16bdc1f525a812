/*
 * Robolectric tests that drive MainActivity on a simulated device. Each test first creates files
 * under external storage with chosen modification times, then starts the activity, grants storage
 * through Start.allowStorage and waits for the background listing before reading rows from the
 * RecyclerView. Together they check the order of the rows and what each row shows, the permission
 * request and its warning, filtering with highlight spans, opening a row in PdfViewerActivity, and
 * the document picker with its copy and its two error toasts. Each test builds its own activity
 * and files, and the tests share only the static helpers.
 */
package com.cytaria.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /* Lets the AsyncTasks that list the files finish, then the screen take them in. */
    static void waitForList() throws InterruptedException {
        // AsyncTask.SERIAL_EXECUTOR runs one task at a time in the order they were queued, so this
        // countdown runs only after every task queued before it has finished.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The 10 second cap makes a stuck listing fail the test instead of hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Moving the paused main looper's clock on by 100 ms runs the results the finished tasks
        // posted to it, so the adapter holds the rows before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Filtering runs on another thread, so this loop both sleeps in real time and advances the
     * main looper that publishes the results: up to 100 rounds of 20 ms each, about 2 seconds. The
     * last assert fails if the condition is still false after that.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * setup() runs create, start and resume, which asks for storage and shows the warning. The
     * grant and the wait come next, so the rows read afterwards reflect the files created before
     * this call.
     */
    private static MainActivity startAllowed() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Start.allowStorage(controller, true);
        waitForList();
        return controller.get();
    }

    /**
     * The path is relative to Robolectric's external storage directory. mkdirs() allows nested
     * paths such as books/b.pdf, and createNewFile() returns false for a path that already exists,
     * so a duplicate path in one test fails here.
     */
    private static File file(String path, long modified) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile() && file.setLastModified(modified));
        return file;
    }

    /**
     * getChildAt counts the laid-out child views, so a row index is a position on screen and holds
     * only while every row fits in the list.
     */
    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void listsThePdfFilesUnderStorageOldestFirst() throws Exception {
        // a.pdf is newer and sits at the root, b.pdf is older and sits in a subfolder, and
        // notes.txt is not a PDF. Two rows with b.pdf first show that subfolders are searched,
        // other files are skipped and the oldest file comes first.
        File newer = file("a.pdf", 1_700_000_000_000L);
        File older = file("books/b.pdf", 1_600_000_000_000L);
        file("notes.txt", 1_650_000_000_000L);
        MainActivity activity = startAllowed();

        assertEquals(View.GONE, activity.findViewById(R.id.storagePermissionWarningTV).getVisibility());
        RecyclerView list = activity.findViewById(R.id.fileListRV);
        assertEquals(2, list.getChildCount());
        assertEquals("b.pdf", text(list, 0, R.id.fileNameTV));
        assertEquals(older.getAbsolutePath(), text(list, 0, R.id.filePathTV));
        // The date text is checked only for its prefix and its year, which leaves the rest of its
        // format open.
        assertTrue(text(list, 0, R.id.fileModifiedDateTV).matches("Modified On : .*2020.*"));
        assertEquals("a.pdf", text(list, 1, R.id.fileNameTV));
        assertEquals(newer.getAbsolutePath(), text(list, 1, R.id.filePathTV));
        assertTrue(text(list, 1, R.id.fileModifiedDateTV).matches("Modified On : .*2023.*"));
    }

    @Test
    public void asksForStorageAndKeepsTheWarningWhileRefused() {
        // No permission is granted here, so the activity has just asked for it and the warning is
        // showing.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        View warning = controller.get().findViewById(R.id.storagePermissionWarningTV);
        assertEquals(View.VISIBLE, warning.getVisibility());

        // A refusal leaves the warning visible.
        Start.allowStorage(controller, false);
        assertEquals(View.VISIBLE, warning.getVisibility());
    }

    /**
     * Takes the first ForegroundColorSpan on row 0's text and checks its colour and the characters
     * it covers. A text that is not Spanned, or one with no span, fails with an exception instead
     * of an assertion.
     */
    private static void assertHighlighted(RecyclerView list, int id, String part) {
        CharSequence text = ((TextView) list.getChildAt(0).findViewById(id)).getText();
        ForegroundColorSpan[] spans = ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.textHighlight), spans[0].getForegroundColor());
        assertEquals(part, text.subSequence(((Spanned) text).getSpanStart(spans[0]), ((Spanned) text).getSpanEnd(spans[0])).toString());
    }

    @Test
    public void filterNarrowsTheRowsByNamePathOrDateAndHighlightsTheMatch() throws Exception {
        // Report.pdf is newer, so novel.pdf is row 0 until a filter applies.
        file("Report.pdf", 1_700_000_000_000L);
        File novel = file("books/novel.pdf", 1_600_000_000_000L);
        MainActivity activity = startAllowed();
        EditText filter = activity.findViewById(R.id.filterPdfFiles);
        RecyclerView list = activity.findViewById(R.id.fileListRV);

        /* Android filters on its own thread and publishes on the main one: until then, a tap opens the row shown. */
        Filter worker = ((Filterable) list.getAdapter()).getFilter();
        // performFiltering is protected in Filter, so it is looked up on the adapter's own
        // subclass and made accessible. Calling it only computes results and publishes nothing.
        Method performFiltering = worker.getClass().getDeclaredMethod("performFiltering", CharSequence.class);
        performFiltering.setAccessible(true);
        performFiltering.invoke(worker, "rEP");
        list.getChildAt(0).performClick();
        assertEquals(novel.getAbsolutePath(), shadowOf(activity).getNextStartedActivity().getStringExtra(PdfViewerActivity.PDF_FILE_PATH));

        // "rEP" matches "Rep" in Report.pdf without regard to case, and the span covers the name's
        // own characters, "Rep".
        filter.setText("rEP");
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Report.pdf", text(list, 0, R.id.fileNameTV));
        assertHighlighted(list, R.id.fileNameTV, "Rep");

        // "BOOKS" matches only the folder in novel.pdf's path. The wait also checks the name,
        // because the previous filter left one row as well.
        filter.setText("BOOKS");
        waitFor(() -> list.getChildCount() == 1 && text(list, 0, R.id.fileNameTV).equals("novel.pdf"));
        assertHighlighted(list, R.id.filePathTV, "books");

        // "2020" matches only novel.pdf's date. Name and count are unchanged from the previous
        // filter, so the wait is for the date text to become Spanned.
        filter.setText("2020");
        waitFor(() -> list.getChildCount() == 1
                && ((TextView) list.getChildAt(0).findViewById(R.id.fileModifiedDateTV)).getText() instanceof Spanned);
        assertEquals("novel.pdf", text(list, 0, R.id.fileNameTV));
        assertHighlighted(list, R.id.fileModifiedDateTV, "2020");

        // An empty filter brings back both rows.
        filter.setText("");
        waitFor(() -> list.getChildCount() == 2);
    }

    @Test
    public void tappingARowOpensThatFileInTheViewer() throws Exception {
        File pdf = file("books/novel.pdf", 1_600_000_000_000L);
        MainActivity activity = startAllowed();
        RecyclerView list = activity.findViewById(R.id.fileListRV);

        list.getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The tap starts PdfViewerActivity by class name and passes the absolute path in the
        // PDF_FILE_PATH extra.
        assertEquals(PdfViewerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(pdf.getAbsolutePath(), started.getStringExtra(PdfViewerActivity.PDF_FILE_PATH));
    }

    @Test
    public void browseCopiesThePickedPdfAndOpensIt() throws Exception {
        MainActivity activity = startAllowed();
        activity.findViewById(R.id.browsePdfFilesBT).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("application/pdf", picker.intent.getType());

        // Registering a stream for this URI makes the content resolver return these bytes when the
        // activity opens it.
        Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/report.pdf");
        shadowOf(activity.getContentResolver()).registerInputStream(document, new ByteArrayInputStream("%PDF-1.4".getBytes()));
        // receiveResult delivers the picker's answer to onActivityResult, as RESULT_OK with the
        // URI as data.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        File copy = new File(shadowOf(activity).getNextStartedActivity().getStringExtra(PdfViewerActivity.PDF_FILE_PATH));
        // Any text may sit between "report" and ".pdf", so the copy must keep only the document's
        // base name and its extension.
        assertTrue(copy.getName().matches("report.*\\.pdf"));
        assertEquals("%PDF-1.4", new String(Files.readAllBytes(copy.toPath())));

        // No stream is registered for gone.pdf, so it cannot be read, and the activity shows this
        // toast.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.providers.downloads.documents/document/gone.pdf")));
        assertEquals("File Path is Not Proper", ShadowToast.getTextOfLatestToast());

        // With checkActivities(true), starting an intent that no activity resolves throws
        // ActivityNotFoundException, and the activity reports it with the toast checked below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.browsePdfFilesBT).performClick();
        assertEquals("Can not found File Chooser Application", ShadowToast.getTextOfLatestToast());
    }
}
