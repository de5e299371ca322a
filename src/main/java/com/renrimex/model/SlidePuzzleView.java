/*
 * Shows a sliding-tile picture puzzle as a framed ImageView where the player drags a tile,
 * together with every tile between it and the blank, one cell toward the blank. The constructor
 * sizes the board and prepares the bitmaps, and initPieces must run next to cut the tiles and
 * either restore a saved layout or shuffle a solvable one. A touch collects the drag group, each
 * move is clamped within one cell, and release snaps the group to the nearest cell, updates cells
 * through movePieces and checks for a solved board. A hint animates one misplaced tile home.
 * saveState and loadSavedPositions round-trip the layout through shared preferences, and the
 * static completionListener hears when the board is ready and when it is solved.
 */
package com.renrimex.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.Fantasy.Slide.Puzzle.Pictures.R;
import com.renrimex.PlaySlideActivity;
import com.renrimex.UIApplication;
import com.renrimex.customComponents.ActionCallback;
import com.renrimex.customComponents.SwapAnimation;
import com.renrimex.model.Tile.Direction;
import com.renrimex.util.AppUtils;
import com.renrimex.util.BitmapResizer;
import com.renrimex.util.BitmapResizer.ScaleMode;
import com.renrimex.util.BitmapScaler;
import com.renrimex.util.SoundManager;
import com.kovacnicaCmsLibrary.CmsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * The board is a gridSize by gridSize square whose bottom-right cell starts as the blank. On each
 * Tile, homeCell is the home cell and currentCell is the cell it occupies now, both row-major.
 * The puzzle is solved when the two match for every tile.
 */
public class SlidePuzzleView extends ImageView implements View.OnTouchListener, PlaySlideActivity.HintListener {

	Context context;
	
	/**
	 * Puzzle image scaled to a boardSize square; every tile image is cut from it.
	 */
	private Bitmap sourceBitmap;
	/**
	 * A pieceSize overlay drawn on top of each non-blank tile image.
	 */
	private Bitmap glowBitmap;
	private Bitmap frameBitmap;
	/**
	 * Black square with a faint grayscale copy of the image, shown under the tiles as the view's
	 * image.
	 */
	private Bitmap boardBitmap;
	/**
	 * Tile grabbed on ACTION_DOWN; every releasePiece resets it to null.
	 */
	Tile selectedPiece;
	/**
	 * Rows of tiles in home order: grid.get(r).get(c) has homeCell r*gridSize+c, and the lists are
	 * never reordered, so only currentCell and pixel positions change as tiles move.
	 */
	ArrayList<ArrayList<Tile>> grid = new ArrayList<ArrayList<Tile>>();
	/**
	 * Tiles that move together in the current drag, from the touched tile toward the blank; filled
	 * by the add collectors and emptied on release.
	 */
	ArrayList<Tile> dragGroup = new ArrayList<Tile>();

	int activePointerId;
	/**
	 * Padding in pixels between the frame edge and the board; touch coordinates are shifted by it
	 * to reach board coordinates. Being static, it holds the value of the most recently
	 * constructed view.
	 */
	public static int inset;
	Random random;
	/**
	 * The single blank tile; its currentCell is the empty cell that tiles slide into.
	 */
	Tile blankPiece = new Tile(true);
	int selectedStartY;
	/**
	 * Pixel position of the selected tile at touch-down; drag clamping keeps the tile within one
	 * pieceSize of it.
	 */
	int selectedStartX;
	int boardWidth;
	int widthAdjust;
	int boardSize;
	int viewSize;
	/**
	 * Set when a non-blank tile is touched and cleared on its first effective drag step, which
	 * turns moved on.
	 */
	boolean pendingSound = false;
	/**
	 * Set by the first effective drag step of a touch; releasePiece clears it and plays the
	 * connect sound.
	 */
	public static boolean moved = false;
	public static boolean animating = false;
	/**
	 * Set by onHintUsed so the release that follows skips move tracking and the sound; cleared on
	 * the next ACTION_DOWN.
	 */
	boolean moveDone = false;
	int pieceSize;
	int gridSize = 3;
	
	int gameMode;
	String puzzleName;
	
