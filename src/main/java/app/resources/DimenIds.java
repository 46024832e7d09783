/*
 * Holds two dimension resource ids as fixed integer constants.
 */
package app.resources;

public abstract class DimenIds {
  public static final int dimenMargin = 2131165277;

  public static final int dimenPadding = 2131165278;
};
