/*
 * Collects a link name and an address from two fields. The positive button trims both, stores them
 * and sets isOK; the negative button only dismisses.
 */
package com.priviria.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;

import com.priviria.decodiary.R;

public class LinkDialog extends Dialog {

    private EditText input_name;
    private EditText input_address;

    private Context c;
    private boolean isOK;
    /**
     * Both name and url stay null until the positive button is tapped.
     */
    private String name;
    private String url;

    public LinkDialog(Context context) {
        super(context, R.style.Dialog);
        this.c = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_url);

        input_name = findViewById(R.id.dialog_input_name);
        input_address = findViewById(R.id.dialog_input_address);
        setClickListener();

    }

    private void setClickListener() {

        findViewById(R.id.negative).setOnClickListener(
                view -> {
                    dismiss();
                }
        );

        findViewById(R.id.positive).setOnClickListener(
                view -> {
                    name = input_name.getText().toString().trim();
                    url = input_address.getText().toString().trim();
                    // Set even when both fields are empty, so callers must check the strings
                    // themselves.
                    isOK = true;
                    dismiss();
                }
        );
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public boolean isOK() {
        return isOK;
    }

}
