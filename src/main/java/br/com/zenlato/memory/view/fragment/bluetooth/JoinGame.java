package br.com.zenlato.memory.view.fragment.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import br.com.zenlato.memory.R;
import br.com.zenlato.memory.audio.AppSoundManager;
import br.com.zenlato.memory.audio.MenuMusicManager;
import br.com.zenlato.memory.bluetooth.comunication.BTGameHandler;
import br.com.zenlato.memory.bluetooth.comunication.JoinGameThread;
import br.com.zenlato.memory.business.Bluetooth;
import br.com.zenlato.memory.view.adapters.BTDevicesAdapter;
import br.com.zenlato.memory.view.animation.Utils;
import br.com.zenlato.memory.view.dialog.MemoProgressDialog;
import br.com.zenlato.memory.view.dialog.MemoryDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to search bluetooth devices and join a game.
 * 
 */
public class JoinGame extends Fragment implements OnItemClickListener, OnClickListener, OnCancelListener {

	/** Discovered bluetooth devices. */
	private List<BluetoothDevice> btDevices = new ArrayList<BluetoothDevice>();
	/** Screen handler. */
	private Handler handler;
	/** To control the discovered devices list. */
	private IntentFilter filter;
	/** Refresh button. */
	private Button searchDevicesBtn;
	/** Join game button. */
	private Button joinGameBtn;
	/** List with the discovered devices. */
	private ListView list;
	/** Adapter to ListView. */
	private BTDevicesAdapter listDevices;
	/** Searching dialog. */
	private MemoProgressDialog searching;
	/** Progress dialog. */
	private MemoProgressDialog progress;
	/** Animattion of touched button. */
	private Animation animationButtonClick;
	/** Verify if touch stops the music. */
	private boolean pauseMusic;	
	/** Thread to join game. */
	private JoinGameThread joinThread;
	/** To avoid more than one touch per click. */
	private boolean isButtonClicked = false;

	/**
	 * Registers for device-found and discovery-finished broadcasts. The filter is built once here
	 * and reused each time the view is created, since the receiver is registered in onCreateView
	 * and unregistered in onDestroyView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Criar o intent para escutar o evento de descobrir dispositivo
		filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.join_game, container, false);
		// Adapter para exibicao do dispositivos
		listDevices = new BTDevicesAdapter(getActivity(), new ArrayList<BluetoothDevice>());
		// Inicializar a lista com o adapter
		list = (ListView) rootView.findViewById(R.id.listBtDevices);
		// A tap only checks the row. Joining waits for the join button, which reads the checked
		// position from this list.
		list.setOnItemClickListener(this);
		list.setAdapter(listDevices);	
		// Inicailizar o handler
		handler = new Handler();	
		// Carregar a animacao no botao
		animationButtonClick = Utils.getAnimatinButtonClick(getActivity().getApplicationContext());
		// Ajustar o evento de clicar no botao entrar no jogo
		joinGameBtn = (Button) rootView.findViewById(R.id.joinGameBtn);
		joinGameBtn.setOnClickListener(this);
		// Ajustar o evento de clicar no botao atualizar
		searchDevicesBtn = (Button) rootView.findViewById(R.id.searchDevicesBtn);
		searchDevicesBtn.setOnClickListener(this);
		// Registrar o brodcast
		getActivity().registerReceiver(mReceiver, filter);
		// Buscar devices
		searchDevices();	
		// Limpar o estado
		isButtonClicked = false;

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Recuperar a mesma instancia
		MenuMusicManager.prepare(getActivity());
		MenuMusicManager.start();
		pauseMusic = true;


	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen aborts any pending connection and dismisses the progress dialog, so
		// no connect attempt outlives the visible fragment.
		stopJoin();
		// Verificar se para a musica
		if (pauseMusic) {
			MenuMusicManager.pause();
		}
	}

	@Override
	public void onDestroyView() {
		// Remover eventos em espera
		handler.removeCallbacksAndMessages(null);
		// Parar a busca de devices
		stopSearch();
		// Cancelar o registro do brodcast
		getActivity().unregisterReceiver(mReceiver);
		// Encerrar o View
		super.onDestroyView();
	}

	/**
	 * Chamado quando o botao voltar for pressionado.
	 */
	public void onBackPressed() {
		// Going back leaves the menu music running for the previous menu screen, so onPause skips
		// pausing it.
		pauseMusic = false;
	}	

	@Override
	public synchronized void onClick(View v) {
		// Verificar estado dos botoes
		if (!isButtonClicked) {
			// Set before the delayed task runs, so further taps are ignored. It is cleared only by
			// stopSearch, stopJoin, onCancel of the error dialog, a join with Bluetooth off, or a
			// new view. After a successful join nothing clears it.
			isButtonClicked = true;
			// Animar o botao
			v.startAnimation(animationButtonClick);
			// Tocar o som
			AppSoundManager.getInstance(getActivity().getApplicationContext()).buttonClick();
			// Executar depois de um tempo
			Runnable task = new Runnable() {
				@Override
				public void run() {
					// Verificar o botao clicado
					if (v.getId() == R.id.joinGameBtn) {
						// Verificar se um dispositivo esta selecionado
						if (list.getCheckedItemPosition() != ListView.INVALID_POSITION) {
							// The checked position indexes btDevices, not the adapter. The two
							// match only after stopSearch has copied btDevices into the adapter
							// and no new search has cleared btDevices since.
							tryToJoinGame();
						} else {
							// Recuperar os textos do erro
							Resources r = getResources();
							showErrorDialog(r.getString(R.string.bt_error_title), r.getString(R.string.bt_error_device));
						}
					} else if (v.getId() == R.id.searchDevicesBtn) {
						// Iniciar a busca
						searchDevices();
					}		
				}
			};
			
			// Agendar o Runnable
			handler.postDelayed(task, animationButtonClick.getDuration() * 2);
		}
		
	}

