/*
 * Lets the signed-in passenger edit their profile, filling the name, email and phone fields from
 * the stored session and showing or fetching a profile photo. The user can replace the photo from
 * the camera or gallery, or rotate it. Each new picture is resized and then passed to saveImage,
 * which puts it in the view, in the static image field and in the session credentials; uploadPhoto
 * also sends it at once. saveSettings writes the edited fields into the session and sends them
 * with editSettings. Only after that succeeds does it upload the static image again and close the
 * screen. The options menu offers logout, which clears stored trips and the session.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.android.genericpassenger.views.Sidebar;
import com.zenvobex.backend.model.passenger.Credentials;
import com.zenvobex.backend.model.passenger.UserSettings;
import com.zenvobex.backend.service.PassengerService;
import com.splunk.mint.Mint;
import com.oblania.common.application.CommonSettings;
import com.oblania.common.view.EditTextWithTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;
import me.android.tools.ui.CircleImageView;

public class SettingsActivity extends UserFragmentActivity
{
	@Inject.Content public EditTextWithTextView mFirstName;
	@Inject.Content public EditTextWithTextView mLastName;
	@Inject.Content public EditTextWithTextView mEmail;
	@Inject.Content public EditTextWithTextView mPhone;
	@Inject.Content public CircleImageView profilePic;
	@Inject.Content public ImageView rotate;
	private TripDataSource datasource;
	private Sidebar sidebar;
	protected PassengerService uS;
	/**
	 * Set to true in onCreate and never reset in this class.
	 */
	public static boolean running = false;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private final int REQUEST_CAMERA = 0;
	private final int SELECT_FILE = 1;
	/**
	 * Static, so it is shared by every instance and outlives the activity; it holds the last
	 * picture given to saveImage until logout clears it, and saveSettings uploads it when it is
	 * non-null.
	 */
	private static Bitmap image = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate, so the base class already sees false during its own
		// onCreate.
		this.GO_TO_SPLASH_ON_RESTART = false;
		super.onCreate(savedInstanceState);
		
		dS.restoreSession();
		
		setContentView(R.layout.settings);
		// Fills the annotated view fields, which are read right below, so it must follow
		// setContentView.
		Inject.into(this);
		SettingsActivity.running = true;
	
		final Credentials storedCreds = dS.credentials();
		UserSettings userSettings = dS.settings();
		
		if (storedCreds != null)
		{
			mEmail.setText(storedCreds.email);

			if (userSettings != null)
			{
				mFirstName.setText(userSettings.firstName);
				mLastName.setText(userSettings.lastName);
				mPhone.setText(userSettings.phone);
			}
			
			// A picture already cached on the credentials is shown directly; otherwise it is
			// fetched asynchronously.
			if (storedCreds.getPicture() != null) {
				profilePic.setImageBitmap(storedCreds.getPicture());
			} else {
				dS.getPhoto(new Async.Observer<Bitmap>() {
					@Override
					public void onResult(final Bitmap photo) {
						// A null photo leaves the default image and keeps the rotate button
						// hidden.
						if (photo == null) return;
						
						rotate.setVisibility(View.VISIBLE);
						profilePic.setImageBitmap(photo);

						// Caches the photo on the stored credentials object so later reads of
						// getPicture return it.
						storedCreds.setPicture(photo);
						}

					@Override
					public void onError(Throwable e) {
					}
				});
			}
			
		}
		mActivityTitleId = (R.string.sherlock_menu_name_settings);
		this.sidebar = this.getSidebar();
	}
	
	/**
	 * Takes a View so it can act as a click handler; it only opens the picker dialog.
	 */
	public void setImage(View view) {
		selectImage();
	}
	
	@Inject.Listener
	public void rotate_OnClick(View v) {
		Mint.logEvent(CommonSettings.MintEventsAndTransactions.PHOTO_ROTATE);
		// Rotating needs a drawable to render; otherwise the user is told there is no image.
		if (this.profilePic != null && this.profilePic.getDrawable() != null) {
			Matrix matrix = new Matrix();
			matrix.preRotate(90);
			// The cache is destroyed before it is rebuilt, so getDrawingCache returns the view as
			// it looks now rather than an earlier render.
			profilePic.destroyDrawingCache();
			profilePic.buildDrawingCache();
			Bitmap bmap = profilePic.getDrawingCache();
			Bitmap rotatedBitmap = Bitmap.createBitmap(bmap, 0, 0, bmap.getWidth(), bmap.getHeight(), matrix, true);
			// The rotated picture is only stored locally here; saveSettings uploads it later
			// through the static image field.
			saveImage(rotatedBitmap);
		} else {
			showInfo(getString(R.string.settings_add_photo_no_image));
		}
	}
	
	private void selectImage() {
		final CharSequence[] items = {
				getString(R.string.settings_add_photo_take_photo),
				getString(R.string.settings_add_photo_from_gallery),
				getString(R.string.settings_add_photo_cancel) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.settings_add_photo_title));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Matches the tapped row by its label text rather than by its index, so the order
				// of items can change freely.
				if (items[item].equals(
						getString(R.string.settings_add_photo_take_photo))) 
				{
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes the full image to temp.jpg in external storage, and
					// onActivityResult reads it back from there.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
					startActivityForResult(intent, REQUEST_CAMERA);
				} else if (items[item].equals(
						getString(R.string.settings_add_photo_from_gallery))) 
				{
					Intent intent = new Intent(
							Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/*");
					startActivityForResult(
							Intent.createChooser(intent, "Select File"),
							SELECT_FILE);
				} else if (items[item].equals(
						getString(R.string.settings_add_photo_cancel))) 
				{
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK is ignored, and the rotate button keeps its current
		// visibility.
		if (resultCode == RESULT_OK) {
			rotate.setVisibility(View.VISIBLE);
			if (requestCode == REQUEST_CAMERA) {
				
				File f = new File(Environment.getExternalStorageDirectory()
						.toString());

				// Looks for temp.jpg in the storage root; if there is no match, f still refers to
				// the directory itself.
				for (File temp : f.listFiles()) {
					if (temp.getName().equals("temp.jpg")) {
						f = temp;
						break;
					}
				}
				try {
					BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
					btmapOptions.inDither = false;
					btmapOptions.inPurgeable = true;
					btmapOptions.inInputShareable = true;
					btmapOptions.inTempStorage = new byte[32 * 1024];
					// The decoder subsamples by this factor, so a 3000×3000 source decodes to
					// roughly 1000×1000 or smaller before resizing.
					btmapOptions.inSampleSize = 3;
					Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath(), btmapOptions);
					
					bm = resizeBitmap(bm);
					// Uploads the 300×300 bitmap before the local copy below is written, so a
					// failure to write the file does not affect the upload.
					uploadPhoto(bm);

					String path = Environment.getExternalStorageDirectory()
							+ File.separator + "Phoenix" + File.separator
							+ "default";
					// The temporary camera file is deleted once it has been decoded.
					f.delete();
					OutputStream fOut = null;
					// Names the copy after the current time in milliseconds, inside
					// Phoenix/default under external storage.
					File file = new File(path, String.valueOf(System
							.currentTimeMillis()) + ".jpg");
					try {
						fOut = new FileOutputStream(file);
						bm.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
						fOut.flush();
						fOut.close();
					} catch (Exception e) {
						Mint.logException(e);
						e.printStackTrace();
					}

				} catch (Exception e) {
					Mint.logException(e);
					e.printStackTrace();
				}

			} else if (requestCode == SELECT_FILE) {
				// The gallery returns a content Uri, and getPath turns it into a file path for
				// decodeFile.
				Uri selectedImageUri = data.getData();
				String tempPath = getPath(selectedImageUri, this);
				BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
				btmapOptions.inDither = false;
				btmapOptions.inPurgeable = true;
				btmapOptions.inInputShareable = true;
				btmapOptions.inTempStorage = new byte[32 * 1024];
				btmapOptions.inSampleSize = 3;
				Bitmap bm = BitmapFactory.decodeFile(tempPath, btmapOptions);
				if (bm == null) {
					showInfo(getString(R.string.settings_add_photo_error));
					return;
				}
				bm = resizeBitmap(bm);
				Matrix matrix = new Matrix();
				matrix.preRotate(-90);
				// After resizeBitmap gives 300×300, the image is scaled to 200×200 and turned 90°
				// counter-clockwise. Because the image is square, it stays 200×200.
				bm = Bitmap.createScaledBitmap(bm, 200, 200, true);
				bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
				uploadPhoto(bm);
			}
		}
	}
	
	/**
	 * Shows the bitmap, keeps it in the static field for saveSettings, and writes it into the
	 * persisted session credentials.
	 */
	private void saveImage(Bitmap upload)
	{
		this.profilePic.setImageBitmap(upload);
		SettingsActivity.image = upload;

		Credentials cred = dS.credentials();
		cred.setPicture(upload);
		dS.setCredentials(cred);
		dS.saveSession();	
	}
	
	/**
	 * The picture is saved locally first, so the view and session keep the new picture even if the
	 * upload fails. On success only the Mint transaction is closed.
	 */
	private void uploadPhoto(Bitmap upload) {
		saveImage(upload);
		
		Mint.transactionStart(CommonSettings.MintEventsAndTransactions.PHOTO_UPLOAD);
		dS.uploadPhoto(upload, new Async.Observer<Void>() {			
			@Override
			public void onError(Throwable e) {
				Mint.transactionCancel(CommonSettings.MintEventsAndTransactions.PHOTO_UPLOAD, e.getMessage());
				hideSpinner();
				showInfo(getString(R.string.settings_add_photo_error));
			}
			
			@Override
			public void onResult(Void result) {
				Mint.transactionStop(CommonSettings.MintEventsAndTransactions.PHOTO_UPLOAD);
			}
		});
	}
	
	/**
	 * Scales each side by its own factor, so the result is about 300×300 whatever the aspect
	 * ratio. For 900×600, the factors are 1/3 and 1/2, and both products come to 300.
	 */
	private Bitmap resizeBitmap(Bitmap bm) {
		int DESIREDHEIGHT = 300;
		int DESIREDWIDTH = 300;
		float factorHeight = (float) DESIREDHEIGHT / (float) bm.getHeight();
		float factorWidth = (float) DESIREDWIDTH / (float) bm.getWidth();
		bm = Bitmap.createScaledBitmap(bm,
				(int) (((float) bm.getWidth()) * factorWidth),
				(int) (((float) bm.getHeight()) * factorHeight), false);
		return bm;
	}
	
	public void saveSettings(View view)
	{
		Mint.logEvent(CommonSettings.MintEventsAndTransactions.PROFILE_UPDATE);
		final Credentials creds = dS.credentials();
		final UserSettings userSettings = userSettings();
		
		String name = mFirstName.getText().toString();
		String lastname = mLastName.getText().toString();
		String phone = mPhone.getText().toString();
		
		// Each field is copied into userSettings only when it differs from the value held on
		// creds.
		if(!creds.firstName.equals(name))
			userSettings.setFirstName(name);
		
		if(!creds.lastName.equals(lastname))
			userSettings.setLastName(lastname);
		
		if(!creds.phone.equals(phone))
			userSettings.setPhone(phone);
		
		// Stores the picture as currently rendered in the view on the credentials.
		if (profilePic != null) {
			profilePic.buildDrawingCache();
			Bitmap bmap = profilePic.getDrawingCache();
			creds.setPicture(bmap);
		}
		
		dS.setSettings(userSettings);
		dS.setCredentials(creds);
		// The session is saved before the network call, so local edits persist even if
		// editSettings fails.
		dS.saveSession();

		this.showSpinner();
		this.dS.editSettings(name, lastname, phone, new Async.Observer<Void>() {
				
				@Override
				public void onError(Throwable e) {
					hideSpinner();
					showInfo(getString(R.string.settings_add_photo_error));
				}
				
				@Override
				public void onResult(Void result) {
					// The photo upload runs only after the settings call succeeds, and the
					// activity finishes only when both calls are done. An error leaves the screen
					// open.
					if (SettingsActivity.image != null) {
						dS.uploadPhoto(SettingsActivity.image, new Async.Observer<Void>() {
							
							@Override
							public void onError(Throwable e) {
								hideSpinner();
								showInfo(getString(R.string.settings_add_photo_error));
							}
							
							@Override
							public void onResult(Void result) {
								try {
									sidebar.setPicture(SettingsActivity.image);
			
									hideSpinner();
									finish();
								} catch (Exception e) {
									Mint.logException(e);
								}
							}
						});
					} else {
						hideSpinner();
						finish();
					}
				}
			});
	}
	
	/**
	 * Reads the DATA column of the first row for the Uri; this assumes the query returns at least
	 * one row.
	 */
	public String getPath(Uri uri, Activity activity) {
		String[] projection = { MediaStore.MediaColumns.DATA };
		Cursor cursor = activity
				.managedQuery(uri, projection, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.settings_action_bar, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		
		if(item.getItemId() == R.id.action_logout)
		{
			// The data source is created on every logout tap and reused by the dialog callback.
			datasource = new TripDataSource(getApplicationContext());
			showChoice(getString(R.string.settings_menu_dialog_tittle),
					getString(R.string.settings_menu_dialog_message),
					getString(R.string.settings_menu_dialog_positive_btn),
					getString(R.string.settings_menu_dialog_negative_btn),
					new DialogInterface.OnClickListener() 
					{
				        public void onClick(DialogInterface dialog, int id) 
				        {
				            // The cleanup runs only when the callback receives id 1; any other id
				            // leaves the session untouched.
				            if (id == 1)
				            {
				        		// Opens the trip data source, deletes every stored trip, then
				        		// closes it again.
				        		datasource.open();
				        		datasource.removeAll();
				        		datasource.close();
								
								dS.clearSession();
								SettingsActivity.image = null;
								// Disconnects the shared static connection so no messages arrive
								// after logout.
								PassengerMessageHandler.mConnection.disconnect();
								Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
								// CLEAR_TOP brings LoginActivity to the front and closes any
								// activities above it in the task.
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								finish();
				            }
				        }
				    });    		
		}
		else
			handled = super.onOptionsItemSelected(item);
		
		return handled;
	}
}
