/*
 * Shows the result of a stage: stars from the hit ratio, a score counted up on screen, and both
 * stored through Campaign, then offers menu, restart and next stage. The constructor copies its
 * arguments and then calls showStars, showScores and startMusic in that order; showScores adds
 * stars times SCORES_BY_STAR, so it needs showStars to have set stars first. All delayed work,
 * from star reveals to button actions, is posted on one Handler, and onCancel removes everything
 * still pending on it and clears the click guard.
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
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.zenlato.memory.R;
import br.com.zenlato.memory.audio.AppSoundManager;
import br.com.zenlato.memory.audio.GameMusicManager;
import br.com.zenlato.memory.business.Campaign;
import br.com.zenlato.memory.business.IGameCampaign;
import br.com.zenlato.memory.view.animation.Utils;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Classe para mostrar resultado da partida. Exibe o Score e Strars alcançados
 * na partida.
 * 
 */
public class ScoreCampaign extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener {
	/**
	 * Star thresholds on the hit ratio; a ratio must be strictly above one to reach it.
	 */
	public static final float PERCENT_ONE_STAR = 0.3f;
	public static final float PERCENT_TWO_STAR = 0.5f;
	public static final float PERCENT_THREE_STAR = 0.8f;
	public static final long SCORES_ON_HIT = 250;
	public static final long SCORES_BY_SECOND = 10;
	public static final long SCORES_BY_STAR = 1000;
	/**
	 * Duration of the score count-up; with 50 updates, one update every 30 ms.
	 */
	public static final long TIME_SCORES_ANIMATION = 1500;
	/**
	 * Star i is revealed at (i + 1) times this, so 500, 1000 and 1500 ms.
	 */
	public static final long TIME_BETWEEN_STARS = 500;
	public static final long DELAY_MUSIC = 3500;

	private IGameCampaign callback;
	private ImageButton menu;
	private ImageButton restart;
	private ImageButton nextStage;
	private Handler handler;
	private Animation animationButtonClick;
	private boolean isButtonClicked = false;
	private long scores;
	private long time;
	private int hits;
	private int errors;
	private int level;
	private int stage;
	/**
	 * Stays 0 when the stage was not completed, since showStars then sets nothing.
	 */
	private int stars;
	private GoogleApiClient client;
	private boolean success;

	/**
	 * Construtor do dialog.
	 * 
	 * @param activity
	 *            FragmentActivity onde o dialog será exibido.
	 * @param scores
	 *            Score alcançado na partida.
	 * @param time
	 *            Tempo restante ao terminar a tela.
	 * @param hits
	 *            Total de acertos.
	 * @param errors
	 *            Total de erros.
	 * @param level
	 *            Nível do jogo.
	 * @param stage
	 *            Número da etapa.
	 * @param success
	 *            Se o jogador conseguiu completar a etapa.
	 */
	public ScoreCampaign(FragmentActivity activity, long scores, int time, int hits, int errors, int level, int stage,
			GoogleApiClient client, boolean success) {
		super(activity);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		try {
			callback = (IGameCampaign) activity.getSupportFragmentManager().findFragmentByTag("gamePlay");
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement EndGameTimeListener");
		}

		this.scores = scores;
		this.time = time;
		this.hits = hits;
		this.errors = errors;
		this.level = level;
		this.stage = stage;
		this.client = client;
		this.success = success;

		setContentView(R.layout.dialog_score_campaign);

		setCancelable(false);
		setOnCancelListener(this);

		menu = (ImageButton) findViewById(R.id.btnMenu);
		menu.setOnClickListener(this);
		restart = (ImageButton) findViewById(R.id.btnRestart);
		restart.setOnClickListener(this);
		nextStage = (ImageButton) findViewById(R.id.btnNextStage);
		nextStage.setOnClickListener(this);

		handler = new Handler();
		animationButtonClick = Utils.getAnimatinButtonClick(activity.getApplicationContext());

		showStars();
		showScores();
		startMusic();

		isButtonClicked = false;
	}

