/*
 * Collects feedback text plus a QQ number or e-mail address and posts it through
 * PictureService.postGuestbook. submitFeedback checks the input, shows a non-cancellable progress
 * dialog that closes itself after 15 seconds, and hands the request to
 * ImageDataManager.runWithNetwork. The result comes back as handler messages: on success the page
 * shows the server's message and closes, and on failure it only shows the message.
 */
package com.veldelin.image;

import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.veldelin.image.model.SubmitResult;
import com.veldelin.web.PictureService;

/**
 * 意见反馈界面
 *
 */
public class FeedbackActivity extends TrackingActivity implements View.OnClickListener {

	private EditText contentEdit, qqEdit, emailEdit;

	/** 作者E-mail地址的数组 */
	private final static String[] feedbackEmails = { "info@mail.example" };

	// 是否正在提交中
	ProgressDialog submitDialog;

	/**
	 * 提交过程的消息处理器
	 */
	private Handler handler = new Handler() {

		// Message 10001 serves both as the timeout and as the normal dismissal. Removing any
		// pending 10001 when one is handled stops the timeout from firing after the request has
		// finished.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 10000:// 显示加载对话框
			{
				if (submitDialog == null) {
					submitDialog = new ProgressDialog(FeedbackActivity.this);
					submitDialog.setCancelable(false);
					submitDialog.setMessage(getString(R.string.submiting));
				}
				submitDialog.show();
			}
				break;
			case 10001:// 取消加载对话框，取消提交
			{
				removeMessages(10001);

				if (submitDialog.isShowing()) {
					try {
						submitDialog.dismiss();// 取消对话框
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
				break;
			case 10002: // 提交成功
			{
				// obj is the message text taken from SubmitResult.
				String msgString = msg.obj.toString();
				Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_SHORT).show();
				FeedbackActivity.this.finish();
			}
				break;

			case 10003: // 提交失败
			{
				String msgString = msg.obj.toString();
				Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_SHORT).show();
			}
				break;

			}
		}

	};

	private void initViews() {

		findViewById(R.id.btn_back).setOnClickListener(this);

		findViewById(R.id.button_submit).setOnClickListener(this);

		contentEdit = (EditText) findViewById(R.id.edit_content);

		qqEdit = (EditText) findViewById(R.id.edit_contacts_qq);

		emailEdit = (EditText) findViewById(R.id.edit_contacts_email);
	}

	/**
	 * 发送反馈
	 */
	private void submitFeedback() {
		final String content = contentEdit.getText().toString().trim();
		final String qq = qqEdit.getText().toString().trim();
		final String email = emailEdit.getText().toString().trim();

		// Content is required, and at least one contact field must be filled; both checks use the
		// trimmed text.
		if (TextUtils.isEmpty(content)) {// 意见不能为空
			Toast.makeText(FeedbackActivity.this, R.string.feed_content, Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(qq) && TextUtils.isEmpty(email)) {// 联系方式二选一
			Toast.makeText(FeedbackActivity.this, R.string.feed_contact_null, Toast.LENGTH_SHORT).show();
		} else {
			handler.sendEmptyMessage(10000);// 提示框
			// If the request takes longer, only the dialog closes; the request keeps running and
			// its result is still reported.
			handler.sendEmptyMessageDelayed(10001, 15000);// 只允许驻留15秒
			ImageDataManager.runWithNetwork(this, new Runnable() {
				@Override
				public void run() {
					// Fallback version sent when the package's version name cannot be read.
					String version = "1.0";
					try {
						version = FeedbackActivity.this.getPackageManager().getPackageInfo(FeedbackActivity.this.getPackageName(), 0).versionName;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					String result  = PictureService.postGuestbook(content, qq, email, version, AppConfig.isEnglish);
					// 解析返回结果
					SubmitResult submitResult = SubmitResult.parse(result);
					if (submitResult.success) {
						Message msgSubmit = handler.obtainMessage(10002, submitResult.message);
						msgSubmit.sendToTarget();
					} else {
						Message msgSubmit = handler.obtainMessage(10003, submitResult.message);
						msgSubmit.sendToTarget();
					}
					// Queued after the result message, so the toast is handled before the dialog
					// is dismissed.
					handler.sendEmptyMessage(10001);// 取消提示框
				}
			});
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.button_submit:// 发送数据
		{
			submitFeedback();
		}
			break;

		case R.id.btn_back: // 左上返回按钮
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_page);
		initViews();
	}
}
