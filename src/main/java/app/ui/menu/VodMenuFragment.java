/*
 * Builds a tabbed screen for one parent menu: a background task fetches its sub-menus in the
 * user's language, and each sub-menu becomes a RecommendFragment page in a ViewPager tied to a
 * TabLayout. The order matters: the pager and tabs are set up first, the task fills menus, the
 * adapter is then built from menus, and only after the adapter is set are the tabs given their
 * custom views. The fragments list is shared between the adapter and this class and is filled once
 * in the adapter's constructor.
 */
package app.ui.menu;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.Logger;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;
import com.tellato.xmedia.acpi.APIXMediaVod;
import com.tellato.xmedia.elements.ElementMenuInfo;
import com.tellato.xmedia.elements.ReturnDefaultElement;

import java.util.ArrayList;

public class VodMenuFragment extends Fragment {
    private View rootView;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private int menuId;
    private MenuPagerAdapter pagerAdapter;
    private ArrayList<ElementMenuInfo> menus;
    private ArrayList<Fragment> fragments;

    /**
     * Relies on setupWithViewPager having made one tab per adapter page, so getTabAt(i) matches
     * menus.get(i); tab 0 starts selected and bold, and each label is the menu name with spaces
     * trimmed.
     */
    private void initTabs(){
        for (int i = 0; i < this.pagerAdapter.getCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(R.layout.vod_menu_item);
            TextView tabText;
            if(i == 0) {
                tab.getCustomView().findViewById(R.id.tab_text).setSelected(true);
                tabText = (TextView) tab.getCustomView().findViewById(R.id.tab_text);
                tabText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            }
            else
                tabText = (TextView) tab.getCustomView().findViewById(R.id.tab_text);
            tabText.setText(this.menus.get(i).menuName.trim());
        }
        // Keeps the selected tab bold and the others normal, and moves the pager to tab.getPosition().
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tab.getCustomView().findViewById(R.id.tab_text).setSelected(true);
                TextView tabText = (TextView) tab.getCustomView().findViewById(R.id.tab_text);
                tabText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.getCustomView().findViewById(R.id.tab_text).setSelected(false);
                TextView tabText = (TextView) tab.getCustomView().findViewById(R.id.tab_text);
                tabText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });
    }

    private void initViewPager(){
        this.viewPager = (ViewPager) rootView.findViewById(R.id.vod_container);
        this.tabLayout = (TabLayout) rootView.findViewById(R.id.vod_tablayout);
        // ViewPager raises values below 1 to 1, so one page on each side of the current one is
        // still kept.
        this.viewPager.setOffscreenPageLimit(0);
        // Linking the tabs here means the TabLayout rebuilds its tabs when an adapter is set later
        // in MenuLoadTask.
        this.tabLayout.setupWithViewPager(viewPager);
    }

/**
 * The bundle key "menu_id" is read back in onCreateView.
 */
public static VodMenuFragment newInstance(int menuId) {
    VodMenuFragment fragment = new VodMenuFragment();
    Bundle args = new Bundle();
    args.putInt("menu_id", menuId);
    fragment.setArguments(args);
    return fragment;
}

    protected void loadMenus(){
        new MenuLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = new Bundle();
        // The pager and tabs must exist before loadMenus starts, since the task sets the adapter
        // on viewPager when it finishes.
        this.initViewPager();
        this.loadMenus();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (this.rootView == null)
            this.rootView = inflater.inflate(R.layout.fragment_vod_layout, null);

        if (this.getArguments() != null)
            this.menuId = getArguments().getInt("menu_id");

        Logger.logDebug("VodFragment", "MenuId==>" + this.menuId);
        return this.rootView;
    }

    /*
     * Menu Name List Task
     *
     *
     * */
    private class MenuLoadTask extends AsyncTask<Void, Void, ReturnDefaultElement> {
        @Override
        protected ReturnDefaultElement doInBackground(Void... params) {
            APIXMediaVod api = new APIXMediaVod();
            // The menu names are requested in the language stored in AppSettings.
            String language = AppSettings.getInstance().getLanguage();
            ReturnDefaultElement element = api.queryMenuList(VodMenuFragment.this.menuId,
                    language, "", false);
            return element;
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement element) {
            // A true result from ErrorDialogHandler.handleErrorCode counts as failure; on failure
            // no adapter is set and the pager stays empty.
            if(element == null || ErrorDialogHandler.handleErrorCode(getActivity(), element.resultCode) || element.menus == null)
                return;

            // menus must be filled before MenuPagerAdapter is created, because its constructor
            // reads menus to build the pages.
            VodMenuFragment.this.menus = new ArrayList<>();
            VodMenuFragment.this.menus.addAll(element.menus);
            try{
                VodMenuFragment.this.pagerAdapter = new MenuPagerAdapter(getChildFragmentManager());
                VodMenuFragment.this.viewPager.setAdapter(pagerAdapter);
                VodMenuFragment.this.initTabs();
            }catch (Exception e){
                // Any exception from building the adapter or tabs is only logged, leaving whatever
                // part was already built.
                Logger.logError("VodFragment", "==" + e.toString());
            }
            super.onPostExecute(element);
        }
    }

    /*
     * Customize Menu Adapter
     *
     *
     * */
    public class MenuPagerAdapter extends FragmentPagerAdapter {

        /**
         * Creates one RecommendFragment per menu, in menu order, passing that menu's menuId and
         * categoryId; getCount and getItem then read this fixed list.
         */
        public MenuPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments = new ArrayList<>();
            for (int i = 0 ; i < VodMenuFragment.this.menus.size() ; i ++){
                fragments.add(RecommendFragment.newInstance(VodMenuFragment.this.menus.get(i).menuId, VodMenuFragment.this.menus.get(i).categoryId));
            }
        }

        /**
         * With the body left empty, pages that leave the offscreen range are never detached, so
         * each RecommendFragment keeps its view once created.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from the untrimmed menuName, but initTabs later sets its own trimmed
            // label in each tab's custom view.
            return VodMenuFragment.this.fragments.size() > 0 ? VodMenuFragment.this.menus.get(position).menuName : null;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }
}
