package br.com.zenlato.memory.view.animation;

import android.content.Context;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import br.com.zenlato.memory.R;

/**
 * Classe utilitária para animação.
 * 
 */
public class Utils {

	/**
	 * The four animations are loaded once and then shared by every caller, so every view that
	 * starts one gets the same instance.
	 */
	private static Animation buttonClick;
	private static Animation shake;
	private static Animation hit;
	private static Animation timerClock;

	/**
	 * Método animar um valor de um texto. É usado principalmente para atualizar
	 * os pontos do jogador.
	 * 
	 * @param textView
	 *            Text View que terá o valor animado.
	 * @param handler
	 *            Handler para atualização do texto.
	 * @param start
	 *            Valor inicial.
	 * @param end
	 *            Valor final.
	 * @param timeExpend
	 *            Tempo de proceso em milisegundos.
	 * @param quantity
	 *            Quantidade de atualização feitas até o proceso acabar.<br>
	 *            Maior número proporciona uma melhor sensação de animação.
	 */
	public static void increaseNumber(final TextView textView, Handler handler, long start, final long end, long timeExpend, long quantity) {
		// Integer division: 1500 ms over 50 steps gives 30 ms per step, and any remainder is
		// dropped. A quantity of zero throws ArithmeticException here.
		long increaseTime = timeExpend / quantity;
		// Example: going from 0 to 5000 in 50 steps adds 100.0 per step, so the last update lands
		// on end.
		final double increaseScore = (double) (end - start) / quantity;
		// Each call has an accumulator of its own, so runnables still pending from an earlier call
		// don't add to this one.
		final double[] doubleAux = { start };
		for (int i = 0; i < quantity; i++) {
			Runnable runUpdateScore = new Runnable() {
				@Override
				public void run() {
					doubleAux[0] += increaseScore;
					textView.setText(Long.toString(Math.round(doubleAux[0])));
				}
			};
			// The first update runs at once, and the last runs at (quantity - 1) * increaseTime.
			handler.postDelayed(runUpdateScore, i * increaseTime);
		}
	}

	/**
	 * Animação de clique do botão.
	 * 
	 * @param context
	 *            Context.
	 * @return Animação.
	 */
	public static Animation getAnimatinButtonClick(Context context) {
		// Only the first caller's context is used to load the animation. Later contexts are
		// ignored.
		if (buttonClick == null) {
			buttonClick = AnimationUtils.loadAnimation(context, R.anim.click_button);
		}
		return buttonClick;
	}

	/**
	 * Animação de movimento estilo temblar.
	 * 
	 * @param context
	 *            Context.
	 * @return Animação.
	 */
	public static Animation getAnimationShake(Context context) {
		if (shake == null) {
			shake = AnimationUtils.loadAnimation(context, R.anim.shake);
		}
		return shake;
	}

	/**
	 * Animação de ãcone "Hit".
	 * 
	 * @param context
	 *            Context.
	 * @return Animação.
	 */
	public static Animation getAnimationHit(Context context) {
		if (hit == null) {
			hit = AnimationUtils.loadAnimation(context, R.anim.hit);
		}
		return hit;
	}

	/**
	 * Animação de ponteiro do relógio do countdown.
	 * 
	 * @param context
	 *            Context.
	 * @return Animação.
	 */
	public static Animation getAnimationClock(Context context) {
		if (timerClock == null) {
			timerClock = AnimationUtils.loadAnimation(context, R.anim.clock_pointer);
		}
		return timerClock;
	}
}
