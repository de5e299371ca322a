package com.renrimex.customComponents;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Fantasy.Slide.Puzzle.Pictures.R;

/**
 * Rater dialog used for prompting the user to rate the app in Google Play and
 * send feedback via mail about bad experiences.
 * 
 */
public class AppRaterDialog extends Dialog implements View.OnClickListener
{

	/**
	 * The constructor overwrites this from promptIntervalHours unless prompting is disabled; 1.5
	 * hours becomes 5,400,000 ms.
	 */
	long promptIntervalMillis = 1000 * 3600 * 24; // (1 day)
	/**
	 * Static, so each new dialog's constructor replaces the value for all instances.
	 */
	public static int actionsBeforePrompt = 1;

	/**
	 * The SharedPreferences to store rate options.
	 */
	SharedPreferences preferences;

	/**
	 * Used to write data into the SharedPreferences.
	 */
	SharedPreferences.Editor preferencesEditor;

	/**
	 * The Context reference.
	 */
	Context context;

	/**
	 * The lowest rating, in stars from 1 to 5, that counts as good.
	 */
	public int ratingThreshold = 4;

	/**
	 * The rating bar.
	 */
	RatingBar ratingBar;

	String questionDefault = "How much do you like this app?";
	String questionText;

	TextView yesButton, noButton;

	String feedbackPromptDefault = "Tell us what you don't like and we will fix it!";
	String dislikeText;

	String feedbackButtonDefault = "Send feedback";
	String yesText;
	String cancelButtonDefault = "Cancel";
	String noText;

	String feedbackEmail;

	/**
	 * Field initialisers run after super(context), so getContext() works here. The subject is the
	 * app_name string resource plus " feedback", or the package name plus " feedback" when no such
	 * resource exists.
	 */
	String feedbackSubjectDefault = ((getContext().getResources().getIdentifier("app_name", "string", getContext().getPackageName()) == 0) ? getContext().getPackageName()
			: getContext().getResources().getString(getContext().getResources().getIdentifier("app_name", "string", getContext().getPackageName())))
					+ " feedback";
	String feedbackSubjectText;

	String chooserTitleDefault = "Send feedback Via:";
	String chooserText;

	String rateErrorDefault = "Error while rating this app, please try again later!";
	String errorText;

	String noEmailDefault = "There are no email clients installed.";
	String noEmailText;

	String feedbackBodyDefault = "erase this colored text and write your feedback";
	String feedbackBody;

	/**
	 * The linear layout containing rating widgets.
	 */
	LinearLayout buttonLayout;

	TextView messageText;

	/**
	 * Constructor used for initializing the dialog.
	 * 
	 * @param context
	 *            The Context reference of the activity.
	 */
	public AppRaterDialog(Context context, SharedPreferences preferences, float promptIntervalHours, int actionsBefore,
			int ratingThreshold, String toEmail)
	{
		super(context);
		this.context = context;
		// Null preferences fall back to a private file (mode 0) named after the package.
		if (preferences != null)
		{
			this.preferences = preferences;
		}
		else
		{
			this.preferences = getContext()
					.getSharedPreferences(context.getPackageName() + "APP_RATER_SHARED_PREFS", 0);
		}
		this.preferencesEditor = this.preferences.edit();

		// If you are disabled return
		if (this.preferences.getBoolean("APP_RATER_DISABLED", false))
		{
			// Once disabled, the constructor stops here. The interval and threshold keep their
			// field defaults and the texts stay null. show() checks the same flag, so the dialog
			// is not shown in that state.
			return;
		}

		// Assaign the variables with the provided values
		this.promptIntervalMillis = (long) (promptIntervalHours * 60 * 60 * 1000);
		AppRaterDialog.actionsBeforePrompt = actionsBefore;
		this.ratingThreshold = ratingThreshold;
		feedbackEmail = toEmail;
		// Touches outside do not close the dialog; only a rating or a button does.
		setCanceledOnTouchOutside(false);

		// Load layout default text
		dislikeText = feedbackPromptDefault;
		noText = cancelButtonDefault;
		yesText = feedbackButtonDefault;
		feedbackBody = feedbackBodyDefault;
		feedbackSubjectText = feedbackSubjectDefault;
		questionText = questionDefault;
		chooserText = chooserTitleDefault;
		noEmailText = noEmailDefault;
		errorText = rateErrorDefault;

	}

