package com.VelmeTec.l;

import android.app.Activity;
import android.os.Handler;

import com.VelmeTec.GameSurfaceView;

/**
 * One loading dialog shared by all callers. show() creates it on the UI thread, while dismiss()
 * may run on another thread.
 */
public final class ProgressManager {
  private static final int LOADING_BAR_FLAG            = 1 << 0;
  private static final int LOADING_BAR_INDETERMINATE_FLAG = 1 << 1;
  private static final int LOADING_BAR_CANCELABLE_FLAG = 1 << 2;
  protected static Handler handler;
  protected static String message;
  protected static boolean showing;
  protected static LoadingDialog dialog;
  private static int flags;
  private static boolean visible;

  public static void init() {
    handler = new Handler();
    dialog = null;
    showing = false;
    flags = 0;
    visible = false;
  }

  public static void setMessage(final String s) {
    message = null;
    message = s;
  }

  /**
   * init() must run again afterwards to recreate the handler.
   */
  public static void reset() {
    handler = null;
    message = null;
    visible = false;
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }
  }

  public static void enableFlag() {
    flags |= LOADING_BAR_CANCELABLE_FLAG;
  }

  /**
   * visible is set before posting, so a dismiss() that arrives before the runnable runs clears it.
   * The runnable then closes the dialog right after creating it. A show() while one is already
   * posted adds no second dialog. show, dismiss and the runnable hold the class lock, so dismiss()
   * never sees the dialog half made.
   */
  public static synchronized void show() {
    if (dialog == null && !visible) {
      final Activity activity = GameSurfaceView.getActivity();
      visible = true;
      activity.runOnUiThread(new Runnable() {
        public void run() {
          synchronized (ProgressManager.class) {
            showing = true;
            // The progress bar is indeterminate only when that flag bit is set.
            boolean showEnabled = ((flags & LOADING_BAR_INDETERMINATE_FLAG) != 0) ? true : false;
            String text = ((flags & LOADING_BAR_FLAG) == 0 && message != null) ? message : null;
            dialog = LoadingDialog.create(activity, showEnabled);
            /* dismiss() may have been called while the dialog was being created
             */
            if (visible == false) {
              dialog.dismiss();
              dialog = null;
            }
            showing = false;
          }
        }
      });
    }
  }

  public static synchronized void dismiss() {
    if (dialog == null) {
      /* the show method maybe just called */
      if (visible) visible = false;
    }
    else {
      // The class lock waits for the UI runnable to finish, since LoadingDialog.create cannot be
      // interrupted midway.
      while (showing) /* wait if the create method is called we can't cancel it */
        Thread.yield();
      dialog.dismiss();
      dialog = null;
      visible = false;
    }
  }
}
