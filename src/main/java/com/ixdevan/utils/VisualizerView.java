package com.ixdevan.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class VisualizerView extends View {
    private List<Float> samples = new ArrayList<>();
    private Paint paint = new Paint();
    private int viewWidth;
    private int viewHeight;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(5f);
        paint.setAntiAlias(true);
    }

    public void addSample(float amp){
        samples.add(amp);
        // Keeps samples times 5 below the width. With a width of 500, the 100th sample removes the
        // oldest, leaving 99 bars. Before layout the width is 0, so every sample is dropped at
        // once. Nothing is redrawn until the view is invalidated.
        if(samples.size()*5>=viewWidth){
            samples.remove(0);
        }
    }

    public void clear(){
        samples.clear();
    }

    @Override
    public void onDraw(Canvas canvas) {
        int middle = viewHeight/2;
        float curX = 0;
        for(float power:samples){
            // Amplitude is divided by 75, so 7500 draws a bar 100 px tall.
            float scaledHeight=power/75f;
            curX+=5;
            canvas.drawLine(curX, middle+scaledHeight/2,
                    curX, middle-scaledHeight/2,
                    paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewWidth = w;
        viewHeight = h;
        // A resize discards all stored samples.
        samples = new ArrayList<>( viewWidth / 5 );
    }

    public void setColor(int color){
        paint.setColor(color);
        invalidate();
    }
}
