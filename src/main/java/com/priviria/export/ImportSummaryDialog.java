/*
 * Imports a backup picked as a document tree that must hold exactly two entries, one ending .jsn
 * and one ending .ase. Background tasks run as a chain, each started from the previous one's
 * onPostExecute: copy the tree into the temp directory, decrypt the .jsn file, parse its memos and
 * folders in one database transaction, decrypt and unzip the .ase archive, then copy the image and
 * font files the new memos name. The tasks share jsonMemoObjects and excludeCount, which the
 * summary reads. A failing stage stops the chain and shows its own error code.
 */
package com.priviria.export;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.priviria.decodiary.R;
import com.priviria.helper.AsyncTaskExecutorService;
import com.priviria.lib.are.parser.Html;
import com.priviria.lib.loadingview.CircularZoom;
import com.priviria.lib.zip.leo618.IZipCallback;
import com.priviria.lib.zip.leo618.ZipManager;
import com.priviria.sqlite.table.Folder;
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.PathUtils;
import com.priviria.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every task and callback below writes to the views found in onCreate, so none of them may start
 * before onCreate has bound those views.
 */
public class ImportSummaryDialog extends Dialog {

    private ProgressBar progressBar;
    private CircularZoom loading;
    private TextView percent, content, positive;
    /**
     * Holds the memos JsonParsingAsync inserted, in file order. ImportImagesAsync reads their
     * image and font names, and the list's size is the imported count.
     */
    ArrayList<JSONObject> jsonMemoObjects = new ArrayList<>();
    /**
     * Counts the memos that were skipped because a stored memo already has the same created value.
     */
    int excludeCount = 0;
    private Context context;
    /**
     * Read as a tree URI by DocumentFile.fromTreeUri in scopedStorage.
     */
    private Uri uri;

    public ImportSummaryDialog(Context context, Uri uri) {
        super(context, R.style.Dialog);
        this.context = context;
        this.uri = uri;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_import_summary_dialog);

        content = findViewById(R.id.import_content);
        progressBar = findViewById(R.id.import_progressbar);
        percent = findViewById(R.id.import_percent);
        loading = findViewById(R.id.import_loading);

        positive = findViewById(R.id.positive);

        loading.setViewColor(ContextCompat.getColor(context, R.color.colorPrimary));

        positive.setOnClickListener(view -> dismiss());

