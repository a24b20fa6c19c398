/*
 * Builds the campaign's level-selection menu. Five cells, one per major level, sit in a row inside
 * a horizontal list, and each shows a title, icon, score, stars and lock state read from Campaign.
 * Every click passes through onClick, which uses isButtonClicked to drop clicks while an action is
 * in progress and dispatches by view id, treating any other id as a level cell. An unlocked cell
 * opens MinorLevel with its level index and the games client. A locked cell shows a dialog whose
 * cancel clears the click guard. pauseMusic decides whether onPause pauses the menu music.
 */
package br.com.zenlato.memory.view.fragment.campaign;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.zenlato.memory.R;
import br.com.zenlato.memory.audio.AppSoundManager;
import br.com.zenlato.memory.audio.MenuMusicManager;
import br.com.zenlato.memory.business.Campaign;
import br.com.zenlato.memory.view.activity.CampaignActivity;
import br.com.zenlato.memory.view.animation.Utils;
import br.com.zenlato.memory.view.control.HorizontalListView;
import br.com.zenlato.memory.view.dialog.MemoryDialog;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Major level screen, showing the levels in a horizontal scrolling list.
 */
public class MajorLevel extends Fragment implements View.OnClickListener, DialogInterface.OnCancelListener {

	//### Constants
	public static final int REQUEST_CODE_RANKING = 1212;
	public static final int REQUEST_CODE_ACHIEVEMENTS = 1313;

	//### Attributes
	private HorizontalListView horScrollView;
	private Animation animationButtonClick;
	private Context context;
	private GoogleApiClient client;
	private Handler handler;
	/**
	 * The screen size comes from the hosting CampaignActivity, and cell sizes, margins and scroll
	 * steps are fractions of it, so the cast requires that host.
	 */
	private int width,height;
	/**
	 * Set true by onResume. levelClick and onBackPressed clear it so that onPause leaves the menu
	 * music playing.
	 */
	private boolean pauseMusic;
	/**
	 * Set by onClick. It is cleared at once by the arrow buttons, and later by onResume, by the
	 * locked dialog's cancel, or when Play Games is not connected.
	 */
	private boolean isButtonClicked = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Set content
		final View rootView = inflater.inflate(R.layout.list_layout, container, false);

		//Initialize
		horScrollView = (HorizontalListView) rootView.findViewById(R.id.content);
		width = ((CampaignActivity)getActivity()).getWidth();
		height = ((CampaignActivity)getActivity()).getHeight();     
		context = getActivity();
		handler = new Handler();
		animationButtonClick = Utils.getAnimatinButtonClick(getActivity()
				.getApplicationContext());

		//#buttons
		//Right button
		ImageButton nextButton = (ImageButton) rootView
				.findViewById(R.id.nextMajorBtn);
		nextButton.setOnClickListener(this);
		horScrollView.setNextButton(nextButton);
		//Left button
		ImageButton prevButton = (ImageButton) rootView
				.findViewById(R.id.previousMajorBtn);
		prevButton.setOnClickListener(this);
		horScrollView.setPreviousButton(prevButton);
		// Rankings
		ImageButton rankingBtn = (ImageButton)rootView.findViewById(R.id.rankings);
		rankingBtn.setOnClickListener(this);
		// Achievements
		ImageButton achievements = (ImageButton)rootView.findViewById(R.id.achievements);
		achievements.setOnClickListener(this);

