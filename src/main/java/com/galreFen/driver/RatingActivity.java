/*
 * Collects a thumbs up or down and an optional comment, then returns them to the caller with
 * result code 1002, along with the uda and serviceInternalId it was started with. onClickSend is
 * reached from the back key, from a timer that fires after 100 seconds, and from any view wired to
 * it. onDestroy cancels the timer.
 */
package com.galreFen.driver;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.galreFen.driver.util.Tlog;
import com.galreFen.driver.util.UIutils;

public class RatingActivity extends Activity {
	public static final String TAG = "RatingActivity";
	
	private RadioButton handUpRadio = null;
	private RadioButton handDownRadio = null;
	private TextView commentTextView = null;
	
	private String serviceInternalId = "-1";
	private String uda = null;
	
	protected Messenger serviceMessenger=null;
	protected final Messenger messenger=new Messenger(new Handler());
	
	Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rating);    
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// With no extras the NullPointerException is caught and the defaults stay. If extras exist
		// but lack a key, that field becomes null instead.
		try
		{
			uda = getIntent().getExtras().getString("uda");   
			serviceInternalId = getIntent().getExtras().getString("serviceInternalId");   
		}
		catch(NullPointerException e){}
		
		handUpRadio = (RadioButton)findViewById(R.id.hand_up);
		handDownRadio = (RadioButton)findViewById(R.id.hand_down);
		commentTextView = (TextView)findViewById(R.id.comment);
		
		// 100000 ms is 100 seconds. With a comment but no rating, firing only opens the confirm
		// dialog.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run() 
			{
				onClickSend(null);
			}
		}, 100000);
	}
	
	public void onClickSend(final View v)
	{
		// The intent only carries the result data; it is never started here.
		final Intent intent = new Intent(this, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if(handUpRadio.isChecked() || handDownRadio.isChecked())
		{
			// Up gives rating 1 and down gives -1.
			if(handUpRadio.isChecked())
				intent.putExtra("rating", 1);
			else if(handDownRadio.isChecked())
				intent.putExtra("rating", -1);
			intent.putExtra("uda", uda);
			intent.putExtra("serviceInternalId", serviceInternalId);
			intent.putExtra("comment", commentTextView.getText().toString());
			setResult(1002, intent);
			finish();
		}
		else
		{
			// A comment without a rating asks first: Yes returns rating 0 with the comment, and No
			// keeps the screen open.
			if(commentTextView.getText().length() > 0)
			{
				// No rating dialog
				UIutils.showSimpleYesNoDialog(this,
						getString(R.string.msg_warning),
						getString(R.string.msg_missing_rating),
						getString(R.string.button_yes),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(final DialogInterface dialog, final int which)
							{
								intent.putExtra("rating", 0);
								intent.putExtra("uda", uda);
								intent.putExtra("serviceInternalId", serviceInternalId);
								intent.putExtra("comment", commentTextView.getText().toString());
								setResult(1002, intent);
								finish();
								UIutils.closeDialog(dialog);
							}
						},
						getString(R.string.button_no),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(final DialogInterface dialog, final int which)
							{
								UIutils.closeDialog(dialog);
							}
						});
			}
			else
			{
				// Nothing entered, so the caller gets result 1002 with a null Intent.
				setResult(1002, null);
				finish();
			}
		}
	}
	
	@Override
	public void onAttachedToWindow() {
	}
	
	@Override
	public void onBackPressed()
	{
		// onClickSend sets the result before the default back handling finishes the activity, so
		// leaving with back still reports a result. While its confirm dialog is open the screen stays.
		onClickSend(null);
		if (isFinishing())
			super.onBackPressed();
	}
	
	@Override
	public void onDestroy(){
		Tlog.d(TAG, "onDestroy");  
		// Drops the pending auto-send so it can't fire after the activity is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	@Override
	public void onStart(){	
	    super.onStart();
	    EasyTracker.getInstance(this).activityStart(this);
	}
	@Override
	public void onStop(){	
		 super.onStop();
	     EasyTracker.getInstance(this).activityStop(this);
	}
	
}
