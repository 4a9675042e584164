/*
 * Animates ViewPager pages by position: pages fully off screen are hidden and the page in [-1,0]
 * is shown unchanged. A page in (0,1] fades, shrinks toward MIN_SCALE and is translated against
 * the swipe so it stays in place while the neighbouring page slides over it.
 */
package calnodor.com.app.interfaz;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * CLASE QUE SE ENCARGA DEL EFECTO AL DESLIZAR UN VIEWPAGER.
 * ESTILO SPLIT.
 */

public class DepthPageTransformer implements ViewPager.PageTransformer {
    private static float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();

        if (position < -1) { // [-Infinity,-1)
            view.setAlpha(0);
        } else if (position <= 0) { // [-1,0]
            view.setAlpha(1);
            view.setTranslationX(0);
            view.setScaleX(1);
            view.setScaleY(1);
        } else if (position <= 1) { // (0,1]
            view.setAlpha(1 - position);
            view.setTranslationX(pageWidth * -position);
            // Example: at position 0.5 alpha is 0.5, translation is minus half the width, and
            // scale is 0.75 + 0.25 × 0.5 = 0.875.
            float scaleFactor = MIN_SCALE
                    + (1 - MIN_SCALE) * (1 - Math.abs(position));
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
        } else { // (1,+Infinity]
            view.setAlpha(0);
        }
    }

}
