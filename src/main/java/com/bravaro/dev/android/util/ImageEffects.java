/*
 * Options for image rendering: a blur threshold, a fit-to-bounds flag and an optional gradient
 * overlay with start and end colors, a coverage percent and an orientation. New instances come
 * only from Builder, and package-private getters expose the values to code in this package. The
 * public setters change the orientation and gradient colors of an existing instance in place and
 * return it for chaining.
 */
package com.bravaro.dev.android.util;

public class ImageEffects {

  /**
   * Shared instance with blur 13 and fitXY on; setters called on it change it for every holder of
   * this constant.
   */
  public static final ImageEffects ADAPTIVE_STRETCH = new Builder().blur(13).fitXY(true).build();

  private int blurThreshold;
  private boolean fitXY;
  private boolean gradient;
  private int gStartColor;
  private int gEndColor;
  private float gradientPercent;
  private boolean isPortrait;

  private ImageEffects() {
  }

  int getBlurThreshold() {
    return blurThreshold;
  }

  boolean fitXY() {
    return fitXY;
  }

  boolean gradient() {
    return gradient;
  }

  float gradientPercent() {
    return gradientPercent;
  }

  boolean isPortrait() {
    return isPortrait;
  }

  int gradientStartColor() {
    return gStartColor;
  }

  int gradientEndColor() {
    return gEndColor;
  }

  public static final class Builder {

    private ImageEffects imgEffects;

    public Builder() {
      this.imgEffects = new ImageEffects();
    }

    public Builder blur(int threshold) {
      imgEffects.blurThreshold = threshold;
      return this;
    }

    public Builder fitXY(boolean fit) {
      imgEffects.fitXY = fit;
      return this;
    }

    /**
     * Sets all gradient values and switches the gradient flag on; without this call the flag stays
     * false and both colors stay 0.
     */
    public Builder gradient(float percent, int startColor, int endColor, boolean isPortrait) {
      this.imgEffects.isPortrait = isPortrait;
      this.imgEffects.gradientPercent = percent;
      this.imgEffects.gStartColor = startColor;
      this.imgEffects.gEndColor = endColor;
      this.imgEffects.gradient = true;

      return this;
    }

    /**
     * Hands out the object and drops its own reference, so each Builder yields one instance; a
     * second build returns null, and any setter call afterwards throws NullPointerException.
     */
    public ImageEffects build() {
      ImageEffects i = this.imgEffects;
      this.imgEffects = null;
      return i;
    }
  }

  public ImageEffects setIsPortrait(final boolean isPortrait) {
    this.isPortrait = isPortrait;
    return this;
  }

  public ImageEffects setGStartColor(final int color) {
    this.gStartColor = color;
    return this;
  }

  public ImageEffects setGEndColor(final int color) {
    this.gEndColor = color;
    return this;
  }
}
