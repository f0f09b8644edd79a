/*
 * Wraps a view tree inflated from the home_section_text layout and exposes its one TextView as a
 * non-null field next to the LinearLayout root. inflate creates the layout and passes the root to
 * bind, which finds the TextView by ID or throws.
 */
package com.daldeno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daldeno.R;

public final class HomeSectionTextBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView homeText;

  private HomeSectionTextBinding(@NonNull LinearLayout rootView, @NonNull TextView homeText) {
    this.rootView = rootView;
    this.homeText = homeText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeSectionTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeSectionTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done below by hand, so inflate returns the layout root, and parent must be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.home_section_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeSectionTextBinding bind(@NonNull View rootView) {
    // With a single view there is nothing to skip, so a miss throws at once. The message gives
    // home_text in package:type/entry form.
    int id = R.id.home_text;
    TextView homeText = ViewBindings.findChildViewById(rootView, id);
    if (homeText == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // Throws ClassCastException if rootView is not a LinearLayout.
    return new HomeSectionTextBinding((LinearLayout) rootView, homeText);
  }
}