	/**
	 * Constructor used for initializing the dialog with custom texts. Null or
	 * empty texts keep their defaults.
	 * 
	 * @param context
	 *            The Context.
	 * @param question
	 *            The question.
	 * @param error
	 *            The text shown when the store can't be opened.
	 * @param feedbackSubject
	 *            The feedback mail subject.
	 * @param toEmail
	 *            The feedback mail address.
	 * @param dislikeText
	 *            The feedback prompt.
	 * @param chooserText
	 *            The mail client chooser title.
	 * @param yesText
	 *            The feedback button text.
	 * @param noText
	 *            The cancel button text.
	 * @param feedbackBody
	 *            The feedback mail body.
	 * @param noEmailText
	 *            The text shown when no mail client is installed.
	 */

	public AppRaterDialog(Context context, SharedPreferences preferences, float promptIntervalHours, int actionsBefore,
			int ratingThreshold, String question, String error, String feedbackSubject, String toEmail, String dislikeText, String chooserText,
			String yesText, String noText, String feedbackBody, String noEmailText)
	{
		this(context, preferences, promptIntervalHours, actionsBefore, ratingThreshold, toEmail);

		// Load user provided text
		if (dislikeText != null && !dislikeText.equalsIgnoreCase(""))
			this.dislikeText = dislikeText;

		if (noText != null && !noText.equalsIgnoreCase(""))
			this.noText = noText;

		if (yesText != null && !yesText.equalsIgnoreCase(""))
			this.yesText = yesText;

		if (feedbackBody != null && !feedbackBody.equalsIgnoreCase(""))
			this.feedbackBody = feedbackBody;

		if (feedbackSubject != null && !feedbackSubject.equalsIgnoreCase(""))
			this.feedbackSubjectText = feedbackSubject;

		if (question != null && !question.equalsIgnoreCase(""))
			this.questionText = question;

		if (chooserText != null && !chooserText.equalsIgnoreCase(""))
			this.chooserText = chooserText;

		if (noEmailText != null && !noEmailText.equalsIgnoreCase(""))
			this.noEmailText = noEmailText;

		if (error != null && !error.equalsIgnoreCase(""))
			this.errorText = error;

	}

	/**
	 * Executed when user clicks on a rating star.
	 * 
	 * @param rate
	 *            The selected rating.
	 */

	void onRatingSelected(int rate)
	{

		// Good ratings go to the store, lower ones are offered the feedback
		// mail.

		if (rate >= ratingThreshold)
		{
			// With ratingThreshold 4 the ratings 4 and 5 go to the store and 1
			// to 3 to feedback. Prompting is disabled only when a store page could be
			// opened; otherwise the prompt may appear again.
			if (openStore(getContext()) > 0)
			{
				// Disable as the rate is good
				preferencesEditor.putBoolean("APP_RATER_DISABLED", true).apply();
			}

			this.dismiss();
		}
		else
		{
			// Disable further prompts
			preferencesEditor.putBoolean("APP_RATER_DISABLED", true).apply();

			// Make sure we have an email to send our feedback to
			if (feedbackEmail == null || feedbackEmail.equalsIgnoreCase(""))
			{
				// With no feedback address the dialog just closes, with prompting already disabled
				// above.
				this.dismiss();
			}
			else
			{

				// Show the send mail view if the rating is below the threshold
				messageText.setText(dislikeText);
				// Switches this same dialog from the rating view to the feedback buttons.
				ratingBar.setVisibility(View.GONE);
				buttonLayout.setVisibility(View.VISIBLE);

				yesButton.setText(yesText);
				noButton.setText(noText);

				noButton.setOnClickListener(this);
				yesButton.setOnClickListener(this);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		// Initialize the dialog and load content (views)
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or the window rejects the feature
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		setContentView(R.layout.rater_dialog_layout);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		// Initialize the gui elements
		buttonLayout = (LinearLayout) findViewById(R.id.llButtons);
		ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		messageText = (TextView) findViewById(R.id.txtMessage);

		yesButton = (TextView) findViewById(R.id.btnYes);
		noButton = (TextView) findViewById(R.id.btnNo);

		messageText.setText(questionText);

		double inches = getScreenDiagonalInches(getContext());

		int buttonsTextSize, messageTextSize;

		// For example, 1080x1920 px at 480 dpi is about 4.6 inches, which gives 20 sp buttons and
		// a 25 sp message.
		if (inches >= 10)
		{ // Tablets
			buttonsTextSize = 40;
			messageTextSize = 45;
		}
		else if (inches >= 6 && inches < 10)
		{// Big phones
			buttonsTextSize = 30;
			messageTextSize = 35;
		}
		else
		{
			buttonsTextSize = 20;
			messageTextSize = 25;
		}

		noButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonsTextSize);
		yesButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonsTextSize);
		messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, messageTextSize);

