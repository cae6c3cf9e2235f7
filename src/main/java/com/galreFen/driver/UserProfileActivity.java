package com.galreFen.driver;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.galreFen.driver.entity.user.User;
import com.galreFen.driver.entity.vehicle.Vehicle;
import com.galreFen.driver.util.Tlog;
import com.galreFen.driver.util.UIutils;

/**
 * This activity shows the current user's profile and vehicle, and lets the user change the password
 * 
 *
 */
public class UserProfileActivity extends Activity {
	/**
	 * Tag used to identify the current class
	 */
	public static final String TAG = "UserProfileActivity";
	
	/**
	 * Boolean (true) if we are bound to CommService
	 */
	private boolean isBound = false;
	
	/**
	 * Vehicle this activity refers to
	 */
	private Vehicle vehicle = null;
	
	/**
	 * User this activity refers to. The user is used to get extra info not available in the vehicle
	 * like user's real name
	 */
	private User user = null;
	
	/**
	 * Messenger used to send messages to CommService
	 */
	private Messenger serviceMessenger = null;
	
	/**
	 * Messenger used by the service to send messages to this activity.
	 * This messenger is sent to the service binding it with the incoming handler. So the service can push
	 * messages directly to this activity
	 */
	private Messenger messenger = new Messenger(new IncomingHandler());
	
	/**
	 * These views and the dialog fields are set in onCreate or showChangePassDialog; the
	 * change-password dialog reassigns its fields each time it is shown.
	 */
	private TextView textViewName = null;
	private TextView textViewEmail = null;
	private TextView textViewMatricula = null;
	private TextView textViewAppVer = null;
	private TextView textViewUda = null;
	private TextView editNewPass = null;
	private TextView editConfirmNewPass = null;
	private Button buttonChangPass = null;
	private Dialog passChangeDialog = null;
	private Button buttonCancel = null;
	private Button buttonOK = null;
	private ProgressDialog tempWaitDialog = null;
	private CheckBox checkBoxEnableNetProvider = null;
	
	/**
	 * Defines behavior around the connection to CommService
	 */
	private ServiceConnection connection = new ServiceConnection() {
		
		// Runs on the main thread after bindService succeeds; until then serviceMessenger is null
		// and every send is silently dropped.
		public void onServiceConnected(ComponentName className,IBinder service) {
			Tlog.d(TAG, "CommServiceConnected");
	        serviceMessenger = new Messenger(service);
	        // Message 2 goes out first, then 40 requests the network provider state, whose reply
	        // arrives as message 130 and sets the checkbox.
	        sendMessageToLocalService(2, null);
	        
	        //We also request the network provider status
	        sendMessageToLocalService(40, null);
	    }
	    
	    // Called only if the service process dies; after this, sends are dropped until a reconnect
	    // brings a new binder.
	    public void onServiceDisconnected(ComponentName className) {
	    	Tlog.d(TAG, "onServiceDisconnected");
	    	//Clears all resources we were using
	    	serviceMessenger = null;
	    }
	};
	
