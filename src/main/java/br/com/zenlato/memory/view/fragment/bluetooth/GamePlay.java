/*
 * Runs one two-player memory match over Bluetooth inside a fragment. The server device is player
 * 0: it builds the board, picks who starts and sends BEGIN_GAME. The client is player 1 and
 * rebuilds the same board from that payload in loadGame. Card events from the embedded GameBoard
 * drive turns and scores, and the public methods that take a message payload apply the other
 * device's moves. The State value and the per-player playAgain array decide what back presses,
 * lost connections and end-of-match answers do. Two timers hand the turn over while the screen is
 * not resumed and ask about a rematch after a finished match.
 */
package br.com.zenlato.memory.view.fragment.bluetooth;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.zenlato.memory.R;
import br.com.zenlato.memory.audio.AppSoundManager;
import br.com.zenlato.memory.audio.GameMusicManager;
import br.com.zenlato.memory.bluetooth.comunication.BTGameHandler;
import br.com.zenlato.memory.bluetooth.comunication.GameMessage;
import br.com.zenlato.memory.bluetooth.comunication.ParseMessage;
import br.com.zenlato.memory.bluetooth.comunication.TypeOfMessages;
import br.com.zenlato.memory.business.IGameBluetooth;
import br.com.zenlato.memory.business.Resources;
import br.com.zenlato.memory.view.animation.Utils;
import br.com.zenlato.memory.view.dialog.MemoProgressDialog;
import br.com.zenlato.memory.view.dialog.MemoryDialog;
import br.com.zenlato.memory.view.fragment.GameBoard;

import java.io.IOException;
import java.util.List;

public class GamePlay extends Fragment implements IGameBluetooth, GameBoard.GameBoardListener {

	/**
	 * Inflated layout; findViewById calls and setBackground all look up views through it.
	 */
	private View rootView;
	private GameBoard gameBoard;
	private TextView[] lblPlayer; // Nick Names das crianças
	private TextView[] txtScores; // Pontuações das crianças
	private Animation animationButtonClick;
	private MemoryDialog dialogLeaveGame; // Dialog de saida de jogo
	private MemoryDialog dialogReportLeaveGame; // Dialog de informar saida prematura do adversário
	private MemoryDialog dialogConnectionError; // Dialog de informar problema de Conexão
	private MemoryDialog dialogRefusalPlay;
	private MemoryDialog dialogPlayAgain;
	private MemoProgressDialog progress; // Barra de progresso
	private CountDownTimer countDown;
	private CountDownTimer finishCountDown;

	private boolean isServer; // Define se o dispositivo é o servidor da conexão Bluetooth
	/**
	 * Index 0 or 1 of the player whose turn it is; it indexes scores, txtScores and lblPlayer.
	 */
	private int currentPlayer; // Jogador da vez
	private int myPlayer; // Define qual é o jogador atual
	/**
	 * Board rows and columns per stage, read from resources and indexed by stage in createGame.
	 */
	private int[] rows;
	private int[] columns;
	/**
	 * Product set name per level, indexed by level when the server builds the board.
	 */
	private String[] levelName;
	private int[] scores; // Pontuação dos jogadores
	private int stage; // Qual a quantidade de cartas
	private int level; // Qual o nível do jogo
	private enum State {PLAYING, PAUSED, PLAY_AGAIN, FINISH, ABANDONED};
	private enum PlayAgainState {TBD, YES, NO};
	/**
	 * Rematch answer per player index; a new match starts only once both entries are YES.
	 */
	private PlayAgainState[] playAgain;
	/**
	 * Null until createGame sets PLAYING, so a connection error before that still shows its
	 * dialog.
	 */
	private State state;
	/**
	 * Every delayed UI action goes through this one handler, so onDestroyView can drop them all at
	 * once.
	 */
	private Handler handler;
	/**
	 * Milliseconds, so 30 seconds, before an idle turn is handed to the other player.
	 */
	private final static long TIMEOUT = 30000;
	/**
	 * Milliseconds, so 8 seconds, from showing the result to asking about a rematch.
	 */
	private final static long FINISH_TIMEOUT = 8000;

