/*
 * Binds one RecyclerView list that shows either categories or puzzle tiles mixed with ad tiles;
 * the mode is decided by whether the first item is a PuzzleData. In puzzle mode each row is a Size
 * whose width is the view type and whose height indexes UIApplication.puzzles for puzzle tiles or
 * adItems for native ads. Tapping a category passes its id to the hosting activity through
 * CategoryClickListener. Tapping an unlocked puzzle stores the choice in UIApplication and in
 * shared preferences, resolves the game mode from SettingsParser and opens the next screen. Every
 * image goes through the ImageLoader configured at application start.
 */
package com.renrimex.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Fantasy.Slide.Puzzle.Pictures.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.renrimex.ChoosePuzzleModeActivity;
import com.renrimex.LevelSetupActivity;
import com.renrimex.UIApplication;
import com.renrimex.customComponents.HeaderFragment;
import com.renrimex.model.GameMode;
import com.renrimex.model.LevelProgress;
import com.renrimex.model.PuzzleData;
import com.renrimex.model.PuzzleRecord;
import com.renrimex.model.Size;
import com.renrimex.parsing.SettingsParser;
import com.renrimex.util.AppUtils;
import com.renrimex.util.ObjectSerializer;
import com.kovacnicaCmsLibrary.model.CmsAd;

import java.util.ArrayList;

public class PuzzleAdapter extends RecyclerView.Adapter<PuzzleAdapter.ItemHolder> {
	
	/**
	 * Holds PuzzleData rows in category mode and Size rows otherwise; the element type decides
	 * every cast in bindItem and getItemViewType.
	 */
	ArrayList<?> items;
	LayoutInflater inflater;
	/**
	 * imageOptions caches tiles in memory and on disk, while nativeAdOptions caches only in
	 * memory. Both show loading_item while loading, for an empty URI and on failure.
	 */
	DisplayImageOptions imageOptions, nativeAdOptions, previewOptions;
	/**
	 * One square LayoutParams object, built in the constructor, is shared by every tile image,
	 * lock overlay and ad frame.
	 */
	RelativeLayout.LayoutParams itemLayoutParams;
	Activity activity;
	boolean isCategoryMode, isAssetMode;
	
	CategoryClickListener clickListener;
	
	ArrayList<CmsAd> adItems;
	int adIndex = 0;
	
