/*
 * Wraps a view tree inflated from the home_section_hero layout and exposes nineteen of its views
 * as typed, non-null fields; they include ImageViews, TextViews, nested LinearLayouts, a
 * FrameLayout, a plain View and a RecyclerView. The inflate overloads inflate the layout and pass
 * its root to bind, and bind may also receive a root inflated elsewhere from the same layout. bind
 * checks the IDs one by one in a fixed order and stops at the first missing one, naming it in a
 * NullPointerException, so a constructed instance holds every view. Unlike HistoryCardItemBinding
 * and HomeCardItemBinding, no public field refers to the FrameLayout root.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daldeno.R;

public final class HomeSectionHeroBinding implements ViewBinding {
  /**
   * Reachable only through getRoot; bind casts the inflated root to FrameLayout to fill it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView heroBg;

  @NonNull
  public final LinearLayout heroGenresRow;

  @NonNull
  public final ImageView heroImdbLogo;

  @NonNull
  public final TextView heroImdbRate;

  @NonNull
  public final TextView heroImdbTotal;

  @NonNull
  public final LinearLayout heroImdbWrap;

  @NonNull
  public final LinearLayout heroInfo;

  @NonNull
  public final RecyclerView heroList;

  @NonNull
  public final LinearLayout heroMetaRow;

  @NonNull
  public final TextView heroPlot;

  @NonNull
  public final TextView heroPosition;

  @NonNull
  public final View heroShade;

  @NonNull
  public final LinearLayout heroShelf;

  @NonNull
  public final LinearLayout heroShelfHeader;

  @NonNull
  public final FrameLayout heroStage;

  @NonNull
  public final TextView heroSubtitle;

  @NonNull
  public final TextView heroTitle;

  @NonNull
  public final TextView heroVoteWrap;

  @NonNull
  public final TextView heroYear;

  private HomeSectionHeroBinding(@NonNull FrameLayout rootView, @NonNull ImageView heroBg,
      @NonNull LinearLayout heroGenresRow, @NonNull ImageView heroImdbLogo,
      @NonNull TextView heroImdbRate, @NonNull TextView heroImdbTotal,
      @NonNull LinearLayout heroImdbWrap, @NonNull LinearLayout heroInfo,
      @NonNull RecyclerView heroList, @NonNull LinearLayout heroMetaRow,
      @NonNull TextView heroPlot, @NonNull TextView heroPosition, @NonNull View heroShade,
      @NonNull LinearLayout heroShelf, @NonNull LinearLayout heroShelfHeader,
      @NonNull FrameLayout heroStage, @NonNull TextView heroSubtitle, @NonNull TextView heroTitle,
      @NonNull TextView heroVoteWrap, @NonNull TextView heroYear) {
    this.rootView = rootView;
    this.heroBg = heroBg;
    this.heroGenresRow = heroGenresRow;
    this.heroImdbLogo = heroImdbLogo;
    this.heroImdbRate = heroImdbRate;
    this.heroImdbTotal = heroImdbTotal;
    this.heroImdbWrap = heroImdbWrap;
    this.heroInfo = heroInfo;
    this.heroList = heroList;
    this.heroMetaRow = heroMetaRow;
    this.heroPlot = heroPlot;
    this.heroPosition = heroPosition;
    this.heroShade = heroShade;
    this.heroShelf = heroShelf;
    this.heroShelfHeader = heroShelfHeader;
    this.heroStage = heroStage;
    this.heroSubtitle = heroSubtitle;
    this.heroTitle = heroTitle;
    this.heroVoteWrap = heroVoteWrap;
    this.heroYear = heroYear;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeSectionHeroBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with a null parent and no attaching, so the root keeps no layout params
    // from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeSectionHeroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so inflate hands back the layout root itself rather than
    // parent; parent only supplies layout params.
    View root = inflater.inflate(R.layout.home_section_hero, parent, false);
    // The manual addView needs a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeSectionHeroBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Any missing view breaks out of this block with id holding that view's ID, and every later
    // lookup is skipped. If hero_plot and hero_year were both missing, only hero_plot would be
    // reported, since it comes first.
    missingId: {
      id = R.id.hero_bg;
      // Lookups search the views below rootView. A match of the wrong class throws
      // ClassCastException at the assignment instead of breaking out.
      ImageView heroBg = ViewBindings.findChildViewById(rootView, id);
      if (heroBg == null) {
        break missingId;
      }

      id = R.id.hero_genres_row;
      LinearLayout heroGenresRow = ViewBindings.findChildViewById(rootView, id);
      if (heroGenresRow == null) {
        break missingId;
      }

      id = R.id.hero_imdb_logo;
      ImageView heroImdbLogo = ViewBindings.findChildViewById(rootView, id);
      if (heroImdbLogo == null) {
        break missingId;
      }

      id = R.id.hero_imdb_rate;
      TextView heroImdbRate = ViewBindings.findChildViewById(rootView, id);
      if (heroImdbRate == null) {
        break missingId;
      }

      id = R.id.hero_imdb_total;
      TextView heroImdbTotal = ViewBindings.findChildViewById(rootView, id);
      if (heroImdbTotal == null) {
        break missingId;
      }

      id = R.id.hero_imdb_wrap;
      LinearLayout heroImdbWrap = ViewBindings.findChildViewById(rootView, id);
      if (heroImdbWrap == null) {
        break missingId;
      }

      id = R.id.hero_info;
      LinearLayout heroInfo = ViewBindings.findChildViewById(rootView, id);
      if (heroInfo == null) {
        break missingId;
      }

      id = R.id.hero_list;
      // heroList must be a RecyclerView; any other class with this ID fails the assignment.
      RecyclerView heroList = ViewBindings.findChildViewById(rootView, id);
      if (heroList == null) {
        break missingId;
      }

      id = R.id.hero_meta_row;
      LinearLayout heroMetaRow = ViewBindings.findChildViewById(rootView, id);
      if (heroMetaRow == null) {
        break missingId;
      }

      id = R.id.hero_plot;
      TextView heroPlot = ViewBindings.findChildViewById(rootView, id);
      if (heroPlot == null) {
        break missingId;
      }

      id = R.id.hero_position;
      TextView heroPosition = ViewBindings.findChildViewById(rootView, id);
      if (heroPosition == null) {
        break missingId;
      }

      id = R.id.hero_shade;
      // heroShade is typed only as View, so any view class with this ID is accepted.
      View heroShade = ViewBindings.findChildViewById(rootView, id);
      if (heroShade == null) {
        break missingId;
      }

      id = R.id.hero_shelf;
      LinearLayout heroShelf = ViewBindings.findChildViewById(rootView, id);
      if (heroShelf == null) {
        break missingId;
      }

      id = R.id.hero_shelf_header;
      LinearLayout heroShelfHeader = ViewBindings.findChildViewById(rootView, id);
      if (heroShelfHeader == null) {
        break missingId;
      }

      id = R.id.hero_stage;
      FrameLayout heroStage = ViewBindings.findChildViewById(rootView, id);
      if (heroStage == null) {
        break missingId;
      }

      id = R.id.hero_subtitle;
      TextView heroSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (heroSubtitle == null) {
        break missingId;
      }

      id = R.id.hero_title;
      TextView heroTitle = ViewBindings.findChildViewById(rootView, id);
      if (heroTitle == null) {
        break missingId;
      }

      id = R.id.hero_vote_wrap;
      TextView heroVoteWrap = ViewBindings.findChildViewById(rootView, id);
      if (heroVoteWrap == null) {
        break missingId;
      }

      id = R.id.hero_year;
      TextView heroYear = ViewBindings.findChildViewById(rootView, id);
      if (heroYear == null) {
        break missingId;
      }

      // The cast of rootView throws ClassCastException if the root is not a FrameLayout; it runs
      // only after all lookups succeed.
      return new HomeSectionHeroBinding((FrameLayout) rootView, heroBg, heroGenresRow, heroImdbLogo,
          heroImdbRate, heroImdbTotal, heroImdbWrap, heroInfo, heroList, heroMetaRow, heroPlot,
          heroPosition, heroShade, heroShelf, heroShelfHeader, heroStage, heroSubtitle, heroTitle,
          heroVoteWrap, heroYear);
    }
    // getResourceName gives the missing ID as a package:type/entry string, so the message ends in,
    // for example, id/hero_shade.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
