/*
 * Holds references to the eight named views of a tax_card_item layout whose top view is a
 * FrameLayout. inflate creates that layout, optionally adds it to a parent, and passes it to bind.
 * bind looks up each child by id in a fixed order, from card_border through tax_card_count. It
 * either returns a fully populated holder or throws an error naming the first id it could not
 * find. Once built, every public field is final and non-null, so callers can use them without
 * checks.
 */
package com.daldeno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daldeno.R;
import com.google.android.material.card.MaterialCardView;

public final class TaxCardItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final View cardBorder;

  @NonNull
  public final View cardBottomGrad;

  @NonNull
  public final MaterialCardView cardClip;

  @NonNull
  public final FrameLayout cardFrame;

  @NonNull
  public final ImageView cardImage;

  @NonNull
  public final TextView cardMore;

  @NonNull
  public final LinearLayout cardOuter;

  @NonNull
  public final TextView taxCardCount;

  private TaxCardItemBinding(@NonNull FrameLayout rootView, @NonNull View cardBorder,
      @NonNull View cardBottomGrad, @NonNull MaterialCardView cardClip,
      @NonNull FrameLayout cardFrame, @NonNull ImageView cardImage, @NonNull TextView cardMore,
      @NonNull LinearLayout cardOuter, @NonNull TextView taxCardCount) {
    this.rootView = rootView;
    this.cardBorder = cardBorder;
    this.cardBottomGrad = cardBottomGrad;
    this.cardClip = cardClip;
    this.cardFrame = cardFrame;
    this.cardImage = cardImage;
    this.cardMore = cardMore;
    this.cardOuter = cardOuter;
    this.taxCardCount = taxCardCount;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TaxCardItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TaxCardItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for it. Attaching happens
    // in the next step and only when attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.tax_card_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TaxCardItemBinding bind(@NonNull View rootView) {
    // id always holds the last looked-up view id, so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.card_border;
      // Lookups run in this order and stop at the first null. When several views are absent, only
      // the earliest one, such as card_border, is reported.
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
      ImageView cardImage = ViewBindings.findChildViewById(rootView, id);
      if (cardImage == null) {
        break missingId;
      }

      id = R.id.card_more;
      TextView cardMore = ViewBindings.findChildViewById(rootView, id);
      if (cardMore == null) {
        break missingId;
      }

      id = R.id.card_outer;
      LinearLayout cardOuter = ViewBindings.findChildViewById(rootView, id);
      if (cardOuter == null) {
        break missingId;
      }

      id = R.id.tax_card_count;
      TextView taxCardCount = ViewBindings.findChildViewById(rootView, id);
      if (taxCardCount == null) {
        break missingId;
      }

      // The cast happens only after all eight lookups succeed. A layout whose root is not a
      // FrameLayout therefore fails here with ClassCastException rather than with the missing-view
      // error.
      return new TaxCardItemBinding((FrameLayout) rootView, cardBorder, cardBottomGrad, cardClip,
          cardFrame, cardImage, cardMore, cardOuter, taxCardCount);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
