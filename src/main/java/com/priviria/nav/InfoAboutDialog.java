/*
 * Shows a full-window dialog whose layout depends on mode: 1 lists the storage directories the app
 * uses, and 2 shows the license text. Its toolbar back button dismisses it.
 */
package com.priviria.nav;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priviria.decodiary.R;
import com.priviria.utils.PathUtils;

public class InfoAboutDialog extends Dialog {

    private Context context;

    private int mode;

    public InfoAboutDialog(Context context, int mode) {
        // Uses the BottomPager dialog theme.
        super(context, R.style.BottomPager);
        this.context = context;
        this.mode = mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setWindowAnimations(R.style.DialogAnimationFadeIn);

        // Only modes 1 and 2 set a layout.
        switch (mode) {
            case 1: //데이터 경로
                setContentView(R.layout.info_datapath_dialog);
                initToolbar(context.getString(R.string.info_16));
                initUI();
                break;

            case 2: //라이센스
                setContentView(R.layout.info_license_dialog);
                // The license layout is only titled; no initUI step follows.
                initToolbar(context.getString(R.string.info_11));
                break;

        }
    }

    /**
     * Must run after setContentView, because it looks up the toolbar views in the chosen layout.
     */
    private void initToolbar(String title) {
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(title);

        ImageView btnBack = findViewById(R.id.toolbar_close);
        btnBack.setImageResource(R.drawable.ic_action_back);
        btnBack.setOnClickListener(v -> dismiss());
    }

    private void initUI() {
        TextView infoPathPhoto = findViewById(R.id.info_path_photo);
        TextView infoPathAudio = findViewById(R.id.info_path_audio);
        TextView infoPathVideo = findViewById(R.id.info_path_video);
        TextView infoPathFont = findViewById(R.id.info_path_font);
        TextView infoPathDb = findViewById(R.id.info_path_db);
        TextView infoPathTakepictures = findViewById(R.id.info_path_takepictures);
        TextView infoPathGdrive = findViewById(R.id.info_path_gdrive);

        infoPathPhoto.setText(PathUtils.DIRECTORY_PHOTO);
        infoPathAudio.setText(PathUtils.DIRECTORY_AUDIO);
        infoPathVideo.setText(PathUtils.DIRECTORY_VIDEO);
        infoPathFont.setText(PathUtils.DIRECTORY_FONT);
        // The "db" row shows the backup directory.
        infoPathDb.setText(PathUtils.DIRECTORY_BACKUP);

        // The camera picture folder is built at display time from the public Pictures directory
        // plus "/DecoDiary/".
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/DecoDiary/";
        infoPathTakepictures.setText(path);

        // Drive storage has no local path, so a fixed string resource is shown instead.
        infoPathGdrive.setText(context.getString(R.string.info_23));
    }
}
