/*
 * Lets the user send the picture and a message through TwitPicUploader, using a username and
 * password that are either restored from preferences or typed in. onCreate sets up the views with
 * no credentials, then starts the flow 500 ms later through a Handler. syncUI hides the credential
 * fields whenever a username is held. A successful post saves the credentials. An authentication
 * error forgets them; other errors offer a retry that also clears the saved ones.
 */
package com.peldavio.fattybooth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.peldavio.integration.TwitPicUploader;
import com.peldavio.integration.twitpic.TwitPicResponse;

import java.io.File;

public class PostTwitterActivity extends BaseActivity {
	

	
	/**
	 * onCreate has already run syncUI with null credentials, so the fields stay visible unless a
	 * session is restored.
	 */
	public void start() {
		if(restoreSession() == false) {
			waitForInput();
		}
		else
		{
			syncUI();
			waitForInput();
		}
	}
	
	/**
	 * With both values null, restoreSession returns false and onPost reads the text fields.
	 */
	boolean clearSession() {
		SharedPreferences.Editor editor = getSharedPreferences(KEY_TWITTER, Context.MODE_PRIVATE).edit();
		editor.putString(USERNAME, null);
		editor.putString(PASSWORD, null);
		
		mUsername = null;
		mPassword = null;
		
		return editor.commit();
	}
	
	
	void freezeUi() {
		mBtnPost.setEnabled(false);
		mBtnCancel.setEnabled(false);
	}
	
	
	
	
	/**
	 * Resolves the extra as a file name in the app's private file storage; the uploader receives
	 * this File.
	 */
	void initializeBitmap() {
		String strBmpPath = getIntent().getStringExtra(Utils.KEY_POST_BITMAP);
		mImage = getFileStreamPath(strBmpPath);
		
	}
	
