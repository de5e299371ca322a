/*
 * Shows a full-screen shop dialog with a scrolling list of offers and a footer for a timed
 * bonus-hints reward. onCreate sizes the content box from the screen and from whether in-app
 * purchases are switched on in a string resource, then calls populateItems, which rebuilds the row
 * list and attaches a new ShopAdapter. The adapter draws each row from the x value of a GridPoint.
 * The dialog listens to AdManager between onStart and onStop: the footer flips between a countdown
 * and a collect button, and claimReward grants the hints and restarts the timer. The selected tab
 * lives in a UIApplication static, so it carries over to the next dialog.
 */
package com.renrimex.customComponents;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Fantasy.Slide.Puzzle.Pictures.R;
import me.grantland.widget.AutofitTextView;
import com.drmanager.ads.AdEventListener;
import com.drmanager.ads.AdManager;
import com.renrimex.UIApplication;
import com.renrimex.adapter.BottomSpacingDecoration;
import com.renrimex.model.GridPoint;
import com.renrimex.parsing.SettingsParser;
import com.renrimex.util.AppUtils;
import com.renrimex.util.SoundManager;
import com.kovacnicaCmsLibrary.CmsManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class ShopDialog extends PopupDialog implements View.OnClickListener, AdEventListener {
    
	/**
	 * Kept so populateItems can hand the constructor's context to each new ShopAdapter.
	 */
	Context context;
	ImageView closeButton, puzzlesTabButton, hintsTabButton, blurredBackground;
	RecyclerView contentRecycler;
	RelativeLayout contentHolder, footerLayout;
	/**
	 * Stays null until setListener is called, and dismiss then notifies no one.
	 */
	ShopDialogListener listener;
	ArrayList<GridPoint> shopItems;
	ArrayList<?> entries;
	TextView inAppTitleText, noInAppTitleText, numOfHintsText;
	AutofitTextView dailyRewardTimerText;
	
	public ShopDialog(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * The context must implement ShopDialogListener, or the cast throws ClassCastException.
	 */
	public void setListener(Context context) {
		this.listener = (ShopDialogListener) context;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Registering here and removing in onStop means reward callbacks only reach the dialog
		// while it is started.
		AdManager.getInstance().addListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AdManager.getInstance().removeListener(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_dialog_layout);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		blurredBackground = (ImageView) findViewById(R.id.imgBluredBgd);
		contentHolder = (RelativeLayout) findViewById(R.id.rlContentHolder);
		footerLayout = (RelativeLayout) findViewById(R.id.rlFooter);
		hintsTabButton = (ImageView) findViewById(R.id.btnHints);
		puzzlesTabButton = (ImageView) findViewById(R.id.btnPuzzles);
		contentRecycler = (RecyclerView) findViewById(R.id.rvContent);
		
		inAppTitleText = (TextView) findViewById(R.id.txtInAppTitle);
		if (inAppTitleText != null) {
			// Settings colors are stored without the leading hash, so "FF0000" becomes "#FF0000"
			// before parsing, and a malformed value makes parseColor throw.
			inAppTitleText.setTextColor(Color.parseColor("#"+SettingsParser.inappTitleColor));
		}
		
		noInAppTitleText = (TextView) findViewById(R.id.txtNoInAppTitle);
		if (noInAppTitleText != null) {
			noInAppTitleText.setTextColor(Color.parseColor("#"+SettingsParser.inappTitleColor));
		}
		
		RelativeLayout.LayoutParams cparams = (RelativeLayout.LayoutParams) contentHolder.getLayoutParams();
		// Any resource value other than a case-insensitive "YES" counts as in-app purchases
		// disabled.
		if (!getContext().getString(R.string.enableInApps).equalsIgnoreCase("YES")) {
			
			// With purchases off, zero weights collapse the hint and puzzle tabs and the spacer
			// views, and the no-in-app title at weight 206 takes the row.
			LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) findViewById(R.id.rlHints).getLayoutParams();
			lparams.weight = 0;
			((LinearLayout.LayoutParams)findViewById(R.id.rlPuzzles).getLayoutParams()).weight = 0;
			findViewById(R.id.rlPuzzlesTabTitle).setVisibility(View.GONE);
			
			((LinearLayout.LayoutParams)findViewById(R.id.viewShopDialogEmpty1).getLayoutParams()).weight = 0;
			((LinearLayout.LayoutParams)findViewById(R.id.viewShopDialogEmpty2).getLayoutParams()).weight = 0;
			
	    	((LinearLayout.LayoutParams)findViewById(R.id.rlInNoAppHintsTitle).getLayoutParams()).weight = 206;
	    	
	    	// Phone sizing multiplies before dividing, so a 1080 px width gives 9720 / 10 = 972
	    	// px, and the box is four footer heights tall.
	    	cparams.width = UIApplication.screenWidth * 9 / 10;
	    	cparams.height = (int)getContext().getResources().getDimension(R.dimen.footerHeight) * 4;
	    	
	    	if (UIApplication.screenInches > 6.5) {
	    		// Above 6.5 inches the width drops to 80%, or 70% above 9 inches. The cast binds
	    		// to getDimension before the integer math, so a 120 px footer gives 120 * 350 /
	    		// 100 = 420 px of height.
	    		cparams.width = UIApplication.screenWidth * (UIApplication.screenInches > 9 ? 7 : 8) / 10;
	    		cparams.height = (int)getContext().getResources().getDimension(R.dimen.footerHeight) * 350 / 100;
	    		
	    		// getDimension already gives pixels.
	    		contentRecycler.getLayoutParams().height = (int) 
	    				getContext().getResources().getDimension(R.dimen.headerHeight)
	    				+ (UIApplication.screenInches > 9 ? 100 : 0);
	    	} else {
	    		// On smaller screens the list is one footer height plus 20 dp tall.
	    		contentRecycler.getLayoutParams().height = (int) 
	    				getContext().getResources().getDimension(R.dimen.footerHeight) + AppUtils.dpToPx(20, getContext());
	    	}
	    	
	    	findViewById(R.id.rlContentHolder).setLayoutParams(cparams);
		} else {
			// Only this branch wires the tab buttons, so with purchases off the tabs never switch
			// and populateItems always builds the single video row.
			findViewById(R.id.rlInNoAppHintsTitle).setVisibility(View.VISIBLE);
			
			if (UIApplication.screenInches > 9.0) {
	    		// With purchases on, the first two branches give 70% width, so 1200 px becomes 840
	    		// px, while the last gives 90%.
	    		cparams.width = UIApplication.screenWidth * 7 / 10;
	    	} else if (UIApplication.screenInches > 6.5 && UIApplication.screenInches < 9.0) {
	    		cparams.width = UIApplication.screenWidth * 7 / 10;
	    	} else {
	    		cparams.width = UIApplication.screenWidth * 9 / 10;
	    	}
			// The height is 80% of the screen height, so 1920 px gives 1536 px.
			cparams.height = UIApplication.screenHeight * 8 / 10;
	    	
	    	findViewById(R.id.rlContentHolder).setLayoutParams(cparams);
	    	
	    	hintsTabButton.setOnClickListener(this);
			puzzlesTabButton.setOnClickListener(this);
		}
		
		closeButton = (ImageView) findViewById(R.id.btnClose);
		closeButton.setOnClickListener(this);
		
		dailyRewardTimerText = (AutofitTextView) findViewById(R.id.txtDailyRewardTimer);
		dailyRewardTimerText.setTextColor(Color.parseColor("#"+SettingsParser.dailyRewardTimerColor));
		
		numOfHintsText = (TextView) findViewById(R.id.txtNumOfHints);
		numOfHintsText.setTextColor(Color.parseColor("#"+SettingsParser.dailyRewardRewardColor));
		numOfHintsText.setText(String.valueOf(SettingsParser.bonusHints));
		
		// The cached bitmap, when present, is stretched to fill the background view.
		if (UIApplication.cachedBitmapSecond != null) {
			blurredBackground.setImageBitmap(UIApplication.cachedBitmapSecond);
			blurredBackground.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		
		// The footer is clickable only while a reward is ready. Otherwise its listener is cleared,
		// and it keeps the countdown look from the layout.
		if (AdManager.getInstance().isRewardAvailable(getContext())) {
        	showRewardButton();
        } else {
        	footerLayout.setOnClickListener(null);
        }
		
		// Vertical list with fixed size and a 5 dp gap, converted to pixels, under each row.
		contentRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        contentRecycler.setHasFixedSize(true);
        contentRecycler.addItemDecoration(
				new BottomSpacingDecoration(AppUtils.dpToPx(5.0F, getContext())));
        // The selected tab: true shows hints, false shows puzzles.
        populateItems(UIApplication.shopHintsTabSelected);
	}
	
	/**
	 * Each call clears the previous list and then builds a new one, so a tab switch always
	 * replaces the adapter instead of updating it.
	 */
	private void populateItems(boolean showHints) {
		if (shopItems != null) {
			shopItems.clear();
		}
		shopItems = new ArrayList<GridPoint>();
		
		// Item types: 4 watch video, 2 remove ads, 3 restore purchases, 0 and 1 shop tabs
		if (getContext().getString(R.string.enableInApps).equalsIgnoreCase("YES")) {
			if (showHints) {
				hintsTabButton.setImageResource(R.drawable.hints_tab_sel);
				puzzlesTabButton.setImageResource(R.drawable.puzzles_tab);
				// The hints tab lists six rows in this order: video, two type-1 rows, a type-0
				// row, remove ads and restore. The puzzles tab lists only the video row.
				shopItems.add(new GridPoint(4, -1));
				shopItems.add(new GridPoint(1, -1));
				shopItems.add(new GridPoint(1, -1));
				shopItems.add(new GridPoint(0, -1));
				shopItems.add(new GridPoint(2, -1));
				shopItems.add(new GridPoint(3, -1));
			} else {
				puzzlesTabButton.setImageResource(R.drawable.puzzles_tab_sel);
				hintsTabButton.setImageResource(R.drawable.hints_tab);
				shopItems.add(new GridPoint(4, -1));
			}
		} else {
			shopItems.add(new GridPoint(4, -1));
		}
		
		contentRecycler.setAdapter(new ShopAdapter(context, shopItems, entries));
	}
	
	@Override
	public void showRewardTimer(long endTime) {
		if (dailyRewardTimerText != null) {
			dailyRewardTimerText.setVisibility(View.VISIBLE);
			AppUtils.setTimeText(endTime, dailyRewardTimerText, true);
		}
	}

	@Override
	public void onRewardReady() {
		showRewardButton();
	}
	
	/**
	 * Hides the timer and hint count, sets the collect background and makes the footer clickable.
	 * Each view is null-checked because this can run from an AdManager callback.
	 */
	private void showRewardButton() {
		if (dailyRewardTimerText != null) {
			dailyRewardTimerText.setVisibility(View.GONE);
		}
		
		if (numOfHintsText != null) {
			numOfHintsText.setVisibility(View.GONE);
		}
		
		if (footerLayout != null) {
			footerLayout.setBackgroundResource(R.drawable.collect_reward_shop);
			footerLayout.setOnClickListener(this);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlFooter:
			// Availability is checked again so a footer tap after the reward lapses does nothing.
			if (AdManager.getInstance().isRewardAvailable(getContext())) {
				claimReward();
			}
			break;
		case R.id.btnClose:
			dismiss();
			break;
		case R.id.btnHints:
		case R.id.btnPuzzles:
			// Selects the tapped tab, hints or puzzles
			UIApplication.shopHintsTabSelected = v.getId() == R.id.btnHints;
			populateItems(UIApplication.shopHintsTabSelected);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Grants SettingsParser.bonusHints and restarts the timer at bonusTime seconds. The long
	 * literal makes the product long, so 3600 gives 3,600,000 ms.
	 */
	void claimReward() {
		SoundManager.getInstance(getContext()).playSounds(new int[]{ R.raw.collect_reward });
		if (footerLayout != null) {
			footerLayout.setBackgroundResource(R.drawable.reward_counter_shop);
		}
		if (numOfHintsText != null) {
			numOfHintsText.setVisibility(View.VISIBLE);
		}
		// The footer returns to the counter look, and its listener is removed last, so further
		// taps do nothing until showRewardButton re-arms it.
		dailyRewardTimerText.setVisibility(View.VISIBLE);
		AppUtils.addHintsReward(getContext(), false, SettingsParser.bonusHints);
		AdManager.getInstance().startRewardTimer(getContext(), SettingsParser.bonusTime * 1000L);
		footerLayout.setOnClickListener(null);
	}
	
	@Override
	public void dismiss() {
		// The listener hears of every dismissal, from the close button or anywhere else that calls
		// dismiss.
		super.dismiss();
		if (listener != null) {
			listener.onShopDismissed();
		}
	}

	public interface ShopDialogListener {
        public void onShopDismissed();
    }
	
	/**
	 * getItemCount reads the list passed to the constructor, which is the same list
	 * onBindViewHolder reads through the outer shopItems field.
	 */
	class ShopAdapter extends RecyclerView.Adapter<ShopAdapter.ShopItemHolder> {
		LayoutInflater inflater;
		Context context;
		ArrayList<?> items;
		DisplayImageOptions imageOptions;
		
		public ShopAdapter(Context context, ArrayList<GridPoint> shopItems, ArrayList<?> entries) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			
			this.items = shopItems;
			
			// Remote images show the launcher icon while loading or on failure, decode as RGB_565
			// and get 8 dp rounded corners.
			imageOptions = new DisplayImageOptions.Builder()
	        .showImageOnLoading(R.drawable.ic_launcher)
	        .showImageForEmptyUri(R.drawable.ic_launcher)
	        .showImageOnFail(R.drawable.ic_launcher)
	        .bitmapConfig(Bitmap.Config.RGB_565)
	        .displayer(new RoundedBitmapDisplayer(AppUtils.dpToPx(8.0F, context)))
	        .build();
		}
		
		@Override
		public ShopItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Every row uses one layout, and rows differ only by what onBindViewHolder sets.
			return new ShopItemHolder(inflater.inflate(R.layout.shop_item, parent, false));
		}
		
		@Override
		public void onBindViewHolder(final ShopItemHolder holder, final int pos) {
			// Rows are recycled, so click, title, image, weights, visibility and colors are reset
			// before each bind. The weights are the layout's.
			holder.itemRoot.setOnClickListener(null);
			holder.title.setText("");
			holder.image.setImageDrawable(null);
			holder.titleContainer.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 140));
			holder.priceContainer.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 60));
			holder.priceContainer.setVisibility(View.VISIBLE);
			holder.price.setTextColor(Color.parseColor("#"+SettingsParser.packPriceColor));
			holder.title.setTextColor(Color.parseColor("#"+SettingsParser.nameTextColor));
			
			// Rows of type 1 match none of the setters below, so they keep the reset state: an
			// empty title, no image and a visible price area.
			if (shopItems.get(pos).x == 4) {
				holder.itemRoot.setBackgroundResource(R.drawable.watch_video_tab);
				holder.priceContainer.setVisibility(View.INVISIBLE);
				holder.title.setText(String.valueOf(SettingsParser.bonusHints) + " " +
						getContext().getString(R.string.txtHints));
				holder.itemRoot.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// showRewardedVideo returns whether the video started. On success the
						// app-wide flag is set, and otherwise a short toast reports that no video
						// is available.
						if (CmsManager.showRewardedVideo(context, context.getString(R.string.cms_reward))) {
							UIApplication.rewardedVideoShowing = true;
						} else {
							Toast.makeText(context, getContext().getString(R.string.rewardVideoUnavailable),
									Toast.LENGTH_SHORT).show();
						}
					}
					
				});
			} else if (shopItems.get(pos).x == 1) {
				holder.itemRoot.setBackgroundResource(R.drawable.shop_tab_1);
			} else if (shopItems.get(pos).x == 2) {
				holder.itemRoot.setBackgroundResource(R.drawable.remove_ads);
				holder.title.setText(getContext().getString(R.string.inAppRemoveAds));
				holder.price.setTextColor(Color.parseColor("#"+SettingsParser.removeAdsPriceColor));
			} else if (shopItems.get(pos).x == 3) {
				holder.itemRoot.setBackgroundResource(R.drawable.restore_inapp);
				
				// The restore row gives the price weight to the title and hides the price. Since
				// every bind installs new params first, this never carries over to a reused row.
				LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) holder.titleContainer.getLayoutParams();
				lparams.weight = 115;
				holder.titleContainer.setLayoutParams(lparams);
				
				lparams = (LinearLayout.LayoutParams) holder.priceContainer.getLayoutParams();
				lparams.weight = 0;
				holder.priceContainer.setLayoutParams(lparams);
				holder.priceContainer.setVisibility(View.GONE);
				
				holder.title.setText(getContext().getString(R.string.inAppRestore));
			} else if (shopItems.get(pos).x == 0) {
				holder.itemRoot.setBackgroundResource(R.drawable.shop_tab_2);
				
				// Reads the second puzzle, so UIApplication.puzzles must hold at least two entries
				// or get(1) throws.
				ImageLoader.getInstance().displayImage(UIApplication.puzzles.get(1).imagePath, holder.image, imageOptions);
	        	
		        holder.title.setText(UIApplication.puzzles.get(1).title);
			}
		}
		
		@Override
		public int getItemCount() {
			return items.size();
		}

		class ShopItemHolder extends RecyclerView.ViewHolder {
			
			public RelativeLayout itemRoot;
			public RelativeLayout imageContainer;
			public RelativeLayout titleContainer;
			public RelativeLayout priceContainer;
			public ImageView image;
			public TextView title;
			public TextView price;
			
			/**
			 * The views are looked up once here, so binds never search the row again.
			 */
			public ShopItemHolder(View itemView) {
				super(itemView);
				
				itemRoot = (RelativeLayout) itemView.findViewById(R.id.rlInAppItemRoot);
				imageContainer = (RelativeLayout) itemView.findViewById(R.id.rlInAppImage);
				titleContainer = (RelativeLayout) itemView.findViewById(R.id.rlInAppTitle);
				priceContainer = (RelativeLayout) itemView.findViewById(R.id.rlInAppPrice);
				
				image = (ImageView) itemView.findViewById(R.id.imgInAppImage);
				title = (TextView) itemView.findViewById(R.id.txtInAppTitle);
				price = (TextView) itemView.findViewById(R.id.txtInAppPrice);
			}
		}
		
	}
}
