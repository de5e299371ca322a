/*
 * Computes the insets for each item in a RecyclerView grid. Every column ends up with equal total
 * spacing, with or without gaps on the outer edges. Adapter positions before startOffset get zero
 * insets.
 */
package com.renrimex.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
	
	private int columns, startOffset, spacing;
	private boolean withEdges;
	
	public GridSpacingDecoration(int columnCount, int spacing, boolean withEdges, int startOffset) {
        this.columns = columnCount;
        this.spacing = spacing;
        this.withEdges = withEdges;
        this.startOffset = startOffset;
    }

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
			RecyclerView.State state) {
		int position = parent.getChildAdapterPosition(view);// item position
    	// Counts from the first grid item, so the column and first-row checks ignore the leading
    	// rows; those rows go negative and fall to the zero branch.
    	position -= startOffset;
        
        if(position >= 0) {
        	int column = position % columns; // item column
            
        	if(withEdges) {
        		// With 3 columns and spacing 30, the left/right pairs are 30/10, 20/20 and 10/30.
        		// Neighbours then sum to 30, and both outer edges get 30.
        		outRect.left = spacing - column * spacing / columns; // spacing - column * ((1f / columns) * spacing)
        		outRect.right = (column + 1) * spacing / columns; // (column + 1) * ((1f / columns) * spacing)
        		
        		if(position < columns) { // top edge
                    outRect.top = spacing;
                }

                outRect.bottom = spacing; // item bottom
        	} else {
                // With 3 columns and spacing 30, the left/right pairs are 0/20, 10/10 and 20/0.
                // Neighbours sum to 30 and the outer edges get nothing.
                outRect.left = column * spacing / columns; // column * ((1f / columns) * spacing)
                outRect.right = spacing - (column + 1) * spacing / columns; // spacing - (column + 1) * ((1f /    columns) * spacing)
                
                if (position >= columns) {
                    outRect.top = spacing; // item top
                }
        	}
        } else {
            outRect.left = 0;
            outRect.right = 0;
            outRect.top = 0;
            outRect.bottom = 0;
        }
	}

}
