/*
 * Lets a driver request a password reset by email through the bound CommService. onResume binds
 * and onPause unbinds. While connected, sendMessageToLocalService sends typed messages with this
 * activity's messenger as replyTo, and IncomingHandler passes 570 replies to dealWithResponse. The
 * Recover button trims the address, and postEmail shows a progress dialog and sends the address a
 * second later. That dialog stays up until a result dialog's button is pressed.
 */
package com.galreFen.driver;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.galreFen.driver.util.Tlog;
import com.galreFen.driver.util.UIutils;

import org.json.JSONObject;

public class PasswordRecovery extends LocationMapAbstractActivity
{
	
	public static String TAG = "PasswordRecovery";
	
	private EditText editTxtEmail;
	private Button btnRecover;
	private Button btnCancel;
	
	private ProgressDialog waitDialog;
	
	/**
	 * Set only from bindService's return value; sends are dropped while it is false.
	 */
	private boolean isBound=false;
	private boolean isFirstConnection=true;
	
	/**
	 * Reply channel for the service. Its handler is built during construction on the UI thread, so
	 * replies and the dialogs they open run there.
	 */
	private final Messenger messenger=new Messenger(new IncomingHandler());
	private Messenger serviceMessenger=null;
	
	private ServiceConnection connection=new ServiceConnection()
	{
		// Messages 2 and 40 go out at once; isBound was already set by bindService, so they are
		// not dropped.
		public void onServiceConnected(ComponentName className, IBinder service){
	        Tlog.d(TAG, "CommServiceConnected");
	        serviceMessenger=new Messenger(service);
			sendMessageToLocalService(2, null);
			sendMessageToLocalService(40, null);
	    }
	    public void onServiceDisconnected(ComponentName className) 
	    {
	    	Tlog.d(TAG, "onServiceDisconnected");
	    	// Every send is dropped from here until the service connects again.
	    	serviceMessenger = null;
	    }
	};
	
	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		
		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
		
		setContentView(R.layout.password_recovery);
		
