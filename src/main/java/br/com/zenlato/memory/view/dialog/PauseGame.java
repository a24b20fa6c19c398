/*
 * Shows a pause dialog with menu, play and restart buttons and forwards the chosen action to the
 * fragment tagged "gamePlay", used as an IGameCampaign. A click plays the shared button-click
 * animation and sound, then after twice that animation's duration runs the action and cancels the
 * dialog. Every cancel goes through onCancel, which clears isButtonClicked, so only the first
 * click of a showing is acted on.
 */
package br.com.zenlato.memory.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.ImageButton;

import br.com.zenlato.memory.R;
import br.com.zenlato.memory.audio.AppSoundManager;
import br.com.zenlato.memory.business.Campaign;
import br.com.zenlato.memory.business.IGameCampaign;
import br.com.zenlato.memory.view.animation.Utils;

/**
 * Classe responsável por pausar o jogo. Mostra as opções Reiniciar, Menu e
 * Play.
 * 
 */
public class PauseGame extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener {

	private IGameCampaign callback;
	private ImageButton menu;
	private ImageButton play;
	private ImageButton restart;
	private Handler handler;
	private Animation animationButtonClick;
	private boolean isButtonClicked = false;

	/**
	 * Construtor do dialog.
	 * 
	 * @param activity
	 *            FragmentActivity onde o dialog será exibido.
	 */
	public PauseGame(FragmentActivity activity) {
		super(activity);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		try {
			// A fragment that is not an IGameCampaign fails this cast, and the exception is
			// rethrown carrying the activity's text.
			callback = (IGameCampaign) activity.getSupportFragmentManager().findFragmentByTag("gamePlay");
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement EndGameTimeListener");
		}

		setContentView(R.layout.dialog_pause_game);

		// Not cancelable, so the system does not close it on its own; back is handled in
		// onBackPressed and each close goes through cancel, which reaches onCancel.
		setCancelable(false);
		setOnCancelListener(this);

		menu = (ImageButton) findViewById(R.id.btnMenu);
		menu.setOnClickListener(this);
		play = (ImageButton) findViewById(R.id.btnPlay);
		play.setOnClickListener(this);
		restart = (ImageButton) findViewById(R.id.btnRestart);
		restart.setOnClickListener(this);

		handler = new Handler();
		animationButtonClick = Utils.getAnimatinButtonClick(activity.getApplicationContext());

		isButtonClicked = false;
	}

	@Override
	public void onBackPressed() {
		// Back resumes the game at once, like the play button but with no animation delay.
		callback.resumeGame();
		this.cancel();
	}

	@Override
	synchronized public void onClick(final View v) {
		// Clicks arriving while an action is pending are dropped; the flag is reset only by
		// onCancel.
		if (!isButtonClicked) {
			isButtonClicked = true;
			v.startAnimation(animationButtonClick);
			AppSoundManager.getInstance(getContext()).buttonClick();
			Runnable clickRunnable = new Runnable() {
				@Override
				public void run() {
					switch (v.getId()) {
					case R.id.btnMenu:
						// Menu and restart reset the campaign's followed-hits count before
						// leaving; play keeps it.
						Campaign.resetHitsFollowed();
						callback.exitGame();
						break;
					case R.id.btnRestart:
						Campaign.resetHitsFollowed();
						callback.newGame();
						break;
					case R.id.btnPlay:
						callback.resumeGame();
						break;
					}
					cancel();
				}
			};
			// The action waits twice the click animation's duration, so the button's animation is
			// seen before the dialog closes.
			handler.postDelayed(clickRunnable, animationButtonClick.getDuration() * 2);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		isButtonClicked = false;
	}
}
