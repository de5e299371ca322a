/*
 * Shows CmsAd native ads as pages of a RecyclerView pager that scrolls itself on a timer, with an
 * optional logo page in front of the ads. setup must run first: it configures the shared AdLoader,
 * the layout manager, the image display options and the inner Adapter, and setAds ignores its
 * input while no adapter exists. setAds stores the ads, rebuilds the adapter's item types and
 * calls loadImageUrls. That collects one image URL per ad, and the first image that loads
 * successfully fixes a fallback image size and calls showPosition, which starts the auto-scroll
 * timer. The holders read the pager's fields directly, while release, resume and restart move the
 * pager between paused and running.
 */
package com.renrimex.customComponents;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Fantasy.Slide.Puzzle.Pictures.R;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.kovacnicaCmsLibrary.util.CmsUtils;
import com.lsjwzh.widget.recyclerviewpager.LoopRecyclerViewPager;
import com.kovacnicaCmsLibrary.model.CmsAd;

import java.io.File;
import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

public class NativeAdsPager extends LoopRecyclerViewPager {	
	
	/**
	 * Set only at the end of setup.
	 */
	private boolean initialized = false;
	
	/**
	 * A single ImageLoader subclass shared by every pager in the process, so the configuration
	 * given by the first setup call that finds it uninitialised applies to all later pagers too.
	 */
	public static class AdLoader extends ImageLoader
    {
        private static volatile AdLoader instance;

        /**
         * Double-checked locking: the volatile field makes a fully built instance visible to other
         * threads, and the second null check inside the lock stops two racing threads from each
         * creating one.
         */
        public static AdLoader getInstance()
        {
            if (instance == null)
            {
                synchronized (AdLoader.class)
                {
                    if (instance == null)
                        instance = new AdLoader();
                }
            }
            return instance;
        }
    }
	
	/**
	 * The ordinals serve as RecyclerView view types; because LOGO is 0, createHolder treats any
	 * larger value as an ad item.
	 */
	public enum ViewType
	{
		LOGO,
		NATIVE_AD
	}
	
	/**
	 * Chooses both the cache the display options write to and the cache that preloadImage and
	 * clearCache consult; with DISABLE, preloadImage loads nothing and clearCache removes nothing.
	 */
	public enum CacheMode
	{
		DISABLE,
		MEMORY,
		INTERNAL_STORAGE
	}
	
	/**
	 * Selects which CmsAd image URL loadImageUrls reads for every ad.
	 */
	public enum CreativeType
	{
		ICON,
		VERTICAL,
		HORIZONTAL,
		GIF,
		CUSTOM_CREATIVE1,
		CUSTOM_CREATIVE2
	}
	
	public enum LoadingStyle
	{
		PROGRESS_BAR,
		LOGO
	}
	
	public enum Orientation
	{
		VERTICAL,
		HORIZONTAL
	}
	
	/**
	 * When true and ads have loaded, adapter position 0 is the logo and ad i sits at position i +
	 * 1.
	 */
	private boolean hasLogoItem = false;
	
	private DisplayImageOptions displayOptions;
	private CacheMode cacheMode;
	private CreativeType creativeType;
	private Runnable autoScrollRunnable;
	private Handler handler;
	private View.OnTouchListener touchListener;
	/**
	 * Set by release and cleared by resume and restart; while it is true, setAds drops every list
	 * it is given.
	 */
	private boolean paused;
	private int autoScrollIntervalMs;
	/**
	 * Per-ad scaled image sizes indexed like the ads, reallocated as zeros by setAds and filled by
	 * preloadImage; a zero entry makes an item use the fallback size.
	 */
	private int[] itemHeights;
    private int[] itemWidths;
    /**
     * Becomes true on the first successful loadImage and is reset by release, so only the first
     * loaded image triggers measuring and showPosition.
     */
    private boolean imageSizeMeasured = false;
    /**
     * Scaled size shared by every item that has no measured size of its own; it stays 0 until a
     * bitmap has been measured.
     */
    private int fallbackHeight;
    private int fallbackWidth;
    private LoadingStyle loadingStyle;
    private int logoResId;
    private ArrayList<CmsAd> ads;
    Activity activity;
    private boolean userTouched = false;
    private int logoLayoutRes;
    private int itemLayoutRes;
    Adapter adapter;
    
    private int registrationViewId;
    private boolean animateItems = true;
    private boolean fadeShown = false;
    private int fadeDurationMs;

    private String[] imageUrls;
    private boolean preloadEnabled = true;
    /**
     * Width over height of whichever bitmap was measured last; every measuring callback overwrites
     * it.
     */
    public float imageAspectRatio;
    
    private int textColor;
    private int titleColor;
    private int adTextColor;
    /**
     * False until setAds accepts a nonempty list, and reset by restart; it decides whether the
     * logo slot is forced and whether touches are swallowed.
     */
    private boolean adsLoaded = false;
    public boolean cutText = false;
    /**
     * Fraction of the pager height an image may take; the scaling code caps image height at
     * getHeight() * heightRatio, so with a 1000 px pager and the default 0.565 an image is at most
     * 565 px tall.
     */
    public float heightRatio = 0.565f;
    
	public NativeAdsPager(Context context, AttributeSet attributes) 
	{
		super(context, attributes);
		initDefaults();
	}
	
	public NativeAdsPager(Context context) 
	{
		super(context);
		initDefaults();
	}
	
	public boolean isInitialized()
	{
		return this.initialized;
	}
	
