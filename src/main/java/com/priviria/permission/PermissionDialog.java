package com.priviria.permission;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.priviria.decodiary.R;

/**
 * Explains why a permission is needed before it is asked for. Types: 0 storage again, 1 storage
 * through the settings screen, 2 storage and accounts, 3 storage only, 4 accounts only. isDone()
 * is true when the user went on with OK.
 */
public class PermissionDialog extends Dialog {

    private final int type;
    private boolean isDone;

    public PermissionDialog(Context context, int type) {
        super(context, R.style.Dialog);
        this.type = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_permission);

        int[] messages = {R.string.permission_21, R.string.permission_22, R.string.permission_23,
                R.string.permission_24, R.string.permission_25};
        ((TextView) findViewById(R.id.dialog_content)).setText(messages[type]);

        findViewById(R.id.negative).setOnClickListener(v -> dismiss());
        findViewById(R.id.positive).setOnClickListener(v -> {
            isDone = true;
            dismiss();
        });
    }

    public boolean isDone() {
        return isDone;
    }
}