	private void showStars() {
		if (success) {
			final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.show_star);
			// Ratio of hits to attempts, for example 9 hits and 1 error give 0.9 and three stars,
			// 4 and 4 give 0.5 and one star; with no hits and no errors the float division gives
			// NaN, every comparison fails and stars is 0.
			float score = (float) hits / (hits + errors);

			if (score > PERCENT_THREE_STAR) {
				stars = 3;
			} else if (score > PERCENT_TWO_STAR) {
				stars = 2;
			} else if (score > PERCENT_ONE_STAR) {
				stars = 1;
			} else {
				stars = 0;
			}

			for (int i = 0; i < stars; i++) {
				final int index = i;
				Runnable insertRunnable = new Runnable() {
					// The star's id and view are looked up when the runnable is created in the
					// loop, not when it runs; the layout needs views named star0, star1 and star2.
					int idStar = getContext().getResources().getIdentifier("star" + index, "id",
							getContext().getPackageName());
					ImageView star = ((ImageView) findViewById(idStar));

					@Override
					public void run() {
						AppSoundManager.getInstance(getContext()).showStar();
						star.setImageResource(R.drawable.star_on);
						star.startAnimation(animation);
					}
				};
				handler.postDelayed(insertRunnable, (i + 1) * TIME_BETWEEN_STARS);
			}

			// Stars are stored only for a completed stage.
			Campaign.setStars(getContext(), level, stage, stars, client);
		}
	}

	private void showScores() {
		// Remaining seconds weigh 2 to the level; for example level 2 with 20 s adds 20 * 10 * 4 =
		// 800, and three stars add 3000.
		int weigthTime = (int) Math.pow(2, level);
		scores += (time * SCORES_BY_SECOND) * weigthTime;
		scores += stars * SCORES_BY_STAR;
		TextView txtScore = (TextView) findViewById(R.id.txtScore);
		// The text counts from 0 to the final score, not from the score passed in.
		Utils.increaseNumber(txtScore, handler, 0, scores, TIME_SCORES_ANIMATION, 50);

		// The score is stored whether or not the stage was completed.
		Campaign.setScore(getContext(), level, stage, scores, client);
	}

	private void startMusic() {
		// Music pauses at once and restarts after DELAY_MUSIC; a cancel before then also removes
		// this restart from the handler.
		GameMusicManager.pause();
		Runnable musicRunnable = new Runnable() {
			@Override
			public void run() {
				GameMusicManager.start();
			}
		};
		handler.postDelayed(musicRunnable, DELAY_MUSIC);
	}

	private void nextStage() {
		int nextStage = stage + 1;
		// Past stage 4 there is no next stage, so the player is sent out of the game.
		if (nextStage > 4) {
			callback.exitGame();
			this.cancel();
		} else if (Campaign.isStageUnlocked(getContext(), level, nextStage)) {
			callback.nextStage();
			this.cancel();
		} else {
			MemoryDialog dialog = new MemoryDialog(getContext(), getContext().getResources().getString(
					R.string.minor_lvl_locked_title), getContext().getResources().getString(
					R.string.minor_lvl_locked_message), true, false);
			// Closing the locked-stage notice re-enables the buttons of this dialog, which stays
			// open with its star, score and music runnables.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					isButtonClicked = false;
				}
			});
			dialog.show();
		}
	}

	@Override
	public void onBackPressed() {
		// Back leaves the game with no animation delay.
		callback.exitGame();
		this.cancel();
	}

	@Override
	synchronized public void onClick(final View v) {
		// Only the first click is acted on until onCancel, or the locked-stage notice, clears the
		// flag.
		if (!isButtonClicked) {
			isButtonClicked = true;
			v.startAnimation(animationButtonClick);
			AppSoundManager.getInstance(getContext()).buttonClick();
			Runnable clickRunnable = new Runnable() {
				@Override
				public void run() {
					switch (v.getId()) {
					case R.id.btnMenu:
						callback.exitGame();
						cancel();
						break;
					case R.id.btnRestart:
						callback.newGame();
						cancel();
						break;
					// Unlike the other buttons this does not cancel here; nextStage cancels only
					// when it leaves the dialog.
					case R.id.btnNextStage:
						nextStage();
						break;
					}
				}
			};
			handler.postDelayed(clickRunnable, animationButtonClick.getDuration() * 2);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling drops every pending runnable on the handler: star reveals, score updates, the
		// music restart and any click action.
		handler.removeCallbacksAndMessages(null);
		isButtonClicked = false;
	}
}
