/*
 * Wraps a view tree inflated from the home_card_item layout and exposes seventeen of its views as
 * typed, non-null fields; most are TextViews and nested layouts, plus a ShapeableImageView and a
 * MaterialCardView. The inflate overloads inflate the layout and hand its root to bind, which may
 * also be called on a root inflated elsewhere from the same layout. bind looks up the sixteen
 * child IDs in a fixed order and throws a NullPointerException naming the first one absent, so
 * construction happens only when all are present. The LinearLayout root backs both rootView and
 * cardRoot.
 */
package com.daldeno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daldeno.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;

public final class HomeCardItemBinding implements ViewBinding {
  /**
   * Exposed only through getRoot; bind sets it to the same object as cardRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView badgeEpisode;

  @NonNull
  public final TextView badgeRating;

  @NonNull
  public final TextView badgeSeason;

  @NonNull
  public final LinearLayout badgeStack;

  @NonNull
  public final View cardBorder;

  @NonNull
  public final View cardBottomGrad;

  @NonNull
  public final MaterialCardView cardClip;

  @NonNull
  public final FrameLayout cardFrame;

  @NonNull
  public final ShapeableImageView cardImage;

  @NonNull
  public final TextView cardMetaLeft;

  @NonNull
  public final TextView cardMetaRight;

  @NonNull
  public final LinearLayout cardMetaRow;

  @NonNull
  public final TextView cardMore;

  @NonNull
  public final FrameLayout cardOuter;

  @NonNull
  public final LinearLayout cardRoot;

  @NonNull
  public final TextView cardTitle;

  @NonNull
  public final TextView cardYear;

  private HomeCardItemBinding(@NonNull LinearLayout rootView, @NonNull TextView badgeEpisode,
      @NonNull TextView badgeRating, @NonNull TextView badgeSeason,
      @NonNull LinearLayout badgeStack, @NonNull View cardBorder, @NonNull View cardBottomGrad,
      @NonNull MaterialCardView cardClip, @NonNull FrameLayout cardFrame,
      @NonNull ShapeableImageView cardImage, @NonNull TextView cardMetaLeft,
      @NonNull TextView cardMetaRight, @NonNull LinearLayout cardMetaRow,
      @NonNull TextView cardMore, @NonNull FrameLayout cardOuter, @NonNull LinearLayout cardRoot,
      @NonNull TextView cardTitle, @NonNull TextView cardYear) {
    this.rootView = rootView;
    this.badgeEpisode = badgeEpisode;
    this.badgeRating = badgeRating;
    this.badgeSeason = badgeSeason;
    this.badgeStack = badgeStack;
    this.cardBorder = cardBorder;
    this.cardBottomGrad = cardBottomGrad;
    this.cardClip = cardClip;
    this.cardFrame = cardFrame;
    this.cardImage = cardImage;
    this.cardMetaLeft = cardMetaLeft;
    this.cardMetaRight = cardMetaRight;
    this.cardMetaRow = cardMetaRow;
    this.cardMore = cardMore;
    this.cardOuter = cardOuter;
    this.cardRoot = cardRoot;
    this.cardTitle = cardTitle;
    this.cardYear = cardYear;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeCardItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment, so the root is inflated without a
    // container's layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeCardItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes inflate return the layout root itself. The parent,
    // if any, only shapes the root's layout params.
    View root = inflater.inflate(R.layout.home_card_item, parent, false);
    // attachToParent true needs a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeCardItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is overwritten before each lookup, so breaking out leaves the ID that was missing. For
    // example, if badge_rating is absent, id is R.id.badge_rating and the steps after it never
    // run.
    missingId: {
      id = R.id.badge_episode;
      // The search covers the views below rootView, not rootView itself.
      TextView badgeEpisode = ViewBindings.findChildViewById(rootView, id);
      if (badgeEpisode == null) {
        break missingId;
      }

      id = R.id.badge_rating;
      TextView badgeRating = ViewBindings.findChildViewById(rootView, id);
      if (badgeRating == null) {
        break missingId;
      }

      id = R.id.badge_season;
      TextView badgeSeason = ViewBindings.findChildViewById(rootView, id);
      if (badgeSeason == null) {
        break missingId;
      }

      id = R.id.badge_stack;
      LinearLayout badgeStack = ViewBindings.findChildViewById(rootView, id);
      if (badgeStack == null) {
        break missingId;
      }

      id = R.id.card_border;
      View cardBorder = ViewBindings.findChildViewById(rootView, id);
      if (cardBorder == null) {
        break missingId;
      }

      id = R.id.card_bottom_grad;
      View cardBottomGrad = ViewBindings.findChildViewById(rootView, id);
      if (cardBottomGrad == null) {
        break missingId;
      }

      id = R.id.card_clip;
      MaterialCardView cardClip = ViewBindings.findChildViewById(rootView, id);
      if (cardClip == null) {
        break missingId;
      }

      id = R.id.card_frame;
      FrameLayout cardFrame = ViewBindings.findChildViewById(rootView, id);
      if (cardFrame == null) {
        break missingId;
      }

      id = R.id.card_image;
      // The result is assigned as ShapeableImageView, so a view with this ID of another class
      // throws ClassCastException rather than breaking out.
      ShapeableImageView cardImage = ViewBindings.findChildViewById(rootView, id);
      if (cardImage == null) {
        break missingId;
      }

      id = R.id.card_meta_left;
      TextView cardMetaLeft = ViewBindings.findChildViewById(rootView, id);
      if (cardMetaLeft == null) {
        break missingId;
      }

      id = R.id.card_meta_right;
      TextView cardMetaRight = ViewBindings.findChildViewById(rootView, id);
      if (cardMetaRight == null) {
        break missingId;
      }

      id = R.id.card_meta_row;
      LinearLayout cardMetaRow = ViewBindings.findChildViewById(rootView, id);
      if (cardMetaRow == null) {
        break missingId;
      }

      id = R.id.card_more;
      TextView cardMore = ViewBindings.findChildViewById(rootView, id);
      if (cardMore == null) {
        break missingId;
      }

      id = R.id.card_outer;
      FrameLayout cardOuter = ViewBindings.findChildViewById(rootView, id);
      if (cardOuter == null) {
        break missingId;
      }

      // cardRoot aliases the root, so no lookup is needed. A root that is not a LinearLayout
      // throws ClassCastException here.
      LinearLayout cardRoot = (LinearLayout) rootView;

      id = R.id.card_title;
      TextView cardTitle = ViewBindings.findChildViewById(rootView, id);
      if (cardTitle == null) {
        break missingId;
      }

      id = R.id.card_year;
      TextView cardYear = ViewBindings.findChildViewById(rootView, id);
      if (cardYear == null) {
        break missingId;
      }

      // rootView and cardRoot are the same object, cast twice.
      return new HomeCardItemBinding((LinearLayout) rootView, badgeEpisode, badgeRating,
          badgeSeason, badgeStack, cardBorder, cardBottomGrad, cardClip, cardFrame, cardImage,
          cardMetaLeft, cardMetaRight, cardMetaRow, cardMore, cardOuter, cardRoot, cardTitle,
          cardYear);
    }
    // Reached only after a break. getResourceName gives the package:type/entry name of the missing
    // ID, for example ending in id/card_year when that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
