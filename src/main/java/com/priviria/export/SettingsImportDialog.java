package com.priviria.export;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.priviria.decodiary.R;
import com.priviria.utils.Utils;

/**
 * Data import: asks for the folder of an export (the .jsn and .ase files) with the system folder
 * picker. The picked folder comes back to the activity as request 8002, which hands it to
 * ImportSummaryDialog.
 */
public class SettingsImportDialog extends Dialog {

    private Context c;

    public SettingsImportDialog(Context context) {
        super(context, R.style.Dialog);
        c = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_import_dialog);

        findViewById(R.id.negative).setOnClickListener(view -> dismiss());
        findViewById(R.id.positive).setOnClickListener(view -> {
            // A tree Uri, because ImportSummaryDialog lists the folder's files
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            Utils.callActivityForResult((Activity) c, intent, 8002);
            dismiss();
        });
    }
}
