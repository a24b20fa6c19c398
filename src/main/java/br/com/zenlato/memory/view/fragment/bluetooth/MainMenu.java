package br.com.zenlato.memory.view.fragment.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import br.com.zenlato.memory.R;
import br.com.zenlato.memory.audio.AppSoundManager;
import br.com.zenlato.memory.audio.MenuMusicManager;
import br.com.zenlato.memory.business.Globals;
import br.com.zenlato.memory.view.animation.Utils;

/**
 * Fragment to select create or join a bluetooth game.
 * 
 */
public class MainMenu extends Fragment implements OnClickListener {

	/** Preferences. */
	private SharedPreferences prefs;
	/** Handler. */
	private Handler handler;
	/** Nickname of player. */
	private String nickName;
	/** Verify if touch stops the music. */
	private boolean pauseMusic;
	/** Animattion of touched button. */
	private Animation animationButtonClick;
	/** To avoid more than one touch per click. */
	private boolean buttonIsClicked = false;
	/** Default nickname. */
	private String defaultNickName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView =	inflater.inflate(R.layout.activity_bluetooth, container, false);
		// Obter preferencia
		prefs = getActivity().getSharedPreferences(Globals.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		// Ler nickname padrao
		defaultNickName = getResources().getString(R.string.default_nickname);
		// Atulizar o tela com o o nome salvo
		nickName = prefs.getString(Globals.MULTIPLAYER_NICKNAME, defaultNickName);
		// Recuperar evento do botao para criar um jogo
		Button btCreateGame = (Button) rootView.findViewById(R.id.btCreateGame);
		btCreateGame.setOnClickListener(this);
		// Recuperar evento do botao para entrar em um jogo
		Button btJoinGame = (Button) rootView.findViewById(R.id.btJoinGame);
		btJoinGame.setOnClickListener(this);
		// Atualizar o nickname
		if (!nickName.equals(defaultNickName)) {
			EditText editNickName = (EditText) rootView.findViewById(R.id.nickname);
			editNickName.setText(nickName);
		}		
		// Instancia um novo handler
		handler = new Handler();
		// Carregar a animacao no botao
		animationButtonClick = Utils.getAnimatinButtonClick(getActivity().getApplicationContext());
		// Liberar botao para ser clicado
		buttonIsClicked = false;		
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Recuperar a mesma instancia
		MenuMusicManager.prepare(getActivity());
		MenuMusicManager.start();		
		// Stays true unless a navigation or back press clears it, so backgrounding the app pauses
		// the menu music.
		pauseMusic = true;
	}	
	
	@Override
	public void onPause() {
		super.onPause();
		// Verificar se para a musica
		if (pauseMusic) {
			MenuMusicManager.pause();
		}
	}	

	@Override
	public void onDestroyView() {
		// Remover eventos em espera
		handler.removeCallbacksAndMessages(null);		
		// Salvar o nick name
		saveNickname();	
		// Esconder o teclado
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The nickname field is looked up through the activity while this view is still attached,
		// before super.onDestroyView.
		imm.hideSoftInputFromWindow(((EditText) getActivity().findViewById(R.id.nickname)).getWindowToken(), 0);
		// Encerrar
		super.onDestroyView();		
	}	

	/**
	 * Chamado quando o botao voltar for pressionado.
	 */
	public void onBackPressed() {
		pauseMusic = false;
	}	

	@Override
	public synchronized void onClick(View v) {
		// Verificar estado do botao
		if (!buttonIsClicked) {
			// Blocks repeat taps. It is reset only when a new view is created, since this screen
			// is replaced after a click.
			buttonIsClicked = true;
			// Recuperar o botao clicado
			final Button buttonClicked = (Button) v;			
			// Animar o botao
			v.startAnimation(animationButtonClick);
			// Tocar o som
			AppSoundManager.getInstance(getActivity().getApplicationContext()).buttonClick();
			// Executar depois de um tempo
			Runnable task = new Runnable() {
				@Override
				public void run() {
					// Verificar qual botao foi clicado
					if (buttonClicked.getId() == R.id.btCreateGame) {
						onClickCreateGame();
					} else if (buttonClicked.getId() == R.id.btJoinGame) {
						onClickJoinGame();
					}
				}
			};

			// Agendar o Runnable
			handler.postDelayed(task, animationButtonClick.getDuration() * 2);
		}
	}

	/**
	 * Save the new nickname.
	 */
	private void saveNickname() {
		// Recuperar o campo do nickname
		EditText editNickName = (EditText) getActivity().findViewById(R.id.nickname);
		String newNickName = editNickName.getText().toString();

		// Atualizar se diferente
		if (!newNickName.equals(nickName) && !newNickName.equals("")) {
			prefs.edit().putString(Globals.MULTIPLAYER_NICKNAME, newNickName).commit();
		}
	}	

	/**
	 * Start a game, it changing to Create Game screen.
	 */
	public void onClickCreateGame() {
		CreateGame createGame = new CreateGame();		
		// Redirecionar
		getActivity().getSupportFragmentManager().beginTransaction().replace(android.R.id.content, createGame, "createGame")
				.addToBackStack(null).commit();
		// The next menu screen keeps the music playing, so this screen's onPause must not pause
		// it.
		pauseMusic = false;		
	}	

	/**
	 * Join a game with bluetooth devices.
	 */
	public void onClickJoinGame() {
		JoinGame joinGame = new JoinGame();		
		// Redirecionar
		getActivity().getSupportFragmentManager().beginTransaction().replace(android.R.id.content, joinGame, "joinGame")
				.addToBackStack(null).commit();
		pauseMusic = false;
	}
}
