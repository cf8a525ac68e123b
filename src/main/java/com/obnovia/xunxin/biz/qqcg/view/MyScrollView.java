/*
 * ScrollView whose touch interception compares movement summed over each gesture, and which passes
 * scroll changes to a ScrollViewListener when one is set.
 */
package com.obnovia.xunxin.biz.qqcg.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MyScrollView  extends ScrollView{  

    private float lastX, lastY; 
     private float TotalX=0, TotalY=0; 
     // Leaves mostly horizontal drags to the children instead of intercepting them
     @Override 
     public boolean onInterceptTouchEvent (MotionEvent event) { 
         switch(event.getAction()) { 
             case MotionEvent.ACTION_DOWN: 
                     // Each gesture starts with fresh totals, and the down event still reaches the
                     // base class so it can begin tracking a scroll.
                     TotalX=TotalY=0;
                 lastX = event.getX(); 
                 lastY = event.getY(); 
                 break; 
             case MotionEvent.ACTION_MOVE: 
                 float x = event.getX(); 
                 float y = event.getY(); 
                 // Absolute steps are summed, so back-and-forth motion counts in full: moves of
                 // (5,2) then (4,1) give X 9 and Y 3, and the drag is not intercepted. Equal
                 // totals, such as a zero-length first move, also return false.
                 TotalX += Math.abs(x-lastX);
                 TotalY += Math.abs(y-lastY); 
                 lastX = x; 
                 lastY = y; 
                 if (TotalX < TotalY) {
                         
                 } else { 
                     return false; 
                 } 
                 break; 
         } 
         try { 
             // An exception from the base interception is swallowed and treated as not
             // intercepting.
             return super.onInterceptTouchEvent(event);
         } catch (Exception e) {
                     
             return false;  
         } 
     } 
   
    private ScrollViewListener scrollViewListener = null;   
         
    public MyScrollView(Context context, AttributeSet attrs, int defStyle) {  
        super(context, attrs, defStyle);  
    }  
         
    public MyScrollView(Context context, AttributeSet attrs) {  
        super(context, attrs);  
    }  
         
    public MyScrollView(Context context) {  
        super(context);  
    }  
         
    @Override  
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {  
        super.onScrollChanged(l, t, oldl, oldt);  
        if (scrollViewListener != null) {  
            scrollViewListener.onScrollChanged(l, t, oldl, oldt);  
        }  
    }  
         
    public void setScrollViewListener(ScrollViewListener scrollViewListener) {  
        this.scrollViewListener = scrollViewListener;  
    }  
   
}
