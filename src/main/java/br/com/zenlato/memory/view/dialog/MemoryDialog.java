package br.com.zenlato.memory.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import br.com.zenlato.memory.R;
import br.com.zenlato.memory.audio.AppSoundManager;
import br.com.zenlato.memory.view.animation.Utils;

/**
 * Classe para exibir mensagens para o usuário.
 * 
 */
public class MemoryDialog extends Dialog implements View.OnClickListener {
	private boolean backEnabled;
	private Handler handler;
	private Animation animationButtonClick;

	/**
	 * Construtor da classe. Ao criar, a dialog não é exibida.
	 * 
	 * @param context
	 *            Activity que exibe a dialog
	 * @param title
	 *            Título da dialog
	 * @param message
	 *            Mensagem a ser exibida
	 * @param hasPositiveButton
	 *            Uma dialog pode ter nenhum, um ou dois botões. Se tiver um dos
	 *            botões, vai ser exibido o botão positivo. Caso tenha mais de
	 *            um botão, também irá ser exibido o negativo.
	 * @param hasNegativeButton
	 *            Uma dialog pode ter nenhum, um ou dois botões. Se tiver um dos
	 *            botões, vai ser exibido o botão positivo. Caso tenha mais de
	 *            um botão, também irá ser exibido o negativo.
	 */
	public MemoryDialog(Context context, String title, String message, boolean hasPositiveButton, boolean hasNegativeButton) {
		super(context);
		backEnabled = true;

		// The window feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.dialog_memory);

		this.setCancelable(false);

		((TextView) findViewById(R.id.dialogTitle)).setText(title);
		((TextView) findViewById(R.id.dialogMessage)).setText(message);

		int positiveVisibility = (hasPositiveButton) ? View.VISIBLE : View.GONE;
		int negativeVisibility = (hasNegativeButton) ? View.VISIBLE : View.GONE;

		Button positive = ((Button) findViewById(R.id.positiveBtn));
		positive.setVisibility(positiveVisibility);
		// By default, each button only plays the click feedback and then closes the dialog through
		// onClick.
		positive.setOnClickListener(this);
		Button negative = ((Button) findViewById(R.id.negativeBtn));
		negative.setVisibility(negativeVisibility);
		negative.setOnClickListener(this);

		handler = new Handler();
		animationButtonClick = Utils.getAnimatinButtonClick(context);
	}

	/**
	 * Personaliza o botão positivo.
	 * 
	 * @param title
	 *            Título do botão.
	 * @param listener
	 *            Listener para o click.
	 */
	public void setPositiveButton(String title, View.OnClickListener listener) {
		Button positive = ((Button) findViewById(R.id.positiveBtn));
		if (title != null) {
			positive.setText(title);
		}
		if (listener != null) {
			// A custom listener replaces onClick, so no click animation or sound plays and the
			// dialog is not cancelled automatically.
			positive.setOnClickListener(listener);
		}
	}

	/**
	 * Personaliza o botão negativo.
	 * 
	 * @param title
	 *            Título do botão.
	 * @param listener
	 *            Listener para o click.
	 */
	public void setNegativeButton(String title, View.OnClickListener listener) {
		Button negative = ((Button) findViewById(R.id.negativeBtn));
		if (title != null) {
			negative.setText(title);
		}
		if (listener != null) {
			negative.setOnClickListener(listener);
		}
	}

	@Override
	public void onClick(View v) {
		v.startAnimation(animationButtonClick);
		AppSoundManager.getInstance(getContext()).buttonClick();
		Runnable clickRunnable = new Runnable() {
			@Override
			public void run() {
				cancel();
			}
		};
		// The cancel is delayed to twice the click animation duration so the animation is visible
		// before the dialog closes.
		handler.postDelayed(clickRunnable, animationButtonClick.getDuration() * 2);
	}

	/**
	 * Método desabilita o botão voltar. Depois de desabilitado não tem conversão
	 */
	public void disableBackEvent() {
		// There is no way to turn back handling on again, so back stays ignored for the rest of
		// this dialog's life.
		backEnabled = false;
	}

	@Override
	public void onBackPressed() {
		if (backEnabled) {
			cancel();
		}
	}
}