	/**
	 * Does nothing when there is no adapter or no items. With one or two items it jumps without
	 * animation, and any exception from the animated scroll is swallowed, leaving the position
	 * where it was.
	 */
	@Override
	public void smoothScrollToPosition(int position)
	{
		if(getAdapter() !=null && getAdapter().getItemCount() > 0)
		{
			if(getAdapter().getItemCount() > 2)
			{
				try
		         {
					super.smoothScrollToPosition(position);
		         }
		        catch (Exception e) {  }
				
			}
			else
			{
				super.scrollToPosition(position);
			}
		}
	}
	
	/**
	 * Only items bound after the change use the new value; items already on screen keep their text
	 * until they are bound again.
	 */
	public void setCutText(boolean newVal)
	{
		this.cutText = newVal;
	}
	/**
	 * Gives a pager built from XML or code a layout, a registration view id and an ad text color
	 * before setup; setup overwrites each of these.
	 */
	private void initDefaults()
    {
    	this.cacheMode = CacheMode.INTERNAL_STORAGE;
    	this.creativeType = CreativeType.HORIZONTAL;        	
    	// Holds 4 until setup replaces it with seconds times 1000.
    	this.autoScrollIntervalMs = 4;
    	this.imageSizeMeasured = false;
    	this.userTouched = false;
    	this.itemLayoutRes = R.layout.native_ad_item;
    	this.animateItems = true;
    	this.preloadEnabled = true;
    	this.registrationViewId = R.id.viewForRegistration;
    	this.cutText = false;
    	this.adTextColor = Color.WHITE;
    }
	
	
	
	/**
	 * Must be called before setAds, because setAds needs the adapter created here. The loader is
	 * configured only if no earlier call has initialised it, so the cache directory chosen by the
	 * first setup's cacheMode stays in effect for later calls with other modes.
	 */
	public void setup(CacheMode cacheMode, CreativeType creativeType, int itemLayoutRes, Orientation orientation, int registrationViewId, LoadingStyle loadingStyle, int logoResId, boolean hasLogoItem,
			boolean preloadEnabled, boolean animateItems, int autoScrollIntervalSec, float triggerOffset, float flingFactor, boolean singleItemFling,
			int textColor, int titleColor, int adTextColor) 
	{
		if(AdLoader.getInstance().isInited() == false)
		{
			ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(getContext());
			config.threadPriority(5);
			config.denyCacheImageMultipleSizesInMemory();
			// A disk cache directory is configured only for INTERNAL_STORAGE; other modes leave
			// the loader's default disk cache.
			if(cacheMode == CacheMode.INTERNAL_STORAGE)
	        {
	       		File cacheDir = StorageUtils.getCacheDirectory(getContext(), false);	       		
	       		File reserveCacheDir = StorageUtils.getCacheDirectory(getContext());	       		
	       		config.diskCache(new UnlimitedDiskCache(cacheDir, reserveCacheDir, DefaultConfigurationFactory.createFileNameGenerator()));    
	        }
			
			// Debug logging is on for every build that CmsUtils does not report as release mode.
			if(CmsUtils.isReleaseMode(getContext()) == false)
			{
				config.writeDebugLogs();
			}
			
			AdLoader.getInstance().init(config.build());
			
		}
		
		this.cacheMode = cacheMode;
    	this.creativeType = creativeType;        	
    	this.itemLayoutRes = (itemLayoutRes != 0) ? itemLayoutRes : R.layout.native_ad_item;
    	// inflate the item layout to read the weight of the image holder
    	
    	View itemLayout = LayoutInflater.from(getContext()).inflate(this.itemLayoutRes, null);
    	RelativeLayout imageHolder = (RelativeLayout) itemLayout.findViewById(R.id.rlNativeAdImgHolder);
    	LinearLayout root = (LinearLayout) itemLayout.findViewById(R.id.llNativeItemRoot);
    	if(root != null && imageHolder != null)
    	{
    		float totalWeights = root.getWeightSum();
    		if(totalWeights != 0)
    		{
    			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageHolder.getLayoutParams();
    			// The image share of the item height, for example weight 3 in a weightSum of 4
    			// gives 0.75. A zero weightSum keeps the previous heightRatio.
    			this.heightRatio = params.weight / totalWeights;
    		}
    	}
    	this.loadingStyle = loadingStyle;
    	this.logoResId = logoResId;
    	this.hasLogoItem = hasLogoItem;
    	this.logoLayoutRes = R.layout.native_logo_item;
    	// A zero registration id falls back to viewForRegistration, in the same way a zero
    	// itemLayoutRes falls back to native_ad_item.
    	this.registrationViewId = registrationViewId != 0 ? registrationViewId : R.id.viewForRegistration;
    	this.animateItems = animateItems;
    	// Seconds to milliseconds, so the usual 4 becomes 4000 ms between auto-scroll steps.
    	this.autoScrollIntervalMs = autoScrollIntervalSec*1000;
    	this.fadeDurationMs = 300;
    	// Preloading is switched off below 2000 ms, meaning intervals of 0 or 1 second; otherwise
    	// the caller's flag is used.
    	this.preloadEnabled = this.autoScrollIntervalMs < 2000 ? false : preloadEnabled;
    	this.titleColor = titleColor;
    	this.textColor = textColor;
    	this.adTextColor = adTextColor;
    	LinearLayoutManager  layoutManager   = new LinearLayoutManager(getContext(), orientation == Orientation.VERTICAL ? LinearLayoutManager.VERTICAL: LinearLayoutManager.HORIZONTAL, false);
    	// With two or fewer ads the trigger offset and fling factor become almost zero. On a first
    	// setup ads is still null, because setAds cannot run before the adapter exists, so the
    	// tiny values apply there too.
    	float adjustedTriggerOffset = (this.ads == null || this.ads.size() <= 2) ? 1e-08f : triggerOffset;
    	setTriggerOffset(adjustedTriggerOffset);
    	float adjustedFlingfactor = (this.ads == null || this.ads.size() <= 2) ? 1e-08f : flingFactor;
    	setFlingFactor(adjustedFlingfactor);
		setLayoutManager(layoutManager);       	
		setSinglePageFling(singleItemFling);       	
		setHasFixedSize(true);
		setVisibility(View.VISIBLE);       	
		// setAds installs this listener. The first touch stops auto scrolling by removing the
		// pending step and dropping the handler, and userTouched keeps showPosition from starting
		// a new timer until release clears it. Returning false lets the touch still reach the
		// pager.
		this.touchListener = new View.OnTouchListener()
			{					
			@Override   		   
			 	public boolean onTouch(View view, MotionEvent event)
				{	    		
		    		userTouched = true;
		    		if(handler != null)
					{
						handler.removeCallbacks(autoScrollRunnable);	
					}
					
		    		handler = null;
					return false;
				} 
			};
	       
		// RGB_565 halves bitmap memory compared with ARGB_8888. Preloading uses power-of-two
		// subsampling, otherwise images are scaled exactly, and each cache flag is on only for its
		// own CacheMode.
		this.displayOptions = new DisplayImageOptions.Builder()
							.bitmapConfig(Bitmap.Config.RGB_565)
							.imageScaleType(this.preloadEnabled == true ? ImageScaleType.IN_SAMPLE_INT : ImageScaleType.EXACTLY)
							.cacheOnDisk(cacheMode == CacheMode.INTERNAL_STORAGE)
							.cacheInMemory(cacheMode == CacheMode.MEMORY)
							.build();
		
		// activity is set only by the Activity overload of setup; the other overloads rely on the
		// context.
		if(this.activity != null)
		{
			adapter = new Adapter(this.activity, this.ads);
		}
		else
		{
			// When no activity was passed through setup, the view's context must be an Activity
			// or this cast throws.
			adapter = new Adapter((Activity)this.getContext(), this.ads);
		}
		setAdapter(adapter);
		OnItemTouchListener itemTouch = new OnItemTouchListener()
		{

			@Override
			public boolean onInterceptTouchEvent(RecyclerView arg0, MotionEvent arg1) 
			{
				// While adsLoaded is false (before setAds accepts ads, or after restart with an
				// empty list), this claims every gesture and its onTouchEvent does nothing.
				// Neither scrolling nor item taps then reach the list.
				return !NativeAdsPager.this.adsLoaded;
			}

			@Override
			public void onRequestDisallowInterceptTouchEvent(
					boolean arg0) {
				
			}

			@Override
			public void onTouchEvent(RecyclerView arg0,
					MotionEvent arg1) {
				
			}
			
		};
		
		// Added on each setup call, so a pager set up twice holds two such listeners, and each of
		// them reads the same adsLoaded flag.
		addOnItemTouchListener(itemTouch);
		// Set last, so restart does nothing for a pager whose setup has not finished.
		initialized = true;
	}
	
	
	
