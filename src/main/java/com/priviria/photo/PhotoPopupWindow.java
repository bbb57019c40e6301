package com.priviria.photo;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.priviria.decodiary.R;

import java.io.File;

/**
 * Details of the shown photo or video: file name, the info text (path, size, resolution), the
 * date (or the video's length), the place and the camera. Empty lines are hidden.
 */
public class PhotoPopupWindow extends Dialog {

    private final String path, info, date, address, camera;

    public PhotoPopupWindow(Activity activity, String path, String info, String date, String address, String camera) {
        super(activity, R.style.Dialog);
        this.path = path;
        this.info = info;
        this.date = date;
        this.address = address;
        this.camera = camera;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_popup);

        setText(R.id.popup_name, new File(path).getName());
        setText(R.id.popup_date, date);
        setText(R.id.popup_info, info);
        setText(R.id.popup_address, address);
        setText(R.id.popup_camera, camera);
        findViewById(R.id.positive).setOnClickListener(v -> dismiss());
    }

    private void setText(int id, String text) {
        TextView view = findViewById(id);
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
