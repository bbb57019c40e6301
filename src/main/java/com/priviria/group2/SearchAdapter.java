/*
 * Binds memo rows for a RecyclerView. Each row gets a media thumbnail, a note preview that starts
 * with the day of the month and highlights the search text, an edit date, and a background built
 * from the memo's color and pattern names. The host passes the list through the constructor or
 * swapData, and the search text through setInput. The list is kept by reference, not copied. Row
 * clicks are forwarded to the context, which is expected to be a SearchActivity or a
 * TrashActivity. dateTimeFormat and dateFormat turn stored date and time strings into display
 * text.
 */
package com.priviria.group2;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.priviria.decodiary.R;
import com.priviria.lib.textspan.TextDecorator;
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.DateUtils;
import com.priviria.utils.HtmlUtils;
import com.priviria.utils.PathUtils;
import com.priviria.utils.Utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<Memo> items;
    private Context context;
    private RequestManager glide;
    private String inputStr;
    /**
     * This parses the stored yyyy-MM-dd dates. It is created once and reused by every dateFormat
     * call.
     */
    private SimpleDateFormat df_diffYMD;

    public SearchAdapter(Context mContext, RequestManager glide, ArrayList<Memo> mItems) {
        context = mContext;
        this.glide = glide;
        items = mItems;
        // getItemId returns the memo id, so the memo ids within one list must be unique for stable
        // ids to hold across notifyDataSetChanged.
        setHasStableIds(true);
        df_diffYMD = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent supplies the root's layout parameters, so a row fills the list's width.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_item, parent, false);
        return new SearchHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SearchHolder mHolder = (SearchHolder) holder;
        Memo item = items.get(position);
        HtmlUtils.setListImageView(item.getHtml(), glide, mHolder.cardView, mHolder.photo,
                mHolder.video_icon, mHolder.photo_count);
        mHolder.note.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.resizeNote(0.5F));
        mHolder.note.setTypeface(noteTypeface(item));
        // TextDecorator adds the highlight of inputStr on top of the preview that starts with the
        // day.
        setDecoText(mHolder.note, noteSpannableText(item));
        mHolder.date.setText(DateUtils.format2(item.getEdited(), ".",
                true, false, true));

        // getBgColor must hold a color name and a pattern name joined by U+2015. Without that
        // separator, bgColor[1] throws ArrayIndexOutOfBoundsException. Both names are resolved as
        // resources by name at bind time.
        String[] bgColor = item.getBgColor().split("\u2015");
        String colorName = bgColor[0];
        String patternName = bgColor[1];
        int colorId = context.getResources().getIdentifier(colorName, "color", context.getPackageName());

        // If either name equals Utils.COLOR_00C or Utils.PATTERN_00C, the row gets the color
        // resource alone. Otherwise the pattern drawable is tinted with the color.
        if (colorName.equals(Utils.COLOR_00C) || patternName.equals(Utils.PATTERN_00C)) {
            mHolder.parent.setBackgroundResource(colorId);
        } else {
            int patternId = context.getResources().getIdentifier(patternName, "drawable", context.getPackageName());
            Drawable drawable = ContextCompat.getDrawable(context, patternId);
            if (drawable != null) {
                // mutate gives this row its own drawable state, so the tint does not carry over to
                // other uses of the same resource. SRC_IN keeps the pattern's shape and replaces
                // its pixels with the color.
                drawable.mutate().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, colorId), PorterDuff.Mode.SRC_IN));
                mHolder.parent.setBackground(drawable);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public Memo getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    public void setItems(ArrayList<Memo> data) {
        this.items = data;
    }

    public List<Memo> getItems() {
        return items;
    }

    /**
     * Only the list reference is replaced, not copied. All rows are rebound, which also picks up
     * any text given to setInput just before.
     */
    public void swapData(ArrayList<Memo> data) {
        setItems(data);
        notifyDataSetChanged();
    }

    private void setDecoText(TextView editText, SpannableStringBuilder decoText) {
        SpannableString convertText = SpannableString.valueOf(decoText);
        // The highlight uses the deep orange color at 1.35 times the size. inputStr is whatever
        // setInput stored last, and SearchActivity sets it before each swapData.
        TextDecorator.decorate(editText, convertText).setSearchTextSpan(R.color.deep_orange, inputStr, 1.35F).build();
    }

    public void setInput(String str) {
        inputStr = str;
    }

    public String getInput() {
        return inputStr;
    }

    /**
     * A date or time equal to "0" is shown as a string resource instead. The two parts are always
     * joined by two spaces.
     */
    public String dateTimeFormat(String date, String savedTime) {
        StringBuilder result = new StringBuilder();
        if (date.equals("0")) {
            result.append(context.getString(R.string.todo_014));
        } else {
            result.append(dateFormat(date));
        }

        result.append("  ");

        if (savedTime.equals("0")) {
            result.append(context.getString(R.string.todo_013));
        } else {
            result.append(savedTime);
        }
        return result.toString();
    }

    private String dateFormat(String date) {
        SimpleDateFormat df;
        // Japanese and Korean get a year-first pattern with dots. Every other language gets an
        // abbreviated-month pattern in US format.
        switch (Utils.language) {
            case "ja":
            case "ko":
                df = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA);
                break;
            default:
                df = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
                break;
        }

        String result = date;
        try {
            // result starts as the input, so a string that does not parse as yyyy-MM-dd is
            // returned unchanged.
            result = df.format(df_diffYMD.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    private String getReplaceHtml(String html) {
        // 본문내 이미지 파일을 제거하고 표시용 텍스트만 남김
        if (TextUtils.isEmpty(html)) {
            return "";
        }

        String html_txt = html;
        // The non-greedy .*? stops at the first closing bracket, so each tag is removed on its own
        // and the text between tags survives. For example, a<IMG src=x>b<img src=y>c becomes abc.
        String imgReg = "<img .*?>"; // 이미지 정규식
        Pattern p = Pattern.compile(imgReg, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(html_txt);
        html_txt = m.replaceAll("");

        return html_txt;
    }

    private SpannableStringBuilder noteSpannableText(Memo memo) {
        // getEdited must start with a yyyy-MM-dd token, optionally followed by whitespace and more
        // text. The third dash-separated part becomes the day prefix.
        String[] eDate = memo.getEdited().split("\\s+");
        String[] mDay = eDate[0].split("-");
        String day = mDay[2];
        SpannableStringBuilder spannable = new SpannableStringBuilder(day).append(" ");
        // The day and one trailing space get a color from Utils.getDayColor for that date, 1.5
        // times the size and a serif font.
        spannable.setSpan(new ForegroundColorSpan(Utils.getDayColor(context, eDate[0])), 0, spannable.length(), 0);
        spannable.setSpan(new RelativeSizeSpan(1.5F), 0, spannable.length(), 0);
        spannable.setSpan(new TypefaceSpan("serif"), 0, spannable.length(), 0);
        // Memos with note text preview their HTML as spans. Memos without note text get
        // HtmlUtils.emptyMediaText from the same HTML instead.
        if (!TextUtils.isEmpty(memo.getNote())) {
            spannable.append(HtmlUtils.getSpanFromHtml(context, memo.getHtml()));
        } else {
            spannable.append(HtmlUtils.emptyMediaText(context, memo.getHtml()));
        }
        return spannable;
    }

    private Typeface noteTypeface(Memo memo) {
        Typeface typeface = Typeface.DEFAULT;
        String fontPath = memo.getFont();
        // The font file is read from disk on every bind. An empty name or a missing file falls
        // back to Typeface.DEFAULT.
        if (!TextUtils.isEmpty(fontPath) && new File(PathUtils.DIRECTORY_FONT + fontPath).exists()) {
            typeface = Typeface.createFromFile(PathUtils.DIRECTORY_FONT + fontPath);
        }
        return typeface;
    }

    private class SearchHolder extends RecyclerView.ViewHolder {
        private RelativeLayout parent;
        private CardView cardView;
        private ImageView photo;
        private ImageView video_icon;
        private TextView photo_count;
        private TextView note;
        private TextView date;

        private SearchHolder(@NonNull View itemView) {
            super(itemView);

            parent = itemView.findViewById(R.id.search_parent);
            cardView = itemView.findViewById(R.id.search_cardView);
            photo = itemView.findViewById(R.id.search_photo);
            video_icon = itemView.findViewById(R.id.search_video_icon);
            photo_count = itemView.findViewById(R.id.search_photo_count);
            note = itemView.findViewById(R.id.search_note);
            date = itemView.findViewById(R.id.search_date);

            // The card size and the photo filter are applied once, when the holder is created, not
            // on each bind.
            Utils.setListCardViewSize(cardView, 108, 81);
            Utils.lightingColorFilter(photo);

            // The cast needs the adapter to be built with a SearchActivity or TrashActivity
            // context. The current list is passed so the position matches it.
            itemView.setOnClickListener(v -> {
                // A holder whose row was removed or not yet laid out reports NO_POSITION, and the
                // click is ignored in that case.
                if (getAbsoluteAdapterPosition() == RecyclerView.NO_POSITION) return;
                if (context instanceof TrashActivity)
                    ((TrashActivity) context).TrashListItemClick(items, getAbsoluteAdapterPosition());
                else
                    ((SearchActivity) context).SearchListItemClick(items, getAbsoluteAdapterPosition());
            });
        }
    }
}
