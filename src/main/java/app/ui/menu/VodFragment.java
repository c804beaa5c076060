/*
 * Shows a tabbed pager of menu pages for the menu number passed in its arguments. onCreateView
 * inflates the layout once and reads that number, and onActivityCreated links the TabLayout to the
 * ViewPager, then starts a background fetch of the menu list. When the list arrives it is copied
 * into menus, an adapter builds one VodAllFragment per menu into the shared fragments list, and
 * one tab is styled per page, so menus and fragments must keep the same length and order.
 */
package app.ui.menu;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;
import com.ralvivo.pad.android.utils.Logger;
import com.tellato.xmedia.acpi.APIXMediaVod;
import com.tellato.xmedia.elements.ElementMenuInfo;
import com.tellato.xmedia.elements.ReturnDefaultElement;

import java.util.ArrayList;

public class VodFragment extends Fragment {

    private View rootView;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private MenuPagerAdapter pagerAdapter;
    private ArrayList<ElementMenuInfo> menus;
    private ArrayList<Fragment> fragments;
    private int menuId;

    /**
     * Needs rootView from onCreateView; the pager has no adapter yet, and the tabs are filled in
     * once onPostExecute sets one.
     */
    private void bindViews()
    {
        viewPager = (ViewPager)rootView.findViewById(R.id.vod_container);
        tabLayout =(TabLayout)rootView.findViewById(R.id.vod_tablayout);

        viewPager.setOffscreenPageLimit(0);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * The number is stored under the key menu_id, which onCreateView reads back into menuId.
     */
    public static VodFragment newInstance(int menuId)
    {
        VodFragment fragment = new VodFragment();
        Bundle args = new Bundle();
        args.putInt("menu_id",menuId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs on the shared thread pool, so this fetch doesn't wait behind other AsyncTasks queued on
     * the default serial executor.
     */
    protected void loadMenus() {
        MenuLoadTask task = new MenuLoadTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setupTabs()
    {
        // Relies on a tab already existing for each adapter page, built when setAdapter ran, and
        // on menus being index-aligned with the pages.
        for(int i=0;i<pagerAdapter.getCount();i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(R.layout.vod_menu_item);
            TextView titleTxv = null;
            //Set first default menu
            if (i==0) {
                // Tab 0 is styled by hand because the listener added below only reacts to later
                // selection changes, not to the tab already selected.
                tab.getCustomView().findViewById(R.id.tab_text).setSelected(true);
                titleTxv =tab.getCustomView().findViewById(R.id.tab_text);
                titleTxv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            }
            else
                titleTxv =tab.getCustomView().findViewById(R.id.tab_text);
            titleTxv.setText(menus.get(i).menuName.trim());
        }

        // Every call to setupTabs adds another listener. onTabSelected bolds and selects the tab text
        // and moves the pager to tab.getPosition(); onTabUnselected undoes that styling.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    tab.getCustomView().findViewById(R.id.tab_text).setSelected(true);
                    TextView titleTxv =tab.getCustomView().findViewById(R.id.tab_text);
                    titleTxv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    viewPager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    tab.getCustomView().findViewById(R.id.tab_text).setSelected(false);
                    TextView titleTxv =tab.getCustomView().findViewById(R.id.tab_text);
                    titleTxv.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        Bundle mBundleRecyclerViewState;
        mBundleRecyclerViewState = new Bundle();
        // bindViews must run before loadMenus, since onPostExecute uses viewPager and tabLayout.
        bindViews();
        loadMenus();
    }

    private class MenuLoadTask extends AsyncTask<Void, Void, ReturnDefaultElement>
    {
        @Override
        protected ReturnDefaultElement doInBackground(Void... voids) {
            APIXMediaVod api = new APIXMediaVod();
            String lang = AppSettings.getInstance().getLanguage();
            // Runs off the main thread and uses menuId, set in onCreateView, and the current
            // language from AppSettings.
            return api.queryMenuList(menuId,lang,"",false);
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement result){
            // Nothing is built when the result is null, when handleErrorCode returns true for its
            // result code, or when the result has no menu list.
            if (result != null) {
                if(!ErrorDialogHandler.handleErrorCode(getActivity(),result.resultCode)){
                    if ( result.menus !=null ) {
                        menus = new ArrayList<ElementMenuInfo>();
                        menus.addAll(result.menus);
                        // Any exception while building the adapter or tabs is logged under the
                        // VodFragment tag and not rethrown.
                        try {
                            pagerAdapter = new MenuPagerAdapter(getChildFragmentManager());
                            viewPager.setAdapter(pagerAdapter);
                            setupTabs();
                        }catch (Exception e)
                        {
                            Logger.logError("VodFragment","=="+e.toString());
                        }
                        super.onPostExecute(result);
                    }
                }
            }
        }

    }

    public class MenuPagerAdapter extends FragmentPagerAdapter {

        public MenuPagerAdapter(FragmentManager fm)
        {
            super(fm);
            // Replaces the shared fragments list with one VodAllFragment per menu, in menu order,
            // built from that menu's menuId and categoryId; menus must be set before this runs.
            fragments = new ArrayList<Fragment>();
            for(int i=0;i<menus.size();i++)
            {
                fragments.add(VodAllFragment.newInstance(menus.get(i).menuId,menus.get(i).categoryId));
            }
        }


        @Override
        public Fragment getItem(int position){
            return fragments.get(position);
        }

        /**
         * The empty body keeps the base class implementation of destroyItem from running.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Intentionally does nothing.
        }

        @Override
        public int getCount(){
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position){
            // The size check only covers an empty list; position indexes menus, which holds the
            // same count as fragments.
            return (fragments.size() > 0)
                    ?  menus.get(position).menuName
                    : null;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            // Inflated once and kept, so later calls return the same view with its pager and tabs;
            // no parent is passed, so the container isn't used for its layout params.
            rootView = inflater.inflate(R.layout.fragment_vod_layout, null);
        }

        // Without arguments menuId keeps its default of 0, and that value is what the menu query
        // then sends.
        if (getArguments() != null)
            menuId = getArguments().getInt("menu_id");

        Logger.logDebug("VodFragment", "MenuId==>" + menuId);
        return rootView;
    }

}