	/**
	 * Stores the activity, then runs the full setup with internal-storage caching, the current
	 * layout and registration id, preloading and animation on, a 4 second interval, trigger offset
	 * and fling factor 0.1, no single-page fling and white ad text.
	 */
	public void setup(Activity activity, CreativeType creativeType, Orientation orientation, LoadingStyle loadingStyle, int logoResId, boolean hasLogoItem,
			int textColor, int titleColor)
	{
		this.activity = activity;
		setup(CacheMode.INTERNAL_STORAGE, creativeType, this.itemLayoutRes, orientation, this.registrationViewId, loadingStyle, logoResId, hasLogoItem, true, true, 4, 0.1f, 0.1f, false, textColor, titleColor, Color.WHITE);
	}
	
	/**
	 * Same defaults as the Activity overload, but leaves the activity field as it was, so on a
	 * first call the adapter casts the pager's context to Activity.
	 */
	public void setup(CreativeType creativeType, Orientation orientation, LoadingStyle loadingStyle, int logoResId, boolean hasLogoItem,
			int textColor, int titleColor)
	{
		setup(CacheMode.INTERNAL_STORAGE, creativeType, this.itemLayoutRes, orientation, this.registrationViewId, loadingStyle, logoResId, hasLogoItem, true, true, 4, 0.1f, 0.1f, false, textColor, titleColor, Color.WHITE);
	}
	
