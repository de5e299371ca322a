/*
 * Draws the puzzle board held in the shared static pieceSet and lets the user drag pieces, and the
 * groups they belong to, with one finger. A touch-down picks the topmost piece under the finger
 * and moves its group to the end of the piece list. Each move shifts that group by the finger's
 * change in position, held inside the minX..maxX and minY..maxY limits that computeBounds must
 * have set first. On release the move is counted and the piece's group may snap to one neighbor. A
 * board comes from loadPuzzle (slice an image) or loadPuzzleFile (restore a save), and either must
 * run before the first draw or touch.
 */
package com.renrimex.customComponents;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.Fantasy.Slide.Puzzle.Pictures.R;
import com.renrimex.PlayPuzzleActivity;
import com.renrimex.UIApplication;
import com.renrimex.model.Piece;
import com.renrimex.model.PieceGroup;
import com.renrimex.model.PuzzleBoard;
import com.renrimex.model.PuzzleSlicer;
import com.renrimex.util.AppUtils;
import com.renrimex.util.SoundManager;
import com.kovacnicaCmsLibrary.CmsManager;

import java.util.ArrayList;
import java.util.Random;

public class PuzzleBoardView extends View implements Animation.AnimationListener
{
	/**
	 * Touch coordinates are divided by this to turn screen pixels into board coordinates.
	 */
	private float scale = 1.0f;
	
	private float lastTouchX, lastTouchY;
	/**
	 * Static, so other classes can read the current selection; it is not cleared on release, only
	 * when a touch lands on empty board or input is blocked.
	 */
	public static Piece selectedPiece;
	Piece currentPiece;

	int pointerId;

	/**
	 * True from a touch-down on a piece until the finger lifts.
	 */
	public static boolean dragging = false;

	/* Cordon - tolerance for dropping pieces beyond the frame */
	
	public static int minX;
	public static int maxX;
	
	public static int minY;
	public static int maxY;

	/**
	 * pickPieceAt points all four at the selected piece, so the edge checks in dragPiece test that
	 * piece's own position.
	 */
	Piece leftPiece, rightPiece, topPiece, bottomPiece;
	int leftPieceLeft, rightPieceLeft, topPieceTop, bottomPieceTop;

	/**
	 * When true, the next draw scatters the pieces once; a restored file clears it so the saved
	 * positions are kept.
	 */
	private boolean needsLayout = true;

	/**
	 * pieceJustSelected makes the first move after a pick play the pickup sound;
	 * pickupSoundPending then makes the release play the drop sound, so a tap without movement
	 * plays neither.
	 */
	private boolean pieceJustSelected;
	private boolean pickupSoundPending;

	public static PuzzleBoard pieceSet;

	public PuzzleBoardView(Context context)
	{
		super(context);
	}

	// --------------------------------------------------------------------------
	
	public static void computeBounds(Context context, RelativeLayout parentview)
	{
		int parentHeight = parentview.getHeight();
		int tileSize;

		// Uses the first piece's tile width when the board has one above zero, otherwise the
		// slicer's tile size.
		if (pieceSet != null && pieceSet.getPieces() != null && pieceSet.getPieces().get(0) != null && pieceSet.getPieces().get(0).getTileWidth() > 0)
		{
			tileSize = pieceSet.getPieces().get(0).getTileWidth();

		}
		else
		{
			tileSize = PuzzleSlicer.tileSize;
		}

		// Example: screenWidth 1080 and tileSize 240 give half 120, which is above 108, so x runs
		// from -120 to 960; with tileSize 200 the half of 100 is not above 108, so x runs from 0
		// to 880.
		int halfTileSize = tileSize / 2;

		// large pieces may reach half a tile beyond the edges
		if (halfTileSize > UIApplication.screenWidth / 10)
		{
			minX = -halfTileSize;
			maxX = UIApplication.screenWidth - halfTileSize;

			minY = -halfTileSize;
			maxY = parentHeight - halfTileSize;
		}
		else
		{
			minX = 0;
			maxX = UIApplication.screenWidth - tileSize;

			minY = 0;
			maxY = parentHeight - tileSize;
		}
	}

	/* *************************************************************************** */

	/*****************************************************************************
	 ******************************** File operations ******************************
	 *****************************************************************************/

