package br.com.zenlato.memory.view.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;

/**
 * Classe que simula um list horizontal.
 * 
 */
public class HorizontalListView extends HorizontalScrollView {

	private ImageButton previousButton;
	private ImageButton nextButton;

	/**
	 * Classe do componente visual.
	 * 
	 * @param context
	 *            Contexto da activity.
	 */
	public HorizontalListView(Context context) {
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
	public HorizontalListView(final Context context, AttributeSet attrs) {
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
	public HorizontalListView(final Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Método insere o botão versão anterior e isabilita.
	 * 
	 * @param previousButton
	 *            Imagem do botão.
	 */
	public void setPreviousButton(ImageButton previousButton) {
		this.previousButton = previousButton;
		// The previous button starts disabled because a new list begins scrolled to the far left.
		this.previousButton.setEnabled(false);
	}

	/**
	 * Método insere o botão ir para próxima versão.
	 * 
	 * @param nextButton
	 *            Imagem do botão.
	 */
	public void setNextButton(ImageButton nextButton) {
		this.nextButton = nextButton;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Both buttons must be set before the first scroll, or this throws NullPointerException.
		previousButton.setEnabled(this.getScrollX() > 0);
		// Next stays enabled while the right edge of the last child is beyond the visible area. A
		// list with no children throws here.
		nextButton.setEnabled(this.getWidth() + this.getScrollX() < this.getChildAt(this.getChildCount() - 1)
				.getRight());
		super.onScrollChanged(l, t, oldl, oldt);
	}

}
