/*
 * Static forwarders that each make one Android View call on an AppBarLayout, BottomAppBar,
 * RecyclerView or ViewPager2 and return its result unchanged. They read the animator, foreground
 * and outline provider, set focus flags and shadow colors, and save styleable attribute data,
 * keeping no state.
 */
package androidx.tracing;

import android.animation.StateListAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewOutlineProvider;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomappbar.BottomAppBar;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * Returns whatever animator the view holds, which may be null when none is set.
     */
    public static /* synthetic */ StateListAnimator m(AppBarLayout appBarLayout) {
        return appBarLayout.getStateListAnimator();
    }

    public static /* synthetic */ Drawable m_2(AppBarLayout appBarLayout) {
        return appBarLayout.getForeground();
    }

    public static /* synthetic */ ViewOutlineProvider m_3(AppBarLayout appBarLayout) {
        return appBarLayout.getOutlineProvider();
    }

    /**
     * Arguments pass through in order; the two ints are the default style attribute and default
     * style resource.
     */
    public static void m(RecyclerView recyclerView, Context context, int[] iArr, AttributeSet attributeSet, TypedArray typedArray, int i, int i2) {
        recyclerView.saveAttributeDataForStyleable(context, iArr, attributeSet, typedArray, i, i2);
    }

    public static /* synthetic */ void m(ViewPager2 viewPager2, Context context, int[] iArr, AttributeSet attributeSet, TypedArray typedArray, int i, int i2) {
        viewPager2.saveAttributeDataForStyleable(context, iArr, attributeSet, typedArray, i, i2);
    }

    public static /* synthetic */ void m(AppBarLayout appBarLayout, boolean z) {
        appBarLayout.setKeyboardNavigationCluster(z);
    }

    /**
     * The int is a packed ARGB color for the ambient shadow; m$1 sets the spot shadow instead.
     */
    public static /* synthetic */ void m(BottomAppBar bottomAppBar, int i) {
        bottomAppBar.setOutlineAmbientShadowColor(i);
    }

    /**
     * Counterpart of the boolean m overload, setting touchscreen focus blocking rather than the
     * keyboard cluster flag.
     */
    public static /* synthetic */ void m$1(AppBarLayout appBarLayout, boolean z) {
        appBarLayout.setTouchscreenBlocksFocus(z);
    }

    public static /* synthetic */ void m$1(BottomAppBar bottomAppBar, int i) {
        bottomAppBar.setOutlineSpotShadowColor(i);
    }
}
