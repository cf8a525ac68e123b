/*
 * Shows and edits three notification preferences kept in the AppSettings singleton: vibration on
 * or off, sound on or off, and which tone plays. onCreate reads the singleton once to set the
 * switch images and the tone row. Each click handler then reads the current value again, flips or
 * sets it, and updates the matching view in the same step. The tone row is visible only while
 * sound is on. showSoundChoiceDialog writes the tone choice and the row's label together, so the
 * two stay in step.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

public class SettingActivity extends BaseActivity2 {

	/**
	 * The icons act as the switches themselves: xunxin_open means on and xunxin_close means off,
	 * and a click flips both the stored value and the image.
	 */
	private ImageView vibrateIcon, soundIcon;
	private RelativeLayout soundRow;
	private TextView soundTag;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		this.setContentView(R.layout.setting_activity);

		TitleBar2 actionBar = this.getTitleBar();
		actionBar.setTitle("设置", Color.rgb(0xff, 0xff, 0xff));
		actionBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingActivity.this.finish();
			}
		});
		
		vibrateIcon = (ImageView) this.findViewById(R.id.vibrate);
		soundIcon = (ImageView) this.findViewById(R.id.sound);
		soundRow = (RelativeLayout) this.findViewById(R.id.rl);
		soundTag = (TextView) this.findViewById(R.id.soundtag);
		
		AppSettings settings = AppSettings.getInstance();
		// The initial state comes from the stored settings, so the screen reflects values saved in
		// earlier sessions.
		if (settings.isVibraNotify()) {
			vibrateIcon.setImageResource(R.drawable.xunxin_open);
		} else {
			vibrateIcon.setImageResource(R.drawable.xunxin_close);
		}

		if (settings.isNotifySound()) {
			soundIcon.setImageResource(R.drawable.xunxin_open);
			soundRow.setVisibility(View.VISIBLE);
			// The label mapping is isDefaultNotify true to "系统默认" and false to the app's own tone.
			// The same mapping is repeated in the sound toggle and in the dialog's handlers, so
			// all three must change together.
			if (settings.isDefaultNotify()) {
				soundTag.setText("系统默认");
			} else {
				soundTag.setText("全球采购提示音");
			}
		} else {
			soundIcon.setImageResource(R.drawable.xunxin_close);
			// With sound off the whole tone row is removed from layout, so the tone picker cannot
			// be opened.
			soundRow.setVisibility(View.GONE);
		}

		soundRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showSoundChoiceDialog();
			}
		});
		
		vibrateIcon.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Re-reads the singleton instead of using the onCreate local, so each click
				// toggles the value as currently stored.
				AppSettings settings = AppSettings.getInstance();
				if (settings.isVibraNotify()) {
					settings.setVibraNotify(false);
					vibrateIcon.setImageResource(R.drawable.xunxin_close);
				} else {
					settings.setVibraNotify(true);
					vibrateIcon.setImageResource(R.drawable.xunxin_open);
				}
			}
		});
		
		soundIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppSettings settings = AppSettings.getInstance();
				if (settings.isNotifySound()) {
					settings.setNotifySound(false);
					soundIcon.setImageResource(R.drawable.xunxin_close);
					soundRow.setVisibility(View.GONE);
				} else {
					// Turning sound back on shows the row again and recomputes its label from the
					// stored tone choice.
					settings.setNotifySound(true);
					soundIcon.setImageResource(R.drawable.xunxin_open);
					soundRow.setVisibility(View.VISIBLE);
					if (settings.isDefaultNotify()) {
						soundTag.setText("系统默认");
					} else {
						soundTag.setText("全球采购提示音");
					}
				}
			}	
		});
	}
	
	
	/**
	 * Reuses a two-row picker layout for the tone choice: row one is the system default and row
	 * two is the app tone. The check mark starts on whichever option is currently stored.
	 */
	private void showSoundChoiceDialog() {
		View layout = LayoutInflater.from(this).inflate(R.layout.sex_item, null);
	    RelativeLayout rlMan = ((RelativeLayout) layout.findViewById(R.id.sex_man_rl));
	    RelativeLayout rlWoman = ((RelativeLayout) layout.findViewById(R.id.sex_woman_rl));
	    TextView tvSexMan = ((TextView) layout.findViewById(R.id.tv_row1));
	    TextView tvSexWoman = ((TextView) layout.findViewById(R.id.tv_row2));
	    ImageView ivmanIcon = ((ImageView) layout.findViewById(R.id.selected1));
	    ImageView ivWomanIcon = ((ImageView) layout.findViewById(R.id.selected2));
	    
	    tvSexMan.setText("系统默认");
	    tvSexWoman.setText("全球采购提示音");
	    AppSettings settings = AppSettings.getInstance();
	    if (settings.isDefaultNotify()) {
	    	ivmanIcon.setVisibility(View.VISIBLE);
	    	ivWomanIcon.setVisibility(View.GONE);
	    } else {
	    	ivmanIcon.setVisibility(View.GONE);
	    	ivWomanIcon.setVisibility(View.VISIBLE);
	    }
	    
	    // The wrapper gives the dialog the AppBaseTheme style. show() builds and displays it at
	    // once, and the final reference lets the row handlers dismiss it.
	    ContextThemeWrapper dialogContext = new ContextThemeWrapper(this, R.style.AppBaseTheme);
		final AlertDialog dialog = new AlertDialog.Builder(dialogContext).setView(layout).show();
	    
	    // Picking a row saves the choice, updates the label and closes the dialog immediately,
	    // with no separate confirm step. Closing the dialog any other way changes nothing.
	    rlMan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				soundTag.setText("系统默认");
				AppSettings.getInstance().setDefaultNotify(true);
				dialog.dismiss();
			}
	    });
	    
	    rlWoman.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				soundTag.setText("全球采购提示音");
				AppSettings.getInstance().setDefaultNotify(false);
				dialog.dismiss();
			}
		});
	}
}