	void onCancel() {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * The activity stays open, and syncUI shows the credential fields again.
	 */
	void onCloseAccount() {
		clearSession();
		syncUI();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.makeFullScreen(this);
		setContentView(R.layout.post_twitter);
		
		setupViews();
		mStartHandler = new Handler();
		
		mUsername = null;
		mPassword = null;
		syncUI();
		initializeBitmap();

		// Runs on the main thread after views, null credentials and the image file are in place.
		mStartHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				start();
				
			}
		}, 500L);
		
	}

	/**
	 * dismissDialog keeps each built dialog for reuse. Choosing "yes" on retry clears the stored
	 * credentials, so the user enters them again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if(id == DIALOG_POSTING) {
			ProgressDialog pd = new ProgressDialog(this);
			pd.setTitle("Twitter-ing");
			pd.setMessage("正在发送图片到 Twitter");
			pd.setIndeterminate(true);
			pd.setCancelable(false);
			dialog = pd;
		}
		else if(id == DIALOG_RETRY) {
			AlertDialog.Builder dlBuilder = new AlertDialog.Builder(this);
			dlBuilder.setTitle("出错了");
			dlBuilder.setMessage("发生一个未知错误, 需要重试吗?");
			dlBuilder.setPositiveButton("是", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismissDialog(DIALOG_RETRY);
					clearSession();
					syncUI();
					start();					
				}
			});
			
			dlBuilder.setNegativeButton("否", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismissDialog(DIALOG_RETRY);
					onCancel();
				}
			});
			
			dialog =  dlBuilder.create();
		}
		else
		{
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}
	
	/**
	 * Fields are read only when no credentials are held. Example: username "a" with an empty
	 * password sets the password error, resets both values and returns without uploading. The
	 * username is checked second, so its focus wins when both are empty.
	 */
	void onPost() {
		if(mUsername == null || mPassword == null) {
			mUsername = mEditUserName.getText().toString();
			mPassword = mEditPassWord.getText().toString();


			boolean hasError = false;
			if(mPassword.equals("")) {
				mEditPassWord.setError("必需输入密码");
				mEditPassWord.requestFocus();
				hasError = true;
			}
			if(mUsername.equals("")) {
				mEditUserName.setError("必须输入用户名");
				mEditUserName.requestFocus();
				hasError = true;
			}
			
			if(hasError) {
				// read the fields again on the next post
				mUsername = null;
				mPassword = null;
				return;
			}
			
			
			
		}
		
		TwitPicUploader uploader = new TwitPicUploader();
		String strMessage = mEditMessage.getText().toString();
		
		showDialog(DIALOG_POSTING);
		// Each callback does its UI work through runOnUiThread. Credentials are saved only after
		// the upload has accepted them.
		uploader.upload(mUsername, mPassword, strMessage, mImage, new TwitPicUploader.TwitPicUploadListener() {
			
			@Override
			public void onSuccess(TwitPicResponse response) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						dismissDialog(DIALOG_POSTING);
						saveSession();
						setResult(RESULT_OK);
						finish();
						
					}
				});
				
			}
			
			@Override
			public void onFailure(String errorMsg) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						dismissDialog(DIALOG_POSTING);
						onProcessFailure();
							
					}
				});
				
			}
			
			@Override
			public void onAuthError() {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						dismissDialog(DIALOG_POSTING);
						// forget the rejected credentials so the next post reads the fields again
						mUsername = null;
						mPassword = null;
						syncUI();
						mEditUserName.setError("用户名/密码错误");
						mEditUserName.setError("用户名/密码错误");
						mEditUserName.requestFocus();
						
					}
				});
					
			}
		});
	}
	
	void onProcessFailure() {
		showDialog(DIALOG_RETRY);
	}
	
	/**
	 * Returns true only when both values are stored.
	 */
	boolean restoreSession() {
		SharedPreferences prefs = getSharedPreferences(KEY_TWITTER, Context.MODE_PRIVATE);
		mUsername = prefs.getString(USERNAME, null);
		mPassword = prefs.getString(PASSWORD, null);

		return mUsername != null && mPassword != null;
	}
	
	boolean saveSession(){
		SharedPreferences.Editor editor = getSharedPreferences(KEY_TWITTER, Context.MODE_PRIVATE).edit();
		editor.putString(USERNAME, mUsername);
		editor.putString(PASSWORD, mPassword);
		
		return editor.commit();
	}
	
	void setupViews() {
		mEditMessage = (EditText)findViewById(R.id.edit_message);
		mEditMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean preocessed = false;
				if(actionId == EditorInfo.IME_ACTION_SEND) {
					onPost();
					preocessed = true;
				}
					
				
				
				return preocessed;
			}
		});

		

		
		mTxtAccountName = (TextView)findViewById(R.id.txt_account_name);
		mBtnCloseAccount = (Button)findViewById(R.id.btn_close_account);
		mBtnPost = (Button)findViewById(R.id.btn_post);
		mBtnCancel = (Button)findViewById(R.id.btn_cancel);
		
		mEditUserName = (EditText)findViewById(R.id.edit_username);
		mEditPassWord = (EditText)findViewById(R.id.edit_password);

		

		
		mBtnPost.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onPost();
			}
		});
		
		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onCancel();
			}
		});
		
		mBtnCloseAccount.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onCloseAccount();
				
			}
		});
	
	}
	
	/**
	 * Only mUsername decides whether the fields are hidden and the name is shown.
	 */
	void syncUI() {
		if(mUsername != null) {
			mEditUserName.setVisibility(View.GONE);
			mEditPassWord.setVisibility(View.GONE);
			mTxtAccountName.setText(mUsername);
		}
		else
		{
			mEditUserName.setVisibility(View.VISIBLE);
			mEditPassWord.setVisibility(View.VISIBLE);
			mTxtAccountName.setText("");
		}
	}
	

	
	void unfreezeUi() {
		
		mBtnPost.setEnabled(true);
		mBtnCancel.setEnabled(true);
	}
	
	void waitForInput() {
	}
	
	EditText mEditUserName;
	EditText mEditPassWord;
	
	EditText mEditMessage;
	TextView mTxtAccountName;
	Button mBtnCloseAccount;
	Button mBtnPost;
	Button mBtnCancel;
	
	Handler mStartHandler;
	String mUsername;
	String mPassword;
	
	File mImage;
	
	/**
	 * Ids passed to showDialog and dismissDialog.
	 */
	static final int DIALOG_POSTING = 1;
	static final int DIALOG_RETRY= 2;
	
	/**
	 * Name of the preferences file used by save, restore and clear.
	 */
	static final String KEY_TWITTER = "twitter_auth";
	static final String USERNAME = "username";
	static final String PASSWORD = "password";


}
