/*
 * Data binding for the main layout that has no variables, so its only work is locating views and
 * tracking a single dirty flag. The public constructor maps three views: index 0 is the root
 * drawer, and indexes 1 and 2 are the app bar and navigation view listed in sViewsWithIds. The
 * private constructor hands them to the base class and then marks the binding dirty.
 */
package com.valdator.banglatelevision.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;

import com.valdator.banglatelevision.R;
import com.google.android.material.navigation.NavigationView;

public class ActivityMainBinding extends ActivityMainBaseBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.appBarMain, 1);
        sViewsWithIds.put(R.id.nav_view, 2);
    }
    /**
     * Starts at -1 so hasPendingBindings reports true before the first executeBindings call.
     */
    private long mDirtyFlags = -1L;

    public ActivityMainBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ActivityMainBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (View) bindings[1]
            , (DrawerLayout) bindings[0]
            , (NavigationView) bindings[2]
            );
        // Clears the tag on the root drawer before setRootTag attaches this binding to the root
        // view.
        this.drawerLayout.setTag(null);
        setRootTag(root);
        markDirty();
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
                // No views depend on variables, so running the bindings only clears the flag.
                mDirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the flag before calling requestRebind(), so the flag already shows a change by the time requestRebind() runs.
     */
    public void markDirty() {
        synchronized(this) {
            mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public void invalidateAll() {
        markDirty();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returns false for every id because the layout declares no variables.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

}
