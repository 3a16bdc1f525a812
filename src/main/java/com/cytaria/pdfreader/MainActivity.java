/*
 * Lists files ending in ".pdf" under external storage in a searchable list and opens the chosen
 * one in PdfViewerActivity. It can also open a document picked through the system picker by
 * copying it into a temp file first. On each resume a background task walks the storage tree
 * recursively, collecting FileModel entries into the shared fileModels list, sorted oldest first.
 * The UI then keeps the full result in mPdfFiles and the shown subset in mTempPdfFiles. Typing in
 * the filter box rebuilds mTempPdfFiles from mPdfFiles and records the query in mSearchString,
 * which each row uses to color its first match.
 */
package com.cytaria.pdfreader;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MainActivity extends AppCompatActivity {

    private EditText mFilterPdfFilesET;
    private RecyclerView mFileListRV;
    private TextView mStoragePermissionWarningTV;
    private Button mBrowsePdfFilesBT;
    /**
     * Full result of the latest scan; the filter always searches this list, never the filtered
     * one.
     */
    private ArrayList<FileModel> mPdfFiles;
    /**
     * Rows the adapter shows and clicks read from; the filter replaces this reference with a new
     * list.
     */
    private ArrayList<FileModel> mTempPdfFiles;
    /**
     * Set to true on pre-M devices or once storage access is granted; a later denial does not
     * reset it to false.
     */
    private boolean mIsStoragePermissionGranted;
    private FileListAdapter mFileListAdapter;
    private final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 100;
    private final int PDF_FILES_READ_INTENT_FLAG = 101;
    /**
     * Last query published by the filter; an empty string means no highlighting in onBind.
     */
    private String mSearchString = "";
    /**
     * True only between onResume and onPause, so a scan finishing while paused does not touch the
     * list.
     */
    private boolean isActivityRunning;
    /**
     * Accumulator shared by every recursive getPdfFiles call; it is cleared before each scan.
     */
    private ArrayList<FileModel> fileModels;
    private static final int EOF = -1;
    /**
     * Chunk size for copy: 4096 bytes per read.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024*4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mFileListRV = findViewById(R.id.fileListRV);
        mFilterPdfFilesET = findViewById(R.id.filterPdfFiles);
        mStoragePermissionWarningTV = findViewById(R.id.storagePermissionWarningTV);
        mBrowsePdfFilesBT = findViewById(R.id.browsePdfFilesBT);
        mPdfFiles = new ArrayList<>();
        mTempPdfFiles = new ArrayList<>();
        mFileListRV.setLayoutManager(new LinearLayoutManager(MainActivity.this));
        mFileListAdapter = new FileListAdapter();
        mFileListRV.setAdapter(mFileListAdapter);

        // The scan itself starts later in onResume, so the permission prompt comes before the
        // first walk.
        askStoragePermission();
        fileModels = new ArrayList<>();
        mFilterPdfFilesET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                //Do Nothing
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every keystroke refilters from the full list, so deleting characters widens the
                // results again.
                if (mFileListAdapter != null)
                    mFileListAdapter.getFilter().filter(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                //Do Nothing
            }
        });

        mBrowsePdfFilesBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //BrowsePDfFiles
                Intent intent = new Intent( Intent.ACTION_OPEN_DOCUMENT );
                // CATEGORY_OPENABLE limits the picker to documents that openInputStream can read,
                // and the type limits it to PDFs.
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/pdf");
                try {

                    Intent.createChooser(intent, "Please Select Application to choose PDF" );
                    // The reply arrives in onActivityResult under request code 101.
                    startActivityForResult(intent, PDF_FILES_READ_INTENT_FLAG);

                } catch (Exception e) {
                    Toast.makeText( MainActivity.this, "Can not found File Chooser Application",
                            Toast.LENGTH_SHORT ).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before refreshView so the scan it starts is allowed to publish when it finishes.
        isActivityRunning = true;
        refreshView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A scan still running keeps going, but its onPostExecute skips updating the list.
        isActivityRunning = false;
    }

    /**
     * Syncs the warning banner with the permission flag and starts a fresh scan on each call,
     * whether or not the flag is set.
     */
    private void refreshView() {
        if (mIsStoragePermissionGranted) {
            mStoragePermissionWarningTV.setVisibility(View.GONE);
        } else {
            mStoragePermissionWarningTV.setVisibility(View.VISIBLE);
        }
        new GetAllPdfFilesAsyncTask().execute();
    }

    /**
     * On Android M and above a missing grant triggers the runtime prompt, whose answer lands in
     * onRequestPermissionsResult. Otherwise the flag is set right away and the warning is hidden.
     */
    private void askStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(MainActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

            } else {
                mIsStoragePermissionGranted = true;
                mStoragePermissionWarningTV.setVisibility(View.GONE);
            }
        } else {
            // Before M, a permission declared in the manifest is granted at install time, so no
            // prompt is needed.
            mIsStoragePermissionGranted = true;
            mStoragePermissionWarningTV.setVisibility(View.GONE);
        }
    }

    /**
     * For request code 101 with RESULT_OK, the picked content is copied into a temp file so the
     * viewer can receive a plain file path. Any exception on the way, such as null data or an
     * unreadable stream, ends in a toast instead of opening the viewer.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        File tempFile;
        String[] splitName;
        FileOutputStream outputStream;
        switch(requestCode) {
            case PDF_FILES_READ_INTENT_FLAG:
                try {
                    if (resultCode == RESULT_OK) {
                        InputStream is = getContentResolver().openInputStream(data.getData());
                        String originalFileName = getFileName(this, data.getData());
                        // Keeps the original extension as the temp file suffix, so a picked
                        // "report.pdf" yields a temp name ending in ".pdf".
                        splitName = splitFileName(originalFileName);
                        // createTempFile places the file in the default temp directory and adds a
                        // unique generated part between prefix and suffix.
                        tempFile = File.createTempFile(splitName[0], splitName[1]);
                        // The copy is removed only when the virtual machine exits normally, not
                        // when the viewer closes.
                        tempFile.deleteOnExit();
                        outputStream = new FileOutputStream(tempFile);
                        copy(is, outputStream);

                        Intent newIntent = new Intent(this, PdfViewerActivity.class);
                        // The viewer receives the temp copy's path, the same extra key used when a
                        // listed file is tapped.
                        newIntent.putExtra(PdfViewerActivity.PDF_FILE_PATH, tempFile.getAbsolutePath());
                        startActivity(newIntent);
                    }
                } catch (Exception e) {
                    // Any failure, including a null name from splitFileName reaching
                    // createTempFile, lands here.
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this, "File Path is Not Proper", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Splits at the last dot into a name and an extension that keeps its dot. For example,
     * "ab.pdf" becomes {"absample", ".pdf"}: the padding keeps the prefix at the three characters
     * File.createTempFile requires. A name without a dot is returned whole with an empty
     * extension. A null name throws inside the try and comes back as {null, ""}.
     */
    private String[] splitFileName(String fileName) {
        String name = fileName;
        String extension = "";
        try {
            int i = fileName.lastIndexOf(".");
            if (i != -1) {
                name = fileName.substring(0, i);
                // Prefixes of two characters or fewer would make createTempFile throw
                // IllegalArgumentException.
                if (name.length() <= 2) {
                    name = name + "sample";
                }
                extension = fileName.substring(i);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return new String[]{name, extension};
    }

    /**
     * Prefers the provider's DISPLAY_NAME for content URIs and falls back to the last segment of
     * the URI path. For example, a path "/docs/a.pdf" gives "a.pdf".
     */
    private String getFileName(Context context, Uri uri) {
        String result = null;
        // Only content URIs can be queried through the resolver for a display name.
        if (uri.getScheme().equals("content")) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null) {
                    // The cursor is closed in finally so it is released even when reading the
                    // column throws.
                    cursor.close();
                }
            }
        }
        // Reached for non-content schemes, an empty cursor, or a missing display-name column.
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf(File.separator);
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Streams input to output in 4096-byte chunks and returns the total bytes copied. A
     * 10,000-byte source takes reads of 4096, 4096 and 1808, then -1 ends the loop. Neither stream
     * is closed here.
     */
    private long copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        long count = 0;
        int n;
        // read may return fewer bytes than the buffer holds, so only the first n bytes are written
        // each round.
        while ( EOF != ( n = input.read(buffer)) ) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * The answer to the prompt from askStoragePermission. Only the first result is checked, since
     * a single permission was requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The warning is hidden here, but the list refreshes only on the next
                    // refreshView, which onResume triggers.
                    mIsStoragePermissionGranted = true;
                    mStoragePermissionWarningTV.setVisibility(View.GONE);

                } else {
                    mStoragePermissionWarningTV.setVisibility(View.VISIBLE);
                }
                return;
            }
        }
    }

    /**
     * Depth-first walk that appends every file whose name ends in lowercase ".pdf" to the shared
     * fileModels list. Recursive calls ignore their return value because all of them fill the same
     * list. Directories that cannot be listed yield null from listFiles and are skipped.
     */
    private ArrayList getPdfFiles(File root) {
        File listFile[] = root.listFiles();
        if (listFile != null) {
            for (int i = 0; i < listFile.length; i++) {
                if (listFile[i].isDirectory()) {
                    getPdfFiles(listFile[i]);
                } else {
                    // The match is case sensitive, so "A.PDF" is not listed.
                    if (listFile[i].getName().endsWith(".pdf")) {
                        FileModel fileModel = new FileModel(listFile[i].getName(), listFile[i].getAbsolutePath(),
                                getLocalTimeFromUTC(listFile[i].lastModified()), listFile[i].lastModified());
                        fileModels.add(fileModel);
                    }
                }
            }
        }

        // The sort runs at every level of recursion; the outermost call's sort sets the final
        // order. Ascending by timestamp puts older files first: times 100 and 200 sort as 100,
        // then 200.
        Collections.sort(fileModels, new Comparator<FileModel>() {
            @Override
            public int compare(FileModel fileModel1, FileModel fileModel2) {
                if (fileModel1.modifiedTimeInEpoch > fileModel2.modifiedTimeInEpoch) {
                    return 1;
                } else if (fileModel1.modifiedTimeInEpoch == fileModel2.modifiedTimeInEpoch) {
                    return 0;
                } else if (fileModel1.modifiedTimeInEpoch < fileModel2.modifiedTimeInEpoch) {
                    return -1;
                }
                return 0;
            }
        });
        return fileModels;
    }

    /**
     * Formats the epoch time in the device's default time zone and locale using month
     * abbreviation, day, year, 24-hour time and an AM/PM marker. Only the time zone set last
     * before format affects the output.
     */
    private String getLocalTimeFromUTC(long utcTime) {
        SimpleDateFormat sdfp = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss a", Locale.getDefault());
        sdfp.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date utcToDate = new Date(utcTime);

        sdfp.setTimeZone(TimeZone.getDefault());
        return sdfp.format(utcToDate);
    }


    /**
     * Rebuilds the file list off the UI thread and publishes it on the UI thread in onPostExecute.
     */
    class GetAllPdfFilesAsyncTask extends AsyncTask<Void, Void, ArrayList> {

        @Override
        protected ArrayList doInBackground(Void... voids) {
            // Clearing first keeps repeated scans on resume from piling up duplicate entries.
            if (fileModels != null)
                fileModels.clear();
            else
                fileModels = new ArrayList<>();
            return getPdfFiles(Environment.getExternalStorageDirectory());
        }

        @Override
        protected void onPostExecute(ArrayList arrayList) {
            super.onPostExecute(arrayList);
            // A scan finishing while paused is dropped; the next resume starts a new one.
            if (isActivityRunning){
                // Copies the result, so a later scan clearing fileModels cannot empty the list the
                // filter reads.
                mPdfFiles = new ArrayList<>(arrayList);

                mTempPdfFiles.clear();
                mTempPdfFiles.addAll(mPdfFiles);

                // A non-blank query is reapplied, so the fresh list shows only matching rows;
                // otherwise all rows stay visible.
                if (mFilterPdfFilesET != null && mFilterPdfFilesET.getText() != null && !mFilterPdfFilesET.getText().toString().trim().equalsIgnoreCase(""))
                    mFileListAdapter.getFilter().filter(mFilterPdfFilesET.getText());

                mFileListAdapter.notifyDataSetChanged();
            }

        }
    }


    /**
     * Shows mTempPdfFiles and exposes a filter that rebuilds it from mPdfFiles.
     */
    class FileListAdapter extends RecyclerView.Adapter<FileListHolder> implements Filterable{

        @NonNull
        @Override
        public FileListHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.file_row_list_item_view, viewGroup, false);
            return new FileListHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull FileListHolder fileListHolder, int i) {
            fileListHolder.onBind(i);
        }

        @Override
        public int getItemCount() {
            return mTempPdfFiles.size();
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                // Runs on a worker thread. An empty query copies every file; otherwise it keeps
                // files whose name, path or formatted date contains the query, ignoring case. For
                // example, "rep" keeps "Report.pdf".
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    ArrayList<FileModel> filteredList = new ArrayList<>();
                    String searchString = charSequence.toString();
                    if (searchString.isEmpty()) {
                        filteredList.addAll(mPdfFiles);
                    } else {
                        for (FileModel fileModel : mPdfFiles) {
                            if (fileModel.name.toLowerCase().contains(searchString.toLowerCase())
                                    || fileModel.path.toLowerCase().contains(searchString.toLowerCase())
                                    || fileModel.modifiedDate.toLowerCase().contains(searchString.toLowerCase())) {
                                filteredList.add(fileModel);
                            }
                        }
                    }
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = filteredList;
                    return filterResults;
                }

                // Runs on the UI thread, swapping in the matches and saving the query that onBind
                // highlights.
                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    mSearchString = charSequence.toString();
                    mTempPdfFiles = (ArrayList<FileModel>) filterResults.values;
                    notifyDataSetChanged();
                }
            };
        }
    }


    /**
     * One row showing name, path and date; it opens the viewer for the file bound to it.
     */
    class FileListHolder extends RecyclerView.ViewHolder {

        private TextView mFileNameTV;
        private TextView mFilePathTV;
        private TextView mFileModifiedDateTV;
        private LinearLayout mFileItemViewParentLL;
        /**
         * Set on each bind, so a click on a recycled row opens the file it currently shows.
         */
        private int mPosition;

        FileListHolder(@NonNull View itemView) {
            super(itemView);
            mFileNameTV = itemView.findViewById(R.id.fileNameTV);
            mFilePathTV = itemView.findViewById(R.id.filePathTV);
            mFileModifiedDateTV = itemView.findViewById(R.id.fileModifiedDateTV);
            mFileItemViewParentLL = itemView.findViewById(R.id.fileItemViewParentLL);
            mFileItemViewParentLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent newIntent = new Intent(MainActivity.this, PdfViewerActivity.class);
                    // Reads the current display list, so the path matches what the row shows after
                    // filtering.
                    newIntent.putExtra(PdfViewerActivity.PDF_FILE_PATH, mTempPdfFiles.get(mPosition).path);
                    startActivity(newIntent);
                }
            });
        }

        /**
         * Fills the row and, when a query is active, colors its first case-insensitive occurrence
         * in each field that contains it. The span covers the query's length starting at the match
         * index.
         */
        void onBind(int position) {
            mPosition = position;
            FileModel fileModel = mTempPdfFiles.get(mPosition);
            int nameIndex = fileModel.name.toLowerCase().indexOf(mSearchString.toLowerCase());
            int pathIndex = fileModel.path.toLowerCase().indexOf(mSearchString.toLowerCase());
            int modifiedDateIndex = fileModel.modifiedDate.toLowerCase().indexOf(mSearchString.toLowerCase());
            // With an empty query every index is 0, so this check, not the index, decides whether
            // to highlight.
            if (mSearchString != null && !mSearchString.isEmpty()) {
                if (nameIndex > -1) {
                    Spannable spannable = new SpannableString(fileModel.name);
                    spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.textHighlight)), nameIndex, nameIndex + mSearchString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mFileNameTV.setText(spannable, TextView.BufferType.SPANNABLE);
                } else {
                    mFileNameTV.setText(fileModel.name);
                }

                if (pathIndex > -1) {
                    Spannable spannable = new SpannableString(fileModel.path);
                    spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.textHighlight)), pathIndex, pathIndex + mSearchString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mFilePathTV.setText(spannable, TextView.BufferType.SPANNABLE);
                } else {
                    mFilePathTV.setText(fileModel.path);
                }

                if (modifiedDateIndex > -1) {
                    // The date is shown after a 14-character label, so the span is shifted by that
                    // length: a match at index 4 of the date starts coloring at 18.
                    int index = modifiedDateIndex + "Modified On : ".length();
                    Spannable spannable = new SpannableString("Modified On : " + fileModel.modifiedDate);
                    spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.textHighlight)), index, index + mSearchString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mFileModifiedDateTV.setText(spannable, TextView.BufferType.SPANNABLE);
                } else {
                    mFileModifiedDateTV.setText("Modified On : " + fileModel.modifiedDate);
                }
            } else {
                mFileNameTV.setText(fileModel.name);
                mFilePathTV.setText(fileModel.path);
                mFileModifiedDateTV.setText("Modified On : " + fileModel.modifiedDate);
            }

        }
    }
}
