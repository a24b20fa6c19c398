package br.com.zenlato.memory.view.control;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import br.com.zenlato.memory.R;
import br.com.zenlato.memory.audio.AppSoundManager;

/**
 * Classe componente visual da carta.
 * 
 */
public class Card extends FrameLayout {

	/**
	 * This field holds the front image resource id. equals compares it, so the two cards of a pair
	 * count as equal.
	 */
	private int id;
	private ImageView frontCard;
	private ImageView backCard;
	private boolean visible;
	private Handler handler;

	/**
	 * Construtor da classe.
	 * 
	 * @param context
	 *            Contexto do componente.
	 * @param idFrontCard
	 *            Id do recurso para a imagem da frente da carta.
	 * @param idBackgroundCard
	 *            Id do recurso para o plano de fundo da carta.
	 */
	public Card(Context context, int idFrontCard, int idBackgroundCard) {
		super(context);
		id = idFrontCard;
		frontCard = new ImageView(context);
		frontCard.setScaleType(ImageView.ScaleType.FIT_CENTER);
		frontCard.setImageResource(idFrontCard);
		frontCard.setBackgroundResource(idBackgroundCard);
		// The card starts face down: the front is hidden and only the back is added visible.
		frontCard.setVisibility(GONE);
		frontCard.setPadding(5, 5, 5, 5);
		addView(frontCard);

		backCard = new ImageView(context);
		backCard.setScaleType(ImageView.ScaleType.FIT_CENTER);
		backCard.setBackgroundResource(R.drawable.back_card);
		addView(backCard);

		visible = false;
		setSoundEffectsEnabled(false);
		// The Handler is bound to the looper of the constructing thread, so the card must be built
		// on the UI thread.
		handler = new Handler();
	}

	@SuppressWarnings("unused")
	private Card(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressWarnings("unused")
	private Card(Context context) {
		super(context);
	}

	/**
	 * Exibe a imagem da frente da carta.
	 * 
	 * @param delay
	 *            Tempo de atraso para execução.
	 */
	public void showCard(long delay) {
		Runnable runShowCard = new Runnable() {
			@Override
			public void run() {
				// The visible flag is checked when the runnable runs, not when it is posted. A
				// second showCard before the flip therefore does nothing.
				if(!visible){
					visible = true;
					AppSoundManager.getInstance(getContext()).flipCard();
					// The flip takes 200 ms in total. See getAnimationTurn.
					startAnimation(getAnimationTurn(backCard, frontCard, 200));
				}
			}
		};
		handler.postDelayed(runShowCard, delay);
	}

	/**
	 * Exibe a imagem do plano de fundo da carta.
	 * 
	 * @param delay
	 *            Tempo de atraso para execução.
	 */
	public void hideCard(long delay) {
		Runnable runHideCard = new Runnable() {
			@Override
			public void run() {
				if(visible){
					visible = false;			
					AppSoundManager.getInstance(getContext()).flipCard();
					startAnimation(getAnimationTurn(frontCard, backCard, 200));
				}				
			}
		};
		handler.postDelayed(runHideCard, delay);
	}

	/**
	 * Diz se a carta está exibindo a imagem da frente da carta.
	 * 
	 * @return true enquanto a imagem da frente está sendo exibida. Caso
	 *         contrário, false.
	 */
	public boolean isShowingCard() {
		return visible;
	}

	/**
	 * Compara duas instâncias esperando que sejam ambas CardView. Caso as duas
	 * forem diferentes de CardView, chama o equals do super.
	 * 
	 * @param o
	 *            Card a ser comparada.
	 * @return true se cartas são iguais, caso contrário false.
	 */
	@Override
	public boolean equals(Object o) {
		boolean isEqual;
		if (o instanceof Card) {
			Card other = (Card) o;
			// hashCode is not overridden alongside this equals, so equal cards may hash
			// differently.
			isEqual = id == other.id;
		} else {
			isEqual = super.equals(o);
		}
		return isEqual;
	}

	/**
	 * Método cria uma animação para virar a carta.
	 * 
	 * @param imageBegin
	 *            ImageView que contém a imagem da carta até a metade da
	 *            animação.
	 * @param imageEnd
	 *            ImageView que contém a imagem da carta depois da metade da
	 *            animação.
	 * @param duration
	 *            Duração em milisegundos da animação.
	 * @return Animação criada.
	 */
	private Animation getAnimationTurn(final ImageView imageBegin, final ImageView imageEnd, long duration) {
		Animation turnCard = AnimationUtils.loadAnimation(this.getContext(), R.anim.turn_card);
		// The image swap happens in onAnimationRepeat, so turn_card must repeat at least once.
		// Without a repeat, both faces keep their current visibility.
		turnCard.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
				imageBegin.setVisibility(View.GONE);
				imageEnd.setVisibility(View.VISIBLE);
			}

			public void onAnimationEnd(Animation animation) {
			}
		});

		// Each half of the turn gets half the duration, 100 ms for 200.
		turnCard.setDuration(duration / 2);
		return turnCard;
	}

	/**
	 * Método cancela a animação de mostrar ou esconder a carta quaso ela está
	 * sendo executada. Também cancela os runnable pendentes.
	 */
	public void cancelAnimation() {
		// Passing null removes every pending show/hide runnable posted by this card.
		handler.removeCallbacksAndMessages(null);
		clearAnimation();
	}

}
