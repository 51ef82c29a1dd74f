/*
 * Turns the main activity layout into typed view references: inflate builds the view tree
 * unattached, optionally adds it to a parent, then passes the root to bind. bind finds the button
 * and web view by id and stores them with the root, which also serves as mainView. If a required
 * child is missing, bind throws with that view's resource name.
 */
package com.dalratra.app.androidApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalratra.app.androidApp.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  public final Button loadDalratra;

  @NonNull
  public final ConstraintLayout mainView;

  @NonNull
  public final WebView mainWebView;

  @NonNull
  private final ConstraintLayout rootView;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull Button loadDalratra,
      @NonNull ConstraintLayout mainView, @NonNull WebView mainWebView) {
    this.rootView = rootView;
    this.loadDalratra = loadDalratra;
    this.mainView = mainView;
    this.mainWebView = mainWebView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false returns the layout root itself, not the parent; the root is
    // added to the parent explicitly below when requested.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // id holds the first required view that could not be found, for the error message.
    int id;
    // Each failed lookup leaves this labeled block with id set to the missing view's id, so the
    // single error path after the block can name it.
    missingId: {
      id = R.id.loadDalratra;
      Button loadDalratra = ViewBindings.findChildViewById(rootView, id);
      if (loadDalratra == null) {
        break missingId;
      }

      // The root is used directly as mainView, so no lookup is needed.
      ConstraintLayout mainView = (ConstraintLayout) rootView;

      id = R.id.mainWebView;
      WebView mainWebView = ViewBindings.findChildViewById(rootView, id);
      if (mainWebView == null) {
        break missingId;
      }

      return new ActivityMainBinding((ConstraintLayout) rootView, loadDalratra, mainView,
          mainWebView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
