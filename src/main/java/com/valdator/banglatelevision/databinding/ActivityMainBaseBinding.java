/*
 * Base binding for the main screen that holds three view references, the app bar, the drawer and
 * the navigation view, which a subclass passes in after locating them in the layout.
 */
package com.valdator.banglatelevision.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

public abstract class ActivityMainBaseBinding extends ViewDataBinding {
  public final View appBarMain;
  public final DrawerLayout drawerLayout;
  public final NavigationView navView;

  protected ActivityMainBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View appBarMain, DrawerLayout drawerLayout, NavigationView navView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.appBarMain = appBarMain;
    this.drawerLayout = drawerLayout;
    this.navView = navView;
  }
}
