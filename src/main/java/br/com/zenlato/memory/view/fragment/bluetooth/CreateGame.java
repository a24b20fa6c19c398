/*
 * Lets the host of a Bluetooth match pick one of five levels and one of five stages, then start
 * hosting. The choices are loaded from shared preferences in onCreateView and written back in
 * onPause. The create button waits for its click animation and checks Bluetooth. It then starts a
 * CreateGameThread through the shared BTGameHandler and shows a cancellable progress dialog.
 * startGame swaps in a GamePlay fragment tagged gamePlay that runs as server. isButtonClicked
 * blocks repeated taps while an attempt is pending, and pauseMusic decides whether onPause pauses
 * the menu music.
 */
package br.com.zenlato.memory.view.fragment.bluetooth;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import br.com.zenlato.memory.R;
import br.com.zenlato.memory.audio.AppSoundManager;
import br.com.zenlato.memory.audio.MenuMusicManager;
import br.com.zenlato.memory.bluetooth.comunication.BTGameHandler;
import br.com.zenlato.memory.bluetooth.comunication.CreateGameThread;
import br.com.zenlato.memory.business.Bluetooth;
import br.com.zenlato.memory.business.Globals;
import br.com.zenlato.memory.view.activity.BluetoothActivity;
import br.com.zenlato.memory.view.animation.Utils;
import br.com.zenlato.memory.view.dialog.MemoProgressDialog;

/**
 * Fragment para criação de um jogo do tipo [cliente vs servidor].
 *
 */
public class CreateGame extends Fragment implements View.OnClickListener, DialogInterface.OnCancelListener{

    private Animation animationButtonClick;

    private int width;
    private int height;

    private Handler handler;
    private SharedPreferences prefs;

    /**
     * True after each resume; onBackPressed and startGame clear it so that onPause leaves the
     * music alone in those cases.
     */
    private boolean pauseMusic;

    /**
     * The five level views and five stage buttons, indexed by the number in their tags.
     */
    private View levels[], stages[];

    private View rootView;

    /**
     * Selected indices 0 to 4; they index levels and stages directly, so a stored preference
     * outside that range makes the refresh methods throw.
     */
    private int stage, level;

    private MemoProgressDialog progress;

    /**
     * The last create thread started; stopCreate cancels it.
     */
    private CreateGameThread createGameThread;

