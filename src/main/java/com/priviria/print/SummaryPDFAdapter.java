/*
 * Renders one memo as a one-page PDF summary for the Android print framework. onLayout sizes the
 * page from the chosen paper, then on a background task builds a view tree: a header with folder,
 * date and favourite, followed by the memo's image, time, text, checklist and video segments, each
 * added only while the remaining page height still has room. Text segments are first cut into
 * line-counted chunks by stringDisplayed, and addNote uses those ranges to create the text views.
 * onWrite then measures, lays out and draws the stored page view onto a PDF page and writes it to
 * the destination. Layout must run before write, since write reads the page views and sizes that
 * layout fills.
 */
package com.priviria.print;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.priviria.decodiary.R;
import com.priviria.helper.AsyncTaskExecutorService;
import com.priviria.lib.bitmap.BitmapUtils;
import com.priviria.lib.textspan.CenteredImageSpan;
import com.priviria.sqlite.table.Folder;
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.DateUtils;
import com.priviria.utils.HtmlUtils;
import com.priviria.utils.PathUtils;
import com.priviria.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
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
 * Print adapter whose instance fields carry state between calls: onLayout fills mPdfPageViews, the
 * page sizes and mPdfDocument, and onWrite consumes them. The pagination helpers share
 * mRenderPageHeight, TEXT_HEIGHT, mPages, mLines, textLine and isTv, so they must run in the order
 * onLayout calls them.
 */
@SuppressWarnings("deprecation")
public class SummaryPDFAdapter extends PrintDocumentAdapter {

    private Context context;
    private Memo memo;
    private LayoutInflater mInflater;
    /**
     * Chunk ranges for the text being placed, keyed by chunk index as a string; each value is
     * "start∏end", character offsets into that text. Each stringDisplayed call rebuilds it.
     */
    private Map<String, String> mPages = new HashMap<>();
    /**
     * Line count of each chunk in mPages, under the same key; addNote passes it to addViewToPage
     * as the height estimate.
     */
    private Map<String, Integer> mLines = new HashMap<>();

    /**
     * Header views, looked up by FindPdfHeader and filled by SetPdfHeader; they point into the
     * most recently inflated header.
     */
    private TextView folder_name, day, date;
    private ImageView folder_color, favorite;
    private View line;

    /**
     * Document created by the latest layout; onWrite takes it and sets this to null, and
     * ClosePDFDocument closes one left unwritten.
     */
    private PrintedPdfDocument mPdfDocument;
    private PrintAttributes mPrintAttributes;
    /**
     * Finished page views in page order; its size is the page count reported to the framework, and
     * writePDFDocument draws from it.
     */
    private List<View> mPdfPageViews = null;
    /**
     * Page view currently being filled by addViewToPage.
     */
    private ViewGroup mPdfPageView;
    /**
     * Set when a view did not fit; the segment loop in onLayout stops after the current segment.
     */
    private boolean isComplete;

    /**
     * Height in pixels still free on the current page; set by getPdfPageView and reduced by each
     * view placed.
     */
    private int mRenderPageHeight;
    /**
     * Page size in PDF points scaled by the density ratio from onLayout; views are also measured
     * in pixels against these sizes.
     */
    private double PDF_PAGE_WIDTH, PDF_PAGE_HEIGHT;

    /**
     * PADDING_LEFT_PX and PADDING_TOP_PX are the paper margins from preferences; the VIEW paddings
     * are the inner spacing of content views, subtracted from the text width and the line budget.
     */
    private int PADDING_LEFT_PX, PADDING_TOP_PX, PADDING_VIEW_LEFT_PX, PADDING_VIEW_TOP_PX;
    /**
     * Height of one text line including line spacing, set by getMaxLineCount and used to estimate
     * text view heights.
     */
    private double TEXT_HEIGHT;

    /**
     * For Japanese or Chinese, chunks may end anywhere; otherwise stringDisplayed moves a cut back
     * to the last space.
     */
    private boolean isJaZhLanguage;
    /**
     * textLine and isTv form a one-shot hand-off: addNote sets both just before addViewToPage,
     * which clears isTv after using textLine.
     */
    private int textLine = 0;
    /**
     * The constructor flags choose whether time, checkbox and video segments are printed and
     * whether the memo background, text styling and memo font are applied.
     */
    private boolean isTimeView, isCheckBox, isVideo, isBg, isStyle, isFont, isTv;

