/*
 * Exports every memo in three chained steps, each started by the previous one's result. onCreate
 * loads live and trashed memos and fixes a timestamped target folder. Confirming runs
 * JsonWritingAsync, which builds the JSON, fills the shared files list with the memos' photos and
 * fonts, and encrypts the JSON into the .jsn file. Its success starts zip(), whose finish callback
 * starts AseWritingAsync to encrypt the archive into the .ase file and empty the temp directory. A
 * failure at any step stops the chain and shows its own error code.
 */
package com.priviria.export;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priviria.decodiary.R;
import com.priviria.helper.AsyncTaskExecutorService;
import com.priviria.lib.zip.leo618.IZipCallback;
import com.priviria.lib.zip.leo618.ZipManager;
import com.priviria.sqlite.table.Folder;
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.HtmlUtils;
import com.priviria.utils.PathUtils;
import com.priviria.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.crypto.CipherOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data export: writes what ImportSummaryDialog reads into a new folder of its own, the memos and
 * folders as JSON (.jsn) and their photos and fonts as a zip (.ase), both AES encrypted.
 */
public class SettingsExportDialog extends Dialog {

    private TextView content, positive, negative;
    private ProgressBar progressBar;
    private Context c;
    /**
     * Loaded once in onCreate. Its size appears in both the prompt and the final message, and the
     * export writes exactly these memos.
     */
    private ArrayList<Memo> memos;
    /**
     * Filled by addFile during the JSON pass and read by zip(). It is complete only after
     * JsonWritingAsync finishes, which is why zip() runs from its onPostExecute.
     */
    private ArrayList<File> files = new ArrayList<>();
    /**
     * Shared by both encryption steps, so the .jsn and .ase files get the same base name in the
     * same folder.
     */
    private String exportName;
    private File exportDir;

    public SettingsExportDialog(Context context) {
        super(context, R.style.Dialog);
        c = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_export_dialog);

        content = findViewById(R.id.export_content);
        progressBar = findViewById(R.id.export_progressbar);
        positive = findViewById(R.id.positive);
        negative = findViewById(R.id.negative);

        // trashed memos go along too, the import keeps their state
        memos = Utils.db.getAllMemoList(1, 0);
        memos.addAll(Utils.db.getAllMemoTrashed());

        // Locale.US keeps the digits ASCII on any device locale. The second resolution gives each
        // export its own folder unless two start in the same second.
        exportName = "deco_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        exportDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "DecoDiary" + File.separator + exportName);