    private boolean isButtonClicked = false;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_create_game, container, false);

        // Obtem o tamanho de tela do usuário, para que possa ser ajustado as opções para qualquer dispositivo
        width = ((BluetoothActivity) getActivity()).getWidth();
        // The host activity must be a BluetoothActivity, or these casts throw ClassCastException.
        height = ((BluetoothActivity) getActivity()).getHeight();
        
        // Both arrays must be built before the refresh calls below, which index into them.
        buildLevels(inflater);
        buildStages(inflater);

        // Defaults to level 0 and stage 0 when nothing is stored yet.
        prefs = getActivity().getSharedPreferences(Globals.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        level = prefs.getInt(Globals.CREATE_GAME_LEVEL, 0);
        stage = prefs.getInt(Globals.CREATE_GAME_STAGE, 0);

        refreshImageLevel();
        refreshImageStage();

        Button btnCreateGame = (Button) rootView.findViewById(R.id.btnCreateGame);
        btnCreateGame.setOnClickListener(this);

        handler = new Handler();
        this.animationButtonClick = Utils.getAnimatinButtonClick(getActivity());
        
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        MenuMusicManager.prepare(getActivity());
        MenuMusicManager.start();
        
        // Reset on every resume, so an earlier back press or game start no longer stops the next
        // pause from pausing the music.
        pauseMusic = true;
        
        // Releases the tap guard if the screen was left with a create attempt pending.
        isButtonClicked = false;
    }

    @Override
    public void onDestroyView() {
        // A create task still pending from a tap must not run once this screen is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // preferências do usuário...
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(Globals.CREATE_GAME_LEVEL, level);
        editor.putInt(Globals.CREATE_GAME_STAGE, stage);
        // commit writes synchronously, so the choice is stored before the fragment goes away.
        editor.commit();

        // Leaving the screen cancels any create attempt in progress.
        stopCreate();

        if (pauseMusic) {
            MenuMusicManager.pause();
        }
    }

    /**
     * Método responsável por resolver o problema de quando se clica em "voltar".
     *
     * Normalmente a opção de "voltar" faz a aplicação para nossa musica.
     * Mais porém com este metodo a musica não para quando selecionamos
     * a opçoao "voltar".
     */
    public void onBackPressed(){
        pauseMusic = false;
    }

    private void buildLevels(LayoutInflater inflater) {

        this.levels = new View[5];

        LinearLayout containerLevel = (LinearLayout) rootView.findViewById(R.id.containerLevel);

        // A width of 0 with weight 20 on each of the five views splits the row evenly.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 20);

        // Margins are 1% of screen width and 0.5% of screen height; the same params object is
        // shared by all five views.
        params.setMargins(
                (int) (0.01 * width), (int) (0.005 * height),
                (int) (0.01 * width), (int) (0.005 * height)
                        );

        for (int i = 0; i < 5; i++) {

            View majorLvl = inflater.inflate(R.layout.layout_create_game_level, null);
            majorLvl.setTag("level_" + i);
            majorLvl.setLayoutParams(params);

            // The unselected background is a fixed numeric id plus the index; refreshImageLevel
            // uses the same base, so the two must agree.
            majorLvl.setBackgroundResource(2130838233 + i);
            majorLvl.setOnClickListener(this);

            ImageView image = (ImageView) majorLvl.findViewById(R.id.majorLvlImage);
            image.setBackgroundResource(2130838092 + i);
            // Image ids step by 6 per level from a fixed base.
            image.setImageResource(2130838062 + (i * 6));

            containerLevel.addView(majorLvl);

            this.levels[i] = majorLvl;
        }
    }

    private void buildStages(LayoutInflater inflater) {
        this.stages = new View[5];

        LinearLayout containerLevel = (LinearLayout) rootView.findViewById(R.id.containerStage);

        // Stage cells are square and take the smaller of 20% of width and 20% of height. On a 1280
        // x 720 screen that is min(256, 144) = 144, giving buttons of (int)(0.8 * 144) = 115 px,
        // side margins of 14 and top and bottom margins of 1.
        int cell_width = (int) (0.2 * width);
        int cell_height = (int) (0.2 * height);
        int cellSize = Math.min(cell_height, cell_width);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                (int) (0.8 * cellSize), (int) (0.8 * cellSize));

        params.setMargins(
                (int) (0.1 * cellSize), (int) (0.01 * cellSize),
                (int) (0.1 * cellSize), (int) (0.01 * cellSize)
                        );

        // obter densidade (HDPI, MDPI, ...).
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();

        for (int i = 0; i < 5; i++) {


            Button stage = new Button(getActivity());
            stage.setTag("stage_" + i);
            stage.setLayoutParams(params);
            // The label is the 1-based stage number; the text size below divides the dimension's
            // pixel value by scaledDensity, so setting it in sp gives back that pixel size.
            stage.setText(Integer.toString(i + 1));

            // ajusta tamanho da fonte.
            stage.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    getResources().getDimension(R.dimen.fontSizeLarge) / metrics.scaledDensity
                            );

            stage.setTextColor(Color.WHITE);
            stage.setTypeface(Typeface.DEFAULT_BOLD);

            stage.setBackgroundResource(R.drawable.stage_back_minor_selection);
            stage.setOnClickListener(this);

            containerLevel.addView(stage);

            this.stages[i] = stage;
        }
    }

    private void onCreateGameClick(View v) {

        v.startAnimation(animationButtonClick);
        AppSoundManager.getInstance(getActivity().getApplicationContext()).buttonClick();

        Runnable task = new Runnable() {
            @Override
            public void run() {
                tryToCreateGame();
            }
        };
        // tryToCreateGame runs after twice the animation's duration, so the click animation plays
        // before any dialog appears; onDestroyView removes the task if the screen goes first.
        handler.postDelayed(task, animationButtonClick.getDuration() * 2);
    }

    /**
     * createGame runs only when Bluetooth is enabled and requestBluetoothDiscoverable returns
     * false.
     */
    public void tryToCreateGame() {

        // habilita bluetooth
        if (Bluetooth.isEnabled()) {

            // habilita visibilidade
            if (!Bluetooth.requestBluetoothDiscoverable(getActivity())) {

                // tenty to create game
                createGame();
            }
        } else {
            // Nothing is created, so the create button must take a tap again.
            isButtonClicked = false;
        }
    }

    public void createGame() {

        BTGameHandler gameHandler = BTGameHandler.getInstance();
        // Registers this fragment with the shared BTGameHandler before the thread is started.
        gameHandler.setFragment(this);

        /*THREAD CRIAR JOGO*/
        createGameThread = new CreateGameThread(gameHandler);
        createGameThread.start();

        // The dialog is built once and reused on later attempts; cancelling it runs onCancel,
        // which stops the thread.
        if (progress == null) {
            progress = new MemoProgressDialog(getActivity(), getResources().getString(R.string.create_game_message));
            progress.setOnCancelListener(this);
        }

        if (progress != null) {
            if (!progress.isShowing()) {
                progress.show();
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the progress dialog ends the attempt.
        this.stopCreate();
        isButtonClicked = false;
    }

    /**
     * Works with no attempt pending, since the thread and the dialog are both checked for null;
     * called from onPause and onCancel.
     */
    public void stopCreate(){
        /*PARA THREAD CRIAR JOGO*/
        if (createGameThread != null) {
            createGameThread.cancel();
        }
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        isButtonClicked = false;
    }

    @Override
    public synchronized void onClick(View v) {
        
        // This guards against double taps. Level and stage taps release the guard at once, while
        // the create button keeps it set until the attempt is cancelled or stopped, or Bluetooth
        // is found off.
        if(!isButtonClicked){
           
            isButtonClicked = true;
            
            // Only the create button is matched by id; every other view is told apart by its tag
            // prefix.
            switch (v.getId()) {
            case R.id.btnCreateGame:
                onCreateGameClick(v);
                break;
            default:
                if (v.getTag().toString().contains("level")) {
                    levelClick(v);
                } else if (v.getTag().toString().contains("stage")) {
                    stageClick(v);
                }
                isButtonClicked = false;
                break;
            }
        }
    }

    public void startGame() {

        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }

        // Passes the chosen level and stage with isServer true; the tag gamePlay is the one
        // GameBoard.onAttach looks up for its listener.
        Bundle bundle = new Bundle();
        bundle.putInt("level", level);
        bundle.putInt("stage", stage);
        bundle.putBoolean("isServer", true);

        GamePlay gamePlay = new GamePlay();
        gamePlay.setArguments(bundle);

        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, gamePlay, "gamePlay")
                .addToBackStack(null)
                .commit();

        // The music is stopped here, so pauseMusic is cleared to keep onPause from pausing it
        // again.
        MenuMusicManager.stop();

        pauseMusic = false;
    }

    private void levelClick(View v) {
        // A tag such as level_3 splits at the underscore into index 3.
        level = Integer.parseInt(v.getTag().toString().split("_")[1]);
        refreshImageLevel();
    }

    private void stageClick(View v) {
        // stage_0 gives index 0, the button labelled 1.
        stage = Integer.parseInt(v.getTag().toString().split("_")[1]);
        refreshImageStage();
    }

    private void refreshImageLevel() {

        // Resets all five views to their unselected backgrounds, then gives the chosen one a
        // background taken from a second base id plus level.
        for (int i = 0; i < this.levels.length; i++) {
            this.levels[i].setBackgroundResource(2130838233 + i);
        }

        // seleciona opçcao escolhida pelo usuario.
        this.levels[level].setBackgroundResource(2130838228 + level);
    }

    private void refreshImageStage() {

        // Same reset-then-select pattern as refreshImageLevel, using named drawables.
        for (int i = 0; i < this.stages.length; i++) {
            this.stages[i].setBackgroundResource(R.drawable.stage_back_minor_selection);
        }

        // seleciona opçcao escolhida pelo usuario.
        this.stages[stage].setBackgroundResource(R.drawable.stage_back_minor_selected);
    }
}
