/*
 * The screen the home presenter drives; it receives null lists or a null logo URL when a load
 * fails.
 */
package home;

import com.tellato.xmedia.elements.ElementMenuInfo;
import com.tellato.xmedia.elements.ElementSpecialInfo;

import java.util.ArrayList;

import view.BaseView;

public interface HomeView extends BaseView{
	
    void showSpecialInfo(ArrayList<ElementSpecialInfo> specials);
	
    void showMenuInfo(ArrayList<ElementMenuInfo> menus);

    void showLoading(boolean isLoading);

    void showLogo(String imgUrl);
}
