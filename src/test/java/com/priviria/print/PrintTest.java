/*
 * Exercises PDF export and print preview from Settings, with native graphics so bitmaps and PDF
 * pages are really drawn. setUp saves a folder, a red JPEG and four memos: three inside the
 * default range from a year back to today, and one about 800 days back outside it. The tests open
 * the export sheet as a paid user, set range, merge and names, then wait on the main looper and
 * the file system for the output. Preview tests install CapturingPrintManager so the adapter given
 * to PrintManager.print can be driven directly through onLayout and onWrite.
 */
package com.priviria.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.priviria.decodiary.R;
import com.priviria.inapp.Paid;
import com.priviria.nav.SettingsActivity;
import com.priviria.sqlite.table.Folder;
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.PathUtils;
import com.priviria.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** PDF export and print preview from Settings (a premium feature). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintTest {

    /** The system print UI: keeps the document adapter handed to PrintManager. */
    @Implements(PrintManager.class)
    public static class CapturingPrintManager {
        /**
         * Static so a test can read what the shadow caught; tests set it to null before opening a
         * preview so an adapter left from an earlier test is not picked up.
         */
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            // Keeps the adapter and returns no print job, so no other part of the system print
            // flow runs.
            adapter = documentAdapter;
            return null;
        }
    }

    private SettingsActivity a;
    /**
     * Edited timestamps of the three in-range memos, used to build the expected file names and the
     * preview name.
     */
    private String first, second, last;

    @Before
    public void setUp() throws Exception {
        Utils.savePrefs("isIntro", true);
        Folder f = new Folder();
        f.setName("Diary");
        f.setColor("#3366CC");
        long folderId = Utils.db.CreateFolder(f);
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        PathUtils.createDirectory(PathUtils.DIRECTORY_PHOTO);
        try (FileOutputStream out = new FileOutputStream(PathUtils.DIRECTORY_PHOTO + "p1.jpg")) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The first memo mixes tim, txt, img and che parts, and its image is the p1.jpg written
        // just above.
        first = memo(Calendar.DATE, -20, "\u3014tim\u301509:30 am\u2015#E47DF9\u3014\u2235\u3015\u3014txt\u3015Morning walk"
                + "\u3014\u2235\u3015\u3014img\u3015p1.jpg\u3014\u2235\u3015\u3014che\u3015Todo\u2015#E47DF9\u3014\uff04\u3015"
                + "\u3014v\u3015 milk\u3014\uff05\u3015\u3014 \u3015 bread", folderId);
        second = memo(Calendar.DATE, -10, "\u3014txt\u3015Second day", folderId);
        last = memo(Calendar.DATE, 0, "\u3014txt\u3015Today", folderId);
        // 800 days back lies before the range that starts a year back, so every export from the
        // default range counts 3 memos.
        memo(Calendar.DATE, -800, "\u3014txt\u3015Out of range", folderId);
    }

    /** A memo edited amount days (or years) from now at 08:00; returns its edited time. */
    static String memo(int field, int amount, String html, long folderId) {
        Calendar c = Calendar.getInstance();
        c.add(field, amount);
        // The yyyy-MM-dd of the shifted day plus 08:00:00; e.g. DATE with -20 gives the day 20
        // days before today. The same string is stored as created and edited, and day() later cuts
        // the file-name part out of it.
        String edited = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime()) + " 08:00:00";
        Memo m = new Memo();
        m.setHtml(html);
        m.setNote(html);
        m.setCreated(edited);
        m.setEdited(edited);
        m.setBgColor(Utils.COLOR_00C + "\u2015" + Utils.PATTERN_00C);
        m.setFont("");
        Utils.db.CreateMemo(m, folderId);
        return edited;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // One-minute deadline; each pass idles the main looper by 50 ms of looper time so posted
        // callbacks run, then sleeps 20 ms of real time so background threads can progress.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    static void click(View v) {
        // A click too soon after the previous one would be ignored, hence the one second first;
        // the idle after runs whatever the click posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past clickInterval
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the PDF sheet from Settings as a paid user, the range starting a year back (picker year ▼). */
    private Dialog openPdfSheet() {
        // Paid must be set before the screen starts; pdfExportIsForPremiumOnly shows that no sheet
        // opens without it.
        Paid.set(RuntimeEnvironment.getApplication());
        a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        a.findViewById(R.id.export_pdf).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        yearDown(d).performClick();
        return d;
    }

    static View yearDown(Dialog sheet) {
        // The year-down control is the third child of the first child of print_picker, so this
        // depends on the picker's child order.
        return ((ViewGroup) ((ViewGroup) sheet.findViewById(R.id.print_picker)).getChildAt(0)).getChildAt(2);
    }

    /**
     * A4 at 300 dpi with no minimum margins, the attributes passed to every onLayout here.
     */
    static final PrintAttributes A4 = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 300, 300))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();

    /** The page count of a complete PDF file, -1 while it is not one. */
    static int pages(File f) {
        String s;
        try {
            // ISO_8859_1 maps each byte to one char, so binary PDF content can be searched as text
            // without decoding errors.
            s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
        } catch (java.io.IOException e) {
            return -1;
        }
        // A file still being written has no trailing %%EOF yet and gives -1, which callers polling
        // for a positive count treat as not done.
        if (!s.startsWith("%PDF") || !s.trim().endsWith("%%EOF")) return -1;
        // Counts /Type /Page objects; the negative lookahead leaves out the /Type /Pages tree
        // node, so a one-page PDF gives 1.
        Matcher m = Pattern.compile("/Type\\s*/Page(?!s)").matcher(s);
        int n = 0;
        while (m.find()) n++;
        return n;
    }

    /** Lays the preview out on A4; returns its info, null when the layout failed. */
    static PrintDocumentInfo layout(PrintDocumentAdapter adapter) throws InterruptedException {
        // One-element arrays let the anonymous callback store results that the method reads after
        // waiting.
        PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        boolean[] done = new boolean[1];
        adapter.onLayout(null, A4, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo i, boolean changed) {
                info[0] = i;
                done[0] = true;
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                // A failed layout sets done but leaves info null, so the method returns null, as
                // memoThatCannotBeLaidOutIsReported expects.
                done[0] = true;
            }
        }, null);
        waitFor(() -> done[0]);
        return info[0];
    }

    /** Writes all pages to the file (opened read-only when asked); returns the results once one came. */
    static List<String> write(PrintDocumentAdapter adapter, File out, boolean readOnly) throws Exception {
        // A thread-safe list, since the callback may report from another thread while waitFor
        // polls it.
        List<String> got = new CopyOnWriteArrayList<>();
        // fd stays open: closing it needs java.io opened to Robolectric
        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, ParcelFileDescriptor.open(out, readOnly ? ParcelFileDescriptor.MODE_READ_ONLY
                : ParcelFileDescriptor.MODE_READ_WRITE), new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
            @Override
            public void onWriteFinished(PageRange[] pages) {
                got.add("finished");
            }

            @Override
            public void onWriteFailed(CharSequence error) {
                got.add("failed");
            }
        });
        // Returns as soon as one result arrives; a second result arriving later would also land in
        // the list, which the exact-list asserts in the callers would catch.
        waitFor(() -> !got.isEmpty());
        return got;
    }

    /** Opens the print preview of the day a year back (from and to on it); returns its adapter. */
    private PrintDocumentAdapter previewYearBack() {
        CapturingPrintManager.adapter = null;
        Dialog sheet = openPdfSheet();
        // Clicking print_to makes the picker edit the end date, so the yearDown click moves it a
        // year back as well and from equals to.
        click(sheet.findViewById(R.id.print_to));
        yearDown(sheet).performClick();
        click(sheet.findViewById(R.id.print_preview));
        return CapturingPrintManager.adapter;
    }

    /** Starts the export of the three memos from the sheet; returns the summary dialog. */
    private Dialog startPdf(Dialog sheet) {
        // print_OK first shows a count dialog; only its positive button starts the export.
        click(sheet.findViewById(R.id.print_OK));
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("3 memos will be exported to PDF.", text(d, R.id.print_info_content));
        click(d.findViewById(R.id.positive));
        return d;
    }

    /** Waits until the files are whole PDFs and the summary reports success; returns their page counts. */
    private static List<Integer> waitDone(Dialog d, File... pdfs) throws Exception {
        List<Integer> pages = new ArrayList<>();
        for (File pdf : pdfs) {
            // Polls each file until it is a complete PDF with at least one page, then records that
            // count in the order of pdfs.
            waitFor(() -> pages(pdf) > 0);
            pages.add(pages(pdf));
        }
        shadowOf(Looper.getMainLooper()).idle(); // the progress posted before the file was written
        View loading = d.findViewById(R.id.print_info_loading), positive = d.findViewById(R.id.positive);
        // Success is reached when the loading view is hidden and the positive button shows.
        waitFor(() -> loading.getVisibility() != View.VISIBLE && positive.getVisibility() == View.VISIBLE);
        assertEquals("3 memos were exported to PDF.", text(d, R.id.print_info_content));
        return pages;
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static String day(String edited) {
        // The first ten characters are yyyy-MM-dd, and removing the dashes gives the yyyyMMdd used
        // in file names.
        return edited.substring(0, 10).replace("-", "");
    }

    @Test
    public void pdfOfDateRangeMergedIntoOneFile() throws Exception {
        Dialog sheet = openPdfSheet();
        click(sheet.findViewById(R.id.tv_merge));
        // A merged export is named after the first and last memo days as yyyyMMdd_yyyyMMdd.pdf; it
        // has 3 pages, one per memo, and is the only file in the folder.
        File pdf = new File(PathUtils.STORAGE_PDF, day(first) + "_" + day(last) + ".pdf");
        assertEquals(Arrays.asList(3), waitDone(startPdf(sheet), pdf));
        assertEquals(1, new File(PathUtils.STORAGE_PDF).list().length);
    }

    @Test
    public void uncheckedFileNameIsNotUsed() throws Exception {
        Dialog sheet = openPdfSheet();
        click(sheet.findViewById(R.id.tv_merge));
        typeName(sheet, R.id.tv_fileName, "Mine");
        // Clicking the file-name row again unchecks the typed name, so the default first_last name
        // must still be used.
        click(sheet.findViewById(R.id.tv_fileName));
        waitDone(startPdf(sheet), new File(PathUtils.STORAGE_PDF, day(first) + "_" + day(last) + ".pdf"));
    }

    @Test
    public void pdfThatCannotBeSavedIsReported() throws Exception {
        Dialog sheet = openPdfSheet();
        // A plain file named Taken occupies the folder's path, so no PDF can be saved and the
        // summary reports 0 of 3.
        assertTrue(new File(PathUtils.createDirectory(PathUtils.STORAGE_PDF), "Taken").createNewFile());
        typeName(sheet, R.id.tv_folder, "Taken"); // a folder name that a file has
        Dialog d = startPdf(sheet);
        View positive = d.findViewById(R.id.positive);
        waitFor(() -> positive.getVisibility() == View.VISIBLE);
        assertEquals("Of 3 memos, 0 were exported to PDF.", text(d, R.id.print_info_content));
    }

    @Test
    public void pdfOfDateRangeOneFilePerMemo() throws Exception {
        Dialog d = startPdf(openPdfSheet());
        // Separate files are named by the memo's yyyyMMdd, then 080000, then 001, 002 and 003 in
        // memo order, each one page.
        assertEquals(Arrays.asList(1, 1, 1), waitDone(d, new File(PathUtils.STORAGE_PDF, day(first) + "080000001.pdf"),
                new File(PathUtils.STORAGE_PDF, day(second) + "080000002.pdf"), new File(PathUtils.STORAGE_PDF, day(last) + "080000003.pdf")));
        assertEquals(3, new File(PathUtils.STORAGE_PDF).list().length);
    }

    @Test
    @Config(shadows = CapturingPrintManager.class)
    public void printPreviewBuildsThePageOfTheFirstMemo() throws Exception {
        CapturingPrintManager.adapter = null;
        click(openPdfSheet().findViewById(R.id.print_preview));
        PrintDocumentAdapter adapter = CapturingPrintManager.adapter;
        assertNotNull(adapter);
        PrintDocumentInfo info = layout(adapter);
        // The preview is named deco_ plus the same day, time and number form, for the first memo
        // only, and lays out on one page.
        assertEquals("deco_" + day(first) + "0800" + "00001", info.getName());
        assertEquals(1, info.getPageCount());

        File out = File.createTempFile("preview", ".pdf"), again = File.createTempFile("preview", ".pdf");
        assertEquals(Arrays.asList("finished"), write(adapter, out, false));
        assertEquals(1, pages(out));
        // a write that fails, and a later one with no layout between, each report one result
        List<String> failed = write(adapter, out, true);
        assertEquals(Arrays.asList("finished"), write(adapter, again, false));
        assertEquals(Arrays.asList("failed"), failed);
        assertEquals(1, pages(again));
    }

    @Test
    @Config(shadows = CapturingPrintManager.class)
    public void secondLayoutKeepsTheContentThatFits() throws Exception {
        // An extra memo a year back with a short text part and a 3000-word text part; two layouts
        // and writes of it must give byte-identical files.
        memo(Calendar.YEAR, -1, "\u3014txt\u3015Short\u3014\u2235\u3015\u3014txt\u3015" + String.join(" ", Collections.nCopies(3000, "word")), 1);
        PrintDocumentAdapter adapter = previewYearBack();
        File out = File.createTempFile("preview", ".pdf"), again = File.createTempFile("preview", ".pdf");
        layout(adapter);
        write(adapter, out, false);
        layout(adapter);
        write(adapter, again, false);
        assertTrue(Arrays.equals(Files.readAllBytes(out.toPath()), Files.readAllBytes(again.toPath())));
    }

    @Test
    @Config(shadows = CapturingPrintManager.class)
    public void checklistIsPagedAtThePrintFontSize() throws Exception {
        // A print font size of 40 with a 40-item checklist, so the checklist has to be split
        // across pages.
        Utils.savePrefs("PRINT_FONT_SIZE", 40);
        memo(Calendar.YEAR, -1, "\u3014che\u3015Todo\u2015#E47DF9\u3014\uff04\u3015" + String.join("\u3014\uff05\u3015", Collections.nCopies(40, "\u3014 \u3015 item")), 1);
        PrintDocumentAdapter adapter = previewYearBack();
        layout(adapter);
        // Reads the adapter's private mPdfPageViews list by reflection; the children of page 0
        // must fit within the page's measured height.
        ViewGroup page = (ViewGroup) ReflectionHelpers.<List<View>>getField(adapter, "mPdfPageViews").get(0);
        int height = 0;
        for (int i = 0; i < page.getChildCount(); i++) height += page.getChildAt(i).getMeasuredHeight();
        assertTrue(height + " of " + page.getMeasuredHeight(), height <= page.getMeasuredHeight());
    }

    @Test
    @Config(shadows = CapturingPrintManager.class)
    public void colourWithoutPatternIsPrintedAndExported() throws Exception {
        // Strips the pattern from every memo's bgColor, keeping the colour and the separator, then
        // reruns the preview test and the per-memo export test on that data.
        Utils.db.getWritableDatabase().execSQL("UPDATE memo SET memo_bgColor = ?", new Object[]{Utils.COLOR_00C + "\u2015"});
        printPreviewBuildsThePageOfTheFirstMemo();
        pdfOfDateRangeOneFilePerMemo();
    }

    @Test
    public void pdfExportIsForPremiumOnly() {
        a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        a.findViewById(R.id.export_pdf).performClick();
        // Without Paid.set no dialog appears.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void emptyOrReversedRangeIsRefused() {
        Dialog sheet = openPdfSheet();
        click(sheet.findViewById(R.id.print_to));
        View yearDown = yearDown(sheet);
        yearDown.performClick(); // from and to: the same day a year back, no memo
        // First pass: a single day with no memo; second pass: after another yearDown the end is
        // two years back, before the start. Preview refuses with a toast and export with a dialog
        // that has only a positive button, both with the same message.
        for (String message : new String[]{"There are no memos in this period.", "The start date is after the end date."}) {
            click(sheet.findViewById(R.id.print_preview));
            assertEquals(message, ShadowToast.getTextOfLatestToast());
            click(sheet.findViewById(R.id.print_OK));
            Dialog d = ShadowDialog.getLatestDialog();
            assertEquals(message, text(d, R.id.print_info_content));
            assertEquals(View.GONE, d.findViewById(R.id.negative).getVisibility());
            click(d.findViewById(R.id.positive));
            // Positive only dismisses the refusal dialog.
            assertTrue(!d.isShowing());
            yearDown.performClick(); // to: two years back
        }
    }

    private static void typeName(Dialog sheet, int row, String name) {
        // Opens the row's input dialog, sets the text and confirms it.
        click(sheet.findViewById(row));
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.dialog_input)).setText(name);
        click(input.findViewById(R.id.positive));
    }

    @Test
    public void typedNamesAreMadeValidAndNoFileIsOverwritten() throws Exception {
        Dialog sheet = openPdfSheet();
        click(sheet.findViewById(R.id.tv_merge));
        typeName(sheet, R.id.tv_fileName, "My/Diary:A");
        typeName(sheet, R.id.tv_folder, "Year?2026");
        // Characters such as / : ? become underscores in both the file name and the folder name.
        assertEquals("File name: My_Diary_A", text(sheet, R.id.tv_fileName));
        File dir = new File(PathUtils.STORAGE_PDF, "Year_2026");
        waitDone(startPdf(sheet), new File(dir, "My_Diary_A.pdf"));
        // Exporting again under the same name adds (1) instead of overwriting the first file.
        waitDone(startPdf(sheet), new File(dir, "My_Diary_A(1).pdf"));
    }

    @Test
    @Config(shadows = CapturingPrintManager.class)
    public void memoThatCannotBeLaidOutIsReported() throws Exception {
        // a checklist without its colours: the page building throws
        String broken = memo(Calendar.YEAR, -1, "\u3014che\u3015Todo\u3014\uff04\u3015\u3014v\u3015 milk", 1);
        Dialog sheet = openPdfSheet();
        click(sheet.findViewById(R.id.print_to));
        // Setting from and to on the broken memo's day makes it the only memo exported.
        yearDown(sheet).performClick(); // from and to: the day of the broken memo
        click(sheet.findViewById(R.id.print_OK));
        Dialog d = ShadowDialog.getLatestDialog();
        View positive = d.findViewById(R.id.positive);
        // The positive button stays hidden while the export runs and shows again when it ends.
        click(positive);
        waitFor(() -> positive.getVisibility() == View.VISIBLE);
        assertEquals("Of 1 memos, 0 were exported to PDF.", text(d, R.id.print_info_content));
        click(positive);
        // The second press lists the failed memos as MM/dd/yyyy and time; the substrings rebuild
        // that from the edited string, positions 5-7 for month, 8-10 for day and 0-4 for year.
        assertEquals("These memos could not be exported:\n\n" + broken.substring(5, 7) + "/" + broken.substring(8, 10)
                + "/" + broken.substring(0, 4) + "  08:00 AM\n", text(d, R.id.print_info_content));

        // In merged mode the same memo leaves no file, reported as one PDF that could not be made.
        click(sheet.findViewById(R.id.tv_merge));
        click(sheet.findViewById(R.id.print_OK));
        Dialog merged = ShadowDialog.getLatestDialog();
        View ok = merged.findViewById(R.id.positive);
        click(ok);
        waitFor(() -> ok.getVisibility() == View.VISIBLE);
        assertEquals("A PDF file could not be made.", text(merged, R.id.print_info_content));

        click(sheet.findViewById(R.id.print_preview));
        // The preview adapter's layout fails on this memo, so layout returns null.
        assertNull(layout(CapturingPrintManager.adapter));
    }
}
