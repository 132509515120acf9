/*
 * Runtime-visible marker for adapter classes, declaring which render networks, creative formats,
 * product type and native subtype they serve.
 */
package com.naver.gfpsdk.mediation;

import com.naver.gfpsdk.internal.AdFormat;
import com.naver.gfpsdk.internal.AdNetwork;
import com.naver.gfpsdk.internal.AdType;
import com.naver.gfpsdk.internal.NativeAdType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the render, creative and product types that an adapter class supports.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Provider {

  AdNetwork[] renderType();

  AdFormat[] creativeType();

  /**
   * Defaults to BANNER here and NONE below when omitted; renderType and creativeType have no
   * default and must always be given.
   */
  AdType productType() default AdType.BANNER;

  NativeAdType renderSubType() default NativeAdType.NONE;

}
