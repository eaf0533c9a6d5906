/*
 * Fixed set of themes; a story may carry up to two.
 */
package es.pelvefen.esei.dgss.teama.microstories.entities;

public enum Theme {
	ADVENTURE, HORROR, HUMOR, ROMANCE
}