	private float touchStartY;
	private float touchStartX;
	/**
	 * Told onBoardReady after initPieces and onPuzzleCompleted each time isSolved finds a solved
	 * board; static, so all views share it.
	 */
	public static ActionCallback completionListener;
	
	
	public SlidePuzzleView(Context context, int mode, String puzzleName, int gridSize, Bitmap image) {
		super(context);
		
		this.context = context;
		this.gridSize = gridSize;
		this.puzzleName = puzzleName; 
		gameMode = mode;
		
		
		random = new Random();
		// Registers this view as the static hint receiver, so the most recently constructed view
		// gets onHintUsed.
		PlaySlideActivity.hintListener = this;
		setOnTouchListener(this);
		
		// The board size comes from the width of the cached bitmap, not from the image argument.
		boardWidth = UIApplication.cachedBitmap.getWidth();
		
		// widthAdjust becomes +r or -r, where r is the remainder, whichever makes boardSize
		// divisible by gridSize: width 1000 with size 3 gives r 1, and 1001 is not divisible, so
		// boardSize is 999; width 10 with size 4 gives r 2, and 12 is divisible, so boardSize is
		// 12.
		widthAdjust = boardWidth % gridSize;
		
		if ( (boardWidth + widthAdjust) % gridSize != 0) {
			widthAdjust *= -1;
		}
		
		boardSize = boardWidth + widthAdjust;
		
		// The view is a ninth larger than the board, with a 5% inset on each side: boardSize 900
		// gives viewSize 1000 and inset 50, so the board plus two insets fills the view.
		viewSize = Math.round(boardSize * 10 / 9.0F);
		inset = Math.round(viewSize * 5 / 100.0F);
		
		sourceBitmap = BitmapScaler.scaleBitmap(context, image, boardSize, boardSize);

		boardBitmap = Bitmap.createBitmap(boardSize, boardSize, Bitmap.Config.ARGB_8888);

		// Paints the board black, then draws a grayscale copy at alpha 20 so a faint trace of the
		// picture shows where a cell is empty.
		Canvas canvas = new Canvas(boardBitmap);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLACK);
		canvas.drawRect(new Rect(0,0,boardSize,boardSize),paint);
		
		paint = new Paint();
		paint.setAlpha(20);
		Bitmap bmpBoard = BitmapScaler.scaleBitmap(context, image, boardSize, boardSize);
		canvas.drawBitmap(AppUtils.toGrayscale(bmpBoard), 0, 0, paint);

		// The frame drawable is looked up by name, scaled to the full view size and set as the
		// background behind the padded board.
		frameBitmap = BitmapScaler.scaleBitmap(context, getResources().getIdentifier("frame", "drawable", context.getPackageName()), viewSize, viewSize);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(viewSize, viewSize);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		this.setLayoutParams(lp);
		setBackgroundDrawable(new BitmapDrawable(frameBitmap));
		setImageBitmap(boardBitmap);
	
		// Padding equal to inset keeps the board image inside the frame; findTouchedPiece
		// subtracts the same inset from touch coordinates.
		setPadding(inset, inset, inset, inset);	
		
		// Exact division, because boardSize was made a multiple of gridSize.
		pieceSize = boardSize / this.gridSize;
		
