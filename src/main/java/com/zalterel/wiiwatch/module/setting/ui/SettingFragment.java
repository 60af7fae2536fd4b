/*
 * A settings screen that opens the step-target dialog, the devices and notification screens, an
 * update check and a feedback dialog. It also shows remote camera and remote music switches whose
 * usable state follows Bluetooth connection broadcasts. init reads the saved connection flag,
 * registers myBroadcastReceiver, which onDestroy unregisters, and sets both switches from the
 * "share_data" preferences, dimming and locking them while disconnected. A click on a switch saves
 * its position only when SPUtils reports a connection, and otherwise restores the saved one. The
 * feedback dialog stays open until both of its fields are filled, then sends their text as a
 * broadcast.
 */
package com.zalterel.wiiwatch.module.setting.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.ielse.view.SwitchView;

import com.zalterel.wiiwatch.R;
import com.zalterel.wiiwatch.base.BaseFragment;
import com.zalterel.wiiwatch.common.utils.SPUtils;
import com.zalterel.wiiwatch.common.utils.ToastUtils;
import com.zalterel.wiiwatch.common.widget.CustomDialog;
import com.zalterel.wiiwatch.module.update.UpdateManager;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 类说明:setting fragment
 */
public class SettingFragment extends BaseFragment implements View.OnClickListener {
	private RelativeLayout camera, music;
	private LinearLayout sport, devices, software_update, app_reminder, feedback;
	private SwitchView sv_camera, sv_music;
	private static final String shareXml = "shouji_share";
	/**
	 * Connection flag: seeded from "isblu" in the "shouji_share" preferences, set by the connect
	 * and disconnect broadcasts, and read again through SPUtils on each switch click.
	 */
	boolean isblu = false;
	Context mcontext;
	private UpdateManager updateManager;
	private static final String GETSTATUS = "com.wiiWatch.Bluetooth.state";
	private static final String CONNECTED_DEVICES = "com.wiiWatch.bluetooth.connetedDevice";
	private static final String DISCONNECTED_DEVICES = "com.wiiWatch.bluetooth.disconnected";
	private static final String FEEDBACK = "com.wiiWatch.feedback";
	private static final String REMOTE_CAMERA = "remote_camera";
	private static final String REMOTE_MUSIC = "remote_music";
	private static final String STEP_TARGET = "step_target";
	/**
	 * sp and editor hold the saved switch positions under REMOTE_CAMERA and REMOTE_MUSIC; a
	 * missing entry reads as true.
	 */
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;

	@Override
	protected int setLayout() {
		return R.layout.layout_fragment_set;
	}

	@Override
	protected void findViews(View v) {
		sport = (LinearLayout) v.findViewById(R.id.sport_set);
		camera = (RelativeLayout) v.findViewById(R.id.camera_set);
		music = (RelativeLayout) v.findViewById(R.id.music_set);
		devices = (LinearLayout) v.findViewById(R.id.devices_set);
		sv_camera = (SwitchView) v.findViewById(R.id.sv_camera);
		sv_music = (SwitchView) v.findViewById(R.id.sv_music);
		software_update = (LinearLayout) v.findViewById(R.id.software_update);
		app_reminder = (LinearLayout) v.findViewById(R.id.app_reminder);
		feedback = (LinearLayout) v.findViewById(R.id.feedback);
	}

	@Override
	protected void init() {
		mcontext = this.getActivity();
		SharedPreferences sharedPreferences = mcontext.getSharedPreferences(shareXml, Context.MODE_PRIVATE);
		updateManager = new UpdateManager(mcontext);
		isblu = sharedPreferences.getBoolean("isblu", false);
		IntentFilter filter = new IntentFilter();
		filter.addAction(CONNECTED_DEVICES);// 已连接
		filter.addAction(DISCONNECTED_DEVICES);// 已断开
		filter.addAction(GETSTATUS);// 蓝牙开关状态
		// Registered on the activity context; onDestroy unregisters it through the same context.
		mcontext.registerReceiver(myBroadcastReceiver, filter);
		sp = mcontext.getSharedPreferences("share_data", Context.MODE_PRIVATE);
		editor = sp.edit();
		sv_camera.setOnClickListener(this);
		sv_music.setOnClickListener(this);
		// 进入page后，先判断蓝牙的状态，然后响应等其他操作。
		if (isblu) {
			// Both branches restore the saved positions; they differ only in look and
			// clickability, where 0.3 alpha with clicks off means the switches cannot be used
			// while disconnected.
			sv_camera.setOpened(sp.getBoolean(REMOTE_CAMERA, true));
			sv_camera.setAlpha(1.0f);
			sv_camera.setClickable(true);
			sv_music.setOpened(sp.getBoolean(REMOTE_MUSIC, true));
			sv_music.setAlpha(1.0f);
			sv_music.setClickable(true);
		} else {
			sv_camera.setOpened(sp.getBoolean(REMOTE_CAMERA, true));
			sv_camera.setAlpha(0.3f);
			sv_camera.setClickable(false);
			sv_music.setOpened(sp.getBoolean(REMOTE_MUSIC, true));
			sv_music.setAlpha(0.3f);
			sv_music.setClickable(false);
		}
	}

