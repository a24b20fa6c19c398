package br.com.zenlato.memory.view.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.TextView;

import br.com.zenlato.memory.R;

/**
 * Classe para exibir um aviso de carregamento.
 * 
 */
public class MemoProgressDialog extends ProgressDialog {

	private String message;

	/**
	 * Construtor da classe. 
	 * @param context Context da activity
	 * @param message Mensagem a ser exibida
	 */
	public MemoProgressDialog(Context context, String message) {
		super(context);
		this.setCancelable(false);
		this.setIndeterminate(true);
		this.message = message;
	}
	
	/**
	 * Método mostra o dialog. 
	 * Colocar sempre este método por último:
	 * <br><br>Ex.:<br>
	 * <code>dialog.create();</code><br>
	 * <code>...</code><br>
	 * <code>dialog.show()</code> 
	 */
	@Override
	public void show() {
		super.show();
		// The custom layout is set after super.show(). The message view only exists after
		// setContentView, so it is looked up after that.
		setContentView(R.layout.progressdialog);
		((TextView)findViewById(R.id.loadingMessage)).setText(message);
	}
	
	/**
	 * Ao apertar o botão voltar a dialog é cancelada.
	 */
	@Override
	public void onBackPressed() {
		this.cancel();
	}
}
