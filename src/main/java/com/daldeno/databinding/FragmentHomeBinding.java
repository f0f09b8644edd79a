/*
 * Gives typed access to the fragment_home layout: its list, its error panel with its text and
 * retry button, and its top FrameLayout. Both inflate methods lead into bind, which either returns
 * a fully filled binding or throws NullPointerException naming the first required ID it could not
 * find.
 */
package com.daldeno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daldeno.R;

public final class FragmentHomeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout homeError;

  @NonNull
  public final TextView homeErrorText;

  @NonNull
  public final RecyclerView homeList;

  @NonNull
  public final Button homeRetryBtn;

  /**
   * Same object as rootView; bind fills it by casting, because findChildViewById only searches
   * below rootView.
   */
  @NonNull
  public final FrameLayout homeRoot;

  private FragmentHomeBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout homeError,
      @NonNull TextView homeErrorText, @NonNull RecyclerView homeList,
      @NonNull Button homeRetryBtn, @NonNull FrameLayout homeRoot) {
    this.rootView = rootView;
    this.homeError = homeError;
    this.homeErrorText = homeErrorText;
    this.homeList = homeList;
    this.homeRetryBtn = homeRetryBtn;
    this.homeRoot = homeRoot;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach false whatever the caller asked, so bind always gets the layout's own
    // top view and never the parent that inflate returns when attaching.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in this order, and the first null breaks out with id set to that view's ID.
    missingId: {
      id = R.id.home_error;
      LinearLayout homeError = ViewBindings.findChildViewById(rootView, id);
      if (homeError == null) {
        break missingId;
      }

      id = R.id.home_error_text;
      TextView homeErrorText = ViewBindings.findChildViewById(rootView, id);
      if (homeErrorText == null) {
        break missingId;
      }

      id = R.id.home_list;
      RecyclerView homeList = ViewBindings.findChildViewById(rootView, id);
      if (homeList == null) {
        break missingId;
      }

      id = R.id.home_retry_btn;
      Button homeRetryBtn = ViewBindings.findChildViewById(rootView, id);
      if (homeRetryBtn == null) {
        break missingId;
      }

      // The top view needs no search; the cast fails with ClassCastException if the layout's root
      // is not a FrameLayout.
      FrameLayout homeRoot = (FrameLayout) rootView;

      return new FragmentHomeBinding((FrameLayout) rootView, homeError, homeErrorText, homeList,
          homeRetryBtn, homeRoot);
    }
    // Reached only through a break; the resource name makes the exception message say which view
    // the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
