// Stand-in for the Baidu map SDK (not served by any registry): only the members the app calls.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * The map view. The stand-in draws a plain background with the centre and zoom as text, and
 * hands touches to the map model; lifecycle calls only track state.
 */
public class MapView extends FrameLayout {
    private final BaiduMap map = new BaiduMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean zoomControls = true;

    public MapView(Context context) { this(context, null); }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(0xE8, 0xEC, 0xE0));
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(28f);
    }

    public BaiduMap getMap() { return map; }
    public void showZoomControls(boolean show) { this.zoomControls = show; }
    public void showScaleControl(boolean show) {}
    public void onResume() {}
    public void onPause() {}
    public void onDestroy() { map.clear(); }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        MapStatus s = map.getMapStatus();
        canvas.drawText(String.format("%.5f, %.5f  z%.0f", s.target.latitude, s.target.longitude, s.zoom), 16, 40, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        map.dispatchTouch(event);
        return true;
    }
}