		buildHorizontalListView(inflater);
		return rootView;
	}

	@Override
	public void onResume() {		
		super.onResume();
		MenuMusicManager.prepare(getActivity());
		MenuMusicManager.start();
		// Resetting both flags on each return keeps a click made before leaving from blocking the
		// buttons.
		pauseMusic = true;
		isButtonClicked = false;
	}

	@Override
	public void onPause() {	  
		super.onPause();
		if (pauseMusic) {
			MenuMusicManager.pause();
		}
	}

	/**
	 * Keep the music playing when leaving with the back button
	 */
	public void onBackPressed() {
		// This only clears the flag; the fragment itself does not leave the screen here.
		pauseMusic = false;
	}

	//#### Special list View
	/**
	 * Main build of view
	 * @param inflater
	 */
	private void buildHorizontalListView(LayoutInflater inflater) {
		LinearLayout contentLayout = new LinearLayout(inflater.getContext());
		contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		contentLayout.setOrientation(LinearLayout.HORIZONTAL);

		// The loop builds exactly five cells, indexed 0 to 4, and reads productsName at each
		// index.
		for (int i = 0; i < 5; i++) {
			View v = inflater.inflate(R.layout.list_cell, null);
			// The tag stores the level index, which levelClick reads back.
			v.setTag(i);
			// Each cell is 26% of the width with 1% margins on each side, 28% in total. With a
			// width of 1000 that is 260 + 10 + 10 = 280.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (width * 0.26),
					LinearLayout.LayoutParams.MATCH_PARENT);
			params.setMargins(	(int) (width * 0.01), (int) (height * 0.01),
					(int) (width * 0.01), (int) (height * 0.01));
			v.setLayoutParams(params);

			//configure
			v.setBackgroundResource(2130838233 + i); // background

			v.setOnClickListener(this); //click listener 

			// Major level 
			TextView majorLvlTitle = ((TextView) v
					.findViewById(R.id.majorLvlTitle));
			majorLvlTitle.setText(getResources().getStringArray(R.array.productsName)[i]);
			//Image
			ImageView majorImage = ((ImageView) v.findViewById(R.id.majorLvlImage));
			majorImage.setBackgroundResource(2130838092 + i); // icon background
			// Icons step by six per cell, so cell 2 uses the base plus 12.
			majorImage.setImageResource(2130838062 + i * 6); // icon level

			// Score
			setScore(v, i);

			// Stars
			setStars(v, i);

			//set Level stage lock
			setLevelLockStage(v, i);

			//Add the inflated to the view
			contentLayout.addView(v);

		}
		//Configure	Horizontal list view
		horScrollView.addView(contentLayout);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) horScrollView
				.getLayoutParams();
		// Leaves 5% of the height above and below the list.
		params.setMargins(0, (int) (height * 0.05), 0, (int) (height * 0.05));
		horScrollView.setLayoutParams(params);
	}

	/**
	 * Set level lock
	 * @param v - cell
	 * @param i - major level
	 */
	private void setLevelLockStage(View v, int i) {
		// Level 0 is always shown unlocked, whatever Campaign stores.
		if(	i == 0 || isUnlocked(i)){
			v.findViewById(R.id.locker).setVisibility(View.GONE);
			v.findViewById(R.id.lockImage).setVisibility(View.GONE);	
		} else{
			v.findViewById(R.id.locker).setVisibility(View.VISIBLE);
			v.findViewById(R.id.lockImage).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Set Stars
	 * @param v
	 * @param i
	 */
	private void setStars(View v, int i) {
		final TextView stars = ((TextView) v.findViewById(R.id.majorLvlStars));
		// Shown as earned stars over 15, for example 7/15.
		stars.setText(Integer.toString(Campaign.getLevelStars(context, i)) + "/15");
	}

	// Set the score
	private void setScore(View v, int i){
		final TextView score = ((TextView) v.findViewById(R.id.majorLvlScore));
		score.setText(Long.toString(Campaign.getLevelScore(context, i)));
	}

	/**
	 * @param client the client to set
	 */
	public void setGamesClient(GoogleApiClient client) {
		this.client = client;
	}

	/**
	 * @return the client
	 */
	public GoogleApiClient getGamesClient() {
		return client;
	}

	private boolean isUnlocked(int i) {
		return Campaign.isLevelUnlocked(context, i);
	}

	//############Listeners
	/**
	 * Click on rankings button
	 */
	public void rankingClick(View v){
		v.startAnimation(animationButtonClick);
		AppSoundManager.getInstance(getActivity()
				.getApplicationContext()).buttonClick();
		Runnable task = new Runnable(){
			public void run() {
				// Runs after twice the click animation's duration, so the connection is checked
				// then rather than at click time. When connected, the guard stays set until
				// onResume after returning.
				if (getGamesClient().isConnected()) {
					//Show rankings
					getActivity().startActivityForResult(Games.Leaderboards.getLeaderboardIntent(client,
									context.getString(R.string.leaderboard_memorys_ranking)),
							REQUEST_CODE_RANKING);
				} else {
					Toast.makeText(context,
							"Not connected with Google Play Services", Toast.LENGTH_SHORT).show();
					isButtonClicked = false;
				}
			}
		};
		handler.postDelayed(task, animationButtonClick.getDuration() * 2);	
	}
	/**
	 * Click on achievements button
	 */
	public void achievementsClick(View v){
		v.startAnimation(animationButtonClick);
		AppSoundManager.getInstance(getActivity()
				.getApplicationContext()).buttonClick();
		Runnable task = new Runnable(){
			public void run() {

				// This uses the same delay and the same guard handling as rankingClick.
				if (getGamesClient().isConnected()) {
					// Show achievements
					getActivity().startActivityForResult(Games.Achievements.getAchievementsIntent(client),
							REQUEST_CODE_ACHIEVEMENTS);
				} else {
					Toast.makeText(context,
							"Not connected with Google Play Services", Toast.LENGTH_SHORT).show();
					isButtonClicked = false;
				}
			}
		};
		handler.postDelayed(task, animationButtonClick.getDuration() * 2);	
	}
	/**
	 * Click on previous button
	 */
	public void previousClick(View v){
		v.startAnimation(animationButtonClick);
		AppSoundManager.getInstance(getActivity()
				.getApplicationContext()).buttonClick();
		// Scrolls left by one cell step, 28% of the width, the same step nextClick uses to the
		// right.
		horScrollView.scrollBy(-(int) (width * 0.28), 0);
	}

	/**
	 * Click on next button
	 */
	public void nextClick(View v){
		v.startAnimation(animationButtonClick);
		AppSoundManager.getInstance(getActivity()
				.getApplicationContext()).buttonClick();
		horScrollView.scrollBy((int) (width * 0.28), 0);
	}

	/**
	 * Click on level
	 */
	public void levelClick(View v){
		// The tag was set as an Integer, so converting it to a string and parsing it gives back
		// the level index.
		int i = Integer.parseInt(v.getTag().toString());
		// This repeats the lock rule from setLevelLockStage, so level 0 always opens.
		if (i == 0 || isUnlocked(i)) {
			AppSoundManager.getInstance(getActivity()
					.getApplicationContext()).buttonClick();
			final MinorLevel g = new MinorLevel();
			Bundle bundle = new Bundle();
			bundle.putInt("majorLvl", i); // major level
			g.setArguments(bundle);
			g.setGamesClient(client);
			getActivity()
			.getSupportFragmentManager()
			.beginTransaction()
			.replace(android.R.id.content, g,
					"minorLevel").addToBackStack(null).
					commit();
			// Keeps the music playing into the stage screen. isButtonClicked stays set until
			// onResume.
			pauseMusic = false; //desabilitar pause
		} else {    
			final MemoryDialog dialog = new MemoryDialog(
					context,
					getResources().getString(
							R.string.major_lvl_locked_title), getResources()
							.getString(R.string.major_lvl_locked_message), true,
							false);
			dialog.setOnCancelListener(this);
			dialog.show();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		isButtonClicked = false;
	}

	@Override
	public synchronized void onClick(View v) { //evita cliques duplos
		// The arrows clear the guard at once because they finish immediately. Rankings,
		// achievements and level clicks leave it set until their outcome clears it.
		if(!isButtonClicked){
			isButtonClicked = true;
			switch (v.getId()) {
			case R.id.previousMajorBtn:
				previousClick(v);
				isButtonClicked = false;
				break;
			case R.id.nextMajorBtn:
				nextClick(v);
				isButtonClicked = false;
				break;
			case R.id.rankings:
				rankingClick(v);
				break;
			case R.id.achievements :
				achievementsClick(v);
				break;
				// Any other view using this listener is a level cell.
				default:
					levelClick(v);
					break;
			}
		}
	}
}
