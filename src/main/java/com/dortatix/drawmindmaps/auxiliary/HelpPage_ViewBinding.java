/*
 * ButterKnife binding for HelpPage: the constructor finds webview1 in the window's view tree and
 * assigns it to the activity's field, and unbind clears that field.
 */
package com.dortatix.drawmindmaps.auxiliary;

import android.view.View;
import android.webkit.WebView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dortatix.drawmindmaps.R;

public class HelpPage_ViewBinding implements Unbinder {
  private HelpPage target;

  @UiThread
  public HelpPage_ViewBinding(HelpPage target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public HelpPage_ViewBinding(HelpPage target, View source) {
    this.target = target;

    target.webView = Utils.findRequiredViewAsType(source, R.id.webview1, "field 'webView'", WebView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HelpPage target = this.target;
    // A second unbind throws, because the first one nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webView = null;
  }
}