	/**
	 * items must not be empty, because element 0 decides category mode. In category mode the
	 * activity must implement CategoryClickListener, or the cast throws ClassCastException.
	 */
	public PuzzleAdapter(Activity context, ArrayList<?> items, ArrayList<CmsAd> adItems, boolean isAssetMode) {
		activity = context;
		this.isCategoryMode = (items.get(0) instanceof PuzzleData);
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		this.adItems = adItems;
		this.imageOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.loading_item)
			.showImageForEmptyUri(R.drawable.loading_item)
			.showImageOnFail(R.drawable.loading_item)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
		this.nativeAdOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.loading_item)
			.showImageForEmptyUri(R.drawable.loading_item)
			.showImageOnFail(R.drawable.loading_item)
			.cacheInMemory(true)
			.cacheOnDisk(false)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
		this.previewOptions = new DisplayImageOptions.Builder()
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY)
			.build();
		this.isAssetMode = isAssetMode;
		if (isCategoryMode) {
			clickListener = (CategoryClickListener) context;
		}
		
		// Fits three tiles across after removing two spacings: with width 1080 and spacing 46 the
		// size is (1080 - 92) / 3 = 329 px.
		int imgSize = (UIApplication.screenWidth - (UIApplication.gridSpacing * 2)) / 3;
		itemLayoutParams = new RelativeLayout.LayoutParams(imgSize, imgSize);
	}
	
	/**
	 * Implemented by the activity that hosts a category list; it receives the categoryId of the
	 * tapped row.
	 */
	public static interface CategoryClickListener {
		
		public void onCategorySelected(String category);
	}

	@Override
	public void onBindViewHolder(ItemHolder holder, int position) {
		bindItem(holder, position);
		
	}
	
	@Override
	public PuzzleAdapter.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createItemHolder(parent, viewType);
	}
	
	/**
	 * The view type numbers follow getItemViewType: 0 is a category, 1 a puzzle, 2 and 3 share the
	 * native ad layout and holder, and 4 is the master app ad. An unknown type leaves the holder
	 * null.
	 */
	public PuzzleAdapter.ItemHolder createItemHolder(ViewGroup parent, int viewType) {
		ItemHolder holder = null;
		RelativeLayout view;
		switch(viewType) {
			case 0:
				view = (RelativeLayout)inflater.inflate(R.layout.category_item, parent, false);
				holder = new CategoryHolder(view);
				break;
			case 1:
				view = (RelativeLayout)inflater.inflate(R.layout.puzzle_item, parent, false);
				holder = new PuzzleHolder(view);
				break;
			case 2:
			case 3:
				view = (RelativeLayout)inflater.inflate(R.layout.native_ad_puzzle_item, parent, false);
				holder = new NativeAdHolder(view);
				break;
			case 4:
				view = (RelativeLayout)inflater.inflate(R.layout.master_app_ad_item, parent, false);
				holder = new MasterAdHolder(view);
				break;
			default:
				break;
		}
		
		return holder;
	}
	
	/**
	 * Common base, so that bindItem can take any holder and cast it by view type.
	 */
	class ItemHolder extends RecyclerView.ViewHolder {

		public ItemHolder(View itemView) {
			super(itemView);
			
		}	
	}
	
	class CategoryHolder extends ItemHolder {
		
		ImageView categoryImage;
		TextView titleText;
		RelativeLayout categoryRoot;
		
		public CategoryHolder(View itemView) {
			super(itemView);
			
			categoryImage = (ImageView) itemView.findViewById(R.id.imgCategory);
			titleText = (TextView) itemView.findViewById(R.id.txtCategoryTitle);
			categoryRoot = (RelativeLayout) itemView.findViewById(R.id.rlCategoryItemRoot);
		}	
	}
	
	class PuzzleHolder extends ItemHolder {
		
		ImageView statusImage, puzzleImage, lockedImage;
		TextView lastDimensionText;
		RelativeLayout itemRoot;
		RelativeLayout statusHolder;
		
		public PuzzleHolder(View itemView) {
			super(itemView);
			
			statusImage = (ImageView) itemView.findViewById(R.id.imgPuzzleStatus);
			puzzleImage = (ImageView) itemView.findViewById(R.id.imgPuzzle);
			lockedImage = (ImageView) itemView.findViewById(R.id.imgLocked);
			lastDimensionText = (TextView) itemView.findViewById(R.id.txtLastPlayedDimension);
			itemRoot = (RelativeLayout) itemView.findViewById(R.id.rlPuzzleItemRoot);
			statusHolder = (RelativeLayout) itemView.findViewById(R.id.rlPuzzleStatusHolder);
		}
	}
	
	class MasterAdHolder extends ItemHolder {
		
		ImageView masterAdImage;

		public MasterAdHolder(View itemView) {
			super(itemView);
			
			masterAdImage = (ImageView) itemView.findViewById(R.id.imgMasterAd);
			// The drawable is chosen when the holder is created. SLIDE gets main_ad_slide; any
			// other mode, null included, gets master_app.
			masterAdImage.setImageResource(UIApplication.puzzleMode == GameMode.SLIDE ? R.drawable.main_ad_slide : R.drawable.master_app);
		}	
	}
	
	/**
	 * Holder za native reklamu u listi
	 */
	class NativeAdHolder extends ItemHolder {
		
		TextView titleView, buttonView;
		ImageView imageView, backgroundView;
		RelativeLayout rootLayout, holderLayout, mustViewLayout;
		

		public NativeAdHolder(View itemView) {
			super(itemView);
			
			titleView = (TextView) itemView.findViewById(R.id.txtNativeAdTitle);
			buttonView = (TextView) itemView.findViewById(R.id.txtNativeAdButton);
			imageView = (ImageView) itemView.findViewById(R.id.imgNativeAd);
			backgroundView = (ImageView) itemView.findViewById(R.id.imgNativeAdBackground);
			rootLayout = (RelativeLayout) itemView.findViewById(R.id.rlNativeAdRoot);
			holderLayout = (RelativeLayout) itemView.findViewById(R.id.rlNativeAdHolder);
			mustViewLayout = (RelativeLayout) itemView.findViewById(R.id.rlMustViewHolder);
		}
	}
	
	/**
	 * Ovde inicijalizujemo bind pozicije u listi, da li prikazujemo kategoriju ili puzzle a ubacujemo i
	 * reklame u listu.
	 */
	public void bindItem(ItemHolder holder, int position) {
		CategoryHolder categoryHolder;
		final PuzzleHolder puzzleHolder;
		NativeAdHolder nativeHolder;
		MasterAdHolder masterHolder;
		
		// In this mode getItemViewType returns 0 for every position, so the holder is always a
		// CategoryHolder.
		if(isCategoryMode) {
			categoryHolder = (CategoryHolder)holder;
			final PuzzleData item = (PuzzleData)items.get(position);
			
			//Ako nije asset mod slika se ucitava sa URL-a, inace iz assets foldera
			if(!isAssetMode) {
				ImageLoader.getInstance().displayImage(item.imageUrl, categoryHolder.categoryImage, imageOptions, null);
			}
			
			else {
				ImageLoader.getInstance().displayImage("assets://categories/" + item.categoryId + ".jpg", categoryHolder.categoryImage, imageOptions);
			}
			
			/**
			 * Postavljanje layout parametara za ovu item sliku
			 */
			categoryHolder.categoryImage.setLayoutParams(itemLayoutParams);
			
			categoryHolder.titleText.setText(item.displayName);
			
			/*
			 * Tag cuva poziciju stavke da bi se znalo koja je selektovana
			 */
			categoryHolder.categoryRoot.setTag(position);
			categoryHolder.categoryRoot.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Taps are ignored while HeaderFragment.clickLocked is set. The row position
					// comes back from the tag, and the category id is stored in UIApplication
					// before the listener runs, so the receiver can read selectedCategory.
					if(!HeaderFragment.clickLocked) {
						if(clickListener != null) {
	                      UIApplication.selectedCategory = ((PuzzleData)items.get((Integer) view.getTag())).categoryId;
							
							clickListener.onCategorySelected(UIApplication.selectedCategory);
						}
					}
				}
			});
			
		} else {
			if(holder.getItemViewType() == 1) {
				puzzleHolder = (PuzzleHolder)holder;
				
				// Size.height is the slot in UIApplication.puzzles; the click handler repeats the
				// same lookup, so the tile and the click use one progress entry.
				final LevelProgress progress = UIApplication.puzzles.get(((Size)items.get(position)).height);
				
				// progress.title serves as the tile's image URI, and the listener below keeps the
				// overlays in step with loading.
				ImageLoader.getInstance().displayImage(progress.title, puzzleHolder.puzzleImage, imageOptions, new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						
						// A columns value of 5 marks a locked puzzle. Its lock is hidden while
						// loading and shown on completion, and the badge is always hidden here, so
						// a recycled holder never shows the previous puzzle's state.
						if(progress.columns == 5) {
							puzzleHolder.lockedImage.setVisibility(View.GONE);
						}
						
						puzzleHolder.statusHolder.setVisibility(View.GONE);
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						
						
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						
						if(progress.columns == 5) {
							puzzleHolder.lockedImage.setVisibility(View.VISIBLE);
						}
						
						else {
							// An unlocked tile shows the badge only when rows is 6 or 7; for any
							// other value the badge stays hidden, as onLoadingStarted left it.
							puzzleHolder.lockedImage.setVisibility(View.GONE);
							
							/**
							 * Status 6 je zapoceta, 7 resena slagalica
							 */
							if(progress.rows == 6) {
								puzzleHolder.statusHolder.setVisibility(View.VISIBLE);
								puzzleHolder.statusImage.setImageResource(R.drawable.pause_btn);
								// The badge gives score + 3 cells per side; a score of 2, for
								// example, shows 5x5.
								puzzleHolder.lastDimensionText.setText((progress.score + 3) + "x" + (progress.score + 3));
							}
							
							else if(progress.rows == 7){
								puzzleHolder.statusHolder.setVisibility(View.VISIBLE);
								puzzleHolder.statusImage.setImageResource(R.drawable.puzzle_solved);
								puzzleHolder.lastDimensionText.setText((progress.score + 3) + "x" + (progress.score + 3));
							}
						}
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						
					}
				});
				
				// The position goes into the tag so the click handler can find the row without
				// capturing the holder's binding.
				puzzleHolder.itemRoot.setTag(position);
				puzzleHolder.itemRoot.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						if(!HeaderFragment.clickLocked) {
							if(view.getTag() != null) {
								UIApplication.lastSelectedPuzzleId = ((Size)items.get((Integer)view.getTag())).height;
								final LevelProgress selectedProgress = UIApplication.puzzles.get(((Size)items.get((Integer)view.getTag())).height);
								
								// A locked puzzle shows only a toast and starts nothing, although
								// lastSelectedPuzzleId has already changed.
								if(selectedProgress.columns == 5) {
									Toast.makeText(activity, activity.getString(R.string.puzzleLockedMessage), Toast.LENGTH_SHORT).show();
								}
								
								else {
									UIApplication.selectedPuzzleItem = selectedProgress;
									
									/*
									 * Serijalizuje u string i cuva u shared preferences
									 */
									UIApplication.preferences.edit().putString("currentSelectedListItem", ObjectSerializer.serialize(selectedProgress)).apply();
									
									/**
									 * Resolving naseg mode-a
									 */
									if(SettingsParser.slide.equalsIgnoreCase("YES") && SettingsParser.jigsaw.equalsIgnoreCase("YES")) {
										// The mode is recomputed on every tap with the same rule
										// used at application start, overwriting whatever
										// puzzleMode held.
										UIApplication.puzzleMode = GameMode.COMBINATION;
									}
									
									else {
										if(SettingsParser.slide.equalsIgnoreCase("YES")) {
											UIApplication.puzzleMode = GameMode.SLIDE;
										}
										
										else {
											UIApplication.puzzleMode = GameMode.JIGSAW;
										}
									}
									
									// COMBINATION opens the mode chooser, and any other mode goes
									// straight to level setup.
									Intent intent = new Intent(activity, UIApplication.puzzleMode == GameMode.COMBINATION ? ChoosePuzzleModeActivity.class : LevelSetupActivity.class);
									
									if(UIApplication.puzzleMode != GameMode.COMBINATION) {
										// For a single mode, a PuzzleRecord is built from the
										// slot, key, title and image path plus the resolved mode.
										// It is kept in static state and saved in serialized form
										// under currentSelectedPuzzleItem.
										UIApplication.selectedPuzzle =
												new PuzzleRecord(selectedProgress.slotId,
														selectedProgress.prefKey,
														selectedProgress.title,
														selectedProgress.imagePath,
														UIApplication.puzzleMode);
										
										UIApplication.preferences.edit().putString(
												"currentSelectedPuzzleItem",
												ObjectSerializer.serialize(UIApplication.selectedPuzzle)).apply();
									}
									
									/*
									 * Za combination mod podaci idu kroz intent
									 */
									else {
										intent.putExtra("puzzleName", selectedProgress.prefKey);
										// The id is sent as a String, so the receiver has to read
										// it with getStringExtra.
										intent.putExtra("puzzleID", String.valueOf(selectedProgress.slotId));
										intent.putExtra("puzzleIcon", selectedProgress.title);
										intent.putExtra("puzzleImage", selectedProgress.imagePath);
									}
									
									activity.startActivity(intent);
									AppUtils.transitionForward(activity);
								}
							}
						}
					}
				});
				
				puzzleHolder.puzzleImage.setLayoutParams(itemLayoutParams);
				puzzleHolder.lockedImage.setLayoutParams(itemLayoutParams);
			}
			
			else if(holder.getItemViewType() == 4) {
				masterHolder = (MasterAdHolder)holder;
				
				masterHolder.masterAdImage.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						if(!HeaderFragment.clickLocked) {
							Intent urlIntent = new Intent(Intent.ACTION_VIEW);
							// The store app's market URI is tried first. If no activity handles
							// it, startActivity throws and the web store page is tried next; if
							// that also fails, a gpError toast is shown.
							urlIntent.setData(Uri.parse("market://details?id=" + activity.getString(R.string.masterAppAdPackageName)));
							
							try {
								activity.startActivity(urlIntent);
							}
							
							catch (Exception wbx) {
								try {
									urlIntent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getString(R.string.masterAppAdPackageName)));
									activity.startActivity(urlIntent);
				    			}
			    			
								catch (Exception btx) {
									Toast.makeText(activity, activity.getString(R.string.gpError), Toast.LENGTH_SHORT).show();
			    				}
			    				
			    			}
							
						}
					}
				});
				
				masterHolder.masterAdImage.setLayoutParams(itemLayoutParams);
			}
			
			else if(holder.getItemViewType() == 2) {
				nativeHolder = (NativeAdHolder)holder;
				
				// For type 2, Size.height indexes adItems, not puzzles. adIndex is
				// overwritten on every such bind.
				adIndex = ((Size)items.get(position)).height;
				
				// A title of 40 characters or more is cut to its first 40 characters plus an
				// ellipsis; a 50-character title, for example, shows 40 characters and three dots,
				// and a title of exactly 40 also gains the dots.
				nativeHolder.titleView.setText((adItems.get(adIndex).getTitle().length() >= 40) ?
						adItems.get(adIndex).getTitle().substring(0, 40) + "..." :
							adItems.get(adIndex).getTitle());
				nativeHolder.buttonView.setText(adItems.get(adIndex).getButtonText());
				ImageLoader.getInstance().displayImage(adItems.get(adIndex).getImageUrl(), nativeHolder.imageView, nativeAdOptions, null);
				// Each bind registers the current ad with this holder's root layout, so a recycled
				// holder is tied to whichever ad it now shows.
				adItems.get(adIndex).registerView(activity, nativeHolder.rootLayout);
				View view = adItems.get(adIndex).getMustView(activity);
				
				// Clears the previous ad's view left in a recycled holder before adding this one,
				// if any.
				nativeHolder.mustViewLayout.removeAllViews();
				if(view != null) {
					nativeHolder.mustViewLayout.addView(view);
				}

				// The ad frame and background use the same square params as puzzle tiles, so the
				// grid cells stay equal.
				nativeHolder.backgroundView.setLayoutParams(itemLayoutParams);
				nativeHolder.holderLayout.setLayoutParams(itemLayoutParams);
			}
			
			else if(holder.getItemViewType() == 3) {
				nativeHolder = (NativeAdHolder)holder;
				
				final Size tempItem = (Size)items.get(position);
				
				nativeHolder.titleView.setText("Neka reklama");
				nativeHolder.buttonView.setText("bla bla");
				
				nativeHolder.backgroundView.setLayoutParams(itemLayoutParams);
				nativeHolder.holderLayout.setLayoutParams(itemLayoutParams);
			}
		}
	}
	
	@Override
	public int getItemViewType(int position) {
		// In puzzle mode the Size width is the view type, so every width must be 1 through 4 for
		// createItemHolder to build a holder; category mode always returns 0.
		return isCategoryMode ? 0 : ((Size)items.get(position)).width;
	}
	
	@Override
	public int getItemCount() {
		return items.size();
	}
}
