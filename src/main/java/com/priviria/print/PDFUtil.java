/*
 * Renders each given View as one page of an Android PdfDocument in a background task, saves it
 * under a numbered file name in a folder, and reports the outcome to a listener. generatePDF
 * stores the context, page size, merge flag and progress widgets in fields of the shared
 * singleton, then starts GeneratePDFAsync, whose callbacks read those fields while they run, so
 * they hold the values of the latest call. The task creates the folder first, checks the cancel
 * flag kept by SummaryPDFUtil, draws the pages, then picks a free file name and writes the
 * document. Progress is published only in merge mode.
 */
package com.priviria.print;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priviria.decodiary.R;
import com.priviria.helper.AsyncTaskExecutorService;
import com.priviria.lib.CircularLoadingView;
import com.priviria.utils.PathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFUtil extends ExecutorPDFUtil {
    private static PDFUtil sInstance;
    private CircularLoadingView loading;
    private TextView content;
    private ProgressBar progressBar;
    private boolean isCanceled;
    private boolean isMerge;
    private double PDF_PAGE_WIDTH,PDF_PAGE_HEIGHT;
    private Context c;

    /**
     * Created lazily on first use; the private constructor keeps this the only instance.
     */
    public static PDFUtil getInstance() {
        if (sInstance == null) {
            sInstance = new PDFUtil();
        }
        return sInstance;
    }

    /**
     * Page width and height are cast to int when each page is built, so fractions are dropped.
     */
    public final void generatePDF(Context c,List<View> pdfPageViews, PDFUtilListener listener, double PDF_PAGE_WIDTH, double PDF_PAGE_HEIGHT,
                            boolean isMerge , String pdfName, String pdfPath, TextView content, ProgressBar progressBar, CircularLoadingView loading) {
        this.c = c;
        this.PDF_PAGE_WIDTH = PDF_PAGE_WIDTH;
        this.PDF_PAGE_HEIGHT = PDF_PAGE_HEIGHT;
        this.isMerge = isMerge;
        this.content = content;
        this.progressBar = progressBar;
        this.loading = loading;
        new GeneratePDFAsync(pdfPageViews, listener, pdfName, pdfPath).execute();
    }

    private PDFUtil() {
    }

    private class GeneratePDFAsync extends AsyncTaskExecutorService<Void, Integer, Boolean> {
        private String pdfName,pdfPath;
        private List<View> mPdfPageViews;
        private PDFUtilListener mListener;

        private GeneratePDFAsync(List<View> pdfPageViews, PDFUtilListener listener, String pdfName, String pdfPath) {
            mPdfPageViews = pdfPageViews;
            mListener = listener;
            this.pdfName = pdfName;
            this.pdfPath = pdfPath;
        }

        @Override
        protected void onPreExecute() {
            PathUtils.createDirectory(pdfPath);
        }

        @Override
        protected Boolean doInBackground(Void params) {
            try {
                // Cancellation is read from SummaryPDFUtil's singleton, not from this class; when
                // it is set, no document is built and the listener receives a failure.
                if(SummaryPDFUtil.getInstance().isCanceled()){
                    return false;
                }else{
                    PdfDocument pdfDocument = new PdfDocument();
                    writePDFDocument(pdfDocument);
                    savePDFDocumentToStorage(pdfDocument);
                }
                return true;
            } catch (Exception exception) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                mListener.pdfGenerationSuccess();
            } else {
                // The listener receives the requested name, not the numbered name chosen by
                // getPdfFile.
                mListener.pdfGenerationFailure(pdfName);
            }
        }

        @Override
        protected void onProgressUpdate(Integer value) {
            // Animates the bar linearly from its current value to the new one over 100 ms; at 100
            // or more the bar is hidden and the circular loading view is shown and started.
            ObjectAnimator animator = ObjectAnimator.ofInt(progressBar, "progress", value);
            animator.setDuration(100);
            animator.setInterpolator(new LinearInterpolator());
            animator.start();
            if(value >= 100){
                content.setText(c.getString(R.string.setting_189));
                progressBar.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);
                loading.startAnim();
            }else{
                content.setText(String.format(c.getString(R.string.setting_188),value));
            }
        }

        private void writePDFDocument(PdfDocument pdfDocument) {
            int size = mPdfPageViews.size();
            // pageNumber advances with i and starts at 1.
            for (int i = 0, pageNumber = 1; i < size; i++, pageNumber++) {
                View pdfPageView = mPdfPageViews.get(i);
                PdfDocument.PageInfo pageInfo =
                        new PdfDocument.PageInfo.Builder((int) PDF_PAGE_WIDTH,
                                (int) PDF_PAGE_HEIGHT, pageNumber).create();

                PdfDocument.Page page = pdfDocument.startPage(pageInfo);

                Canvas canvas = page.getCanvas();
                int pageCanvasWidth = canvas.getWidth();
                int pageCanvasHeight = canvas.getHeight();

                // EXACTLY specs force the view to the canvas size whatever its own layout
                // parameters; layout must follow measure and come before draw, or the view draws
                // at a stale size.
                pdfPageView.measure(
                        View.MeasureSpec.makeMeasureSpec(pageCanvasWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(pageCanvasHeight, View.MeasureSpec.EXACTLY));

                pdfPageView.layout(0, 0, pageCanvasWidth, pageCanvasHeight);

                pdfPageView.draw(canvas);

                pdfDocument.finishPage(page);

                if(isMerge){
                    // Integer division, e.g. 3 pages publish 33, 66 and 100; the last page always
                    // gives exactly 100, which switches the UI to the loading animation.
                    int percent = pageNumber*100/size;
                    publishProgress(percent);
                }
            }
        }

        private void savePDFDocumentToStorage(PdfDocument pdfDocument) throws IOException {
            FileOutputStream outputStream = null;
            try {
                File pdfFile = getPdfFile();
                // The document is written only when getPdfFile left an existing file; the stream
                // and document are closed after the write.
                if (pdfFile.exists()) {
                    // Save content to pdf file
                    outputStream = new FileOutputStream(pdfFile);
                    pdfDocument.writeTo(outputStream);
                    outputStream.close();
                    pdfDocument.close();
                }
            } catch (IOException io) {
                // The stream is closed if it was opened, and the exception is rethrown so
                // doInBackground returns false.
                if (outputStream != null) {
                    outputStream.close();
                }
                throw io;
            }
        }

        /**
         * Tries name.pdf, then name(1).pdf up to name(99).pdf, stopping at the first file that
         * createNewFile creates, so at most 100 names are tried; in merge mode the base name first
         * goes through getFileName.
         */
        private File getPdfFile() throws IOException {
            File file;
            if(isMerge){
                file = new File(pdfPath, getFileName(pdfName) + ".pdf");
            }else{
                file = new File(pdfPath, pdfName + ".pdf");
            }
            int count = 0;
            while (!file.createNewFile() && count < 99) {
                count++;
                if(isMerge){
                    file = new File(pdfPath, getFileName(pdfName) + "(" + count + ")" + ".pdf");
                }else{
                    file = new File(pdfPath, pdfName + "(" + count + ")" + ".pdf");
                }

            }
            return file;
        }

        /**
         * 文件命名处理
         */
        private String getFileName(String title) {
            // When title.pdf exists, the title is split into a base, an optional "(n)" suffix and
            // an optional dot extension, and n is raised until the name is free: if Diary(2).pdf
            // exists, Diary(3), Diary(4) and so on are checked. A title with no matching file is
            // returned unchanged.
            if (fileExists(title)) {
                Pattern pt = Pattern.compile("(.*?)(?:\\((\\d+)\\))?(\\.[^.]*)?");
                Matcher mc = pt.matcher(title);
                if (mc.matches()) {
                    String base = mc.group(1);
                    String order = mc.group(2);
                    String extension = mc.group(3);
                    if(extension==null) extension ="";
                    int i = 0;
                    if (order != null) {
                        i = Integer.parseInt(order);
                    }
                    boolean has = false;
                    do {
                        i++;
                        title = base + "(" + i + ")" + extension;
                        has = fileExists(title);
                    } while (has);
                }
            }
            return title;
        }

        private boolean fileExists(String title) {
            // .pdf is appended, so titles are compared as file names inside pdfPath.
            return new File(pdfPath, title + ".pdf").exists();
        }

    }

    public interface PDFUtilListener {
        void pdfGenerationSuccess();

        void pdfGenerationFailure(String fileName);
    }
}