    /**
     * Accepts ads only after setup and while not paused. A nonempty list replaces the ads, resets
     * sizes and fade state, and starts image loading. An empty list just rebuilds the item types
     * from the ads already held.
     */
    public void setAds(Activity activity, ArrayList<CmsAd> adsInput)
    {
    	if(adapter != null)
		{
    		// Ignored while paused (after release, until resume or restart) or before setup has
    		// created the adapter. adsLoaded is set before updateItemTypes so the logo slot follows
    		// hasLogoItem.
    		if(paused == false && adsInput != null && adsInput.size() > 0) 
			{
    			{
	    	    	this.adsLoaded = true;
	    	    	// With a logo item the ads are copied into the pager's own list. Without one
	    	    	// the caller's list object itself is kept, so a later release, which clears
	    	    	// this.ads, empties the caller's list as well.
	    	    	if(this.hasLogoItem) 
	    	    	{
	    	    		if(this.ads != null) 
	    	    		{
	    	    			this.ads.clear();
	    	    		}
	    	            else
	    	            {
	    	            	this.ads = new ArrayList<CmsAd>();
	    	            }
	    	    		
	    	    		this.ads.addAll(adsInput);
	    	    	}
	    	            else
	    	    	{
	    	            this.ads = adsInput;
	    	    	}
	    	    	
	    	    	// The adapter has to see the same list before updateItemTypes counts it, or
	    	    	// the item count would follow the old list.
	    	    	adapter.ads = this.ads;
	    	    	adapter.updateItemTypes();
	    	    	adapter.notifyDataSetChanged();
	
	    	    	// Fresh zero arrays discard the sizes measured for the previous ads, so items
	    	    	// fall back to fallbackWidth and fallbackHeight until preloadImage measures
	    	    	// them again.
	    	    	this.itemWidths = new int[adsInput.size()];
	    	    	this.itemHeights = new int[adsInput.size()];
	
	    	    	loadImageUrls(activity);
	
	    	    	// Resetting fadeShown lets the next item that finishes loading fade in once
	    	    	// more.
	    	    	this.fadeShown = false;
	    	    	this.paused = false;
	    	    	
	    	        setOnTouchListener(this.touchListener);	
    			}
			}
			else if(paused == false && adsInput!=null && adsInput.size()==0 && adapter!=null)
			{
				adapter.ads = this.ads;
				adapter.updateItemTypes();
				adapter.notifyDataSetChanged();
			}
		}
    }
	
    
	/**
	 * Builds imageUrls from the ads for the current creative type and then starts the load chain
	 * at index 0; a list that is null or empty does nothing.
	 */
	private void loadImageUrls(Activity activity)
	{
		if(this.ads != null && this.ads.size() > 0)
		{
			// The logo item is not in the ads, so the URLs are indexed like the ads.
			this.imageUrls = new String[this.ads.size()];
			for(int i = 0; i < this.ads.size(); i++)
			{
				int index = i;
				try
				{
					switch(this.creativeType)
					{
					case ICON:
						this.imageUrls[index] = this.ads.get(i).getIconUrl();
						break;
					case VERTICAL:
						this.imageUrls[index] = this.ads.get(i).getVerticalImageUrl();
						break;
					case HORIZONTAL:
						this.imageUrls[index] = this.ads.get(i).getHorizontalImageUrl();
						break;
					case GIF:
						this.imageUrls[index] = this.ads.get(i).getGifUrl();
						break;
					case CUSTOM_CREATIVE1:
						this.imageUrls[index] = this.ads.get(i).getCustomCreative1Url();
						break;
					case CUSTOM_CREATIVE2:
						this.imageUrls[index] = this.ads.get(i).getCustomCreative2Url();
						break;
					default:
						break;
					}
				}
				catch(Exception e)
				{
					this.imageUrls[index] = "";
				}
			}
			
			// Creates and sets an adapter if none is attached, using the activity passed to setAds
			// rather than the field.
			if(this.getAdapter() == null)
			{
				if(this.ads != null && this.ads.size() > 0)
				{
					adapter = new Adapter(activity, this.ads);
					setAdapter(adapter);
				}
			}
				
			loadImage(0);
		}
	}
	
	/**
	 * Loads the image at index; when a load fails, or completes after the size has already been
	 * measured, it moves to (index + 1) mod the URL count, for example from 2 to 0 with three
	 * URLs. The chain goes on only while the network is available.
	 */
	private void loadImage(final int index) 
	{
		if(this.imageUrls != null && this.imageUrls.length != 0) 
		{
			AdLoader.getInstance().loadImage(this.imageUrls[index], this.displayOptions, new ImageLoadingListener()
			{					
			
			@Override
			public void onLoadingComplete(String arg0, View arg1, final Bitmap loadedImage) 
			{
				if(imageSizeMeasured ==false && loadedImage != null)
				{
					// Posting defers measuring to the UI thread queue, after layout, when getWidth
					// and getHeight hold real sizes. For a 1080x600 pager, heightRatio 0.5 and an
					// 800x400 bitmap, scale = min(1080/800, 300/400) = 0.75, which gives a 600x300
					// fallback.
					post(new Runnable()
						{
						@Override	
						public void run ()
						{
							imageAspectRatio = (float) loadedImage.getWidth() / loadedImage.getHeight();
							float scale = Math.min((float) getWidth() / loadedImage.getWidth(), (getHeight()*heightRatio) / loadedImage.getHeight());
							fallbackWidth = (int)(loadedImage.getWidth() * scale);
							fallbackHeight = (int)(loadedImage.getHeight() * scale);
							invalidate();
						}
						});
					
					// Set at once rather than inside the posted runnable, so later completions go
					// down the else branch even before the measure has run.
					imageSizeMeasured = true;
					
					if(getAdapter() !=null && getAdapter().getItemCount() > 0)
					{
						// Starts the pager at the ad whose image loaded first, which is not always
						// ad 0 when earlier URLs failed.
						showPosition(index);
					}
				}
				else if(CmsUtils.isNetworkAvailable(getContext())) 
				{
					loadImage((index + 1) % imageUrls.length);
				}
				}

				@Override
				public void onLoadingStarted(String arg0, View arg1) 
				{
	
				}
					
				@Override
				public void onLoadingFailed(String arg0, View arg1,
						FailReason arg2) 
				{
					if(CmsUtils.isNetworkAvailable(getContext())) 
					{
						loadImage((index + 1) % imageUrls.length);
					}
				}
	
				@Override
				public void onLoadingCancelled(String arg0, View arg1) 
				{
					
				}					
			});
		}
	}        
	
