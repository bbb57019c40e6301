/*
 * Runs a two-page intro pager ahead of the app's main screens. The first page only offers a next
 * button. The second lets the user grant storage, microphone and account permissions and choose a
 * Google account. currentPosition, set by the adapter's page-selected callback, drives
 * setIndicator, which swaps the indicator dots and the next/skip buttons. Choosing an account goes
 * through checkAccountPermission, then possibly a PermissionDialog whose dismissal requests the
 * missing permissions or opens app settings. onActivityResult then saves the picked account name
 * and starts RestoreSyncGDrive. Skipping, or a successful restore, ends through nfinish, which
 * marks the intro as seen.
 */
package com.priviria.decodiary;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.priviria.dialog.InfoPermissionDialog;
import com.priviria.permission.PermissionClass;
import com.priviria.permission.PermissionDialog;
import com.priviria.permission.PermissionListener;
import com.priviria.sync.RestoreSyncGDrive;
import com.priviria.sync.SyncActivity;
import com.priviria.utils.PathUtils;
import com.priviria.utils.Utils;

import java.util.ArrayList;

public class IntroActivity extends SyncActivity {
    private TextView intro_skip;
    private ViewPager mPager;
    private IntroPagerAdapter mAdapter;
    private ImageButton intro_next;
    private ImageView indicator1, indicator2;
    /**
     * Index of the page now shown, 0 or 1; written by onPageSelected and read by the click
     * listener and setIndicator.
     */
    private int currentPosition;

    /**
     * Request codes passed to checkRationaleDialog to select which permissions the dialog's
     * confirmation requests; REQ_CODE_REQUEST_RATIONALE instead opens the app's settings page.
     */
    public static final int REQ_CODE_REQUEST_DENIED_PERMISSION = 21;
    public static final int REQ_CODE_REQUEST_DENIED_WRITESTORAGE = 22;
    public static final int REQ_CODE_REQUEST_DENIED_GETACCONTS = 23;
    public static final int REQ_CODE_REQUEST_RATIONALE = 24;

