/*
 * Shows a dialog that cannot be cancelled, with a transparent background and a progress spinner,
 * built from a style and a layout resource. create builds, configures and shows it in one call and
 * returns it so the caller can close it later.
 */
package com.VelmeTec.l;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

import com.facebook.android.R;

public final class LoadingDialog extends Dialog {
  private LoadingDialog(Context context) {
    super(context, R.style.spinnerProgressBar);
	setContentView(R.layout.loading_bar);
  }
  
  public static LoadingDialog create(Context context, boolean showEnabled) {
	LoadingDialog waitingDialog = new LoadingDialog(context);
	Window window = waitingDialog.getWindow();
	// ColorDrawable(0) is fully transparent, so only the spinner is visible.
	window.setBackgroundDrawable(new ColorDrawable(0));
	waitingDialog.setTitle(null);
	waitingDialog.setCancelable(false);

	ProgressBar progressBar = new ProgressBar(context);
	progressBar.setIndeterminate(showEnabled);
	waitingDialog.addContentView(progressBar,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
	waitingDialog.show();
	
	return waitingDialog;
  }
}
