package br.com.zenlato.memory.view.control;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Classe auxiliar para temporizador.
 * 
 */
public class CountDownView extends TextView {
	/**
	 * A tick every 500 ms keeps the displayed whole seconds close to the real remaining time.
	 */
	private static final int INTERVAL = 500;

	private long millisRemain;
	private CountDown countDown;

	/**
	 * Classe do componente visual.
	 * 
	 * @param context
	 *            Contexto da activity.
	 */
	public CountDownView(Context context) {
		super(context);
	}

	/**
	 * Classe do componente visual.
	 * 
	 * @param context
	 *            Contexto da activity.
	 * @param attrs
	 *            Atributos adicionais do componente.
	 */
	public CountDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Classe do componente visual.
	 * 
	 * @param context
	 *            Contexto da activity.
	 * @param attrs
	 *            Atributos adicionais do componente.
	 * @param defStyle
	 *            Estilo do componente.
	 */
	public CountDownView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Método inicializa o tempo. Não inicia a execução do temporizador.
	 * 
	 * @param miliSeconds
	 *            Tempo em milisegundos.
	 */
	public void init(long miliSeconds) {
		millisRemain = miliSeconds;
	}

	/**
	 * Método inicia a execução do temporizador com o último tempo inicializado.
	 */
	public void start() {
		// A new timer is created on each start, built from the millisRemain last saved by a tick
		// or by decrease.
		countDown = new CountDown(millisRemain, INTERVAL);
		countDown.start();
	}

	/**
	 * Método para a execução do temporizador.
	 */
	public void stop() {
		if (countDown != null) {
			countDown.cancel();
		}
	}

	/**
	 * Método decrementa o tempo restante do temporizador. O temporizador é
	 * parado, diminuído o tempo desejado e iniciado novamente.
	 * 
	 * @param miliSeconds
	 *            Tempo em milisegundos.
	 */
	synchronized public void decrease(long miliSeconds) {
		stop();

		// The remaining time is clamped at zero, so a large penalty ends the timer instead of
		// going negative.
		millisRemain -= miliSeconds;
		if (millisRemain < 0) {
			millisRemain = 0;
		}
		// Integer division shows whole seconds. For example, 4500 ms is displayed as 4.
		setText("" + (millisRemain / 1000));

		start();
	}

	/**
	 * Método chamado ao termino do temporizador. Avisa a fragment que o tempo
	 * acabou.
	 */
	public void onFinishTime() {
		// The context must be a FragmentActivity, or this cast throws.
		FragmentActivity act = (FragmentActivity) getContext();
		Fragment gamePlay = act.getSupportFragmentManager().findFragmentByTag("gamePlay");
		// Only a fragment tagged "gamePlay" that implements the listener is notified. Otherwise
		// the finish is silently dropped.
		if (gamePlay instanceof CountDownViewListener) {
			CountDownViewListener callback = (CountDownViewListener) gamePlay;
			callback.onFinishTime();
		}
	}

	/**
	 * Retorna o tempo restante do temporizador.
	 * 
	 * @return Tempo restante em milisegundos.
	 */
	public long getTimeUntilFinish() {
		// This value is rebuilt from the displayed text, so it has one-second resolution. For
		// example, text "4" returns 4000.
		long timeUntilFinish = 1000;
		timeUntilFinish *= Long.valueOf(this.getText().toString());
		return timeUntilFinish;
	}

	private class CountDown extends CountDownTimer {

		/**
		 * Construtor padrão
		 * 
		 * @param millisInFuture
		 *            Tempo que o temporizador vai durar em milisegundos.
		 * @param countDownInterval
		 *            Intervalo entre cada chamada.
		 */
		public CountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			millisRemain = 0;
			setText("" + 0);
			onFinishTime();
		}

		@Override
		public void onTick(long msRemain) {
			millisRemain = msRemain;
			setText("" + (msRemain / 1000));
		}
	};

	public interface CountDownViewListener {
		/**
		 * Atividades que implementam essa interface vão ser notificadas quando
		 * o temporizador acabar.
		 */
		public abstract void onFinishTime();
	}
}