		ratingBar.setOnTouchListener(new View.OnTouchListener()
		{
			// Starts at 5 and is replaced on every ACTION_DOWN. ACTION_UP reports the value from
			// the down position, not where the finger was lifted.
			int rating = 5;

			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					onRatingSelected(this.rating);
					v.setPressed(false);
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					// Splits the bar width into five equal parts. On a 500 px bar, x = 120 gives 1
					// + (int) 1.2 = 2.
					this.rating = 1 + (int) ((event.getX() / ratingBar.getWidth()) * 5);
					ratingBar.setStepSize(1);
					ratingBar.setRating(this.rating);
					ratingBar.setProgress(this.rating);
				}
				if (event.getAction() == MotionEvent.ACTION_CANCEL)
				{
					v.setPressed(false);
				}
				// Consuming every event keeps RatingBar's own touch handling from running, so only
				// this computed rating is shown.
				return true;
			}
		});

		// Apply user prefferences: colors can be overridden by the app's color
		// resources

		int raterBgdColor, raterBgdStrokeColor, raterMessageTextColor, raterButtonsTextColor, raterButtonsBgdColor;

		// Each colour can be overridden by a colour resource of the same name in the app; the
		// fixed value is used otherwise.
		if (getContext().getResources().getIdentifier("raterBgdColor", "color", getContext().getPackageName()) != 0)
			raterBgdColor = getContext().getResources().getColor(
					getContext().getResources().getIdentifier("raterBgdColor", "color", getContext().getPackageName()));
		else
			raterBgdColor = Color.parseColor("#ff9F5412");

		if (getContext().getResources().getIdentifier("raterBgdStrokeColor", "color", getContext().getPackageName()) != 0)
			raterBgdStrokeColor = getContext().getResources().getColor(
					getContext().getResources().getIdentifier("raterBgdStrokeColor", "color", getContext().getPackageName()));
		else
			raterBgdStrokeColor = Color.parseColor("#ff462604");

		if (getContext().getResources().getIdentifier("raterMessageTextColor", "color", getContext().getPackageName()) != 0)
			raterMessageTextColor = getContext().getResources().getColor(
					getContext().getResources().getIdentifier("raterMessageTextColor", "color", getContext().getPackageName()));
		else
			raterMessageTextColor = Color.parseColor("#ffffffff");

		if (getContext().getResources().getIdentifier("raterButtonsTextColor", "color", getContext().getPackageName()) != 0)
			raterButtonsTextColor = getContext()
					.getResources()
					.getColor(
							getContext().getResources().getIdentifier("raterButtonsTextColor", "color", getContext().getPackageName()));
		else
			raterButtonsTextColor = Color.parseColor("#ffffffff");

		if (getContext().getResources().getIdentifier("raterButtonsBgdColor", "color", getContext().getPackageName()) != 0)
			raterButtonsBgdColor = getContext()
					.getResources()
					.getColor(
							getContext().getResources().getIdentifier("raterButtonsBgdColor", "color", getContext().getPackageName()));
		else
			raterButtonsBgdColor = Color.parseColor("#ffF3BD49");

		// Zero point - configure message
		((TextView) findViewById(R.id.txtMessage)).setTextColor(raterMessageTextColor);

		// First point - configure buttons
		((TextView) findViewById(R.id.btnYes)).setTextColor(raterButtonsTextColor);
		((TextView) findViewById(R.id.btnNo)).setTextColor(raterButtonsTextColor);

		findViewById(R.id.btnYes).setBackgroundColor(raterButtonsBgdColor);
		findViewById(R.id.btnNo).setBackgroundColor(raterButtonsBgdColor);

		// Third - configure background
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.RECTANGLE);
		gd.setColor(raterBgdColor);
		gd.setCornerRadius(10);

		// Calculate pixels from DPI
		int strokeWidthPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getContext().getResources()
				.getDisplayMetrics());

		// Set the stroke
		gd.setStroke(strokeWidthPixels, raterBgdStrokeColor);

		// A 3 dp stroke and 15 dp padding become 6 px and 30 px at density 2.0.
		int paddingPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getContext().getResources()
				.getDisplayMetrics());

		findViewById(R.id.raterRoot).setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels);
		findViewById(R.id.raterRoot).setBackgroundDrawable(gd);

	}

	@Override
	public void show()
	{
		// If the dialoug is disabled, return
		if (preferences.getBoolean("APP_RATER_DISABLED", false))
			return;

		// Each call counts one action. The count is written with commit() at once, so it is stored
		// even when the dialog is not shown.
		int actions = preferences.getInt("APP_RATER_ACTIONS", 0) + 1;

		// Update actions number
		preferencesEditor.putInt("APP_RATER_ACTIONS", actions).commit();

		// Get current time as long
		long now = System.currentTimeMillis();

		// Get last prompt time
		long lastPromptTime = preferences.getLong("APP_RATER_LAST_PROMPT", 0);

		// Show once enough actions were counted and the interval since the
		// last prompt has passed
		if (actions >= actionsBeforePrompt)
		{
			// lastPromptTime starts at 0, so the first call that reaches the action count shows.
			// With actionsBeforePrompt 3, calls store 1 and 2, and the third shows and resets to 0
			// if the interval has passed. If not, the count keeps rising and the next call checks
			// again.
			if (now > lastPromptTime + promptIntervalMillis)
			{
				// Zero actions and save current time then show
				preferencesEditor
						.putInt("APP_RATER_ACTIONS", 0)
						.putLong("APP_RATER_LAST_PROMPT", System.currentTimeMillis())
						.apply();
				super.show();
			}
		}
		else
		{
			preferencesEditor.putInt("APP_RATER_ACTIONS", actions).apply();
		}
	}

	@Override
	public void dismiss()
	{
		super.dismiss();
	}

	/**
	 * Open play store and show the app's details.
	 * <p>
	 * 
	 * @param context
	 *            Activity context.
	 * @return 1 if the store is opened succesfuly, -1 if not
	 */
	private int openStore(Context context)
	{
		// Tries the market: scheme first and falls back to the web page when no app handles it.
		// Returns 1 or -1; the errorText toast shows only when both fail.
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
			context.startActivity(intent);

			return 1;
		}
		catch (ActivityNotFoundException anfe)
		{
			// Fallback to play store website
			try
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
						+ context.getPackageName()));
				context.startActivity(intent);
				return 1;
			}
			catch (Exception e)
			{
				Toast.makeText(context, errorText, Toast.LENGTH_SHORT).show();
			}

			return -1;
		}
	}

	/**
	 * Open sender and send feeback to our set mail.
	 * <p>
	 * 
	 * @return 1 if the sender is opened succesfuly, -1 if not
	 */
	private int sendFeedback()
	{
		// ACTION_SENDTO with a mailto: URI limits the choice to mail apps. The body puts
		// feedbackBody in red, then a separator line, the device name and the API level.
		Intent i = new Intent(Intent.ACTION_SENDTO);

		i.setData(Uri.parse("mailto:" + feedbackEmail));
		i.putExtra(Intent.EXTRA_SUBJECT, feedbackSubjectText);
		i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<font color='red'>" + feedbackBody
				+ "</font><br>_______________________________________________________________<br><br>Device:<br>" + getDeviceName()
				+ "<br>Android API:<br>" + getAndroidVersion()));

		try
		{
			getContext().startActivity(Intent.createChooser(i, chooserText));
			return 1;
		}
		catch (Exception ex)
		{
			Toast.makeText(context, noEmailText, Toast.LENGTH_SHORT).show();
		}
		return -1;
	}

	public String getAndroidVersion()
	{
		String release = Build.VERSION.RELEASE;
		int sdkVersion = Build.VERSION.SDK_INT;
		// For example, SDK 30 with release "11" gives "30 (11)".
		return sdkVersion + " (" + release + ")";
	}

	public String getDeviceName()
	{
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// startsWith is case-sensitive. With manufacturer "abc", model "abc 5" gives "Abc 5" and
		// model "Z5" gives "Abc Z5".
		if (model.startsWith(manufacturer))
		{
			return capitalize(model);
		}
		else
		{
			return capitalize(manufacturer) + " " + model;
		}
	}

	private String capitalize(String s)
	{
		// Null or empty gives "". Only the first character changes, and only when it is not
		// already upper case.
		if (s == null || s.length() == 0)
		{
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first))
		{
			return s;
		}
		else
		{
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btnYes:
			// If the mail client was opened, disable the prompt for good.
			if (sendFeedback() > 0)
				preferencesEditor.putBoolean("APP_RATER_DISABLED", true).apply();

			dismiss();

			break;

		// The buttons get listeners only after a low rating, which already disabled prompting, so
		// Cancel just closes.
		case R.id.btnNo:

			dismiss();

			break;
		}

	}

	public static double getScreenDiagonalInches(Context context)
	{
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		int widthPixels = metrics.widthPixels;
		int heightPixels = metrics.heightPixels;
		int densityDpi = metrics.densityDpi;
		// Pixels are divided by densityDpi. Example: 1080 / 480 = 2.25 and 1920 / 480 = 4 give a
		// diagonal of sqrt(5.06 + 16) ≈ 4.59.
		double widthInches = widthPixels / (double) densityDpi;
		double widthSquared = Math.pow(widthInches, 2);
		double heightInches = heightPixels / (double) densityDpi;
		double heightSquared = Math.pow(heightInches, 2);
		return Math.sqrt(widthSquared + heightSquared);
	}
}
