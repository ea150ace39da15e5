/*
 * Renders a sphere's tiles into 1024 x 1024 atlas bitmaps, 16 tiles per page and at most 64 tiles.
 * Each tile image is loaded from the app's files directory, with a built-in placeholder if that
 * fails. The image is then decorated with a video icon, a mirrored vendor label on vendor spheres,
 * and either a yellow highlight or a plain white border. Positions come from the given TextureMap,
 * and its image count is set at the end. The returned pages are not uploaded to OpenGL here.
 */
package com.teldarel.socialsphere.opengl3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.Log;

import com.teldarel.socialsphere.BitmapUtils;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.Tile;
import com.teldarel.socialsphere.db.TileType;

import java.util.ArrayList;
import java.util.Calendar;

public class TextureMapBuilder {

	public TextureMapBuilder()
	{
		
	}
	
	public ArrayList<Bitmap> buildTextureMap(	Sphere sphere, 
											ArrayList<Tile> tiles, 
											Context context, 
											ArrayList<String> tilesToHighlight,
											TextureMap tm)
	{
		ArrayList<Bitmap> texPages;
				
    	Log.d("msg", "buildTextureMap begin");
    	int tilesAvailable = tiles.size();
    	int tilesCount = tilesAvailable;
	    
	    if (tilesCount > 64)
	    {
	    	tilesCount = 64;
	    }
	    
	    // Only logged; pages are actually added inside the loop as each new block of 16 tiles
	    // begins.
	    int pagesCount = (int) Math.ceil((float)tilesCount / 16.0f);
	    
	    // A map created here only provides the layout and receives the count, and is not seen by
	    // the caller. Positions match the fixed 1024-pixel, 16-per-page layout only when the given
	    // map was set up with init(1024, 4).
	    if (tm == null)
	    {
	    	tm = new TextureMap();
	    	tm.init(1024, 4); 	
	    }

	    System.out.println("num of images is "+tilesCount);
	    System.out.println("num of pages is "+pagesCount);
	    
	      	    
	    texPages = new ArrayList<Bitmap>();
	    
	    Bitmap atlasImage;
	    atlasImage = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888);
	    // One page exists even for an empty tile list, so the result is never empty.
	    texPages.add(atlasImage);
	    
	    Canvas canvas = new Canvas(texPages.get(0));
	    
	    int tilesPerPage = 16;

	    Bitmap videoIconBitmap = null;
		int videoIconSize = 26;
		int videoIconPadding = 4;

		// for iterating on each atlas tile image
        int j=0;
		int page = 0;
		float highLightBorderWidth = 8;
		float highLightBorderWidthHalf = highLightBorderWidth * 0.5f;
		Paint borderPaint = new Paint();
		boolean isVendorSphere = sphere.isVendorSphere(); 
		
	    for(Tile tileObj: tiles) {	    	
	    	
	    	Long current = Calendar.getInstance().getTimeInMillis();
	    			    
	    	// New pages start at j = 16, 32 and 48, and the cap at 64 tiles keeps the result at
	    	// four pages or fewer.
	    	if (j > 0 && j % tilesPerPage == 0) {
	    		page++;
	    		atlasImage = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888);
	    	    texPages.add(atlasImage);
	    		canvas = new Canvas(atlasImage);
	    	}
		    
	    	Bitmap tile = null;
	    	tile = loadTileBitmap(sphere, tileObj, context);
	    	if (tile == null){
	    		// Falls back to a placeholder image so a missing tile file still fills its slot.
	    		tile = BitmapFactory.decodeResource(context.getResources(), R.drawable.notileimage_256x256);
	    		
	    	}
	    	int x = tm.xOffsetFor(j%tilesPerPage);
	    	int y = tm.yOffsetFor(j%tilesPerPage);
	    	Rect dest = new Rect(x, y, x + tm.imageWidth(), y + tm.imageHeight());
	    	
	    	// Draw the scaled bitmap on the canvas with the correct destination.
	    	canvas.drawBitmap(tile, null, dest, null);
	    	
	    	// put the video icon
	    	if (tileObj.getType() == TileType.TILE_TYPE_VIDEO){
	    		
	    		// Decoded once for the whole build and recycled after the loop, since every video
	    		// tile shares it.
	    		if (videoIconBitmap == null){
			    	BitmapFactory.Options opt = new BitmapFactory.Options();
			    	opt.inScaled = false;
					videoIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.tile_video_icon, opt);		    		
	    		}
	    		
	    		Rect destVideoIcon = new Rect(x + tm.imageWidth() - videoIconSize - videoIconPadding, 
	    									  y + videoIconPadding,
	    									  x + tm.imageWidth() - videoIconPadding, 
	    									  y + videoIconSize + videoIconPadding);
	    		
