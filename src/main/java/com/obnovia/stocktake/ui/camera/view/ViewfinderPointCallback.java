/*
 * Forwards each possible result point reported through ZXing's ResultPointCallback to the given
 * viewfinder view, which collects it until the view's next redraw.
 */
package com.obnovia.stocktake.ui.camera.view;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

public final class ViewfinderPointCallback implements ResultPointCallback {

  private final ViewfinderViewST viewfinderView;

  public ViewfinderPointCallback(ViewfinderViewST viewfinderView) {
    this.viewfinderView = viewfinderView;
  }

  @Override
  public void foundPossibleResultPoint(ResultPoint point) {
    viewfinderView.addPossibleResultPoint(point);
  }

}