        negative.setOnClickListener(view -> dismiss());
        // With no memos, the positive button never gets the export listener; showClose turns it
        // into a plain close button.
        if (memos.isEmpty()) {
            content.setText(c.getString(R.string.export_02));
            showClose();
        } else {
            content.setText(String.format(c.getString(R.string.export_01), memos.size(), exportDir.getAbsolutePath()));
            positive.setOnClickListener(view -> {
                // Cancelling and both buttons are blocked while the background steps still write
                // to this dialog's views; showClose gives them back at the end.
                setCancelable(false);
                positive.setVisibility(View.INVISIBLE);
                negative.setVisibility(View.INVISIBLE);
                new JsonWritingAsync().execute();
            });
        }
    }

    public class JsonWritingAsync extends AsyncTaskExecutorService<Void, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            content.setText(c.getString(R.string.export_03));
        }

        @Override
        protected Boolean doInBackground(Void aVoid) {
            try {
                // The temp directory is created if needed and emptied first, so a jsn.json or
                // ase.zip left by an earlier run can't be exported again.
                PathUtils.cleanDirectory(PathUtils.createDirectory(PathUtils.DIRECTORY_TEMP));

                JSONArray folderArray = new JSONArray();
                // Folders carry only name and colour; each memo refers to its folder by name
                // through folderName, not by id.
                for (Folder folder : Utils.db.getAllFolderPos()) {
                    JSONObject folderObject = new JSONObject();
                    folderObject.put("name", text(folder.getName()));
                    folderObject.put("color", text(folder.getColor()));
                    folderArray.put(folderObject);
                }

                JSONArray memoArray = new JSONArray();
                for (Memo memo : memos) {
                    // A memo outside any folder gets an empty folderName below.
                    Folder folder = Utils.db.getMemoFolder(memo.getId());
                    // The result holds photo file names joined by "〔%〕", as the split below shows.
                    String image = HtmlUtils.getPhotoJSonFromHtml(memo.getHtml());

                    JSONObject memoObject = new JSONObject();
                    memoObject.put("created", text(memo.getCreated()));
                    memoObject.put("edited", text(memo.getEdited()));
                    memoObject.put("html", text(memo.getHtml()));
                    memoObject.put("note", text(memo.getNote()));
                    memoObject.put("color", text(memo.getBgColor()));
                    memoObject.put("font", text(memo.getFont()));
                    memoObject.put("favorite", memo.getFavorite());
                    memoObject.put("trashed", memo.getTrashed());
                    memoObject.put("folderName", folder != null ? text(folder.getName()) : "");
                    memoObject.put("image", image);
                    memoArray.put(memoObject);

                    // A memo without photos yields one empty name from the split, which addFile
                    // skips.
                    for (String img : image.split("〔%〕")) {
                        addFile(PathUtils.DIRECTORY_PHOTO, img);
                    }
                    addFile(PathUtils.DIRECTORY_FONT, memo.getFont());
                }

                JSONObject jsonObject = new JSONObject();
                // The file's top level is {app, folder: [...], memo: [...]}.
                jsonObject.put("app", "deco");
                jsonObject.put("folder", folderArray);
                jsonObject.put("memo", memoArray);

                File json = new File(PathUtils.DIRECTORY_TEMP + "jsn.json");
                // The plain JSON is written to the temp directory first and then encrypted into
                // the export folder.
                OutputStream os = new FileOutputStream(json);
                os.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
                os.close();

                // FileOutputStream does not create parent directories, so the export folder must
                // exist before EncFileByKey opens its output.
                exportDir.mkdirs();
                EncFileByKey(json, new File(exportDir, exportName + ".jsn"));
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            if (b) zip();
            else showErrorMessage(511);
        }
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    // the archive is flat: each photo and font once, by its file name
    private void addFile(String dir, String name) {
        // Empty names and files no longer on disk are skipped, so a memo whose photo was removed
        // still exports.
        if (!TextUtils.isEmpty(name) && PathUtils.fileExists(dir + name)) {
            File file = new File(dir + name);
            // File.equals compares paths, so a font shared by many memos or a photo used twice
            // goes into the archive once.
            if (!files.contains(file)) files.add(file);
        }
    }

    private void zip() {
        // The callbacks drive the dialog: onStart shows the progress bar, onProgress moves it, and
        // onFinish either starts the .ase step or reports 512.
        ZipManager.zip(files, PathUtils.DIRECTORY_TEMP + "ase.zip", new IZipCallback() {
            @Override
            public void onStart() {
                content.setText(c.getString(R.string.export_04));
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgress(int percentDone) {
                progressBar.setProgress(percentDone);
            }

            @Override
            public void onFinish(boolean success) {
                if (success) new AseWritingAsync().execute();
                else showErrorMessage(512);
            }
        });
    }

    public class AseWritingAsync extends AsyncTaskExecutorService<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void aVoid) {
            try {
                EncFileByKey(new File(PathUtils.DIRECTORY_TEMP + "ase.zip"), new File(exportDir, exportName + ".ase"));
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            // The temp directory is emptied whether the encryption worked or not.
            PathUtils.cleanDirectory(new File(PathUtils.DIRECTORY_TEMP));
            if (b) {
                content.setText(String.format(c.getString(R.string.export_05), memos.size(), exportDir.getAbsolutePath()));
                showClose();
            } else {
                showErrorMessage(513);
            }
        }
    }

    // the counterpart of ImportSummaryDialog.DecFileByKey, with the same key
    private static void EncFileByKey(File input, File output) throws Exception {
        InputStream is = new FileInputStream(input);
        // A fresh cipher is built for each file, from the same key the import uses.
        CipherOutputStream cipherOS = new CipherOutputStream(new FileOutputStream(output), AES.encFileByKey("SECRET_KEY_HERE_"));
        byte[] buf = new byte[1024];
        int read;
        while ((read = is.read(buf)) != -1) {
            cipherOS.write(buf, 0, read);
        }
        // Closing the CipherOutputStream writes the final padded block; without it the output
        // would be cut short and fail to decrypt.
        cipherOS.close();
        is.close();
    }

    /**
     * The code tells which step failed: 511 the JSON, 512 the zip, 513 the .ase encryption.
     */
    private void showErrorMessage(int errorCode) {
        content.setText(String.format(c.getString(R.string.export_06), errorCode));
        showClose();
    }

    /**
     * Ends every path through the dialog: the positive button becomes a close button and
     * cancelling is allowed again.
     */
    private void showClose() {
        progressBar.setVisibility(View.GONE);
        negative.setVisibility(View.GONE);
        positive.setText(c.getString(R.string.dialog_03));
        positive.setVisibility(View.VISIBLE);
        positive.setOnClickListener(view -> dismiss());
        setCancelable(true);
    }
}
