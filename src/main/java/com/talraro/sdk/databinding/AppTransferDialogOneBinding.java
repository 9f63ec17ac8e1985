/*
 * Inflates the transfer dialog's LinearLayout layout and looks up its download button and
 * remind-later text once. Callers then set listeners on the fields and use getRoot as the content.
 */
package com.talraro.sdk.databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.talraro.sdk.R;

/**
 * View binding for res/layout/app_transfer_dialog_one.xml, written by hand in the generator's shape.
 */
public final class AppTransferDialogOneBinding {
  private final LinearLayout rootView;

  public final Button btnDownload;

  public final TextView tvRemindLater;

  /**
   * Each field holds whatever findViewById returns for that id within this root, fixed at
   * construction.
   */
  private AppTransferDialogOneBinding(LinearLayout rootView) {
    this.rootView = rootView;
    this.btnDownload = rootView.findViewById(R.id.btnDownload);
    this.tvRemindLater = rootView.findViewById(R.id.tvRemindLater);
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's layout attributes have no parent to apply them. A non-LinearLayout
   * root fails the cast.
   */
  public static AppTransferDialogOneBinding inflate(LayoutInflater inflater) {
    return new AppTransferDialogOneBinding((LinearLayout) inflater.inflate(R.layout.app_transfer_dialog_one, null, false));
  }
}