    /**
     * Keeps the print options and computes the margins once; the preference margins are in dp, 40
     * and 20 by default, and are converted to pixels. The activity serves as context for
     * inflation, resources and toasts.
     */
    public SummaryPDFAdapter(Activity context, Memo memo, boolean isTimeView, boolean isCheckBox, boolean isVideo, boolean isBg, boolean isStyle, boolean isFont) {
        super();
        this.context = context;
        this.memo = memo;
        this.isTimeView = isTimeView;
        this.isCheckBox = isCheckBox;
        this.isVideo = isVideo;
        this.isBg = isBg;
        this.isStyle = isStyle;
        this.isFont = isFont;

        PADDING_LEFT_PX = Utils.dp2px(Utils.pref.getInt("PRINT_PAPER_LEFT_MARGIN", 40));
        PADDING_TOP_PX = Utils.dp2px(Utils.pref.getInt("PRINT_PAPER_TOP_MARGIN", 20));
        PADDING_VIEW_LEFT_PX = context.getResources().getDimensionPixelSize(R.dimen.dimen_16);
        PADDING_VIEW_TOP_PX = context.getResources().getDimensionPixelSize(R.dimen.dimen_8s);

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The language of the configured locale decides the word-boundary handling in
        // stringDisplayed.
        String language = context.getResources().getConfiguration().locale.getLanguage();
        isJaZhLanguage = language.equals("ja") || language.equals("zh");
    }

