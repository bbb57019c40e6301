/*
 * Turns diary memos into A4 PDF pages by building Android views off-screen, measuring them and
 * packing them into page layouts, then passing the page list to PDFUtil to write.
 * generateSummaryPdf stores the options and the progress-dialog views on a shared singleton and
 * sizes the page and margins. It then starts one background task for all memos when merging, or
 * one task per memo otherwise. Each task splits a memo's stored markup into tagged segments,
 * builds a view for each segment, and cuts long text into per-page chunks by counting wrapped
 * lines against a line budget. Pages are filled against a remaining-height budget. Results from
 * PDFUtil come back through the task to SummaryPdfListener, which counts finished memos, records
 * failed file names and updates the dialog; getFailureString later turns those names into readable
 * times.
 */
package com.priviria.print;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.print.PrintAttributes;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.priviria.decodiary.R;
import com.priviria.helper.AsyncTaskExecutorService;
import com.priviria.lib.bitmap.BitmapUtils;
import com.priviria.lib.CircularLoadingView;
import com.priviria.lib.textspan.CenteredImageSpan;
import com.priviria.sqlite.table.Folder;
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.DateUtils;
import com.priviria.utils.HtmlUtils;
import com.priviria.utils.PathUtils;
import com.priviria.utils.Utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every field below holds the state of one run and is reassigned by each generateSummaryPdf call,
 * and the inner task classes read these fields directly, so all tasks of a run share one set of
 * flags, counters and dialog views.
 */
public class SummaryPDFUtil extends ExecutorPDFUtil {
    private CircularLoadingView loading;
    private ProgressBar progressBar;
    private Context c;
    private String language;
    private TextView content, positive, negative;
    private LayoutInflater mInflater;
    private SummaryPdfListener mListener;
    /**
     * totalSize is the number of memos in the run and the divisor for every progress percentage;
     * count is the number finished so far, raised by the listener in per-memo mode and by the
     * background loop in merge mode.
     */
    private int totalSize, count;
    /**
     * failureCount and failureArray are cleared at the start of each run; failureArray holds the
     * file names passed to the failure callback, which getFailureString reads by character
     * position.
     */
    public int failureCount;
    /**
     * Page size in pixels, scaled by screen density in generateSummaryPdf; all view measuring and
     * text wrapping use these values.
     */
    private double PDF_PAGE_WIDTH, PDF_PAGE_HEIGHT;
    /**
     * isJaZhLanguage decides whether stringDisplayed moves a page break back to a space;
     * isCanceled is read only when a task starts its background work.
     */
    private boolean isMerge, isTimeView, isCheckBox, isVideo, isFont, isBg, isStyle, isJaZhLanguage, isCanceled;
    private String fileName, folderPath;
    /**
     * PADDING_LEFT_PX and PADDING_TOP_PX are the paper margins from preferences;
     * PADDING_VIEW_LEFT_PX and PADDING_VIEW_TOP_PX are the inner padding of content views,
     * subtracted when wrap width and line budgets are computed.
     */
    private int PADDING_LEFT_PX, PADDING_TOP_PX, PADDING_VIEW_LEFT_PX, PADDING_VIEW_TOP_PX;
    public ArrayList<String> failureArray;

    private SummaryPDFUtil() {
    }

    private static SummaryPDFUtil sInstance;

    /**
     * Creates the single instance on first use; later calls return the same object, so its fields
     * carry over between runs until the next generateSummaryPdf overwrites them.
     */
    public static SummaryPDFUtil getInstance() {
        if (sInstance == null) {
            sInstance = new SummaryPDFUtil();
        }
        return sInstance;
    }

    /**
     * Sets up one run and starts its tasks. When merging without a file name, memoArray must hold
     * at least one memo, because the merged name is built from its first and last entries. In
     * per-memo mode an empty array starts no task at all.
     */
    public final void generateSummaryPdf(Context c, ArrayList<Memo> memoArray, boolean isMerge, boolean isTimeView, boolean isCheckBox, boolean isVideo, boolean isBg, boolean isStyle, boolean isFont,
                                         String fileName, String folderPath, ProgressBar progressBar, CircularLoadingView loading, TextView content, TextView positive, TextView negative) {
        this.c = c;
        this.isMerge = isMerge;
        this.isTimeView = isTimeView;
        this.isCheckBox = isCheckBox;
        this.isVideo = isVideo;
        this.isBg = isBg;
        this.isStyle = isStyle;
        this.isFont = isFont;
        this.fileName = fileName;
        this.folderPath = folderPath;
        this.progressBar = progressBar;
        this.loading = loading;
        this.content = content;
        this.positive = positive;
        this.negative = negative;
        totalSize = memoArray.size();

        PrintAttributes.MediaSize mediaSize = PrintAttributes.MediaSize.ISO_A4;
        int sizeMilsWidth = mediaSize.getWidthMils();
        int sizeMilsHeight = mediaSize.getHeightMils();
        // The ratio is 2.4 at 480 dpi, so on such a screen the page is 2.4 times the A4 size in
        // points (about 595 by 842), roughly 1428 by 2020 pixels; lower densities give smaller
        // pages.
        double ratio = c.getResources().getDisplayMetrics().densityDpi * 2.4 / 480.0;
        PDF_PAGE_WIDTH = sizeMilsWidth * ratio / 1000.0 * 72.0;
        PDF_PAGE_HEIGHT = ratio * sizeMilsHeight / 1000.0 * 72.0;

        // Margins are stored in dp (defaults 40 and 20) and converted to pixels, so they scale
        // with the screen like the page does.
        PADDING_LEFT_PX = Utils.dp2px(Utils.pref.getInt("PRINT_PAPER_LEFT_MARGIN", 40));
        PADDING_TOP_PX = Utils.dp2px(Utils.pref.getInt("PRINT_PAPER_TOP_MARGIN", 20));
        PADDING_VIEW_LEFT_PX = this.c.getResources().getDimensionPixelSize(R.dimen.dimen_16);
        PADDING_VIEW_TOP_PX = this.c.getResources().getDimensionPixelSize(R.dimen.dimen_8s);

        mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        language = c.getResources().getConfiguration().locale.getLanguage();
        // Japanese and Chinese text is cut at any character, while other languages have page
        // breaks moved back to a space.
        isJaZhLanguage = language.equals("ja") || language.equals("zh");

        mListener = new SummaryPdfListener();

        // Counters and the failure list must be reset before any task starts, because callbacks
        // from this run add to them.
        isCanceled = false;
        count = 0;
        failureCount = 0;
        failureArray = new ArrayList<>();
        content.setText(this.c.getString(R.string.setting_128));

        // A merged run uses one task, so all memos go into one page list and one PDF; otherwise
        // each memo gets its own task and its own PDF.
        if (isMerge) {
            new GenerateSummaryPdfViewAsync(memoArray).execute();
        } else {
            for (Memo memo : memoArray) {
                new GenerateSummaryPdfViewAsync(memo).execute();
            }
        }
    }

