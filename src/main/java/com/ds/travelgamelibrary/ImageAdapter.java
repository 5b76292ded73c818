/*
 * Supplies the cells of a GridView from an array of drawable resource ids, one cell per array
 * entry. Each constructor fixes one of two modes for the adapter's life. A normal adapter reads
 * each position's level from currentDisplayBoard. A locked adapter reads levels from a map keyed
 * by picture id. The tile array is copied, but the level array and the map are held by reference,
 * so changes the owner makes to them show on the next getView. getView draws the main board half
 * transparent, and for other boards adds a description plus either a level number or a completed
 * marker.
 */
package com.ds.travelgamelibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

public class ImageAdapter extends BaseAdapter {
    private final Context mContext;
    private int[] tiles = null;
    /**
     * Shared with the caller rather than copied, and left null by the locked constructor.
     */
    private int[] currentDisplayBoard;
	private final boolean mainDisplayBoard;
	private final boolean lockedBoard;
	/**
	 * Maps picture id to its 0-based level; only the locked constructor sets it.
	 */
	private Map<Integer, Integer> lockedPicList;
	private final Utils.GameCategory gameCategory;
	private final int numLevels;
	

    // Constructor for normal display
    public ImageAdapter(Context c, int[] tiles, int[] currentDisplayBoard, boolean mainDisplayBoard, Utils.GameCategory gameCategory, int numLevels) {
        mContext = c;
        // The clone detaches the adapter from the caller's array, so later tile changes must go
        // through setTile or setTiles.
        this.tiles = tiles.clone();
        this.currentDisplayBoard = currentDisplayBoard;
    	this.lockedBoard = false;
    	this.mainDisplayBoard = mainDisplayBoard;
		this.gameCategory = gameCategory;
		this.numLevels = numLevels;
    }
    
    // Constructor for locked display
    public ImageAdapter(Context c, int[] tiles, Map<Integer, Integer> lockedPicList, Utils.GameCategory gameCategory, int numLevels) {
        mContext = c;
        this.tiles = tiles.clone();
        this.lockedPicList = lockedPicList;
    	this.lockedBoard = true;
    	this.mainDisplayBoard = false;
		this.gameCategory = gameCategory;
		this.numLevels = numLevels;
    }

    /**
     * Each position indexes tiles and, in normal mode, currentDisplayBoard, so that array must be
     * at least as long as tiles.
     */
    public int getCount() {
        return tiles.length;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("NewApi") 
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout gridCell;
        // A recycled cell is cast without checking its layout, which relies on mainDisplayBoard
        // staying fixed for this adapter.
        if (convertView == null) {
        	LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	if (mainDisplayBoard) {
                gridCell = (LinearLayout)inflater.inflate(R.layout.main_gridview_imageview, parent, false);
        	} else {
                gridCell = (LinearLayout)inflater.inflate(R.layout.gridview_imageview, parent, false);
        	}
        } else {
            gridCell = (LinearLayout) convertView;
        }
        SquareImageView imgView = (SquareImageView) gridCell.findViewById(R.id.grid_icon);
        
        if (!mainDisplayBoard) {
	        // Set the name of the picture
	        TextView pictureName = (TextView) gridCell
	                .findViewById(R.id.picture_name);
	        
	        pictureName.setText(Utils.getPicDescription(mContext, tiles[position]));

	    	TextView pictureLevel = (TextView) gridCell.findViewById(R.id.picture_level_text);
	    	if (gameCategory == Utils.GameCategory.SCAVENGER) {
                imgView.setImageBitmap(Utils.scaleBitmap(mContext, tiles[position], Utils.GRIDVIEW_ICON_MAX_SIZE));
	    		if (lockedBoard) {
					// Stored levels are 0-based, so a stored level of 2 displays "3". Every tile
					// must be a key in lockedPicList, because a missing key gives null and cannot
					// be unboxed.
					pictureLevel.setText(String.valueOf(lockedPicList.get(tiles[position])+1));
	    		} else {
	    			// With numLevels 6, levels 0 to 4 display "1" to "5" and level 5 displays
	    			// blank.
	    			if(currentDisplayBoard[position]<numLevels-1){
	    				pictureLevel.setText(String.valueOf(currentDisplayBoard[position]+1));
	    			}else{
	    				// Set to blank after last level because there is no next level
	    				pictureLevel.setText("");
	    			}
	    		}
	    	} else {
	    		pictureLevel.setVisibility(View.GONE);
	    		// The marker appears only on a normal board, and only once a position has reached
	    		// the last level.
	    		if (!lockedBoard && currentDisplayBoard[position]==numLevels-1) {
		    		
	            	// Overlay the completed marker on top of the picture
	            	Bitmap picture = Utils.scaleBitmap(mContext, tiles[position], Utils.GRIDVIEW_ICON_MAX_SIZE);
	            	// The blank ARGB_8888 bitmap matches the picture's size, and the picture is
	            	// drawn into it first so the marker lands on top.
	            	Bitmap bmOverlay = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);

	            	Canvas canvas = new Canvas(bmOverlay);
	            	canvas.drawBitmap(picture, new Matrix(), null);
	            	// The marker is scaled to picture width in both directions, so on a non-square
	            	// picture it covers a width-by-width square from the top-left corner.
	            	Bitmap completedMarker = Bitmap.createScaledBitmap(Utils.scaleBitmap(mContext, R.drawable.completed_transparent, Utils.GRIDVIEW_ICON_MAX_SIZE), picture.getWidth(), picture.getWidth(), false);
	            	canvas.drawBitmap(completedMarker, new Matrix(), null);

	                imgView.setImageBitmap(bmOverlay);

	    		}else{
	                
	                imgView.setImageBitmap(Utils.scaleBitmap(mContext, tiles[position], Utils.GRIDVIEW_ICON_MAX_SIZE));
	    		}
	    	}
	    	
        } else {
            imgView.setImageBitmap(Utils.scaleBitmap(mContext, tiles[position], Utils.GRIDVIEW_ICON_MAX_SIZE));
            // Apply alpha to main_gridview_imageview
            
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
     	         //for Android versions less than 4.1
            	imgView.setAlpha(128);
     	    }
     	    else{
     	         //for Android versions 4.1 and greater
     	    	imgView.setImageAlpha(128);  
     	    }
            
        }
        
        return gridCell;
    }
    
    /**
     * Only the adapter's own copy changes, and the grid redraws it when BaseAdapter is told the
     * data changed.
     */
    public void setTile(int position, int resourceId) {
    	tiles[position] = resourceId;
    }
    
    public void setTiles(int[] tiles) {
        this.tiles = tiles.clone();
    }
    
    public int getTile(int position) {
        return tiles[position];
    }

	public int[] getCurrentDisplayBoard() {
		return currentDisplayBoard;
	}

	public void setCurrentDisplayBoard(int[] currentDisplayBoard) {
		this.currentDisplayBoard = currentDisplayBoard;
	}
	
	public static class ViewHolder {
        public ImageView imgView;
    }

	public Map<Integer, Integer> getLockedPicList() {
		return lockedPicList;
	}

	public void setLockedPicList(Map<Integer, Integer> lockedPicList) {
		this.lockedPicList = lockedPicList;
	}

}
