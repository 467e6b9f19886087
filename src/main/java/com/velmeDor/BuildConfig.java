package com.velmeDor;

/** 自动生成的配置常数.不建议编辑 */
public final class BuildConfig {
  public static final boolean DEBUG = true;
}
