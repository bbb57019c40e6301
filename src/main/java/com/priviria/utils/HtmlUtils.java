package com.priviria.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.priviria.decodiary.R;
import com.priviria.lib.are.parser.Html;
import com.priviria.lib.bitmap.BitmapUtils;
import com.priviria.lib.textspan.CenteredImageSpan;
import com.priviria.lib.textspan.TextTagSpan;
import com.priviria.sync.GoogleDriveUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlUtils {


    /**
     * Builds a one-line preview in a fixed order: images and line breaks go first, then a leading
     * heading is pulled out, then every remaining tag is stripped, so the parser only sees text
     * and entities.
     */
    public static SpannableString htmlAsSpannableString(Context context, String strHtml) {
        Matcher matcherImg = Pattern.compile("<img .*?>", Pattern.CASE_INSENSITIVE).matcher(strHtml);
        // Each br tag, with or without a slash or spaces, becomes one space so the words on either
        // side stay apart.
        String strNoImg = matcherImg.replaceAll("").replaceAll("<(/)?[bB][rR](\\s)*(/)?>", " ");

        String systemTitle = "";
        String strNoH1 = "";
        Matcher matcherH1 = Pattern.compile("<h1>(.+?)</h1>").matcher(strNoImg);
        // The heading is used only when the raw input begins exactly with lowercase "<h1>"; the
        // pattern is case-sensitive and runs on the image-free copy. Example: "<h1>Trip
        // <b>day</b></h1><p>x</p>" gives the title "Trip day" and the pre-parse text "Trip day
        // <p>x</p>".
        if(matcherH1.find() && strHtml.startsWith("<h1>")) {
            systemTitle = matcherH1.group().replaceAll("<[^>]*>", "").replaceAll("&nbsp;", "").trim();
            // String.replace swaps every occurrence of the matched heading, and the trailing space
            // keeps the title apart from the text after it.
            strNoH1 = strNoImg.replace(matcherH1.group(), systemTitle + " ");
        }

        // strNoH1 stays empty when no heading was taken, so the image-free text is parsed instead.
        Spanned spanned = Html.fromHtml((Utils.isEmpty(strNoH1) ? strNoImg : strNoH1).replaceAll("<[^>]*>",""));
        if(!Utils.isEmpty(spanned)) {
            SpannableString spannableString = new SpannableString(spanned);
            // The title is enlarged 1.25 times and colored only while the parsed text still starts
            // with it; if parsing changes the leading characters, no title style is set.
            if(!systemTitle.isEmpty() && spannableString.toString().startsWith(systemTitle)) {
                spannableString.setSpan(new RelativeSizeSpan(1.25f), 0, systemTitle.length(), 0);
                spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.black)), 0, systemTitle.length(), 0);
            }
            return spannableString;
        }
        // Callers get null, not an empty string, when nothing is left after parsing.
        return null;
    }


    public static ArrayList<String> getMediaMimeFromHtml(String strHtml) {
        ArrayList<String> list = new ArrayList<String>();
        if(Utils.isEmpty(strHtml)) return list;
        for (String str : strHtml.split("\u3014\u2235\u3015")) {
            if (str.startsWith("\u3014img\u3015")) {
                if (str.contains("\u2015")) str = str.split("\u2015")[0];
                list.add(str);
            } else if (str.startsWith("\u3014vid\u3015")) list.add(str);
        }
        return list;
    }


    /**
     * Same walk as getMediaMimeFromHtml, limited to image segments.
     */
    public static ArrayList<String> getPhotoMimeFromHtml(String strHtml) {
        ArrayList<String> list = new ArrayList<>();
        if(Utils.isEmpty(strHtml)) return list;
        for (String str : strHtml.split("\u3014\u2235\u3015")) {
            if (str.startsWith("\u3014img\u3015")) {
                if (str.contains("\u2015")) str = str.split("\u2015")[0];
                list.add(str);
            }
        }
        return list;
    }


    public static ArrayList<String> getPhotoPathFromHtml(String strHtml) {
        ArrayList<String> list = new ArrayList<>();
        if(Utils.isEmpty(strHtml)) return list;
        for (String str : strHtml.split("\u3014\u2235\u3015")) {
            // The path is the photo directory joined by plain concatenation to the name from
            // getImageName.
            if (str.startsWith("\u3014img\u3015")) list.add(PathUtils.DIRECTORY_PHOTO + getImageName(str));
        }
        return list;
    }


    public static ArrayList<String> getPhotoNameFromHtml(String strHtml) {
        ArrayList<String> list = new ArrayList<>();
        if(Utils.isEmpty(strHtml)) return list;
        for (String str : strHtml.split("\u3014\u2235\u3015")) {
            if (str.startsWith("\u3014img\u3015")) list.add(getImageName(str));
        }
        return list;
    }


    public static String getPhotoJSonFromHtml(String strHtml) {
        StringBuilder builder = new StringBuilder();
        if(Utils.isEmpty(strHtml)) return builder.toString();
        for (String str : strHtml.split("\u3014\u2235\u3015")) {
            if (str.startsWith("\u3014img\u3015")) {
                if(builder.length() > 0) builder.append("\u3014%\u3015");
                builder.append(getImageName(str));
            }
        }
        return builder.toString();
    }


    public static String getImageName(String imageStr) {
        imageStr = imageStr.substring(5);
        if(imageStr.contains("\u2015")) imageStr = imageStr.split("\u2015")[0];
        return imageStr;
    }


    public static ArrayList<String> getImageNameFromHtml(String strHtml) {
        ArrayList<String> list = new ArrayList<>();
        if(Utils.isEmpty(strHtml)) return list;
        for (String str : strHtml.split("\u3014\u2235\u3015")) {
            if (str.startsWith("\u3014img\u3015")) {
                list.add(getImageName(str));
            } else if (str.startsWith("\u3014vid\u3015")) {
                // Videos map to their thumbnail name by replacing every ".mp4" with ".jpg", the
                // same rule setListImageView uses to find a video's cached frame.
                list.add(str.substring(5).replace(".mp4", ".jpg"));
            }
        }
        return list;
    }


    /**
     * Tests the whole string with contains rather than per segment, and appends one resource label
     * per kind present in the fixed order vid, img, rec, separated by ", ".
     */
    public static String emptyMediaText(Context context, String strHtml) {
        StringBuilder builder = new StringBuilder();
        if(Utils.isEmpty(strHtml)) return builder.toString();
        if (strHtml.contains("\u3014vid\u3015"))
            builder.append(context.getString(R.string.title_20));
        if (strHtml.contains("\u3014img\u3015")) {
            if (builder.length() > 0) builder.append(", ");
            builder.append(context.getString(R.string.deco_011));
        }
        if (strHtml.contains("\u3014rec\u3015")) {
            if (builder.length() > 0) builder.append(", ");
            builder.append(context.getString(R.string.memo_088));
        }
        return builder.toString();
    }


    public static ArrayList<String> getVideoMimeTypeFromHtml(String strHtml) {
        ArrayList<String> list = new ArrayList<>();
        if(Utils.isEmpty(strHtml)) return list;
        for (String str : strHtml.split("\u3014\u2235\u3015")) {
            if (str.startsWith("\u3014vid\u3015")) list.add(str);
        }
        return list;
    }


    public static ArrayList<String> getVideoPathFromHtml(String strHtml) {
        ArrayList<String> list = new ArrayList<>();
        if(Utils.isEmpty(strHtml)) return list;
        for (String str : strHtml.split("\u3014\u2235\u3015")) {
            if (str.startsWith("\u3014vid\u3015")) list.add(PathUtils.DIRECTORY_VIDEO + str.substring(5));
        }
        return list;
    }


    public static ArrayList<String> getVideoNameFromHtml(String strHtml) {
        ArrayList<String> list = new ArrayList<>();
        if(Utils.isEmpty(strHtml)) return list;
        for (String str : strHtml.split("\u3014\u2235\u3015")) {
            if (str.startsWith("\u3014vid\u3015")) list.add(str.substring(5));
        }
        return list;
    }


    public static ArrayList<String> getAudioPathFromHtml(String strHtml) {
        ArrayList<String> list = new ArrayList<>();
        if(Utils.isEmpty(strHtml)) return list;
        for (String str : strHtml.split("\u3014\u2235\u3015")) {
            if (str.startsWith("\u3014rec\u3015")) list.add(PathUtils.DIRECTORY_AUDIO + str.substring(5));
        }
        return list;
    }


    public static ArrayList<String> getAudioNameFromHtml(String strHtml) {
        ArrayList<String> list = new ArrayList<>();
        if(Utils.isEmpty(strHtml)) return list;
        for (String str : strHtml.split("\u3014\u2235\u3015")) {
            if (str.startsWith("\u3014rec\u3015")) list.add(str.substring(5));
        }
        return list;
    }


    /**
     * Returns as soon as the first rec segment is seen.
     */
    public static boolean isAudioPathFromHtml(String strHtml) {
        if(Utils.isEmpty(strHtml)) return false;
        for (String str : strHtml.split("\u3014\u2235\u3015")) {
            if (str.startsWith("\u3014rec\u3015")) return true;
        }
        return false;
    }


    public static SpannableStringBuilder getSpanFromHtml(Context context, String strHtml) {
        // With isDeadline false only text and checklist headers are produced, never checklist
        // rows.
        return getSpanFromHtml(context, strHtml, false);
    }


    /**
     * Appends text segments and checklist headers in segment order; with isDeadline each header is
     * followed by its rows, styled as in getChecklistFromHtml.
     */
    public static SpannableStringBuilder getSpanFromHtml(Context context, String strHtml, boolean isDeadline) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if(Utils.isEmpty(strHtml)) return builder;

        String[] splitStr = strHtml.split("\u3014\u2235\u3015");
        int cnt = 0;

        for (String str : splitStr) {

            if (str.startsWith("\u3014txt\u3015")) {
                Spanned spanned = fromHtml(context, str.substring(5));
                // Text that String.trim reduces to nothing is skipped without advancing cnt, so it
                // never adds a line break.
                if(TextUtils.isEmpty(spanned.toString().trim())) continue;
                // A newline goes before a block only after some block was appended and while cnt
                // is below splitStr.length - 1; splitStr.length counts every segment, including
                // kinds this method skips.
                if(cnt > 0 && cnt < splitStr.length - 1) builder.append("\n");
                // trim removes only non-breaking spaces from both ends and keeps the parsed spans.
                builder.append(trim(spanned));
                cnt++;
            }

            if(str.startsWith("\u3014che\u3015")) {
                if(cnt > 0 && cnt < splitStr.length - 1) builder.append("\n");

                String[] checkStr = str.substring(5).split("\u3014\uff04\u3015", -1);
                String[] titleStr = checkStr[0].split("\u2015");

                builder.append(spannableText(context, checkStr[1], titleStr[0], titleStr[1]));
                if(isDeadline) {
                    builder.append("\n");
                    // Rows become lines, and the single space after each marker is widened to four
                    // so the dot image and the text have room.
                    String checkText = checkStr[1].replaceAll("\u3014\uff05\u3015", "\n");
                    checkText = checkText.replaceAll("\u3014v\u3015 ", "\u3014v\u3015    ");
                    checkText = checkText.replaceAll("\u3014 \u3015 ", "\u3014 \u3015    ");
                    SpannableString spannableChecklist = new SpannableString(checkText);

                    int from = 0;
                    for(String checkRow : checkText.split("\n")) {
                        if(checkRow.startsWith("\u3014v\u3015 ")) {
                            // The search starts after the last styled row, so two identical
                            // checked rows each style their own range.
                            int index   = checkText.indexOf(checkRow, from);
                            from = index + checkRow.length();
                            // Strike and fade start six characters into the row, past the
                            // three-character marker and three of its four padding spaces, and run
                            // to the row end.
                            spannableChecklist.setSpan(new StrikethroughSpan(), index+6, index+checkRow.length(), 0);
                            spannableChecklist.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.black_01_t40)), index + 6, index + checkRow.length(), 0);
                        }
                    }
                    // Markers become dot images only after styling; each stamp ends in one space,
                    // so it matches the marker plus its first padding space and each image covers
                    // four characters.
                    spannableChecklist = insertImage(context, spannableChecklist, "\u3014v\u3015 ", R.drawable.oval_dot_grey);
                    spannableChecklist = insertImage(context, spannableChecklist, "\u3014 \u3015 ", R.drawable.oval_dot_accent);
                    builder.append(spannableChecklist);
                }
                cnt++;
            }
        }
        return builder;
    }


    /**
     * Appends two spaces and the percentage formatted by the ss_028 resource to the title. Percent
     * is checked × 100 / total rounded, and zero rows give 0; example: 2 checked and 1 unchecked
     * give round(66.67) = 67.
     */
    public static SpannableString spannableText(Context context, String checkText, String title, String colorName) {
        int[] progress = checkListProgress(checkText);
        int totalCount = progress[0] + progress[1];
        int percent = totalCount != 0 ? (int) Math.round(progress[0] * 100.0 / totalCount) : 0;
        String percentStr = String.format(context.getString(R.string.ss_028), percent);
        title += "  " + percentStr;

        SpannableString span = new SpannableString(title);
        // itemIndex is where the percentage text starts, since the title was already extended with
        // it.
        int itemIndex = title.length() - percentStr.length();
        // The whole header takes the named color, while only the percentage part is shrunk to 0.85
        // and raised by SuperscriptSpanAdjuster.
        int rgb = Color.parseColor(Utils.getTimeViewColor(context, colorName));
        span.setSpan(new ForegroundColorSpan(rgb), 0, span.length(), 0);
        span.setSpan(new RelativeSizeSpan(0.85f), itemIndex, span.length(), 0);

        span.setSpan(new SuperscriptSpanAdjuster(), itemIndex, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }


    /**
     * Counts checked and unchecked markers by repeated indexOf, each search starting one past the
     * previous hit, and returns {checked, unchecked}.
     */
    private static int[] checkListProgress(String checklist) {
        int[] progress     = new int[2];
        int index          = -1;
        int checkedRows    = 0;

        while(true) {
            index = checklist.indexOf("\u3014v\u3015 ", index+1);
            if (index < 0) break;
            checkedRows++;
        }
        index = -1;
        int uncheckedRows = 0;

        while(true) {
            index = checklist.indexOf("\u3014 \u3015 ", index+1);
            if (index < 0) break;
            uncheckedRows++;
        }
        progress[0] = checkedRows;
        progress[1] = uncheckedRows;
        return progress;
    }


    public static int checkedCount(String str, String find){
        int     count   = 0;

        // find is compiled as a regular expression, so characters such as "." or "(" act as regex
        // syntax; matches are counted without overlap.
        Matcher matcher = Pattern.compile(find).matcher(str);
        while(matcher.find()) count++;
        return count;
    }


    /**
     * Extends getSpanFromHtml with tim segments drawn as tags: isTag adds checklist rows,
     * isDeadline chooses styled headers, rows and text over plain text, and isLight picks the
     * outlined tag background with tinted text.
     */
    public static SpannableStringBuilder getTimeSpanFromHtml(Context context, String strHtml, boolean isTag, boolean isDeadline, boolean isLight) {
        float fontSize        = 14;
        // The tag width is 4.5 times the font size, 63sp, converted to pixels with roundedSp2px.
        float multiple	      = 4.5f * fontSize;
        SpannableStringBuilder builder = new SpannableStringBuilder();

        if(Utils.isEmpty(strHtml)) return builder;

        String[] splitStr = strHtml.split("\u3014\u2235\u3015");
        int cnt = 0;

        for (String str : splitStr) {

            if (str.startsWith("\u3014txt\u3015")) {
                Spanned spanned = fromHtml(context, str.substring(5));
                if(TextUtils.isEmpty(spanned.toString().trim())) continue;
                if(cnt > 0 && cnt < splitStr.length - 1) {

                    try {
                        // The last four characters read "am  " or "pm  " right after a tag whose
                        // hour ends in am or pm, because two spaces follow every tag; the block
                        // then stays on the tag's line. A builder shorter than four characters
                        // makes subSequence throw, and the catch adds the newline.
                        CharSequence cs = builder.subSequence(builder.length() - 4, builder.length());
                        if(!(cs.toString().equals("am  ") || cs.toString().equals("pm  "))) {
                            builder.append("\n");
                        }
                    } catch (IndexOutOfBoundsException e) {
                        builder.append("\n");
                    }
                }
                // Without isDeadline the text is flattened to a String, so its spans are dropped.
                if(isDeadline) builder.append(trim(spanned));
                else builder.append(spanned.toString().trim());
                cnt++;
            }

            if(str.startsWith("\u3014che\u3015"))
            {
                if(cnt > 0 && cnt < splitStr.length - 1) {
                    try {
                        CharSequence cs = builder.subSequence(builder.length() - 4, builder.length());
                        if(!(cs.toString().equals("am  ") || cs.toString().equals("pm  "))) {
                            builder.append("\n");
                        }
                    } catch (IndexOutOfBoundsException e) {
                        builder.append("\n");
                    }
                }
                String[] checkStr = str.substring(5).split("\u3014\uff04\u3015", -1);
                String[] titleStr = checkStr[0].split("\u2015");
                // Without isDeadline only the bare title is shown, with no percentage or color.
                builder.append(isDeadline ? spannableText(context, checkStr[1], titleStr[0], titleStr[1]) : titleStr[0]);
                if(isTag) {
                    builder.append("\n");
                    if(isDeadline) {
                        String checkText = checkStr[1].replaceAll("\u3014\uff05\u3015", "\n");
                        checkText = checkText.replaceAll("\u3014v\u3015 ", "\u3014v\u3015    ");
                        checkText = checkText.replaceAll("\u3014 \u3015 ", "\u3014 \u3015    ");
                        SpannableString spannableChecklist = new SpannableString(checkText);

                        int from = 0;
                        for (String checkRow : checkText.split("\n")) {
                            if (checkRow.startsWith("\u3014v\u3015 ")) {
                                int index = checkText.indexOf(checkRow, from);
                                from = index + checkRow.length();
                                spannableChecklist.setSpan(new StrikethroughSpan(), index + 6, index + checkRow.length(), 0);
                                spannableChecklist.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.black_01_t40)), index + 6, index + checkRow.length(), 0);
                            }
                        }
                        spannableChecklist = insertImage(context, spannableChecklist, "\u3014v\u3015 ", R.drawable.oval_dot_grey);
                        spannableChecklist = insertImage(context, spannableChecklist, "\u3014 \u3015 ", R.drawable.oval_dot_accent);
                        builder.append(spannableChecklist);
                    } else {
                        // Plain mode writes bracket text in place of the markers instead of images
                        // and styling.
                        String checkText = checkStr[1].replaceAll("\u3014\uff05\u3015", "\n");
                        checkText = checkText.replaceAll("\u3014v\u3015 ", "[v]  ");
                        checkText = checkText.replaceAll("\u3014 \u3015 ", "[  ]  ");
                        builder.append(checkText);
                    }
                }
                cnt++;
            }

            if(str.startsWith("\u3014tim\u3015")) {
                // A blank line separates a tag from earlier content; a tag at the very start gets
                // none.
                if(builder.length() > 0) builder.append("\n\n");
                int start = builder.length();
                String[] timeStr = str.substring(5).split("\u2015");
                String hour = timeStr[0];
                if(Utils.pref.getBoolean("note_timestamp_24", false))
                    hour = Utils.convert24hour(hour);
                builder.append(hour);
                int end = builder.length();
                int tagBackground = isLight ? R.drawable.rounded_line_white : R.drawable.rounded_white;
                // The color field is optional; a bare hour falls back to "#E47DF9", which still
                // passes through getTimeViewColor.
                String initColor = timeStr.length > 1 ? timeStr[1] : "#E47DF9";
                int resColor = Color.parseColor(Utils.getTimeViewColor(context, initColor));
                PorterDuffColorFilter filter = new PorterDuffColorFilter(resColor, PorterDuff.Mode.SRC_IN);

                Drawable modifiedDrawable = ContextCompat.getDrawable(context, tagBackground);
                // mutate gives this drawable its own state, so the color filter does not tint
                // other users of the same resource.
                if(modifiedDrawable != null) modifiedDrawable.mutate().setColorFilter(filter);
                int textColor = isLight ? resColor : ContextCompat.getColor(context, R.color.white_black);
                TextTagSpan span = new TextTagSpan(context, roundedSp2px(multiple), roundedSp2px(17));
                span.setTypeface(Typeface.SERIF);
                span.setTextColor(textColor);
                // Tag text is 11.5sp, converted like the tag size.
                span.setTextSize(roundedSp2px(fontSize-2.5f));
                span.setBackground(modifiedDrawable);
                builder.setSpan(span, start, end, 0);
                // These two spaces are what the "am  " and "pm  " checks above look for.
                builder.append("  ");
            }
        }
        return builder;
    }


    /**
     * Collects only checklist segments, each as a header plus styled rows, separated by a blank
     * line under the same cnt rule as getSpanFromHtml.
     */
    public static SpannableStringBuilder getChecklistFromHtml(Context context, String strHtml) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if(Utils.isEmpty(strHtml)) return builder;

        String[] splitStr = strHtml.split("\u3014\u2235\u3015");
        int cnt = 0;

        for (String str : splitStr) {
            if(str.startsWith("\u3014che\u3015")) {
                if(cnt > 0 && cnt < splitStr.length - 1) builder.append("\n\n");

                String[] checkStr = str.substring(5).split("\u3014\uff04\u3015", -1);
                String[] titleStr = checkStr[0].split("\u2015");
                builder.append(spannableText(context, checkStr[1], titleStr[0], titleStr[1]));

                builder.append("\n");
                String checkText = checkStr[1].replaceAll("\u3014\uff05\u3015", "\n");
                checkText = checkText.replaceAll("\u3014v\u3015 ", "\u3014v\u3015    ");
                checkText = checkText.replaceAll("\u3014 \u3015 ", "\u3014 \u3015    ");
                SpannableString spannableChecklist = new SpannableString(checkText);

                int from = 0;
                for (String checkRow : checkText.split("\n")) {
                    if (checkRow.startsWith("\u3014v\u3015 ")) {
                        int index = checkText.indexOf(checkRow, from);
                        from = index + checkRow.length();
                        spannableChecklist.setSpan(new StrikethroughSpan(), index + 6, index + checkRow.length(), 0);
                        spannableChecklist.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.black_01_t40)), index + 6, index + checkRow.length(), 0);
                    }
                }
                spannableChecklist = insertImage(context, spannableChecklist, "\u3014v\u3015 ", R.drawable.oval_dot_grey);
                spannableChecklist = insertImage(context, spannableChecklist, "\u3014 \u3015 ", R.drawable.oval_dot_accent);
                builder.append(spannableChecklist);
                cnt++;
            }
        }
        return builder;
    }


    public static int roundedSp2px(float spValue) {
        final float fontScale = Utils.getFontScale();
        // Multiplies sp by the app font scale from Utils.getFontScale and by the system
        // scaledDensity, then rounds. Example: 14sp, scale 1.0 and scaledDensity 3.0 give 42
        // pixels.
        return Math.round(spValue * fontScale * Resources.getSystem().getDisplayMetrics().scaledDensity);
    }


    public static SpannableString insertImage(Context context, SpannableString string, String stamp, int drawable) {
        // stamp is compiled as a regular expression; spans are set on the passed object itself,
        // which is also returned.
        Matcher matcher = Pattern.compile(stamp).matcher(string);
        while (matcher.find()) {
            string.setSpan(new CenteredImageSpan(context, drawable), matcher.start(), matcher.end(), 0);
        }
        return string;
    }


    /**
     * Data counts as empty only when the text and checklist output, the image list and the audio
     * list are all empty.
     */
    public static boolean isEmptyData(Context context, String html) {
        if(Utils.isEmpty(html)) return true;

        boolean emptyText = Utils.isEmpty(getSpanFromHtml(context, html, false));
        boolean emptyImage = getPhotoPathFromHtml(html).isEmpty();
        boolean emptyRecord = getAudioPathFromHtml(html).isEmpty();
        return emptyText && emptyImage && emptyRecord;
    }


    public static Spanned fromHtml(Context context, String html){
        // The parser's static context is set first; the field is shared, so the last context
        // passed stays in place after the call.
        Html.sContext = context;
        return Html.fromHtml(html);
    }


    /**
     * @brief Removes trailing characters up to and including the non-breaking space.
     */
    public static Spanned rtrim(Spanned charSequence) {
        int     spanEnd    = charSequence.length();
        int     spanStart = spanEnd;
        int     spanLength = spanStart;

        while(spanLength > 0 && charSequence.charAt(spanStart-1) <= '\u00A0') {
            spanLength--; spanStart--;
        }
        // Empty input skips the loop and returns an empty subsequence; spanLength only mirrors
        // spanStart to bound the loop.
        return (Spanned) charSequence.subSequence(0, spanStart);
    }


    /**
     * @brief Removes leading characters up to and including the non-breaking space.
     */
    public static Spanned ltrim(Spanned charSequence) {
        int     spanEnd       = charSequence.length();
        int     spanStart    = 0;

        while(spanStart < spanEnd && charSequence.charAt(spanStart) <= '\u00A0') {
            spanStart++;
        }
        // Empty input or input made only of matching characters returns an empty subsequence.
        return (Spanned) charSequence.subSequence(spanStart, spanEnd);
    }


    public static Spanned trim(Spanned spanned) {
        try {
            // Null or empty input gives a new empty SpannableString.
            if (spanned==null || spanned.length() == 0) return new SpannableString("");
            // Create and check span length.
            int spanLength = spanned.length();
            int spanEnd = spanLength - 1;
            int spanStart = 0;

            // Left trim.
            while(spanStart < spanLength && isNbspChar(spanned.charAt(spanStart))) spanStart++;
            // Right trim.
            while(isNbspChar(spanned.charAt(spanEnd)) && spanEnd > 0) spanEnd--;
            // Make sure span end is not before span start.
            if(spanEnd >= spanStart) {
                // Get trimmed span object.
                spanned = (Spanned) spanned.subSequence(spanStart, spanEnd + 1);
            } else {
                // All non-breaking spaces leave spanStart at the length and spanEnd at 0, so an
                // empty string is returned; a single "a" gives spanStart and spanEnd 0 and keeps
                // it.
                spanned = new SpannableString("");
            }
        } catch (Exception e) {
            // On any exception the input comes back unchanged, since spanned is reassigned only
            // after subSequence and the cast succeed.
            return spanned;
        }
        return spanned;
    }


    /**
     * Only U+00A0 returns true; ordinary spaces and tabs return false.
     */
    public static boolean isNbspChar(char ch){
        if (ch == '\u00A0'){
            return true;
        }
        return false;
    }


    // Raises the spanned text slightly above the baseline.
    public static class SuperscriptSpanAdjuster extends MetricAffectingSpan {

        /**
         * Fraction of the ascent the text is lifted by.
         */
        double ratio;

        public SuperscriptSpanAdjuster() {
            ratio = 0.085;
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            // ascent is negative, so adding ascent × 0.085 lowers baselineShift and lifts the
            // text. Example: ascent -40 gives -3.4, truncated to -3 pixels.
            textPaint.baselineShift += (int) (textPaint.ascent() * ratio);
        }

        @Override
        public void updateMeasureState(TextPaint textPaint) {
            // Measuring applies the same shift so the line metrics match what is drawn.
            textPaint.baselineShift += (int) (textPaint.ascent() * ratio);
        }
    }


    /**
     * Fills a thumbnail card from the first photo, else the first video's frame, else an audio
     * icon, and hides the card when none exist; the count shows how many of the chosen kind there
     * are.
     */
    public static void setListImageView(String records, RequestManager glide, CardView card, ImageView group_photo, ImageView group_play, TextView group_count) {
        ArrayList<String> list = HtmlUtils.getPhotoNameFromHtml(records);
        if(!list.isEmpty()) {
            String imageName = list.get(0);
            String imagePath = PathUtils.DIRECTORY_PHOTO + imageName;
            // The view is cleared before any load so an earlier image does not show while a
            // download runs.
            Utils.emptyImageView(group_photo);
            if (!PathUtils.fileExists(imagePath)) {
                new GoogleDriveUtils.GDriveDownload(group_photo.getContext(), imageName) {
                    @Override
                    protected void onPostExecute(Boolean result) {
                        // The image is set only after a successful download and while the
                        // download's context is still a valid activity.
                        if (result && Utils.isValidActivity(con))
                            Utils.setImageGlide(glide, group_photo, imagePath, R.drawable.rectangle_grey);
                    }
                }.execute();
            } else Utils.setImageGlide(glide, group_photo, imagePath, R.drawable.rectangle_grey);

            group_count.setText(String.valueOf(list.size()));
            card.setVisibility(View.VISIBLE);
            // The play icon is hidden for photos and shown only for videos.
            group_play.setVisibility(View.GONE);
        } else {
            list = HtmlUtils.getVideoNameFromHtml(records);
            if(!list.isEmpty()) {
                String videoName = list.get(0);
                // The cached frame is looked up under the thumbnail name from
                // getImageNameFromHtml's rule, in the photo directory.
                String imageName = videoName.replace(".mp4", ".jpg");
                String imagePath = PathUtils.DIRECTORY_PHOTO + imageName;
                Utils.emptyImageView(group_photo);
                if (!PathUtils.fileExists(imagePath)) {
                    String videoPath = PathUtils.DIRECTORY_VIDEO + videoName;
                    if (PathUtils.fileExists(videoPath)) {
                        glide.asBitmap()
                                .load(videoPath)
                                .apply(new RequestOptions()
                                        .frame(15000000L)
                                        .centerCrop()
                                        .error(R.drawable.ic_empty_video_list))
                                .transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
                                .into(new CustomTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                        group_photo.setImageBitmap(resource);
                                        // Saving the frame under imagePath lets later calls find
                                        // the file and skip decoding the video.
                                        BitmapUtils.saveBitmap(resource, imagePath);
                                    }
                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {
                                    }
                                });
                    } else {
                        // The video is not local, so its thumbnail image is downloaded by name; a
                        // failed download shows the empty-video drawable.
                        new GoogleDriveUtils.GDriveDownload(group_photo.getContext(), imageName) {
                            @Override
                            protected void onPostExecute(Boolean result) {
                                if (Utils.isValidActivity(con)) {
                                    if (result) Utils.setImageGlide(glide, group_photo, imagePath, R.drawable.ic_empty_video_list);
                                    else group_photo.setImageResource(R.drawable.ic_empty_video_list);
                                }
                            }
                        }.execute();
                    }
                } else Utils.setImageGlide(glide, group_photo, imagePath, R.drawable.ic_empty_video_list);

                group_count.setText(String.valueOf(list.size()));
                card.setVisibility(View.VISIBLE);
                group_play.setVisibility(View.VISIBLE);
            } else {
                list = HtmlUtils.getAudioPathFromHtml(records);
                if(!list.isEmpty()) {
                    glide.load(R.drawable.iv_sound)
                            .apply(new RequestOptions()
                                    .centerCrop()
                                    .placeholder(R.drawable.rectangle_trans)
                                    .error(R.drawable.rectangle_grey))
                            .transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
                            .into(group_photo);
                    // The count is the number of audio segments, while the image is the fixed
                    // sound icon.
                    group_count.setText(String.valueOf(list.size()));
                    card.setVisibility(View.VISIBLE);
                    group_play.setVisibility(View.GONE);
                } else card.setVisibility(View.GONE);
            }
        }
    }

}
