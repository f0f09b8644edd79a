/*
 * Wraps a view tree inflated from the home_section_row layout, exposing its RecyclerView and
 * TextView as non-null fields beside the LinearLayout root. inflate creates the layout and passes
 * its root to bind, which finds both children by ID and throws a NullPointerException naming the
 * first absent one.
 */
package com.daldeno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daldeno.R;

public final class HomeSectionRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView sectionList;

  @NonNull
  public final TextView sectionTitle;

  private HomeSectionRowBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView sectionList,
      @NonNull TextView sectionTitle) {
    this.rootView = rootView;
    this.sectionList = sectionList;
    this.sectionTitle = sectionTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeSectionRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeSectionRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflated root, not parent, comes back. A true attachToParent
    // then needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.home_section_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeSectionRowBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // section_list is looked up first, so when both children are missing the message names
    // section_list. id is set before each lookup so that a break can report which one failed.
    missingId: {
      id = R.id.section_list;
      RecyclerView sectionList = ViewBindings.findChildViewById(rootView, id);
      if (sectionList == null) {
        break missingId;
      }

      id = R.id.section_title;
      TextView sectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (sectionTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a LinearLayout.
      return new HomeSectionRowBinding((LinearLayout) rootView, sectionList, sectionTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
