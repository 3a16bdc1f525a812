package com.cytaria.pdfreader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Paths;

/* The app's start (README): MainActivity on a phone whose external storage is -Dstorage=DIR; the user
   allows storage access, and what the screen then shows is printed. Not part of the test run. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // A relative -Dstorage path is resolved against the working directory.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("storage")).toAbsolutePath());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        allowStorage(controller, true);
        MainActivityTest.waitForList();

        MainActivity activity = controller.get();
        TextView warning = activity.findViewById(R.id.storagePermissionWarningTV);
        // The warning shows only while storage is refused.
        if (warning.getVisibility() == View.VISIBLE) System.out.println(warning.getText() + "\n");
        RecyclerView list = activity.findViewById(R.id.fileListRV);
        // getChildCount counts the rows laid out as views, not the adapter's items, so rows beyond
        // the screen are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            for (int id : new int[]{R.id.fileNameTV, R.id.filePathTV, R.id.fileModifiedDateTV})
                System.out.println(((TextView) row.findViewById(id)).getText());
            System.out.println();
        }
    }

    /* The permission dialog pauses the activity; the user's answer comes back, then it resumes. */
    static void allowStorage(ActivityController<MainActivity> controller, boolean allow) {
        controller.pause();
        // Granted before the callback runs, so a permission check inside it already sees the
        // grant.
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The request code has to match the one MainActivity asked with.
        controller.get().onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        controller.resume();
    }
}
