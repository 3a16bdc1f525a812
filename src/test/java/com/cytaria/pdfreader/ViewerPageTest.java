/*
 * Runs the viewer page as packed under target/assets in headless Chromium driven by ChromeDriver.
 * Before any page script runs, a window.Android object is added that gives the page a generated
 * three-page PDF and records each reported page in window.reported. Each step runs one page
 * function, then polls until the newest report matches the expected text, stepping through pages
 * 1, 2, 3 and 2.
 */
package com.cytaria.pdfreader;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/* The viewer page, assets/pdfviewer/index.html as the build packs it with pdf.js, in headless Chromium,
   with a stand-in window.Android in the place of the app. */
public class ViewerPageTest {

    /**
     * Set only inside the test; quit() checks for null because the test can fail before the driver
     * exists.
     */
    private ChromeDriver driver;

    @After
    public void quit() {
        if (driver != null) driver.quit();
    }

    /**
     * Writes a small PDF whose page tree lists three 200 by 300 pages, objects 3 to 5, under the
     * catalog in object 1.
     */
    private static File threePagePdf() throws Exception {
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj <</Type/Catalog/Pages 2 0 R>> endobj\n"
                + "2 0 obj <</Type/Pages/Kids[3 0 R 4 0 R 5 0 R]/Count 3>> endobj\n");
        for (int page = 3; page <= 5; page++)
            pdf.append(page).append(" 0 obj <</Type/Page/Parent 2 0 R/MediaBox[0 0 200 300]>> endobj\n");
        File file = File.createTempFile("three", ".pdf");
        Files.write(file.toPath(), pdf.append("trailer <</Root 1 0 R>>\n%%EOF\n").toString().getBytes());
        return file;
    }

    /**
     * Polls up to 200 times, 50 ms apart, for about 10 seconds. A null function just waits for the
     * report the page makes on its own after loading.
     */
    private void call(String function, String reported) throws InterruptedException {
        if (function != null) driver.executeScript(function);
        Object last = null;
        for (int i = 0; i < 200 && !reported.equals(last); i++) {
            Thread.sleep(50);
            last = driver.executeScript("return reported[reported.length - 1]");
        }
        assertEquals(reported, last);
    }

    @Test
    public void opensThePdfAndPagesThroughIt() throws Exception {
        System.setProperty("webdriver.chrome.driver", "/usr/bin/chromedriver");
        ChromeOptions options = new ChromeOptions().setBinary("/usr/bin/chromium").addArguments("--headless",
                "--no-sandbox", "--disable-gpu", "--allow-file-access-from-files", "--disable-background-networking",
                "--disable-component-update", "--disable-sync", "--no-first-run");
        driver = new ChromeDriver(options);
        // Scripts added with addScriptToEvaluateOnNewDocument run before the page's own scripts,
        // so window.Android already exists when the page asks for the path. The path is placed
        // inside single quotes in that script.
        driver.executeCdpCommand("Page.addScriptToEvaluateOnNewDocument", Collections.singletonMap("source",
                "window.reported = []; window.Android = {getFilePath: function () { return '"
                        + threePagePdf().getAbsolutePath() + "'; }, setPageNumber: function (page, total) { "
                        + "reported.push(page + ' / ' + total); }};"));
        // The path is relative to the working directory, so the test expects to run from the
        // project root after the build has packed the assets.
        driver.get(new File("target/assets/pdfviewer/index.html").toURI().toString());

        call(null, "1 / 3");
        call("onNextPage()", "2 / 3");
        call("onGotoPage(3)", "3 / 3");
        call("onPrevPage()", "2 / 3");
    }
}
