/*
 * Fixed set of genres a story is filed under, matched by constant name.
 */
package es.pelvefen.esei.dgss.teama.microstories.entities;

public enum Genre {
	STORY, POETRY, THOUGHT
}
