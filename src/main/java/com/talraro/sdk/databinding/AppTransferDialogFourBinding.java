/*
 * Inflates the transfer dialog's LinearLayout layout and looks up its download and close buttons
 * once. Callers call inflate, read the public fields and add getRoot to a dialog.
 */
package com.talraro.sdk.databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import com.talraro.sdk.R;

/**
 * View binding for res/layout/app_transfer_dialog_four.xml, written by hand in the generator's shape.
 */
public final class AppTransferDialogFourBinding {
  private final LinearLayout rootView;

  public final Button btnDownload;

  public final Button btnClose;

  private AppTransferDialogFourBinding(LinearLayout rootView) {
    this.rootView = rootView;
    this.btnDownload = rootView.findViewById(R.id.btnDownload);
    this.btnClose = rootView.findViewById(R.id.btnClose);
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's layout attributes have no parent to apply them. The cast throws
   * ClassCastException if the layout's root is not a LinearLayout.
   */
  public static AppTransferDialogFourBinding inflate(LayoutInflater inflater) {
    return new AppTransferDialogFourBinding((LinearLayout) inflater.inflate(R.layout.app_transfer_dialog_four, null, false));
  }
}
