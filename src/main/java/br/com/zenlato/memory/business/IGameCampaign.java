/*
 * Declares the lifecycle operations a campaign game must provide, from a new game to the next
 * stage.
 */
package br.com.zenlato.memory.business;

public interface IGameCampaign {

	public void exitGame();

	public void pauseGame();

	public void newGame();

	public void resumeGame();

	public void nextStage();

}