        // Runs after the views are bound, because both outcomes of scopedStorage write to content
        // and positive.
        scopedStorage(uri);
    }

    private void scopedStorage(Uri uri) {
        // A null result leaves both flags false, so the invalid-backup message is shown.
        DocumentFile documentFile = DocumentFile.fromTreeUri(context, uri);

        boolean extJson = false, extAse = false;

        if(documentFile != null) {
            DocumentFile[] documentFiles = documentFile.listFiles();

            // A tree with any child count other than two is rejected, even if it holds a .jsn and
            // an .ase file. Example: a.jsn with b.ase passes, while a.jsn with b.txt leaves extAse
            // false.
            if(documentFiles.length == 2) {
                for (DocumentFile file : documentFiles) {
                    String ext = PathUtils.getExtension(file.getName());
                    if (".jsn".equals(ext))
                        extJson = true;
                    if (".ase".equals(ext))
                        extAse = true;
                }
            }
        }

        // This path doesn't go through showErrorMessage, so no code is shown and the button keeps
        // its layout text; clicking it dismisses the dialog.
        if(!extJson || !extAse) {
            content.setText(context.getString(R.string.settings_054));
            positive.setVisibility(View.VISIBLE);
        } else {
            new ScopedStorageAsync(documentFile).execute();
        }
    }

    /**
     * The first task copies the whole selected tree into the temp directory, then starts
     * decrypting the copied .jsn file.
     */
    public class ScopedStorageAsync extends AsyncTaskExecutorService<Void, Integer, Boolean> {

        DocumentFile root;
        File tempDir;

        public ScopedStorageAsync(DocumentFile root) {
            this.root = root;
        }

        @Override
        protected void onPreExecute() {
            content.setText(context.getString(R.string.vivi_128));

            // The temp directory is emptied first so files from an earlier import can't be
            // mistaken for this backup's files. The last task empties it again.
            tempDir = PathUtils.createDirectory(PathUtils.DIRECTORY_TEMP);

            PathUtils.cleanDirectory(tempDir);
        }

        @Override
        protected Boolean doInBackground(Void avoid) {

            // DirCopy reads through the content resolver, so it runs here in the background.
            return DirCopy(root, tempDir);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(result) {
                File[] files = tempDir.listFiles();
                // Each .jsn copy starts a decryption into the same jsn.json, with fileType 1 so
                // that success leads on to the JSON import. The two-child check allows only one
                // such file at the top level.
                for (File file : files) {
                    String fileName = file.getName();
                    if (".jsn".equals(PathUtils.getExtension(fileName))) {
                        new DecFileByKey(tempDir + File.separator + fileName,
                                tempDir + File.separator + "jsn.json", 1).execute();
                    }
                }
            }
            else
                showErrorMessage(411);
        }
    }

    /**
     * Recursively copies a DocumentFile tree into dstPath. Subfolders are mirrored with mkdir, and
     * each file is copied with one FileChannel transfer of its full size. Any exception while
     * opening or copying a file returns false at once, and files copied before it stay in place.
     * Exceptions thrown while closing the channels are ignored.
     */
    public boolean DirCopy(DocumentFile srcPath, File dstPath) {

        for (DocumentFile src : srcPath.listFiles()) {
            File dst = new File(dstPath.getAbsolutePath(), src.getName());
            if (src.isDirectory()) {
                dst.mkdir();
                DirCopy(src, dst);
            } else {
                // The descriptor and the stream are closed by try-with-resources; the channels are
                // closed in the finally block below.
                try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(src.getUri(), "r");
                     FileInputStream fis = new FileInputStream(pfd.getFileDescriptor())) {
                    FileChannel inChannel = fis.getChannel();
                    FileChannel outChannel = new FileOutputStream (dst).getChannel();
                    try {
                        inChannel.transferTo(0, inChannel.size(), outChannel);
                    } catch (IOException e) {
                        return false;
                    } finally {
                        try {
                            if (inChannel != null)
                                inChannel.close();
                            if (outChannel != null)
                                outChannel.close();
                        } catch (IOException e) {
                        }
                    }
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return true;
    }

    private void importJSonFile(String jsonFileName) {
        // getJsonString returns an empty string both on a read error and for an empty file, and
        // either case ends the import with code 414.
        String json = getJsonString(jsonFileName);

        if (!TextUtils.isEmpty(json))
            new JsonParsingAsync(json, jsonFileName).execute();
        else
            showErrorMessage(414);
    }

    /**
     * Reads the file at DIRECTORY_TEMP plus the name with a single read, into a buffer sized by
     * available(), and decodes the bytes as UTF-8. An IOException is printed and the empty initial
     * value is returned.
     */
    private String getJsonString(String jsonFileName) {
        String jsonString = "";
        try {
            File file = new File(PathUtils.DIRECTORY_TEMP + jsonFileName);
            BufferedInputStream is = new BufferedInputStream(new FileInputStream(file));
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();

            jsonString = new String(buffer, "UTF-8");
        } catch (IOException ie) {
            ie.printStackTrace();
        }

        return jsonString;
    }

    /**
     * Parses the decrypted JSON. The app and memo keys are required and folder is optional. Each
     * memo object also needs created and every field CreateMemoAction reads.
     */
    public class JsonParsingAsync extends AsyncTaskExecutorService<Void, Integer, Boolean> {

        String json, jsonName;

        public JsonParsingAsync(String json, String jsonName) {
            this.json = json;
            this.jsonName = jsonName;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void aVoid) {
            // one transaction, so a memo that fails to parse leaves none of the file's memos behind
            SQLiteDatabase sdb = Utils.db.getWritableDatabase();
            sdb.beginTransaction();
            try {
                JSONObject jsonObject = new JSONObject(json);
                // The app value chooses the conversion rules in importDecoHtml, importDecoColor
                // and importDecoTrashed. A missing key throws JSONException, and the task then
                // fails with 415.
                String app = jsonObject.getString("app");
                JSONArray folder = null;

                if (jsonObject.has("folder")) {
                    folder = jsonObject.getJSONArray("folder");
                }

                JSONArray memo = jsonObject.getJSONArray("memo");

                JSONObject memoObject;

                for (int i = 0; i < memo.length(); i++) {
                    memoObject = memo.getJSONObject(i);

                    String created = memoObject.getString("created");

                    // Duplicates are matched only on the created string; a matching memo is
                    // counted and not inserted. Example: three memos with one already stored leave
                    // two in jsonMemoObjects and excludeCount at 1.
                    if (Utils.db.getExistingMemos(created).isEmpty()) {
                        CreateMemoAction(app, memoObject, folder);
                        jsonMemoObjects.add(memoObject);
                    } else {
                        excludeCount++;
                    }
                }
                // This is reached only when every memo was processed; without it, endTransaction
                // rolls back every insert.
                sdb.setTransactionSuccessful();
            } catch (JSONException e) {
                return false;
            } finally {
                sdb.endTransaction();
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            if(b) {
                // Only the first .ase file found is decrypted into ase.zip, with fileType 2 so
                // that success leads to unZip.
                File tempPath = new File(PathUtils.DIRECTORY_TEMP);
                File[] files = tempPath.listFiles();
                for (File file : files) {
                    String fileName = file.getName();
                    if (".ase".equals(PathUtils.getExtension(fileName))) {
                        new ImportSummaryDialog.DecFileByKey(tempPath + File.separator + fileName,
                                tempPath + File.separator + "ase.zip", 2).execute();
                        break;
                    }
                }
            }
            else
                showErrorMessage(415);
        }
    }

    /**
     * Builds a Memo from one JSON entry, converting html, color and trashed by app, and stores it
     * under a folder id. The id stays 1 unless the backup has a folder array and the memo gives a
     * non-empty folderName. In that case a stored folder with that name is reused; otherwise the
     * first array entry with that name is created. A name found in neither place leaves the memo
     * in folder 1.
     */
    private void CreateMemoAction(String app, JSONObject memoObject, JSONArray folder) throws JSONException {
        int trashed;
        long folderId = 1L;

        String html = importDecoHtml(app, memoObject.getString("html"));
        String color = importDecoColor(app, memoObject.getString("color"));
        trashed = importDecoTrashed(app, memoObject.getInt("trashed"));

        Memo memo = new Memo();

        memo.setCreated(memoObject.getString("created"));
        memo.setEdited(memoObject.getString("edited"));
        memo.setHtml(html);
        memo.setNote(memoObject.getString("note"));
        memo.setBgColor(color);
        memo.setFont(memoObject.getString("font"));
        memo.setFavorite(memoObject.getInt("favorite"));
        memo.setTrashed(trashed);

        if(folder != null) {
            String folderName = memoObject.getString("folderName");
            if (!TextUtils.isEmpty(folderName)) {
                Folder existingFolder = Utils.db.getFolder(folderName);

                if (existingFolder != null) {
                    folderId = existingFolder.getId();
                } else {
                    for (int j = 0; j < folder.length(); j++) {
                        JSONObject folderObject = folder.getJSONObject(j);
                        if (folderName.equals(folderObject.getString("name"))) {
                            folderId = CreateFolderAction(folderObject);
                            break;
                        }
                    }
                }
            }
        }

        Utils.db.CreateMemo(memo, folderId);
    }

    /**
     * The new folder's position is the current folder count, which places it after the existing
     * ones; with 4 folders it gets position 4. Returns the id from CreateFolder.
     */
    private long CreateFolderAction(JSONObject folderObject) throws JSONException {
        Folder folder = new Folder();

        folder.setName(folderObject.getString("name"));
        folder.setColor(folderObject.getString("color"));
        folder.setPosition(Utils.db.getAllFolderCount());

        return Utils.db.CreateFolder(folder);
    }

    public void unZip(String fileName) {

        // Extracts the archive into the temp directory itself, so its entries sit beside the
        // copied backup files, where ImportImagesAsync looks them up by name.
        ZipManager.unzip(PathUtils.DIRECTORY_TEMP + fileName, PathUtils.DIRECTORY_TEMP, new IZipCallback() {
            @Override
            public void onStart() {
                // Replaces the spinner shown during decryption with the progress bar and percent
                // text.
                content.setText(context.getString(R.string.vivi_134));
                loading.stopAnim();
                loading.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                percent.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgress(int progress) {
                progressUpdate(progress);
                // The shown percent is capped at 100: a reported 120 displays as 100, while
                // progressUpdate still gets the raw value.
                percent.setText(String.format(context.getString(R.string.vivi_141), Math.min(progress, 100)));
            }

            @Override
            public void onFinish(boolean success) {

                if (success) {
                    new ImportSummaryDialog.ImportImagesAsync().execute();
                } else {
                    showErrorMessage(416);
                }
            }
        });
    }

    /**
     * The last task copies the image and font files named by the newly imported memos from the
     * temp directory into the photo and font directories, then shows the summary.
     */
    public class ImportImagesAsync extends AsyncTaskExecutorService<Void, Integer, Boolean> {

        int total = 0;

        @Override
        protected void onPreExecute() {
            content.setText(context.getString(R.string.vivi_131));
        }

        @Override
        protected Boolean doInBackground(Void aVoid) {
            try {
                if (!jsonMemoObjects.isEmpty()) {

                    // total counts imported memos, not copied files. It stays 0 when nothing was
                    // imported, and the summary then shows 0.
                    total = jsonMemoObjects.size();
                    int cnt = 0;

                    for (JSONObject memo : jsonMemoObjects) {
                        String image = memo.getString("image");
                        String[] imageArray;
                        if (!TextUtils.isEmpty(image)) {
                            // The image field joins several file names with the 〔%〕 separator;
                            // empty pieces are skipped.
                            imageArray = image.split("〔%〕");

                            for (String img : imageArray) {
                                // A name is copied only if it resolves inside both the temp and
                                // the photo directory, so a name such as ../x that leaves either
                                // one is skipped. A name that isn't in the extracted files is
                                // skipped as well.
                                if (!TextUtils.isEmpty(img)
                                        && isWithinDirectory(PathUtils.DIRECTORY_TEMP, img)
                                        && isWithinDirectory(PathUtils.DIRECTORY_PHOTO, img)) {
                                    if (PathUtils.fileExists(PathUtils.DIRECTORY_TEMP + img)) {
                                        PathUtils.CopyFile(new File(PathUtils.DIRECTORY_TEMP + img), new File(PathUtils.DIRECTORY_PHOTO + img));
                                    }
                                }
                            }
                        }

                        // A missing image or font key throws JSONException, and a failed copy
                        // throws IOException; either one fails the whole task with 417.
                        String font = memo.getString("font");
                        if (!TextUtils.isEmpty(font)
                                && isWithinDirectory(PathUtils.DIRECTORY_TEMP, font)
                                && isWithinDirectory(PathUtils.DIRECTORY_FONT, font)) {
                            if (PathUtils.fileExists(PathUtils.DIRECTORY_TEMP + font)) {
                                PathUtils.CopyFile(new File(PathUtils.DIRECTORY_TEMP + font), new File(PathUtils.DIRECTORY_FONT + font));
                            }
                        }

                        cnt += 1;
                        // Integer percent of the memos handled: with 3 memos it reports 33, 66 and
                        // 100.
                        int progress = ((cnt * 100) / total);
                        publishProgress(progress);
                    }
                }
            } catch (JSONException | IOException e) {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean b) {

            if(b) {
                // vivi_125 is formatted with the imported count first and then the excluded count.
                content.setText(String.format(context.getString(R.string.vivi_125), total, excludeCount));
                percent.setVisibility(View.INVISIBLE);
                positive.setVisibility(View.VISIBLE);
            } else {
                showErrorMessage(417);
            }

            // Runs after both success and failure, so the decrypted and unzipped files don't stay
            // in the temp directory.
            PathUtils.cleanDirectory(new File(PathUtils.DIRECTORY_TEMP));
        }

        @Override
        public void onProgressUpdate(Integer progress) {
            progressUpdate(progress);
            percent.setText(String.format(context.getString(R.string.vivi_141), Math.min(progress, 100)));
        }
    }

    /**
     * Resolves both paths canonically and accepts the target only if it starts with the base plus
     * a separator. The separator keeps a sibling such as photo2 from matching a base named photo.
     * Example: base /d/temp/ with name ../x gives /d/x, which fails. The name is joined to baseDir
     * without adding a separator, the same way the copy paths are built. An IOException counts as
     * outside.
     */
    private static boolean isWithinDirectory(String baseDir, String name) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(baseDir + name).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    protected void progressUpdate(Integer progress) {
        // Animating the progress bar
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progress);
        animation.setDuration(100);
        animation.setInterpolator(new LinearInterpolator());
        animation.start();
    }

    /**
     * Decrypts inputPath into outputPath through a CipherInputStream using the Cipher returned by
     * AES.decFileByKey. fileType 1 sends jsn.json to importJSonFile, and any other value unzips
     * ase.zip. A failure shows 412 for type 1 and 413 otherwise.
     */
    public class DecFileByKey extends AsyncTaskExecutorService<Void, Integer, Boolean> {

        String inputPath, outputPath; int fileType;

        public DecFileByKey(String inputPath, String outputPath, int fileType) {
            this.inputPath = inputPath;
            this.outputPath = outputPath;
            this.fileType = fileType;
        }

        @Override
        protected void onPreExecute() {
            content.setText(context.getString(R.string.vivi_136));
            // An animated spinner replaces the bar, because decryption reports no progress.
            progressBar.setVisibility(View.INVISIBLE);
            loading.setVisibility(View.VISIBLE);
            loading.startAnim(160);
        }

        @Override
        protected Boolean doInBackground(Void aVoid) {

            // Both file streams are closed by try-with-resources. Any exception returns false, and
            // the output file may be left partly written.
            try (FileInputStream inputISS = new FileInputStream(inputPath);
                 FileOutputStream optISS = new FileOutputStream(outputPath)) {
                Cipher cipher = AES.decFileByKey("SECRET_KEY_HERE_");

                CipherInputStream cipherISS = new CipherInputStream(inputISS, cipher);
                byte[] buf = new byte[1024];

                int read;
                // read returns -1 only at the end of the decrypted stream, and each write copies
                // just the bytes read in that pass.
                while((read = cipherISS.read(buf)) != -1) {
                    optISS.write(buf, 0, read);
                }

                optISS.flush();
                optISS.close();
                cipherISS.close();
            } catch (Exception e) {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean b) {
            if(b) {
                if(fileType == 1) {
                    importJSonFile("jsn.json");
                } else {
                    unZip("ase.zip");
                }
            } else {
                showErrorMessage(fileType == 1 ? 412 : 413);
            }
        }
    }

    // Converts the note body of another app's export into this app's block format
    public String importDecoHtml(String app, String html) {
        // Null or empty html gives an empty string, and a null app goes to the default branch.
        // Blocks are joined by 〔∵〕, and each starts with a five-character type tag such as 〔img〕,
        // which substring(5) removes. A block whose tag matches no case in its branch is dropped.
        if (TextUtils.isEmpty(html)) return "";
        else {
            switch (app == null ? "" : app) {
                case "vivi":
                    StringBuilder stringBuilder = new StringBuilder();

                    // set when the last block is an image, so an empty text block follows it
                    boolean bTxt = false;

                    String txtSplitter = "〔∵〕";
                    String imgSplitter = "\u2015";
                    String typeSplitter = "〕";
                    String imgBreak = "〔%〕";
                    String imgTxtBreak = "〔＄〕";

                    // Example: an image block with image a, a second image b after 〔%〕, and text
                    // hi after 〔＄〕 becomes 〔img〕a, 〔txt〕hi and 〔img〕b. bTxt then ends true, so an
                    // empty text block follows. Each image keeps only its part before imgSplitter,
                    // and only the second of several 〔%〕-joined images is kept.
                    String[] split = html.split(txtSplitter);

                    for (String block : split) {
                        if (block.startsWith("〔img" + typeSplitter)) {
                            String[] imgTxtSplit = block.substring(5).split(imgTxtBreak);
                            String[] imgMultipleSplit = imgTxtSplit[0].split(imgBreak);
                            String[] imgSplit = imgMultipleSplit[0].split(imgSplitter);

                            if (stringBuilder.length() > 0) {
                                stringBuilder.append(txtSplitter);
                            }

                            stringBuilder.append("〔img").append(typeSplitter);
                            stringBuilder.append(imgSplit[0]);

                            if (imgTxtSplit.length > 1) {
                                bTxt = false;

                                if (stringBuilder.length() > 0) {
                                    stringBuilder.append(txtSplitter);
                                }

                                stringBuilder.append("〔txt").append(typeSplitter);
                                stringBuilder.append(imgTxtSplit[1]);
                            } else {
                                bTxt = true;
                            }

                            if (imgMultipleSplit.length > 1) {
                                bTxt = true;

                                String[] imgMultiples = imgMultipleSplit[1].split(imgSplitter);

                                if (stringBuilder.length() > 0) {
                                    stringBuilder.append(txtSplitter);
                                }

                                stringBuilder.append("〔img").append(typeSplitter);
                                stringBuilder.append(imgMultiples[0]);
                            }
                        } else if (block.startsWith("〔txt" + typeSplitter)) {
                            if (stringBuilder.length() > 0) {
                                stringBuilder.append(txtSplitter);
                            }

                            // A text block keeps only its third imgSplitter-separated field, or
                            // empty text when there are fewer than three fields; the fields s, c
                            // and body give 〔txt〕body.
                            String[] txtStyleSplit = block.substring(5).split(imgSplitter);

                            stringBuilder.append("〔txt").append(typeSplitter);
                            stringBuilder.append((txtStyleSplit.length > 2) ? txtStyleSplit[2] : "");
                            bTxt = false;
                        }
                    }

                    // Makes the converted note end with a text block when its last block is an
                    // image.
                    if (bTxt) {
                        if (stringBuilder.length() > 0) {
                            stringBuilder.append(txtSplitter);
                        }

                        stringBuilder.append("〔txt").append(typeSplitter);
                        stringBuilder.append("");
                    }

                    return stringBuilder.toString();

                case "pop":
                    StringBuilder stringPopBuilder = new StringBuilder();

                    String popTxtSplitter = "〔∵〕";
                    String popTypeSplitter = "〕";
                    String popImgBreak = "〔%〕";

                    String[] innerSplit = html.split(popTxtSplitter);

                    for (String inner : innerSplit) {
                        if (inner.startsWith("〔img" + popTypeSplitter)) {
                            if (stringPopBuilder.length() > 0) {
                                stringPopBuilder.append(popTxtSplitter);
                            }

                            // When several images are joined by 〔%〕, only the first one is kept.
                            String[] popImgSplit = inner.substring(5).split(popImgBreak);

                            stringPopBuilder.append("〔img").append(popTypeSplitter);
                            stringPopBuilder.append(popImgSplit[0]);
                        } else if (inner.startsWith("〔txt" + popTypeSplitter)) {
                            if (stringPopBuilder.length() > 0) {
                                stringPopBuilder.append(popTxtSplitter);
                            }

                            // replaceAll takes a regex, but this pattern holds no special
                            // characters, so the one text colour is swapped literally.
                            String popData = inner.substring(5).replaceAll("color:#4A4A4A;", "color:#333333;");

                            stringPopBuilder.append("〔txt").append(popTypeSplitter);
                            stringPopBuilder.append(popData);
                        }
                    }

                    return stringPopBuilder.toString();

                case "deco":
                    // Already in this app's format, so the html is returned unchanged.
                    return html;

                default:
                    // This branch also handles apps named memo and tagn, which have no case of
                    // their own here. img and txt blocks pass through unchanged.
                    StringBuilder stringDefaultBuilder = new StringBuilder();

                    String defaultSplitter = "〔∵〕";
                    String checkedSplitter = "〔＄〕";
                    String defaultTypeSplitter = "〕";

                    String[] defaultList = html.split(defaultSplitter);

                    for (String block : defaultList) {
                        if (block.startsWith("〔img" + defaultTypeSplitter)) {
                            if (stringDefaultBuilder.length() > 0) {
                                stringDefaultBuilder.append(defaultSplitter);
                            }
                            stringDefaultBuilder.append("〔img").append(defaultTypeSplitter);
                            stringDefaultBuilder.append(block.substring(5));
                        } else if (block.startsWith("〔txt" + defaultTypeSplitter)) {
                            if (stringDefaultBuilder.length() > 0) {
                                stringDefaultBuilder.append(defaultSplitter);
                            }

                            stringDefaultBuilder.append("〔txt").append(defaultTypeSplitter);
                            stringDefaultBuilder.append(block.substring(5));
                        } else if (block.startsWith("〔che" + defaultTypeSplitter)) {
                            if (stringDefaultBuilder.length() > 0) {
                                stringDefaultBuilder.append(defaultSplitter);
                            }

                            if (block.contains(checkedSplitter)){
                                // The -1 limit keeps trailing empty fields, so checkedList[1]
                                // exists even when nothing follows 〔＄〕.
                                String[] checkedList = block.substring(5).split(checkedSplitter,-1);

                                String[] checkedTxtList = checkedList[0].split("\u2015",-1);

                                String checkedText = checkedList[1];
                                String checkedColor = checkedTxtList[0];
                                checkedColor = Html.fromHtml(checkedColor).toString();

                                checkedColor = checkedColor + "\u2015#E47DF9";

                                stringDefaultBuilder.append("〔che").append(defaultTypeSplitter);
                                stringDefaultBuilder.append(checkedColor);
                                stringDefaultBuilder.append(checkedSplitter);
                                stringDefaultBuilder.append(checkedText);
                            } else {
                                // Without 〔＄〕, the whole block becomes the text and the first
                                // field comes from the deco_034 string resource.
                                String checkedText = block.substring(5);

                                String checkedColor = context.getString(R.string.deco_034);
                                checkedColor = checkedColor + "\u2015#E47DF9";

                                stringDefaultBuilder.append("〔che").append(defaultTypeSplitter);
                                stringDefaultBuilder.append(checkedColor);
                                stringDefaultBuilder.append(checkedSplitter);
                                stringDefaultBuilder.append(checkedText);
                            }
                        }

                    }

                    return stringDefaultBuilder.toString();
            }
        }
    }

    private String importDecoColor(String app, String color) {
        switch (app == null ? "" : app) {
            case "vivi":
            case "pop":
                return Utils.COLOR_00C + "\u2015" + Utils.PATTERN_00C;
            case "tagn":
                String result = color.split("\u2015")[0];
                result = result + "\u2015" + Utils.PATTERN_00C;
                return result;
            case "memo":
                return color + "\u2015" + Utils.PATTERN_00C;
            default:
                return color;
        }
    }

    /**
     * Only for app memo is a trashed value of 2 mapped to 0; every other value and app passes
     * through unchanged.
     */
    private int importDecoTrashed(String app, int trashed) {
        if ("memo".equals(app)) {
            if (trashed == 2) return 0;
            else return trashed;
        } else return trashed;
    }

    /**
     * Shows the code through vivi_129 and stops the spinner if it is visible. An emptied bar is
     * shown in its place, the percent is hidden, and the close button is relabelled with
     * dialog_03; its click still dismisses the dialog.
     */
    private void showErrorMessage(int errorCode){
        content.setText(String.format(context.getString(R.string.vivi_129), errorCode));

        if (loading.getVisibility() == View.VISIBLE) {
            loading.stopAnim();
            loading.setVisibility(View.INVISIBLE);
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        percent.setVisibility(View.INVISIBLE);

        positive.setText(context.getString(R.string.dialog_03));
        positive.setVisibility(View.VISIBLE);
    }

    /**
     * True once JsonParsingAsync has inserted at least one memo, so a backup made only of
     * duplicates gives false.
     */
    public boolean isImportSuccessful() {
        return jsonMemoObjects.size() > 0;
    }
}
