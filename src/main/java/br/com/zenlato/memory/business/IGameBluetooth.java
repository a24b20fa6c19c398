/*
 * Declares the create, load and exit operations a Bluetooth game must provide.
 */
package br.com.zenlato.memory.business;

public interface IGameBluetooth {

	public void exitGame();

	public void loadGame(Object object);

	public void createGame();
}