	public void loadPuzzle(int puzzleDimension, String imageFileName)
	{
		long startTime = System.currentTimeMillis();
		PuzzleSlicer slicer = new PuzzleSlicer(getContext());
		// needsLayout stays true here, so the first onDraw scatters the new pieces; the new board
		// is saved right away with the flag set to true.
		pieceSet = slicer.createPuzzle(getContext(), puzzleDimension, imageFileName);
		long slicingTime = System.currentTimeMillis() - startTime;

		if (pieceSet != null)
			pieceSet.save(getContext(), AppUtils.buildFilesPath(getContext(), imageFileName, puzzleDimension), true);

		Piece.resetIdCounter();

		long totalTime = System.currentTimeMillis() - startTime;
	}

	public void loadPuzzleFile(String fileName)
	{
		pieceSet = new PuzzleBoard(getContext(), fileName);
		needsLayout = false;
		Piece.resetIdCounter();
	}

	public void savePuzzleState(String puzzleFileName)
	{
		if (pieceSet != null)
			pieceSet.save(getContext(), puzzleFileName, false);
	}

	// Called to draw the view
	/* *************************************************************************** */
	
	@Override
	public void onDraw(Canvas canvas)
	{
		// Requires pieceSet to be loaded; the scatter needs the view's real size, so it waits for
		// the first draw.
		if (needsLayout)
		{
			needsLayout = false;
			pieceSet.scatterPieces(getWidth(), getHeight());
		}

		// Draw pieces
		pieceSet.drawPieces(canvas);
	}

	/* *************************************************************************** */
	
	// Happens when we touch on the screen
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// touches are ignored while either flag is set
		if (UIApplication.solvedScreenPending || PlayPuzzleActivity.dialogGuard)
		{
			// Clearing the selection keeps a drag from continuing once the solved screen or a
			// dialog takes over.
			selectedPiece = null;
			return true;
		}

		final int action = ev.getActionMasked();

		switch (action & MotionEvent.ACTION_MASK)
		{ 

		case MotionEvent.ACTION_DOWN:
		{
			final float x = ev.getX();
			final float y = ev.getY();

			lastTouchX = x;
			lastTouchY = y;

			// Only this first pointer drives the drag; moves and releases from other fingers are
			// ignored.
			pointerId = ev.getPointerId(0);
			pickPieceAt(ev);
			break;
		}

		case MotionEvent.ACTION_MOVE:
		{
			// findPointerIndex gives -1 after the pointer was reset to -1 on release or cancel, so
			// stray moves do nothing.
			final int pointerIndex = ev.findPointerIndex(pointerId);

			if (pointerIndex >= 0)
			{
				final float x = ev.getX(pointerIndex);
				final float y = ev.getY(pointerIndex);

				final float dx = x - lastTouchX;
				final float dy = y - lastTouchY;

				// The deltas are passed negated, so inside dragPiece a positive dx means the
				// finger moved left and a positive dy means it moved up.
				dragPiece(-dx, -dy);

				// Remember this touch position for the next move event
				lastTouchX = x;
				lastTouchY = y;

			}

			break;
		}

		case MotionEvent.ACTION_UP:
		{
			// For a plain ACTION_UP these index bits are 0, so this reads the first pointer's id.
			final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			final int pointerId = ev.getPointerId(pointerIndex);

			if (pointerId == this.pointerId)
			{
				if (selectedPiece != null)
				{
					CmsManager.logEvent(getContext(), getContext().getString(R.string.cms_move));

					// Only a release while a piece is selected counts as a move, tallied per
					// puzzle mode.
					UIApplication.moveCounts[UIApplication.puzzleMode.getValue()]++;
				}

				dragging = false;
				alignNeighbors(selectedPiece);

				if (pickupSoundPending)
				{
					pickupSoundPending = false;
					SoundManager.getInstance(getContext()).playSounds(new int[] { R.raw.puzzle_drop });
				}

				invalidate();
				// Setting -1 means later moves cannot match any pointer until the next touch-down.
				this.pointerId = -1;
			}
			break;
		}

		case MotionEvent.ACTION_CANCEL:
		{
			pointerId = -1;
			break;
		}

		}// switch

