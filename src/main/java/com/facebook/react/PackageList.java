package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;
import java.util.List;

/**
 * The autolinked package list, which React Native's autolinking generates in a normal build.
 * Nothing is autolinked in this app, so it holds React Native's own main package alone.
 */
public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {
  }

  /** Returns a new list that the caller may extend with its own packages. */
  public List<ReactPackage> getPackages() {
    List<ReactPackage> packages = new ArrayList<>();
    packages.add(new MainReactPackage());
    return packages;
  }
}
