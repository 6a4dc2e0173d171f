/*
 * Callbacks a puzzle view uses to report edited characters, tapped boxes, orientation switches,
 * moving back and loss of focus.
 */
package fi.selbenix.editions.reader.crosswords;

public interface PuzzleViewListener
{
	void charChanged(String boxId, String newCharacter);

	void boxTapped(String boxId);

	void switchOrientation();

	void goBack();

	void clearFocus();
}
