package com.calvirix.full;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
