/*
 * Maps this module's data binding layout resources to their generated binding classes. A static
 * SparseIntArray turns each layout resource id into a small internal constant, which getDataBinder
 * switches on. It then checks the root view's tag before building the matching binding.
 * getLayoutId does the reverse lookup, from a tag string to a layout id, and collectDependencies
 * lists the mappers of the libraries this module depends on.
 */
package com.ralvivo.pad.android;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import databinding.ActivityCinemaBindingImpl;
import databinding.CinemaItemBindingImpl;
import databinding.FragmentCinemaBindingImpl;

public class DataBinderMapperImpl extends DataBinderMapper {

  /**
   * The internal constants start at 1 because SparseIntArray.get returns 0 for unknown keys, and
   * getDataBinder reads 0 as a layout not handled here.
   */
  private static final int LAYOUT_ACTIVITYCINEMA = 1;

  private static final int LAYOUT_FRAGMENTCINEMA = 2;

  private static final int LAYOUT_ITEMVOOCINEMA = 3;

  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(3);
  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.ralvivo.pad.android.R.layout.activity_cinema, LAYOUT_ACTIVITYCINEMA);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.ralvivo.pad.android.R.layout.fragment_cinema, LAYOUT_FRAGMENTCINEMA);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.ralvivo.pad.android.R.layout.item_voo_cinema, LAYOUT_ITEMVOOCINEMA);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.chad.library.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    // A layout id from outside this module yields 0, so the method returns null instead of
    // throwing.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag identifies which layout variant was inflated; a view without a tag cannot be
      // matched, so the method fails fast.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYCINEMA: {
          // Only the tag with the _0 suffix is accepted, so a view inflated from a different
          // layout but passed with this id throws instead of binding the wrong class.
          if ("layout/activity_cinema_0".equals(tag)) {
            return new ActivityCinemaBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_cinema is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTCINEMA: {
          if ("layout/fragment_cinema_0".equals(tag)) {
            return new FragmentCinemaBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_cinema is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMVOOCINEMA: {
          if ("layout/item_voo_cinema_0".equals(tag)) {
            return new CinemaItemBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for item_voo_cinema is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // An unknown tag gives 0, the same not-found value that getDataBinder relies on.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // No BR ids are generated for the variables of these layouts.
    return null;
  }

  /**
   * Keeping the map in a nested class delays filling it until getLayoutId first touches sKeys,
   * since Java initializes a class on first use.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(3);

    static {
      sKeys.put("layout/activity_cinema_0", com.ralvivo.pad.android.R.layout.activity_cinema);
      sKeys.put("layout/fragment_cinema_0", com.ralvivo.pad.android.R.layout.fragment_cinema);
      sKeys.put("layout/item_voo_cinema_0", com.ralvivo.pad.android.R.layout.item_voo_cinema);
    }
  }
}
