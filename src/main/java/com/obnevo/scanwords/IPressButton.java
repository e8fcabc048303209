package com.obnevo.scanwords;

/**
 * Receives button presses. Buttons pass their id and a null grid; grid lists pass the grid id and
 * the grid itself.
 */
public interface IPressButton
{
	void itemPressed(int id, ScanWordGrid grid);
}
