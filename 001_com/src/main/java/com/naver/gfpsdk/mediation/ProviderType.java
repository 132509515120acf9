/*
 * Lists the mediation providers, each optionally tied to an AdNetwork render type and a parameter
 * key, and resolves a provider from its name or render type.
 */
package com.naver.gfpsdk.mediation;

import androidx.annotation.Nullable;

import com.naver.gfpsdk.internal.AdNetwork;

public enum ProviderType {

  /**
   * NDA, NDA_VIDEO and PREBID have no render type; constants given no string get a null paramKey.
   */
  NDA, NDA_VIDEO, PREBID("prebid"), DFP(AdNetwork.DFP), IMA(AdNetwork.IMA), FAN(AdNetwork.FAN, "fb"),
  INMOBI(AdNetwork.INMOBI), UNITY(AdNetwork.UNITY), APPLOVIN(AdNetwork.APPLOVIN),
  VUNGLE(AdNetwork.VUNGLE, "vungle"), DT(AdNetwork.DT, "dt"), IS(AdNetwork.IS), APS(AdNetwork.APS, "amznhb"),
  LAN(AdNetwork.LAN), CHARTBOOST(AdNetwork.CHARTBOOST, "cb"), BIDMACHINE(AdNetwork.BIDMACHINE, "bm"),
  PANGLE(AdNetwork.PANGLE, "pangle"), TEADS(AdNetwork.TEADS);

  @Nullable
  public final AdNetwork c2sRenderType;
  @Nullable
  public final String paramKey;

  ProviderType() {
    this(null, null);
  }

  ProviderType(@Nullable AdNetwork c2sRenderType) {
    this(c2sRenderType, null);
  }

  ProviderType(@Nullable String paramKey) {
    this(null, paramKey);
  }

  ProviderType(@Nullable AdNetwork c2sRenderType, @Nullable String paramKey) {
    this.c2sRenderType = c2sRenderType;
    this.paramKey = paramKey;
  }

  @Nullable
  public static ProviderType parse(@Nullable String value) {
    // Matches the constant name ignoring case, so "fan" or "FAN" gives FAN; null or unknown input
    // matches nothing and yields null.
    for (ProviderType providerType : values()) {
      if (providerType.name().equalsIgnoreCase(value)) {
        return providerType;
      }
    }
    return null;
  }

  @Nullable
  public static ProviderType fromRenderType(@Nullable AdNetwork c2sRenderType) {
    // This check is needed because NDA, NDA_VIDEO and PREBID all have a null c2sRenderType;
    // without it a null input would return NDA.
    if (c2sRenderType == null) {
      return null;
    }

    // Returns the first constant in declaration order whose render type is the same enum value.
    for (ProviderType providerType : values()) {
      if (providerType.c2sRenderType == c2sRenderType) {
        return providerType;
      }
    }
    return null;
  }

  @Nullable
  public static ProviderType fromRenderType(@Nullable String renderType) {
    // The label is converted by AdNetwork.fromLabel and then matched like the enum overload, null
    // results included.
    final AdNetwork c2sRenderType = AdNetwork.fromLabel(renderType);
    return fromRenderType(c2sRenderType);
  }

  public static ProviderType[] getAllTypes() {
    // Builds a new array on each call, holding all 18 constants in declaration order, so callers
    // may modify it.
    return new ProviderType[]{
        NDA, NDA_VIDEO, PREBID, DFP, IMA, FAN, INMOBI, UNITY, APPLOVIN, VUNGLE, DT, IS, APS, LAN,
        CHARTBOOST, BIDMACHINE, PANGLE, TEADS
    };
  }
}
