/*
 * Robolectric tests of PdfViewerActivity, which loads a bundled HTML page into a WebView and talks
 * to it in both directions. The page reads the file path from, and reports the page it shows to,
 * the JavaScript interface registered as "Android". The activity moves the page by loading
 * javascript: URLs. The tests call that interface object directly in place of the page's script,
 * then check the last URL loaded, the page label, the go-to box and its toasts, the page kept
 * across recreate(), and what the back button does.
 */
package com.cytaria.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PdfViewerActivityTest {

    /**
     * Returns the controller, not the activity, so a test can call recreate() on it.
     */
    private static ActivityController<PdfViewerActivity> open(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfViewerActivity.class);
        return Robolectric.buildActivity(PdfViewerActivity.class, intent.putExtra(PdfViewerActivity.PDF_FILE_PATH, path)).setup();
    }

    /**
     * The shadow records each loadUrl, so page commands show up here as javascript: URLs, and the
     * value is null when nothing was loaded.
     */
    private static String lastUrl(PdfViewerActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /* What the viewer page calls once it has shown a page. */
    private static PdfViewerActivity.WebAppInterface page(PdfViewerActivity activity) {
        return (PdfViewerActivity.WebAppInterface) shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("Android");
    }

    /**
     * After the report, idle() runs whatever it posted to the main looper, so the label is up to
     * date before it is read.
     */
    private static void shown(PdfViewerActivity activity, int page, int total) {
        page(activity).setPageNumber(page, total);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensTheFileFromTheAppOrAnotherAppInTheViewerPage() {
        PdfViewerActivity activity = open("/sdcard/book.pdf").get();
        assertEquals("file:///android_asset/pdfviewer/index.html", lastUrl(activity));
        assertEquals("/sdcard/book.pdf", page(activity).getFilePath());

        // An ACTION_VIEW intent from another app carries no path extra, so the path the page gets
        // is the data URI's string.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://mail/attachment/7"), "application/pdf");
        activity = Robolectric.buildActivity(PdfViewerActivity.class, view).setup().get();
        assertEquals("content://mail/attachment/7", page(activity).getFilePath());

        // With neither an extra nor data, the activity shows a toast, loads no page, and back
        // still finishes it.
        activity = Robolectric.buildActivity(PdfViewerActivity.class).setup().get();
        assertEquals("Can't open File", ShadowToast.getTextOfLatestToast());
        assertNull(lastUrl(activity));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pagesThroughAndGoesToAPage() {
        PdfViewerActivity activity = open("/sdcard/book.pdf").get();
        TextView label = activity.findViewById(R.id.pdfPageNumber);
        View gotoBox = activity.findViewById(R.id.gotoPageParentLL);
        EditText gotoNumber = activity.findViewById(R.id.gotoPageNumberET);
        shown(activity, 2, 5);
        assertEquals("2 / 5", label.getText().toString());

        activity.findViewById(R.id.nextPdfPage).performClick();
        assertEquals("javascript:onNextPage()", lastUrl(activity));
        activity.findViewById(R.id.prevPdfPage).performClick();
        assertEquals("javascript:onPrevPage()", lastUrl(activity));

        label.performClick();
        assertEquals(View.VISIBLE, gotoBox.getVisibility());
        // With 5 pages, 0 is too small and 9 too large, and each is refused with its own toast,
        // without moving the page.
        gotoNumber.setText("0");
        activity.findViewById(R.id.gotoPageDoneIV).performClick();
        assertEquals("Please Enter number greater than zero", ShadowToast.getTextOfLatestToast());
        gotoNumber.setText("9");
        activity.findViewById(R.id.gotoPageDoneIV).performClick();
        assertEquals("Please Enter page number less than last page Number 5", ShadowToast.getTextOfLatestToast());
        // Empty input leaves the box open and loads nothing, so the last URL is still the earlier
        // onPrevPage().
        gotoNumber.setText("");
        activity.findViewById(R.id.gotoPageDoneIV).performClick();
        assertEquals(View.VISIBLE, gotoBox.getVisibility());
        assertEquals("javascript:onPrevPage()", lastUrl(activity));
        // 3 lies within 1 to 5, so the page is told to go there and the box closes.
        gotoNumber.setText("3");
        activity.findViewById(R.id.gotoPageDoneIV).performClick();
        assertEquals("javascript:onGotoPage(3)", lastUrl(activity));
        assertEquals(View.GONE, gotoBox.getVisibility());
    }

    @Test
    public void rotationKeepsTheCurrentPage() {
        ActivityController<PdfViewerActivity> controller = open("/sdcard/book.pdf");
        shown(controller.get(), 3, 5);
        // The new activity starts its page at 1. Once that page reports, it is sent back to page
        // 3, the page shown before recreate().
        controller.recreate();
        shown(controller.get(), 1, 5);
        assertEquals("javascript:onGotoPage(3)", lastUrl(controller.get()));
    }

    @Test
    public void backClosesTheGotoBoxThenMarksTheFileAndLeavesThroughTheAd() throws Exception {
        File pdf = File.createTempFile("book", ".pdf");
        assertTrue(pdf.setLastModified(1_600_000_000_000L));
        PdfViewerActivity activity = open(pdf.getAbsolutePath()).get();
        activity.findViewById(R.id.pdfPageNumber).performClick();

        // The first back press only closes the go-to box the label click opened.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.gotoPageParentLL).getVisibility());
        assertFalse(activity.isFinishing());

        // InterstitialAd on this classpath reports loaded as soon as loadAd is called, and show()
        // clears that and calls onAdClosed, so isLoaded going false shows that the second back
        // press showed the ad.
        Field ad = PdfViewerActivity.class.getDeclaredField("mInterstitialAd");
        ad.setAccessible(true);
        assertTrue(((InterstitialAd) ad.get(activity)).isLoaded());
        activity.onBackPressed();
        assertFalse(((InterstitialAd) ad.get(activity)).isLoaded());
        assertTrue(System.currentTimeMillis() - pdf.lastModified() < 60_000);
        assertTrue(activity.isFinishing());
    }
}