  	@Override
	public void onCreate(Bundle savedInstanceState) {
  		super.onCreate(savedInstanceState);
  		this.setContentView(R.layout.user_profile);
  		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// A missing or unparsable extra leaves vehicle null, and the later try block around the
		// licence plate swallows that failure.
		try {
	  		vehicle = new Vehicle(getIntent().getStringExtra("selectedVehicle"));
		}catch(Exception e) {}

		try {
			user = new User( getIntent().getStringExtra("currentUser") );
		}catch(Exception e) {}
		
		// The initial setContentView must run before these lookups, or findViewById returns null.
		textViewName = (TextView)findViewById(R.id.textViewName);
		textViewEmail = (TextView)findViewById(R.id.textViewEmail);
		textViewMatricula = (TextView)findViewById(R.id.textViewMatricula);
		textViewAppVer = (TextView)findViewById(R.id.textViewAppVer);
		textViewUda = (TextView)findViewById(R.id.textViewUda);
		
		buttonChangPass = (Button)findViewById(R.id.buttonChangePass);
		
		checkBoxEnableNetProvider = (CheckBox)findViewById(R.id.checkBoxEnableNetProvider);
		
		// This listener also fires when message 130 sets the checkbox from the service, so the
		// received value is echoed back as message 540.
		checkBoxEnableNetProvider.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Bundle bu = new Bundle();
				bu.putBoolean("isNetLProvEn",isChecked);
		        sendMessageToLocalService(540, bu);
		        
		        Tlog.w(TAG, "Sending network provider enabled = " + isChecked + "to service");
			}
			
		});
		
		buttonChangPass.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showChangePassDialog();
			}
		});
		
		// With user null, the whole block is skipped at the first call, and the name, email and
		// uda views keep their layout text.
		try {
			textViewName.setText(user.getFirstName() + " " + user.getLastName());
			textViewEmail.setText(user.getEmail());
			textViewUda.setText("-" + user.getUda());
		} catch(Exception e) {}
		
		try {
			textViewMatricula.setText(vehicle.getLicenseplate());
		} catch(Exception e) {}
		
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			textViewAppVer.setText(pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			textViewAppVer.setText("N/D");
		}
		
        // The service is started as well as bound, so it keeps running after this activity unbinds
        // in onDestroy.
        startService(new Intent(this, CommService.class));
        
        //If service is not bound we bound it
        if(!isBound) {
        	// isBound records whether the bind request was accepted, not whether
        	// onServiceConnected has run yet.
        	isBound = bindService(new Intent(this, CommService.class), connection, Context.BIND_AUTO_CREATE);	
        }
  	}
  	
  	/**
  	 * Send a message to a local service in our same process
  	 * @param messageId
  	 * @param bundle
  	 */
  	private void sendMessageToLocalService(int messageId, Bundle bundle) {
		// Sends are fire-and-forget: when the activity is not bound, or the service is not yet
		// connected, the message is dropped with no retry or error.
		if(isBound) {
			if(serviceMessenger != null) {
				try {
					Message message = Message.obtain(null, messageId);
					// replyTo lets the service answer on this activity's handler, which receives
					// messages 234 and 130.
					message.replyTo = messenger;
					//If extras defined we set them
					if(bundle != null) {
						message.setData(bundle);
					}
					serviceMessenger.send(message);
				} catch (RemoteException e) {
					//Here the service just died
				}
			}
		}
	}
  	
  	/**
  	 * Shows a custom dialog for user to enter/change his password and send it to the service.
  	 */
  	private void showChangePassDialog() {
  		Tlog.d(TAG, "showChangePassDialog started...");
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		// A new dialog and listener are built on each call, so the decisionMade flag starts false
		// for every dialog shown.
		View layout = inflater.inflate(R.layout.change_pass_dialog, (ViewGroup)findViewById(R.id.layout_root_pass_reset));
		
		passChangeDialog = new Dialog(this, android.R.style.Theme_NoTitleBar);
		passChangeDialog.setContentView(layout);
		
		passChangeDialog.setCanceledOnTouchOutside(true);
		passChangeDialog.setCancelable(true);
		buttonCancel = (Button) passChangeDialog.findViewById(R.id.buttonCancel);
		buttonOK = (Button) passChangeDialog.findViewById(R.id.buttonOK);
		
		editNewPass = (EditText)passChangeDialog.findViewById(R.id.editNewPass);
		editConfirmNewPass = (EditText)passChangeDialog.findViewById(R.id.editConfirmNewPass);
		
		OnClickListener btnsOnclick = new OnClickListener() {
			//Used to activate only one of the buttons at a given time
			boolean decisionMade = false;
			
			@Override
			public void onClick(View v) {
				// Both buttons are made unclickable at once, so a quick second tap cannot trigger
				// both actions.
				buttonCancel.setClickable(false);
				buttonOK.setClickable(false);
				
				if(v.equals(buttonCancel) && !decisionMade) {
					//If the button is cancel we close the dialog
					decisionMade = true;
					UIutils.closeDialog(passChangeDialog);
				}else if(v.equals(buttonOK) && !decisionMade) {
					decisionMade = true;
					buttonOK.setEnabled(false);
					// The two entries must match exactly, including spaces, and have at least 5
					// characters; "abcd" is rejected while "abcde" is sent.
					if(editNewPass.getText().toString().equals(editConfirmNewPass.getText().toString())) {
						if(editNewPass.getText().length() >= 5) {
							//If passwords match we send the change op to the service
							Bundle bu = new Bundle();
							bu.putString("newpass", editNewPass.getText().toString());
							// The reply comes back as message 234, and that handler closes the
							// wait dialog.
							sendMessageToLocalService(232, bu);
							UIutils.closeDialog(passChangeDialog);
							// The wait dialog is removed after 15000 ms through UIutils.killDialog
							// even if no 234 reply arrives.
							showTempDialog(getString(R.string.msg_please_wait), 15000);
						}else {
							//Password shorter than 5 characters
							resetButtonsState();
							UIutils.showSimpleOkDialog(UserProfileActivity.this, getString(R.string.msg_warning), getString(R.string.msg_pass_too_small), getString(R.string.button_ok), new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
						}
					}else {
						//If entered passwords don't match we warn the user
						resetButtonsState();
						
						UIutils.showSimpleOkDialog(UserProfileActivity.this, getString(R.string.msg_warning), getString(R.string.msg_pass_no_match), getString(R.string.button_ok), new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
					}
				}
			}
			
			/**
			 * Resets the dialog buttons to correct state/values.
			 */
			private void resetButtonsState() {
				buttonOK.setEnabled(true);
				buttonOK.setClickable(true);
				buttonCancel.setEnabled(true);
				buttonCancel.setClickable(true);
				
				decisionMade = false;
			}
		};
		
		buttonCancel.setOnClickListener(btnsOnclick);
		buttonOK.setOnClickListener(btnsOnclick);
		
		try {
			passChangeDialog.show();
		} catch (Exception e) {	}
  	}
  	
  	/**
  	 * Shows a temporal progress dialog
  	 * @param message
  	 * @param lifeTime
  	 */
  	private void showTempDialog(String message, int lifeTime) {
		// Not cancelable, so only the timer in killDialog or a 234 reply removes it.
		tempWaitDialog = new ProgressDialog(this);
		tempWaitDialog.setMessage(message);
		tempWaitDialog.setCancelable(false);
		
		try {
			tempWaitDialog.show();
		} catch (Exception e) {}
		
		UIutils.killDialog(tempWaitDialog, lifeTime);
  	}
  	
  	public void onClickClose(View v) {
  		finish();
  	}
  	
  	@Override
  	public void onBackPressed() {
   	   super.onBackPressed();
  	}
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
  	
	@Override
	public void onDestroy() {
		Tlog.d(TAG, "onDestroy");
		//We try to unbind the service
		super.onDestroy();
		doUnbindService();
	}
	
	/**
	 * Unbinds the service.
	 */
	private void doUnbindService() {
		if(isBound) {
			try {
				unbindService(connection);
			} catch (Exception e) {}
			// Cleared even if unbindService throws, so a second call never tries to unbind again.
			isBound = false;
		}
	}
	
  	
  	@Override
  	public void onAttachedToWindow() {
  	}
  	
  	/**
   	 * Handler to manage messages coming from CommService or any other local service
   	 * 
   	 */
   	class IncomingHandler extends Handler {
   		@Override
   		public void handleMessage(Message msg) {  			
   			Tlog.d(TAG, "Incoming message!");
			switch (msg.what) {
	    	case 234:
	    		//The service returns us the password change result
	    		UIutils.closeDialog(tempWaitDialog);
	    		// A missing passChangeResult key reads as false and shows the failure message.
	    		if(msg.getData().getBoolean("passChangeResult") == true) {
	    			UIutils.showSimpleOkDialog(UserProfileActivity.this, getString(R.string.msg_warning), getString(R.string.msg_pass_change_success_warning), getString(R.string.button_ok));
	    		}else {
	    			UIutils.showSimpleOkDialog(UserProfileActivity.this, getString(R.string.msg_error), getString(R.string.msg_pass_change_failed_warning), getString(R.string.button_ok));
	    		}
	    	break;
	    	
	    	case 130:
	    		checkBoxEnableNetProvider.setChecked( msg.getData().getBoolean("isNetLProvEn") );
	    	break;
	    	
	    	default:
	    		super.handleMessage(msg);
			}
   		}
   	}
  }