		// The glow must exist before initPieces, because createPieceBitmap draws it on every
		// non-blank tile.
		Bitmap glow = BitmapResizer.decodeResource(context.getResources(), R.drawable.glow, pieceSize, pieceSize, ScaleMode.FIT);
		glowBitmap = BitmapResizer.createScaledBitmap(glow, pieceSize, pieceSize, ScaleMode.FIT);
		
	}

	/**
	 * Builds the grid row by row, one tile per cell, each cut from its home cell. Without a saved
	 * state, the non-blank tiles get distinct random cells from a list that excludes the
	 * bottom-right, and the blank stays there. With the blank at home only an even permutation of
	 * the tiles can be solved by sliding, so the tiles always get one.
	 */
	public void initPieces(){

		//available offsets
		ArrayList<Offset> freeCells = new ArrayList<Offset>();
		// Lists every cell except the bottom-right, in row-major order, as candidates for the
		// shuffled tiles.
		for (int y = 0; y < gridSize; y++) {
			for (int x = 0; x < gridSize; x++) {
				if ( y == gridSize-1 && x == gridSize-1){continue;}
				freeCells.add(new Offset(x,y));
			}
		}
		
		// Null when nothing is saved for this puzzle name and grid size; then even mode 101 falls
		// through to a shuffle.
		HashMap<Integer, Integer[]> positions = loadSavedPositions();
		int inversions = 0;
		for (int row = 0; row < gridSize; row++) {
			ArrayList<Tile> rowItems = new ArrayList<Tile>();
			for (int col = 0; col < gridSize; col++) {
				
				// Each of row and col is at most gridSize-1, so their product reaches
				// (gridSize-1)^2 only when both equal gridSize-1. This picks out the bottom-right
				// cell, which holds the blank.
				if (row * col != (gridSize - 1) * (gridSize - 1)) {
					Tile piece = new Tile(false);
					piece.homeCell = gridSize * row + col;
					piece.image = createPieceBitmap(sourceBitmap,
							pieceSize, new Offset(col, row), false);
					
					// mode 101 restores the saved layout
					if (gameMode == 101 && positions != null){
						// Saved entries are keyed by row-major order, which equals homeCell
						// here, so the map needs an entry for every cell.
						piece.currentCell = positions.get(piece.homeCell)[0];
						piece.setPosX(positions.get(piece.homeCell)[1]);
						piece.setPosY(positions.get(piece.homeCell)[2]);
					}
					else if (freeCells.size() > 0) {
						// Tiles come in home order and the cells left stay in row-major order, so
						// picking the k-th cell left puts k later tiles on lower cells: the picks add
						// up to the inversions. The next-to-last pick keeps that sum even.
						int pick = freeCells.size() == 2 ? inversions % 2 : random.nextInt(freeCells.size());
						inversions += pick;
						Offset cell = freeCells.get(pick);
						freeCells.remove(pick);
						// Pixel position is the cell's column and row times pieceSize.
						piece.posX = cell.column*pieceSize;
						piece.posY = cell.row*pieceSize;
						piece.currentCell = cell.row*gridSize+(cell.column);
					}
					// restPosition holds the resting pixel position; dragging is clamped around it and
					// release compares against it.
					piece.restPosition = new Offset(piece.posX, piece.posY);
					rowItems.add(piece);
				} else {
					blankPiece.homeCell = gridSize * row + col;
					// The blank's image is built transparently in both branches; only its cell and
					// pixel position depend on the saved state.
					if (gameMode == 101 && positions != null){
						blankPiece.image = createPieceBitmap(sourceBitmap,
								pieceSize, new Offset(col, row), true);
						blankPiece.currentCell = positions.get(blankPiece.homeCell)[0];
						blankPiece.setPosX(positions.get(blankPiece.homeCell)[1]);
						blankPiece.setPosY(positions.get(blankPiece.homeCell)[2]);
					}else{
						blankPiece.image = createPieceBitmap(sourceBitmap,
								pieceSize, new Offset(col, row), true);
						blankPiece.currentCell = gridSize * row
								+ (col);
						// At the bottom-right, row equals col, so both give the same pixel offset.
						blankPiece.setPosX(pieceSize * row);
						blankPiece.setPosY(pieceSize * col);
					}
					
					blankPiece.restPosition = new Offset(blankPiece.posX, blankPiece.posY);
					rowItems.add(blankPiece);
					
				}
			}
			grid.add(rowItems);
		}
		
		// Fired only after every row has been added to grid.
		if (completionListener != null)
			completionListener.onBoardReady();
	}
	
	/**
	 * Cuts one cell from bitmap by drawing the whole bitmap shifted left and up by that cell's
	 * pixel origin: column 2, row 1, size 100 draws at (-200, -100). Non-blank tiles get the glow
	 * on top. The blank is drawn with alpha 0, so its new transparent bitmap stays fully
	 * transparent.
	 */
	Bitmap createPieceBitmap(Bitmap bitmap, int size, Offset offset, boolean isEmpty){
		
		Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		if (!isEmpty){
			
			canvas.drawBitmap(bitmap, -offset.column*size, -offset.row*size, null);
			
			canvas.drawBitmap(glowBitmap, 0, 0, null);
		}else{
			Paint paint = new Paint();
			paint.setAlpha(0);
			
			canvas.drawBitmap(bitmap, -offset.column*size, -offset.row*size, paint);
		}

		return bmp;
	}

	// add pieces from the same row that will be moved with the selected piece
	boolean addRowPiecesLeft(Tile piece) {
		// Succeeds when the tile is in the blank's row and left of it, meaning it slides right. It
		// then adds the tile and every tile up to the blank: with gridSize 4, the blank on cell 7
		// and the tile on cell 5, it adds the tiles on cells 5 and 6. Each cell is found by
		// scanning the whole grid, since grid is in home order. A group already at least that
		// large is left alone, so a repeated call adds no duplicates.
		boolean success = false;
		// add the row pieces
		if (piece.currentCell / gridSize == blankPiece.currentCell/gridSize && piece.currentCell < blankPiece.currentCell) {
			success = true;
			if (dragGroup.size() < Math.abs(piece.currentCell - blankPiece.currentCell)) {
				for (int i = 0; i < Math.abs(piece.currentCell - blankPiece.currentCell); i++) {
					for (int row = 0; row < gridSize; row++) {
						for (int col = 0; col < gridSize; col++) {
							if (grid.get(row).get(col).currentCell == piece.currentCell + i) {
								dragGroup.add(grid.get(row).get(col));
							}
						}
					}
				}
			}
		}

		return success;
	}
	
	// add pieces from the same row that will be moved with the selected piece
		boolean addRowPiecesRight(Tile piece) {
			// Mirror case for a tile right of the blank in its row, which slides left: it collects
			// cells from the tile's cell downward. With the blank on 4 and the tile on 6, it
			// collects cells 6 and 5.
			boolean success = false;
			// add the row pieces
			if (piece.currentCell / gridSize == blankPiece.currentCell/gridSize  && piece.currentCell > blankPiece.currentCell) {
				success = true;
				if (dragGroup.size() < Math.abs(piece.currentCell - blankPiece.currentCell)) {
					for (int i = 0; i < Math.abs(piece.currentCell - blankPiece.currentCell); i++) {
						for (int row = 0; row < gridSize; row++) {
							for (int col = 0; col < gridSize; col++) {
								if (grid.get(row).get(col).currentCell == piece.currentCell - i) {
										dragGroup.add(grid.get(row).get(col));							}
						}	
					}
				}
			}
		}
		
		return success;
	}
	
	// add pieces from the same col that will be moved with the selected piece
	boolean addColumnPiecesUp(Tile piece) {
		// Case for a tile below the blank in its column, which slides up. The count is the cell
		// distance divided by gridSize, and each step goes up one row. With gridSize 4, the blank
		// on 1 and the tile on 9, it collects cells 9 and 5.
		boolean success = false;
		// add the column pieces
		if (piece.currentCell % gridSize == blankPiece.currentCell%gridSize  && piece.currentCell > blankPiece.currentCell ) {
			success = true;
			if (dragGroup.size() < Math.abs(piece.currentCell - blankPiece.currentCell) / gridSize) {
				for (int i = 0; i < Math.abs(piece.currentCell - blankPiece.currentCell) / gridSize; i++) {
					for (int row = 0; row < gridSize; row++) {
						for (int col = 0; col < gridSize; col++) {
							if (grid.get(row).get(col).currentCell == piece.currentCell - gridSize * i) {
								dragGroup.add(grid.get(row).get(col));
							}
						}
					}
				}
			}
		}
		
		return success;
	}
	
	// add pieces from the same col that will be moved with the selected piece
	boolean addColumnPiecesDown(Tile piece) {
		// Case for a tile above the blank in its column, which slides down. With gridSize 3, the
		// blank on 8 and the tile on 2, it collects cells 2 and 5.
		boolean success = false;
		// add the column pieces
		if (piece.currentCell % gridSize == blankPiece.currentCell%gridSize  && piece.currentCell < blankPiece.currentCell) {
			success = true;
			if (dragGroup.size() < Math.abs(piece.currentCell - blankPiece.currentCell) / gridSize) {
				for (int i = 0; i < Math.abs(piece.currentCell - blankPiece.currentCell) / gridSize; i++) {
					for (int row = 0; row < gridSize; row++) {
						for (int col = 0; col < gridSize; col++) {
							if (grid.get(row).get(col).currentCell == piece.currentCell + gridSize*i) {
									dragGroup.add(grid.get(row).get(col));							}
						}	
					}
				}
			}
		}
		
		return success;
	}
	
	void movePieces(Tile t, Direction dir){
		
		// With a group, the blank takes the touched tile's cell before the loop shifts the group,
		// so it reads the old value. Each group tile then moves one cell in dir: one step within a
		// row, or gridSize steps within a column. With gridSize 4, the blank on 7 and a group on 5
		// and 6 moving RIGHT, the blank goes to 5 and the tiles to 6 and 7. Without a group, the
		// touched tile and the blank swap cells.
		if (dragGroup.size() != 0){
		
			if (dir == Direction.LEFT ){
				blankPiece.currentCell = t.currentCell;
				for (int i = 0; i < dragGroup.size(); i++) {
					dragGroup.get(i).currentCell = dragGroup.get(i).currentCell-1; 
				}
				
			}
			else if (dir == Direction.RIGHT ){
				blankPiece.currentCell = t.currentCell;
				for (int i = 0; i < dragGroup.size(); i++) {
					dragGroup.get(i).currentCell = dragGroup.get(i).currentCell+1; 
				}
				
			}
			else if (dir == Direction.UP ){
				blankPiece.currentCell = t.currentCell;
				for (int i = 0; i < dragGroup.size(); i++) {
					dragGroup.get(i).currentCell = dragGroup.get(i).currentCell-gridSize; 
				}
				
			}
			else if (dir == Direction.DOWN ){
				blankPiece.currentCell = t.currentCell;
				for (int i = 0; i < dragGroup.size(); i++) {
					dragGroup.get(i).currentCell = dragGroup.get(i).currentCell+gridSize; 
				}
			}

		}else{
			int tempPosition = blankPiece.currentCell;
			blankPiece.currentCell = t.currentCell;
			t.currentCell = tempPosition;
		}

		// Only the blank's pixel position is recomputed from its cell here, because the dragged
		// tiles already snapped in releasePiece. Cell 5 with gridSize 4 gives column 1 and row 1.
		blankPiece.setPosX(blankPiece.currentCell % gridSize * pieceSize);
		blankPiece.setPosY(blankPiece.currentCell / gridSize * pieceSize);
		
		dragGroup.clear();

		// The return value is unused; the call is made for the completion callback.
		isSolved();
	}
	
	boolean isSolved() {

		// Checks every tile, including the blank. The break only leaves the inner loop, but
		// success stays false once cleared. onPuzzleCompleted fires on every call that finds the
		// board solved, not just the first.
		boolean success = true;

		for (int row = 0; row < gridSize; row++) {
			for (int col = 0; col < gridSize; col++) {
				Tile t = grid.get(row).get(col);
				{
					if (t.homeCell != t.currentCell) {
						success = false;
						break;
					}
				}
			}
		}

		if (success) {
			if (completionListener != null)
				completionListener.onPuzzleCompleted();
		}

		return success;

	}
	
	void clearDragGroup() {
		if (dragGroup != null && dragGroup.size()>0) {
			dragGroup.clear();
		}
	}
	
	/**
	 * Finds the first misplaced tile and the tile on its home cell, and animates them trading
	 * places.
	 */
	public void swapMisplacedPieces() {
		
		animateSwap(getPiecesForSwap());
	}
	
	
	/**
	 * Returns the first tile, in row-major order, that is off its home cell, together with the
	 * tile now sitting on that home cell. homeCell -1 marks not found; on a solved board both
	 * stay unfound and animateSwap returns early.
	 */
	Tile[] getPiecesForSwap(){
		// Fresh tiles serve as not-found markers and are tested through homeCell -1 below.
		Tile t1 = new Tile();
		Tile t2 = new Tile();
		for (int row = 0; row < gridSize; row++) {
			if (t1.homeCell != -1){
				break;
			}else{
				for (int col = 0; col < gridSize; col++) {
					Tile t = grid.get(row).get(col);
					if (t.homeCell != t.currentCell){
						t1 = t;
						break;
					}
				}
			}
		}
		
		//get the second piece that fits in the first one
		for (int row = 0; row < gridSize; row++) {
			// Skipped entirely when no misplaced tile was found.
			if (t2.homeCell != -1 || t1.homeCell ==-1){
				break;
			}else{
				for (int col = 0; col < gridSize; col++) {
					Tile t = grid.get(row).get(col);
					if (t1.homeCell == t.currentCell){
						t2 = t;
						break;
					}
				}
			}
		}
		return new Tile[]{t1,t2};
	}
	
	/**
	 * The pair being animated; onDraw draws it after the grid so both tiles appear above the rest.
	 * Null when no swap is running.
	 */
	Tile[] swapPair;
	
	void animateSwap(final Tile [] swap){
		
		if (swap[0].homeCell == -1 || swap[1].homeCell == -1){
			return;
		}
		
		swapPair = swap;
		SwapAnimation swapAnimation = new SwapAnimation(this, swap);
		// The animation only moves the pair on screen; cells change when it ends.
		swapAnimation.setDuration(300);
		swapAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Cells are committed only after the animation, and then the board is checked,
				// which may report completion.
				applySwap(swap[0], swap[1]);
				
				swapPair = null;
				isSolved();
				animating = false;
			}
		});
		
		startAnimation(swapAnimation);
		
	}
	
	/**
	 * tileTo takes tileFrom's current cell and tileFrom goes home. The first loop must run before
	 * the second because it reads tileFrom.currentCell, which the second overwrites. Tiles are
	 * found by homeCell, which is unique per cell. restPosition is reset to the pixel position the
	 * animation left.
	 */
	void applySwap(Tile tileFrom, Tile tileTo){
		for (int row = 0; row < gridSize; row++) {
			for (int col = 0; col < gridSize; col++) {
				if (tileTo.homeCell == grid.get(row).get(col).homeCell) {
					grid.get(row).get(col).currentCell = tileFrom.currentCell;
					grid.get(row).get(col).restPosition.setColumn(grid.get(row).get(col).posX);
					grid.get(row).get(col).restPosition.setRow(grid.get(row).get(col).posY);
					break;
				}
			}
		}
		for (int row = 0; row < gridSize; row++) {
			for (int col = 0; col < gridSize; col++) {
				if (tileFrom.homeCell == grid.get(row).get(col).homeCell) {
					grid.get(row).get(col).currentCell = tileFrom.homeCell;
					grid.get(row).get(col).restPosition.setColumn(grid.get(row).get(col).posX);
					grid.get(row).get(col).restPosition.setRow(grid.get(row).get(col).posY);
					break;
				}
			}
		}
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Draws every tile in grid order; the swap pair is drawn again afterwards so it sits on
		// top.
		for (int row = 0; row < grid.size(); row++) {
			ArrayList<Tile> rowItems = grid.get(row);
			for (int col = 0; col < rowItems.size(); col++) {
				if (swapPair != null && swapPair.length == 2
						&& !rowItems.get(col).equals(swapPair[0]) && !rowItems
								.get(col).equals(swapPair[1])) {

					rowItems.get(col).draw(canvas);
				} else {
					rowItems.get(col).draw(canvas);
				}
			}
		}
		if (swapPair != null) {
			swapPair[0].draw(canvas);
			swapPair[1].draw(canvas);
		}
	}
	
	private void findTouchedPiece(MotionEvent event){
		boolean found = false;
		// Takes the first tile, in grid order, whose area contains the touch shifted by inset into
		// board coordinates. Touching the blank selects it, but all four collectors fail for it
		// because each needs a strict difference in cell, so it cannot be dragged.
		for (int row = 0; row < grid.size(); row++) {
			for (int col = 0; col < grid.get(row).size(); col++) {
				Tile piece = grid.get(row).get(col);
				if (piece.contains((int) (event.getX() - inset),
						(int) (event.getY() - inset))) {

					if (!piece.blank) {
						pendingSound = true;
					}

					selectedPiece = piece;

					selectedStartX = selectedPiece.posX;
					selectedStartY = selectedPiece.posY;

					// These are advanced after each effective move step, so later deltas stay
					// incremental.
					touchStartX = (int) event.getX();
					touchStartY = (int) event.getY();
					
					// The flags record which collector succeeded, that is which way the touched tile can
					// slide toward the blank. At most one of them is true.
					selectedPiece.slidesDown = addColumnPiecesDown(selectedPiece);
					selectedPiece.slidesUp = addColumnPiecesUp(selectedPiece);
					selectedPiece.slidesLeft = addRowPiecesRight(selectedPiece);
					selectedPiece.slidesRight = addRowPiecesLeft(selectedPiece);
				
					found = true;
					break;
				}
			}
			if (found) {
				break;
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		  final int action = event.getAction(); 
		    switch (action & MotionEvent.ACTION_MASK) { 
		    case MotionEvent.ACTION_DOWN: { 
		    	Log.d("--------", "ACTION__DOWN");
				
				// A new gesture clears the hint flag, so a normal release tracks the move again.
				moveDone = false;

				
				findTouchedPiece(event);

		    break; 
		    } 

		    case MotionEvent.ACTION_MOVE: {
		    	
				// findPointerIndex returns -1 when that pointer id is not in the event; then the
				// step only redraws.
				final int pointerIndex = event.findPointerIndex(activePointerId);
		    	
				if (selectedPiece == null) {
					break;
				}
				
				if (pointerIndex < 0){
					invalidate();
					break;
				}
				
				final float currentPointerX = event.getX(pointerIndex);
				final float currentPointerY = event.getY(pointerIndex);

				// Deltas are measured from the last processed pointer position, not from the
				// touch-down point.
				float deltaX = currentPointerX - touchStartX;
				float deltaY = currentPointerY - touchStartY;

				
				// newOffset is where the selected tile would land. Each branch below trims the
				// delta so the tile stays within one pieceSize of its start, on the blank's side
				// only. With pieceSize 100, start 0, posX 80 and deltaX 50, newOffset is 130,
				// which exceeds 100, so deltaX becomes 20.
				Offset newOffset = new Offset(selectedPiece.posX
						+ (int) deltaX, selectedPiece.posY + (int) deltaY);

				
				// The allowed range is start to start+pieceSize; a position at or before start
				// sends the tile back to start.
				if (selectedPiece.slidesRight) {
						
						if (newOffset.column > selectedStartX + pieceSize) {
							deltaX = selectedStartX + pieceSize
									- selectedPiece.posX;
						}
						
						if (newOffset.column <= selectedStartX) {
							deltaX = selectedStartX - selectedPiece.posX;
						}
						
						// Every group tile moves by the same trimmed delta, so the group keeps its
						// spacing.
						for (Tile t : dragGroup) {
								t.move((int) deltaX, 0);
						}
					}
				
				// The allowed range is start-pieceSize to start; the vertical branches below apply
				// the same bounds to posY.
				if (selectedPiece.slidesLeft) {
					if (newOffset.column >= selectedStartX) {
						deltaX = selectedStartX - selectedPiece.posX;
					}
					if (newOffset.column < selectedStartX - pieceSize){
							deltaX = (selectedStartX - pieceSize)-selectedPiece.posX;
					}
					for (Tile t : dragGroup) {
						t.move((int) deltaX, 0);
					}
				}
				
				if (selectedPiece.slidesUp) {
					if (newOffset.row >= selectedStartY) {
						deltaY = selectedStartY - selectedPiece.posY;
					}
					if (newOffset.row < selectedStartY - pieceSize){
						deltaY = (selectedStartY - pieceSize)-selectedPiece.posY;
					}
					for (Tile t : dragGroup) {
						t.move(0, (int) deltaY);
					}
				}
				
				if (selectedPiece.slidesDown) {

						if (newOffset.row >= selectedStartY + pieceSize) {
							deltaY = selectedStartY + pieceSize
									- selectedPiece.posY;
						}

						if (newOffset.row < selectedStartY) {
							deltaY = selectedStartY - selectedPiece.posY;
						}

						for (Tile t : dragGroup) {
							t.move(0, (int) deltaY);
						}
					}
				

				// Only a movable tile advances the reference point. The first such step after
				// touching a non-blank tile turns pendingSound into moved.
				if (selectedPiece.slidesRight || selectedPiece.slidesLeft
						|| selectedPiece.slidesUp || selectedPiece.slidesDown) {
					touchStartX = currentPointerX;
					touchStartY = currentPointerY;
					if (pendingSound){
						pendingSound = false;
						moved = true;
					}
				}
				invalidate();

		    	
		        break;
		        
		    } 
		    
		    case MotionEvent.ACTION_UP: {
		        		
				Log.i("OVO", "Regularan UP");    
				releasePiece();
		    	
		        break;
		    } 
		    } 
		    return true;
	}

	public void releasePiece(){
		
		Direction dir = Direction.DOWN;
		
		boolean positionChanged = false;

		if (selectedPiece != null) {
			
			// A release that follows a hint skips move tracking and the sound.
			if (!moveDone){
				CmsManager.trackEvent(getContext(), getContext().getString(R.string.cms_move) );
			}
			
			if (moved){
				moved = false;
				if (!moveDone){
					SoundManager.getInstance(getContext()).playSounds( new int[]{R.raw.puzzle_connect});
				}
				
			}
			
			// Clamps each group tile to at most one cell past its rest position toward the blank,
			// then rounds to the nearest cell, so a drag past half a cell commits the move. With
			// pieceSize 100 and restX 100, posX 160 rounds to 2 and lands at 200, while 140 rounds
			// back to 100.
			if (selectedPiece.slidesRight) {
				for (int i =0; i < dragGroup.size(); i++){
					int restX = dragGroup.get(i).restPosition.column;
					int pos = dragGroup.get(i).posX;
					if (pos < restX) { 
						pos = restX; 
					}
					if (pos + pieceSize > restX + pieceSize * 2) {
						pos = restX + pieceSize;
					}
					int column = (int) Math.round((double) pos / pieceSize);
					int px = column * pieceSize;
					
					dragGroup.get(i).setPosX(px);
				}
				dir = Direction.RIGHT;
			}
			if (selectedPiece.slidesLeft) {
				for (int i =0; i < dragGroup.size(); i++){
					int pos = dragGroup.get(i).posX;
					// The range is rest-pieceSize to rest before rounding; the UP and DOWN cases
					// apply the same rule to posY.
					if (pos < dragGroup.get(i).restPosition.column -pieceSize) {
						pos = dragGroup.get(i).restPosition.column -pieceSize;
					}
					if (pos + pieceSize > dragGroup.get(i).restPosition.column + pieceSize) {
						pos = dragGroup.get(i).restPosition.column ;
					}
					int column = (int) Math.round((double) pos / pieceSize);
					int px = column * pieceSize;
					dragGroup.get(i).setPosX(px);
				}
				dir = Direction.LEFT;
			}
			if (selectedPiece.slidesUp) {
				for (int i =0; i < dragGroup.size(); i++){
					int pos = dragGroup.get(i).posY;
					if (pos < dragGroup.get(i).restPosition.row -pieceSize) {
						pos = dragGroup.get(i).restPosition.row -pieceSize;
					}
					if (pos + pieceSize > dragGroup.get(i).restPosition.row + pieceSize) {
						pos = dragGroup.get(i).restPosition.row ;
					}
					int row = (int) Math.round((double) pos / pieceSize);
					int py = row * pieceSize;
					dragGroup.get(i).setPosY(py);
				}
				dir = Direction.UP;
			}
			if (selectedPiece.slidesDown) {
				for (int i =0; i < dragGroup.size(); i++){

					int pos = dragGroup.get(i).posY;
					if (pos < dragGroup.get(i).restPosition.row -pieceSize) {
						pos = dragGroup.get(i).restPosition.row -pieceSize;
					}
					if (pos + pieceSize > dragGroup.get(i).restPosition.row + pieceSize * 2) {
						pos = dragGroup.get(i).restPosition.row  + pieceSize;
					}
					int row = (int) Math.round((double) pos / pieceSize);
					int py = row * pieceSize;
					dragGroup.get(i).setPosY(py);
				}
				dir = Direction.DOWN;
			}
			
			// The move counts only if the selected tile snapped to a new pixel position; the
			// group's rest positions then follow their new pixels. A drag that rounds back leaves
			// cells and rest positions unchanged.
			if (selectedPiece.restPosition !=null) {
				if (selectedPiece.restPosition.column != selectedPiece.posX || selectedPiece.restPosition.row != selectedPiece.posY) {

					if (dragGroup != null && dragGroup.size() > 0) {
						// move the pieces from the drag group
						for (int i = 0; i < dragGroup.size(); i++) {
							dragGroup.get(i).restPosition.column = dragGroup.get(i).posX;
							dragGroup.get(i).restPosition.row = dragGroup.get(i).posY;
						}
						positionChanged = true;
					} else {
						// move the selected piece
			
							selectedPiece.restPosition.column = selectedPiece.posX;
							selectedPiece.restPosition.row = selectedPiece.posY;
							positionChanged = true;
					
					}
				}
			}
		}
		
		// Runs after the restPosition update, with dir taken from the single flag that was set.
		if (positionChanged) {
			movePieces(selectedPiece, dir);
		}
		
		// Redraws and empties the group even when nothing moved, so the next touch starts fresh.
		invalidate();
	
		clearDragGroup();
		
		selectedPiece = null;
	}
	
	/**
	 * Writes each tile as currentCell+posX+posY followed by a bar, in row-major order, under
	 * puzzleName_gridSize; loadSavedPositions keys entries by that order. An example entry is
	 * "4+100+0|". apply() commits asynchronously.
	 */
	public void saveState() {

    	// Stores the elapsed chronometer time in the current mode's slot of
    	// UIApplication.timestamps and passes it to the selected puzzle's progress before the
    	// layout is written.
    	if (UIApplication.selectedPuzzle != null) 
    	{
			UIApplication.timestamps[UIApplication.puzzleMode.getValue()] = AppUtils.parseDurationMillis(PlaySlideActivity.gameChronometer.getText().toString());
			
    		if (UIApplication.selectedPuzzle != null)	
    		{
				UIApplication.selectedPuzzle.updateProgress(UIApplication.selectedPuzzle.slot,
						6,
						UIApplication.timestamps[UIApplication.puzzleMode.getValue()],
						GameMode.SLIDE);
				
				UIApplication.selectedPuzzleItem.save(4, UIApplication.selectedPuzzle.slot,  6);
    		}
    	}
		
			
		// Grid order is home order, so each entry's index equals that tile's homeCell when read
		// back.
		StringBuilder props = new StringBuilder();
		for (int row = 0; row < grid.size(); row++) {
			for (int col = 0; col < grid.get(row).size(); col++) {
				props.append(grid.get(row).get(col).currentCell + "+" + grid.get(row).get(col).posX + "+" + grid.get(row).get(col).posY + "|");
			}
		}
		

		UIApplication.preferencesEditor.putString(puzzleName+"_"+gridSize, props.toString());
		UIApplication.preferencesEditor.apply();
	}
	
	private HashMap<Integer, Integer[]> loadSavedPositions() {
		HashMap<Integer, Integer[]> positions = null;
		
		// Uses the same puzzleName_gridSize key that saveState writes, so each grid size keeps its
		// own layout.
		String state = UIApplication.preferences.getString(puzzleName+"_"+gridSize, null);
		
		if (state != null) {
			positions = new HashMap<Integer, Integer[]>(); 
			// String.split drops trailing empty strings, so the final bar adds no entry; each
			// entry's index becomes its key.
			String[] values = state.split("\\|");
			for (int i = 0; i < values.length; i++) {
				String[] properties = values[i].split("\\+");         
				// A part that is not an integer makes Integer.parseInt throw
				// NumberFormatException, and an entry with fewer than three parts fails when
				// indexed.
				positions.put(i, new Integer[]{Integer.parseInt(properties[0]), Integer.parseInt(properties[1]), Integer.parseInt(properties[2])});
			}
		}
		
		return positions;
	}

	public void recycleBitmaps() {
		
		
		// Each bitmap is recycled only if it is not recycled already, and the field is then
		// nulled, so a second call finds nothing to free.
		if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
			sourceBitmap.recycle();
		}
		sourceBitmap = null;
		
		if (glowBitmap != null && !glowBitmap.isRecycled()) {
			glowBitmap.recycle();
		}
		glowBitmap = null;
		
		if (frameBitmap != null && !frameBitmap.isRecycled()) {
			frameBitmap.recycle();
		}
		frameBitmap = null;
		
		if (boardBitmap != null && !boardBitmap.isRecycled()) {
			boardBitmap.recycle();
		}
		boardBitmap = null;
		
		// Tile images are checked with isRecycled because the tiles keep their references after
		// recycling.
		for (int rows = 0; rows < grid.size(); rows++) {
			ArrayList<Tile> row = grid.get(rows);
			for (int col = 0; col < row.size(); col++) {
				if (row.get(col) != null && row.get(col).image != null && !row.get(col).image.isRecycled()){
					row.get(col).image.recycle();
				}
			}
		}
	
	}

	@Override
	public void onHintUsed() {
		// Marks the hint so the release below skips tracking and sound, then snaps any held tile;
		// with no tile held, releasePiece only redraws and clears the group.
		if (!moveDone) 
			moveDone = true;
		
		releasePiece();
	}
}
