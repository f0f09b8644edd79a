/*
 * Wraps the activity_splash layout in an object whose fields point at its logo, container,
 * progress bar, stage and version texts, error text and retry button. inflate turns the layout
 * resource into views and passes the top view to bind. bind resolves every child by ID and returns
 * a binding only when all seven are present; otherwise it throws an exception that names the
 * missing ID. Callers may also call bind directly on a view they inflated themselves.
 */
package com.daldeno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daldeno.R;

public final class ActivitySplashBinding implements ViewBinding {
  /**
   * Top FrameLayout; no public field exposes it here, so getRoot is the only way to reach it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final Button retryBtn;

  @NonNull
  public final LinearLayout splashContainer;

  @NonNull
  public final ImageView splashLogo;

  @NonNull
  public final TextView stageText;

  @NonNull
  public final TextView versionText;

  private ActivitySplashBinding(@NonNull FrameLayout rootView, @NonNull TextView errorText,
      @NonNull ProgressBar progress, @NonNull Button retryBtn,
      @NonNull LinearLayout splashContainer, @NonNull ImageView splashLogo,
      @NonNull TextView stageText, @NonNull TextView versionText) {
    this.rootView = rootView;
    this.errorText = errorText;
    this.progress = progress;
    this.retryBtn = retryBtn;
    this.splashContainer = splashContainer;
    this.splashLogo = splashLogo;
    this.stageText = stageText;
    this.versionText = versionText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    // When true, the view is added with addView and so takes the LayoutParams the inflater built
    // for this parent; parent must then be non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The label lets any failed lookup jump past the constructor to the error path with id still
    // set; for example, a layout that has error_text and progress but lacks retry_btn reports
    // retry_btn.
    missingId: {
      id = R.id.error_text;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.retry_btn;
      Button retryBtn = ViewBindings.findChildViewById(rootView, id);
      if (retryBtn == null) {
        break missingId;
      }

      id = R.id.splash_container;
      LinearLayout splashContainer = ViewBindings.findChildViewById(rootView, id);
      if (splashContainer == null) {
        break missingId;
      }

      id = R.id.splash_logo;
      ImageView splashLogo = ViewBindings.findChildViewById(rootView, id);
      if (splashLogo == null) {
        break missingId;
      }

      id = R.id.stage_text;
      TextView stageText = ViewBindings.findChildViewById(rootView, id);
      if (stageText == null) {
        break missingId;
      }

      id = R.id.version_text;
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      // The cast assumes the layout's top view is a FrameLayout; any other type throws
      // ClassCastException here.
      return new ActivitySplashBinding((FrameLayout) rootView, errorText, progress, retryBtn,
          splashContainer, splashLogo, stageText, versionText);
    }
    // Runs only after a break, turning the numeric ID into a readable resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
