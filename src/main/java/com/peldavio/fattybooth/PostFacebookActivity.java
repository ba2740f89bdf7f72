/*
 * Lets the user post a picture with a message to their Facebook feed: the bitmap is first uploaded
 * with ImgurUploader, and the returned image URL is then posted to the Graph path "/{user
 * id}/feed". onCreate binds the views, loads the bitmap and starts login. Login either restores a
 * token and user id from shared preferences or runs the authorize dialog and then asks "/me" for
 * the id and name. The two listener base classes move SDK callbacks onto the UI thread, so each
 * handler here may touch views. Every failure leads to one retry dialog, which either restarts
 * login or cancels the activity.
 */
package com.peldavio.fattybooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.peldavio.integration.ImgurUploader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class PostFacebookActivity extends BaseActivity {
	
	
	/**
	 * Controls stay frozen until waitForUserInput runs. With a restored token and user id, no
	 * network call is made; otherwise authorize runs, and on success the token is saved before
	 * "/me" is requested.
	 */
	public void beginLogin() {
		freezeUi();
		if(restoreSession() == false) {
			mFB.authorize(this, APP_ID, PERMISSIONS, new DialogListenerBase(this) {
				
				@Override
				public void onSuccess(Bundle values) {
					saveSession();
					requestUserId();
				}
				
				@Override
				public void onFailure(String errorMsg) {
					onProcessFailure(errorMsg);
					
				}
			});
		}
		else
		{
			synchAccountName();
			waitForUserInput();
		}
	}
	
	/**
	 * Writes a null id, so the next restoreSession returns false and beginLogin goes back to the
	 * authorize flow; the return value is the commit result.
	 */
	boolean clearSession() {
		SharedPreferences.Editor editor = getSharedPreferences(KEY_FB, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, null);
		editor.putLong(EXPIRES, 0L);
		editor.putString(USER_ID, null);
		editor.putString(USER_NAME, null);
		
		mUserId = null;
		mUserName = null;
		
		return editor.commit();
	}
	
	void freezeUi() {
		mEditMessage.setEnabled(false);
		mBtnPost.setEnabled(false);
		mBtnCancel.setEnabled(false);
		mBtnCloseAccount.setEnabled(false);
	}
	
	
	/**
	 * The listener's callbacks run on the UI thread, so the success handler can update the account
	 * label and controls directly.
	 */
	void requestUserId() {
		showDialog(DIALOG_CONNECT_FACEBOOK);
		AsyncFacebookRunner runner = new AsyncFacebookRunner(mFB);
		runner.request("/me",
			       new RequestListenerBase(this) {
					@Override
					void onSuccess(String response) {
						try {
							final JSONObject json = Util.parseJson(response);
							// optString returns an empty string rather than null when the key is
							// absent.
							mUserId  = json.optString("id");
							mUserName = json.optString("name");
							
							synchAccountName();
							// Runs after saveSession in the authorize callback, so preferences
							// hold the token before the id and name are written.
							saveAdditionalInfo();
							waitForUserInput();
							
						} catch (JSONException e) {
							Log.e("facebook-stream", "JSON Error:" + e.getMessage());
							onProcessFailure(e.getMessage());
						} catch (FacebookError e) {
							Log.e("facebook-stream","Facebook Error:" + e.getMessage());
							onProcessFailure(e.getMessage());
						} finally {
							// Removes the connect dialog whether parsing succeeded or threw.
							removeDialog(DIALOG_CONNECT_FACEBOOK);
						}
					}
						
					
					@Override
					void onFailure(String errMsg) {
						onProcessFailure(errMsg);
					}
				
			});
		
	}
	
	/**
	 * The path comes from the launching intent; onPost uploads the resulting bitmap.
	 */
	void intializeBitmap() {
		String strPath = getIntent().getStringExtra(Utils.KEY_POST_BITMAP);
		mBimapToPost = Utils.readImage(this, strPath);
	}
	
	void onCancel() {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Logout exceptions are only printed, and the local session is cleared anyway, so the next
	 * beginLogin finds no user id.
	 */
	void onCancelAccount() {
		try {
			mFB.logout(this);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		clearSession();
		synchAccountName();
		
		// after this point, we have to relogin to the account from zero.
		beginLogin();
		
		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.makeFullScreen(this);
		setContentView(R.layout.post_facebook);
		
		mFB = new Facebook();
		mUserId = null;
		mUserName = null;
		
		setupViews();
		intializeBitmap();
		
		// Called on the UI thread, runOnUiThread runs the task at once. beginLogin therefore
		// starts after setupViews has set the view fields that freezeUi uses.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				beginLogin();
			}
		});
		
		
	}

	/**
	 * Callers use removeDialog, so each showDialog builds a fresh dialog here. The progress
	 * dialogs cannot be cancelled while a request is pending; in the retry dialog, "yes" restarts
	 * login and "no" cancels the activity.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if(id == DIALOG_UPLOAD_PHOTO) {
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setIndeterminate(true);
			pd.setTitle("正在上传");
			pd.setMessage("请稍等, 上传进行...");
			pd.setCancelable(false);
			
		}
		else if (id == DIALOG_CONNECT_FACEBOOK) {
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setIndeterminate(true);
			pd.setTitle("Facebook 连接");
			pd.setMessage("正在连接Facebook服务...");
			pd.setCancelable(false);
		}
		else if(id == DIALOG_RETRY) {
			AlertDialog.Builder bldr = new AlertDialog.Builder(this);
			
			bldr.setTitle("出错了");
			bldr.setMessage("发生一个未知错误, 需要重试吗?");
			
			bldr.setPositiveButton("是", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DIALOG_RETRY);
					beginLogin();
				}
			});
			
			bldr.setNegativeButton("否", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DIALOG_RETRY);
					onCancel();
				}
			});
			
			dialog = bldr.create();
		}
		else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * The upload dialog stays open across both steps; postToWall's listener removes it once the
	 * feed post succeeds or fails.
	 */
	void onPost() {
		showDialog(DIALOG_UPLOAD_PHOTO);
		new ImgurUploader().upload(mBimapToPost, new ImgurUploader.ImgurUploadListener() {
			
			@Override
			public void onSuccess(ImgurUploader.ImgurResultToken token) {
				// The original-size image URL becomes the "picture" parameter of the feed post.
				final String imageUrl = token.originalImage;
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						postToWall(imageUrl);
						
					}
				});
				
			}
			
			@Override
			public void onFailure(final String errorMsg) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						removeDialog(DIALOG_UPLOAD_PHOTO);
						onProcessFailure(errorMsg);
					}
				});
			}
		});
	}
	
	/**
	 * The message is ignored; every failure shows the same retry dialog.
	 */
	void onProcessFailure(String errMsg) {
		showDialog(DIALOG_RETRY);
	}
	
	/**
	 * Example: with mUserId "42", the request is a POST to "/42/feed" carrying the typed message
	 * and the image URL. On success the activity returns RESULT_OK.
	 */
	void postToWall(String imageUrl) {
		String msg = mEditMessage.getText().toString();
		AsyncFacebookRunner runner = new AsyncFacebookRunner(mFB);
		String graphPath = "/" + mUserId + "/feed";
		
		Bundle params = new Bundle();
		params.putString(PARAM_KEY_MESSAGE, msg);
		params.putString(PARAMS_KEY_PICTURE, imageUrl);
		
		runner.request(graphPath, params, "POST", new RequestListenerBase(this) {
			
			@Override
			void onSuccess(String response) {
				removeDialog(DIALOG_UPLOAD_PHOTO);
				setResult(RESULT_OK);
				finish();
			}
			
			@Override
			void onFailure(String errMsg) {
				removeDialog(DIALOG_UPLOAD_PHOTO);
				onProcessFailure(errMsg);				
			}
		});
	}
	
	/**
	 * Loads all four stored values into mFB and the fields, even when it then returns false.
	 */
	boolean restoreSession() {
		SharedPreferences sessionInfo = this.getSharedPreferences(KEY_FB, Context.MODE_PRIVATE);
		mFB.setAccessToken(sessionInfo.getString(TOKEN, null));
		mFB.setAccessExpires(sessionInfo.getLong(EXPIRES, 0L));
		mUserName =  sessionInfo.getString(USER_NAME, null);
		mUserId = sessionInfo.getString(USER_ID, null);
		// a token saved before "/me" answered has no user id to post to, so "/me" is asked again
		return mFB.isSessionValid() && mUserId != null;
	}
	
	boolean saveAdditionalInfo() {
		SharedPreferences.Editor editor = getSharedPreferences(KEY_FB, Context.MODE_PRIVATE).edit();
		editor.putString(USER_ID, mUserId);
		editor.putString(USER_NAME, mUserName);
		
		return editor.commit();
		
	}
	
	/**
	 * Stores only the token and expiry; saveAdditionalInfo adds the id and name after "/me"
	 * answers.
	 */
	boolean saveSession() {
		SharedPreferences.Editor editor = getSharedPreferences(KEY_FB, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, mFB.getAccessToken());
		editor.putLong(EXPIRES, mFB.getAccessExpires());
		
		return editor.commit();
	}
	/**
	 * The keyboard's send action posts the same way as the Post button; returning true consumes
	 * only that action.
	 */
	void setupViews() {
		mEditMessage = (EditText)findViewById(R.id.edit_message);
		mEditMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				
				boolean processed = false;
				if(actionId == EditorInfo.IME_ACTION_SEND) {
					onPost();
					processed = true;
				}
				
				return processed;
			}
		});
		
		mTxtAccountName = (TextView)findViewById(R.id.txt_account_name);
		mBtnCloseAccount = (Button)findViewById(R.id.btn_close_account);
		mBtnPost = (Button)findViewById(R.id.btn_post);
		mBtnCancel = (Button)findViewById(R.id.btn_cancel);
		
		
		mBtnCloseAccount.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onCancelAccount();
				
			}
		});
		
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
	}
	
	/**
	 * An empty label is shown when no name is known, for example after clearSession.
	 */
	void synchAccountName() {
		if(mUserName != null) {
			mTxtAccountName.setText(mUserName);
		}
		else
			mTxtAccountName.setText("");
	}
		
	
	
	void unfreezeUi() {
		mEditMessage.setEnabled(true);
		mBtnPost.setEnabled(true);
		mBtnCancel.setEnabled(true);
		mBtnCloseAccount.setEnabled(true);
	}
	
	void waitForUserInput() {
		unfreezeUi();
		mEditMessage.requestFocus();
	}
	
	static final String  APP_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * Permissions requested from authorize.
	 */
	static final String PERMISSIONS[] = new String[] {"publish_stream", "read_stream", "offline_access"};
	static final String TOKEN = "access_token";
	static final String EXPIRES = "expires_in";
	static final String PARAMS_KEY_PICTURE = "picture";
	static final String PARAM_KEY_MESSAGE = "message";
	
	/**
	 * Name of the preferences file shared by save, restore and clear.
	 */
	static final String KEY_FB = "facebook-session";
	static final String USER_ID = "user_id";
	static final String USER_NAME = "user_name";
	
	/**
	 * Ids passed to showDialog and removeDialog and matched in onCreateDialog.
	 */
	static final int DIALOG_CONNECT_FACEBOOK = 1;
	static final int DIALOG_UPLOAD_PHOTO = 2;
	static final int DIALOG_RETRY = 3;
	
	Bitmap mBimapToPost;
	
	
	Facebook mFB;
	String mRetryMessage;
	String mUserId;
	String mUserName;
	EditText mEditMessage;
	TextView mTxtAccountName;
	Button mBtnCloseAccount;
	Button mBtnPost;
	Button mBtnCancel;
	
	/**
	 * Adapts the runner's listener. onComplete calls onSuccessThread on the delivering thread and
	 * then onSuccess on the UI thread; each error callback logs and sends a short message to
	 * onFailure on the UI thread.
	 */
	abstract static class RequestListenerBase implements AsyncFacebookRunner.RequestListener {
		public RequestListenerBase(Activity activity) {
			mActivity = activity;
		}
		
		private void onCallError(final String errMsg) {
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					onFailure(errMsg);
					
				}
			});
			
		}

		@Override
		public void onFacebookError(FacebookError e) {
			Log.e(LOG_TAG, "onFacebookError");
			onCallError("Facebook server error");
		}
		
		/**
		 * Default is empty; none of the subclasses in this class overrides it.
		 */
		public void onSuccessThread(String response) {}
		abstract void onSuccess(String response);
		abstract void onFailure(String errMsg);

		@Override
		public void onComplete(final String response) {
			onSuccessThread(response);
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					onSuccess(response);
					
				}
			});
			
			
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e) {
			Log.e(LOG_TAG, "onFileNotFoundException");
			onCallError("File was not readable");
		}

		@Override
		public void onIOException(IOException e) {
			Log.e(LOG_TAG, "onIOException");
			onCallError("File was not readable");
			
		}

		@Override
		public void onMalformedURLException(MalformedURLException e) {
			Log.e(LOG_TAG, "onMalformedURLException");
			onCallError("Facebook server error");			
		}
		
		Activity mActivity;
		
		final String LOG_TAG = RequestListenerBase.class.getSimpleName();
	}
	
	/**
	 * Adapts the authorize listener the same way: a completed dialog reaches onSuccess, and
	 * cancel, dialog errors and server errors all reach onFailure, each on the UI thread.
	 */
	abstract static class DialogListenerBase implements Facebook.DialogListener {
		public DialogListenerBase(Activity activity) {
			mActivity = activity;
		}
		
		private void onCallError(final String errMsg) {
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					onFailure(errMsg);
					
				}
			});
			
		}
		
		@Override
		public void onCancel() {
			Log.e(LOG_TAG, "onCancel");
			onCallError("Session was canceled");

		}

		@Override
		public void onComplete(final Bundle values) {
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					onSuccess(values);
					
				}
			});
			
		}

		@Override
		public void onError(DialogError e) {
			Log.e(LOG_TAG, "onError");
			onCallError("Dialog had an error");
		}

		@Override
		public void onFacebookError(FacebookError e) {
			Log.e(LOG_TAG, "onFacebookError");
			onCallError("Faceboo server error");
		}
		
		public abstract void onSuccess(Bundle values);
		public abstract void onFailure(String errMsg);

		Activity mActivity;
		final String LOG_TAG = DialogListenerBase.class.getSimpleName();
		
	}
}