	/**
	 * Try to connect in selected device.
	 */
	public void tryToJoinGame() {
		// Verificar se o bluetooth esta ligado
		if (Bluetooth.isEnabled()) {
			// Solicitar para torna o bluetooth descoberto
			boolean discoverable = Bluetooth.requestBluetoothDiscoverable(getActivity());
			// Verificar se nao precisa solicitar
			if (!discoverable) {
				// Joins now only when no discoverability request had to be made. Otherwise nothing
				// joins here and the flag stays set.
				joinGame();
			}
		} else {
			// Nothing is joined, so the buttons must take a tap again.
			isButtonClicked = false;
		}
	}	

	/**
	 * Connect to bluetooth device to play.
	 */
	public void joinGame() {
		BTGameHandler handler = BTGameHandler.getInstance();
		// The shared game handler is pointed at this fragment so connection events reach this
		// screen.
		handler.setFragment(this);
		// Recuperar o dispositivo seleciodado
		BluetoothDevice btDevice = btDevices.get(list.getCheckedItemPosition());
		// Iniciar a Thread para tentar se conectar no servidor
		joinThread = new JoinGameThread(btDevice, handler);
		joinThread.start();
		// Iniciar o dialog
		if (progress == null) {
			// The dialog is created once and reused. Cancelling it aborts the join and clears the
			// click guard.
			progress = new MemoProgressDialog(	getActivity(), getResources().getString(R.string.join_game_message));
			progress.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					stopJoin();
				}
			});
		}	
		// Verificar o estado do dialog
		if (progress != null && !progress.isShowing()) {
			progress.show();
		}
	}	

	/**
	 * Start the game.
	 */
	public void startGame() {		
		// Navegar para a tela do jogo
		GamePlay gamePlay = new GamePlay();		
		// Redirecionar
		getActivity().getSupportFragmentManager().beginTransaction().replace(android.R.id.content, gamePlay, "gamePlay")
				.addToBackStack(null).commit();
		// Parar a musica
		MenuMusicManager.stop();
		// The music has already been stopped, so onPause must not pause it again.
		pauseMusic = false;
	}

	/**
	 * Start discover bluetooth devices.
	 */
	public void searchDevices() {
		// Buscar dispositivos
		BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// Starts discovery before the list is cleared. Results arrive through mReceiver into
		// btDevices, not directly into the adapter.
		mBtAdapter.startDiscovery();

		// Desmarcar qualquer selecao
		list.clearChoices();
		for (int i = 0; i < list.getCount(); i++) {
			// Every row is unchecked one by one as well as via clearChoices, so no stale selection
			// survives into the new result set.
			list.setItemChecked(i, false);
		}

		// Limpar lista
		btDevices.clear();

		// Mostrar o dialog
		if (searching == null) {
			// The dialog is created once. Cancelling it stops discovery, which publishes whatever
			// was found so far.
			searching = new MemoProgressDialog(getActivity(), getResources().getString(R.string.search_devices_dialog_message));
			searching.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {					
					stopSearch();
				}
			});
		}

		// Verificar o estado do dialog
		if (searching != null && !searching.isShowing()) {
			searching.show();
		}
	}

	/**
	 * Stop discover bluetooth devices.
	 */
	public void stopSearch() {
		// Parar a busca, se esta ativa
		BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();		
		// A discovery is cancelled only if it is still running, because this method also runs
		// after it has finished and when the view is destroyed.
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}

		// Atualizar os dispositivos encontrados
		listDevices.clear();
		// The adapter is rebuilt from btDevices only when the search ends, so the list shows
		// nothing while a search is still running.
		for (BluetoothDevice device : this.btDevices) {
			listDevices.add(device);
		}
		listDevices.notifyDataSetChanged();

		// Verificar se o dialog esta aberto
		if (searching != null && searching.isShowing()) {
			searching.dismiss();
		}
		
		// This re-enables the buttons after a search, whether it finished, was cancelled or the
		// view closed.
		isButtonClicked = false;
	}	
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Marcar o item clicado
		list.setItemChecked(position, true);
	}
	
	/**
	 * Stop try to connect to the host.
	 */
	public void stopJoin() {
		// Abortar a conexao
		if (joinThread != null) {
			// The connection is aborted even if the thread has ended. The channel is cancelled
			// only while the thread is alive.
			joinThread.abortConnection();
		}
		// Cancelar canal de conexao com o host
		if (joinThread != null && joinThread.isAlive()) {
			joinThread.cancel();
		}	
		// Verificar se o dialog esta aberto
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		
		// Clearing the guard lets the user try joining again after a cancel or pause.
		isButtonClicked = false;
	}	
	
	/**
	 * Show a error dialog.
	 * @param title dialog title
	 * @param message dialog message
	 */
	public void showErrorDialog(String title, String message)  {
		// Mostrar um dialog com o erro
		MemoryDialog m = new MemoryDialog(getActivity(), title, message, true, false);
		// When the error dialog is cancelled, this fragment's onCancel clears the click guard.
		m.setOnCancelListener(this);
		m.show();
	}

	/**
	 * Receiver to listen if a device is found or discovery is finished.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Found devices are only buffered here, in discovery order, with duplicates kept
				// as reported. They become visible in stopSearch.
				btDevices.add(device);
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// Parar a busca
				stopSearch();
			}
		}
	};

	@Override
	public void onCancel(DialogInterface paramDialogInterface) {
		// Called when the error dialog is cancelled. It re-enables the buttons.
		isButtonClicked = false;		
	}

}