	@Override
	protected void initEvent() {
		sport.setOnClickListener(this);
		camera.setOnClickListener(this);
		music.setOnClickListener(this);
		devices.setOnClickListener(this);
		software_update.setOnClickListener(this);
		app_reminder.setOnClickListener(this);
		feedback.setOnClickListener(this);
	}

	protected void loadData() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sport_set:
			// The dialog's callbacks decide the outcome: accepted input is stored as STEP_TARGET
			// through SPUtils, and rejected input only shows a toast.
			CustomDialog stepTargetDialog = new CustomDialog(mcontext);
			stepTargetDialog.setOnDialogClickListener(new CustomDialog.OnDialogClickListener() {
				@Override
				public void onInputLegitimacy(String inputStep) {
					SPUtils.put(mcontext, STEP_TARGET, inputStep);
				}

				@Override
				public void onInputIllegal() {
					ToastUtils.showShort(mcontext, getString(R.string.toast_dialog_stepset));
				}
			});
			stepTargetDialog.show();
			break;
		case R.id.devices_set:
			startActivity(new Intent(mcontext, DevicesActivity.class));
			break;
		case R.id.software_update:
			updateManager.updateCheck();
			break;
		case R.id.app_reminder:
			startActivity(new Intent(getActivity(), NotiSetingActivity.class));
			break;
		case R.id.feedback:
			showAddDialog();
			break;
		case R.id.sv_camera:
			// The flag is read again from SPUtils on each click instead of using the field's
			// current value.
			isblu = (Boolean) SPUtils.get(mcontext, "isblu", false);
			if (isblu) {
				// isOpened is stored as the new saved position; commit writes it synchronously
				// before the click handler returns.
				boolean isOpen = sv_camera.isOpened();
				editor.putBoolean(REMOTE_CAMERA, isOpen);
				editor.commit();
			} else {
				// While disconnected, a click snaps the switch back to its saved position and
				// disables it again.
				sv_camera.setOpened(sp.getBoolean(REMOTE_CAMERA, true));
				sv_camera.setAlpha(0.3f);
				sv_camera.setClickable(false);
			}
			break;
		case R.id.sv_music:
			isblu = (Boolean) SPUtils.get(mcontext, "isblu", false);
			if (isblu) {
				boolean isOpen = sv_music.isOpened();
				editor.putBoolean(REMOTE_MUSIC, isOpen);
				editor.commit();
			} else {
				sv_music.setOpened(sp.getBoolean(REMOTE_MUSIC, true));
				sv_music.setAlpha(0.3f);
				sv_music.setClickable(false);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Unregisters the receiver that init registered.
	 */
	public void onDestroy() {
		super.onDestroy();
		mcontext.unregisterReceiver(myBroadcastReceiver);
	}

	// 输入同步时间
	protected void showInputDialog() {
		// Shows a title and one text field; confirm keeps the dialog open while the field is empty
		// and otherwise just closes it.
		TextView title = new TextView(mcontext);
		title.setText(mcontext.getString(R.string.synchronous_input));
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(23);
		View input_sync = LayoutInflater.from(mcontext).inflate(R.layout.layout_input_sync, null);
		final EditText input_editText = (EditText) input_sync.findViewById(R.id.input_editText);
		AlertDialog.Builder builder = new AlertDialog.Builder(mcontext);
		builder.setCustomTitle(title);
		builder.setView(input_sync);
		builder.setCancelable(false);
		builder.setPositiveButton(mcontext.getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The flag is set back to true first, because a false left by an earlier empty
				// attempt would otherwise keep the dialog open even after valid input.
				hideFeedbackDialog(dialog, true);
				if (input_editText.getText().length() == 0) {
					hideFeedbackDialog(dialog, false);
				}
			}
		});

