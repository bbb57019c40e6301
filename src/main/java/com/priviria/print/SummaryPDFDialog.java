/*
 * Asks the user to confirm a PDF export of a list of Memo entries, starts it through
 * SummaryPDFUtil, then shows its result. The int mode field drives both onCreate and the shared
 * click listener: 0 waits for confirmation, 1 only shows a message that the positive button
 * closes, and 2 means the export was started. In mode 2 the negative button cancels, and the
 * positive button either closes the dialog or shows the failures. onCreate turns mode 0 into 1
 * when the list is empty or holds more than 100 entries. The progress bar, loading view, content
 * text and both buttons are handed to SummaryPDFUtil when the export starts.
 */
package com.priviria.print;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priviria.decodiary.R;
import com.priviria.lib.CircularLoadingView;
import com.priviria.sqlite.table.Memo;

import java.util.ArrayList;

public class SummaryPDFDialog extends Dialog {

    private TextView positive;
    private TextView negative;
    private TextView description;
    private TextView content;
    private ProgressBar progressBar;
    private CircularLoadingView loading;
    private ArrayList<Memo> memoArray;
    private Context c;
    /**
     * Holds 0, 1 or 2 as the click listener reads it; onCreate and the clicks move it between
     * these values.
     */
    private int mode;
    private boolean isMerge;
    private boolean isTimeView;
    private boolean isCheckBox;
    private boolean isVideo;
    private boolean isBg;
    private boolean isStyle;
    private boolean isFont;
    private String folderPath;
    private String fileName;
    private String period;

    /**
     * The boolean flags, fileName and folderPath are only stored here and passed unchanged to
     * generateSummaryPdf; intMode sets the starting mode.
     */
    public SummaryPDFDialog(Context context, ArrayList<Memo> array, String period,
                            boolean isMerge, boolean isTimeView, boolean isCheckBox,
                            boolean isVideo,boolean isBg, boolean isStyle,
                            boolean isFont, String fileName,String folderPath,int intMode) {
        super(context, R.style.Dialog);
        c = context;
        memoArray = array;
        this.period = period;
        this.isMerge = isMerge;
        this.isTimeView = isTimeView;
        this.isCheckBox = isCheckBox;
        this.isVideo = isVideo;
        this.isBg = isBg;
        this.isStyle = isStyle;
        this.isFont = isFont;
        this.fileName = fileName;
        this.folderPath = folderPath;
        mode = intMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_summary_dialog);
        description = findViewById(R.id.print_info_description);
        content = findViewById(R.id.print_info_content);
        progressBar = findViewById(R.id.print_info_progressbar);
        loading = findViewById(R.id.print_info_loading);
        positive = findViewById(R.id.positive);
        negative = findViewById(R.id.negative);
        description.setText(String.format(c.getString(R.string.setting_122),period));
        switch (mode){
            case 0:
                // 0 entries show a fixed message; 1 to 100 entries show the count and relabel the
                // positive button; 101 or more show the count with a different message. Outside
                // 1..100 the progress bar and cancel button are hidden and mode becomes 1, so
                // positive only closes.
                int arraySize = memoArray.size();
                if(arraySize > 0 && arraySize <= 100){
                    content.setText(String.format(c.getString(R.string.setting_123),arraySize));
                    positive.setText(c.getString(R.string.dialog_21));
                }else{
                    if(arraySize > 100){
                        content.setText(String.format(c.getString(R.string.setting_133),arraySize));
                    }else{
                        content.setText(c.getString(R.string.setting_127));
                    }
                    progressBar.setVisibility(View.GONE);
                    negative.setVisibility(View.GONE);
                    mode = 1;
                }
                break;
            case 1:
                content.setText(c.getString(R.string.setting_121));
                progressBar.setVisibility(View.GONE);
                negative.setVisibility(View.GONE);
                break;
            // For any other starting mode, the layout keeps its defaults, and neither button
            // reacts because the listener handles only modes 0 to 2.
            default:
                break;
        }

        positive.setOnClickListener(mClickListener);
        negative.setOnClickListener(mClickListener);
    }

    /**
     * Assigned during construction, but attached to the buttons only at the end of onCreate.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.negative:
                    // In mode 1 the negative button is hidden, and taps in other modes are
                    // ignored.
                    switch (mode){
                        case 0:
                            dismiss();
                            break;
                        case 2:
                            // The cancel flag set here is the one GeneratePDFAsync checks before
                            // it builds a document.
                            SummaryPDFUtil.getInstance().cancel();
                            dismiss();
                            break;
                    }
                    break;
                case R.id.positive:
                    switch (mode){
                        case 0:
                            SummaryPDFUtil.getInstance().generateSummaryPdf(SummaryPDFDialog.this.c,
                                    memoArray,isMerge,isTimeView,isCheckBox,
                                    isVideo,isBg, isStyle,
                                    isFont, fileName, folderPath,progressBar, loading, content,positive, negative);
                            // INVISIBLE keeps the button's layout space. With mode 2, the next
                            // positive tap goes to the result branch, which can only happen once
                            // the button is visible again.
                            positive.setVisibility(View.INVISIBLE);
                            mode = 2;
                            break;
                        case 1:
                            dismiss();
                            break;
                        case 2:
                            // With no failures the dialog closes. Otherwise merge mode shows one
                            // fixed message and separate files show SummaryPDFUtil's failure text;
                            // mode then becomes 1, so the next positive tap closes.
                            if(SummaryPDFUtil.getInstance().failureCount == 0){
                                dismiss();
                            }else {
                                if(isMerge){
                                    content.setText(c.getString(R.string.setting_187));
                                }else{
                                    content.setText(SummaryPDFUtil.getInstance().getFailureString());
                                }
                                description.setVisibility(View.GONE);
                                progressBar.setVisibility(View.GONE);
                                positive.setText(c.getString(R.string.dialog_03));
                                negative.setVisibility(View.GONE);
                                mode = 1;
                            }
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
