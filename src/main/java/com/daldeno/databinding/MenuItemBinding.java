/*
 * Wraps one inflated menu_item layout and keeps direct references to its icon, icon frame,
 * indicator, title and root, so callers do not repeat lookups. Both inflate overloads end in bind,
 * which finds each child by id in a fixed order and builds the holder only when every one is
 * present. A missing child stops the process with the name of its id. The root and menuItemRoot
 * end up as the same ConstraintLayout object.
 */
package com.daldeno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daldeno.R;

public final class MenuItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView menuIcon;

  @NonNull
  public final FrameLayout menuIconWrap;

  @NonNull
  public final View menuIndicator;

  @NonNull
  public final ConstraintLayout menuItemRoot;

  @NonNull
  public final TextView menuTitle;

  private MenuItemBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView menuIcon,
      @NonNull FrameLayout menuIconWrap, @NonNull View menuIndicator,
      @NonNull ConstraintLayout menuItemRoot, @NonNull TextView menuTitle) {
    this.rootView = rootView;
    this.menuIcon = menuIcon;
    this.menuIconWrap = menuIconWrap;
    this.menuIndicator = menuIndicator;
    this.menuItemRoot = menuItemRoot;
    this.menuTitle = menuTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MenuItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MenuItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false stops the inflater from attaching the view, while the parent still supplies
    // layout params. Attaching happens below only on request, and a true flag with a null parent
    // makes addView throw NullPointerException.
    View root = inflater.inflate(R.layout.menu_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MenuItemBinding bind(@NonNull View rootView) {
    // id always holds the last looked-up view id, so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.menu_icon;
      ImageView menuIcon = ViewBindings.findChildViewById(rootView, id);
      if (menuIcon == null) {
        break missingId;
      }

      id = R.id.menu_icon_wrap;
      FrameLayout menuIconWrap = ViewBindings.findChildViewById(rootView, id);
      if (menuIconWrap == null) {
        break missingId;
      }

      id = R.id.menu_indicator;
      View menuIndicator = ViewBindings.findChildViewById(rootView, id);
      if (menuIndicator == null) {
        break missingId;
      }

      // menuItemRoot is the root itself rather than a looked-up child, so no id check runs for it.
      // A root that is not a ConstraintLayout throws ClassCastException here, before menu_title is
      // checked.
      ConstraintLayout menuItemRoot = (ConstraintLayout) rootView;

      id = R.id.menu_title;
      TextView menuTitle = ViewBindings.findChildViewById(rootView, id);
      if (menuTitle == null) {
        break missingId;
      }

      return new MenuItemBinding((ConstraintLayout) rootView, menuIcon, menuIconWrap,
          menuIndicator, menuItemRoot, menuTitle);
    }
    // Example: if menu_icon and menu_icon_wrap are found but menu_indicator is absent, id still
    // holds R.id.menu_indicator and the message ends in id/menu_indicator.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
