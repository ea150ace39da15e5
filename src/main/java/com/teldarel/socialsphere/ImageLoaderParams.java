/*
 * Input for ImageLoader: raw image bytes or a file path, plus a size limit and a recycle flag.
 * Each constructor sets one source, and ImageLoader uses the bytes when they are non-null and the
 * path otherwise.
 */
package com.teldarel.socialsphere;

public class ImageLoaderParams {

	//properties
	private byte[] imageData;
	private String imagePath;
	/**
	 * Zero or negative makes ImageLoader fall back to its default limit of 750.
	 */
	private int maxSize;
	/**
	 * False unless setShouldRecycleImg is called; the byte-and-size constructor leaves it at
	 * Java's default of false.
	 */
	private boolean shouldRecycleImg;
	
	//getters and setters
	public byte[] getImageData() {
		return imageData;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	
	//methods
	public ImageLoaderParams(byte[] imageData){
		this.imageData = imageData;
		maxSize = 0;
		shouldRecycleImg = false;
	}
	
	public ImageLoaderParams(String imagePath){
		this.imagePath = imagePath;
		maxSize = 0;
		shouldRecycleImg = false;
	}
	
	public ImageLoaderParams(String imagePath, int maxSize){
		this(imagePath);
		this.maxSize = maxSize;
	}
	
	public ImageLoaderParams(byte[] imageData, int maxSize){
		this.imageData = imageData;
		this.maxSize = maxSize;
	}

	public int getMaxSize() {
		return maxSize;
	}
	
	public void setShouldRecycleImg(boolean doRecycle){
		this.shouldRecycleImg = doRecycle; 
	}
	
	public boolean getShouldRecycleImg(){
		return shouldRecycleImg;
	}
}