		builder.setNegativeButton(mcontext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				hideFeedbackDialog(dialog, true);
			}
		});
		builder.show();
		// Runs once, 200 ms after the dialog is shown, on the Timer's own thread, and asks for the
		// soft keyboard on the input field.
		new Timer().schedule(new TimerTask() {

			@Override
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) mcontext
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(input_editText, 0);
			}
		}, 200);
	}

	// 意见与建议
	protected void showAddDialog() {
		// Feedback dialog with a content field and a contact field; confirm sends the feedback
		// only when both are non-empty.
		TextView title = new TextView(mcontext);
		title.setText(mcontext.getString(R.string.feedback));
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(23);

		View view = LayoutInflater.from(mcontext).inflate(R.layout.layout_feedback, null);
		final EditText editTextContent = (EditText) view.findViewById(R.id.editTextContent);
		final EditText editTextNum = (EditText) view.findViewById(R.id.editTextNum);
		AlertDialog.Builder builder = new AlertDialog.Builder(mcontext);
		builder.setCustomTitle(title);
		builder.setView(view);
		builder.setPositiveButton(mcontext.getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				hideFeedbackDialog(dialog, true);
				// Example: with both fields empty, only the content toast appears, because content
				// is checked first; with content filled and contact empty, the contact toast
				// appears. In both cases the dialog stays open.
				if (editTextContent.getText().length() > 0 && editTextNum.getText().length() > 0) {
					feedback(editTextContent.getText().toString(), editTextNum.getText().toString());
					Toast.makeText(mcontext.getApplicationContext(), mcontext.getString(R.string.submit_feedback_ok), Toast.LENGTH_SHORT).show();
				} else {
					if (editTextContent.getText().length() == 0) {
						Toast.makeText(mcontext.getApplicationContext(), mcontext.getString(R.string.input_comments_and_suggestions), Toast.LENGTH_SHORT)
								.show();
					} else if (editTextNum.getText().length() == 0) {
						Toast.makeText(mcontext.getApplicationContext(), mcontext.getString(R.string.enter_contact_information), Toast.LENGTH_SHORT).show();
					}
					hideFeedbackDialog(dialog, false);
				}
			}
		});
		builder.setNegativeButton(mcontext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				hideFeedbackDialog(dialog, true);
			}
		});
		builder.show();
	}

	// Toggles the dialog's private "mShowing" flag so the button click can keep it open.
	private void hideFeedbackDialog(DialogInterface dlg, boolean close) {
		try {
			// The field is looked up on the direct superclass of the dialog's class; if the lookup
			// or the write fails, the exception is only printed and the flag is left unchanged.
			Field field = dlg.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dlg, close);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void feedback(String content, String num) {
		// Feedback leaves this screen only as a broadcast to this app, with the extras "Content"
		// and "Num".
		Intent intent = new Intent(FEEDBACK).setPackage(mcontext.getPackageName());
		intent.putExtra("Content", content);
		intent.putExtra("Num", num);
		mcontext.sendBroadcast(intent);
	}

	// 功能模块的广播
	BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Connected and disconnected broadcasts set isblu and enable or disable both switches;
			// GETSTATUS enables or disables them from its "state" extra without changing isblu.
			// Every branch reloads the saved positions, so after any broadcast both switches show
			// their stored values.
			String action = intent.getAction();
			if (CONNECTED_DEVICES.equals(action)) {
				isblu = true;

				sv_camera.setOpened(sp.getBoolean(REMOTE_CAMERA, true));
				sv_camera.setAlpha(1.0f);
				sv_camera.setClickable(true);
				sv_music.setOpened(sp.getBoolean(REMOTE_MUSIC, true));
				sv_music.setAlpha(1.0f);
				sv_music.setClickable(true);
				return;
			} else if (DISCONNECTED_DEVICES.equals(action)) {
				isblu = false;
				sv_camera.setOpened(sp.getBoolean(REMOTE_CAMERA, true));
				sv_camera.setAlpha(0.3f);
				sv_camera.setClickable(false);
				sv_music.setOpened(sp.getBoolean(REMOTE_MUSIC, true));
				sv_music.setAlpha(0.3f);
				sv_music.setClickable(false);
				return;
			} else if (GETSTATUS.equals(action)) {
				// A missing "state" extra counts as off.
				boolean status = intent.getBooleanExtra("state", false);
				if (status) {
					sv_camera.setOpened(sp.getBoolean(REMOTE_CAMERA, true));
					sv_camera.setAlpha(1.0f);
					sv_camera.setClickable(true);
					sv_music.setOpened(sp.getBoolean(REMOTE_MUSIC, true));
					sv_music.setAlpha(1.0f);
					sv_music.setClickable(true);
				} else {
					sv_camera.setOpened(sp.getBoolean(REMOTE_CAMERA, true));
					sv_camera.setAlpha(0.3f);
					sv_camera.setClickable(false);
					sv_music.setOpened(sp.getBoolean(REMOTE_MUSIC, true));
					sv_music.setAlpha(0.3f);
					sv_music.setClickable(false);
				}
				return;
			}
		}
	};

}
