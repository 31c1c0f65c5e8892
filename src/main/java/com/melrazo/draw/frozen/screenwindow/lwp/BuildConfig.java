package com.melrazo.draw.frozen.screenwindow.lwp;

public final class BuildConfig {

  public static final boolean DEBUG = false;

}
