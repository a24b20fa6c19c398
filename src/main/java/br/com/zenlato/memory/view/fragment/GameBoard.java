/*
 * Runs a pair-matching board. init picks random product and background names in pairs.
 * loadScenario turns those names into a row-by-column grid of Card views, sizes the grid to the
 * board, and plays an opening reveal with a three-step countdown. Taps go through onClick, which
 * flips a card only when the board is unlocked and it is the user's turn, while flipCard(int, int)
 * flips by grid position without those checks. Each flip is reported to the gamePlay fragment's
 * listener, and hits count toward row * column / 2 pairs.
 */
package br.com.zenlato.memory.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import br.com.zenlato.memory.R;
import br.com.zenlato.memory.business.Resources;
import br.com.zenlato.memory.view.control.Card;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GameBoard extends Fragment implements View.OnClickListener {

	/**
	 * Timings in milliseconds, which add up in startBeginAnimation: hideCard gets 2500 + 200 =
	 * 2700, and the board unlocks and the reveal counts as finished at 2500 + 200 + 200 = 2900.
	 */
	public static final long DURATION_SHOW_CARD_IN_BEGIN_ANIMATION = 2500;
	public static final long DURATION_SHOW_CARD_IN_GAME = 600;
	public static final long DURATION_SHOW_CARD_ANIMATION = 200;
	public static final long DURATION_HIDE_CARD_ANIMATION = 200;

	/**
	 * Fraction of a cell's side used as margin on each edge; resizeCards takes it off the side
	 * twice.
	 */
	private static final float MARGIN = 0.05f;

	/**
	 * Grid indexed [row][column] and rebuilt by generateCards; each Card's tag holds "r-c" so
	 * flipCard can map a view back to its cell.
	 */
	private Card[][] cards;
	/**
	 * Cards of the pair in progress; firstCard is set by the first flip and both are cleared after
	 * the second, so a null firstCard means no card is waiting for a match.
	 */
	private Card firstCard;
	private Card secondCard;

	private ImageView countDown;
	private LinearLayout board;

	/**
	 * Matched pairs in the current scenario, reset by loadScenario.
	 */
	private int amountHits;
	private int row;
	private int column;
	/**
	 * While true, onClick ignores taps; flipCard(int, int) does not check it.
	 */
	private boolean lock;

	private List<String> products;
	private List<String> backgrounds;
	private View rootView;
	private Handler handler;
	/**
	 * Holds only the countdown frames and the reveal-finished task, so stopAnimationInitial can
	 * drop them without touching the unlock tasks on handler.
	 */
	private Handler handlerAnimationInitial;
	private FragmentActivity act;

	private GameBoardListener callback;
	private Vibrator vibrator;

	// Flag que indica se é ou a vez do usuário jogar.
	private boolean turn;

	/**
	 * Set false when the reveal starts and true once it ends or is stopped; setTurn uses it to
	 * pick the vibration delay, and stopAnimationInitial uses it to decide whether cards still
	 * need hiding.
	 */
	private boolean animationInitialFinished;

	public FragmentActivity getAct() {
		return act;
	}

	public void setAct(FragmentActivity act) {
		this.act = act;
	}

	/**
	 * Callbacks fired from flipCard: onClickCard on every accepted flip, then onHitCard or
	 * onErrorCard on each second card, and onHitAllCards when hits reach the pair count.
	 */
	public interface GameBoardListener {
		void onHitCard();

		void onErrorCard();

		void onHitAllCards();

		void onClickCard(int row, int colum);
	}

	public GameBoard() {
		super();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		handler = new Handler();
		handlerAnimationInitial = new Handler();
		// getAct() must already be set through setAct, since the vibrator and the listener lookup
		// both go through it rather than through the activity argument; a gamePlay fragment that
		// is not a GameBoardListener makes the cast throw.
		vibrator = (Vibrator) getAct().getSystemService(Context.VIBRATOR_SERVICE);

		try {
			callback = (GameBoardListener) getAct().getSupportFragmentManager().findFragmentByTag("gamePlay");
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement GameBoardListener");
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_game_board, container, false);
		board = (LinearLayout) rootView.findViewById(R.id.board);
		countDown = (ImageView) rootView.findViewById(R.id.countDown);

		// Deferred until after the board's first layout pass so getWidth and getHeight are no
		// longer zero; before any scenario is loaded, row and column are zero and nothing is
		// sized.
		board.post(new Runnable() {
			@Override
			public void run() {
				resizeCards();
			}
		});

		return rootView;

	}

	@Override
	public void onPause() {
		super.onPause();
		// Drops the countdown and, if the reveal was still running, hides every card.
		stopAnimationInitial();
	}

	/**
	 * Método responsável por selecionar, randomicamente, as cartas a serem utilizadas no jogo.
	 * 
	 * @param row
	 *            amount of rows
	 * @param column
	 *            amount of columns
	 * @param level
	 *            level to get cards structures
	 */
	public void init(int row, int column, String level) {
		// Only stores the shuffled name lists in products and backgrounds; loadScenario must be
		// called with them to build the grid.
		selectProductsAndBackgrounds(getAct(), row, column, level);
	}

	/**
	 * Método responsável por carregar o cenário com os produtos e fundos informados.
	 * 
	 * @param row
	 *            amount of rows
	 * @param column
	 *            amount of columns
	 */
	public void loadScenario(final int row, final int column, final List<String> products, final List<String> backgrounds) {

		/**
		 * Board nulo geralmente indicando que o layout ainda não terminou de ser preenchido, solução é simular um enfileiramento da operação para executa-la só depois do termino do layout
		 */
		if (board == null) {
			// Retries every 200 ms until onCreateView has assigned board.
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadScenario(row, column, products, backgrounds);
				}
			}, 200);
		} else {
			// Order matters: generateCards needs row, column and both lists, resizeCards needs the
			// new cards array, and startBeginAnimation locks the board over the new grid.
			this.row = row;
			this.column = column;
			this.amountHits = 0;
			this.firstCard = null;
			this.secondCard = null;
			this.products = products;
			this.backgrounds = backgrounds;
			this.generateCards();
			this.resizeCards();
			this.startBeginAnimation();
		}

	}

	private void selectProductsAndBackgrounds(Context context, int row, int column, String level) {
		// Number of pairs, e.g. a 4 x 3 grid gives 6.
		int amount = row * column / 2;

		Random random = new Random();

		Resources resources = new Resources(context);
		List<String> allProducts = resources.getNameProduct(level);
		List<String> allBackgrounds = resources.getNameBackgroundCard();

		List<String> selectedProducts = new ArrayList<String>();
		// Draws without replacement by removing each pick from the resource list, so the level
		// must offer at least amount products; with an empty list nextInt(0) throws
		// IllegalArgumentException.
		for (int i = 0; i < amount; i++) {
			// random index.
			int index = random.nextInt(allProducts.size());

			// select product and remove from base.
			selectedProducts.add(allProducts.remove(index));
		}

		List<String> selectedBackgrounds = new ArrayList<String>();
		// Backgrounds are drawn the same way, independently of products, and
		// selectedBackgrounds.get(k) becomes the background of selectedProducts.get(k).
		for (int i = 0; i < amount; i++) {
			// random index.
			int index = random.nextInt(allBackgrounds.size());

			// select background and remove from base.
			selectedBackgrounds.add(allBackgrounds.remove(index));
		}

		// Both duplicated lists have the layout selected + selected, so positions k and k + amount
		// hold the same product in one list and the same background in the other.
		List<String> duplicatedProducts = new ArrayList<String>();
		duplicatedProducts.addAll(selectedProducts);
		duplicatedProducts.addAll(selectedProducts);

		List<String> duplicatedBackgrounds = new ArrayList<String>();
		duplicatedBackgrounds.addAll(selectedBackgrounds);
		duplicatedBackgrounds.addAll(selectedBackgrounds);

		// lists to set products and backgrounds
		List<String> shuflleProducts = new ArrayList<String>();
		List<String> shuflleBackgrounds = new ArrayList<String>();

		// The same random index is removed from both lists on every step, which keeps each product
		// paired with its background through the shuffle; with products [A, B, A, B] and
		// backgrounds [x, y, x, y], drawing index 1 moves B and y together.
		for (int i = 0; i < amount * 2; i++) {
			// random index.
			int index = random.nextInt(duplicatedProducts.size());

			shuflleProducts.add(duplicatedProducts.remove(index));
			shuflleBackgrounds.add(duplicatedBackgrounds.remove(index));
		}

		this.products = shuflleProducts;
		this.backgrounds = shuflleBackgrounds;

	}

	private void generateCards() {
		// Names become drawable ids in the shuffled order; getIdentifier yields 0 for a name with
		// no drawable.
		List<Integer> productsId = getIdentifiers(this.products);
		List<Integer> backgroundsId = getIdentifiers(this.backgrounds);

		// Clears any previous grid so loadScenario can be called again.
		board.removeAllViews();

		cards = new Card[row][column];

		for (int r = 0; r < row; r++) {
			LinearLayout row = new LinearLayout(getAct());
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER);

			for (int c = 0; c < column; c++) {
				// Cards take ids from the front of the lists and fill the grid row by row, so each
				// list must hold at least row * column entries or remove(0) throws.
				Card card = new Card(getAct(), productsId.remove(0), backgroundsId.remove(0));
				card.setOnClickListener(this);
				// Tag format r-c, parsed back in flipCard.
				card.setTag(r + "-" + c);

				row.addView(card);
				cards[r][c] = card;
			}
			board.addView(row);
		}

	}

	private List<Integer> getIdentifiers(List<String> names) {
		List<Integer> result = new ArrayList<Integer>();
		for (String name : names) {
			result.add(getAct().getResources().getIdentifier(name, "drawable", getAct().getPackageName()));
		}
		return result;
	}

	private void resizeCards() {
		// Dados do board
		int boardWidth = board.getWidth();
		int boardHeight = board.getHeight();

		// Dimensões de cada célula da grade de cartas
		int cardWidth = column != 0 ? boardWidth / column : 0;
		int cardHeight = row != 0 ? boardHeight / row : 0;

		// Define tamanho lado da carta com base na menor dimensão
		int sizeSideCard = Math.min(cardWidth, cardHeight);

		// Definir margens
		int marginCard = (int) (sizeSideCard * MARGIN);
		// Example: a 1000 x 800 board with 4 columns and 5 rows gives cells of 250 x 160, a side
		// of 160, a margin of (int)(160 * 0.05) = 8, and a square card of 160 - 16 = 144 px.
		sizeSideCard -= marginCard * 2;

		// One LayoutParams instance is shared by every card, so all cards stay the same size.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sizeSideCard, sizeSideCard);
		lp.setMargins(marginCard, marginCard, marginCard, marginCard);

		for (int r = 0; r < row; r++) {
			for (int c = 0; c < column; c++) {
				cards[r][c].setLayoutParams(lp);
			}
		}
	}

	@Override
	public synchronized void onClick(View v) {
		// These guards apply only to taps; a card that is already showing is ignored inside
		// flipCard.
		if (!lock && turn) {
			flipCard(v);
		}
	}

	/**
	 * Flips by grid position and skips the lock and turn checks of onClick; row and column must
	 * lie within the current grid.
	 */
	public synchronized void flipCard(int row, int column) {
		flipCard(cards[row][column]);
	}

	public synchronized void flipCard(View v) {
		if (v instanceof Card) {

			Card card = (Card) v;

			// se a carta já esta virada encerramos o método
			if (card.isShowingCard()) {
				return;
			}

			// A tag such as "2-3" splits at the dash into row 2 and column 3.
			String tag = card.getTag().toString();
			int indexRow = Integer.valueOf(tag.substring(0, tag.indexOf("-")));
			int indexColumn = Integer.valueOf(tag.substring(tag.indexOf("-") + 1));

			// The listener hears of each flip before its outcome, for both the first and the
			// second card.
			callback.onClickCard(indexRow, indexColumn);
			card.showCard(0L);

			if (firstCard == null) {
				firstCard = card;
			} else {
				// desabilita a interface até as cartas serem desviradas
				lock = true;

				secondCard = card;

				// Card equality decides a hit; on a hit nothing hides the two cards, and lock is
				// released at once.
				if (firstCard.equals(secondCard)) {
					// incrementa hits
					amountHits++;
					lock = false;

					callback.onHitCard();
					// The pair count uses the same integer division as
					// selectProductsAndBackgrounds, e.g. a 4 x 4 grid needs 8 hits.
					if (amountHits >= row * column / 2) {
						callback.onHitAllCards();
					}
				} else {
					callback.onErrorCard();
					// Both cards get 200 + 600 = 800, and the board unlocks 200 + 700 = 900 ms
					// later on handler, 100 ms after the value passed to hideCard.
					firstCard.hideCard(DURATION_HIDE_CARD_ANIMATION + DURATION_SHOW_CARD_IN_GAME);
					secondCard.hideCard(DURATION_HIDE_CARD_ANIMATION + DURATION_SHOW_CARD_IN_GAME);
					unlockBoard(DURATION_HIDE_CARD_ANIMATION + 700);
				}

				// reseta as cartas
				firstCard = secondCard = null;
			}
		}
	}

	private void startBeginAnimation() {

		// Locks at once; unlockBoard below clears lock 2900 ms later on handler.
		lockBoard();
		animationInitialFinished = false;
		for (int i = 0; i < row; i++) {
			for (int j = 0; j < column; j++) {
				// Every card gets showCard(500) and then hideCard(2700).
				cards[i][j].showCard(DURATION_SHOW_CARD_ANIMATION + 300);
				cards[i][j].hideCard(DURATION_SHOW_CARD_IN_BEGIN_ANIMATION + 200);
			}
		}

		// Countdown frames run at 0, 1000 and 2000 ms, overlapping the reveal.
		startCountDownAnimation();

		// Marks the reveal finished at 2500 + 200 + 200 = 2900 ms, the same moment the board
		// unlocks.
		handlerAnimationInitial.postDelayed(new Runnable() {
			@Override
			public void run() {
				animationInitialFinished = true;
			}
		}, DURATION_SHOW_CARD_IN_BEGIN_ANIMATION + DURATION_SHOW_CARD_ANIMATION + 200);

		unlockBoard(DURATION_SHOW_CARD_IN_BEGIN_ANIMATION + DURATION_HIDE_CARD_ANIMATION + 200);

	}

	private void startCountDownAnimation() {
		// One Animation instance is restarted for each frame; its listener shows the countdown
		// image when a frame starts and hides it when the frame ends.
		final Animation animation = AnimationUtils.loadAnimation(getAct(), R.anim.countdown);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				countDown.setVisibility(LinearLayout.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				countDown.setVisibility(LinearLayout.INVISIBLE);
			}
		});

		// i runs 3, 2, 1, so drawable countdown_3 is posted at 0 ms, countdown_2 at 1000 ms and
		// countdown_1 at 2000 ms; index copies i because the Runnable needs a final value.
		for (int i = 3; i > 0; i--) {

			final int index = i;
			Runnable task = new Runnable() {
				@Override
				public void run() {

					// calcula identificador
					int idResource = getAct().getResources().getIdentifier("countdown_" + index, "drawable", getAct().getPackageName());

					countDown.setImageResource(idResource);
					animation.reset();
					animation.startNow();
					countDown.startAnimation(animation);
				}
			};
			handlerAnimationInitial.postDelayed(task, (3 - i) * 1000);
		}
	}

	/**
	 * Método utilizado quando acontece alguma ação que cause o pause ou, ainda, quando é necessário cancelar a "animação" inicial.
	 */
	public void stopAnimationInitial() {
		// Removes pending countdown frames and the reveal-finished task; the unlock posted on
		// handler is not removed and still fires.
		handlerAnimationInitial.removeCallbacksAndMessages(null);
		this.countDown.setVisibility(View.INVISIBLE);
		// Cards are force-hidden only while the opening reveal may still be showing them. That
		// ends the reveal, so the flag is set here in place of the callback just removed.
		if (!this.animationInitialFinished) {
			// Before any scenario is loaded, row is zero, so this loop is skipped even though
			// cards is still null.
			for (int i = 0; i < row; i++) {
				for (int j = 0; j < column; j++) {
					cards[i][j].hideCard(0L);
				}
			}
			this.animationInitialFinished = true;
		}
	}

	/**
	 * Método utilizado para fazer com que as cartas que estejam "abertas" no momento se fechem.
	 */
	public void forceHideCards() {

		// Hides a half-made selection immediately; a stored card that is not showing is left in
		// place.
		if (firstCard != null && firstCard.isShowingCard()) {
			firstCard.hideCard(0L);
			firstCard = null;
		}

		if (secondCard != null && secondCard.isShowingCard()) {
			secondCard.hideCard(0L);
			secondCard = null;
		}
	}

	private void lockBoard() {
		lock = true;
	}

	/**
	 * Clears lock after time ms; nothing removes these tasks, not even stopAnimationInitial.
	 */
	private void unlockBoard(long time) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				lock = false;
			}
		};
		handler.postDelayed(task, time);
	}

	public List<String> getProducts() {
		return products;
	}

	public void setProducts(List<String> products) {
		this.products = products;
	}

	public List<String> getBackgrounds() {
		return backgrounds;
	}

	public void setBackgrounds(List<String> backgrounds) {
		this.backgrounds = backgrounds;
	}

	public boolean isTurn() {
		return turn;
	}

	public void setTurn(boolean turn) {
		this.turn = turn;
		// Vibrates only when the turn is given while the fragment is resumed: after 1000 ms once
		// the reveal is over, otherwise after 2900 ms, when the board unlocks.
		if (turn && isResumed()) {

			long time = (animationInitialFinished) ? 1000L : DURATION_SHOW_CARD_IN_BEGIN_ANIMATION + DURATION_HIDE_CARD_ANIMATION + 200;

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					vibrator.vibrate(250);
				}
			}, time);
		}
	}
}
