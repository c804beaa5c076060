/*
 * Shows the navigation menu icons and names, and switches the home content area to the fragment
 * for the selected entry. Fragments are created the first time each menu position is shown, added
 * to R.id.home_content and cached by position. A later switch hides the fragment at previousIndex
 * and shows the cached one. Binding the selected row calls showFragment itself, so a full refresh
 * also switches fragments. Clicks and selectByName instead switch directly and repaint icons
 * through payloads that leave fragments alone. setFragmentManager must be called before the first
 * bind, because binding the selected row starts a transaction.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ui.base.BaseAdapter;
import app.ui.base.RecyclerViewHolder;
import app.ui.menu.LiveFragment;
import app.ui.menu.MeFragment;
import app.ui.menu.RecommendFragment;
import app.ui.menu.VodAllFragment;
import app.ui.menu.VodFragment;
import app.ui.menu.VodMenuFragment;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.AppSettings;
import com.tellato.xmedia.elements.ElementMenuInfo;

import java.util.HashMap;
import java.util.List;

/**
 * 应用导航菜单列表适配器
 */
public class NavMenuAdapter extends BaseAdapter<ElementMenuInfo> {
    private FragmentManager fragmentManager;
    /**
     * Starts at 0, so the first menu's fragment is shown when its row is first bound.
     */
    private int selectedIndex = 0;
    /**
     * -1 means there is no fragment to hide yet.
     */
    private int previousIndex = -1;
    /**
     * Keyed by menu position, not menu id, so a cached fragment belongs to a row's place in the
     * list.
     */
    private HashMap<Integer, Fragment> fragmentCache = new HashMap<>();
    private Context context;
    private OnLiveFragmentClickListener liveClickListener;

    public NavMenuAdapter(Activity activity, int layoutId, List<ElementMenuInfo> dataList) {
        super(activity, layoutId, dataList);
        this.context = activity;
    }

    @Override
    protected void convert(RecyclerViewHolder holder, ElementMenuInfo item, int position) {
        holder.setText(R.id.tv_nav_menu_name, item.menuName);
        holder.setVisible(R.id.tv_nav_menu_name, true);
        holder.setImage(R.id.iv_nav_menu_icon, item.icon, context);
        // When the language setting is "mn_MN" the name label is hidden and only the icon remains.
        if (AppSettings.getInstance().getLanguage().equals("mn_MN")) {
            holder.setVisible(R.id.tv_nav_menu_name, false);
        }
        // Every full bind of the selected row, including recycling, runs showFragment again for
        // that row.
        if (position == selectedIndex) {
            holder.setImage(R.id.iv_nav_menu_icon, item.focusIcon, context);
            showFragment(item);
        }
        holder.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // previousIndex is set before the switch so showFragment knows which cached
                // fragment to hide.
                previousIndex = selectedIndex;
                selectedIndex = position;
                // Payload "1" sends these rebinds to convertPayload, which only swaps icons, so
                // the fragment is switched just once, by the call below.
                notifyItemChanged(previousIndex, "1");
                notifyItemChanged(selectedIndex, "1");
                ElementMenuInfo selectedItem = items.get(selectedIndex);
                showFragment(selectedItem);
            }
        });
    }

    @Override
    protected void convertPayload(RecyclerViewHolder holder, ElementMenuInfo item, int position, List<Object> payloads) {
        // The payload value is not read; the icon depends only on whether the row is selected.
        holder.setImage(R.id.iv_nav_menu_icon, position == selectedIndex ? item.focusIcon : item.icon, context);
    }

    private void showFragment(ElementMenuInfo item) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Hides the fragment cached under previousIndex once anything has been cached.
        if (previousIndex != -1 && !fragmentCache.isEmpty()) {
            ft.hide(fragmentCache.get(previousIndex));
        }
        Fragment fragment;
        switch (item.type) {
            case "live":
                // When a listener is set and isActive() is false, the listener is told and the
                // selection moves back to row 0. The lookup below then uses row 0's cache slot
                // rather than the live row's.
                if (liveClickListener != null && !AppSettings.getInstance().isActive()){
                    liveClickListener.onLiveClick();
                    previousIndex = selectedIndex;
                    selectedIndex = 0;
                    notifyItemChanged(previousIndex, "1");
                    notifyItemChanged(selectedIndex, "1");
                }
                // Each branch either creates and caches a fragment under selectedIndex or shows
                // the cached one, then commits.
                fragment = fragmentCache.get(selectedIndex);
                if (fragment == null) {
                    fragment = LiveFragment.newInstance(item.menuId, item.categoryId);
                    ft.add(R.id.home_content, fragment);
                    fragmentCache.put(selectedIndex, fragment);
                } else {
                    ft.show(fragment);
                }
                ft.commit();
                break;
            case "user":
                fragment = fragmentCache.get(selectedIndex);
                if (fragment == null) {
                    fragment = MeFragment.newInstance(item.menuId);
                    ft.add(R.id.home_content, fragment);
                    fragmentCache.put(selectedIndex, fragment);
                } else {
                    ft.show(fragment);
                }
                ft.commit();
                break;
            case "vod":
                fragment = fragmentCache.get(selectedIndex);
                if (fragment == null) {
                    // For home == 1, an empty childMenus gives RecommendFragment and otherwise
                    // VodMenuFragment. For any other home value the same test picks VodAllFragment
                    // or VodFragment; for example, home 0 with no children gives VodAllFragment.
                    if (item.home == 1) {
                        if (item.childMenus.isEmpty()) {
                            fragment = RecommendFragment.newInstance(item.menuId, item.categoryId);
                        } else {
                            fragment = VodMenuFragment.newInstance(item.menuId);
                        }
                    } else {
                        if (item.childMenus.isEmpty()) {
                            fragment = VodAllFragment.newInstance(item.menuId, item.categoryId);
                        } else {
                            fragment = VodFragment.newInstance(item.menuId);
                        }
                    }
                    ft.add(R.id.home_content, fragment);
                    fragmentCache.put(selectedIndex, fragment);
                } else {
                    ft.show(fragment);
                }
                ft.commit();

                break;
            // Any other type gets a VodFragment built from the menu id.
            default:
                fragment = fragmentCache.get(selectedIndex);
                if (fragment == null) {
                    fragment = VodFragment.newInstance(item.menuId);
                    ft.add(R.id.home_content, fragment);
                    fragmentCache.put(selectedIndex, fragment);
                } else {
                    ft.show(fragment);
                }
                ft.commit();
        }

    }


    /**
     * previousIndex takes the old selection; the full refresh rebinds the new selected row, which
     * hides that fragment and shows its own.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.previousIndex = this.selectedIndex;
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Selects the menu of this type ("Live" for the live menu), whatever its translated name
     */
    public void selectByName(String type) {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (type.equalsIgnoreCase(items.get(i).type)) {
                    previousIndex = selectedIndex;
                    selectedIndex = i;
                    notifyItemChanged(previousIndex, "1");
                    notifyItemChanged(selectedIndex, "1");
                    ElementMenuInfo item = items.get(selectedIndex);
                    showFragment(item);
                    break;
                }
            }
        }

    }

    /**
     * 直播菜单被点击时的回调
     */
    public interface OnLiveFragmentClickListener{
        void onLiveClick();
    }

    public void setOnLiveFragmentClickListener(OnLiveFragmentClickListener liveClickListener) {this.liveClickListener = liveClickListener;}

}
