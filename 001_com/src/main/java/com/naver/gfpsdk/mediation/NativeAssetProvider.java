/*
 * Adds the standard native text assets and an icon to the simple asset set. Each text asset has a
 * plain string getter and a LabelOption variant, and every getter may return null.
 */
package com.naver.gfpsdk.mediation;

import androidx.annotation.Nullable;

import com.naver.gfpsdk.Image;
import com.naver.gfpsdk.LabelOption;

public interface NativeAssetProvider extends NativeSimpleAssetProvider {

  @Nullable
  String getAdvertiserName();

  @Nullable
  LabelOption getAdvertiserNameWithOption();

  @Nullable
  String getTitle();

  @Nullable
  LabelOption getTitleWithOption();

  @Nullable
  String getBody();

  @Nullable
  LabelOption getBodyWithOption();

  /**
   * If it is true, the adapter handles the body text rendering itself.
   */
  default boolean isBodyHandled() {
    // Implementations that do not override this report that they leave body text rendering
    // unhandled.
    return false;
  }

  @Nullable
  Image getIcon();

  @Nullable
  String getCallToAction();

  @Nullable
  LabelOption getCallToActionWithOption();

  @Nullable
  String getSocialContext();

  @Nullable
  LabelOption getSocialContextWithOption();

  @Nullable
  String getNotice();

  @Nullable
  LabelOption getNoticeWithOption();

}
