package com.talraro.sdk.databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.talraro.sdk.R;

/**
 * View binding for res/layout/app_update_dialog_one.xml, written by hand in the generator's shape.
 */
public final class AppUpdateDialogOneBinding {
  private final LinearLayout rootView;

  public final ImageView appIcon;

  public final TextView tvTitle;

  public final TextView tvBody;

  public final Button btnUpdate;

  public final TextView tvRemindLater;

  private AppUpdateDialogOneBinding(LinearLayout rootView) {
    this.rootView = rootView;
    this.appIcon = rootView.findViewById(R.id.appIcon);
    this.tvTitle = rootView.findViewById(R.id.tvTitle);
    this.tvBody = rootView.findViewById(R.id.tvBody);
    this.btnUpdate = rootView.findViewById(R.id.btnUpdate);
    this.tvRemindLater = rootView.findViewById(R.id.tvRemindLater);
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static AppUpdateDialogOneBinding inflate(LayoutInflater inflater) {
    return new AppUpdateDialogOneBinding((LinearLayout) inflater.inflate(R.layout.app_update_dialog_one, null, false));
  }
}
