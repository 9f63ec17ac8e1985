/*
 * Inflates the transfer dialog's LinearLayout layout and looks up its app icon and download button
 * once. Callers read the fields and show getRoot.
 */
package com.talraro.sdk.databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.talraro.sdk.R;

/**
 * View binding for res/layout/app_transfer_dialog_three.xml, written by hand in the generator's shape.
 */
public final class AppTransferDialogThreeBinding {
  private final LinearLayout rootView;

  public final ImageView appIcon;

  public final Button btnDownload;

  /**
   * Each lookup runs once here, so the fields stay tied to this one inflated tree.
   */
  private AppTransferDialogThreeBinding(LinearLayout rootView) {
    this.rootView = rootView;
    this.appIcon = rootView.findViewById(R.id.appIcon);
    this.btnDownload = rootView.findViewById(R.id.btnDownload);
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's layout attributes have no parent to apply them. A root that is not
   * a LinearLayout throws ClassCastException on the cast.
   */
  public static AppTransferDialogThreeBinding inflate(LayoutInflater inflater) {
    return new AppTransferDialogThreeBinding((LinearLayout) inflater.inflate(R.layout.app_transfer_dialog_three, null, false));
  }
}
