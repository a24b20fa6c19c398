/*
 * Runs one timed memory-card round. The fragment arguments pick a level and a stage: the stage
 * indexes the board size arrays, and the level indexes the time limit, theme name and background.
 * Board callbacks for hits and errors change the score, the counters and the remaining time, and
 * extend or reset the hit streak kept by Campaign. The countdown callback ends a lost round. Both
 * end paths stop the clock, save progress through updateCampaign at once, and show the score
 * dialog 800 ms later. The clock-start task and the end tasks share one handler, so pausing
 * cancels both.
 */
package br.com.zenlato.memory.view.fragment.campaign;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.zenlato.memory.R;
import br.com.zenlato.memory.audio.AppSoundManager;
import br.com.zenlato.memory.audio.GameMusicManager;
import br.com.zenlato.memory.business.Campaign;
import br.com.zenlato.memory.business.IGameCampaign;
import br.com.zenlato.memory.business.Resources;
import br.com.zenlato.memory.view.animation.Utils;
import br.com.zenlato.memory.view.control.CountDownView;
import br.com.zenlato.memory.view.dialog.PauseGame;
import br.com.zenlato.memory.view.dialog.ScoreCampaign;
import br.com.zenlato.memory.view.fragment.GameBoard;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

/**
 * Campaign game screen. Drives one stage: owns the board child fragment, the countdown and the
 * score, and reports the result to Campaign. State moves PLAYING to PAUSED and back, and to FINISH
 * from the delayed end-of-game task, or on resume when a pause dropped that task from a won round.
 */
public class GamePlay extends Fragment implements IGameCampaign, GameBoard.GameBoardListener, CountDownView.CountDownViewListener {

	// ### Constant
	private static final long MILLIS_ON_ERROR = 5000L; // 5 seconds

