/*
 * Runs the About screen. If the com.google.android.gms package is installed, a background task
 * reads this app's Play Store page, takes the version shown there, and compares it with the
 * installed versionName. The two text views then show the current version and whether an update
 * exists. Without that package, a dialog offers to open its store page. Three rows open the app's
 * store page, the permission info dialog and the license dialog, and both the toolbar button and
 * system back finish the activity.
 */
package com.priviria.nav;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.priviria.decodiary.BaseActivity;
import com.priviria.decodiary.R;
import com.priviria.dialog.CustomDialog;
import com.priviria.dialog.SettingsInfoPermission;
import com.priviria.helper.AsyncTaskExecutorService;
import com.priviria.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class InfoAboutActivity extends BaseActivity {

    /**
     * Set by installPlayService; both dialog listeners read it at click time, so they only work
     * after that dialog has been created.
     */
    CustomDialog mCustomDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_about_activity);
        initToolbar();
        initUI();

        // Registered as enabled, so every back press finishes this screen.
        backPressedCallback();
    }

    private void initToolbar() {
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.settings_016));

        ImageView btnBack = findViewById(R.id.toolbar_close);
        btnBack.setImageResource(R.drawable.ic_action_back);
        btnBack.setOnClickListener(v -> finish());
    }

    private void initUI() {
        TextView currentVersion = findViewById(R.id.current_version);
        TextView latestVersion = findViewById(R.id.latest_version);
        TextView checkUpdate = findViewById(R.id.check_update);
        TextView infoPermission = findViewById(R.id.info_permission);
        TextView openLicense = findViewById(R.id.open_license);

        if(isInstalledGooglePlayService()) {
            new PlayVersionChecker(InfoAboutActivity.this, currentVersion, latestVersion).execute();
        } else {
            installPlayService();
        }

        checkUpdate.setOnClickListener(infoListener);
        infoPermission.setOnClickListener(infoListener);
        openLicense.setOnClickListener(infoListener);
    }

    /**
     * Only checks that the package manager knows the package; its version and enabled state are
     * not looked at.
     */
    private boolean isInstalledGooglePlayService() {
        PackageManager pm = getPackageManager();
        ApplicationInfo info;
        try {
            info = pm.getApplicationInfo("com.google.android.gms", 0);
        } catch(PackageManager.NameNotFoundException e) {
            info = null;
        }
        return info != null;
    }

    private void installPlayService() {
        mCustomDialog = new CustomDialog(InfoAboutActivity.this,
                getString(R.string.sync_30),
                getString(R.string.sync_36),
                getString(R.string.dialog_01),
                getString(R.string.dialog_08),
                dismissClickListener,
                installClickListener);
        mCustomDialog.show();
    }

    private View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCustomDialog.dismiss();
        }
    };

    private View.OnClickListener installClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Tied to the com.android.vending package, so the Play Store app must be present.
                // Otherwise ActivityNotFoundException leads to a toast, and the dialog is
                // dismissed either way.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
                // FLAG_ACTIVITY_NEW_DOCUMENT opens the store page as its own entry in the recents
                // screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                intent.setPackage("com.android.vending");
                startActivity(intent);

            } catch (ActivityNotFoundException anfe) {
                showToast(getString(R.string.sync_32));
            }
            mCustomDialog.dismiss();
        }
    };

    /**
     * Posts to the UI thread, so it can also be called from a background thread.
     */
    private void showToast(final String msg) {
        runOnUiThread(() -> Utils.showToast(this, msg));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.onResumeLockState(this);
    }

    private View.OnClickListener infoListener = view -> {
        // Branches on the clicked view's id, matching the three rows given this listener in
        // initUI.
        switch (view.getId()) {
            case R.id.check_update:
                Utils.goAppsPage(InfoAboutActivity.this);
                break;

            case R.id.info_permission:
                new SettingsInfoPermission(this).show();
                break;

            case R.id.open_license:
                // Mode 2 makes InfoAboutDialog show the license layout.
                new InfoAboutDialog(InfoAboutActivity.this, 2).show();
                break;
        }
    };

    private void backPressedCallback() {
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }

    /**
     * getMarketVersionFast performs the network read; onPostExecute fills the two text views from
     * its result.
     */
    private class PlayVersionChecker extends AsyncTaskExecutorService<Void, Void, String> {
        private Context context;
        private TextView current_version, latest_version;

        public PlayVersionChecker(Context context, TextView current_version, TextView latest_version) {
            this.context = context;
            this.current_version = current_version;
            this.latest_version = latest_version;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void params) {
            return getMarketVersionFast(context.getPackageName());
        }

        @Override
        protected void onPostExecute(String market_version) {
            try {
                PackageManager packageManager = context.getPackageManager();
                String app_version = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;

                current_version.setText(String.format(context.getString(R.string.update_08), app_version));

                if(compareVersion(market_version, app_version) > 0) { // 업데이트 필요 마켓버전 > 앱 버전
                    latest_version.setText(context.getString(R.string.update_09));
                } else {
                    latest_version.setText(context.getString(R.string.update_07));
                }
            } catch(Exception e) {
                e.printStackTrace();
                latest_version.setText("");
            }
        }

        /**
         * Compares dotted versions part by part, numbers as numbers (1.10 is after 1.9) and other
         * parts as text; a missing part counts as 0.
         */
        private int compareVersion(String a, String b) {
            String[] x = a.split("\\."), y = b.split("\\.");
            for (int i = 0; i < Math.max(x.length, y.length); i++) {
                String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
                // Example: "2.0" against "2.0.1" compares the missing third part as "0" with "1"
                // and returns negative. "1.beta" against "1.10" falls back to text order, and 'b'
                // sorts after '1'.
                int c = p.matches("\\d+") && q.matches("\\d+") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
                if (c != 0) return c;
            }
            return 0;
        }

        private String getMarketVersionFast(String package_name) {
            String marketVersion = null;
            String responseText;
            try {
                HttpURLConnection con = (HttpURLConnection) (new URL("https://play.google.com/store/apps/details?id=" + package_name).openConnection());
                if(con==null) return null;

                con.setConnectTimeout(5000);
                con.setUseCaches(false);
                con.setDoOutput(false);

                responseText = "";
                // Any status other than 200 leaves the response empty, so the marker search below
                // finds nothing and null is returned.
                if(con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));

                    String line;
                    while ((line = br.readLine()) != null) {
                        // Lines are joined without separators, so the marker and the version can
                        // be found even when they were on separate lines.
                        responseText += line;
                    }
                    br.close();
                }
                con.disconnect();
            } catch(Exception e) {
                e.printStackTrace();
                return null;
            }

            // Takes the text after the marker up to the next '<' and trims it, so
            // `softwareVersion"> 3.2.1 </div>` gives "3.2.1".
            String startKey = "softwareVersion\">";
            int idx = responseText.indexOf(startKey);
            if(idx != -1) {
                idx += startKey.length();
                String versionText = responseText.substring(idx, idx + 100);
                marketVersion = versionText.substring(0, versionText.indexOf("<")).trim();
            }
            return marketVersion;
        }
    }
}
