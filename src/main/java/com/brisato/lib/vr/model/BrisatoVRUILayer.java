/*
 * Shows an Android View as a floating textured panel in a VR scene. showVRView renders the view
 * through a Surface into a SurfaceTexture whose external OES texture a BrisatoTextureRect draws.
 * onDrawVRUI, called per eye, latches the newest frame and draws the panel with that eye's
 * projection and view combined with the camera set in init. onHeadInfo feeds the inverted head
 * pose to BrisatoMatrixState when the panel follows the head. init must run first, since the other
 * methods use the texture, surface and quad it creates.
 */
package com.brisato.lib.vr.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.opengl.Matrix;
import android.renderscript.Matrix4f;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brisato.lib.vr.NVREye;
import com.brisato.lib.vr.NVRUtils;
import com.brisato.lib.vr.tracker.HeadInfo;

public class BrisatoVRUILayer  {


    /**
     * Scratch matrix holding the eye view multiplied by the camera, reused on each draw.
     */
    float[] cameraView = new float[16] ;


	private Context mContext;
	
	BrisatoTextureRect brisatoTextureRect;
	
	int brisatoUITextureId;



	
	SurfaceTexture uiTexture;
	
	Surface uiSurface;
	

	private boolean updateTexImage = false;
	private boolean followHeadTrack = false;
	private float viewWidth = 100;
	private float viewHeight = 100;
	private boolean needDraw = false;
	private float layerX;
	private float layerY;
	/**
	 * Default panel position: two units along -z, in front of the viewer.
	 */
	private float layerZ = -2f;
	/** 
	 * 初始化
	 */
	public void init(Context context){
		// Needs a current GL context on this thread, because the BrisatoTextureRect constructor
		// compiles its shaders here.
		mContext = context;
		BrisatoMatrixState.setInitStack();
		// Camera at the origin looking toward -z with +y up, so layer positions are relative to
		// the viewer.
		BrisatoMatrixState.setCamera(0f, 0f, 0f ,0f, 0f, -1.0f, 0f, 1f, 0f);
		// A 1x1 quad using the OES shader, matching the external texture created next.
		brisatoTextureRect = new BrisatoTextureRect(1, 1,true);

		brisatoUITextureId = NVRUtils.createOESTextureID();
		uiTexture = new SurfaceTexture(brisatoUITextureId);
		uiSurface = new Surface(uiTexture);

	
	
	}
	
	

	
	
	public void onDrawVRUI(NVREye eye){
		if(needDraw){
			BrisatoMatrixState.setProjectFrustum(eye.getPerspectiveMatrix());
		    // For each eye, the camera is combined with that eye's view and installed as the
		    // model-view base before the panel transform is pushed.
		    Matrix.multiplyMM(cameraView, 0, eye.getView(), 0, BrisatoMatrixState.getCamera(), 0);
		    BrisatoMatrixState.copyMVMatrix(cameraView);
		    if(!updateTexImage){
				// Latches the most recent canvas posted by showVRView into the OES texture.
				uiTexture.updateTexImage();
		    }
		    BrisatoMatrixState.pushMatrix();
		    BrisatoMatrixState.translate(layerX, layerY, layerZ);
		    // The 1x1 quad is scaled so that 150 view pixels make one unit: a 300x150 view becomes
		    // 2 by 1, and the default 100x100 gives about 0.67 by 0.67.
		    BrisatoMatrixState.scale(viewWidth / 150, viewHeight / 150, 1);
		    brisatoTextureRect.drawSelf(brisatoUITextureId ,followHeadTrack);
			BrisatoMatrixState.popMatrix();
		}else{
			if(updateTexImage){
				updateTexImage = false;
			}
		}

	}


	
	public void onHeadInfo(HeadInfo headInfo){
		if(this.followHeadTrack){
			// The head view is inverted and stored as the head-tracker matrix only while the shown
			// view follows the head.
			Matrix4f headTranform = new Matrix4f(headInfo.getHeadView());
			headTranform.inverse();
			BrisatoMatrixState.setHeadTrackerMatrix(headTranform.getArray());
		}

	}
	
	public void setLayerPosition(float x ,float y ,float z){
		this.layerX = x;
		this.layerY = y;
		this.layerZ = z;
	}

	
	
	public void showVRToast(String text , boolean isFollowHead){
		if(text == null){
			text = "null toast text!";
		}
		// Only the Toast's view is borrowed and drawn into the layer; the toast itself is never
		// shown. Text toasts have no view from API 30 on; then a plain text view shows the text.
		Toast toast = Toast.makeText(mContext.getApplicationContext(), text,
				Toast.LENGTH_SHORT);
		View view = toast.getView();
		if (view == null) {
			TextView textView = new TextView(mContext);
			textView.setText(text);
			view = textView;
		}
		showVRView(view, isFollowHead);
	} 
	public void showVRView(View view , boolean isFollowHead){
		this.followHeadTrack = isFollowHead;
		// UNSPECIFIED lets the view take its natural size; the buffer is then sized to match, so
		// the canvas covers the view exactly.
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Log.v("ccc", "view size:" + view.getWidth() + "x" + view.getHeight());
		uiTexture.setDefaultBufferSize(view.getWidth(),view.getHeight());
		viewWidth = view.getWidth();
		viewHeight = view.getHeight();
		try {
			Canvas lockCanvas = uiSurface.lockCanvas(null);
			view.draw(lockCanvas);
			uiSurface.unlockCanvasAndPost(lockCanvas);
		}catch (Exception e){
			Log.e("ccc" ,"lockCanvas threw exception");
		}
		needDraw = true;
	}


	
	public void dismissVRView(){
		needDraw = false;
	}



	/**
	 * 退出
	 */
	public void dispose(){
        // Clears the flags so onDrawVRUI draws nothing; once the surface pair is released, init
        // must run again before showVRView.
        updateTexImage = false;
        needDraw = false;
		followHeadTrack = false;
        if(uiTexture != null){
            uiTexture.release();
        }
        if(uiSurface != null){
            uiSurface.release();
        }
    }


	public float getLayerX() {
		return layerX;
	}


	public float getLayerY() {
		return layerY;
	}


	public float getLayerZ() {
		return layerZ;
	}


}