	/**
	 * Fetches one ad's image ahead of time, but only when the index is in range, its URL is
	 * nonempty and the image is missing from the cache the CacheMode selects. When the load
	 * completes it stores that ad's scaled size, which bind then prefers over the fallback.
	 */
	private void preloadImage(final int index)
	{
		if(index >=0 && this.imageUrls != null && index < this.imageUrls.length 
		  && this.imageUrls[index] != null && !this.imageUrls[index].equalsIgnoreCase(""))
		{
			if((this.cacheMode == CacheMode.MEMORY && MemoryCacheUtils.findCachedBitmapsForImageUri(this.imageUrls[index], AdLoader.getInstance().getMemoryCache()).isEmpty()) 
			  || (this.cacheMode == CacheMode.INTERNAL_STORAGE && DiskCacheUtils.findInCache(this.imageUrls[index], AdLoader.getInstance().getDiskCache()) == null))
			{
				AdLoader.getInstance().loadImage(this.imageUrls[index], this.displayOptions, new ImageLoadingListener()
				{
	
					@Override
					public void onLoadingStarted(String arg0, View arg1) 
					{
						
					}
	
					@Override
					public void onLoadingFailed(String arg0, View arg1,
							FailReason arg2) 
					{
						
					}
	
					@Override
					public void onLoadingComplete(String arg0, View arg1, Bitmap loadedImage) 
					{
						imageAspectRatio = (float) loadedImage.getWidth() / loadedImage.getHeight();
						float scale = Math.min((float) getWidth() / loadedImage.getWidth(), (getHeight() * heightRatio) / loadedImage.getHeight());
						// Scaled the same way as the fallback: the bitmap shrinks or grows to fit
						// the pager width and the image-holder height, keeping its aspect ratio.
						itemWidths[index] = (int)(loadedImage.getWidth() * scale);
						itemHeights[index] = (int)(loadedImage.getHeight() * scale);
					}
	
					@Override
					public void onLoadingCancelled(String arg0, View arg1) 
					{
						
					}					
					});
			}
		}
	}
	
	/**
	 * Does exactly what release does.
	 */
	public void destroy()
	{
		release();
	}
	
	/**
	 * Only lifts the pause so setAds accepts input again; it does not reload images or restart the
	 * timer.
	 */
	public void resume()
	{
		this.paused = false;
	}
	
	/**
	 * Only rebuilds the adapter when the ads list is empty, as after release. With adsLoaded false
	 * that leaves just the logo item.
	 */
	public void restart()
	{
		this.paused = false;
		if(this.initialized){
		if(this.ads != null && this.ads.size() == 0)
		{
			this.adsLoaded = false;
			adapter = new Adapter(this.activity, this.ads);
			setAdapter(adapter);
		}
		scrollToPosition(0);
		}
	}
	
	
	
	/**
	 * Stops auto scrolling and nulls the runnable so that a later showPosition can build a new
	 * one. It also removes the touch listener, evicts the current images from the selected cache
	 * and empties the ads list, which the adapter shares, without notifying the adapter.
	 */
	public void release()
	{
		this.paused = true;
		this.imageSizeMeasured = false;
		this.userTouched = false;
		if(handler != null)
		{
			handler.removeCallbacks(autoScrollRunnable);
		}
		autoScrollRunnable = null;
		setOnTouchListener(null);
		clearCache();
		if(this.ads != null)
			this.ads.clear();
	}
	
	/**
	 * Evicts every nonempty URL in imageUrls from the disk cache for INTERNAL_STORAGE or from the
	 * memory cache for MEMORY; imageUrls itself is kept.
	 */
	private void clearCache()
	{
		if(this.cacheMode == CacheMode.INTERNAL_STORAGE)
		{
			if(this.imageUrls != null && this.imageUrls.length > 0)
			{
				for(int i = 0; i < this.imageUrls.length; i++)
				{
					if(this.imageUrls[i] != null && !this.imageUrls[i].equalsIgnoreCase(""))
					{
						DiskCacheUtils.removeFromCache(this.imageUrls[i], AdLoader.getInstance().getDiskCache());
					}
				}
			}
		}
		else if(this.cacheMode == CacheMode.MEMORY)
		{
			if(this.imageUrls != null && this.imageUrls.length > 0)
			{
				for(int i = 0; i < this.imageUrls.length; i++)
				{
					if(this.imageUrls[i] != null && !this.imageUrls[i].equalsIgnoreCase(""))
					{
						MemoryCacheUtils.removeFromCache(this.imageUrls[i], AdLoader.getInstance().getMemoryCache());
					}
				}
			}			
		}
	}
	
