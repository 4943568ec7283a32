/*
 * Three view-facing commands, each requesting one fixed font size.
 */
package app.live.model;

public interface FontSizeControls {
  void setFontSizeSmall();

  void setFontSizeMedium();

  void setFontSizeLarge();
}