    /**
     * Runs on each layout request: computes the page size, replaces the pending document and
     * builds the page views off the main thread before reporting the result through callback.
     */
    @Override
    public void onLayout(final PrintAttributes oldAttributes, final PrintAttributes newAttributes, final CancellationSignal cancellationSignal, final LayoutResultCallback callback, Bundle metadata) {
        int width = newAttributes.getMediaSize().getWidthMils();
        int height = newAttributes.getMediaSize().getHeightMils();

        // The base ratio is 2.4 at 480 dpi and scales with screen density, e.g. 1.6 at 320 dpi.
        // For portrait paper it is further multiplied by A4 width over the paper width, so every
        // portrait size gets the same point width as A4 and only its height follows the paper's
        // aspect.
        double ratio = context.getResources().getDisplayMetrics().densityDpi * 2.4 / 480.0;
        if (newAttributes.getMediaSize().isPortrait()) {
            ratio = ratio * PrintAttributes.MediaSize.ISO_A4.getWidthMils() / width;
        }
        // Media sizes are in mils; dividing by 1000 gives inches and multiplying by 72 gives
        // points. For example, landscape paper 11000 mils wide at ratio 2.4 is 11000 × 2.4 / 1000
        // × 72 = 1900.8 points.
        PDF_PAGE_WIDTH = width * ratio / 1000.0 * 72.0;
        PDF_PAGE_HEIGHT = ratio * height / 1000.0 * 72.0;

        // A document from an earlier layout that was never written is closed before a new one
        // replaces it.
        ClosePDFDocument();
        mPdfDocument = new PrintedPdfDocument(context, newAttributes);
        mPrintAttributes = newAttributes;

        // Cancellation is checked only once here, before the background task starts.
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
        } else {
            // Builds the page views in the background; onPostExecute reports success or failure to
            // the framework.
            new AsyncTaskExecutorService<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void v) {
                    try {
                        isComplete = false;
                        mPdfPageViews = new ArrayList<>();

                        // Also resets mRenderPageHeight to the full page budget.
                        mPdfPageView = getPdfPageView(0);

                        View header = getSummaryHeaderView(memo);
                        addViewToPage(header);

                        // The memo HTML is a sequence of segments, each starting with a
                        // five-character type tag that substring(5) strips below.
                        String[] strings = memo.getHtml().split("〔∵〕");
                        for (String string : strings) {
                            if (string.startsWith("〔img〕")) {
                                String fileName = HtmlUtils.getImageName(string);

                                Bitmap bitmap = loadBitmap(fileName);
                                if (bitmap != null) {
                                    getSummaryPhotoView(bitmap);
                                }

                            } else if (string.startsWith("〔tim〕")) {
                                if (isTimeView) {
                                    // The remainder is "time―colour key"; without a key the colour
                                    // falls back to the literal shown.
                                    String[] timeStrings = string.substring(5).split("―");
                                    String color = timeStrings.length > 1 ? timeStrings[1] : "#E47DF9";

                                    getSummaryTimeView(timeStrings[0], color);
                                }

                            } else if (string.startsWith("〔txt〕")) {
                                // Font-size styles are swapped for a colour placeholder so that
                                // spans keep one text size; the line counting in getMaxLineCount
                                // assumes a single line height.
                                String text = string.substring(5).replaceAll("<span style=\"font-size:(.*?)em;\"", "<span style=\"color:#;\"");
                                Spanned spanned = HtmlUtils.fromHtml(context, text);
                                getSummaryNoteView(spanned);

                            } else if (string.startsWith("〔che〕")) {
                                if (isCheckBox) {
                                    // The layout is "yes colour―no colour〔＄〕items"; a segment
                                    // missing either part throws, and the catch below then fails
                                    // the whole layout.
                                    String[] parts = string.substring(5).split("〔＄〕");
                                    String[] colors = parts[0].split("―");

                                    getSummaryCheckbox(parts[1], colors[0], colors[1]);
                                }

                            } else if (string.startsWith("〔vid〕")) {
                                if (isVideo) {
                                    String fileName = string.substring(5);
                                    // A JPEG with the video's base name in the photo directory
                                    // serves as the thumbnail and goes through loadBitmap's
                                    // scaling.
                                    String imageFile = fileName.replace(".mp4", ".jpg");

                                    if (PathUtils.fileExists(PathUtils.DIRECTORY_PHOTO + imageFile)) {
                                        Bitmap bitmap = loadBitmap(imageFile);
                                        if (bitmap != null) {
                                            getSummaryVideoView(bitmap);
                                        }

                                    } else {
                                        String path = PathUtils.DIRECTORY_VIDEO + fileName;

                                        // The frame time is in microseconds, so this grabs the
                                        // frame nearest 15 seconds; on failure it returns null and
                                        // the video is skipped.
                                        Bitmap bitmap = getVideoFrame(path, 15000000L);
                                        if (bitmap != null) {
                                            // The target width is the content width times
                                            // PRINT_IMAGE_SCALE, and the height keeps the aspect
                                            // ratio. For example, a content width of 1000 gives
                                            // 600, and a 1920×1080 frame becomes 600×337 with
                                            // integer division.
                                            int scale = (int) ((PDF_PAGE_WIDTH - PADDING_LEFT_PX * 2 - PADDING_VIEW_LEFT_PX * 2) * Utils.pref.getFloat("PRINT_IMAGE_SCALE", 0.6f));
                                            bitmap = Bitmap.createScaledBitmap(bitmap, scale, bitmap.getHeight() * scale / bitmap.getWidth(), true);
                                            getSummaryVideoView(bitmap);
                                        }
                                    }
                                }
                            }

                            // Once a view has not fit, later segments are skipped, so the summary
                            // holds only what fits on the page.
                            if (isComplete) {
                                break;
                            }
                        }

                        // 마지막 페이지
                        mPdfPageViews.add(mPdfPageView);

                        // Exactly one page view is collected, so the reported page count is 1.
                        return true;

                    } catch (Exception e) {
                        // Any failure, including a malformed segment or colour, ends up here, and
                        // the layout is reported as failed.
                        Log.e("exception", e.toString());
                        return false;
                    }
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result) {
                        // The job name is "deco_" plus the compact edit time and padded memo id
                        // from getPdfName; content is always reported as changed.
                        PrintDocumentInfo info = new PrintDocumentInfo.Builder("deco_" + getPdfName(memo))
                                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                                .setPageCount(mPdfPageViews.size())
                                .build();
                        callback.onLayoutFinished(info, true);
                    } else {
                        callback.onLayoutFailed(null);
                    }
                }
            }.execute();
        }
    }

    /**
     * Writes the pages laid out by the last onLayout into destination on a background task,
     * reporting through callback.
     */
    @Override
    public void onWrite(final PageRange[] pages, final ParcelFileDescriptor destination, final CancellationSignal cancellationSignal, final WriteResultCallback callback) {
        // The write takes the document of the last layout and closes it when done; a later write
        // with no layout between builds a fresh one with the same attributes.
        final PrintedPdfDocument pdfDocument = mPdfDocument != null ? mPdfDocument : new PrintedPdfDocument(context, mPrintAttributes);
        // Cleared so that a following onLayout does not close the document this write is still
        // using.
        mPdfDocument = null;

        // Respond to cancellation request
        cancellationSignal.setOnCancelListener(() -> {
            callback.onWriteCancelled();
        });

        new AsyncTaskExecutorService<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void v) {
                // Draws only the requested pages before the whole document is serialized.
                writePDFDocument(pages, pdfDocument);

                boolean result = true;

                try {
                    pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));

                } catch (Exception e) {
                    // The callbacks here are invoked from doInBackground rather than from
                    // onPostExecute.
                    callback.onWriteFailed(e.toString());
                    result = false;

                } finally {
                    // The document is closed whether or not the write succeeded.
                    pdfDocument.close();
                }

                // onWriteFinished is skipped if cancellation was signalled by then, leaving only
                // onWriteCancelled from the listener.
                if (result && !cancellationSignal.isCanceled()) callback.onWriteFinished(pages);
                return result;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
            }
        }.execute();
    }

    /**
     * Draws each page whose zero-based index lies in a requested range; the PDF page number is the
     * index plus one. The view is measured and laid out again at the canvas size, so the
     * measurement from getPdfPageView only serves fit estimates.
     */
    private void writePDFDocument(PageRange[] pages, PrintedPdfDocument pdfDocument) {
        for (int i = 0; i < mPdfPageViews.size(); i++) {
            if (pageRangesContainPage(i, pages)) {
                View pdfPageView = mPdfPageViews.get(i);

                // Draw page content for printing
                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder((int) PDF_PAGE_WIDTH, (int) PDF_PAGE_HEIGHT, i + 1).create();
                PdfDocument.Page page = pdfDocument.startPage(pageInfo);
                Canvas cv = page.getCanvas();
                int scaleWidth = cv.getWidth();
                int scaleHeight = cv.getHeight();
                pdfPageView.measure(View.MeasureSpec.makeMeasureSpec(scaleWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(scaleHeight, View.MeasureSpec.EXACTLY));
                pdfPageView.layout(0, 0, scaleWidth, scaleHeight);
                pdfPageView.draw(cv);
                pdfDocument.finishPage(page);
            }
        }
    }

    /**
     * Both range ends are inclusive, so a range from 2 to 4 matches indexes 2, 3 and 4. An empty
     * array matches nothing, and no page is drawn.
     */
    private boolean pageRangesContainPage(int page, PageRange[] pages) {
        for (PageRange pageRange : pages) {
            int start = pageRange.getStart();
            int end = pageRange.getEnd();

            if (page >= start && page <= end) {
                return true;
            }
        }
        return false;
    }

    private void ClosePDFDocument() {
        if (mPdfDocument != null) {
            mPdfDocument.close();
            mPdfDocument = null;
        }
    }

    /**
     * Inflates a page container with paper margins and an optional background, measures it at page
     * size and resets the free height for it.
     */
    private ViewGroup getPdfPageView(int pageNo) {
        ViewGroup viewGroup = (ViewGroup) mInflater.inflate(R.layout.pdf_page, null);

        // Top and bottom padding always sum to PADDING_TOP_PX. If the inner dimension is 24 px, a
        // 60 px margin gives a top of 36 and a bottom of 24, and a 10 px margin gives a top of 0
        // and a bottom of 10.
        viewGroup.setPadding(PADDING_LEFT_PX, Math.max(PADDING_TOP_PX - context.getResources().getDimensionPixelSize(R.dimen.dimen_8s), 0), PADDING_LEFT_PX,
                Math.min(PADDING_TOP_PX, context.getResources().getDimensionPixelSize(R.dimen.dimen_8s)));

        if (isBg) {
            initBgColor(viewGroup);
        }

        viewGroup.measure(View.MeasureSpec.makeMeasureSpec((int) PDF_PAGE_WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec((int) PDF_PAGE_HEIGHT, View.MeasureSpec.EXACTLY));

        // The budget subtracts the top margin twice, once for each edge.
        mRenderPageHeight = (int) (PDF_PAGE_HEIGHT - PADDING_TOP_PX * 2);

        return viewGroup;
    }

    /**
     * Adds a measured view to the current page if it fits and charges its height. Text views from
     * addNote are charged textLine × TEXT_HEIGHT plus the vertical view padding instead of their
     * measured height.
     */
    private void addViewToPage(View view) {
        int height;
        // The flag is cleared so that only the one text view right after addNote uses the
        // estimate.
        if (isTv) {
            isTv = false;
            height = (int) (textLine * TEXT_HEIGHT + PADDING_VIEW_TOP_PX * 2);
        } else {
            height = view.getMeasuredHeight();
        }

        // The free height must be strictly greater, so a view exactly as tall as the space left is
        // not added.
        if (mRenderPageHeight > height) {
            mPdfPageView.addView(view);
            mRenderPageHeight -= height;

        } else {
            // The view is dropped. isComplete only stops onLayout after the current segment, so
            // smaller views from the same segment still get this check.
            isComplete = true;
        }
    }

    /**
     * Builds the header view; FindPdfHeader must run before SetPdfHeader, which writes into the
     * fields it binds.
     */
    private View getSummaryHeaderView(Memo memo) {
        View view = mInflater.inflate(R.layout.pdf_content_header, null);
        FindPdfHeader(view);
        SetPdfHeader(memo);
        // A height spec of 0 is UNSPECIFIED, so the view takes its natural height, which
        // addViewToPage then reads.
        view.measure(View.MeasureSpec.makeMeasureSpec((int) PDF_PAGE_WIDTH, View.MeasureSpec.EXACTLY), 0);
        return view;
    }

    private void FindPdfHeader(View view) {
        folder_color = view.findViewById(R.id.pdf_folder_color);
        folder_name = view.findViewById(R.id.pdf_folder_name);
        day = view.findViewById(R.id.pdf_day);
        date = view.findViewById(R.id.pdf_date);
        favorite = view.findViewById(R.id.pdf_favorite);
        line = view.findViewById(R.id.pdf_header_line);
    }

    /**
     * Fills the header from the memo: an optional line colour from the first part of the
     * background string, the folder by memo id, the date part of the edit time and the favourite
     * flag.
     */
    private void SetPdfHeader(Memo memo) {
        if (isBg) {
            lineBgColor(memo.getBgColor().split("―")[0]);
        }

        initFolder(memo.getId());
        // Only the date before the first whitespace is passed on.
        initDate(memo.getEdited().split("\\s+")[0]);
        initFavorite(memo.getFavorite());
    }

    private void getSummaryPhotoView(Bitmap bitmap) {
        View view = mInflater.inflate(R.layout.pdf_content_image, null);
        ImageView image = view.findViewById(R.id.pdf_image);

        image.setImageBitmap(bitmap);
        view.measure(View.MeasureSpec.makeMeasureSpec((int) PDF_PAGE_WIDTH, View.MeasureSpec.EXACTLY), 0);
        addViewToPage(view);
    }

    /**
     * Wraps a video thumbnail with a play overlay sized to one fifth of the bitmap width, e.g. 120
     * px square for a 600 px thumbnail.
     */
    private void getSummaryVideoView(Bitmap bitmap) {
        View view = mInflater.inflate(R.layout.pdf_content_video, null);
        ImageView image = view.findViewById(R.id.pdf_image);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.findViewById(R.id.pdf_play).getLayoutParams();
        layoutParams.width = bitmap.getWidth() / 5;
        layoutParams.height = bitmap.getWidth() / 5;

        image.setImageBitmap(bitmap);
        view.measure(View.MeasureSpec.makeMeasureSpec((int) PDF_PAGE_WIDTH, View.MeasureSpec.EXACTLY), 0);
        addViewToPage(view);
    }

    /**
     * Time-stamp row: the colour comes from Utils.getTimeViewColor for the key, the text is one sp
     * larger than the print font (14 sp at the default 13), and the icon is tinted and sized to
     * match.
     */
    private void getSummaryTimeView(String time, String colorKey) {
        View view = mInflater.inflate(R.layout.pdf_content_timeview, null);
        ImageView imageView = view.findViewById(R.id.time_imageView);
        TextView textView = view.findViewById(R.id.time_textView);

        String color = Utils.getTimeViewColor(context, colorKey);
        // With the 24-hour preference set, the stored time is converted before display.
        String timeStyle = Utils.pref.getBoolean("note_timestamp_24", false) ? Utils.convert24hour(time) : time;

        textView.setText(timeStyle);
        textView.setTextColor(Color.parseColor(color));
        float size = Utils.pref.getInt("PRINT_FONT_SIZE", 13) + 1;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

        imageView.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN);
        // The icon is sized to the text size in pixels so it lines up with the text.
        imageView.getLayoutParams().width = Utils.sp2px(size);
        imageView.getLayoutParams().height = Utils.sp2px(size);
        imageView.requestLayout();

        view.measure(View.MeasureSpec.makeMeasureSpec((int) PDF_PAGE_WIDTH, View.MeasureSpec.EXACTLY), 0);
        addViewToPage(view);
    }

    /**
     * Checklist: items in data are separated by 〔％〕 and start with a checked or unchecked marker.
     * The builder holds HtmlUtils.spannableText's output, a line break and then a locally styled
     * copy, and it is paginated and passed to addNote like a text note.
     */
    private void getSummaryCheckbox(String data, String yes, String no) {
        View view = mInflater.inflate(R.layout.pdf_content_text, null);
        TextView textView = view.findViewById(R.id.pdf_text);
        initTextView(textView);

        SpannableStringBuilder builder = new SpannableStringBuilder();

        builder.append(HtmlUtils.spannableText(context, data, yes, no));
        builder.append("\n");

        // Items become lines, and the space after each marker is widened to four spaces.
        data = data.replaceAll("〔％〕", "\n").replaceAll("〔v〕 ", "〔v〕    ").replaceAll("〔 〕 ", "〔 〕    ");
        SpannableString spannableString = new SpannableString(data);

        // start tracks each line's offset in the joined string; the +1 below accounts for the
        // newline that split removed.
        String[] list = data.split("\n");
        int start = 0;
        for (String s : list) {
            if (s.startsWith("〔v〕 ")) {
                StrikethroughSpan spans = new StrikethroughSpan();
                // Checked items get strikethrough and a faded colour from offset 6, past the
                // three-character marker and three of its spaces. A line "〔v〕    milk" of 11
                // characters is styled from 6 to 11, and the next line starts at 12.
                spannableString.setSpan(spans, start + 6, start + s.length(), 0);
                spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.black_01_t40)), start + 6, start + s.length(), 0);
            }
            start += s.length() + 1;
        }

        // Each marker and one following space are covered by an icon span, leaving a three-space
        // gap before the item text.
        spannableString = insertImage(context, spannableString, "〔v〕 ", R.drawable.ic_print_check_p);
        spannableString = insertImage(context, spannableString, "〔 〕 ", R.drawable.ic_print_check_n);
        builder.append(spannableString);

        // Paginated on the plain string, whose offsets match the builder because both hold the
        // same characters; breakText measures the marker characters rather than the icons.
        ViewAndPaint model = new ViewAndPaint(textView.getPaint(), getMaxLineCount(mRenderPageHeight, textView), builder.toString());
        stringDisplayed(model, textView);

        addNote(builder);
    }

    /**
     * Puts an image span over every match of pattern, with the icon scaled by print font size over
     * 16 (0.8125 at the default 13). The pattern is a regex, and the markers passed contain no
     * special characters.
     */
    private SpannableString insertImage(Context context, SpannableString span, String pattern, int drawableId) {
        Matcher matcher = Pattern.compile(pattern).matcher(span);
        while (matcher.find()) {
            span.setSpan(new CenteredImageSpan(context, drawableId, Utils.pref.getInt("PRINT_FONT_SIZE", 13) / 16f), matcher.start(), matcher.end(), 0);
        }
        return span;
    }

    /**
     * Text note: the plain string is paginated against the remaining lines, then addNote slices
     * the styled text by the same offsets.
     */
    private void getSummaryNoteView(Spanned spanned) {
        View view = mInflater.inflate(R.layout.pdf_content_text, null);
        TextView textView = view.findViewById(R.id.pdf_text);
        initTextView(textView);

        ViewAndPaint model = new ViewAndPaint(textView.getPaint(), getMaxLineCount(mRenderPageHeight, textView), spanned.toString());
        stringDisplayed(model, textView);

        addNote(spanned);
    }

    /**
     * Sets TEXT_HEIGHT to the font's top-to-bottom height times the line-spacing multiplier and
     * returns how many such lines fit in pageHeight minus the view padding. For example, top -30,
     * bottom 8 and multiplier 1.2 give 45.6, and with height 1000 and padding 24 that is 952 /
     * 45.6 = 20 lines after truncation.
     */
    private int getMaxLineCount(int pageHeight, TextView textView) {
        Paint.FontMetrics fm = textView.getPaint().getFontMetrics();
        TEXT_HEIGHT = Math.abs(fm.top - fm.bottom) * textView.getLineSpacingMultiplier();
        return (int) ((pageHeight - PADDING_VIEW_TOP_PX * 2) / TEXT_HEIGHT);
    }

    /**
     * Cuts model.contentString into chunks that each fit maxLineCount lines at the content width,
     * recording each chunk's offsets and line count in mPages and mLines. The first chunk uses the
     * lines left on the current page; later chunks use a full page.
     */
    private void stringDisplayed(ViewAndPaint model, TextView textView) {
        mPages = new HashMap<>();
        mLines = new HashMap<>();

        int start = 0;
        int pageNo = 0;

        TextPaint paint = model.paint;

        // A value of zero or less means no line fits in the space left, so the first chunk is
        // sized for a full page instead.
        if (model.maxLineCount <= 0) {
            model.maxLineCount = getMaxLineCount((int) (PDF_PAGE_HEIGHT - PADDING_TOP_PX * 2), textView);
        }

        while (!TextUtils.isEmpty(model.contentString)) {
            // The ∏ sentinel marks the end of the text so that the paragraph loop stops there.
            String text = model.contentString + "\n∏";
            String[] texts = text.split("\n");

            // characters that fit on this page, lines used, paragraphs passed
            int total = 0;
            int count = 0;
            int enter = 0;
            lines:
            for (String item : texts) {
                int loop = 0;

                // Each breakText call consumes one visual line of the paragraph.
                while (loop < item.length()) {
                    // Stops within the paragraph once the line budget is used up or the sentinel
                    // is reached; total then takes only the characters consumed from this
                    // paragraph.
                    if (count >= model.maxLineCount || item.equals("∏")) {
                        total += loop;
                        break lines;
                    }

                    loop += paint.breakText(item.substring(loop), true, (int) PDF_PAGE_WIDTH - PADDING_LEFT_PX * 2 - PADDING_VIEW_LEFT_PX * 2, null);
                    count++;
                }

                total += loop;
                enter++;

                // A blank line makes no breakText call, so it is counted by hand, except before
                // any text in this chunk.
                if (TextUtils.isEmpty(item)) {
                    if (count >= model.maxLineCount) {
                        break;

                    } else if (count > 0) {
                        count += 1;
                    }
                }
            }

            // Adds the newlines between passed paragraphs. When everything fits, the sentinel
            // paragraph is never passed, so "ab\ncd" gives total 4, enter 2 and end 5, its full
            // length.
            int end = total + (enter - 1);

            // For other languages, a cut inside a word moves back to the last space. "hello world"
            // cut at 9 gives "hello wor"; the next character is 'l', so the chunk becomes "hello"
            // and " world" stays for the next chunk. Nothing is trimmed when no space follows
            // index 0.
            if (!isJaZhLanguage) {
                String substring = model.contentString.substring(0, end);

                char last = ' ';
                if (end < model.contentString.length()) {
                    last = model.contentString.charAt(end);
                }
                int blankAt = substring.lastIndexOf(" ");
                if (!Character.isWhitespace(last) && blankAt > 0) {
                    substring = substring.substring(0, blankAt);
                }
                end = substring.length();
            }

            // start keeps chunk offsets relative to the original text, not to the shrinking
            // remainder.
            model.contentString = model.contentString.substring(end);
            addPage(pageNo, start, start + end, count);
            pageNo++;
            // Every chunk after the first is sized for a full page.
            model.maxLineCount = getMaxLineCount((int) (PDF_PAGE_HEIGHT - PADDING_TOP_PX * 2), textView);
            start += end;
        }
    }

    /**
     * Stores one chunk's range as "start∏end", with its line count, under the page index.
     */
    private void addPage(int pageNo, int start, int end, int lines) {
        String mapKey = String.valueOf(pageNo);
        String mapValue = start + "∏" + end;

        mPages.put(mapKey, mapValue);
        mLines.put(mapKey, lines);
    }

    /**
     * Creates one text view per chunk in index order, using the stored line count as its height;
     * keys run from 0 to size-1 because stringDisplayed numbers chunks consecutively. All chunks
     * go to the one current page, so a chunk that does not fit is dropped.
     */
    private void addNote(Spanned spanned) {
        for (int i = 0; i < mPages.size(); i++) {
            isTv = true;
            textLine = mLines.get(String.valueOf(i));

            View view = mInflater.inflate(R.layout.pdf_content_text, null);
            TextView textView = view.findViewById(R.id.pdf_text);
            initTextView(textView);

            CharSequence charSequence = getContents(i, spanned);
            // Without the styling option, the chunk is printed as plain text, losing colours and
            // checklist icons.
            if (!isStyle) {
                charSequence = charSequence.toString();
            }
            textView.setText(charSequence);

            view.measure(View.MeasureSpec.makeMeasureSpec((int) PDF_PAGE_WIDTH, View.MeasureSpec.EXACTLY), 0);
            addViewToPage(view);
        }
    }

    /**
     * Returns the slice of spanned for a chunk; the offsets come from the plain string of the same
     * text, so they line up. An unknown chunk gives empty text.
     */
    private Spanned getContents(int pageNo, Spanned spanned) {
        String mapKey = String.valueOf(pageNo);
        String mapValue = mPages.get(mapKey);

        if (mapValue != null) {
            String[] content = mapValue.split("∏");
            int startIndex = Integer.parseInt(content[0]);
            int endIndex = Integer.parseInt(content[1]);
            return (Spanned) spanned.subSequence(startIndex, endIndex);

        } else {
            return new SpannableString("");
        }
    }

    private void initDate(String d) {
        day.setText(getMemoDay(d));
        day.setTextColor(Utils.getDayColor(context, d));
        date.setText(monthDayFormat(d));
    }

    /**
     * d must have three "-" parts, the third being the day; an empty string falls back to today's
     * two-digit day.
     */
    private String getMemoDay(String d) {
        return !TextUtils.isEmpty(d) ? d.split("-")[2] : getCurrentDay();
    }

    private String getCurrentDay() {
        return new SimpleDateFormat("dd", Locale.US).format(new Date());
    }

    private String monthDayFormat(String d) {
        return DateUtils.format8(d, ".");
    }

    /**
     * Returns the memo font file when fonts are enabled, the memo names a font other than
     * "Default" and the file exists in the font directory; otherwise it returns Typeface.DEFAULT.
     * It is called for each text view and for the folder name.
     */
    public Typeface getTypeface() {
        // default font
        Typeface tf = Typeface.DEFAULT;

        String memoFont = memo.getFont();

        if (isFont && !TextUtils.isEmpty(memoFont) && !memoFont.equals("Default")) {
            File file = new File(PathUtils.DIRECTORY_FONT + memoFont);
            if (file.exists()) {
                tf = Typeface.createFromFile(PathUtils.DIRECTORY_FONT + memoFont);
            }
        }

        return tf;
    }

    /**
     * Only the value 1 marks the favourite view as selected.
     */
    private void initFavorite(int data) {
        favorite.setSelected(data == 1);
    }

    /**
     * Applies the print font, the size (13 sp by default) and the line-spacing multiplier (1.2 by
     * default, with no extra spacing). getMaxLineCount reads these back, so this must run before
     * it.
     */
    private void initTextView(TextView contents) {
        contents.setTypeface(getTypeface());

        int fontSize = Utils.pref.getInt("PRINT_FONT_SIZE", 13);
        contents.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        contents.setLineSpacing(0, Utils.pref.getFloat("PRINT_LINE_SPACING", 1.2f));
    }

    /**
     * The folder is looked up by memo id; Color.parseColor throws on a malformed colour string,
     * which fails the layout.
     */
    private void initFolder(int id) {
        Folder folder = Utils.db.getMemoFolder(id);

        folder_name.setText(folder.getName());
        folder_name.setTypeface(getTypeface());
        folder_color.setColorFilter(Color.parseColor(folder.getColor()), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Colours the header line from a colour resource named after the key plus "x", falling back to
     * Utils.COLOR_00C for an empty key. getIdentifier returns 0 for a missing name, which removes
     * the background.
     */
    private void lineBgColor(String bgColor) {
        if (TextUtils.isEmpty(bgColor)) {
            bgColor = Utils.COLOR_00C;
        }

        String color = bgColor + "x";

        int colorId = context.getResources().getIdentifier(color, "color", context.getPackageName());

        line.setBackgroundResource(colorId);
    }

    /**
     * Sets the page background from "colour―pattern", with missing parts falling back to the Utils
     * defaults; nothing is set unless Utils.isBgColor allows it. If either value is the default, a
     * plain colour resource is used; otherwise the named pattern drawable is tinted with the
     * colour.
     */
    private void initBgColor(ViewGroup viewGroup) {
        LinearLayout pageLayout = viewGroup.findViewById(R.id.pdf_page);

        String[] color_pattern = this.memo.getBgColor().split("―");

        String color = TextUtils.isEmpty(color_pattern[0]) ? Utils.COLOR_00C : color_pattern[0];
        String pattern = color_pattern.length < 2 || TextUtils.isEmpty(color_pattern[1]) ? Utils.PATTERN_00C : color_pattern[1];

        if (Utils.isBgColor(context)) {
            int colorId = context.getResources().getIdentifier(color, "color", context.getPackageName());

            if (color.equals(Utils.COLOR_00C) || pattern.equals(Utils.PATTERN_00C)) {
                pageLayout.setBackgroundResource(colorId);

            } else {
                int patternId = context.getResources().getIdentifier(pattern, "drawable", context.getPackageName());
                Drawable bg = ContextCompat.getDrawable(context, patternId);

                if (bg != null) {
                    // mutate keeps the tint from reaching other users of the same drawable
                    // resource.
                    bg.mutate().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, colorId), PorterDuff.Mode.SRC_IN));
                    pageLayout.setBackground(bg);
                }
            }
        }
    }

    /**
     * Returns the frame at time, in microseconds, from the video at path, or null on any error;
     * OPTION_CLOSEST picks the frame nearest that time, and the retriever is released either way.
     */
    public Bitmap getVideoFrame(String path, long time) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap b = null;
        try {
            retriever.setDataSource(path);
            b = retriever.getFrameAtTime(time, MediaMetadataRetriever.OPTION_CLOSEST);
        } catch (Exception ignored) {

        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {

            }
        }
        return b;
    }

    /**
     * Decodes a photo from the photo directory, subsamples it, then scales it to the print image
     * width with EXIF rotation applied. It returns null if the file is missing or decoding fails,
     * and running out of memory also shows a toast.
     */
    private Bitmap loadBitmap(String fileName) {
        String path = PathUtils.DIRECTORY_PHOTO + fileName;

        if (PathUtils.fileExists(path)) {
            try {
                int orientation = BitmapUtils.GetExifOrientation(path);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                int photoWidth, photoHeight;
                // For a 90 or 270 degree rotation, width and height swap so that the sizes below
                // describe the upright image.
                if (orientation == 90 || orientation == 270) {
                    photoWidth = options.outHeight;
                    photoHeight = options.outWidth;
                } else {
                    photoWidth = options.outWidth;
                    photoHeight = options.outHeight;
                }

                // The larger of the two page ratios decides subsampling. A 4000×3000 photo on a
                // 1900×2690 page gives 2.1 and 1.1, so 2.1 wins and inSampleSize becomes 2.
                float scale = (float) (photoWidth / PDF_PAGE_WIDTH);
                float sHeight = (float) (photoHeight / PDF_PAGE_HEIGHT);
                if (!(scale > sHeight)) {
                    scale = sHeight;
                }

                // Sample sizes are powers of two from 1 to 8; a ratio under 2 decodes at full
                // size.
                if (scale >= 8) {
                    options.inSampleSize = 8;
                } else if (scale >= 4) {
                    options.inSampleSize = 4;
                } else if (scale >= 2) {
                    options.inSampleSize = 2;
                } else {
                    options.inSampleSize = 1;
                }

                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap bmp = BitmapFactory.decodeFile(path, options);

                // The width is the content width times PRINT_IMAGE_SCALE (0.6 by default), and the
                // height keeps the upright aspect ratio. A content width of 1000 gives 600, and an
                // upright 3000×4000 photo becomes 600×800.
                int width = (int) ((PDF_PAGE_WIDTH - PADDING_LEFT_PX * 2 - PADDING_VIEW_LEFT_PX * 2) * Utils.pref.getFloat("PRINT_IMAGE_SCALE", 0.6f));
                int height = photoHeight * width / photoWidth;

                try {
                    Bitmap b;
                    // The decoded bitmap is not yet rotated, so a rotated photo is scaled to
                    // 800×600 and then turned to 600×800 by GetRotatedBitmap.
                    if (orientation == 90 || orientation == 270) {
                        b = Bitmap.createScaledBitmap(bmp, height, width, true);
                    } else {
                        b = Bitmap.createScaledBitmap(bmp, width, height, true);
                    }
                    // createScaledBitmap may return the same bitmap, and only a new copy allows
                    // the source to be recycled.
                    if (b != bmp) {
                        bmp.recycle();
                        bmp = b;
                    }
                } catch (NullPointerException ignored) {

                }
                return BitmapUtils.GetRotatedBitmap(bmp, orientation);

            } catch (OutOfMemoryError e) {
                Utils.showToast(context, context.getString(R.string.file_06));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Builds a compact name from the edit time and memo id, so "Y-M-D h:m" with id 42 gives
     * "YMDhm00042". It expects edited to hold a date with three "-" parts, then whitespace, then a
     * time with at least two ":"-separated parts.
     */
    private String getPdfName(Memo memo) {
        String[] split = memo.getEdited().split("\\s+");
        String[] dateParts = split[0].split("-");
        String[] timeParts = split[1].split(":");

        return dateParts[0] + dateParts[1] + dateParts[2]
                + timeParts[0] + timeParts[1] + String.format(Locale.US, "%05d", memo.getId());
    }

    /**
     * Pagination state for one text: the paint that measures it, the line budget for the current
     * chunk and the text still to place; stringDisplayed updates the last two.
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
}
