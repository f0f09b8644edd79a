/*
 * Holds typed references to the views of the activity_main layout, so callers do not have to look
 * views up by ID again and again. A caller either inflates the layout through one of the two
 * inflate methods, which both end in bind, or passes a view it already inflated straight to bind.
 * bind looks up each required child by resource ID and stops at the first one that is absent, so a
 * binding object exists only when every field is filled. The fields are final and are set once in
 * the private constructor, which only bind calls.
 */
package com.daldeno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daldeno.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * The view bind received, returned by getRoot; it is the same object as the public root field,
   * which bind gets by casting rather than by lookup.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout contentContainer;

  @NonNull
  public final ImageView menuAppIcon;

  @NonNull
  public final LinearLayout menuContainer;

  @NonNull
  public final RecyclerView menuList;

  @NonNull
  public final ImageView menuLogoCompact;

  @NonNull
  public final FrameLayout menuLogoWrap;

  @NonNull
  public final View menuScrim;

  @NonNull
  public final FrameLayout root;

  @NonNull
  public final TextView updateButton;

  @NonNull
  public final LinearLayout updateCard;

  @NonNull
  public final TextView updateChangelog;

  @NonNull
  public final TextView updateDesc;

  @NonNull
  public final FrameLayout updateOverlay;

  @NonNull
  public final ProgressBar updateProgress;

  @NonNull
  public final TextView updateProgressText;

  @NonNull
  public final TextView updateSkip;

  @NonNull
  public final TextView updateTitle;

  private ActivityMainBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout contentContainer, @NonNull ImageView menuAppIcon,
      @NonNull LinearLayout menuContainer, @NonNull RecyclerView menuList,
      @NonNull ImageView menuLogoCompact, @NonNull FrameLayout menuLogoWrap,
      @NonNull View menuScrim, @NonNull FrameLayout root, @NonNull TextView updateButton,
      @NonNull LinearLayout updateCard, @NonNull TextView updateChangelog,
      @NonNull TextView updateDesc, @NonNull FrameLayout updateOverlay,
      @NonNull ProgressBar updateProgress, @NonNull TextView updateProgressText,
      @NonNull TextView updateSkip, @NonNull TextView updateTitle) {
    this.rootView = rootView;
    this.contentContainer = contentContainer;
    this.menuAppIcon = menuAppIcon;
    this.menuContainer = menuContainer;
    this.menuList = menuList;
    this.menuLogoCompact = menuLogoCompact;
    this.menuLogoWrap = menuLogoWrap;
    this.menuScrim = menuScrim;
    this.root = root;
    this.updateButton = updateButton;
    this.updateCard = updateCard;
    this.updateChangelog = updateChangelog;
    this.updateDesc = updateDesc;
    this.updateOverlay = updateOverlay;
    this.updateProgress = updateProgress;
    this.updateProgressText = updateProgressText;
    this.updateSkip = updateSkip;
    this.updateTitle = updateTitle;
  }

  /**
   * Satisfies ViewBinding, so code that only knows the interface can still reach the inflated top
   * view.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut with no parent; without a parent the inflater cannot build LayoutParams from the
   * root's layout attributes, so whoever adds the view later supplies them.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false and attaches by hand below; passing the parent still lets the inflater
    // build LayoutParams of the parent's type from the root's layout attributes.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // attachToParent set to true needs a non-null parent, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its ID in id before searching, so breaking out of this block leaves id
    // holding the first missing view's ID, in the order listed here.
    missingId: {
      id = R.id.content_container;
      // findChildViewById searches the children of rootView, not rootView itself, which is why the
      // top view is handled separately below.
      FrameLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.menu_app_icon;
      ImageView menuAppIcon = ViewBindings.findChildViewById(rootView, id);
      if (menuAppIcon == null) {
        break missingId;
      }

      id = R.id.menu_container;
      LinearLayout menuContainer = ViewBindings.findChildViewById(rootView, id);
      if (menuContainer == null) {
        break missingId;
      }

      id = R.id.menu_list;
      RecyclerView menuList = ViewBindings.findChildViewById(rootView, id);
      if (menuList == null) {
        break missingId;
      }

      id = R.id.menu_logo_compact;
      ImageView menuLogoCompact = ViewBindings.findChildViewById(rootView, id);
      if (menuLogoCompact == null) {
        break missingId;
      }

      id = R.id.menu_logo_wrap;
      FrameLayout menuLogoWrap = ViewBindings.findChildViewById(rootView, id);
      if (menuLogoWrap == null) {
        break missingId;
      }

      id = R.id.menu_scrim;
      View menuScrim = ViewBindings.findChildViewById(rootView, id);
      if (menuScrim == null) {
        break missingId;
      }

      // The top view is not looked up: it is rootView cast to FrameLayout, so a layout whose top
      // view has another type fails here with ClassCastException rather than with the missing-ID
      // error.
      FrameLayout root = (FrameLayout) rootView;

      id = R.id.update_button;
      TextView updateButton = ViewBindings.findChildViewById(rootView, id);
      if (updateButton == null) {
        break missingId;
      }

      id = R.id.update_card;
      LinearLayout updateCard = ViewBindings.findChildViewById(rootView, id);
      if (updateCard == null) {
        break missingId;
      }

      id = R.id.update_changelog;
      TextView updateChangelog = ViewBindings.findChildViewById(rootView, id);
      if (updateChangelog == null) {
        break missingId;
      }

      id = R.id.update_desc;
      TextView updateDesc = ViewBindings.findChildViewById(rootView, id);
      if (updateDesc == null) {
        break missingId;
      }

      id = R.id.update_overlay;
      FrameLayout updateOverlay = ViewBindings.findChildViewById(rootView, id);
      if (updateOverlay == null) {
        break missingId;
      }

      id = R.id.update_progress;
      ProgressBar updateProgress = ViewBindings.findChildViewById(rootView, id);
      if (updateProgress == null) {
        break missingId;
      }

      id = R.id.update_progress_text;
      TextView updateProgressText = ViewBindings.findChildViewById(rootView, id);
      if (updateProgressText == null) {
        break missingId;
      }

      id = R.id.update_skip;
      TextView updateSkip = ViewBindings.findChildViewById(rootView, id);
      if (updateSkip == null) {
        break missingId;
      }

      id = R.id.update_title;
      TextView updateTitle = ViewBindings.findChildViewById(rootView, id);
      if (updateTitle == null) {
        break missingId;
      }

      // Reached only when every lookup above found its view.
      return new ActivityMainBinding((FrameLayout) rootView, contentContainer, menuAppIcon,
          menuContainer, menuList, menuLogoCompact, menuLogoWrap, menuScrim, root, updateButton,
          updateCard, updateChangelog, updateDesc, updateOverlay, updateProgress, updateProgressText,
          updateSkip, updateTitle);
    }
    // getResourceName gives the package:type/entry form; for example, if menu_list is absent, the
    // message ends with a name of the form package:id/menu_list.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here makes a layout mismatch show up when binding, not later as a null dereference
    // in the caller.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
