/*
 * Binds a tax_section_row layout: a LinearLayout root holding a section title, a count label and a
 * RecyclerView. bind finds the three children by id and either returns a holder with all of them
 * or throws an error naming the first id that was missing. inflate creates the layout and passes
 * it to bind.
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

public final class TaxSectionRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Only the view reference is held here, and bind sets no adapter or layout manager on it, so the
   * caller has to set them.
   */
  @NonNull
  public final RecyclerView sectionList;

  @NonNull
  public final TextView sectionTitle;

  @NonNull
  public final TextView taxSectionCount;

  private TaxSectionRowBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView sectionList,
      @NonNull TextView sectionTitle, @NonNull TextView taxSectionCount) {
    this.rootView = rootView;
    this.sectionList = sectionList;
    this.sectionTitle = sectionTitle;
    this.taxSectionCount = taxSectionCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TaxSectionRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TaxSectionRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.tax_section_row, parent, false);
    // If attachToParent is true and parent is null, addView is called on null and throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TaxSectionRowBinding bind(@NonNull View rootView) {
    // id always holds the last looked-up view id, so a missing view can be reported by name.
    int id;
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

      id = R.id.tax_section_count;
      TextView taxSectionCount = ViewBindings.findChildViewById(rootView, id);
      if (taxSectionCount == null) {
        break missingId;
      }

      return new TaxSectionRowBinding((LinearLayout) rootView, sectionList, sectionTitle,
          taxSectionCount);
    }
    // Example: if only tax_section_count is absent, the first two lookups pass, id is
    // R.id.tax_section_count, and the message ends in id/tax_section_count.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
