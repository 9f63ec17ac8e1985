/*
 * Inflates the transfer dialog's LinearLayout layout and looks up its app icon and download view
 * once. Callers use the fields and getRoot.
 */
package com.talraro.sdk.databinding;

import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.talraro.sdk.R;

/**
 * View binding for res/layout/app_transfer_dialog_two.xml, written by hand in the generator's shape.
 */
public final class AppTransferDialogTwoBinding {
  private final LinearLayout rootView;

  public final ImageView appIcon;

  /**
   * Typed as TextView, not Button, so callers get TextView methods only; a click listener still
   * attaches as on any View.
   */
  public final TextView btnDownload;

  private AppTransferDialogTwoBinding(LinearLayout rootView) {
    this.rootView = rootView;
    this.appIcon = rootView.findViewById(R.id.appIcon);
    this.btnDownload = rootView.findViewById(R.id.btnDownload);
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's layout attributes have no parent to apply them. A non-LinearLayout
   * root fails the cast.
   */
  public static AppTransferDialogTwoBinding inflate(LayoutInflater inflater) {
    return new AppTransferDialogTwoBinding((LinearLayout) inflater.inflate(R.layout.app_transfer_dialog_two, null, false));
  }
}
