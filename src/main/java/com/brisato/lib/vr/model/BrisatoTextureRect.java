/*
 * Draws a textured rectangle with OpenGL ES 2.0, centred on the origin in the z=0 plane and
 * blended over existing content by the texture's alpha. The constructor builds three things in
 * order: the four corner positions with a six-index list for two triangles, the matching texture
 * coordinates, and a shader program that samples either a 2D texture or an external OES texture.
 * Each drawSelf call binds that program and loads the combined matrix from BrisatoMatrixState. It
 * then points the attributes at the buffers, binds the given texture on unit 0 and draws, leaving
 * blending disabled afterwards. unBind deletes the program.
 */
package com.brisato.lib.vr.model;

import android.opengl.GLES10;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class BrisatoTextureRect {

	public static final float UNIT_SIZE = 2.0f;// 单位尺寸
	/** 顶点着色器规则 **/
	public static final String vertexData =
"" + "uniform mat4 uMVPMatrix;" + "attribute vec3 aPosition;" + "attribute vec2 aTexCoor;" + "varying vec2 vTextureCoord;" + "void main()" + "     {                  "
					+ "gl_Position = uMVPMatrix * vec4(aPosition,1);" + "    vTextureCoord = aTexCoor;" + "}           ";
	/** 片段着色器 **/
	public static final String	fragData						=
		"precision mediump float;"
		+ " varying vec2 vTextureCoord;"
		+ " uniform sampler2D sTexture;"
		+ " uniform float uAlpha;"
		+ " void main()"
		+ "             {"
		+ "            vec4 bcolor = texture2D(sTexture, vTextureCoord); "
		+ "float temp = bcolor.a; bcolor.a = temp * uAlpha; gl_FragColor = bcolor; }"	;
	

	public static final String	fragOESData						=
			  "#extension GL_OES_EGL_image_external : require\n"
					+ " precision mediump float; "
					+ "varying vec2 vTextureCoord; "
					+ "uniform samplerExternalOES sTexture; "
					+ "uniform float uAlpha; "
					+ "void main()"
					+ "             {"
					+ "            vec4 bcolor = texture2D(sTexture, vTextureCoord); "
					+ "float temp = bcolor.a; bcolor.a = temp * uAlpha; gl_FragColor = bcolor; }";
		
		
		
	
	/**
	 * Two counterclockwise triangles over the corners built in initVertexData: top-left,
	 * bottom-left, bottom-right, then bottom-right, top-right, top-left.
	 */
	private short[]				quadIndex	= { 0, 1, 2, 2, 3, 0 };

	/** 顶点缓冲区 */
	FloatBuffer					mVertexBuffer;

	/** 着色器程序 **/
	int							mProgram;	// 自定义渲染管线程序id

	/** 顶点坐标 **/
	int							maPositionHandle;
	/** 纹理坐标 **/
	int							maTexCoorHandle; // 顶点纹理坐标Handler
	/** 总变换矩阵引用 **/
	int							muMVPMatrixHandle;
	/**
	 * Corner count, set to 4 by initVertexData.
	 */
	int							vCount		= 0;						// 顶点个数

	/** 三维变换 **/
	float						xAngle		= 0;						// 绕x轴旋转
	float						yAngle		= 0;						// 绕y轴旋转
	float						zAngle		= 0;						// 绕z轴旋转
	float						x			= 0;						// x偏移量
	float						y			= 0;						// y偏移量
	float						z			= 0;						// z偏移量

	FloatBuffer					mTexCoorBuffer; 						// 顶点纹理坐标数据缓冲
	ShortBuffer 				mQuadBuffer;
	private boolean 			isVRUI = false;
	private int					muAlphaHandle;
	float width;
	float height;
	public BrisatoTextureRect(float width , float height) {
		this(width,height ,false);
	}
	/**
	 * 
	 * @param vrui 是否是VRUI，如果是，则需使用OES扩展纹理类型；否则就是2D纹理
	 */
	public BrisatoTextureRect(float width , float height ,boolean vrui) {
		isVRUI = vrui;
		this.width = width;
		this.height = height;
		// initTexCoorData sizes its array from the vCount set here; called the other way round, it
		// would get a zero-length array and throw on its first write.
		initVertexData(); // 初始化顶点数据
		initTexCoorData();
		initShader(); // 初始化着色器
	}
	
	/**
	 * Default draw at full opacity with the matrix that does not follow the head tracker, through
	 * the origin overload with both flags false.
	 */
	public void drawSelf(int texId){
		drawSelf(texId,false,false);
	}
	/**
	 * Draws with a caller-chosen opacity: the fragment shader multiplies alpha into each texel's
	 * alpha, so 0.5 on an opaque texel gives 0.5 and the blend keeps half of what is underneath.
	 */
	public void drawSelf(int texId,float alpha , boolean followHeadTracker){
		// 指定使用某套着色器程序
		GLES20.glUseProgram(mProgram);
		GLES20.glUniform1f(muAlphaHandle, alpha);
		// 为画笔指定顶点位置数据
		GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, BrisatoMatrixState.getFinalMatrix(followHeadTracker), 0);
		// A stride of 12 bytes is three floats per position; the 8 on the next line is two floats
		// per texture coordinate.
		GLES20.glVertexAttribPointer(maPositionHandle, 3, GLES20.GL_FLOAT, false, 12, mVertexBuffer);
		GLES20.glVertexAttribPointer(maTexCoorHandle, 2, GLES20.GL_FLOAT, false, 8, mTexCoorBuffer);
		GLES20.glEnableVertexAttribArray(maPositionHandle);
		GLES20.glEnableVertexAttribArray(maTexCoorHandle);
		// 绑定纹理
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		if(isVRUI){
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);

			
		}else{
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
		}
		GLES20.glEnable(GLES20.GL_BLEND); // 启用混合
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA ,GLES20.GL_ONE_MINUS_SRC_ALPHA);// Y = Sa * S + (1 - Sa) * D.  S 表示即将绘制的内容；D 表示已在屏幕中的内容
		// The element count is the index buffer's capacity, 6, so both triangles are drawn.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, mQuadBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, mQuadBuffer); // 绘制图形
		
		// Only the external texture target is reset to 0 after drawing; a 2D texture stays bound.
		if(isVRUI){
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
		}
		
		GLES20.glDisable(GLES10.GL_BLEND);
		
	}
	
	public void drawSelf(int texId , boolean followHeadTracker) {
		drawSelf(texId,followHeadTracker , false);
	}
	/**
	 * 
	 * @param origin  为true时使用NibiruMatrixState.getFinalMatrixOrigin()作为总变换矩阵
	 */
	public void drawSelf(int texId , boolean followHeadTracker , boolean origin) {
		// 指定使用某套着色器程序
		GLES20.glUseProgram(mProgram);
		// Full opacity: this overload never fades the texture.
		GLES20.glUniform1f(muAlphaHandle, 1.0f);
		// 为画笔指定顶点位置数据
		GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, origin ?BrisatoMatrixState.getFinalMatrixOrigin(): BrisatoMatrixState.getFinalMatrix(followHeadTracker), 0);
		GLES20.glVertexAttribPointer(maPositionHandle, 3, GLES20.GL_FLOAT, false, 12, mVertexBuffer);
		GLES20.glVertexAttribPointer(maTexCoorHandle, 2, GLES20.GL_FLOAT, false, 8, mTexCoorBuffer);
		GLES20.glEnableVertexAttribArray(maPositionHandle);
		GLES20.glEnableVertexAttribArray(maTexCoorHandle);
		// 绑定纹理
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		if(isVRUI){
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);
		}else{
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
		}
		GLES20.glEnable(GLES20.GL_BLEND); // 启用混合
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA ,GLES20.GL_ONE_MINUS_SRC_ALPHA);// Y = Sa * S + (1 - Sa) * D.  S 表示即将绘制的内容；D 表示已在屏幕中的内容
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, mQuadBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, mQuadBuffer); // 绘制图形
		
		if(isVRUI){
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
			GLES20.glDisable(GLES10.GL_BLEND);
		}

		GLES20.glDisable(GLES10.GL_BLEND);
	}
	
	
	/** 初始化着色器 **/
	public void initShader() {
		// 加载渲染管线
		mProgram = BrisatoShaderUtil.createProgram(vertexData, isVRUI ? fragOESData:fragData );
		// The program is current only while the attribute and uniform locations are looked up,
		// then released by selecting program 0.
		GLES20.glUseProgram(mProgram); // 启用渲染管线
		// 获取程序中顶点位置属性引用
		maPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
		// 获取程序中顶点纹理坐标属性引用
		maTexCoorHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoor");
		/** 获取程序中总变换矩阵引用 **/
		muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
		muAlphaHandle = GLES20.glGetUniformLocation(mProgram, "uAlpha");
		GLES20.glUseProgram(0); // 解除渲染管线
	}

	/** 初始化纹理坐标缓冲区 **/
	public void initTexCoorData() {
		float texCoor[] = null;
		// Eight values, two per corner in the same order as the vertices; t = 0 goes to the top
		// edge and t = 1 to the bottom.
		texCoor = new float[vCount * 2];
		// 左上
		texCoor[0] = 0;
		texCoor[1] = 0;

		// 左下
		texCoor[2] = 0;
		texCoor[3] = 1;

		// 右下
		texCoor[4] = 1;
		texCoor[5] = 1;

		// 右上
		texCoor[6] = 1;
		texCoor[7] = 0;
		
		// Direct buffer in native byte order at 4 bytes per float (length << 2), so GL can read
		// it; the position is reset to 0 so the attribute pointer starts at the first value.
		ByteBuffer llbb = ByteBuffer.allocateDirect(texCoor.length << 2);
		llbb.order(ByteOrder.nativeOrder());
		mTexCoorBuffer = llbb.asFloatBuffer(); // 转换为Buffer型
		mTexCoorBuffer.put(texCoor); // 放入缓冲区
		mTexCoorBuffer.position(0); // 设置缓冲区起始位置
	}

	/** 初始化顶点数据 **/
	@SuppressWarnings("unused")
	public void initVertexData() {
		float[] tempVertex = null;
		vCount = 4;
		float width = this.width , height = this.height;
		tempVertex = new float[vCount * 3];
		
		// Half extents about the centre: for width 1 and height 1 the corners are (-0.5, 0.5),
		// (-0.5, -0.5), (0.5, -0.5), (0.5, 0.5).
		tempVertex[0] = -width / 2f;
		tempVertex[1] = height / 2f;
		tempVertex[2] = 0f;

		tempVertex[3] = -width / 2f;
		tempVertex[4] = -height / 2f;
		tempVertex[5] = 0f;

		tempVertex[6] = width / 2f;
		tempVertex[7] = -height / 2f;
		tempVertex[8] = 0f;

		tempVertex[9] = width / 2f;
		tempVertex[10] = height / 2f;
		tempVertex[11] = 0f;
		
		// 创建顶点数据缓冲
		ByteBuffer vByteBuffer = ByteBuffer.allocateDirect(tempVertex.length << 2); // 每个float占4字节
		vByteBuffer.order(ByteOrder.nativeOrder());
		mVertexBuffer = vByteBuffer.asFloatBuffer();
		mVertexBuffer.put(tempVertex);
		mVertexBuffer.position(0); // 设置缓冲区起始位置
		
		  // Two bytes per short index; 6 indices give 12 bytes.
		  ByteBuffer dlb = ByteBuffer.allocateDirect(quadIndex.length *2);
		  dlb.order(ByteOrder.nativeOrder());
		  mQuadBuffer = dlb.asShortBuffer();
		  mQuadBuffer.put(quadIndex);
		  mQuadBuffer.position(0);

	}

	/**
	 * Deletes the program once; setting the id to -1 makes later calls skip the delete.
	 */
	public void unBind(){
		if(mProgram > 0){
			GLES20.glDeleteProgram(mProgram);
			mProgram = -1;
		}
	}

}
