/*
 * Base activity that applies the app theme before creation and, when the font-scale preference is
 * enabled, replaces the system font scale with a stored one that defaults to 1. On API 25 and
 * above, the scale is applied by wrapping the base context in attachBaseContext. On API 24 and
 * below, getResources rewrites the resource configuration on every call.
 */
package com.priviria.decodiary;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.priviria.utils.Utils;

public class BaseActivity extends AppCompatActivity {
    public Context baseContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so that theme setup comes ahead of the creation work that
        // follows.
        applyTheme();
        super.onCreate(savedInstanceState);
    }

    public void applyTheme() {
        Utils.applyTheme();
        Utils.darkThemeNavigationBarColor(this);
        Utils.setDarkPhoto(this);
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();

        // API 24 이하에서는 이전 글자크기 설정 방식
        if(Build.VERSION.SDK_INT <= 24 && Utils.pref.getBoolean("enable_fontScale", true)){
            Configuration config = res.getConfiguration();
            config.fontScale = Utils.pref.getFloat("fontScale", 1f);
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Stores the unwrapped context before any font-scale override is applied.
        baseContext = base;

        if(Build.VERSION.SDK_INT > 24 && Utils.pref.getBoolean("enable_fontScale", true)){
            // 폰트 스케일만 변경해서 영향을 주지 않게함
            Configuration overrideConfiguration = base.getResources().getConfiguration();
            overrideConfiguration.fontScale = Utils.pref.getFloat("fontScale", 1f);
            super.attachBaseContext(base.createConfigurationContext(overrideConfiguration));
        } else {
            super.attachBaseContext(base);
        }
    }
}