	/**
	 * Refreshes the adapter, jumps to the ad at position and preloads the ad after it. It then
	 * shows the pager at full opacity and starts the auto-scroll timer, but only if no timer
	 * exists and the user has not touched the pager.
	 */
	private void showPosition(final int position)
	{
		if(getAdapter() !=null && getAdapter().getItemCount() > 0)
		{
			getAdapter().notifyDataSetChanged();
			if(this.hasLogoItem && ads != null && ads.size() > 0)
			{
				// With a logo item the ads start one position later, so the target is shifted by
				// one.
				scrollToPosition(position + 1);
				if(this.preloadEnabled == true && getAdapter() != null && getAdapter().getItemCount() > 1 && ads != null && ads.size() > 0)
				{
					// The preload index counts ads, not adapter positions, so with three ads
					// position 0 preloads ad 1 and position 2 wraps to ad 0.
					this.preloadImage((position + 1) % this.ads.size());
				}
			}
			else
			{
				scrollToPosition(position);
				if(this.preloadEnabled == true && getAdapter() != null && getAdapter().getItemCount() > 1 && ads != null && ads.size() > 0)
				{
					this.preloadImage((position + 1) % this.ads.size());
				}
			}
			setVisibility(View.VISIBLE);
			this.animate().alpha(1.0f).setDuration(0).start();

			if(this.handler == null)
			{
				this.handler = new Handler();
			}
			
			if(this.autoScrollRunnable == null && this.userTouched == false)
			{
				// Each step moves to the next adapter position with wrap-around and preloads two
				// ahead, for example from 4 of 5 items to 0 while preloading 1. It then re-posts
				// itself, and the chain ends once a touch has nulled the handler.
				this.autoScrollRunnable = new Runnable()
					{
					@Override
					public void run()
					{
						if(getAdapter() !=null && getAdapter().getItemCount() > 0)
						{
							int newPosition = (getActualCurrentPosition() + 1) % getAdapter().getItemCount();							
							smoothScrollToPosition(newPosition);
							if(NativeAdsPager.this.preloadEnabled == true && getAdapter().getItemCount() > 1)
							{
								preloadImage((getActualCurrentPosition() + 2) % getAdapter().getItemCount());
							}
							if(handler != null)
								handler.postDelayed(this, autoScrollIntervalMs);
						}
					}
				};
				if(this.handler != null)
				{
					this.handler.postDelayed(this.autoScrollRunnable, this.autoScrollIntervalMs);
				}
			}
		}
	}	
	
	/**
	 * Holds the same ads list object as the pager plus a list of view types, one per adapter
	 * position; its holders read sizes, URLs, colors and flags straight from the pager.
	 */
	class Adapter extends RecyclerView.Adapter
    {
    	Activity activity;
        private ArrayList<CmsAd> ads = null;
        public ArrayList<Integer> itemTypes;
        public Adapter(Activity activity, ArrayList<CmsAd> ads)
    	{
    		this.activity = activity;
    		this.ads = ads;
    		itemTypes = new ArrayList<Integer>();
    		updateItemTypes();
    	}  
        
        public void updateItemTypes()
        {
        	itemTypes.clear();
        	// Before ads load, a logo slot is always shown. Once they have, it is shown only with
        	// hasLogoItem, so the item count is the ad count plus 0 or 1.
        	if(!NativeAdsPager.this.adsLoaded)
        	{
        		
        		itemTypes.add(ViewType.LOGO.ordinal());
        	}
        	else 
        	{
        		if(NativeAdsPager.this.hasLogoItem)
           		{
        			itemTypes.add(ViewType.LOGO.ordinal());
           		}
        	}
    		// With adsLoaded false and three ads the types are LOGO, AD, AD, AD, four items in
    		// all; once loaded without a logo item, the same ads give three.
    		if(ads != null && ads.size() > 0)
    		{
    			for(int i=0;i<ads.size();i++)
    			{
    				itemTypes.add(ViewType.NATIVE_AD.ordinal());
    			}
    		}
        }
        
        @Override
        public int getItemViewType (int position)
        {
        	return itemTypes.get(position);
        }
        
        public BaseHolder createHolder(ViewGroup parent, int viewType) 
        {
        	// Every type above LOGO's ordinal 0 gets an ad holder, built from the item layout
        	// chosen in setup, and everything else gets a logo holder.
        	return (viewType > ViewType.LOGO.ordinal()) ? 
        			new AdItemHolder(LayoutInflater.from(getContext()).inflate(itemLayoutRes, parent, false)) : 
        				new LogoHolder(LayoutInflater.from(getContext()).inflate(logoLayoutRes, parent, false));
        }
        
        /**
         * Titles longer than 20 characters keep their first 20 plus an ellipsis, so a 30-character
         * title becomes 21 characters; null, empty or short text is returned as is.
         */
        private String truncateTitle(String text)
        {
        	String retVal = text;
        	
        	if(text != null && !text.equalsIgnoreCase("") && text.length() > 20)
        	{
        		retVal = text.subSequence(0, 20)+"\u2026";
        	}
        	
        	return retVal;
        }
        
		/**
		 * Button text longer than 25 characters is cut to 25 with no ellipsis.
		 */
		private String truncateText(String text) 
		{
			String retVal = text;
        	
        	if(text != null && !text.equalsIgnoreCase("") && text.length() > 25)
        	{
        		retVal = text.subSequence(0, 25).toString();
        	}
        	
        	return retVal;
		}

		@Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
        {
        	return createHolder(parent, viewType); 
        }
        
