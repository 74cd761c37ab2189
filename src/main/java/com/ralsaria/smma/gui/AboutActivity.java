package com.ralsaria.smma.gui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsaria.smma.core.services.AppResources;
import com.ralsaria.smma.core.services.AppState;

/**
 * Activity that displays information about the app
 * and the support contacts.
 */
public class AboutActivity extends Activity {
	
	/**
	 * Root view of the screen; onCreate adds every child view to it.
	 */
	private RelativeLayout layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		AppResources appRes = AppResources.getInstance(this);
		this.setTitle(appRes.getString("MenuAbout"));
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Screen height in raw pixels. Screens taller than 1000 pixels get larger margins below,
		// e.g. a 1920-pixel-tall screen gets a banner bottom margin of AppState.dp(60) instead of
		// AppState.dp(26).
		float pixelHeight = metrics.heightPixels;
		
		// Create main layout and add it to the activity
		layout = new RelativeLayout(this);
		layout.setId(200);
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layout.setLayoutParams(rl);
		setContentView(layout);
		
		// Add LOGO image
		ImageView image = new ImageView(this);
		image.setId(202);
		rl = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rl.topMargin=AppState.dp(26);
		rl.bottomMargin=AppState.dp(10);
		image.setLayoutParams(rl);
		image.setAdjustViewBounds(true);
		image.setScaleType(ScaleType.CENTER_INSIDE);
		// getInstance(this) at the top of onCreate has already run before this and the other
		// no-argument getInstance calls.
		AppResources res = AppResources.getInstance();
		image.setImageBitmap( res.getBitmap("Logo_D2"));
		layout.addView(image);
		
		// Add text field with copyrights
		TextView text = new TextView(this);
		text.setId(204);	
		rl = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// Placed directly below the logo (id 202).
		rl.addRule(RelativeLayout.BELOW,202);
		rl.bottomMargin=AppState.dp(25);
		text.setGravity(Gravity.CENTER);		
		text.setLayoutParams(rl);
		text.setText("\u00a9 2021 Example Survey Office");
		text.setTextColor(Color.WHITE);
		text.setTextSize(20);
		text.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.state-survey.example")));
			}
		});
		layout.addView(text);
		
		image = new ImageView(this);
		image.setId(203);
		rl = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rl.addRule(RelativeLayout.BELOW,204);
		rl.bottomMargin=AppState.dp(26);
		if (pixelHeight>1000) rl.bottomMargin=AppState.dp(60);
		image.setLayoutParams(rl);
		image.setAdjustViewBounds(true);
		image.setScaleType(ScaleType.CENTER_INSIDE);
		image.setImageBitmap( AppResources.getInstance().getBitmap("Banner"));
		layout.addView(image);
		
		// Add "powered by" image
		image = new ImageView(this);
		// The powered-by image gets no id, because no rule refers to it; it hangs below the banner
		// (id 203).
		rl = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rl.addRule(RelativeLayout.BELOW,203);
		image.setLayoutParams(rl);
		// The margin is set on the params object already attached to the image, so it still
		// applies when the layout is measured.
		if (pixelHeight>1000) rl.rightMargin=AppState.dp(100);
		image.setAdjustViewBounds(true);
		// CENTER_CROP fills the full width and may cut off the image edges, unlike the
		// CENTER_INSIDE used for the other images.
		image.setScaleType(ScaleType.CENTER_CROP);
		image.setImageBitmap( AppResources.getInstance().getBitmap("PoweredBy"));
		layout.addView(image);
		
		// Add support link button		
		Button button = new Button(this);
		// Id 201 anchors both the version text (RIGHT_OF) and the address text (ABOVE).
		button.setId(201);
		rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rl.leftMargin=AppState.dp(10);
		rl.bottomMargin=AppState.dp(13);
		button.setLayoutParams(rl);
		button.setText("Support");
		button.setOnClickListener(new OnClickListener()  {				
			public void onClick(View view) {				
				String url = "http://www.survey-office.example/android-support";
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);
				
			}
		});
		layout.addView(button);
		
		// Add text field with version number
		text = new TextView(this);	
		rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// The version text sits to the right of the support button, along the bottom edge.
		rl.addRule(RelativeLayout.RIGHT_OF,201);
		rl.leftMargin=AppState.dp(10);
		rl.bottomMargin=AppState.dp(25);
		text.setLayoutParams(rl);
		text.setText(
				AppResources.getInstance().getString("version") + ": " + 
				AppState.getVersionName(this)
				);
		text.setTextColor(Color.WHITE);
		layout.addView(text);
		
		text = new TextView(this);	
		rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// The address text sits above the support button, at the left edge.
		rl.addRule(RelativeLayout.ABOVE,201);
		rl.leftMargin=AppState.dp(15);
		rl.bottomMargin=AppState.dp(10);	
		text.setLayoutParams(rl);
		text.setText("support@survey-office.example");
		text.setTextColor(Color.WHITE);
		text.setTextSize(17);
		text.setClickable(true);
		text.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {				
				// ACTION_SENDTO with a bare mailto URI limits the chooser to email apps. The
				// recipient is passed through EXTRA_EMAIL rather than in the URI.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
				emailIntent.setData(Uri.parse("mailto:"));
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@survey-office.example"});
				startActivity(Intent.createChooser(emailIntent, "Support..."));
			}
		});
		layout.addView(text);

		super.onCreate(savedInstanceState);
	}

}
