/*
 * Shows a PDF by loading a bundled HTML page into a WebView and driving it with JavaScript calls,
 * while a Java object exposed to the page as "Android" hands over the file path and receives page
 * reports. onCreate takes the path from a PDF view intent or an extra, sets up the WebView and
 * restores the saved page number after recreation. WebAppInterface.setPageNumber either jumps back
 * to that saved page or updates the counter on the UI thread. Buttons map to the page's
 * onNextPage, onPrevPage and onGotoPage functions, and back press can show an interstitial ad that
 * finishes the activity when closed.
 */
package com.cytaria.pdfreader;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/*
This class will show pdf file from android storage.
 */
public class PdfViewerActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Extra key under which callers pass the path; public so other activities can build the
     * intent.
     */
    public static final String PDF_FILE_PATH = "com.cytaria.pdfviewerlite.PDF_FILE_PATH";
    /**
     * Bundle key under which the current page survives recreation, such as rotation.
     */
    private static final String PDF_CURRENT_PAGE_NUMBER = "com.cytaria.pdfviewerlite.PDF_CURRENT_PAGE_NUMBER";
    private WebView webView;
    private ImageView mNextPdfPageIV;
    private ImageView mPrevPdfPageIV;
    private ImageView gotoPageDoneIV;
    private TextView mPageNumberTV;
    private EditText gotoPageNumberET;
    private LinearLayout gotoPageParentLL;
    private ProgressBar progressBar;
    /**
     * Set only when restoring saved state; tells the next page report from the script to jump back
     * to mCurrentPageNumber instead of updating the counter.
     */
    private boolean isRotated;
    private int mCurrentPageNumber;
    /**
     * Upper bound for the go-to-page check; stays 0 until the script reports, so before that every
     * entry of 1 or more is rejected.
     */
    private int mTotalPages;
    private String filePath;
    private InterstitialAd mInterstitialAd;

    /**
     * Created on the main thread, so runnables posted from the JavaScript bridge run where views
     * may be touched.
     */
    private Handler mUIHandler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);

        webView = findViewById(R.id.webView);
        mPrevPdfPageIV = findViewById(R.id.prevPdfPage);
        mNextPdfPageIV = findViewById(R.id.nextPdfPage);
        mPageNumberTV = findViewById(R.id.pdfPageNumber);
        gotoPageDoneIV = findViewById(R.id.gotoPageDoneIV);
        gotoPageNumberET = findViewById(R.id.gotoPageNumberET);
        gotoPageParentLL = findViewById(R.id.gotoPageParentLL);
        progressBar = findViewById(R.id.progressBar);

        mUIHandler = new Handler();

        mNextPdfPageIV.setOnClickListener(this);
        mPrevPdfPageIV.setOnClickListener(this);
        gotoPageDoneIV.setOnClickListener(this);
        mPageNumberTV.setOnClickListener(this);

        try {

            // Fallback that hides the spinner after five seconds even if onPageCommitVisible never
            // fires, for example after the early return below.
            progressBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(progressBar != null)
                        progressBar.setVisibility(View.GONE);
                }
            }, 5000);

            // Stays empty when getIntent returns null, and loading still goes ahead with that
            // empty path.
            filePath = "";
            final Intent i = getIntent();
            if (i != null) {
                final Bundle extras = i.getExtras();

                // A view intent for application/pdf carries the document as a data URI string, so
                // filePath then holds a URI rather than a bare path.
                if(i.getAction() != null && i.getAction().equalsIgnoreCase(Intent.ACTION_VIEW) &&
                        i.getType() != null && i.getType().equalsIgnoreCase("application/pdf")){
                    filePath = i.getDataString();
                }else if (extras != null && extras.containsKey(PDF_FILE_PATH)) {
                    filePath = extras.getString(PDF_FILE_PATH);

                } else {
                    Toast.makeText(this, "Can't open File", Toast.LENGTH_SHORT).show();
                    // Returns before the WebView and ad are set up, so back press later falls
                    // through to the default handling since mInterstitialAd is null.
                    return;
                }
            }

            WebSettings settings = webView.getSettings();

            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);

            settings.setJavaScriptEnabled(true);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                webView.getSettings().setAllowFileAccessFromFileURLs(true);
                webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            }

            WebAppInterface javaScriptInterface = new WebAppInterface();
            // Must be set before loadUrl, since getFilePath on this object is how the page reads
            // the path.
            javaScriptInterface.setFilePath(filePath);

            webView.addJavascriptInterface(javaScriptInterface, "Android");

            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageCommitVisible(WebView view, String url) {
                    super.onPageCommitVisible(view, url);

                    progressBar.setVisibility(View.GONE);
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {

            });

            webView.loadUrl("file:///android_asset/pdfviewer/index.html");

            // Only the page number is restored; mTotalPages is filled again only by a later report
            // from the script.
            if(savedInstanceState != null) {
                isRotated = true;
                mCurrentPageNumber = savedInstanceState.getInt(PDF_CURRENT_PAGE_NUMBER);

            }
        } catch (Exception e){
            e.printStackTrace();

            Toast.makeText(this, "Can't open File", Toast.LENGTH_SHORT).show();

            progressBar.setVisibility(View.GONE);
        }

        try{

            MobileAds.initialize(PdfViewerActivity.this, "ca-app-pub-0000000000000000~0000000000");

            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            mInterstitialAd.loadAd(new AdRequest.Builder().build());


            // Closing the ad finishes the activity, since onBackPressed showed the ad instead of
            // calling super.
            mInterstitialAd.setAdListener(new AdListener(){
                @Override
                public void onAdClosed(){
                    super.onAdClosed();

                    PdfViewerActivity.this.finish();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(PDF_CURRENT_PAGE_NUMBER, mCurrentPageNumber);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.nextPdfPage:
                hideGotoPageView();
                webView.loadUrl("javascript:onNextPage()");

                break;

            case R.id.prevPdfPage:
                hideGotoPageView();
                webView.loadUrl("javascript:onPrevPage()");

                break;
            case R.id.pdfPageNumber:
                if (gotoPageParentLL.getVisibility() == View.GONE) {
                    showGotoPageView();
                } else {
                    hideGotoPageView();
                }
                break;
            case R.id.gotoPageDoneIV:
                try {
                    String pageNumberStr = gotoPageNumberET.getText().toString().trim();
                    // Empty input is ignored and the panel stays open; non-numeric text makes
                    // Integer.valueOf throw NumberFormatException, which lands in the general
                    // catch below.
                    if(pageNumberStr != null && !pageNumberStr.isEmpty()){
                        int pageNumber = Integer.valueOf(pageNumberStr);
                        // Accepted range is 1 to mTotalPages: with 12 pages, 13 is rejected and 5
                        // becomes javascript:onGotoPage(5).
                        if (pageNumber < 1) {
                            Toast.makeText(this, "Please Enter number greater than zero", Toast.LENGTH_SHORT).show();
                            return;
                        } else if (pageNumber > mTotalPages) {
                            Toast.makeText(this, "Please Enter page number less than last page Number " + mTotalPages, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        webView.loadUrl("javascript:onGotoPage(" + pageNumber + ")");

                        hideGotoPageView();
                    }

                } catch (ClassCastException ex) {
                    Toast.makeText(this, "Please Enter Numbers only", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Please Enter proper page number", Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }


    @Override
    public void onBackPressed() {
        // First back press only closes the go-to-page panel.
        if (gotoPageParentLL.getVisibility() == View.VISIBLE) {
            hideGotoPageView();
        } else {

            // Only a non-blank path naming an existing file gets its modification time set to now.
            if(filePath != null && !filePath.trim().equalsIgnoreCase("")) {
                final File file = new File(filePath);
                if (file.exists()) {
                    file.setLastModified(System.currentTimeMillis());
                }
            }

            // When an ad is ready it is shown and onAdClosed finishes the activity; otherwise back
            // proceeds normally.
            if(mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }else {
                super.onBackPressed();
            }
        }
    }

    private void showGotoPageView() {
        gotoPageParentLL.setVisibility(View.VISIBLE);
        mPageNumberTV.setVisibility(View.GONE);
    }


    private void hideGotoPageView() {
        gotoPageParentLL.setVisibility(View.GONE);
        mPageNumberTV.setVisibility(View.VISIBLE);

    }

    /**
     * Reads the stream line by line and concatenates the lines without separators, so line breaks
     * are dropped; on an IOException whatever was read so far is returned, and the reader is
     * closed in finally.
     */
    private static String getStringFromInputStream(InputStream inputStream){
        StringBuilder sb = new StringBuilder();
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = r.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    public class WebAppInterface {

        private String mFilePath;

        @JavascriptInterface
        public String getFilePath() {
            return mFilePath;
        }

        /**
         * Not annotated, so only Java code can call it.
         */
        public void setFilePath(String filePath) {
            this.mFilePath = filePath;
        }

        @JavascriptInterface
        public void setPageNumber(final int pageNumberFinal, final int totalPagesFinal) {
                    // Bridge calls arrive off the main thread, so every field and view update is
                    // posted to mUIHandler.
                    mUIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // After recreation this report is swallowed: the flag is cleared and
                            // the saved page is requested, so page 7 saved before rotation leads
                            // to onGotoPage(7).
                            if(isRotated){
                                isRotated = false;
                                webView.loadUrl("javascript:onGotoPage(" + mCurrentPageNumber + ")");
                            } else {
                                mTotalPages = totalPagesFinal;
                                mCurrentPageNumber = pageNumberFinal;
                                // Shows the position as, for example, "3 / 12".
                                mPageNumberTV.setText(pageNumberFinal + " / " + totalPagesFinal);
                            }
                        }
                    });
        }
    }
}
