package com.nordetra.android.mobilesz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ProgressBar extends RelativeLayout {
    private int      m_max     = 1;
    private int      m_process = 0;
    Drawable pDrawable;
    private int width;
    private ImageView mImageView =null;
    private RelativeLayout.LayoutParams params;
    private Handler mHandler;
    private Thread mThread=  new Thread(new Runnable(){
    	@Override
    	public void run(){    		
    		reflashPorcess();
    	}
    });

    public ProgressBar(Context context) {
        super(context);
        init();
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public void setProBarDrawable(int id){
    	pDrawable = getResources().getDrawable(id);
    }

    private void init() {
    	//增加底层背景图
    	setBackgroundResource(R.drawable.pg_bg);
    	mHandler = new Handler(getContext().getMainLooper());
    	params = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
    }
    public void setMax(int max) {
        m_max = max;
    }

    public int getMax() {
        return m_max;
    }

    public void setProgress(int process) {
        if (process <= m_max) {
            m_process = process;
            mHandler.post(mThread);
        }
    }

    public int getProgress() {
        return m_process;
    }

    /**
     * 根据进度算进度条的长度
     */
    private int getCountLength() {
        return width * m_process / m_max;
    }
    /**
     * 刷新进度条
     */
    private void reflashPorcess(){
    	if(mImageView!=null){
    		removeView(mImageView);
    	}
    	mImageView=null;
    	mImageView = new ImageView(getContext());
        mImageView.setAdjustViewBounds(true);
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        //重新设置进度条的长度
        int w = getCountLength();
        params.width = w;
        if(w>10){
            //需要处理背景图片到进度条的图片
		    Bitmap proBar = ((BitmapDrawable)pDrawable).getBitmap();
		    //计算中间的长度
		    int ivw = (proBar.getWidth()-13)*(m_process)/m_max;
		    Bitmap newb = Bitmap.createBitmap( ivw+10, proBar.getHeight(), Bitmap.Config.ARGB_8888 );
		    Canvas cv = new Canvas( newb );
		    //左边各取5个像素
	        cv.drawBitmap(Bitmap.createBitmap(proBar,0,0,5,proBar.getHeight()),0,0,null);
	        //中间按进度进行拉伸
	        if(ivw>0){
	            cv.drawBitmap(Bitmap.createBitmap(proBar,5,0,ivw,proBar.getHeight()),5,0,null);
	        }
	        //右边各取5个像素
	        cv.drawBitmap(Bitmap.createBitmap(proBar,proBar.getWidth()-5,0,5,proBar.getHeight()),ivw+5,0,null);
	        cv.save( Canvas.ALL_SAVE_FLAG );
	        cv.restore();
		    mImageView.setImageBitmap(newb);
        }else{
        	mImageView.setImageDrawable(pDrawable);
        }
        
        addView(mImageView, params);

    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        width = getWidth();
    }

}