		return true;
	}

	/* *************************************************************************** */

	private void dragPiece(float dx, float dy)
	{

		if (selectedPiece != null)
		{
			if (pieceJustSelected)
			{
				pieceJustSelected = false;
				pickupSoundPending = true;
				SoundManager.getInstance(getContext()).playSounds(new int[] { R.raw.puzzle_pickup });
			}

			// Read fresh on each move because the last shift changed the positions.
			leftPieceLeft = leftPiece.getPosX();
			rightPieceLeft = rightPiece.getPosX();
			topPieceTop = topPiece.getPosY();
			bottomPieceTop = bottomPiece.getPosY();

			// Left group piece tries to go off-screen
			if (leftPieceLeft <= minX && dx >= 0)
			{
				// At a left edge only vertical motion is allowed, and it is blocked too if the
				// piece also sits at the top or bottom limit and the finger keeps pushing that
				// way.
				if (topPieceTop <= minY && dy >= 0 || bottomPieceTop >= maxY && dy <= 0)
				{
					selectedPiece.getGroup().shiftPieces(0, 0);
				}

				else
				{
					selectedPiece.getGroup().shiftPieces(0, (int) (dy / scale));

				}
			}

			// Right group piece tries to go off-screen
			else if (rightPieceLeft >= maxX && dx <= 0)
			{
				if (topPieceTop <= minY && dy >= 0 || bottomPieceTop >= maxY && dy <= 0)
				{
					selectedPiece.getGroup().shiftPieces(0, 0);
				}

				else
				{
					selectedPiece.getGroup().shiftPieces(0, (int) (dy / scale));

				}
			}
			// Top piece tries to go off-screen
			else if (topPieceTop <= minY && dy >= 0 || bottomPieceTop >= maxY && dy <= 0)
			{
				// Only the vertical motion is stopped here; the horizontal delta is passed on.
				selectedPiece.getGroup().shiftPieces((int) dx, 0);

			}
			else
			{
				selectedPiece.getGroup().shiftPieces((int) (dx / scale), (int) (dy / scale));

			}

			invalidate();

		}
	}

	// ****************************************************************************
	// *********************** Piece selection methods ****************************
	// ****************************************************************************

	private void pickPieceAt(MotionEvent ev)
	{
		Piece pieceOnTop = null;

		boolean unselect = true;

		// Searches from the end of the list, where bringToFront puts the most recently raised
		// pieces, so the topmost piece under the finger wins.
		for (int i = pieceSet.getPieces().size() - 1; i >= 0; --i)
		{
			Piece p = pieceSet.getPieces().get(i);
			if (p.containsPoint((int) (ev.getX() / scale), (int) (ev.getY() / scale)))
			{
				pieceOnTop = p;
				dragging = true;
				bringToFront(pieceOnTop);
				pieceJustSelected = true;
				pickupSoundPending = false;

				invalidate();
				break;
			}
		}

		if (pieceOnTop != null)
		{
			unselect = false;
			// touching the already selected piece keeps the current selection
			if (pieceOnTop == selectedPiece)
				pieceOnTop = null;
		}

		if (pieceOnTop != null)
		{
			selectedPiece = pieceOnTop;
			currentPiece = selectedPiece;

			leftPiece = selectedPiece;
			leftPieceLeft = leftPiece.getPosX();

			topPiece = selectedPiece;
			topPieceTop = topPiece.getPosY();

			rightPiece = selectedPiece;
			rightPieceLeft = rightPiece.getPosX();

			bottomPiece = selectedPiece;
			bottomPieceTop = bottomPiece.getPosY();
		}

		if (unselect)
		{
			selectedPiece = null;
		}
	}

	/* The puzzle pieces with the same group ID always remain 
	 * sorted in the drawing cycle.
	 */
	public static void bringToFront(Piece topPiece)
	{

		// Works on a clone so the indexes are taken from a fixed list. Example: list A,B,C,D with
		// group A,C becomes B,D,A,C, with the group keeping its relative order at the end.
		ArrayList<Piece> group = new ArrayList<Piece>();
		ArrayList<Integer> indexes = new ArrayList<Integer>();
		ArrayList<Piece> clonePieces = (ArrayList<Piece>) pieceSet.getPieces().clone();

		// find the pieces that have the same group as our selected piece
		for (Piece piece : clonePieces)
		{
			if (topPiece.getGroup().isSameGroup(topPiece, piece))
			{
				indexes.add(clonePieces.indexOf(piece));
			}
		}

		// if the group of pieces we selected is more than one
		if (indexes.size() > 1)
		{
			// iterate through all pieces
			for (int i = 0; i < clonePieces.size(); i++)
			{

				// and compare the stored indexes with piece indexes
				for (int j = 0; j < indexes.size(); j++)
				{

					// if they are the same
					if (indexes.get(j) == i)
					{

						// store that the group pieces they refer to
						group.add(pieceSet.pieces.get(i));
					}
				}
			}

			// delete the group pieces from our initial set of pieces
			for (int i = 0; i < group.size(); i++)
			{
				pieceSet.pieces.remove(group.get(i));
			}

			// and push them to front, one by one.
			pieceSet.pieces.addAll(group);
		}

		// if only one piece is selected, push it to top of the set
		else
		{
			// A piece with no group partners is simply moved to the end of the list.
			pieceSet.pieces.remove(topPiece);
			pieceSet.pieces.add(topPiece);
		}
	}

	/* *************************************************************************** */

	boolean alignNeighbors(Piece piece)
	{
		// Rotated pieces never snap. Each call snaps at most one neighbor, checking left, right,
		// above then below for every piece in the group, and stops at the first one touching a
		// piece from another group.
		if (piece != null && piece.getRotation() == 0)
		{

			for (Piece p : piece.getGroup().pieces)
			{

				if (p.touchesLeft() && p.getGroup().groupId != p.getLeft().getGroup().groupId)
				{
					p.snapTo(p.getLeft());
					return true;
				}

				if (p.touchesRight() && p.getGroup().groupId != p.getRight().getGroup().groupId)
				{
					p.snapTo(p.getRight());
					return true;
				}

				if (p.touchesAbove() && p.getGroup().groupId != p.getAbove().getGroup().groupId)
				{
					p.snapTo(p.getAbove());
					return true;
				}

				if (p.touchesBelow() && p.getGroup().groupId != p.getBelow().getGroup().groupId)
				{
					p.snapTo(p.getBelow());
					return true;
				}
			}
		}
		return false;
	}

	/* *************************************************************************** */

	public int placeRandomPiece()
	{
		// Returns 2 when currentPiece itself snaps, 1 when another piece of its group does, and 0
		// when nothing snaps or there is no board.
		int ret;

		if (pieceSet != null)
		{
			// If no current piece, select random piece
			// and place it on board
			if (currentPiece == null)
			{
				Random random = new Random();
				int randomIndex = random.nextInt(pieceSet.pieces.size());
				if (pieceSet.pieces != null && pieceSet.pieces.size() > 0)
				{
					currentPiece = pieceSet.pieces.get(randomIndex);
				}
				else
					return 0;
			}

			// If the piece is not placed on the board
			if (!tryPlacePiece(currentPiece))
			{
				boolean success = false;

				// Now, iterate through each piece in the group of the
				// piece and try to place one.

				for (Piece groupPiece : currentPiece.getGroup().pieces)
				{
					if (tryPlacePiece(groupPiece))
					{
						success = true;
						break;
					}
				}

				// If no piece in the group can
				// be snap into place...
				if (!success)
				{
					ret = 0;
				}
				else
					ret = 1;
			}
			else
			{
				ret = 2;
			}

			invalidate();
		}
		else
			ret = 0;
		return ret;

	}

	/* *************************************************************************** */

	boolean tryPlacePiece(Piece piece)
	{
		boolean success = false;

		PieceGroup group = piece.getGroup();

		// Pulls the first neighbor from another group, in the order left, right, above, below,
		// onto this piece, then raises this piece's group to the top.
		if (piece.getLeft() != null && group.getGroupId() != piece.getLeft().getGroup().getGroupId())
		{
			piece.getLeft().snapTo(piece);
			success = true;
		}
		else if (piece.getRight() != null && group.getGroupId() != piece.getRight().getGroup().getGroupId())
		{
			piece.getRight().snapTo(piece);
			success = true;
		}
		else if (piece.getAbove() != null && group.getGroupId() != piece.getAbove().getGroup().getGroupId())
		{
			piece.getAbove().snapTo(piece);
			success = true;
		}
		else if (piece.getBelow() != null && group.getGroupId() != piece.getBelow().getGroup().getGroupId())
		{
			piece.getBelow().snapTo(piece);
			success = true;
		}

		if (success)
			bringToFront(piece);

		return success;
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		
		// After the animation every piece is snapped, then the first piece's group is shifted by
		// that piece's own coordinates.
		PuzzleBoard.snapAll(null);
		
		Piece firstPiece = pieceSet.getPieces().get(0);
		firstPiece.getGroup().shiftPieces(firstPiece.getPosX(), firstPiece.getPosY());
		
		invalidate();

	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
	}

	public void recycleBitmaps()
	{
		// Each piece's tile, image and shadow bitmaps are freed and their references dropped, so
		// the board cannot be drawn again until it is reloaded.
		if (pieceSet != null && pieceSet.pieces != null && pieceSet.pieces.size() > 0)
			for (Piece p : pieceSet.pieces)
			{
				if (!p.tileBitmap.isRecycled())
				{
					p.tileBitmap.recycle();
					p.tileBitmap = null;
				}
				if (!p.image.isRecycled())
				{
					p.image.recycle();
					p.image = null;
				}
				if (!p.shadowBitmap.isRecycled())
				{
					p.shadowBitmap.recycle();
					p.shadowBitmap = null;
				}

			}
	}

}
