package org.osmdroid.bonuspack.overlays;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * Extends Marker overlay to display a label to the right of the icon.
 * @see Marker
 */
public class MarkerLabeled extends Marker {


    protected Resources mResource;

    /** Background color of the label */
    protected int labelBackgroundColor;

    /** Color of the label text */
    protected int labelForegroundColor;

    /** Font size of the label text */
    protected int mFontSize;

    /** Bitmap of the marker icon */
    protected Bitmap mMarkerIcon;

    public MarkerLabeled(MapView mapView) {
        super(mapView);
        labelBackgroundColor = 0; //transparent
        labelForegroundColor = Color.BLACK;
        mFontSize = 18;
        mResource = mapView.getContext().getResources();
    }

    /**
     * Rebuilds the drawable from icon, title, colors and font size; a null title draws an empty
     * label.
     */
    protected void updateIcon(){
        int w=0, h=0;
        if (mMarkerIcon != null) {
            w = mMarkerIcon.getWidth();
            h = mMarkerIcon.getHeight();
        }

        //prepare all the paint styles...
        Paint recPaint = new Paint();
        recPaint.setColor(labelBackgroundColor);
        Paint labelPaint = new Paint();
        labelPaint.setTextSize(mFontSize);
        labelPaint.setColor(labelForegroundColor);
        labelPaint.setAntiAlias(true);
        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        labelPaint.setTextAlign(Paint.Align.LEFT);
        String label = getTitle();
        if (label == null)
            label = "";
        float textWidth = labelPaint.measureText(label);
        textWidth = (int)(textWidth+0.5f);
        float baseline = (int)(-labelPaint.ascent() + 0.5f);
        // Height is ascent plus descent, each rounded, so the baseline leaves room above and
        // textHeight covers the full text height; e.g. ascent -17, descent 4 gives 17 and 21.
        float textHeight = (int)(labelPaint.descent() + baseline + 0.5f);

        //draw labeled icon
        Bitmap newBitmap = Bitmap.createBitmap(Math.max(1, (int)textWidth+w), (int)textHeight+h, Bitmap.Config.ARGB_8888);
        Canvas g = new Canvas(newBitmap);
        g.drawPaint(recPaint);
        if (mMarkerIcon != null)
            g.drawBitmap(mMarkerIcon, 0, 0, null);
        // Text starts at the icon's right edge on that baseline, so glyph tops sit on row zero.
        g.drawText(label, w, baseline, labelPaint);

        super.setIcon(new BitmapDrawable(mResource, newBitmap));
    }

    /**
     * Only stores the bitmap; nothing is redrawn until setTitle or setLabelFontSize calls
     * updateIcon.
     */
    public void setIcon(Bitmap icon) {
        mMarkerIcon = icon;
    }

    @Override public void setTitle(String title) {
        super.setTitle(title);
        updateIcon();
    }

    public void setLabelFontSize(int pixels){
        mFontSize = pixels;
        updateIcon();
    }

    @Override public void onDetach(MapView mapView) {
        mResource = null;
        mMarkerIcon = null;
        super.onDetach(mapView);
    }

}
