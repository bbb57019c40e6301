/*
 * Builds a reusable settings row by inflating a title, a summary and a SwitchButton into this
 * RelativeLayout. When constructed from XML, SettingsLayout attributes set the initial texts,
 * checked state and which of the three parts are visible. Package-private setters let settings
 * screens change the texts, colours, visibility and checked state later.
 */
package com.priviria.nav;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.priviria.decodiary.R;
import com.priviria.lib.SwitchButton;

public class SettingsLayout extends RelativeLayout {

    SwitchButton switchButton;
    TextView title, summary;

    public SettingsLayout(Context context) {
        super(context);
        // The code-only constructor reads no attributes, so the parts keep whatever the inflated
        // layout defines.
        initView();
    }

    public SettingsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        getAttrs(attrs);
    }

    public SettingsLayout(Context context, AttributeSet attrs, int style) {
        // The style is used only when reading the SettingsLayout attributes; RelativeLayout itself
        // is built without it.
        super(context, attrs);
        initView();
        getAttrs(attrs, style);
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated root becomes this layout's single child, and the lookups below search
        // within it.
        addView(inflater.inflate(R.layout.settings_layout, this, false));

        switchButton = findViewById(R.id.switchButton);
        title = findViewById(R.id.title);
        summary = findViewById(R.id.summary);
    }

    private void getAttrs(AttributeSet attrs) {
        TypedArray typeArray = getContext().obtainStyledAttributes(attrs, R.styleable.SettingsLayout);
        setTypeArray(typeArray);
    }

    private void getAttrs(AttributeSet attrs, int style) {
        // The style acts as the default style attribute, and no default style resource is given.
        TypedArray typeArray = getContext().obtainStyledAttributes(attrs, R.styleable.SettingsLayout, style, 0);
        setTypeArray(typeArray);
    }

    private void setTypeArray(TypedArray typeArray) {
        // By default the title and summary are visible and the switch is hidden and unchecked.
        title.setText(typeArray.getString(R.styleable.SettingsLayout_settingsTitle));

        summary.setText(typeArray.getString(R.styleable.SettingsLayout_settingsSummary));

        boolean check = typeArray.getBoolean(R.styleable.SettingsLayout_settingsChecked, false);
        switchButton.setChecked(check);

        //title visible
        check = typeArray.getBoolean(R.styleable.SettingsLayout_settingsTitleVisible, true);
        if (check)
            title.setVisibility(VISIBLE);
        else
            title.setVisibility(GONE);

        //summary visible
        check = typeArray.getBoolean(R.styleable.SettingsLayout_settingsSummaryVisible, true);
        if (check)
            summary.setVisibility(VISIBLE);
        else
            summary.setVisibility(GONE);

        //switch visible
        check = typeArray.getBoolean(R.styleable.SettingsLayout_settingsSwitchVisible, false);
        if (check)
            switchButton.setVisibility(VISIBLE);
        else
            switchButton.setVisibility(GONE);

        // Returns the TypedArray for reuse, so no attribute may be read after this line.
        typeArray.recycle();
    }

    void setTitle(String text) {
        title.setText(text);
    }

    void setTitle(SpannableStringBuilder text) {
        title.setText(text);
    }

    void setSummary(String text) {
        summary.setText(text);
    }

    void setChecked(boolean check) {
        switchButton.setChecked(check);
    }

    /**
     * color is a color resource id resolved through ContextCompat, not a raw ARGB value.
     */
    void setSummary(String text, int color) {
        summary.setText(text);
        summary.setTextColor(ContextCompat.getColor(getContext(), color));
    }

    void setTitleVisible(boolean visible) {
        if (visible)
            title.setVisibility(VISIBLE);
        else
            title.setVisibility(GONE);
    }

    void setSummaryVisible(boolean visible) {
        if (visible)
            summary.setVisibility(VISIBLE);
        else
            summary.setVisibility(GONE);
    }

    void setSwitchVisible(boolean visible) {
        if (visible)
            switchButton.setVisibility(VISIBLE);
        else
            switchButton.setVisibility(GONE);
    }

    boolean isChecked() {
        return switchButton.isChecked();
    }

    void setTitleColor(boolean isWhite) {
        // true picks the black_01 colour and false picks bluegrey_01.
        title.setTextColor(ContextCompat.getColor(getContext(), isWhite ? R.color.black_01 : R.color.bluegrey_01));
    }

    void setCheckedSwitchColor(boolean isWhite) {
        switchButton.setCheckedSwitchColor(isWhite);
    }
}
