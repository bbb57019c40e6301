/*
 * Shows five info pages in a swipeable pager with matching tabs, opens at the page index passed to
 * the constructor, and closes on the OK button. The pager adapter inflates one fixed layout per
 * position. setupWithViewPager builds the tabs from the adapter, and they are relabeled
 * afterwards.
 */
package com.priviria.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.priviria.decodiary.R;
import com.priviria.utils.Utils;
import com.google.android.material.tabs.TabLayout;

public class SettingsInfoPremium extends Dialog {

    private Context c;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Index of the page shown first, expected to be 0 to 4 to match the adapter's five pages.
     */
    private int position;

    public SettingsInfoPremium(Context context, int position) {
        super(context, R.style.BottomPager);
        c = context;
        this.position = position;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.darkThemeNavigationBarColor(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_info_premium);
        getWindow().setWindowAnimations(R.style.DialogAnimationFadeIn);
        findViews();
        initUI();

        findViewById(R.id.info_OK).setOnClickListener(onClick -> dismiss());
    }

    private void findViews() {
        tabLayout = findViewById(R.id.info_tabLayout);
        viewPager = findViewById(R.id.info_pager);
    }

    private void initUI() {
        viewPager.setAdapter(new TabPagerAdapter(c));
        // Set after the adapter, with false so the dialog opens on that page without a scroll
        // animation.
        viewPager.setCurrentItem(position, false);
        // With five pages and a limit of 4, every page is within reach of any other, so all pages
        // stay alive once created.
        viewPager.setOffscreenPageLimit(4);
        // Creates one tab per page from getCount. The adapter provides no page titles, so the five
        // getTabAt calls below label them and rely on exactly five tabs existing.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(0).setText(c.getString(R.string.title_06));
        tabLayout.getTabAt(1).setText(c.getString(R.string.deco_038));
        tabLayout.getTabAt(2).setText(c.getString(R.string.title_20));
        tabLayout.getTabAt(3).setText(c.getString(R.string.title_63));
        tabLayout.getTabAt(4).setText(c.getString(R.string.setting_197));
    }

    private class TabPagerAdapter extends PagerAdapter {

        private LayoutInflater mInflater;

        private TabPagerAdapter(Context cx) {
            mInflater = LayoutInflater.from(cx);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity of view and key
            // is the test.
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            // Each position 0 to 4 has its own layout, and getCount keeps positions within that
            // range.
            switch (position) {
                case 0:
                    view = mInflater.inflate(R.layout.settings_info_calendar, null);
                    break;
                case 1:
                    view = mInflater.inflate(R.layout.settings_info_todo, null);
                    break;
                case 2:
                    view = mInflater.inflate(R.layout.settings_info_video, null);
                    break;
                case 3:
                    view = mInflater.inflate(R.layout.settings_info_font, null);
                    break;
                case 4:
                    view = mInflater.inflate(R.layout.settings_info_pdf, null);
                    break;
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Must match the five cases in instantiateItem and the five tab labels set in initUI.
            return 5;
        }
    }
}
