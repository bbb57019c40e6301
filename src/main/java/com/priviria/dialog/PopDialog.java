/*
 * Shows a promotion with a confirm button that ends the host activity. It checks whether one fixed
 * package is installed and whether the device locale's country is KR. The install check picks the
 * message texts and which listing opens; both checks together pick the image. Tapping the image or
 * the text closes the dialog and opens a store listing, while the positive button closes it and
 * calls finishActivity on the host.
 */
package com.priviria.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.priviria.decodiary.DecoDiaryActivity;
import com.priviria.decodiary.R;

import java.util.Locale;

public class PopDialog extends Dialog {

    private Context c;

    public PopDialog(Context context) {
        super(context, R.style.Dialog);
        this.c = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_pop);

        boolean isKorea = krCountry();
        boolean isAvailable = available();

        ImageView ad_imageView = findViewById(R.id.ad_imageView);
        // The first image appears only when the country is KR and the package is missing; every
        // other case shows the second.
        ad_imageView.setImageResource(isKorea && !isAvailable ? R.drawable.ad_reviewz : R.drawable.ad_vivibook);
        ad_imageView.setOnClickListener(view -> {
            dismiss();
            goAppPage(isAvailable);
        });

        ((TextView) findViewById(R.id.ad_text)).setText(c.getString(!isAvailable ? R.string.info_039 : R.string.info_043));
        ((TextView) findViewById(R.id.app_name)).setText(c.getString(!isAvailable ? R.string.info_040 : R.string.info_044));

        findViewById(R.id.ad_text_layout).setOnClickListener(view -> {
            dismiss();
            goAppPage(isAvailable);
        });

        findViewById(R.id.negative).setOnClickListener(
                view -> {
                    dismiss();
                }
        );

        // The context must be a DecoDiaryActivity, because this click casts it to call
        // finishActivity.
        findViewById(R.id.positive).setOnClickListener(
                view -> {
                    dismiss();
                    ((DecoDiaryActivity) c).finishActivity();
                }
        );
    }

    // Reviewz 설치유무 판단
    private boolean available() {
        // getPackageInfo throws NameNotFoundException when the package is not installed, which is
        // turned into false.
        try {
            c.getPackageManager().getPackageInfo("com.enex9.reviewz", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * From API 24 the first entry of the configuration's locale list is used, and on earlier
     * versions the single locale field. The country code is compared exactly, so an empty country
     * gives false.
     */
    private boolean krCountry() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = c.getResources().getConfiguration().getLocales().get(0);
        } else{
            locale = c.getResources().getConfiguration().locale;
        }
        return locale.getCountry().equals("KR");
    }

    public void goAppPage(boolean isAvailable) {
        // When the checked package is missing, its own listing is opened; when it is installed, a
        // different package is promoted.
        String packageName = !isAvailable ? "com.enex9.reviewz" : "com.enex7.vivibook";
        try {
            // The market scheme opens a store app; if no app handles it, the
            // ActivityNotFoundException leads to the same listing opened over https.
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

}
