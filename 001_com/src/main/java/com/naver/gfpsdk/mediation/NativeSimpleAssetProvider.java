/*
 * Read-only access to a simple native ad's assets: a main image, extra texts and images looked up
 * by key, and an optional style option; every getter may return null.
 */
package com.naver.gfpsdk.mediation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.naver.gfpsdk.AdStyleOption;
import com.naver.gfpsdk.Image;
import com.naver.gfpsdk.LabelOption;

public interface NativeSimpleAssetProvider {

  @Nullable
  Image getImage();

  @Nullable
  String getExtraText(@NonNull String key);

  @Nullable
  LabelOption getExtraTextWithOption(@NonNull String key);

  @Nullable
  Image getExtraImage(@NonNull String key);

  @Nullable
  AdStyleOption getAdStyleOption();
}
