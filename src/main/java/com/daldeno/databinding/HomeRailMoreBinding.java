/*
 * Wraps a view tree inflated from the home_rail_more layout and exposes its ImageView and two
 * TextViews as non-null fields next to the LinearLayout root. inflate creates the layout and
 * passes its root to bind. bind finds each child by ID in turn and throws a NullPointerException
 * naming the first absent one, so no instance holds a missing view.
 */
package com.daldeno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daldeno.R;

public final class HomeRailMoreBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView railMoreIcon;

  @NonNull
  public final TextView railMoreLabel;

  @NonNull
  public final TextView railMoreSection;

  private HomeRailMoreBinding(@NonNull LinearLayout rootView, @NonNull ImageView railMoreIcon,
      @NonNull TextView railMoreLabel, @NonNull TextView railMoreSection) {
    this.rootView = rootView;
    this.railMoreIcon = railMoreIcon;
    this.railMoreLabel = railMoreLabel;
    this.railMoreSection = railMoreSection;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeRailMoreBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeRailMoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachment left false here, inflate returns the inflated root, which is what bind
    // needs; attaching to parent happens below.
    View root = inflater.inflate(R.layout.home_rail_more, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeRailMoreBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each ID is stored in id before its lookup, so after a break id names the view that was not
    // found.
    missingId: {
      id = R.id.rail_more_icon;
      ImageView railMoreIcon = ViewBindings.findChildViewById(rootView, id);
      if (railMoreIcon == null) {
        break missingId;
      }

      id = R.id.rail_more_label;
      TextView railMoreLabel = ViewBindings.findChildViewById(rootView, id);
      if (railMoreLabel == null) {
        break missingId;
      }

      id = R.id.rail_more_section;
      TextView railMoreSection = ViewBindings.findChildViewById(rootView, id);
      if (railMoreSection == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a LinearLayout.
      return new HomeRailMoreBinding((LinearLayout) rootView, railMoreIcon, railMoreLabel,
          railMoreSection);
    }
    // If rail_more_label is absent, id still holds R.id.rail_more_label here and the message names
    // it in package:id/rail_more_label form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