    /**
     * Reached only in per-memo mode. Integer percent from the listener: with 3 memos the steps are
     * 33, 66, then 100, so the finished state appears only after every task has reported success
     * or failure.
     */
    private void onProgressChanged(int progress) {
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progress);
        animation.setDuration(100);
        animation.setInterpolator(new LinearInterpolator());
        animation.start();

        if (progress >= 100) {
            // With no failures the dialog shows the total and the confirm label; otherwise it
            // shows total and succeeded counts, e.g. 5 memos with 2 failures gives 5 and 3.
            if (failureCount == 0) {
                content.setText(String.format(c.getString(R.string.setting_130), totalSize));
                positive.setText(c.getString(R.string.dialog_03));
            } else {
                content.setText(String.format(c.getString(R.string.setting_131), totalSize, totalSize - failureCount));
                positive.setText(c.getString(R.string.setting_132));
            }
            positive.setVisibility(View.VISIBLE);
            negative.setVisibility(View.INVISIBLE);
        } else {
            content.setText(String.format(c.getString(R.string.setting_129), totalSize));
        }
    }

    /**
     * Receives the outcome of each PDF write and turns it into dialog updates.
     */
    private class SummaryPdfListener {
        /**
         * A merged run has one PDF, so success finishes the dialog at once; in per-memo mode each
         * success is one step toward 100 percent.
         */
        void generateSummaryPdfSuccess() {
            if (isMerge) {
                content.setText(String.format(c.getString(R.string.setting_130), totalSize));
                loading.setVisibility(View.GONE);
                loading.stopAnim();
                positive.setText(c.getString(R.string.dialog_03));
                positive.setVisibility(View.VISIBLE);
                negative.setVisibility(View.INVISIBLE);
            } else {
                count++;
                onProgressChanged(count * 100 / totalSize);
            }
        }

        /**
         * Per memo, a failure advances the progress as well, so the last task to finish shows the
         * result. A merged file has one task, so its failure shows the finished state at once.
         */
        void generateSummaryPdfFailure(String pdfName) {
            content.setText(c.getString(R.string.setting_124));
            count++;
            failureCount++;
            failureArray.add(pdfName);
            if (!isMerge) onProgressChanged(count * 100 / totalSize);
            else {
                loading.setVisibility(View.GONE);
                loading.stopAnim();
                positive.setText(c.getString(R.string.setting_132));
                positive.setVisibility(View.VISIBLE);
                negative.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * One background job. It builds the page views for one memo, or for every memo when merging,
     * in doInBackground, then asks PDFUtil to write them and acts as PDFUtil's callback for the
     * result. Each instance owns its own page list, current page and height budget.
     */
    private class GenerateSummaryPdfViewAsync extends AsyncTaskExecutorService<Void, Integer, Boolean> implements PDFUtil.PDFUtilListener {

        private View line;
        private ViewGroup mPdfPageView;
        private int mRenderPageHeight;
        private List<View> mPdfPageViews;
        private Memo memo;
        private ArrayList<Memo> memoArray;

        /**
         * Per-memo task; memoArray stays null, so this form is used only when isMerge is false.
         */
        private GenerateSummaryPdfViewAsync(Memo memo) {
            mPages = new HashMap<>();
            mLines = new HashMap<>();
            mPdfPageViews = null;
            this.memo = memo;
        }

        /**
         * Merged task; the memo field is set to each entry in turn while pages are built.
         */
        private GenerateSummaryPdfViewAsync(ArrayList<Memo> memoArray) {
            mPages = new HashMap<>();
            mLines = new HashMap<>();
            mPdfPageViews = null;
            this.memoArray = memoArray;
        }

        @Override
        protected Boolean doInBackground(Void params) {
            if (isCanceled) {
                return false;
            }

            mPdfPageViews = new ArrayList<>();
            try {
                if (isMerge) {
                    for (Memo _memo : memoArray) {
                        // The memo field is reassigned because the helpers (getTypeface,
                        // initBgColor, the header) read the current memo from it.
                        memo = _memo;
                        addPdfPageViews();
                        count++;
                        // Percent of memos laid out so far, e.g. memo 2 of 4 gives 50;
                        // onProgressUpdate shows it.
                        publishProgress(count * 100 / totalSize);
                    }
                } else {
                    addPdfPageViews();
                }
            } catch (Exception e) {
                return false;
            }

            return true;
        }

        private void addPdfPageViews() {
            // Each memo starts on a fresh page with its header at the top, even in a merged
            // document.
            mPdfPageView = getPdfPageView(0);

            // Header
            View headerView = getSummaryHeaderView(memo);
            addViewToPage(headerView);

            String delimiter = "〔∵〕";
            // Segments are separated by this delimiter, and each one begins with a five-character
            // tag such as 〔img〕; substring(5) removes that tag.
            String[] art_splits = memo.getHtml().split(delimiter);
            for (String art_split : art_splits) {
                if (art_split.startsWith("〔img〕")) {
                    Bitmap bitmap = loadBitmap(HtmlUtils.getImageName(art_split));
                    if (bitmap != null) {
                        getSummaryPhotoView(bitmap);
                    }
                } else if (art_split.startsWith("〔tim〕")) {
                    if (isTimeView) {
                        // Time segments hold the time and an optional colour separated by U+2015;
                        // with no colour part the default colour is used.
                        String[] tim = art_split.substring(5).split("\u2015");
                        getSummaryTimeView(tim[0], tim.length > 1 ? tim[1] : "#E47DF9");
                    }
                } else if (art_split.startsWith("〔txt〕")) {
                    // Replaces the em font-size of spans, so text lays out at the single print
                    // size that the line counting in stringDisplayed measures with.
                    String temp = art_split.substring(5).replaceAll("<span style=\"font-size:(.*?)em;\"", "<span style=\"color:#;\"");
                    Spanned spanned = HtmlUtils.fromHtml(c, temp);
                    getSummaryNoteView(spanned);
                } else if (art_split.startsWith("〔che〕")) {
                    if (isCheckBox) {
                        // Checklist segments hold two colours separated by U+2015, then 〔＄〕, then
                        // the list text, which is passed on as contents.
                        String[] che = art_split.substring(5).split("〔＄〕");
                        String[] checkColors = che[0].split("\u2015");
                        getSummaryCheckbox(che[1], checkColors[0], checkColors[1]);
                    }
                } else if (art_split.startsWith("〔vid〕")) {
                    if (isVideo) {
                        String vid = art_split.substring(5);
                        // A video's thumbnail is looked up in the photo folder under the same name
                        // with .jpg; only when that file is missing is a frame taken from the
                        // video itself.
                        String imageFileName = vid.replace(".mp4", ".jpg");
                        if (PathUtils.fileExists(PathUtils.DIRECTORY_PHOTO + imageFileName)) {
                            Bitmap bitmap = loadBitmap(imageFileName);
                            if (bitmap != null) {
                                getSummaryVideoView(bitmap);
                            }
                        } else {
                            // getFrameAtTime takes microseconds, so this asks for the frame
                            // closest to 15 seconds.
                            long frameTime = 15000000; // 15s
                            Bitmap frame = getVideoFrame(PathUtils.DIRECTORY_VIDEO + vid, frameTime);
                            if (frame != null) {
                                // Frame width is the text width times the image-scale preference,
                                // with the height kept in proportion; e.g. a 1200 px text width at
                                // 0.6 gives 720, and a 1920x1080 frame becomes 720x405.
                                int new_width = (int) ((PDF_PAGE_WIDTH - PADDING_LEFT_PX * 2 - PADDING_VIEW_LEFT_PX * 2) * Utils.pref.getFloat("PRINT_IMAGE_SCALE", 0.6f));
                                int new_height = (new_width * frame.getHeight()) / frame.getWidth();
                                frame = Bitmap.createScaledBitmap(frame, new_width, new_height, true);
                                getSummaryVideoView(frame);
                            }
                        }
                    }
                }
            }

            // addViewToPage adds a page to the list only when the page overflows, so the last,
            // partly filled page must be added here.
            mPdfPageViews.add(mPdfPageView);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Picks the file name before writing: for a merged run, the caller's name or a name
            // built from the date range; per memo, always a name from getPdfName.
            if (isMerge) {
                if (TextUtils.isEmpty(fileName)) {
                    Memo firstMemo = memoArray.get(0);
                    Memo lastMemo = memoArray.get(memoArray.size() - 1);
                    String[] firstEdited = firstMemo.getEdited().split("\\s+");
                    String[] editedFirst = firstEdited[0].split("-");
                    String[] lastEdited = lastMemo.getEdited().split("\\s+");
                    String[] editedLast = lastEdited[0].split("-");

                    // Date parts are joined without separators, giving the first memo's yyyyMMdd,
                    // an underscore, then the last memo's yyyyMMdd.
                    fileName = editedFirst[0] + editedFirst[1] + editedFirst[2] + "_" + editedLast[0] + editedLast[1] + editedLast[2];
                }
            } else {
                fileName = getPdfName(memo);
            }

            // On success the page list goes to PDFUtil with this task as listener; its result
            // comes back through pdfGenerationSuccess or pdfGenerationFailure.
            if (result) {
                PDFUtil.getInstance().generatePDF(c, mPdfPageViews, this, PDF_PAGE_WIDTH, PDF_PAGE_HEIGHT, isMerge, fileName, folderPath, content, progressBar, loading);
            } else {
                mListener.generateSummaryPdfFailure(fileName);
            }
        }

        @Override
        protected void onProgressUpdate(Integer progress) {
            ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progress);
            animation.setDuration(100);
            animation.setInterpolator(new LinearInterpolator());
            animation.start();

            if (progress >= 100) {
                if (failureCount == 0) {
                    content.setText(String.format(c.getString(R.string.setting_130), totalSize));
                } else {
                    content.setText(c.getString(R.string.setting_187));
                }
                positive.setText(c.getString(R.string.dialog_03));
                positive.setVisibility(View.VISIBLE);
                negative.setVisibility(View.INVISIBLE);
            } else {
                content.setText(String.format(c.getString(R.string.setting_129), count));
            }
        }

        @Override
        public void pdfGenerationSuccess() {
            mListener.generateSummaryPdfSuccess();
        }

        @Override
        public void pdfGenerationFailure(String pdfName) {
            mListener.generateSummaryPdfFailure(pdfName);
        }

        private ViewGroup getPdfPageView(int margin) {
            // The top and bottom padding always add up to PADDING_TOP_PX: with a margin at least
            // the dimen_8s size, the top gets the difference and the bottom gets the dimension;
            // with a smaller margin, the top is 0 and the bottom is the margin.
            ViewGroup pageView = (ViewGroup) mInflater.inflate(R.layout.pdf_page, null);
            pageView.setPadding(PADDING_LEFT_PX,
                    Math.max(PADDING_TOP_PX - c.getResources().getDimensionPixelSize(R.dimen.dimen_8s), 0),
                    PADDING_LEFT_PX,
                    Math.min(PADDING_TOP_PX, c.getResources().getDimensionPixelSize(R.dimen.dimen_8s)));

            if (isBg) {
                initBgColor(pageView);
            }

            int widthMeasureSpecPage = View.MeasureSpec.makeMeasureSpec((int) PDF_PAGE_WIDTH, View.MeasureSpec.EXACTLY);
            int heightMeasureSpecPage = View.MeasureSpec.makeMeasureSpec((int) PDF_PAGE_HEIGHT, View.MeasureSpec.EXACTLY);
            // The page is measured at the exact page size so its padding and background are laid
            // out before views are added.
            pageView.measure(widthMeasureSpecPage, heightMeasureSpecPage);

            // Every new page resets the height budget to the page height minus twice the top
            // margin; addViewToPage subtracts each view from it.
            mRenderPageHeight = (int) (PDF_PAGE_HEIGHT - PADDING_TOP_PX * 2);

            return pageView;
        }

        /**
         * Places a view on the current page or on a new one. A text chunk from addNote uses an
         * estimated height, its line count times TEXT_HEIGHT plus the view padding, because its
         * height measured with an unspecified spec would not match the line budget it was cut to.
         */
        private void addViewToPage(View view) {
            int viewHeight;
            if (isTv) {
                viewHeight = (int) ((textLine * TEXT_HEIGHT) + (PADDING_VIEW_TOP_PX * 2));
                // isTv is cleared so only the one chunk that set it uses the estimate.
                isTv = false;
            } else {
                viewHeight = view.getMeasuredHeight();
            }

            // The view must be strictly shorter than the space left; one exactly as tall goes to a
            // new page.
            if (mRenderPageHeight > viewHeight) {
                mPdfPageView.addView(view);
                mRenderPageHeight -= viewHeight;
            } else {
                // Overflow: the full page is stored and a fresh page starts. A view taller than a
                // whole page is still placed alone and drives the budget below zero, so the next
                // view starts another page.
                mPdfPageViews.add(mPdfPageView);
                mPdfPageView = getPdfPageView(1);
                mPdfPageView.addView(view);
                mRenderPageHeight -= viewHeight;
            }
        }

        /**
         * FindPdfHeader must run before SetPdfHeader, because the setters write into the view
         * fields that it fills.
         */
        private View getSummaryHeaderView(Memo memo) {
            View headerView = mInflater.inflate(R.layout.pdf_content_header, null);
            FindPdfHeader(headerView);
            SetPdfHeader(memo);
            int widthMeasureSpecHeader = View.MeasureSpec.makeMeasureSpec((int) PDF_PAGE_WIDTH, View.MeasureSpec.EXACTLY);
            // A height spec of 0 is UNSPECIFIED, so the view reports its natural height, which
            // addViewToPage then charges against the page.
            headerView.measure(widthMeasureSpecHeader, 0);
            return headerView;
        }

        private void getSummaryPhotoView(Bitmap bitmap) {
            View photoView = mInflater.inflate(R.layout.pdf_content_image, null);
            ImageView imageView = photoView.findViewById(R.id.pdf_image);
            imageView.setImageBitmap(bitmap);
            int widthMeasureSpecPhoto = View.MeasureSpec.makeMeasureSpec((int) PDF_PAGE_WIDTH, View.MeasureSpec.EXACTLY);
            photoView.measure(widthMeasureSpecPhoto, 0);
            addViewToPage(photoView);
        }

        private void getSummaryVideoView(Bitmap bitmap) {
            View videoView = mInflater.inflate(R.layout.pdf_content_video, null);

            ImageView imageView = videoView.findViewById(R.id.pdf_image);

            ImageView playView = videoView.findViewById(R.id.pdf_play);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) playView.getLayoutParams();
            // The play icon is square and a fifth of the thumbnail width, e.g. 144 px on a 720 px
            // image.
            layoutParams.width = bitmap.getWidth() / 5;
            layoutParams.height = bitmap.getWidth() / 5;

            imageView.setImageBitmap(bitmap);
            int widthMeasureSpecPhoto = View.MeasureSpec.makeMeasureSpec((int) PDF_PAGE_WIDTH, View.MeasureSpec.EXACTLY);
            videoView.measure(widthMeasureSpecPhoto, 0);

            addViewToPage(videoView);
        }

        private void getSummaryTimeView(String timeview, String timecolor) {
            View timeView = mInflater.inflate(R.layout.pdf_content_timeview, null);
            ImageView timeImage = timeView.findViewById(R.id.time_imageView);
            TextView timeText = timeView.findViewById(R.id.time_textView);

            // The segment's stored colour goes through Utils.getTimeViewColor, and the result
            // tints both the text and the clock icon.
            String pref_color = Utils.getTimeViewColor(c, timecolor);

            if (Utils.pref.getBoolean("note_timestamp_24", false)) {
                timeText.setText(Utils.convert24hour(timeview));
            } else {
                timeText.setText(timeview);
            }
            timeText.setTextColor(Color.parseColor(pref_color));

            // The time is printed one sp larger than the body text (14 at the default 13), and the
            // icon is sized to that same value so it matches the text height.
            float textSize = Utils.pref.getInt("PRINT_FONT_SIZE", 13) + 1;
            timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

            timeImage.setColorFilter(Color.parseColor(pref_color), PorterDuff.Mode.SRC_IN);
            timeImage.getLayoutParams().width = Utils.sp2px(textSize);
            timeImage.getLayoutParams().height = Utils.sp2px(textSize);
            timeImage.requestLayout();

            int widthMeasureSpecTime = View.MeasureSpec.makeMeasureSpec((int) PDF_PAGE_WIDTH, View.MeasureSpec.EXACTLY);
            timeView.measure(widthMeasureSpecTime, 0);
            addViewToPage(timeView);
        }

        /**
         * Builds the checklist text and pages it like note text. The result is the output of
         * HtmlUtils.spannableText, a newline, and then a copy where the markers are replaced by
         * check icons and checked items are struck through.
         */
        private void getSummaryCheckbox(String contents, String pref_v_color, String pref_x_color) {
            View checkBoxView = mInflater.inflate(R.layout.pdf_content_text, null);
            TextView checkBoxTextView = checkBoxView.findViewById(R.id.pdf_text);
            initTextView(checkBoxTextView);

            SpannableStringBuilder checkBox = new SpannableStringBuilder();
            SpannableString spannableString = HtmlUtils.spannableText(c, contents, pref_v_color, pref_x_color);
            checkBox.append(spannableString);
            checkBox.append("\n");

            // 〔％〕 separates list items, and each marker's single following space becomes four,
            // widening the gap left after the marker is later covered by an icon.
            String string = contents.replaceAll("〔％〕", "\n")
                                    .replaceAll("〔v〕 ", "〔v〕    ")
                                    .replaceAll("〔 〕 ", "〔 〕    ");
            SpannableString process = new SpannableString(string);
            String[] check = string.split("\n");
            int position = 0;
            for (String s : check) {
                if (s.startsWith("〔v〕 ")) {
                    StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
                    // Strike and grey start six characters into the line, past the marker and most
                    // of its gap.
                    process.setSpan(strikethroughSpan, position + 6, position + s.length(), 0);
                    process.setSpan(new ForegroundColorSpan(ContextCompat.getColor(c, R.color.black_01_t40)), position + 6, position + s.length(), 0);
                }
                // Adds one for the newline removed by split, keeping position on the start of the
                // next line in the full string.
                position += s.length() + 1;
            }
            // Each marker with one following space (four characters) is covered by an image span:
            // checked items get the filled icon, unchecked ones the empty one; the text underneath
            // is unchanged, so indices stay valid.
            SpannableString checkedIcons = insertImage(c, process, "〔v〕 ", R.drawable.ic_print_check_p);
            SpannableString allIcons = insertImage(c, checkedIcons, "〔 〕 ", R.drawable.ic_print_check_n);
            checkBox.append(allIcons);

            // The line budget is computed from the space left on the current page, so the first
            // chunk can fill that page before the next chunk starts a new one.
            ViewAndPaint vp = new ViewAndPaint(checkBoxTextView.getPaint(), getMaxLineCount(mRenderPageHeight, checkBoxTextView), checkBox.toString());
            stringDisplayed(vp, checkBoxTextView);
            addNote(checkBox);
        }

        private SpannableString insertImage(Context context, SpannableString ss, String target, int imageID) {
            // The target is compiled as a regular expression; both markers passed in contain no
            // regex special characters, so they match literally.
            Pattern searchPattern = Pattern.compile(target);
            Matcher searchMatcher = searchPattern.matcher(ss);

            while (searchMatcher.find()) {
                // The icon scale follows the print font size over 16, e.g. 0.8125 at the default
                // 13.
                ss.setSpan(new CenteredImageSpan(context, imageID, Utils.pref.getInt("PRINT_FONT_SIZE", 13) / 16f), searchMatcher.start(), searchMatcher.end(), 0);
            }
            return ss;
        }

        /**
         * Groups what stringDisplayed needs: the paint used to measure wraps, the line budget for
         * the first chunk, and the text still to be placed, which shrinks as pages are cut off.
         */
        private class ViewAndPaint {
            private TextPaint paint;
            private int maxLineCount;
            private String contentString;

            private ViewAndPaint(TextPaint paint, int maxLineCount, String contentString) {
                this.paint = paint;
                this.maxLineCount = maxLineCount;
                this.contentString = contentString;
            }
        }

        /**
         * The plain string of the spanned text is used for counting, and the chunk indices are
         * then applied to the spanned text itself, so styling survives the split.
         */
        private void getSummaryNoteView(Spanned spanned) {
            View textView = mInflater.inflate(R.layout.pdf_content_text, null);
            TextView textTextView = textView.findViewById(R.id.pdf_text);
            initTextView(textTextView);
            ViewAndPaint vp = new ViewAndPaint(textTextView.getPaint(), getMaxLineCount(mRenderPageHeight, textTextView), spanned.toString());
            stringDisplayed(vp, textTextView);
            addNote(spanned);
        }

        /**
         * Line height is the full ascent-to-descent span times the line-spacing multiplier, e.g.
         * top -30 and bottom 8 give 38 × 1.2 = 45.6; a height of 900 with 24 px view padding gives
         * (900 − 48) / 45.6 = 18.7, truncated to 18 lines. Also stores TEXT_HEIGHT for
         * addViewToPage.
         */
        private int getMaxLineCount(int pageHeight, TextView textTextView) {
            Paint.FontMetrics fm = textTextView.getPaint().getFontMetrics();
            float topFontMetricIsNegative = fm.top;
            float bottomFontMetric = fm.bottom;
            TEXT_HEIGHT = (Math.abs(topFontMetricIsNegative - bottomFontMetric)) * textTextView.getLineSpacingMultiplier();
            return (int) ((pageHeight - (PADDING_VIEW_TOP_PX * 2)) / TEXT_HEIGHT);
        }

        /**
         * Chunk index maps: key is the page number as a string, values are "start∏end" character
         * offsets and that chunk's line count; rebuilt by each stringDisplayed call.
         */
        private Map<String, String> mPages = new HashMap<>();
        private Map<String, Integer> mLines = new HashMap<>();
        /**
         * Set by addNote so the next addViewToPage call uses textLine × TEXT_HEIGHT instead of the
         * measured height.
         */
        private boolean isTv;
        private int textLine = 0;

        /**
         * Cuts the text into page-sized chunks by simulating line wrapping: each logical line is
         * broken with breakText at the text width until the line budget runs out, and the
         * characters used are added up.
         */
        private void stringDisplayed(ViewAndPaint vp, TextView textTextView) {
            mPages = new HashMap<>();
            mLines = new HashMap<>();
            TextPaint textPaint = vp.paint;

            int pageIndex = 0;
            int pageContentStartIndex = 0;
            int pageContentEndIndex;
            int maxLineCount = vp.maxLineCount;

            // No line fits in the space left on the current page, so the first chunk is sized for
            // a whole page; addViewToPage will put it on a new one.
            if (maxLineCount <= 0) {
                maxLineCount = getMaxLineCount((int) (PDF_PAGE_HEIGHT - PADDING_TOP_PX * 2), textTextView);
            }

            while (!TextUtils.isEmpty(vp.contentString)) {
                // The ∏ sentinel marks the end of the text, so reaching it means the whole
                // remainder fits on this page.
                String tempString = vp.contentString + "\n∏";
                String[] temp = tempString.split("\n");

                int lineCount, tempLength, pageContentLength = 0;

                lineCount = 0;
                int tempContentLength = 0;
                loop:
                for (String s : temp) {
                    tempLength = 0;
                    while (tempLength < s.length()) {
                        // The budget is full or the text is used up; the part of the current line
                        // already wrapped counts toward this chunk.
                        if (lineCount >= maxLineCount || s.equals("∏")) {
                            pageContentLength += tempLength;
                            break loop;
                        }

                        // breakText returns how many characters fit in the text width, which is
                        // the page width minus both page margins and both view paddings.
                        int contentLengthSrc = textPaint.breakText(s.substring(tempLength), true,
                                (int) (PDF_PAGE_WIDTH - PADDING_LEFT_PX * 2 - PADDING_VIEW_LEFT_PX * 2), null);
                        lineCount++;
                        tempLength += contentLengthSrc;
                    }
                    pageContentLength += tempLength;
                    tempContentLength++;
                    // 내용없는 빈공백 라인처리
                    if (TextUtils.isEmpty(s)) {
                        // A blank line uses a display line only when something is above it on this
                        // page, so a blank line carried to the top of a new page takes no space.
                        if (lineCount >= maxLineCount) {
                            break;
                        } else if (lineCount > 0) {
                            lineCount++;
                        }
                    }
                }
                // tempContentLength counts logical lines passed in full, and one less than that is
                // added for the newlines between them; e.g. "ab\ncd" fitting whole gives 2 + 2 + 1
                // = 5, its full length.
                pageContentLength += (tempContentLength - 1);

                // When the cut lands inside a word, the chunk is moved back to the last space:
                // "hello wor" followed by 'l' becomes "hello", and " world" starts the next chunk.
                // No space (or only one at index 0) leaves the cut as is.
                if (!isJaZhLanguage) {
                    String substring = vp.contentString.substring(0, pageContentLength);
                    char charAt = ' ';
                    if (pageContentLength < vp.contentString.length()) {
                        charAt = vp.contentString.charAt(pageContentLength);
                    }
                    int i = substring.lastIndexOf(" ");
                    if (!Character.isWhitespace(charAt)) { // space "" 이 아닌 경우 처리
                        if (i > 0) {
                            substring = substring.substring(0, i);
                        }
                    }
                    pageContentLength = substring.length();
                }

                // The chunk is removed from the remaining text and its range is recorded in
                // offsets of the original string, which stay continuous from page to page.
                vp.contentString = vp.contentString.substring(pageContentLength);
                pageContentEndIndex = pageContentStartIndex + pageContentLength;
                addPage(pageIndex, pageContentStartIndex, pageContentEndIndex, lineCount);
                pageContentStartIndex = pageContentEndIndex;
                pageIndex++;
                // Every chunk after the first starts on a fresh page, so the full-page line budget
                // applies.
                maxLineCount = getMaxLineCount((int) (PDF_PAGE_HEIGHT - PADDING_TOP_PX * 2), textTextView);
            }
        }

        /**
         * Height of one printed line, set by getMaxLineCount and read by addViewToPage to estimate
         * a text chunk's height.
         */
        private double TEXT_HEIGHT;

        private void addPage(int pageIndex, int start, int end, int lineCount) {
            String key = String.valueOf(pageIndex);
            String value = start + "∏" + end;
            mPages.put(key, value);
            mLines.put(key, lineCount);
        }

        /**
         * Turns each recorded chunk into its own text view and places it; chunk numbers run from 0
         * without gaps, so counting up to the map size visits every one.
         */
        private void addNote(Spanned spanned) {
            for (int i = 0; i < mPages.size(); i++) {
                isTv = true;
                // The chunk's counted lines drive the height estimate in addViewToPage.
                textLine = mLines.get(String.valueOf(i));
                View textView = mInflater.inflate(R.layout.pdf_content_text, null);
                TextView textTextView = textView.findViewById(R.id.pdf_text);
                initTextView(textTextView);
                CharSequence text = getContents(i, spanned);
                // With styles off, the chunk becomes a plain String, dropping spans such as
                // colours and the checklist icons and strikethrough.
                if (!isStyle) {
                    text = text.toString();
                }
                textTextView.setText(text);
                int widthMeasureSpecText = View.MeasureSpec.makeMeasureSpec((int) PDF_PAGE_WIDTH, View.MeasureSpec.EXACTLY);
                textView.measure(widthMeasureSpecText, 0);

                addViewToPage(textView);
            }
        }

        /**
         * Offsets were counted on the text's toString, which has the same character positions as
         * the Spanned, so subSequence keeps the spans inside that range. A missing page gives
         * empty text.
         */
        private CharSequence getContents(int page, Spanned spanned) {
            CharSequence contents = "";
            String key = String.valueOf(page);
            String value = mPages.get(key);
            if (value != null) {
                String[] split = value.split("∏");
                int start = Integer.parseInt(split[0]);
                int end = Integer.parseInt(split[1]);
                contents = spanned.subSequence(start, end);
            }

            return contents;
        }

        /**
         * Uses the memo's font only when fonts are enabled, a font name is set and is not
         * "Default", and the file exists in the font folder; otherwise the system default is used.
         */
        public Typeface getTypeface() {
            Typeface typeface = Typeface.DEFAULT;
            String font = memo.getFont();
            if (isFont && !TextUtils.isEmpty(font) && !font.equals("Default") && new File(PathUtils.DIRECTORY_FONT + font).exists()) {
                typeface = Typeface.createFromFile(PathUtils.DIRECTORY_FONT + font);
            }

            return typeface;
        }

        /**
         * Both the view used for counting lines and the views added to the page go through here,
         * so the line height used for cutting matches the printed text. Defaults are 13 sp and a
         * 1.2 line-spacing multiplier.
         */
        private void initTextView(TextView textTextView) {
            Typeface typeface = getTypeface();
            textTextView.setTypeface(typeface);

            int textSize = Utils.pref.getInt("PRINT_FONT_SIZE", 13);
            textTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

            float lineSpacingMultiplier = Utils.pref.getFloat("PRINT_LINE_SPACING", 1.2f);
            textTextView.setLineSpacing(0, lineSpacingMultiplier);
        }

        /**
         * Views of the header currently being built, filled by FindPdfHeader and written by
         * SetPdfHeader.
         */
        private ImageView folder_color, favorite;
        private TextView folder_name, day, date;

        private void FindPdfHeader(View pdfHeaderView) {
            folder_color = pdfHeaderView.findViewById(R.id.pdf_folder_color);
            folder_name = pdfHeaderView.findViewById(R.id.pdf_folder_name);
            day = pdfHeaderView.findViewById(R.id.pdf_day);
            date = pdfHeaderView.findViewById(R.id.pdf_date);
            favorite = pdfHeaderView.findViewById(R.id.pdf_favorite);
            line = pdfHeaderView.findViewById(R.id.pdf_header_line);
        }

        private void SetPdfHeader(Memo memo) {
            if (isBg) {
                // The stored background is colour and pattern separated by U+2015; only the colour
                // part tints the header line.
                lineBgColor(memo.getBgColor().split("\u2015")[0]);
            }
            initFolder(memo.getId());
            initDate(memo.getEdited().split("\\s+")[0]);
            initFavorite(memo.getFavorite());
        }

        /**
         * The folder shown is the one the database returns for this memo id; its stored colour
         * string tints the folder icon.
         */
        private void initFolder(int memoId) {
            Folder folder = Utils.db.getMemoFolder(memoId);
            folder_name.setText(folder.getName());
            folder_name.setTypeface(getTypeface());

            folder_color.setColorFilter(Color.parseColor(folder.getColor()), PorterDuff.Mode.SRC_IN);
        }

        private void initDate(String itemDate) {
            day.setText(getMemoDay(itemDate));

            int pref_color = Utils.getDayColor(c, itemDate);
            day.setTextColor(pref_color);

            date.setText(monthDayFormat(itemDate));
        }

        /**
         * Takes the third hyphen-separated field of the date as the day number, or today's day
         * when the date is empty.
         */
        private String getMemoDay(String itemDate) {
            String day;
            if (!TextUtils.isEmpty(itemDate)) {
                day = itemDate.split("-")[2];
            } else {
                day = getCurrentDay();
            }

            return day;
        }

        private String getCurrentDay() {
            return new SimpleDateFormat("dd", Locale.US).format(new Date());
        }

        private String monthDayFormat(String edited) {
            return DateUtils.format8(edited, ".");
        }

        private void initFavorite(int favorite_int) {
            // Only the value 1 marks a memo as favourite; the selected state switches the icon.
            boolean favorite_status = favorite_int == 1;
            favorite.setSelected(favorite_status);
        }

        /**
         * Looks up a colour resource whose name is the memo colour name plus "x", falling back to
         * the default colour name when none is stored.
         */
        private void lineBgColor(String color) {
            int resid;
            if (TextUtils.isEmpty(color)) {
                color = Utils.COLOR_00C;
            }
            String temp = color + "x";
            resid = c.getResources().getIdentifier(temp, "color", c.getPackageName());
            line.setBackgroundResource(resid);
        }

        /**
         * Gives the page the memo's background: a solid colour resource, or a pattern drawable
         * tinted with that colour. Empty parts fall back to the default colour and pattern, and
         * nothing is applied when Utils.isBgColor is false.
         */
        private void initBgColor(ViewGroup pageView) {
            LinearLayout container = pageView.findViewById(R.id.pdf_page);

            String[] split = memo.getBgColor().split("\u2015");
            String bgColor = split[0];
            String patternColor = split.length > 1 ? split[1] : "";

            String color = Utils.COLOR_00C;
            if (!TextUtils.isEmpty(bgColor)) {
                color = bgColor;
            }
            String pattern = Utils.PATTERN_00C;
            if (!TextUtils.isEmpty(patternColor)) {
                pattern = patternColor;
            }

            if (Utils.isBgColor(c)) {
                int resid = c.getResources().getIdentifier(color, "color", c.getPackageName());
                // A plain colour is used when either the colour or the pattern is the default, so
                // a pattern is drawn only when both are set.
                if (color.equals(Utils.COLOR_00C) || pattern.equals(Utils.PATTERN_00C)) {
                    container.setBackgroundResource(resid);
                } else {
                    int patternResid = c.getResources().getIdentifier(pattern, "drawable", c.getPackageName());
                    Drawable icon = ContextCompat.getDrawable(c, patternResid);
                    if (icon != null) {
                        // mutate() gives this drawable its own state, so the tint does not change
                        // other users of the same pattern resource.
                        icon.mutate().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(c, resid), PorterDuff.Mode.SRC_IN));
                        container.setBackground(icon);
                    }
                }
            }
        }

        /**
         * Returns the frame nearest the requested time, or null when the file cannot be read; the
         * retriever is released in every case.
         */
        public Bitmap getVideoFrame(String uri, long frameTime) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(uri);
                return retriever.getFrameAtTime(frameTime, MediaMetadataRetriever.OPTION_CLOSEST);
            } catch (Exception e) {
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * Loads a photo scaled to the print width and turned upright by its EXIF orientation, or
         * returns null when the file is missing or decoding fails; running out of memory also
         * shows a toast.
         */
        private Bitmap loadBitmap(String imageFileName) {
            String path = PathUtils.DIRECTORY_PHOTO + imageFileName;
            if (PathUtils.fileExists(path)) {
                Bitmap bitmap = null;
                try {
                    int orientation = BitmapUtils.GetExifOrientation(path);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    int width, height;
                    // For 90 or 270 degrees the stored pixels are sideways, so width and height
                    // are swapped to describe the upright image.
                    if (orientation == 90 || orientation == 270) {
                        width = options.outHeight;
                        height = options.outWidth;
                    } else {
                        width = options.outWidth;
                        height = options.outHeight;
                    }

                    // The larger image-to-page ratio picks a power-of-two sample: a 4000x3000
                    // image on a 1428x2020 page gives ratios 2.8 and 1.49, so 2.8 selects a sample
                    // size of 2.
                    float widthRatio = (float) (width / PDF_PAGE_WIDTH);
                    float heightRatio = (float) (height / PDF_PAGE_HEIGHT);
                    float inSampleSize = widthRatio > heightRatio ? widthRatio : heightRatio;
                    if (inSampleSize >= 8) {
                        options.inSampleSize = 8;
                    } else if (inSampleSize >= 4) {
                        options.inSampleSize = 4;
                    } else if (inSampleSize >= 2) {
                        options.inSampleSize = 2;
                    } else {
                        options.inSampleSize = 1;
                    }
                    options.inJustDecodeBounds = false;
                    // RGB_565 uses two bytes per pixel instead of four, at the cost of alpha.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;

                    bitmap = BitmapFactory.decodeFile(path, options);
                    int new_width = (int) ((PDF_PAGE_WIDTH - PADDING_LEFT_PX * 2 - PADDING_VIEW_LEFT_PX * 2) * Utils.pref.getFloat("PRINT_IMAGE_SCALE", 0.6f));
                    // Height follows the upright aspect ratio, e.g. a 720 px target for an upright
                    // 3000x4000 photo gives 960.
                    int new_height = (new_width * height) / width;
                    try {
                        Bitmap scaledBitmap;
                        if (orientation == 90 || orientation == 270) {
                            // The bitmap is still sideways here, so it is scaled to the swapped
                            // size; after rotation it ends up new_width wide.
                            scaledBitmap = Bitmap.createScaledBitmap(bitmap, new_height, new_width, true);
                        } else {
                            scaledBitmap = Bitmap.createScaledBitmap(bitmap, new_width, new_height, true);
                        }
                        // createScaledBitmap can return the same bitmap when the size is
                        // unchanged, so the source is recycled only when a new one was made.
                        if (scaledBitmap != bitmap) {
                            bitmap.recycle();
                            bitmap = scaledBitmap;
                        }
                    } catch (NullPointerException ignored) {
                    }
                    bitmap = BitmapUtils.GetRotatedBitmap(bitmap, orientation);
                } catch (OutOfMemoryError e) {
                    Utils.showToast(c, c.getString(R.string.file_06));
                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
                return bitmap;
            } else return null;
        }

        /**
         * The name is the edit time's yyyyMMddHHmm followed by the memo id padded to five digits,
         * e.g. id 42 ends in 00042; getFailureString reads the first twelve characters back by
         * position.
         */
        private String getPdfName(Memo item) {
            String[] edited = item.getEdited().split("\\s+");
            String[] dateParts = edited[0].split("-");
            String[] timeParts = edited[1].split(":");
            return dateParts[0] + dateParts[1] + dateParts[2] + timeParts[0] + timeParts[1] + String.format(Locale.US, "%05d", item.getId());
        }
    }

    /**
     * Only tasks that have not yet entered doInBackground see the flag; the ones already building
     * pages continue.
     */
    public void cancel() {
        isCanceled = true;
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    /**
     * Builds the failure report: a heading, a blank line, then one line per failed name with its
     * date and 12-hour time, in the order failures arrived.
     */
    public String getFailureString() {
        StringBuilder failureMessage = new StringBuilder();
        failureMessage.append(c.getString(R.string.setting_134));
        failureMessage.append("\n\n");

        for (String s : failureArray) {
            String yyyy = s.substring(0, 4);
            String MM = s.substring(4, 6);
            String dd = s.substring(6, 8);
            String HH = s.substring(8, 10);
            String mm = s.substring(10, 12);
            // Korean and Japanese show year/month/day; every other language shows month/day/year.
            String join = language.equals("ko") || language.equals("ja") ? yyyy + "/" + MM + "/" + dd + "  " + ConvertTo12hour(HH + ":" + mm) : MM + "/" + dd + "/" + yyyy + "  " + ConvertTo12hour(HH + ":" + mm);
            failureMessage.append(join);
            failureMessage.append("\n");
        }

        return failureMessage.toString();
    }

    /**
     * Reformats an "HH:mm" time in the 12-hour style of the UI language: "14:05" becomes "02:05
     * PM" by default, with the marker before the time for Korean and Japanese and no space for
     * Japanese.
     */
    private String ConvertTo12hour(String inputTime) {
        SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm", Locale.US); // 24hour
        SimpleDateFormat sdf2 = new SimpleDateFormat("aa hh:mm", Locale.KOREA); // 한국어
        SimpleDateFormat sdf3 = new SimpleDateFormat("aahh:mm", Locale.JAPAN); // 日本語
        SimpleDateFormat sdf4 = new SimpleDateFormat("hh:mm aa", Locale.US); // English
        String outputTime = "";
        try {
            Date parse = sdf1.parse(inputTime);
            switch (language) {
                case "ko" -> outputTime = sdf2.format(parse);
                case "ja" -> outputTime = sdf3.format(parse);
                default -> outputTime = sdf4.format(parse);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return outputTime;
    }
}
