/*
 * Collects an image, title, nickname, category and ownership flag from the user and uploads them
 * as a picture submission. The image comes from a content picker through onActivityResult, which
 * stores its URI and resolves a file path. The category is chosen from parallel name and id arrays
 * loaded in onCreate. submit checks the form and runs the upload through
 * ImageDataManager.runWithNetwork, while handler shows the progress dialog, closes it on timeout
 * or when the upload returns, and shows the server's message. A successful upload closes the
 * activity.
 */
package com.veldelin.image;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore.MediaColumns;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldelin.image.model.SubmitResultAlt;
import com.veldelin.web.PictureService;

public class SubmitActivity extends TrackingActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private static final String[] SUPPORT_EMAILS = { "info@app.example" };

	private static final int REQUEST_CODE_SUBMIT_IMAGE = 100;
	/**
	 * Codes for handler; MSG_CANCEL is also sent with a delay of MAX_WAITING_TIME milliseconds as
	 * a timeout.
	 */
	private static final int MSG_SEND = 10000;
	private static final int MSG_CANCEL = 10001;
	private static final int MSG_FINISH = 10002;
	private static final int MSG_ERROR = 10003;
	private static final long MAX_WAITING_TIME = 15000L;

	private EditText nickEdit;
	private EditText titleEdit;
	private String imagePath;
	private Uri imageUri;
	ProgressDialog progressDialog;
	private CheckBox ownerCheckBox;
	private boolean isOwner = true;
	/**
	 * The private submit_setting preferences, where submit stores the last nickname; the nickname
	 * field itself is filled from the default preferences' login name.
	 */
	private SharedPreferences prefs;
	private ImageView contentImage;
	private TextView typeText;
	/**
	 * Index into both imageTypes and imageTypeIds, which must stay the same length; starts at the
	 * first type.
	 */
	private int typeIndex = 0;
	private String[] imageTypes;
	private int[] imageTypeIds;

	private String getImagePath(Uri selectedImageUri) {
		String selectedImagePath = null;
		if (selectedImageUri != null) {
			selectedImagePath = selectedImageUri.getPath();
			if (selectedImagePath == null
					|| !selectedImageUri.toString().toLowerCase()
							.startsWith("file://")) {
				// MEDIA GALLERY
				String[] filePathColumn = { MediaColumns.DATA };

				Cursor cursor = getContentResolver().query(selectedImageUri,
						null, null, null, null);
				if (cursor != null) {
					cursor.moveToFirst();

					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					if (columnIndex != -1) {
						selectedImagePath = cursor.getString(columnIndex);
					}
					cursor.close();
				}
			}
		}
		return selectedImagePath;
	}

	private void initViews() {
		this.findViewById(R.id.btn_back).setOnClickListener(this);
		this.findViewById(R.id.button_submit).setOnClickListener(this);
		this.findViewById(R.id.layout_submit_image).setOnClickListener(this);
		this.findViewById(R.id.layout_select_type).setOnClickListener(this);
		typeText = (TextView) this.findViewById(R.id.text_image_type);
		typeText.setText(imageTypes[0]);
		titleEdit = (EditText) findViewById(R.id.edit_title);
		nickEdit = (EditText) findViewById(R.id.edit_nick);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String nick = prefs.getString("login_user_name", "");
		nickEdit.setText(nick);
		ownerCheckBox = (CheckBox) findViewById(R.id.checkBox_is_owner);
		ownerCheckBox.setChecked(isOwner);
		ownerCheckBox.setOnCheckedChangeListener(this);
		contentImage = (ImageView) findViewById(R.id.image_submit_content);
	}

	/**
	 * Called only for RESULT_OK; a result without a URI leaves any earlier image in place.
	 */
	private void onImagePicked(Intent data, int requestCode) {
		Uri imageFileUri = data.getData();
		if (imageFileUri != null) {
			imageUri = imageFileUri;
			imagePath = getImagePath(imageFileUri);
			contentImage.setImageURI(imageFileUri);
			findViewById(R.id.text_select_image).setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_SUBMIT_IMAGE:
			if (resultCode == RESULT_OK) {
				onImagePicked(data, requestCode);
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.submit_page);
		prefs = getSharedPreferences("submit_setting",
				Context.MODE_PRIVATE);
		imageTypes = getResources().getStringArray(R.array.image_types);
		imageTypeIds = getResources().getIntArray(R.array.image_types_id);
		initViews();
	}

	private void submit() {
		final String nick = nickEdit.getText().toString().trim();
		final String title = titleEdit.getText().toString().trim();
		// Fields are checked in the order nickname, title, image, and only the first missing one
		// is reported.
		if (TextUtils.isEmpty(nick)) {
			Toast.makeText(this, R.string.msg_nick_null, Toast.LENGTH_SHORT)
					.show();
		} else if (TextUtils.isEmpty(title)) {
			Toast.makeText(this, R.string.msg_title_null, Toast.LENGTH_SHORT)
					.show();
		} else if (imageUri == null) {
			Toast.makeText(this, R.string.msg_image_null, Toast.LENGTH_SHORT)
					.show();
		} else {
			// The nickname is saved before the upload, whatever its outcome.
			prefs.edit().putString("submit_nick_name", nick).commit();
			handler.sendEmptyMessage(MSG_SEND);
			// The dialog closes after MAX_WAITING_TIME even if the upload has not returned; the
			// upload keeps running and its result is still shown when it arrives.
			handler.sendEmptyMessageDelayed(MSG_CANCEL, MAX_WAITING_TIME);
			ImageDataManager.runWithNetwork(this, new Runnable() {

				@Override
				public void run() {
					// typeIndex picks the numeric id sent to the server, matching the name shown
					// in typeText.
					SubmitResultAlt result = SubmitResultAlt
							.parse(PictureService.uploadPicture(title,
									imagePath, imageTypeIds[typeIndex],
									isOwner, nick, AppConfig.isEnglish));

					if (result.success) {
						handler.obtainMessage(MSG_FINISH, result.message)
								.sendToTarget();
					} else {
						handler.obtainMessage(MSG_ERROR, result.message)
								.sendToTarget();
					}
					handler.sendEmptyMessage(MSG_CANCEL);
				}
			});
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SEND:
				// Created once, not cancelable by the user, and reused by later submissions.
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(SubmitActivity.this);
					progressDialog.setCancelable(false);
					progressDialog.setMessage(getString(R.string.submiting));
				}
				progressDialog.show();
				break;
			case MSG_CANCEL:
				// Clears the pending timeout so it cannot close the dialog of a later submission
				// early.
				removeMessages(MSG_CANCEL);
				if (progressDialog.isShowing()) {
					// Any exception from dismiss is caught and printed, so handling continues.
					try {
						progressDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case MSG_FINISH:
				Toast.makeText(getApplicationContext(), msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				// Only success closes the screen; after an error the form stays for another try.
				finish();
				break;
			case MSG_ERROR:
				Toast.makeText(getApplicationContext(), msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_submit:
			submit();
			break;
		case R.id.btn_back:
			finish();
			break;
		case R.id.layout_submit_image:
			Intent imageIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
			imageIntent.setType("image/*");
			startActivityForResult(imageIntent, REQUEST_CODE_SUBMIT_IMAGE);
			break;
		case R.id.layout_select_type:
			showTypeDialog();
			break;
		}
	}

	private void showTypeDialog() {
		// The current type is preselected; picking one updates the index and label and closes the
		// dialog.
		new AlertDialog.Builder(this).setSingleChoiceItems(R.array.image_types,
				typeIndex, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						typeIndex = which;
						typeText.setText(imageTypes[which]);
						dialog.dismiss();
					}
				}).show();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Mirrors the checkbox, which initViews sets from the initial value true.
		isOwner = isChecked;
	}

}
