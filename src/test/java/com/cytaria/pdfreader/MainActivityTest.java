package com.cytaria.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /* Lets the AsyncTasks that list the files finish, then the screen take them in. */
    static void waitForList() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static File file(String path, long modified) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile() && file.setLastModified(modified));
        return file;
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void listsThePdfFilesUnderStorageOldestFirst() throws Exception {
        File newer = file("a.pdf", 1_700_000_000_000L);
        File older = file("books/b.pdf", 1_600_000_000_000L);
        file("notes.txt", 1_650_000_000_000L);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Start.allowStorage(controller, true);
        waitForList();

        RecyclerView list = controller.get().findViewById(R.id.fileListRV);
        assertEquals(2, list.getChildCount());
        assertEquals("b.pdf", text(list, 0, R.id.fileNameTV));
        assertEquals(older.getAbsolutePath(), text(list, 0, R.id.filePathTV));
        assertTrue(text(list, 0, R.id.fileModifiedDateTV).matches("Modified On : .*2020.*"));
        assertEquals("a.pdf", text(list, 1, R.id.fileNameTV));
        assertEquals(newer.getAbsolutePath(), text(list, 1, R.id.filePathTV));
        assertTrue(text(list, 1, R.id.fileModifiedDateTV).matches("Modified On : .*2023.*"));
    }
}
