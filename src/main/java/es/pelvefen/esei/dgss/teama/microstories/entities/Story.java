/*
 * JPA entity for one micro story: its text, an optional publication date, a genre, up to two
 * themes, and a list of read timestamps. Reading a story appends a date through addRead, and
 * getNumReads counts every date ever recorded.
 */
package es.pelvefen.esei.dgss.teama.microstories.entities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
public class Story {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String title;
	/**
	 * The column allows up to 1000 characters of content.
	 */
	@Column(length = 1000)
	private String content;
	// A story without a publication date is not published
	@Temporal(TemporalType.TIMESTAMP)
	private Date publicationDate;
	/**
	 * Genre and both themes are stored as constant names, so renaming a constant leaves existing
	 * rows unreadable; the tests insert these names as plain strings.
	 */
	@Enumerated(EnumType.STRING)
	private Genre genre;
	@Enumerated(EnumType.STRING)
	private Theme themeA;
	@Enumerated(EnumType.STRING)
	private Theme themeB;
	// The dates the story was read on
	@ElementCollection
	@Temporal(TemporalType.TIMESTAMP)
	private List<Date> storyReads = new ArrayList<>();

	public String getTitle() {
		return title;
	}

	public void addRead(Date date) {
		// Duplicate dates are kept, so two reads at the same instant count twice.
		storyReads.add(date);
	}

	public int getNumReads() {
		// Counts all reads regardless of when they happened.
		return storyReads.size();
	}
}