        public void bindViewHolder(BaseHolder holder, int position) 
        {
        	holder.bind(position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        	bindViewHolder((BaseHolder) holder, position);        	
        }
        
        @Override
        public int getItemCount() 
        {
        	return itemTypes.size();
        }

	    /**
	     * fadeShown belongs to the pager, so only the first item to finish loading after each
	     * setAds fades in, over fadeDurationMs, which setup sets to 300 ms.
	     */
	    private void fadeIn(View view)
	    {
	    	if(!fadeShown)
	    	{
            	fadeShown = true;
            	ObjectAnimator.ofFloat(view, View.ALPHA, 0.0f ,1.0f)
            	.setDuration(fadeDurationMs)
            	.start();
        	}
        }
	    
        /**
         * Common type that the adapter casts every holder to; its bind does nothing.
         */
        class BaseHolder extends RecyclerView.ViewHolder 
        {
    		public BaseHolder(View v) {
    			super(v);
    		}
    		
    		public void bind(int position)
    		{
    			
    		}
        
        }
        
		class LogoHolder extends BaseHolder 
    	{
        	ImageView logoImage;
        	ProgressBar progressBar;
        	public LogoHolder(View v)
        	{
        		super(v);
        		logoImage = (ImageView) v.findViewById(R.id.imgLogo);        		
        		progressBar = (ProgressBar) v.findViewById(R.id.pgLoading);
        	}
        	
        	@Override
        	public void bind(int position)
        	{
        		progressBar.setVisibility(View.GONE);
        		logoImage.setVisibility(View.VISIBLE);
        		
        		// Before the ads arrive the PROGRESS_BAR style shows only the progress bar. Otherwise
        		// the logo image is shown.
        		if(NativeAdsPager.this.adsLoaded == false && NativeAdsPager.this.loadingStyle == LoadingStyle.PROGRESS_BAR)
				{
        			progressBar.setVisibility(View.VISIBLE);
        			logoImage.setVisibility(View.GONE);
				}
				else
				{
					progressBar.setVisibility(View.GONE);
					logoImage.setVisibility(View.VISIBLE);
					logoImage.setImageResource(logoResId); 
				}
        	}
    	}
        
        /**
         * Ad page holder. The image is shown only after it loads, the image view is sized from
         * measured values, and the must view is supplied by the CmsAd.
         */
        class AdItemHolder extends BaseHolder 
    	{
    		RelativeLayout mustViewHolder;
    		RelativeLayout adTextHolder;
    		AutofitTextView buttonTitle;
    		AutofitTextView titleView;
    		AutofitTextView adTextView;
    		ImageView adImage;
            LinearLayout itemRoot;
            ProgressBar progressBar;
            LinearLayout adTextContainer;
            View registrationView;
        	public AdItemHolder(View v)
        	{
        		super(v);
        		adImage = (ImageView) v.findViewById(R.id.imgNativeAd);
        		// Looks up the id chosen in setup and falls back to viewForRegistration when the
        		// item layout has no such view.
        		this.registrationView = v.findViewById(registrationViewId);
        		if(this.registrationView == null)
        		{
        			this.registrationView = v.findViewById(R.id.viewForRegistration);
        		}
        		
				// A ViewGroup as registration view only triggers a warning toast in non-release
				// builds; registration still goes ahead with it.
				if(this.registrationView instanceof ViewGroup)
				{
					if(CmsUtils.isReleaseMode(getContext()) == false)
					{
						showToast("Greska - u setup() f-ji ne moze biti registrovan view tipa ViewGroup, ili upisi 0 ili registruj neki drugi view");
					}
				}
        		
        		buttonTitle = (AutofitTextView) v.findViewById(R.id.txtNativeAdButtonTitle);
        		titleView = (AutofitTextView) v.findViewById(R.id.txtNativeAdTitle);
        		adTextView = (AutofitTextView) v.findViewById(R.id.txtAdText); 
        		mustViewHolder = (RelativeLayout) v.findViewById(R.id.rlMustViewHolder);
        		adTextHolder = (RelativeLayout) v.findViewById(R.id.rlAdTextHolder);
        		itemRoot = (LinearLayout) v.findViewById(R.id.llNativeItemRoot);        		
        		adTextContainer = (LinearLayout) v.findViewById(R.id.llMustViewAdTextHolder);
        		// Colors are applied once when the holder is created, so colors from a later setup
        		// reach only newly created holders.
        		buttonTitle.setTextColor(titleColor); 
        		titleView.setTextColor(textColor);
        		adTextView.setTextColor(adTextColor);
        	
            	progressBar = (ProgressBar) v.findViewById(R.id.pgLoading);
        	}
        	
        	@Override
        	public void bind(int position)
        	{
        		if(ads != null)
        		{
	        		// With a logo item the ad index is one less than the position, so position 1
	        		// shows ad 0.
	        		int index = NativeAdsPager.this.hasLogoItem && position > 0 ? position - 1 : position;        		
	        		if(index > ads.size()) {index = 0;}
	        		if(ads.size() == 0)
	        		{
	        			return;
	        		}
	        		
	        		// A size measured for this ad wins over the shared fallback size; if neither
	        		// exists, the image view keeps the layout params it had.
	        		if(itemWidths != null && itemHeights != null && itemWidths[index] > 0 && itemHeights[index] > 0)
	            	{
	            		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemWidths[index], itemHeights[index]);
	            		params.addRule(RelativeLayout.CENTER_IN_PARENT);
	            		adImage.setScaleType(ScaleType.FIT_XY);
	            		adImage.setLayoutParams(params);
	            		adImage.invalidate();
	            	}
	        		else if(fallbackWidth > 0 && fallbackHeight > 0)
	        		{
	        			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(fallbackWidth, fallbackHeight);
	            		params.addRule(RelativeLayout.CENTER_IN_PARENT);
	            		adImage.setScaleType(ScaleType.FIT_XY);
	            		adImage.setLayoutParams(params);
	            		adImage.invalidate();
	        		}
	        		if(ads != null)
	        		{
	        			if(cutText)
	        			{
	        				titleView.setText(truncateTitle(ads.get(index).getTitle()));
	        				buttonTitle.setText(truncateText(ads.get(index).getButtonText()));
	        			}
	        			else
	        			{
	        				titleView.setText(ads.get(index).getTitle());
	        				buttonTitle.setText(ads.get(index).getButtonText());
	        			}
	        		}        		
	        		// The item stays hidden behind the progress bar until its image arrives, so a
	        		// recycled holder does not show the previous ad's image with the new text.
	        		itemRoot.setVisibility(View.INVISIBLE);
	        		progressBar.setVisibility(View.VISIBLE);
	        		adTextContainer.setVisibility(View.INVISIBLE);
	        		
	        		// Captured for the callback, which fires after bind returns.
	        		final int loadedIndex = index;
	        		AdLoader.getInstance().displayImage(imageUrls[index], adImage, displayOptions, new ImageLoadingListener()
		    		{					
						@Override
						public void onLoadingStarted(String arg0, View arg1) 
						{
							if(progressBar != null)
							{
								progressBar.setVisibility(View.VISIBLE);			            	            
							}
						}
							
						@Override
						public void onLoadingFailed(String arg0, View arg1,
								FailReason arg2) 
						{
						}

						@Override
						public void onLoadingComplete(String arg0, View arg1, Bitmap loadedImage) 
						{
							if(loadedImage != null && progressBar != null && itemRoot != null)
							{
			            		progressBar.setVisibility(View.INVISIBLE);
			            		itemRoot.setVisibility(View.VISIBLE);              		
			            		// Sets the fallback size here when loadImage's measure has not run
			            		// yet, using the same scaling formula.
			            		if(fallbackWidth == 0 && fallbackHeight == 0)
			            		{
		    	            		imageAspectRatio = (float) loadedImage.getWidth() / loadedImage.getHeight();
		    	            		float scale = Math.min((float) getWidth() / loadedImage.getWidth(), (getHeight()*heightRatio) / loadedImage.getHeight());    			
		    	            		fallbackWidth = (int)(loadedImage.getWidth() * scale);
		    	            		fallbackHeight = (int)(loadedImage.getHeight() * scale);
			            		}
			            		
			            		
			            		if(itemWidths != null && itemHeights != null && itemWidths[loadedIndex] > 0 && itemHeights[loadedIndex] > 0)
			                	{
			                		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemWidths[loadedIndex], itemHeights[loadedIndex]);
			                		params.addRule(RelativeLayout.CENTER_IN_PARENT);
			                		adImage.setScaleType(ScaleType.FIT_XY);
			                		adImage.setLayoutParams(params);
			                		adImage.invalidate();
			                	}
				        		else if(fallbackWidth > 0 && fallbackHeight > 0)
				        		{
				        			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(fallbackWidth, fallbackHeight);
				            		params.addRule(RelativeLayout.CENTER_IN_PARENT);
				            		adImage.setScaleType(ScaleType.FIT_XY);
				            		adImage.setLayoutParams(params);
				            		adImage.invalidate();
				        		}	
			            		
			            		if(animateItems == true)
			            		{
			            			fadeIn(itemRoot);
			            		}
							}
						}

						@Override
						public void onLoadingCancelled(String arg0, View arg1) 
						{
							
						}					
	        		});
	        		if(ads != null)
	        		{
	        			// Registers this ad's registration view with the adapter's activity, then
	        			// swaps in the ad's must view, so recycled holders never stack old ones.
	        			// The ad text container is visible only when a must view exists.
	        			ads.get(index).registerView(Adapter.this.activity, this.registrationView);
						View mustView = ads.get(index).getMustView(getContext());
						if(mustViewHolder != null)
						{
	 						if(mustViewHolder!=null && mustViewHolder.getChildCount() > 0)
							{						
								mustViewHolder.removeAllViews();
							}
							if(mustView != null)
							{
								mustViewHolder.addView(mustView);								
								adTextContainer.setVisibility(View.VISIBLE);
							}		
							else
							{
								adTextContainer.setVisibility(View.GONE);
							}
						}
	        		}
        		}
        	}
        }
    }

	/**
	 * Defaults to 30 sp text, two showings of a long toast, centered on screen.
	 */
	private void showToast(String text)
	{
		showToast(text, 30, 2, true);
	}
	
	private void showToast(String text, int fontSize, int durationSec, boolean inCenter)
	{
		final Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_LONG);
		// Relies on the default toast view being a LinearLayout whose first child is a TextView; a
		// different view makes this cast throw.
		TextView tv = (TextView)((LinearLayout)toast.getView()).getChildAt(0);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(fontSize != 0 ? fontSize : 30);
		if(inCenter)
		{
			toast.setGravity(Gravity.CENTER, 0, 0);
		}
		// For durations above 1 the toast is shown again when the timer finishes, durationSec - 1
		// seconds later. Otherwise it is shown once.
		if(durationSec > 1)
		{
			toast.show();
			CountDownTimer toastCountDown;
			// The 1000 ms tick interval does no work; only onFinish matters, which shows the same
			// toast again.
			toastCountDown = new CountDownTimer((durationSec - 1) * 1000L, 1000) {
			    public void onTick(long millisUntilFinished) {}
			    public void onFinish() {toast.show();}
			};
			toastCountDown.start();
		}
		else
		{
			toast.show();
		}
	}
}