	//### Attributes
	private int[] rows, columns, times;
	/**
	 * level indexes times, levelName and the background list, while stage indexes rows and
	 * columns, so each must stay within the length of the arrays it indexes.
	 */
	private int level,stage;
	private String[] levelName;
	private TextView txtScores, txtScoresOnHit;
	private ImageView countDown;
	private CountDownView countDownView;
	private Handler handler;
	private GameBoard gameBoard;
	private View rootView;
	/**
	 * Grows by ScoreCampaign.SCORES_ON_HIT for each matched pair, is never decreased, and is reset
	 * to 0 by newGame.
	 */
	private long  scores;
	private GoogleApiClient client;
	private Animation hitAnimation,errorAnimation, clockAnimation ;
	private PauseGame dialogPauseGame;
	/**
	 * amountHits counts matched pairs, and resumeGame compares it with half the card count to
	 * detect a finished board.
	 */
	private int amountHits, amountErrors;
	private ScoreCampaign scoreDialog;
	/**
	 * Null until newGame sets PLAYING, so pauseGame and resumeGame do nothing before the first
	 * round starts.
	 */
	private State state;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_game_play_campaign,
				container, false);
		handler = new Handler();
		// If the arguments are missing, both indexes fall back to 0.
		level = getArguments().getInt("majorLvl", 0); // major level
		stage = getArguments().getInt("minorLvl", 0); // minor level
		rows = getResources().getIntArray(R.array.rows);
		columns = getResources().getIntArray(R.array.columns);
		times = getResources().getIntArray(R.array.time);
		levelName = getResources().getStringArray(R.array.products);

		txtScores = (TextView) rootView.findViewById(R.id.txtScores);
		txtScoresOnHit = (TextView) rootView.findViewById(R.id.txtScoresOnHit);
		txtScoresOnHit.setText("+250");
		countDown = (ImageView) rootView.findViewById(R.id.clock);
		countDownView = (CountDownView) rootView.findViewById(R.id.txtTime);
		gameBoard = new GameBoard();
		gameBoard.setAct(getActivity());

		//Attach
		getActivity().getSupportFragmentManager().beginTransaction()
		.replace(R.id.gameBoard, gameBoard).commit();	 

		// setBackground needs level, read above. newGame needs the views, the board and
		// clockAnimation ready, which is why it runs last.
		setBackground(rootView);
		loadAnimation();
		newGame();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		//Music game
		GameMusicManager.prepare(getActivity());
		GameMusicManager.start();

		//Test if dialog is active
		if(state == State.PAUSED){
			if(dialogPauseGame == null){
				dialogPauseGame = new PauseGame(getActivity());
			}

			if(!dialogPauseGame.isShowing()){
				dialogPauseGame.show();
			}
		}	
	}

	@Override
	public void onPause() {
		super.onPause();
		// pauseGame acts only while PLAYING, so leaving in PAUSED or FINISH changes nothing.
		pauseGame();
		GameMusicManager.pause();
	}

	@Override
	public void onDestroyView() {
		GameMusicManager.stop();
		super.onDestroyView(); 
	}

	@Override
	public void newGame() {
		scores = 0L;
		amountHits = amountErrors = 0;
		// Clearing scoreDialog lets computeEndGame show a fresh dialog for this round.
		scoreDialog = null;
		txtScores.setText("0");
		countDownView.setText("" + times[level]);
		// init takes milliseconds, so a times entry of 60 gives 60000.
		countDownView.init(times[level] * 1000);
		countDown.clearAnimation();
		gameBoard.init(rows[stage], columns[stage], levelName[level]);
		gameBoard.loadScenario(rows[stage], columns[stage], gameBoard.getProducts(), gameBoard.getBackgrounds());
		gameBoard.setTurn(true);

		Runnable task = new Runnable(){
			@Override
			public void run() {
				countDown.startAnimation(clockAnimation);
				countDownView.start();
			}
		};
		// The clock starts 2900 ms from now. A pause before then removes this task, and resumeGame
		// then starts the countdown directly.
		handler.postDelayed(task, 2900);
		state = State.PLAYING;
	}

	@Override
	public void pauseGame() {
		if(state == State.PLAYING){
			state = State.PAUSED;
			gameBoard.stopAnimationInitial();
			// Removes every pending task on the handler: the delayed clock start and any
			// end-of-game task posted by onHitAllCards or onFinishTime.
			handler.removeCallbacksAndMessages(null);
			countDownView.stop();
		}
	}

	@Override
	public void resumeGame() {
		if(state == State.PAUSED){
			// A pause in the 800 ms after the last pair removed the end-of-game task, so a won
			// round ends now instead of starting the clock again.
			if(amountHits >= rows[stage] * columns[stage] / 2){
				computeEndGame(true);
				state = State.FINISH;
				return;
			}
			countDownView.start();
			state = State.PLAYING;
		}
	}

	@Override
	public void exitGame() {
		  getActivity().onBackPressed();
	}

	@Override
	public void nextStage() {
		// Stages run 0 to 4, matching updateCampaign. After stage 4 the screen closes instead of
		// starting another round.
		if(stage >= 4){
			level++; 
			exitGame();
		}
		else{
			stage++;
			newGame();
		}
	}

	/**
	 * #Major level - Background
	 * @param v
	 */
	private void setBackground(View v) {
		View view = v.findViewById(R.id.parentView);
		Resources resources= new Resources(getActivity());
		List<Integer>bgs = resources.getImageBackgroundLevel();
		view.setBackgroundResource(bgs.get(level));		
	}

	/**Load animations*/
	private void loadAnimation(){
		hitAnimation = Utils.getAnimationHit(getActivity());
		hitAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				txtScoresOnHit.setVisibility(View.VISIBLE);
			}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				txtScoresOnHit.setVisibility(View.INVISIBLE);
			}
		});
		errorAnimation = Utils.getAnimationShake(getActivity());
		clockAnimation = Utils.getAnimationClock(getActivity());
	}

	//## User Input
	/**
	 * Back button clicked
	 */
	public void onBackPressed() {
		// While PLAYING, back pauses and shows the dialog. In PAUSED or FINISH, it pops the back
		// stack at once.
		if(state == State.PLAYING){
			pauseGame();
			if(dialogPauseGame == null){
				dialogPauseGame = new PauseGame(getActivity());
			}

			if(!dialogPauseGame.isShowing()){
				dialogPauseGame.show();
			}
		}else{
			getActivity().getSupportFragmentManager().popBackStackImmediate();
		}
	}

	//#### Game Board Listener
	@Override
	public void onClickCard(int indexRow, int indexColumn) {
	}

	@Override
	public void onErrorCard() {
		countDownView.startAnimation(errorAnimation);
		AppSoundManager.getInstance(getActivity()).errorCard();
		// Each error costs MILLIS_ON_ERROR, 5000 ms, off the clock and breaks the hit streak.
		countDownView.decrease(MILLIS_ON_ERROR);
		amountErrors++;

		// Reset hits followed
		Campaign.resetHitsFollowed();
	}

	@Override
	public void onHitCard() {
		txtScoresOnHit.startAnimation(hitAnimation);
		AppSoundManager.getInstance(getActivity()).hitCard();
		scores += ScoreCampaign.SCORES_ON_HIT;
		txtScores.setText(Long.toString(scores));
		// This count feeds the won-round check in resumeGame and the score dialog.
		amountHits++;

		// Increment hits followed
		Campaign.incrementHitsFollowed(getActivity(), client);
	}

	@Override
	public void onHitAllCards() {
		// Stopping the clock first freezes the time that computeEndGame reads. Progress is saved
		// now, before the 800 ms delay.
		countDownView.stop();
		this.updateCampaign(true);
		Runnable task = new Runnable(){
			public void run() {
				computeEndGame(true);
				state = State.FINISH;
			}
		};
		handler.postDelayed(task, 800);	
	}

	//&&&& Count Down View Listener
	@Override
	public void onFinishTime() {
		countDownView.stop();
		this.updateCampaign(false); 
		Runnable task = new Runnable() {

			@Override
			public void run() {
				computeEndGame(false);
				state = State.FINISH;
			}
		};
		// If a pause removes this task, the round stays PAUSED until resumeGame runs.
		handler.postDelayed(task, 800);	
	}
	
	/**
	 * Compute the end of the game
	 * @param withWin
	 */
	private void computeEndGame(boolean withWin){
		// The null check allows one dialog per round, since both resumeGame and the delayed tasks
		// call this method.
		if(scoreDialog == null){
			countDown.clearAnimation();
			// Remaining milliseconds become whole seconds by truncation, so 12750 ms gives 12.
			int time = (int) countDownView.getTimeUntilFinish() / 1000;
			scoreDialog = new ScoreCampaign(getActivity(), scores, time, amountHits, amountErrors,level,stage,client,withWin);
			scoreDialog.show();		
			if(withWin){
				AppSoundManager.getInstance(getActivity()).hitAllCards();
			}else{
				AppSoundManager.getInstance(getActivity()).youLost();
			}
		}
	}
	
	/**
	 * Update campaign progress
	 * @param hasSuccess
	 */
	private void updateCampaign(boolean hasSuccess){
		if(hasSuccess){
			// A win on stages 0 to 3 unlocks the next stage of the same level. A win on stage 4
			// unlocks the next level instead.
			if(stage < 4){
				Campaign.releaseStage(getActivity(), level, stage + 1);
			}else{
				Campaign.releaseLevel(getActivity(), level+1, client);
			}
		}else{
			// Reset hits followed
			Campaign.resetHitsFollowed();
		}
		
		//Save progress
		Campaign.saveHitsProgress(getActivity());
	}

	/**
	 * @return the client
	 */
	public GoogleApiClient getGamesClient() {
		return client;
	}

	/**
	 * @param client the client to set
	 */
	public void setGamesClient(GoogleApiClient client) {
		this.client = client;
	}
	
	/**
	 * FINISH is set only after the score dialog is shown.
	 */
	private enum State{
		PAUSED,PLAYING, FINISH
	}
}
