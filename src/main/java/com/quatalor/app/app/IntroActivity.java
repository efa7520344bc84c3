/*
 * Runs a paged introduction that ends by recording that it was seen and closing. Five parallel
 * resource arrays describe the pages. The pager adapter copies the entries for one position into
 * each page fragment's arguments. The next button advances one page or, on the last page, finishes
 * the intro; skip finishes at once. The drawer is turned off for this screen.
 */
package com.quatalor.app.app;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;

import com.rey.material.widget.Button;
import com.quatalor.app.old.R;
import com.quatalor.app.util.AppPreferences;
import com.quatalor.app.util.DialogHelper;

import me.relex.circleindicator.CircleIndicator;

public class IntroActivity extends BaseDrawerActivity {

    private IntroPagerAdapter pagerAdapter;

    /**
     * The page count comes from this array, so all five arrays must keep the same length and
     * order. A shorter one makes getItem throw ArrayIndexOutOfBoundsException.
     */
    private static int[] backgroundColors = {
            R.color.intro_back_color_building_management,
            R.color.intro_back_color_charge_calculation,
            R.color.intro_back_color_bills,
            R.color.intro_back_color_payment,
            R.color.intro_back_color_payment_tracking,
            R.color.intro_back_color_messages,
            R.color.intro_back_color_trust_symbol
    };

    private static int[] icons = {
            R.drawable.intro_icon_building_management,
            R.drawable.intro_icon_charge_calculation,
            R.drawable.intro_icon_bills,
            R.drawable.intro_icon_payment,
            R.drawable.intro_icon_payment_tracking,
            R.drawable.intro_icon_messages,
            R.drawable.intro_icon_trust_symbol
    };

    private static int[] titles = {
            R.string.intro_title_building_management,
            R.string.intro_title_charge_calculation,
            R.string.intro_title_bills,
            R.string.intro_title_payment,
            R.string.intro_title_payment_tracking,
            R.string.intro_title_messages,
            R.string.intro_title_trust_symbol
    };

    private static int[] contents = {
            R.string.intro_content_building_management,
            R.string.intro_content_charge_calculation,
            R.string.intro_content_bills,
            R.string.intro_content_payment,
            R.string.intro_content_payment_tracking,
            R.string.intro_content_messages,
            R.string.intro_content_trust_symbol
    };

    private static int[] fontColors = {
            R.color.intro_content_font_color_building_management,
            R.color.intro_content_font_color_charge_calculation,
            R.color.intro_content_font_color_bills,
            R.color.intro_content_font_color_payment,
            R.color.intro_content_font_color_payment_tracking,
            R.color.intro_content_font_color_messages,
            R.color.intro_content_font_color_trust_symbol
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // setStatusBarColor exists only from Lollipop on, so older devices keep their default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.intro_status_bar_color));
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro);
        setDrawerEnabled(false);

        // initPager needs the views inflated by setContentView, so it runs after it.
        initPager();
    }

    private void initPager() {

        final ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        CircleIndicator indicator = (CircleIndicator) findViewById(R.id.circle_indicator);
        // next and skip are used without null checks, so both views must be in this layout.
        Button next = (Button) findViewById(R.id.next);
        Button skip = (Button) findViewById(R.id.skip);

        //noinspection ConstantConditions
        next.setTypeface(DialogHelper.getInstance(this).getTypeface(DialogHelper.FontType.IcoMoon));

        //noinspection ConstantConditions
        skip.setTypeface(DialogHelper.getInstance(this).getTypeface(DialogHelper.FontType.IranSansMedium));

        // The adapter is kept in a field so the next button can read the page count.
        viewPager.setAdapter(pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager()));
        // The pager still works without the indicator when the layout lacks it.
        if (indicator != null)
            indicator.setViewPager(viewPager);

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With seven entries the last position is 6. Pressing next there finishes; on any
                // other page it scrolls one page forward.
                if (viewPager.getCurrentItem() == (pagerAdapter.getCount() - 1))
                    finishIntro();

                else
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            }
        });

        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishIntro();
            }
        });
    }

    public void finishIntro() {

        // Both next on the last page and skip end here, so the flag is saved whichever way the
        // user leaves.
        AppPreferences.getInstance(this).setShowIntroPage(false);

        finish();
    }

    /**
     * FragmentPagerAdapter keeps created fragments in the fragment manager, so getItem runs only
     * for positions that have no existing fragment.
     */
    private class IntroPagerAdapter extends FragmentPagerAdapter {

        public IntroPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return backgroundColors.length;
        }

        @Override
        public Fragment getItem(int position) {

            Bundle bundle = new Bundle();
            // Each key holds a resource id, not a resolved value, for the page fragment to load.
            bundle.putInt("BackgroundColorResId", backgroundColors[position]);
            bundle.putInt("IconResId", icons[position]);
            bundle.putInt("TitleResId", titles[position]);
            bundle.putInt("ContentResId", contents[position]);
            bundle.putInt("ContentFontColorResId", fontColors[position]);

            // Only the last page gets the start-button flag.
            if (position == getCount() - 1)
                bundle.putBoolean("ShowStartButton", true);

            Fragment fragment = new IntroFragment();
            fragment.setArguments(bundle);

            return fragment;
        }
    }
}
