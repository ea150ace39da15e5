/*
 * Packs square tile images into one or more atlas pages and manages the OpenGL textures that hold
 * those pages. init fixes the page size and the grid, and the index, offset and UV helpers all
 * derive from those values. Pages are either drawn here from tile bitmaps (buildFromAtlasTiles) or
 * handed in ready-made (buildFromAtlasPages), and are kept in texturePages until the GL thread
 * calls setupOpenGLTextures. That call generates one texture per page and then uploads the
 * bitmaps, in that order, because the sub-image upload needs storage that genTextures has already
 * allocated.
 */
package com.teldarel.socialsphere.opengl3d;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Environment;
import android.util.Log;

import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.db.TileType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TextureMap {
	/**
	 * Tiles per row and per column of a page, so a page holds _numPerRC * _numPerRC tiles.
	 */
	protected int _numPerRC;
	protected int _wh;				// total size of texture 
	protected int _iwh;				// size of each child image in texture
	/**
	 * Count of images the atlas holds; numOfPages derives the page count from it.
	 */
	protected int _nImages = 0;
	/**
	 * Width of one tile in texture coordinates, i.e. _iwh / _wh.
	 */
	protected float _duv;

	/**
	 * Reciprocal of _wh, used to turn pixel offsets into UV coordinates.
	 */
	protected float _oofwh;
	
	/**
	 * OpenGL texture names, one per page; null until genTextures runs or after clear.
	 */
	protected int _tex[] = null;
	
	/* Atlas pages in memory */
	protected ArrayList<Bitmap> texturePages;
	
	/* True if we need to reload atlas pages on opengl textures */
	protected boolean needsReload;

	/**
	 * Deletes the GL textures, which needs the GL context current, and resets the sizes and count;
	 * _numPerRC and the in-memory pages are left as they are.
	 */
	public void clear() {
		Log.d("msg", "TextureMap::clear "+this);
		if(_tex!=null)
		{
			Log.d("msg", "Will delete textures");
			GLES20.glDeleteTextures(_tex.length, _tex, 0);

			_tex = null;
		}

		_iwh = 0;
		_wh = 0;
		_nImages = 0;
	}

	/**
	 * Must run before any offset or UV helper. For example, init(1024, 4) gives 256-pixel tiles,
	 * _oofwh = 1/1024 and _duv = 0.25; a zero grid count would divide by zero.
	 */
	public void init(int wh, int numPerRowColum) {
		_wh = wh;
		_numPerRC = numPerRowColum;
		_iwh =  _wh / _numPerRC;
		_oofwh = 1.0f / (float)_wh;
		_nImages = 0;
		_duv = _iwh*_oofwh;

		_tex = null;
	}

	/**
	 * Creates numOfPages textures with linear filtering and repeat wrapping, each with _wh x _wh
	 * RGBA storage and no data; it replaces _tex without deleting earlier names.
	 */
	public void genTextures(int numOfPages) {
		System.out.println("TextureMap::genTextures "+numOfPages);
		GLES20.glEnable( GLES20.GL_TEXTURE_2D );

		checkGLError("ba0");

		_tex = new int[numOfPages];
		GLES20.glGenTextures( numOfPages, _tex, 0);

		checkGLError("ba1");

		for (int i = 0; i < numOfPages ; i++) {
			GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, _tex[i] );

			checkGLError("ba2");

			GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
					GLES20.GL_LINEAR );
			checkGLError("ba3");
			GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
					GLES20.GL_LINEAR );
			checkGLError("ba4");
			GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
					GLES20.GL_REPEAT );
			checkGLError("ba5");
			GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
					GLES20.GL_REPEAT );
			checkGLError("ba6");

			/* Allocate storage only; the page contents are uploaded later
			 * with glTexSubImage2D.
			 */
			GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
					_wh, _wh, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);


			checkGLError("ba7");
		}

	}

	/**
	 * Returns -1 for an index past the last page instead of failing.
	 */
	public int getTextureId(int index){
		int texId = -1;
		if (index < _tex.length){
			texId = _tex[index];
		}else{
			Log.d("msg","returning -1");
		}
		return texId;
	}

	/**
	 * Bind a texture page.
	 * 
	 * @param page
	 */
	public void bind(int page) {
		// Page i is bound on texture unit GL_TEXTURE0 + i, so pages keep distinct units when
		// several are bound together.
		if (page < _tex.length){			
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + page);
			GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, _tex[page] );
			checkGLError("bind");
		}else{
			Log.d("msg","PAGE OUTSIDE BOUNDS ON BIND!!!!!");
		}

	}
	
	// binds each page to the texture unit matching its index
	public void bindAll() {
		assert(_tex != null);
		// numOfPages comes from _nImages, so if more pages were generated than the image count
		// needs, the extra pages are not bound here.
		for (int i = 0; i < numOfPages(); i++) {
			if (i < _tex.length){
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
				GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, _tex[i] );
				checkGLError("bind texture");
			}else{
				Log.d("msg","PAGE OUTSIDE BOUNDS ON BIND ALL!!!!!!");
			}
		}
	}
	
	// returns the identifier of textures
	public int texture(int page) {
		// 0 stands for "no texture" both before generation and for an out-of-range page.
		if (_tex==null) return 0;
		if (page < _tex.length)
		{
			return _tex[page];
		}
		else
			return 0;
	}
	
	public int numOfPages()
	{
		// Rounds up to whole pages: 20 images on a 4 x 4 grid give ceil(20 / 16) = 2 pages, and 0
		// images give 0.
		return (int) Math.ceil((float)_nImages/(float)(_numPerRC*_numPerRC));
	}
	
	public int xOffsetFor(int imageInd)
	{
		// The index is first reduced modulo 16 to a position within one page; with 256-pixel tiles
		// on a 4-wide grid, image 5 is at column 1, so x = 256.
		return _iwh * xIndexFor(imageInd%16);
	}

	public int yOffsetFor(int imageInd) {
		return _iwh * yIndexFor(imageInd%16);
	}
	
	/**
	 * Column within the page: on a 4-wide grid, index 6 gives 6 % 4 = 2.
	 */
	public int xIndexFor(int imageInd) {
		return ((imageInd%16) % _numPerRC);
	}

	/**
	 * Row within the page: on a 4-wide grid, index 6 gives 6 / 4 = 1.
	 */
	public int yIndexFor(int imageInd) {
		return ((imageInd%16) / _numPerRC);
	}

	public float u0forIndex(int imageInd) {
		// Same example as xOffsetFor: image 5 on a 1024-pixel page gives u0 = 256 / 1024 = 0.25.
		return xOffsetFor(imageInd) * _oofwh;
	}

	public float v0forIndex(int imageInd)
	{
		return yOffsetFor(imageInd) *_oofwh;
	}

	public float u0forOffset(int xOffset) {
		// Takes a column number, not a pixel offset: column 2 of 256-pixel tiles on a 1024 page
		// gives 0.5.
		return _iwh * xOffset * _oofwh;
	}

	public float v0forOffset(int yOffset) {
		return _iwh * yOffset * _oofwh;
	}

	public float du() {
		return _duv;
	}

	public float dv() {
		return _duv;
	}

	/**
	 * Inverse of xIndexFor and yIndexFor: column 2, row 1 on a 4-wide grid gives index 6.
	 */
	public int indexForOffsets(int xOffset, int yOffset) {
		return _numPerRC * yOffset + xOffset;
	}
	
	
	public void setupOpenGLTextures()
	{
		/* Reload atlas pages on opengl textures. 
		 * Must be called by OpenGL thread only. Will generate new opengl textures and 
		 * would overwrite old one. 
		 */
		System.out.println("setup opengl textures");
		// Generation must come first, because finishInit only writes sub-images into storage that
		// genTextures allocated; pages larger than _wh would not fit.
		genTextures(texturePages.size());
		finishInit(texturePages);
		
	}
	
	public boolean finishInit(ArrayList<Bitmap>  texPages) {
		System.out.println("finishInit start");
		// A null argument falls back to the stored pages, and the method returns false only when
		// neither list exists.
		if (texPages == null) {	
			if (texturePages == null) {
				System.out.println("ouch 1");

				return false;
			}				
			texPages = texturePages;
		}

		for (int i = 0; i < texPages.size(); i++){
			// Each page i is uploaded into texture i while that texture is bound, so the list
			// order sets which texture holds which page.
			bind(i);
			if (texPages.get(i) != null){
				GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0,
						0, 0, texPages.get(i));	

			}
		}
		
				
		freeAllPages();
		


		// The stored list is emptied without recycling its bitmaps, so a later setupOpenGLTextures
		// generates zero textures until pages are built again.
		texturePages.clear();
		
		System.out.println("finishInit end");

		return true;
	}	

	/**
	 * Uploads one page into texture i; with a null bitmap the texture is bound but left unchanged.
	 */
	public void loadAtlasPageOnOpenGL(int i, Bitmap bm) {
		bind(i);					
		if (bm != null){
			GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0,
					0, 0, bm);	
		}
		
	}		
	
	
	public void freePage(int page)
	{
		if (texturePages != null && texturePages.isEmpty() == false && texturePages.get(page) != null){
		}		
	}
	
	public void freeAllPages() {
		if (texturePages != null && texturePages.isEmpty() == false){			
			Log.d("msg", "Free all pages ");

			for(int i=0; i<texturePages.size(); i++)
			{
				freePage(i);
			}
		}
				
	}
	
	/**
	 * At most 64 tiles are placed; pages are sized from that capped count, at least one page even
	 * for an empty list, so the sphere must hold a tile for each index drawn.
	 */
	public ArrayList<Bitmap> buildFromAtlasTiles(List<Bitmap> atlasTiles, Sphere sphere, Resources res)
	{
		int numOfImages = atlasTiles.size();
		if (numOfImages > 64) numOfImages = 64;
		// Sizes the page list from the capped count: 20 tiles on a 4 x 4 grid give 2 pages, and an
		// empty list is raised to 1 page.
		int numOfPages = (int)Math.ceil((float)numOfImages/(float)(_numPerRC*_numPerRC));
		if (numOfPages == 0) numOfPages = 1;
				
		ArrayList<Bitmap> texPages;
		texPages = new ArrayList<Bitmap>();
		for (int i = 0; i < numOfPages; i++){
			Bitmap atlasImage = Bitmap.createBitmap(_wh, _wh, Bitmap.Config.ARGB_8888);
			texPages.add(atlasImage);			
		}
		
		_nImages = numOfImages;
		
		Canvas canvas; 
		canvas = new Canvas(texPages.get(0));
		
		int tilesPerPage = (_numPerRC * _numPerRC);

		Bitmap videoIconBitmap = null;
		int videoIconSize = 26;
		int videoIconPadding = 4;
		
		// for iterating on each atlas tile image
        int j=0;
		int page = 0;
	    // Drawing stops at the capped count, so a longer list leaves its later tiles undrawn.
	    for(Bitmap tile: atlasTiles) {								
	    	if (j == numOfImages) break;
	    	// Moves to the next page each time j reaches a multiple of the per-page count, e.g. j
	    	// = 16 starts page 1.
	    	if (j > 0 && j % tilesPerPage == 0) {
		        texPages.set(page, texPages.get(page));
		          
	    		// page completed, continue on next
		        page++;
		        canvas = new Canvas(texPages.get(page)); //create new canvas on next page
		        
	    	}

	    	// Only the position within the current page matters here; the page itself is selected
	    	// by the canvas.
	    	int x = xOffsetFor(j%tilesPerPage);
	    	int y = yOffsetFor(j%tilesPerPage);
	    	Rect dest = new Rect(x, y, x + _iwh, y + _iwh);

	    	// Draw the scaled bitmap on the canvas with the correct destination.
	    	canvas.drawBitmap(tile, null, dest, null);
	    	
	    	if (sphere.getTileAtIndex(j).getType() == TileType.TILE_TYPE_VIDEO){
	    		// put the video icon
	    		if (videoIconBitmap == null){
			    	BitmapFactory.Options opt = new BitmapFactory.Options();
			    	opt.inScaled = false;
					videoIconBitmap = BitmapFactory.decodeResource(res, R.drawable.tile_video_icon, opt);		    		
	    		}
	    		
	    		// Pins a 26-pixel icon 4 pixels inside the tile's top-right corner: for x = 0, y =
	    		// 0 and 256-pixel tiles, the icon rect is (226, 4) to (252, 30).
	    		Rect destVideoIcon = new Rect(x + _iwh - videoIconSize - videoIconPadding, 
	    				y + videoIconPadding,
	    				x + _iwh - videoIconPadding, 
	    				y + videoIconSize + videoIconPadding);
	    		
	    		canvas.drawBitmap(videoIconBitmap, null, destVideoIcon, null);
	    	}
	    	
	    	Paint borderPaint = new Paint();
	        borderPaint.setStrokeWidth(5);
	        borderPaint.setColor(0xFFFFFFFF);
	        canvas.drawLine(x, y, x + _iwh, y, borderPaint);
	        canvas.drawLine(x, y + _iwh, x + _iwh, y + _iwh, borderPaint);
	        canvas.drawLine(x, y, x, y + _iwh, borderPaint);
	        canvas.drawLine(x + _iwh, y, x + _iwh, y + _iwh, borderPaint);
	    	
	    	// The caller's tile bitmaps are recycled here, so they cannot be drawn again after
	    	// this call.
	    	tile.recycle();
				    	        
	        j++;
	    }
	    
        texPages.set(page, texPages.get(page));
        
        // Kept so setupOpenGLTextures can upload these pages later on the GL thread.
        texturePages = texPages;
		
		return texPages;
	}

	
	/**
	 * Takes finished pages without drawing anything; the image count must be supplied because it
	 * cannot be read from the bitmaps.
	 */
	public void buildFromAtlasPages(ArrayList<Bitmap> texPages, int numOfImages)
	{
		_nImages = numOfImages;
		texturePages = texPages;
		Log.d("msg", "this.texturePages is " + texturePages.size());
	}
	
	public int totalImages()
	{
		return _nImages;
	}
	
	public void setTotalImages(int numOfImages)
	{
		_nImages = numOfImages;
	}
	
	public int numPerRowColumn()
	{
		return _numPerRC;
	}
	
	public int width()
	{
		return _wh;
	}
	
	public int height()
	{
		return _wh;
	}
	
	public int imageWidth()
	{
		return _iwh;
	}

	public int imageHeight()
	{
		return _iwh;
	}
	
	
	public void writeAtlasToSDCard(Bitmap atlasImage)
	{
		// Writes into a folder under external storage, creating it first if needed.
		String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Whirlii";
		File dir = new File(file_path);
		
		if (!dir.exists())
		{
			dir.mkdirs();
		}
		
		File file = new File(dir,"sphereatlasnew1.png");
		try {
			FileOutputStream fOut = new FileOutputStream(file);
			// PNG is lossless, so the quality value does not change the output; errors are only
			// printed, not passed to the caller.
			atlasImage.compress(Bitmap.CompressFormat.PNG, 85, fOut);
		    fOut.flush();
		    fOut.close();
		    
		} catch (FileNotFoundException e) {
		    System.out.println("error saving bitmap to file");
		    e.printStackTrace();
		} catch (IOException e) {
			System.out.println("error saving bitmap to file[2]");
		    e.printStackTrace();
		}

	}

    public void checkGLError(String s) {
    	int error;
    	// glGetError returns one pending error per call, so several queued errors take several
    	// checks to see.
    	if ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) 
    	{
    		System.out.println("Opengl error on "+s+": "+error);
    	} 
    }


	public int getNumOfOpenglTextures() {
		if (_tex == null)
		{
			return 0;
		}
		
		return _tex.length;
		
	}

	/**
	 * Only stores the flag; this class never acts on it and leaves that to the renderer that reads
	 * it.
	 */
	public void setNeedsReload(boolean b) {
		needsReload = b;		
	}
	
	public boolean needsReloadOnRenderer() {
		return needsReload;
	}

	protected ArrayList<Bitmap> loadStartSphereAtlasPages(Context context) {
					
		Log.d("msg", "loadStartSphereAtlasPage");
		
	    BitmapFactory.Options opt = new BitmapFactory.Options();
    	opt.inScaled = false;
    	
		// inScaled = false keeps the built-in page at its stored pixel size so it matches the
		// texture storage.
		Bitmap atlasPage = BitmapFactory.decodeResource(context.getResources(), R.drawable.builtin_atlaspage1, opt);
		
		Log.d("msg","Atlas resolution: " + atlasPage.getWidth() + "x" + atlasPage.getHeight());
		if (atlasPage == null)
		{
			Log.d("msg", "oops, atlas page is null");
		}
		
		ArrayList<Bitmap> pages = new ArrayList<Bitmap>();
		pages.add(atlasPage);
				
		return pages;
	}
	
	public void buildStartSphereAtlas(Context context)
	{
		ArrayList<Bitmap> atlasPages = loadStartSphereAtlasPages(context);
		
		// Registers the built-in page as holding 16 images, one full page on a 4 x 4 grid.
		buildFromAtlasPages(atlasPages, 16);
	}
	
	
	/**
	 * Recycles every stored page and empties the list; the recycled bitmaps can no longer be
	 * uploaded.
	 */
	public void clearBitmaps()
	{
		Log.d("msg", "TextureMap::clearBitmaps");
		if (texturePages != null)
		{
			for(int i = 0; i < texturePages.size(); i++)
			{
				Log.d("msg","Clearing "+i);
				Bitmap b = texturePages.get(i);
				b.recycle();
			}
			texturePages.clear();		
		}
	}
}
