package com.dallaria.sans.vin.DESCRIPIX.UI;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * The photo view of the main screen: pinch zoom and panning over the photo fitted in the view.
 * The zoom is 1 for the whole photo fitted and grows up to ZOOM_MAX.
 */
public class ZoomImageView extends AppCompatImageView {

    private static final float ZOOM_MAX = 5f;
    private final Matrix matrice = new Matrix();
    private final ScaleGestureDetector detecteurZoom;
    private float zoom = 1f;
    private float dernierX, dernierY;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        detecteurZoom = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is bounded so that the zoom stays between the fitted photo and ZOOM_MAX.
                float facteur = Math.max(1f, Math.min(zoom * detector.getScaleFactor(), ZOOM_MAX)) / zoom;
                zoom *= facteur;
                matrice.postScale(facteur, facteur, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrice);
                return true;
            }
        });
    }

    /**
     * Back to the whole photo, fitted and centred in the view.
     */
    public void resetZoom() {
        Drawable drawable = getDrawable();
        zoom = 1f;
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float echelle = Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
        matrice.setScale(echelle, echelle);
        matrice.postTranslate((getWidth() - echelle * drawable.getIntrinsicWidth()) / 2, (getHeight() - echelle * drawable.getIntrinsicHeight()) / 2);
        setImageMatrix(matrice);
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * The photo's pixel under a point of the view, at any zoom.
     */
    public float[] getPixelImage(float x, float y) {
        float[] point = {x, y};
        Matrix inverse = new Matrix();
        matrice.invert(inverse);
        inverse.mapPoints(point);
        // The drawable may be scaled for the screen density: back to the bitmap's own pixels.
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable && drawable.getIntrinsicWidth() > 0) {
            float densite = (float) ((BitmapDrawable) drawable).getBitmap().getWidth() / drawable.getIntrinsicWidth();
            point[0] *= densite;
            point[1] *= densite;
        }
        return point;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detecteurZoom.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !detecteurZoom.isInProgress() && zoom > 1f) {
            matrice.postTranslate(event.getX() - dernierX, event.getY() - dernierY);
            setImageMatrix(matrice);
        }
        dernierX = event.getX();
        dernierY = event.getY();
        return true;
    }
}
