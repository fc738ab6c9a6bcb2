/*
 * Adds the text, rating and image fields that a native ad layout reads, which subclasses fill when
 * an ad loads. It also declares hooks to fetch an ad and to bind or unbind the caller's view.
 */
package com.selbelix.library.ad.base;

import android.graphics.Bitmap;
import android.view.View;

public abstract class NativeAdBase extends AdBase {

  public String title;
  public String body;
  /**
   * Default that applies until a subclass sets its own rating.
   */
  public float starRating = 1.0f;
  public String callToAction;
  public Bitmap icon;
  public Bitmap coverImage;
  public String iconUrl;
  public String coverUrl;

  public abstract void registerView(View view);

  public abstract void unregisterView();

  public abstract void fetch();

  public String getTitle() {
    return title;
  }

  public String getBody() {
    return body;
  }

  public String getCallToAction() {
    return callToAction;
  }

  public Bitmap getIcon() {
    return icon;
  }

  public String getIconUrl() {
    return iconUrl;
  }

  public String getCoverUrl() {
    return coverUrl;
  }

  /**
   * Null unless a subclass supplies a choices view.
   */
  public View getAdChoicesView() {
    return null;
  }
}
