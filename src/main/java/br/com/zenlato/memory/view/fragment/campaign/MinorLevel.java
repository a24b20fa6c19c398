/*
 * Shows the five sub-levels of one campaign level as cells in two rows, each with its number, its
 * star count and its lock state read from Campaign. Tapping an unlocked cell starts a GamePlay
 * fragment for that level in place of this screen. Tapping a locked cell opens a dialog instead.
 * The lvlIsClicked flag ignores further taps until the dialog is cancelled or the view is rebuilt.
 * The pauseMusic flag decides whether onPause pauses the menu music: onResume sets it, and both
 * onBackPressed and starting a game clear it.
 */
package br.com.zenlato.memory.view.fragment.campaign;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.zenlato.memory.R;
import br.com.zenlato.memory.audio.AppSoundManager;
import br.com.zenlato.memory.audio.MenuMusicManager;
import br.com.zenlato.memory.business.Campaign;
import br.com.zenlato.memory.view.activity.CampaignActivity;
import br.com.zenlato.memory.view.dialog.MemoryDialog;

import com.google.android.gms.common.api.GoogleApiClient;

public class MinorLevel extends Fragment implements View.OnClickListener,
		DialogInterface.OnCancelListener {

	/**
	 * Stored only to be handed on to the GamePlay fragment when a level starts.
	 */
	private GoogleApiClient client;
	private int majorLvl;
	private LinearLayout frame;
	private boolean pauseMusic;
	private Context context;
	private int width;
	private int height;
	/**
	 * Set on the first accepted tap. It is cleared only by onCancel of the locked dialog or when
	 * onCreateView runs again, so taps after a game is launched are ignored.
	 */
	private boolean lvlIsClicked = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater
				.inflate(R.layout.grid_layout, container, false);

		frame = (LinearLayout) rootView.findViewById(R.id.content);
		// Defaults to 0. It indexes the productsName title array and every Campaign query in this
		// fragment.
		majorLvl = getArguments().getInt("majorLvl", 0);
		// The cast means the host must be a CampaignActivity. Width and height must be set before
		// buildGridView, which sizes every cell from them.
		this.width = ((CampaignActivity) getActivity()).getWidth();
		this.height = ((CampaignActivity) getActivity()).getHeight();
		context = getActivity();

		// Set title
		TextView majorLevelTitle = (TextView) rootView
				.findViewById(R.id.majorLvlTitle);
		majorLevelTitle.setText(getResources().getStringArray(
				R.array.productsName)[majorLvl]);

		buildGridView(inflater);

		// Reset here because returning from the back stack recreates the view, and taps must work
		// again.
		lvlIsClicked = false;

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		MenuMusicManager.prepare(getActivity());
		MenuMusicManager.start();

		// Any pause other than a back press or a game launch will pause the menu music.
		pauseMusic = true;

	}

	@Override
	public void onPause() {
		super.onPause();

		if (pauseMusic)
			MenuMusicManager.pause();
	}

	/**
	 * Clears the flag so that the onPause that follows leaves the music alone.
	 */
	public void onBackPressed() {
		pauseMusic = false;
	}

	private void buildGridView(LayoutInflater inflater) {

		LinearLayout ga = new LinearLayout(context);
		ga.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		ga.setOrientation(LinearLayout.HORIZONTAL);

		// Cells sizes
		// <the cell width is 0.273 times the width>
		int cell_width = (int) (0.273 * width);

		// <the cell height is 0.42 times the height>
		int cell_height = (int) (0.42 * height);

		// <define the size of child that fixes correctly in the screen>
		int cellSize = Math.min(cell_height, cell_width);

		for (int i = 0; i < 5; i++) {
			// The tag holds the zero-based index, and onClick reads it back to know which level
			// was tapped.
			View v = inflater.inflate(R.layout.grid_cell, null);
			v.setTag(i);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// With cellSize 302 the left margin is 24 and the other three are 30.
			params.setMargins((int) (cellSize * 0.08),
					(int) (cellSize * 0.1), (int) (cellSize * 0.1),
					(int) (cellSize * 0.1));
			v.setLayoutParams(params);
			v.setOnClickListener(this);

			// Configure stars
			LinearLayout stars = (LinearLayout) v
					.findViewById(R.id.minorLvlStars);

			params = new LinearLayout.LayoutParams((int) (0.06 * width),
					(int) (0.6 * cellSize));
			// Those margins are to correct the star spacing in each lvl cell
			params.setMargins(0, 0, -(int) (0.05 * cellSize), 0);

			// The negative right margin and the right padding work together to pull the star
			// images closer.
			stars.setPadding(0, 0, (int) (0.025 * cellSize), 0);
			stars.setLayoutParams(params);

			setStars(stars, i);

			// Configure background image
			LinearLayout minorLvl = (LinearLayout) v
					.findViewById(R.id.minorLvl);

			// The size of background is 0.8 times the cell size
			params = new LinearLayout.LayoutParams((int) (0.8 * cellSize),
					(int) (0.8 * cellSize));
			minorLvl.setLayoutParams(params);

			// Insert child to correct small line
			int linearLayoutId;

			// Integer division places indices 0, 1 and 2 in the first row and 3 and 4 in the
			// second.
			if (i / 3 == 0) {
				linearLayoutId = R.id.minorLine1;
			} else {
				linearLayoutId = R.id.minorLine2;
			}

			LinearLayout minorLine = (LinearLayout) frame
					.findViewById(linearLayoutId);

			minorLine.addView(v);

			// Set title
			TextView title = (TextView) v.findViewById(R.id.minorLvlTitle);
			// The label is one-based, while the tag and the Campaign index stay zero-based.
			title.setText(Integer.toString(i + 1));

			setStageLockState(v, i);
		}
	}

	private void setStageLockState(View v, int i) {
		/* Verifies if the level is locked */
		if (i == 0 || isUnlocked(i)) {
			v.findViewById(R.id.unlockedView).setVisibility(View.VISIBLE);
			v.findViewById(R.id.lockedVIew).setVisibility(View.GONE);
		} else {
			v.findViewById(R.id.unlockedView).setVisibility(View.GONE);
			v.findViewById(R.id.lockedVIew).setVisibility(View.VISIBLE);
		}

	}

	private void setStars(View layout, int i) {
		ImageView star1 = (ImageView) layout.findViewById(R.id.star1);
		ImageView star2 = (ImageView) layout.findViewById(R.id.star2);
		ImageView star3 = (ImageView) layout.findViewById(R.id.star3);

		// A result of 0 leaves the layout's default images. Any value other than 0, 1 or 2,
		// including a negative one, lights all three stars.
		switch (Campaign.getStars(context, majorLvl, i)) {
		case 0:
			break;

		case 1:
			star1.setImageResource(R.drawable.small_star_on);
			break;

		case 2:
			star1.setImageResource(R.drawable.small_star_on);
			star2.setImageResource(R.drawable.small_star_on);
			break;

		default:
			star1.setImageResource(R.drawable.small_star_on);
			star2.setImageResource(R.drawable.small_star_on);
			star3.setImageResource(R.drawable.small_star_on);
			break;
		}
	}
	
	public void setGamesClient(GoogleApiClient client) {
		this.client = client;
	}
	
	public GoogleApiClient getGamesClient() {
		return client;
	}

	@Override
	public synchronized void onClick(View v) {

		if (!lvlIsClicked) {
			lvlIsClicked = true;

			// The tag was set as an Integer, so parsing its string form gives back the index.
			int level = Integer.parseInt(v.getTag().toString());
			// On this path lvlIsClicked stays true until the dialog is cancelled.
			if (level != 0 && !(isUnlocked(level))) {
				MemoryDialog dialog = new MemoryDialog(
						context,
						getResources().getString(R.string.minor_lvl_locked_title),
						getResources().getString(
								R.string.minor_lvl_locked_message), true, false);
				dialog.setOnCancelListener(this);
				dialog.show();

			} else {
				// Play sound
				AppSoundManager.getInstance(
						getActivity().getApplicationContext()).buttonClick();

				// The music is stopped here, so pauseMusic is cleared to keep the next onPause
				// from pausing the stopped player.
				MenuMusicManager.stop();
				pauseMusic = false;

				GamePlay gamePlay = new GamePlay();
				Bundle bundle = new Bundle();

				bundle.putInt("majorLvl", majorLvl);
				bundle.putInt("minorLvl", level);

				gamePlay.setArguments(bundle);
				gamePlay.setGamesClient(client);
				
				// The game fragment takes the whole content area. Because it is added to the back
				// stack, Back returns here and rebuilds this view.
				getActivity()
						.getSupportFragmentManager()
						.beginTransaction()
						.replace(android.R.id.content, gamePlay, "gamePlay")
						.addToBackStack(null).commit();
			}
		}
	}

	/**
	 * This method verifies if the stage is unlocked
	 * 
	 * @param stage
	 * @return boolean
	 * */
	private boolean isUnlocked(int stage) {
		return Campaign.isStageUnlocked(context, majorLvl, stage);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the locked dialog makes the cells clickable again.
		lvlIsClicked = false;
	}
}
