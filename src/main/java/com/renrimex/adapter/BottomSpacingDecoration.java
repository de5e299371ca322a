/*
 * Puts a fixed gap below each RecyclerView item except the last one, so the list has spacing
 * between rows but none after the final row.
 */
package com.renrimex.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class BottomSpacingDecoration extends RecyclerView.ItemDecoration {

  private final int bottomSpacing;

  public BottomSpacingDecoration(int bottomSpacing) {
    this.bottomSpacing = bottomSpacing;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
      // don't apply the margin on the last item in the list
      return;
    }

    outRect.bottom = bottomSpacing;
  }

}