		initUI();
	}
	
	private void initUI(){
		
		//email address text box
		editTxtEmail = (EditText) findViewById(R.id.editTextEmailRecoverPassword);
		
		//recover password button
		btnRecover = (Button) findViewById(R.id.btnPasswordRecover);
		btnRecover.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// The address is only trimmed; an empty one is still sent.
				postEmail(editTxtEmail.getText().toString().trim());
			}
		});
		
		//cancel button
		btnCancel = (Button) findViewById(R.id.btnPasswordCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				finish();
			}
		});
		
	}
	
	private void postEmail(String email)
	{
		final Bundle bundle = new Bundle();
		bundle.putString("email", email);
		
		// Each tap makes a new dialog, and only the latest is kept in waitDialog for the result
		// dialogs to dismiss.
		waitDialog = new ProgressDialog(PasswordRecovery.this);
		waitDialog.setMessage(getString(R.string.msg_connecting));
		waitDialog.setCanceledOnTouchOutside(false);
		waitDialog.setCancelable(true);
		waitDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Back closes the progress dialog and leaves through onBackPressed. Returning false lets
		// the dialog handle the key as well.
		waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				if(keyCode == KeyEvent.KEYCODE_BACK)
				{
					UIutils.closeDialog(dialog);
					onBackPressed();
				}
				return false;
			}
		 });
		
		try
		{
			waitDialog.show();
		}
		catch(Exception e){}
		
		// Waits one second on a worker thread, then sends message 560 from the UI thread. If the
		// service still isn't connected, the request is dropped and the progress dialog stays
		// open.
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				try
				{
					Thread.sleep(1000);
				} catch (InterruptedException e) {}
				
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						sendMessageToLocalService(560, bundle);
					}
				});
			}
		}).start();
	}
	
	/**
	 * On success, the dialog's button dismisses the progress dialog and finishes the activity. On
	 * failure, response is read as JSON with error and message keys, and each error dialog
	 * dismisses only the progress dialog so the user can try again.
	 */
	public void dealWithResponse(boolean success, String response)
	{
		if(success)
		{
			UIutils.showSimpleOkDialog(PasswordRecovery.this, getString(R.string.Error_Dialog_Close), getString(R.string.msg_reset_password_sucess), getString(R.string.button_ok), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					waitDialog.dismiss();
					finish();
				}
			});
		}
		else
		{
			try
			{
				JSONObject jsonObj = new JSONObject(response);
				
				String error = jsonObj.get("error").toString();
				String message = jsonObj.get("message").toString();
				
				// This code is matched exactly and shows the server's message text. The next code
				// is matched ignoring case and shows the local not-found text. Any other code
				// shows a generic error.
				if(error.equals("SCHRQST0010"))
				{
					UIutils.showSimpleOkDialog(PasswordRecovery.this, PasswordRecovery.this.getResources().getString(R.string.warning_message).toString(), message, PasswordRecovery.this.getResources().getString(R.string.Error_Dialog_Close).toString(), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							waitDialog.dismiss();
						}
					});
				}
				else if(error.equalsIgnoreCase("USRCVPSSW002"))
				{
					UIutils.showSimpleOkDialog(PasswordRecovery.this, getString(R.string.Error_Dialog_Title), getString(R.string.msg_error_email_not_found), getString(R.string.button_ok), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							waitDialog.dismiss();
						}
					});
				}
				else
				{
					UIutils.showSimpleOkDialog(PasswordRecovery.this, getString(R.string.Error_Dialog_Title), getString(R.string.msg_error_unknown_server_error), getString(R.string.button_ok), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							waitDialog.dismiss();
						}
					});
				}
			}
			catch(Exception e)
			{
				// Reached when response is null, isn't JSON, or lacks either key; it is shown like
				// an unknown code.
				UIutils.showSimpleOkDialog(PasswordRecovery.this, getString(R.string.Error_Dialog_Title), getString(R.string.msg_error_unknown_server_error), getString(R.string.button_ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						waitDialog.dismiss();
					}
				});
			}
		}
	}
	
	private void doUnbindService(){
		if (isBound) {
			try{
			    unbindService(connection);
			}
			catch(Exception e){}
		    // Cleared even if unbindService throws, so the next onResume binds again.
		    isBound = false;
		}
	}
	
	@Override
	public void onResume(){
		Tlog.d(TAG, "onResume");
		if(!isBound)
			isBound=bindService(new Intent(PasswordRecovery.this, CommService.class), connection, Context.BIND_AUTO_CREATE);
		super.onResume();
	}
	@Override
	public void onPause(){
		Tlog.d(TAG, "onPause");  
		// Sent before unbinding, because sendMessageToLocalService needs isBound still true.
		sendMessageToLocalService(325, null);
		doUnbindService();
		super.onPause();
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
	
	private void sendStopToService(){
		sendMessageToLocalService(4, null);
	}
	/**
	 * The stop message goes after the default back handling but before unbinding, which would turn
	 * it into a no-op.
	 */
	@Override
	public void onBackPressed(){
		super.onBackPressed();	
		sendStopToService();
		doUnbindService();
		finish();
	}
	
	/**
	 * Does nothing when unbound or not yet connected and swallows RemoteException, so callers get
	 * no sign of a lost message.
	 */
	private void sendMessageToLocalService(int msg_type, Bundle data){
		if(isBound && serviceMessenger!=null){
		    try{
		    	Message msgObj=Message.obtain(null, msg_type);
		    	msgObj.replyTo=messenger;
		    	if(data!=null)
		    		msgObj.setData(data);
		    	serviceMessenger.send(msgObj);
		     }
		     catch(RemoteException e){}
		}
	}
	
	
	class IncomingHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)  // Handle message from Service
        {
			// Only 570 is handled here; it carries a success flag and the raw response string.
			switch(msg.what)
	        {
			case 570:
				dealWithResponse(msg.getData().getBoolean("success"), msg.getData().getString("response"));
				break;
			default:
            	super.handleMessage(msg);	
			}
        }
	}

}
