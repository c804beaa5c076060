/*
 * Builds seven day tabs, from four days back to two ahead, over a ViewPager whose pages are
 * LiveProgramFragment instances with day offsets -4 to 2. The first setChannel call links
 * TabLayout and ViewPager, fills dayItems, creates the adapter (which makes the fragments and
 * shares them with EpgViewModel) and styles the tabs. Later calls only return to today's tab. The
 * constructor registers the helper on the view model.
 */
package app.epg;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class WeekTabHelper {
    private ArrayList<DayItem> dayItems = new ArrayList<>();
    private ArrayList<LiveProgramFragment> fragments;
    private Context context;
    private WeekPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private Fragment fragment;
    private String channelId;
    private boolean initialized;
    private EpgViewModel controller;

    public WeekTabHelper(Context context, Fragment fragment, View tabLayout, View viewPager) {
        this.context = context;
        this.fragment = fragment;
        this.tabLayout = (TabLayout) tabLayout;
        this.viewPager = (ViewPager) viewPager;
        this.controller = EpgViewModel.of(fragment);
        this.controller.tabHelper = this;
    }

    /**
     * With a lenient Calendar, an out-of-range day rolls into the neighbouring year: day-of-year 2
     * with offset -4 becomes -2, the third-to-last day of the previous year.
     */
    public static String formatDate(int dayOffset, String format) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + dayOffset);
        Date date = calendar.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }

    private void setupPager() {
        // Item i+4 matches pager position, so position 4 is today. With limit 6, all seven pages
        // stay alive together.
        for (int i = -4; i < 3; i++) {
            DayItem dayItem = new DayItem();
            dayItem.date = formatDate(i, "dd/MM");
            dayItem.week = DateUtils.getWeekdayName(context,formatDate(i, "yyyy-MM-dd"));
            dayItems.add(dayItem);
        }

        viewPager.setOffscreenPageLimit(6);
        // Built after dayItems is filled, since the adapter constructor makes one fragment per
        // item.
        pagerAdapter = new WeekPagerAdapter(fragment.getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        setupTabs();
        initialized = true;
    }

    private void setupTabs() {
        // Needs setupWithViewPager to have created the tabs. Tab 0 starts highlighted as the
        // default selection; selecting tab 4 then resets it through onTabUnselected.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(R.layout.program_schdule_menu_item);
            TextView textWeek = tab.getCustomView().findViewById(R.id.tab_week);
            TextView textDate = tab.getCustomView().findViewById(R.id.tab_date);

            textWeek.setTextColor(ContextCompat.getColor(context, i == 0 ? R.color.color_44c2d2 : R.color.color_FFFFFF));
            textDate.setTextColor(ContextCompat.getColor(context, i == 0 ? R.color.color_44c2d2 : R.color.color_FFFFFF));
            textWeek.setText(dayItems.get(i).getWeek());
            textDate.setText(dayItems.get(i).getDate());
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getCustomView() == null) return;
                TextView textWeek = tab.getCustomView().findViewById(R.id.tab_week);
                TextView textDate = tab.getCustomView().findViewById(R.id.tab_date);
                textWeek.setTextColor(ContextCompat.getColor(context, R.color.color_44c2d2));
                textDate.setTextColor(ContextCompat.getColor(context, R.color.color_44c2d2));
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tab.getCustomView() == null) return;
                TextView textWeek = tab.getCustomView().findViewById(R.id.tab_week);
                TextView textDate = tab.getCustomView().findViewById(R.id.tab_date);
                textWeek.setTextColor(ContextCompat.getColor(context, R.color.color_FFFFFF));
                textDate.setTextColor(ContextCompat.getColor(context, R.color.color_FFFFFF));
            }
        });
        tabLayout.getTabAt(4).select();
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannel(String channelId) {
        // Stored before setupPager so the fragments created there receive it. Later channel
        // changes reach pages through their EventBus events.
        this.channelId = channelId;
        if (!initialized) {
            tabLayout.setupWithViewPager(viewPager);
            setupPager();
        } else {
            selectToday();
        }
    }

    public void selectToday() {
        tabLayout.getTabAt(4).select();
    }

    public void selectTab(int index){
        tabLayout.getTabAt(index).select();
    }

    public void updateMenuSelection(int menuId) {
        // Each page marks itself playing only if its offset equals menuId.
        for (int i = 0; i < fragments.size(); i++) {
            fragments.get(i).updateMenuSelection(menuId);
        }
    }

    /**
     * Fields are set directly by setupPager: week is the weekday name, date is dd/MM.
     */
    public class DayItem {
        private String week;
        private String date;

        public String getDate() {
            return date;
        }

        public String getWeek() {
            return week;
        }
    }

    public class WeekPagerAdapter extends FragmentPagerAdapter {
        public WeekPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments = new ArrayList<>();
            for (int i = 0; i < dayItems.size(); i++)
                fragments.add(LiveProgramFragment.newInstance(i - 4,channelId));

            controller.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragments.size()>0 ?  dayItems.get(position).getWeek() : null;
        }

        /**
         * Left empty, so pages are never taken down and keep their loaded schedules.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }
    }
}
