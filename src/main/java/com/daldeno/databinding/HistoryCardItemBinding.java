/*
 * Wraps a view tree inflated from the history_card_item layout and exposes its twelve named views
 * as typed, non-null fields, so callers can fill a card without repeated lookups. Either inflate
 * overload inflates the layout and passes its root to bind, and bind can also take a root already
 * inflated from that layout. bind resolves each child by ID in a fixed order and throws before
 * construction at the first one absent, so an instance never holds a missing view. The FrameLayout
 * root is stored twice, as rootView and as cardRoot.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daldeno.R;
import com.google.android.material.card.MaterialCardView;

public final class HistoryCardItemBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the same object as cardRoot because bind passes rootView for both.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final View cardBorder;

  @NonNull
  public final MaterialCardView cardClip;

  @NonNull
  public final FrameLayout cardFrame;

  @NonNull
  public final ImageView cardImage;

  @NonNull
  public final FrameLayout cardOuter;

  @NonNull
  public final ImageView cardPlay;

  @NonNull
  public final FrameLayout cardRoot;

  @NonNull
  public final TextView cardTitle;

  @NonNull
  public final TextView historyCardDetail;

  @NonNull
  public final TextView historyCardProgress;

  @NonNull
  public final View progressFill;

  @NonNull
  public final FrameLayout progressTrack;

  /**
   * Private, so instances are built only through bind, after every lookup has succeeded.
   */
  private HistoryCardItemBinding(@NonNull FrameLayout rootView, @NonNull View cardBorder,
      @NonNull MaterialCardView cardClip, @NonNull FrameLayout cardFrame, @NonNull ImageView cardImage,
      @NonNull FrameLayout cardOuter, @NonNull ImageView cardPlay, @NonNull FrameLayout cardRoot,
      @NonNull TextView cardTitle, @NonNull TextView historyCardDetail,
      @NonNull TextView historyCardProgress, @NonNull View progressFill,
      @NonNull FrameLayout progressTrack) {
    this.rootView = rootView;
    this.cardBorder = cardBorder;
    this.cardClip = cardClip;
    this.cardFrame = cardFrame;
    this.cardImage = cardImage;
    this.cardOuter = cardOuter;
    this.cardPlay = cardPlay;
    this.cardRoot = cardRoot;
    this.cardTitle = cardTitle;
    this.historyCardDetail = historyCardDetail;
    this.historyCardProgress = historyCardProgress;
    this.progressFill = progressFill;
    this.progressTrack = progressTrack;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HistoryCardItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from a container and is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HistoryCardItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is given only so the root's layout params are built for it. Attachment stays false
    // here so inflate returns the layout root rather than parent, and attaching is done below
    // instead.
    View root = inflater.inflate(R.layout.history_card_item, parent, false);
    // If attachToParent is true, parent must not be null, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HistoryCardItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every step stores its ID in id before looking it up, so a break leaves id holding the first
    // ID not found. The order of the steps decides which ID is reported when several are missing.
    missingId: {
      id = R.id.card_border;
      View cardBorder = ViewBindings.findChildViewById(rootView, id);
      if (cardBorder == null) {
        break missingId;
      }

      id = R.id.card_clip;
      // The lookup searches the views below rootView. A view with this ID that is not a
      // MaterialCardView throws ClassCastException at this assignment.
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

      id = R.id.card_outer;
      FrameLayout cardOuter = ViewBindings.findChildViewById(rootView, id);
      if (cardOuter == null) {
        break missingId;
      }

      id = R.id.card_play;
      ImageView cardPlay = ViewBindings.findChildViewById(rootView, id);
      if (cardPlay == null) {
        break missingId;
      }

      // cardRoot is rootView itself, so it is cast rather than searched for. A root that is not a
      // FrameLayout throws ClassCastException here, before the remaining lookups.
      FrameLayout cardRoot = (FrameLayout) rootView;

      id = R.id.card_title;
      TextView cardTitle = ViewBindings.findChildViewById(rootView, id);
      if (cardTitle == null) {
        break missingId;
      }

      id = R.id.history_card_detail;
      TextView historyCardDetail = ViewBindings.findChildViewById(rootView, id);
      if (historyCardDetail == null) {
        break missingId;
      }

      id = R.id.history_card_progress;
      TextView historyCardProgress = ViewBindings.findChildViewById(rootView, id);
      if (historyCardProgress == null) {
        break missingId;
      }

      id = R.id.progress_fill;
      View progressFill = ViewBindings.findChildViewById(rootView, id);
      if (progressFill == null) {
        break missingId;
      }

      id = R.id.progress_track;
      FrameLayout progressTrack = ViewBindings.findChildViewById(rootView, id);
      if (progressTrack == null) {
        break missingId;
      }

      return new HistoryCardItemBinding((FrameLayout) rootView, cardBorder, cardClip, cardFrame,
          cardImage, cardOuter, cardPlay, cardRoot, cardTitle, historyCardDetail,
          historyCardProgress, progressFill, progressTrack);
    }
    // Reached only through a break. getResourceName turns the numeric ID into a package:type/entry
    // string, so with card_title absent the message ends in id/card_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