	    		canvas.drawBitmap(videoIconBitmap, null, destVideoIcon, null);
	    	}
	    	

	    	
	    	// If vendor sphere, put vendor label on each tile
	    	if (isVendorSphere){ 
	    		
	    		// Tiles without a vendor name get no label even on a vendor sphere.
	    		if  (tileObj.getVendorName() != null && tileObj.getVendorName().length() > 0){
	    			
	    			// draw the vendor label area
	    			float vendorTileHeight = 60;
	    			
			    	String vendorName = tileObj.getVendorName();
			    	String vendorCategory = tileObj.getVendorCategory();
			    	
			    	// Draw vendor background area (in light blue)
			    	Paint labelPaint = new Paint();
			    	labelPaint.setARGB(255, 44, 153, 206);
			    	
			    	canvas.drawRect(x, y + vendorTileHeight, x + tm.imageWidth(), y, labelPaint);

			    	TextPaint textPaint = new TextPaint();
			    	textPaint.setARGB(255, 255, 255, 255);
			    	textPaint.setTextSize(22);
			    	
			    	float textX = x;
			    	float textY = y + vendorTileHeight;
			    	
			    	Rect textBounds = new Rect();
			    	
					// get the bounds rect
	                textPaint.getTextBounds(vendorName, 0, vendorName.length(), textBounds);
					
					canvas.save();
					
					// mirror the label text vertically around the label edge
					canvas.scale(1.0f, -1.0f, textX, textY);
						
					Log.d("msg", "x: "+x+"; bounds.width: "+textBounds.width()+"; result x: "+(x + (((float)tm.imageWidth() * 0.5f) - ((float)(textBounds.width()) * 0.5f))));

					
					// Centres the name horizontally: a 100-pixel-wide name on a 256-pixel tile
					// starts at x + 78.
					canvas.drawText(vendorName, x + (((float)tm.imageWidth() * 0.5f) - ((float)(textBounds.width()) * 0.5f)), y + vendorTileHeight + 23.0f, textPaint);
					
					if (vendorCategory != null){
		                textPaint.getTextBounds(vendorCategory, 0, vendorCategory.length(), textBounds);
						canvas.drawText(vendorCategory, x + (((float)tm.imageWidth() * 0.5f) - ((float)(textBounds.width()) * 0.5f)), y + vendorTileHeight + 24.0f + 26.0f, textPaint);					
	
					}
							
					canvas.restore();

	    		}
	    	}

	    	
	    	boolean highlightTile = false;
	    	
	    	// Matching is by object id, so tiles with a null id are never highlighted.
	    	if (tilesToHighlight != null && tilesToHighlight.size() > 0 && tileObj.getObjectId() != null)
	    	{
	    		
	    		for(String tileObjectId : tilesToHighlight)
	    		{
	    			if (tileObjectId.equals(tileObj.getObjectId()))
	    			{
	    				highlightTile = true;
	    				break;
	    			}
	    		}
	    	}
	    	
	    	if (highlightTile)
	    	{	    		
	    		
	    		Log.d("msg","we will highlight");
	    		
	    		// Draw highlight border
	    		borderPaint.setStrokeWidth(highLightBorderWidth);
	    		borderPaint.setColor(0xFFFFFF00);

	    		// The 8-pixel yellow stroke is inset by half its width, 4 pixels, so the whole
	    		// stroke stays inside the tile and does not spill onto neighbouring tiles.
	    		canvas.drawLine(x + highLightBorderWidthHalf, y + highLightBorderWidthHalf, x + tm.imageWidth() - highLightBorderWidthHalf, y + highLightBorderWidthHalf, borderPaint);
	    		canvas.drawLine(x + highLightBorderWidthHalf, y + tm.imageHeight() - highLightBorderWidthHalf, x + tm.imageWidth() - highLightBorderWidthHalf, y + tm.imageHeight() - highLightBorderWidthHalf, borderPaint);
	    		canvas.drawLine(x + highLightBorderWidthHalf, y + highLightBorderWidthHalf, x + (highLightBorderWidth / 2.0f), y + tm.imageHeight() - (highLightBorderWidth / 2.0f), borderPaint);	    		
	    		canvas.drawLine(x + tm.imageWidth() - highLightBorderWidthHalf, y + highLightBorderWidthHalf, x + tm.imageWidth() - highLightBorderWidthHalf, y + tm.imageHeight() - highLightBorderWidthHalf, borderPaint);	    		

	    	}else
	    	{
		        // The plain border is drawn on the tile edges, so half of the 5-pixel stroke falls
		        // outside the tile.
		        borderPaint.setStrokeWidth(5);
		        borderPaint.setColor(0xFFFFFFFF);

		        canvas.drawLine(x, y, x + tm.imageWidth(), y, borderPaint);
		        canvas.drawLine(x, y + tm.imageHeight(), x + tm.imageWidth(), y + tm.imageHeight(), borderPaint);
		        canvas.drawLine(x, y, x, y + tm.imageHeight(), borderPaint);
		        canvas.drawLine(x + tm.imageHeight(), y, x + tm.imageWidth(), y + tm.imageHeight(), borderPaint);		    		
	    	}
	        	    	
	    	// Recycles each loaded tile, placeholder included, once it has been drawn onto the
	    	// page.
	    	tile.recycle();
	    	   
	        j++;
	        
	        if (j >= 64){
	        	break;
	        }
	    }	    
	    
	    // Free
	    if (videoIconBitmap != null){
	    	videoIconBitmap.recycle();	    	
	    }
	    
	    // Uses the capped count so the map's page count agrees with the pages built; an empty list
	    // still sets 0 against one blank page.
	    tm.setTotalImages(tilesCount);	    

	    Log.d("msg", "After building all texture pages "+texPages);
		
		return texPages;
	}	
	
    protected Bitmap loadTileBitmap(Sphere sphere, Tile tileObj, Context context)  {   
    	
    	// The file path is the app's files directory joined with the sphere's relative path for
    	// the tile's index, and 256 is passed to the decoder as the tile size.
    	String imagePath = context.getFilesDir().toString() + "/" + sphere.getImagePathForIndex(tileObj.getIndex());	    	
    	final int TILE_SIZE = 256;
    	return BitmapUtils.decodeFileAndMirrorVertical(imagePath, TILE_SIZE);
    	
    }

}