	private ImageView gameResult;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_game_play_bluetooth, container, false);
		handler = new Handler();

		animationButtonClick = Utils.getAnimatinButtonClick(getActivity().getApplicationContext());

		scores = new int[2];

		txtScores = new TextView[2];
		txtScores[0] = (TextView) rootView.findViewById(R.id.scorePlayer0);
		txtScores[1] = (TextView) rootView.findViewById(R.id.scorePlayer1);


		gameBoard = new GameBoard();
		gameBoard.setAct(getActivity());
		getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.gameBoard, gameBoard).commit();


		// Without arguments, level and stage stay 0 and isServer stays false, so the device acts
		// as the client.
		if (getArguments() != null) {
			level = getArguments().getInt("level", 0);
			stage = getArguments().getInt("stage", 0);
			isServer = getArguments().getBoolean("isServer", false);
		}

		rows = getResources().getIntArray(R.array.rows);
		columns = getResources().getIntArray(R.array.columns);
		levelName = getResources().getStringArray(R.array.products);

		gameResult = (ImageView) rootView.findViewById(R.id.gameResult);
		// Tapping the result image asks about a rematch at once and stops the 8-second timer, so
		// the question is not asked twice.
		gameResult.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stopFinishCountDown();
				showPlayAgainDialog();
			}
		});

		playAgain = new PlayAgainState[] {PlayAgainState.TBD, PlayAgainState.TBD};

		// Registers this fragment with the shared BTGameHandler before createGame sends anything.
		BTGameHandler.getInstance().setFragment(this);
		// Must come before setNickName, which uses myPlayer to pick the label for this device.
		myPlayer = (isServer ? 0 : 1);

		setNickName(); // Apresenta o nickname de cada participante
        createGame(); // Jogo se inicia, Servidor cria o jogo e o cliente apenas carrega o cenário criado pelo Servidor

		return rootView;
	}

	public void onResume() {
		super.onResume();
		// A turn timer is started only while the screen is not resumed, so coming back cancels it.
		stopCountDown();
		GameMusicManager.prepare(getActivity());
		GameMusicManager.start();
	}

	public void onPause() {
		super.onPause();
		// While the app is away on this player's turn, the turn timer passes the turn on after
		// TIMEOUT. It does not run during PLAY_AGAIN, FINISH or ABANDONED.
		if ((state == State.PAUSED || state == State.PLAYING) && (currentPlayer == myPlayer)) {
			startCountDown();
		}
		GameMusicManager.pause();
	}

	@Override
	public void onDestroyView() {
		stopCountDown();
		// The finish timer and posted tasks would otherwise reach this screen after it is gone.
		stopFinishCountDown();
		handler.removeCallbacksAndMessages(null);
		if (BTGameHandler.getInstance().getSocket().isConnected()) {
			// FINISH is set before the socket closes so that onConnectionError, if it is reached,
			// shows no dialog.
			state = State.FINISH;
			try {
				BTGameHandler.getInstance().getSocket().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		GameMusicManager.stop();
		super.onDestroyView();
	}

	@Override
	public void createGame() {
		if (isServer) {
			gameBoard.init(rows[stage], columns[stage], levelName[level]);
			// Math.random() times 100, cut to an int, gives 0 to 99, so the remainder mod 2 is 0
			// or 1. For example, 0.37 gives 37 and then player 1.
			int player = (int) (100 * Math.random()) % 2;
			GameMessage msg = new GameMessage(TypeOfMessages.BEGIN_GAME, ParseMessage.parseMessageBeginGame(player, rows[stage], columns[stage], level,
					gameBoard.getProducts(), gameBoard.getBackgrounds()));

			// BEGIN_GAME, LEAVE_GAME, CHANGE_PLAYER and CANCEL_GAME go to the other device and, as
			// getMessage(), to this device's own handler. TILE and ANOTHER_GAME go only to the other
			// device.
			BTGameHandler.getInstance().sendMessage(msg);
			BTGameHandler.getInstance().sendMessage(msg.getMessage());
		}
		// Only the server builds the board here. The client just marks itself as playing and waits
		// for the server's BEGIN_GAME, which is applied in loadGame.
		state = State.PLAYING;
	}

	/**
	 * On the client, createGame only resets state, so the new board comes from the server's next
	 * BEGIN_GAME.
	 */
	public void restartGame() {
		state = State.PLAYING;
		gameResult.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.game_result_off));
		gameResult.setVisibility(View.GONE);
		// Both answers go back to TBD so that old answers cannot start another rematch.
		playAgain = new PlayAgainState[] {PlayAgainState.TBD, PlayAgainState.TBD};
		createGame();
		hideProgressDialog();
	}

	@Override
	public void loadGame(Object data) {
		// The params hold, in order: starting player, rows, columns, level, product list and
		// background list.
		Object[] params = ParseMessage.parseMessageBeginGame(data.toString());

		state = State.PLAYING;
		gameResult.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.game_result_off));
		gameResult.setVisibility(View.GONE);

		int player = Integer.parseInt(params[0].toString()); // Jogador da vez
		// These locals hide the rows and columns fields; the board takes its size only from the
		// message.
		int rows = Integer.parseInt(params[1].toString()); // Linhas do Tabuleiro
		int columns = Integer.parseInt(params[2].toString()); // Colunas do Tabuleiro
		// The field is set before setBackground, which reads level to choose the background.
		level = Integer.parseInt(params[3].toString()); // Nível do jogo
		@SuppressWarnings("unchecked")
		List<String> products = (List<String>) params[4]; // Imagens do tabuleiro
		@SuppressWarnings("unchecked")
		List<String> backgrounds = (List<String>) params[5]; // Backgrounds

		scores[0] = scores[1] = 0;
 		txtScores[0].setText("0");
		txtScores[1].setText("0");

		playAgain = new PlayAgainState[] {PlayAgainState.TBD, PlayAgainState.TBD};

		setPlayer(player);
		setBackground(rootView);
		gameBoard.loadScenario(rows, columns, products, backgrounds);
		// Closes the "creating game" progress shown after a yes answer to the rematch question.
		hideProgressDialog();
	}

	@Override
	public void exitGame() {
		// Dialogs are dismissed before the back stack is popped, so none stays open over the next
		// screen.
		dismissDialogs();
		getActivity().getSupportFragmentManager().popBackStackImmediate();
	}

	/**
	 * The copy sent back to this device carries myPlayer, so onPlayerLeaveGame takes its own-exit
	 * branch when it gets it.
	 */
	public void sendMessagesExitGame() {
		GameMessage msg = new GameMessage(TypeOfMessages.LEAVE_GAME, Integer.toString(myPlayer));
		BTGameHandler.getInstance().sendMessage(msg);
		BTGameHandler.getInstance().sendMessage(msg.getMessage());
	}

	/**
	 * Repare que, o método diferencia o adversário do meu jogador a partir da variável 'myPlayer'
	 */
	private void setNickName() {
		lblPlayer = new TextView[2];
		lblPlayer[0] = (TextView) rootView.findViewById(R.id.lblPlayer0);
		lblPlayer[1] = (TextView) rootView.findViewById(R.id.lblPlayer1);
		// Only this device's label is set here; setNicknameAdversary fills in the other one.
		lblPlayer[myPlayer].setText(getString(R.string.my_nickname));
	}

	private void setBackground(View view) {
		View v = view.findViewById(R.id.parentView);
		Resources resources = new Resources(getActivity());
		List<Integer> bgs = resources.getImageBackgroundLevel();
		// The level must be a valid index into the background list.
		v.setBackgroundResource(bgs.get(level));
	}

	/**
	 * PLAY_AGAIN re-asks the rematch question, FINISH leaves directly, and any other state,
	 * including PAUSED, opens the leave dialog.
	 */
	public void onBackPressed() {
		if (state == State.PLAY_AGAIN) {
			stopFinishCountDown();
			showPlayAgainDialog();
		} else if (state == State.FINISH) {
			exitGame();
		} else {
			showDialogLeaveGame();
		}
	}

	@Override
	public void onClickCard(int row, int column) {
		// A click is sent only on this player's turn, and only to the other device, as a TILE row
		// and column.
		if (currentPlayer == myPlayer) {
			GameMessage msg = new GameMessage(TypeOfMessages.TILE, ParseMessage.parseMessageTile(row, column));
			BTGameHandler.getInstance().sendMessage(msg);
		}
	}

	@Override
	public void onErrorCard() {
		AppSoundManager.getInstance(getActivity()).errorCard();

		// A miss passes the turn: 0 becomes 1 and 1 becomes 0.
		currentPlayer = (1 - currentPlayer); // Alterna o jogador
		if (currentPlayer == myPlayer) { // Se for a minha vez, aguarde click
			gameBoard.setTurn(true);
			// The timer is needed only when the screen is not resumed, because onPause starts one
			// otherwise.
			if (!isResumed()) {
				startCountDown();
			}
		} else // Se não, desabilite os click's
			gameBoard.setTurn(false);
		setLayoutPlayers(); // Define layout da tela de acordo com o "jogador da vez"

	}

	@Override
	public void onHitCard() {
		AppSoundManager.getInstance(getActivity()).hitCard();

		// Each match is worth 250 points, and the turn stays with currentPlayer. Three hits in a
		// row give 750.
		scores[currentPlayer] += 250;
		txtScores[currentPlayer].setText(Long.toString(scores[currentPlayer]));
	}

	@Override
	public void onHitAllCards() {
		// Set at once, before the delayed result appears, so a back press in between already opens
		// the rematch question.
		state = State.PLAY_AGAIN;
		Runnable r = new Runnable() {
			public void run() {
				// Scores are compared from this device's view: higher wins, equal draws, and
				// anything else loses.
				if (scores[myPlayer] > scores[1 - myPlayer]) {
					AppSoundManager.getInstance(getActivity()).hitAllCards();
					gameResult.setImageResource(R.drawable.message_you_win);
				} else if (scores[myPlayer] == scores[1 - myPlayer]) {
					AppSoundManager.getInstance(getActivity()).hitAllCards();
					gameResult.setImageResource(R.drawable.message_you_draw);
				} else {
					AppSoundManager.getInstance(getActivity()).youLost();
					gameResult.setImageResource(R.drawable.message_you_lost);
				}
				gameResult.setVisibility(View.VISIBLE);
				gameResult.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.game_result));
				startFinishCountDown();
			}
		};
		// The result appears 800 ms after the last match is found.
		handler.postDelayed(r, 800);
	};

	// Configura o nick do adversário e apresenta
	public void setNicknameAdversary(Object nickname) {
		lblPlayer[1 - myPlayer].setText(nickname.toString());
	}

	// Recebe um jogada do adversário e dispara evento para view
	public void dispatchClickCard(Object msg) {
		Object[] params = ParseMessage.parseMessageTile(msg.toString());
		// Only the first character of each field is read, so row and column indexes must be single
		// digits. For example, "3" gives 3.
		int row = Integer.parseInt(params[0].toString().substring(0, 1));
		int col = Integer.parseInt(params[1].toString().substring(0, 1));
		gameBoard.flipCard(row, col);
	}

	public void dispatchAnotherGame() {
		// ANOTHER_GAME is sent only by the client, so on receipt index 1 is the client. The game
		// restarts here only if this device has already answered yes.
		playAgain[1] = PlayAgainState.YES;
		if (playAgain[0] == PlayAgainState.YES) {
			restartGame();
		}
	}

	/**
	 * When p equals myPlayer, this is this device's own CANCEL_GAME coming back, so it leaves.
	 */
	public void dispatchCancelGame(Object player) {
		int p = Integer.parseInt(player.toString());
		if (p == myPlayer) {
			exitGame();
		} else {
			playAgain[1 - myPlayer] = PlayAgainState.NO;
			// If this device has not answered yet, the refusal is shown later, when playAgain
			// finds the other entry set to NO.
			if (playAgain[myPlayer] == PlayAgainState.YES) {
				showRefusalPlayDialog();
			}
		}
	}

	/**
	 * Server says yes first: [0] becomes YES, and the game restarts when ANOTHER_GAME arrives.
	 * Client says yes first: ANOTHER_GAME is sent, and the server restarts when it answers yes
	 * here.
	 */
	public void playAgain() {
		playAgain[myPlayer] = PlayAgainState.YES;
		Log.i("PORTUGAL", "PLAY ANOTHER GAME");
		if (playAgain[1 - myPlayer] == PlayAgainState.NO) {
			showRefusalPlayDialog();
		} else {
			if (!isServer) {
				GameMessage msg = new GameMessage(TypeOfMessages.ANOTHER_GAME, "null");
				BTGameHandler.getInstance().sendMessage(msg);
			} else if (playAgain[1 - myPlayer] == PlayAgainState.YES) {
				restartGame();
			}
		}
	}

	/**
	 * FINISH stops back presses and connection errors from opening dialogs. The CANCEL_GAME copy
	 * carrying myPlayer comes back to dispatchCancelGame, which exits.
	 */
	public void dontPlayAgain() {
		state = State.FINISH;
		playAgain[myPlayer] = PlayAgainState.NO;
		GameMessage msg = new GameMessage(TypeOfMessages.CANCEL_GAME, Integer.toString(myPlayer));
		BTGameHandler.getInstance().sendMessage(msg);
		BTGameHandler.getInstance().sendMessage(msg.getMessage());
	}

	// Recebe o "jogador da vez" e configura layout da tela e componentes de acordo
	public void setPlayer(Object data) {
		currentPlayer = Integer.parseInt(data.toString());

		if (currentPlayer == myPlayer) { // Se for a minha vez, aguarde click
			// Clicks are allowed only on the board of the player whose turn it is.
			gameBoard.setTurn(true);
			if (!isResumed()) {
				startCountDown();
			}
		} else // Se não, desabilite os click's
			gameBoard.setTurn(false);
			setLayoutPlayers(); // Define layout da tela de acordo com o "jogador da vez"
			gameBoard.forceHideCards();
	}

	// Define layout da tela de acordo com o "jogador da vez"
	private void setLayoutPlayers() {
		// The player whose turn it is shows in yellow, the other in white.
		lblPlayer[currentPlayer].setTextColor(Color.parseColor("#FFFF00"));
		lblPlayer[1 - currentPlayer].setTextColor(Color.parseColor("#FFFFFF"));
	}

	// ***********************************************************************************************************
	// Gerecia Dialogs
	// ***********************************************************************************************************

	/**
	 * Mostra dialog de 'Volta ao menu inicial'
	 */
	public void showDialogLeaveGame() {
		// PAUSED is set just before showing, and cancelling puts PLAYING back, even if the match
		// had ended.
		gameBoard.stopAnimationInitial();
		dialogLeaveGame = new MemoryDialog(getActivity(), getResources().getString(R.string.leaveGameTitle),
				getResources().getString(R.string.leaveGameMessage), true, true);
		dialogLeaveGame.setPositiveButton(null, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.startAnimation(animationButtonClick);
				AppSoundManager.getInstance(getActivity()).buttonClick();
				Runnable r = new Runnable() {
					public void run() {
						// ABANDONED stops onConnectionError from showing a second dialog while the
						// game is being left.
						state = State.ABANDONED;
						sendMessagesExitGame();
						dialogLeaveGame.dismiss();
					}
				};
				// The action waits twice the click animation's length, so the button animation is
				// seen first.
				handler.postDelayed(r, animationButtonClick.getDuration() * 2);
			}
		});

		dialogLeaveGame.setNegativeButton(null, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.startAnimation(animationButtonClick);
				AppSoundManager.getInstance(getActivity()).buttonClick();
				Runnable r = new Runnable() {
					public void run() {
						dialogLeaveGame.cancel();
					}
				};
				handler.postDelayed(r, animationButtonClick.getDuration() * 2);
			}
		});
		dialogLeaveGame.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				state = State.PLAYING;
			}
		});
		state = State.PAUSED;
		dialogLeaveGame.show();
	}

	/**
	 * Mostra dialog dizendo que uma das crianças saiu do jogo, e portanto o jogo será encerrado.
	 */
	public void onPlayerLeaveGame(Object data) {
		int player = Integer.parseInt(data.toString());
		// The copy of this device's own LEAVE_GAME leaves at once without a dialog.
		if (player == myPlayer)
			exitGame();
		else {
			gameBoard.stopAnimationInitial();
			dialogReportLeaveGame = new MemoryDialog(getActivity(),
					getResources().getString(R.string.reportLeaveGameTitle),
					getResources().getString(R.string.reportLeaveGameMessage), true, false);
			dialogReportLeaveGame.setPositiveButton(null, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					v.startAnimation(animationButtonClick);
					AppSoundManager.getInstance(getActivity()).buttonClick();
					Runnable r = new Runnable() {
						public void run() {
							exitGame();
						}
					};
					handler.postDelayed(r, animationButtonClick.getDuration() * 2);
				}
			});
			dialogReportLeaveGame.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					exitGame();
				}
			});
			dialogReportLeaveGame.show();
		}
	}

	/**
	 * Mostra uma mensagem informando problema de conexão e encerra o jogo, retornando ao menu inicial.
	 */
	public void onConnectionError() {
		// After a finished or abandoned game, a dropped link is expected and shows nothing.
		if ((state != State.FINISH) && (state != State.ABANDONED)) {
			dialogConnectionError = new MemoryDialog(getActivity(),
					getResources().getString(R.string.bt_socket_error_title),
					getResources().getString(R.string.bt_socket_error_message), true, false);
			dialogConnectionError.setPositiveButton(null, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					v.startAnimation(animationButtonClick);
					AppSoundManager.getInstance(getActivity()).buttonClick();
					Runnable r = new Runnable() {
						public void run() {
							exitGame();
						}
					};
					handler.postDelayed(r, animationButtonClick.getDuration() * 2);
				}
			});
			dialogConnectionError.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					exitGame();
				}
			});
			dialogConnectionError.show();
		}
	}

	/**
	 * Método que esconde dialogs, independentemente se estiverem visíveis ou não.
	 */
	private void dismissDialogs() {
		if (dialogLeaveGame != null)
			dialogLeaveGame.dismiss();
		if (dialogReportLeaveGame != null)
			dialogReportLeaveGame.dismiss();
		if (dialogConnectionError != null)
			dialogConnectionError.dismiss();
		if (dialogRefusalPlay != null)
			dialogRefusalPlay.dismiss();
		if (dialogPlayAgain != null)
			dialogPlayAgain.dismiss();
	}

	/**
	 * Each call builds a new timer and stores it in countDown, so stopCountDown cancels only the
	 * latest one.
	 */
	private void startCountDown() {
		countDown = new CountDownTimer(TIMEOUT, 1000) {

			// Ticks are unused; only onFinish matters.
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				// When the timer expires, CHANGE_PLAYER names the other player as the one whose turn
				// it is. With currentPlayer 0 it sends "1".
				GameMessage msg = new GameMessage(TypeOfMessages.CHANGE_PLAYER, Integer.toString(1 - currentPlayer));
				BTGameHandler.getInstance().sendMessage(msg);
				BTGameHandler.getInstance().sendMessage(msg.getMessage());
			}
		}.start();
	}

	private void stopCountDown() {
		if (countDown != null) {
			countDown.cancel();
		}
	}

	/**
	 * Started once the result is shown; unless the player taps the result first, the question
	 * comes after 8 seconds.
	 */
	private void startFinishCountDown() {
		finishCountDown = new CountDownTimer(FINISH_TIMEOUT, 1000) {

			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				showPlayAgainDialog();
			}
		}.start();
	}

	private void stopFinishCountDown() {
		if (finishCountDown != null) {
			finishCountDown.cancel();
		}
	}

	/**
	 * A new dialog is built on every call, and back is disabled, so it can only close through yes
	 * or no.
	 */
	private void showPlayAgainDialog() {
		dialogPlayAgain = new MemoryDialog(getActivity(), getResources().getString(R.string.reportPlayAgainTitle),
				getResources().getString(R.string.reportPlayAgainMessage), true, true);
		dialogPlayAgain.setPositiveButton(getResources().getString(R.string.yes),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						v.startAnimation(animationButtonClick);
						AppSoundManager.getInstance(getActivity()).buttonClick();
						Runnable r = new Runnable() {
							public void run() {
								// The progress dialog is shown before playAgain, which may close
								// it again through restartGame or showRefusalPlayDialog.
								showProgressDialog();
								playAgain();
	                            dialogPlayAgain.dismiss();
							}
						};
						handler.postDelayed(r, animationButtonClick.getDuration() * 2);
					}
				});

		dialogPlayAgain.setNegativeButton(getResources().getString(R.string.no),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						v.startAnimation(animationButtonClick);
						AppSoundManager.getInstance(getActivity()).buttonClick();
						Runnable r = new Runnable() {
							public void run() {
								dontPlayAgain();
								dialogPlayAgain.dismiss();
							}
						};
						handler.postDelayed(r, animationButtonClick.getDuration() * 2);
					}
				});

		dialogPlayAgain.disableBackEvent();
		dialogPlayAgain.show();
	}

	/**
	 * Any progress dialog is closed first so it does not cover this message. This dialog reuses
	 * the leave-game title and text.
	 */
	private void showRefusalPlayDialog() {
		hideProgressDialog();
		dialogRefusalPlay = new MemoryDialog(getActivity(), getResources().getString(R.string.reportLeaveGameTitle),
				getResources().getString(R.string.reportLeaveGameMessage), true, false);
		dialogRefusalPlay.setPositiveButton(null, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.startAnimation(animationButtonClick);
				AppSoundManager.getInstance(getActivity()).buttonClick();
				Runnable r = new Runnable() {
					public void run() {
						exitGame();
					}
				};
				handler.postDelayed(r, animationButtonClick.getDuration() * 2);
			}
		});
		dialogRefusalPlay.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				exitGame();
			}
		});
		dialogRefusalPlay.show();
	}


	private void showProgressDialog() {
		// Built once and reused; cancelling the wait opens the rematch question again.
		if (progress == null) {
			progress = new MemoProgressDialog(getActivity(), getResources().getString(R.string.create_game_message));
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showPlayAgainDialog();
				}
			});
		}
		if ((progress != null) && (!progress.isShowing())) {
			progress.show();
		}
	}

	private void hideProgressDialog() {
		if ((progress != null) && (progress.isShowing())) {
			progress.dismiss();
		}
	}
}