    /**
     * Dialog most recently built by checkRationaleDialog; its dismiss listener reads isDone
     * through this field.
     */
    private PermissionDialog permissionDialog;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_activity);

        intro_next = findViewById(R.id.intro_next);
        indicator1 = findViewById(R.id.intro_indicator1);
        indicator2 = findViewById(R.id.intro_indicator2);
        intro_skip = findViewById(R.id.intro_skip);

        mPager = findViewById(R.id.intro_pager);
        mAdapter = new IntroPagerAdapter(this);
        mPager.setAdapter(mAdapter);
        // The adapter also serves as page-change listener, so swiping as well as the next button
        // updates currentPosition and the indicators.
        mPager.addOnPageChangeListener(mAdapter);

        intro_next.setOnClickListener(mClickListener);
        intro_skip.setOnClickListener(mClickListener);

        // Start on page 0, so the next button is shown and skip stays hidden until the second
        // page.
        currentPosition = 0;
        setIndicator();
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            int id = v.getId();
            switch (id) {
                case R.id.intro_next:
                    // Next only advances from the first page; on the second page setIndicator
                    // hides it anyway.
                    if (currentPosition == 0)
                        mPager.setCurrentItem(1);
                    break;

                case R.id.intro_skip:
                    nfinish();
                    break;
            }
        }
    };

    /**
     * Selects the dot for the current page and shows exactly one of the two buttons: next on page
     * 0, skip on page 1.
     */
    private void setIndicator() {
        indicator1.setSelected(currentPosition == 0);
        indicator2.setSelected(currentPosition == 1);

        intro_skip.setVisibility((currentPosition == 0) ? View.GONE : View.VISIBLE);
        intro_next.setVisibility((currentPosition == 0) ? View.VISIBLE : View.GONE);
    }

    private class IntroPagerAdapter extends PagerAdapter implements
            ViewPager.OnPageChangeListener {
        private LayoutInflater mInflater;

        private IntroPagerAdapter(Context c) {
            mInflater = LayoutInflater.from(c);
        }

        public void onPageScrollStateChanged(int state) {
        }

        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        /**
         * Fires for swipes and for setCurrentItem(1), keeping currentPosition in step with the
         * pager.
         */
        public void onPageSelected(int position) {
            currentPosition = position;
            setIndicator();
        }

        public int getCount() {
            // Fixed at two pages, matching the two cases in instantiateItem; any other position
            // would leave v null.
            return 2;
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            return v == obj;
        }

        public Object instantiateItem(ViewGroup container, int position) {
            View v = null;

            switch (position) {
                case 0:
                    // Inflated with a null root because the pager container adds the view itself
                    // below.
                    v = mInflater.inflate(R.layout.intro_01, null);
                    break;
                case 1:
                    v = mInflater.inflate(R.layout.intro_02, null);
                    // Only the second page holds the permission and account buttons, so their
                    // listeners are wired here each time that page is created.
                    IntroAccount(v);
                    break;
            }

            container.addView(v, 0);

            return v;
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view returned by instantiateItem; isViewFromObject relies on the page
            // key and the view being the same object.
            container.removeView((View) object);
        }
    }

    /**
     * Binds the three buttons of the second page: more information, grant all permissions, and
     * choose account. The account path launches the picker only once checkAccountPermission
     * reports both needed permissions as held.
     */
    private void IntroAccount(View v) {
        v.findViewById(R.id.permission_more).setOnClickListener(view -> (new InfoPermissionDialog(IntroActivity.this)).show());

        v.findViewById(R.id.permission_confirm).setOnClickListener(view -> checkPermission());

        v.findViewById(R.id.intro_account).setOnClickListener(view -> {
            if (checkAccountPermission())
                launchGooglePicker();
        });
    }

    /**
     * Grants nothing itself: if all three permissions are held it only shows a toast, otherwise it
     * asks PermissionClass for all three at once with a listener that ignores the outcome.
     */
    private void checkPermission() {
        int writeResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int micResult = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        int accountResult = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
        boolean writePerm = (writeResult == PackageManager.PERMISSION_GRANTED);
        boolean micPerm = (micResult == PackageManager.PERMISSION_GRANTED);
        boolean accountPerm = (accountResult == PackageManager.PERMISSION_GRANTED);

        // The folder is created as soon as storage access is known to be granted, before the
        // remaining permissions are requested.
        if (writePerm) {
            PathUtils.CreateFolder();
        }

        boolean allPermissions = writePerm && micPerm && accountPerm;
        if (allPermissions) {
            showToast(getString(R.string.permission_20));
        } else {
            PermissionListener permissionListener = new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                }

                @Override
                public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                }
            };

            new PermissionClass(this)
                    .setPermissionListener(permissionListener)
                    .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.GET_ACCOUNTS)
                    .check();
        }
    }

    /**
     * Returns true only when both storage and account permissions are held. Otherwise it shows a
     * PermissionDialog variant and returns false, leaving the picker to be launched later from the
     * permission listener.
     */
    private boolean checkAccountPermission() {
        /*
           사용자가 요청 권한을 거부할 경우
           shouldShowRequestPermissionRationale 값이 true가 되고,
           다시는 묻지 않음을 클릭한 경우 false 값이 된다
         */
        int writeResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int accountResult = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);

        boolean writePerm = (writeResult == PackageManager.PERMISSION_GRANTED);
        boolean accountPerm = (accountResult == PackageManager.PERMISSION_GRANTED);

        if (writePerm && accountPerm) {
            return true;
        } else {
            boolean writeRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            boolean accountRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.GET_ACCOUNTS);

            // Neither permission has a rationale pending, per the comment above, so both are
            // re-requested through dialog type 2.
            if (!writeRationale && !accountRationale) {
                checkRationaleDialog(2, REQ_CODE_REQUEST_DENIED_PERMISSION);
            } else {
                // For example, storage granted and accounts denied gives type 4 with the accounts
                // request code; accounts granted and storage denied gives type 3.
                if (writePerm || accountPerm) {  // 둘 중 하나만 거부한 경우
                    if (!writePerm) {
                        checkRationaleDialog(3, REQ_CODE_REQUEST_DENIED_WRITESTORAGE);
                    } else {
                        checkRationaleDialog(4, REQ_CODE_REQUEST_DENIED_GETACCONTS);
                    }
                } else {
                    checkRationaleDialog(2, REQ_CODE_REQUEST_DENIED_PERMISSION);
                }
            }
            return false;
        }
    }

    /**
     * Shows a PermissionDialog of the given type. Only when it is dismissed with isDone true does
     * requestCode choose what follows, so cancelling it leaves permissions untouched.
     */
    private void checkRationaleDialog(int type, int requsetCode) {
        permissionDialog = new PermissionDialog(this, type);
        permissionDialog.setOnDismissListener(dialog -> {
            if (permissionDialog.isDone()) {
                switch (requsetCode) {
                    case REQ_CODE_REQUEST_DENIED_PERMISSION:
                        setAccountPermissionListener(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
                        break;
                    case REQ_CODE_REQUEST_DENIED_WRITESTORAGE:
                        setAccountPermissionListener(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        break;
                    case REQ_CODE_REQUEST_DENIED_GETACCONTS:
                        setAccountPermissionListener(Manifest.permission.GET_ACCOUNTS);
                        break;
                    case REQ_CODE_REQUEST_RATIONALE:
                        requestSetting();
                        break;
                }
            }
        });
        permissionDialog.show();
    }

    /**
     * Requests just the listed permissions and opens the Google account picker once they are
     * granted; denial is ignored.
     */
    private void setAccountPermissionListener(String... granted) {
        PermissionListener permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                launchGooglePicker();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            }
        };

        new PermissionClass(this)
                .setPermissionListener(permissionListener)
                .setPermissions(granted)
                .check();
    }

    /**
     * Works like checkAccountPermission but for storage alone. With a pending rationale it shows
     * type 0 and re-requests storage; otherwise it shows type 1, whose confirmation opens the
     * settings screen.
     */
    private boolean CheckWriteExStoragePermission() {
        int writeResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean writePerm = (writeResult == PackageManager.PERMISSION_GRANTED);
        if (writePerm) {
            return true;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                checkRationaleDialog(0, REQ_CODE_REQUEST_DENIED_WRITESTORAGE);
            } else {
                checkRationaleDialog(1, REQ_CODE_REQUEST_RATIONALE);
            }
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Code 20 is the settings screen started by requestSetting; the grant is checked again
            // on return because it may have changed there.
            case 20:
                //저장소 권한을 따로 받을 경우 폴더 생성
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    PathUtils.CreateFolder();
                }
                break;

            case 21:
                // A successful result for code 21 carries the chosen account name. It is stored
                // under ACCOUNT_NAME, and RestoreSyncGDrive is started in mode 0 with code 25.
                if (resultCode == RESULT_OK) {
                    String account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (account != null) {
                        Utils.savePrefs("ACCOUNT_NAME", account);
                        Intent intent = new Intent(this, RestoreSyncGDrive.class);
                        intent.putExtra("mode", 0);
                        startActivityForResult(intent, 25);
                        overridePendingTransition(R.anim.n_fade_in, R.anim.hold);
                    }
                }
                break;
            case 25:
                // Closes the intro once the restore activity reports success.
                if (resultCode == RESULT_OK) {
                    nfinish();
                }
                break;
        }
    }

    private void requestSetting() {
        try {
            // Opens this app's details page in system settings; if no activity handles that, the
            // general applications list is used instead, both with code 20.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 20);
        } catch (ActivityNotFoundException exception) {
            exception.printStackTrace();
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            startActivityForResult(intent, 20);
        }
    }

    public void showToast(final String msg) {
        // Posts to the UI thread so callers off the main thread can use it.
        runOnUiThread(() -> Utils.ShowToast(IntroActivity.this, msg));
    }

    /**
     * Records isIntro as true in preferences before closing, with a fade-zoom exit animation.
     */
    private void nfinish() {
        Utils.savePrefs("isIntro", true);
        finish();
        overridePendingTransition(0, R.anim.fade_zoom_out);
    }

    private long pressTime;

    @Override
    public void onBackPressed() {
        // Two back presses within 2000 ms close the whole task. pressTime starts at 0, so the
        // first press always falls through. For example, a press at t and another at t+1500 exits,
        // while t+2500 only resets the timer and shows the toast again.
        if (System.currentTimeMillis() - pressTime < 2000) {
            finishAffinity();
            return;
        }
        pressTime = System.currentTimeMillis();
        Utils.ShowToast(this, getString(R.string.diary_30));

    }
}
