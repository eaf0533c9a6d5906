/*
 * Stateless JPA service that fetches, counts, lists and searches stories through one injected
 * entity manager. Fetching a story records a read with the current date and merges it. Text
 * search, complexSearch and exploreList share paging by (page - 1) * maxItems offsets.
 * complexSearch validates paging and passes the current time to exploreList, which builds JPQL
 * clause by clause. The most-read searches join each story's reads, group by story and rank by
 * read count, with two wrappers supplying a thirty-day window or no lower bound.
 */
package es.pelvefen.esei.dgss.teama.microstories.service;

import es.pelvefen.esei.dgss.teama.microstories.entities.Genre;
import es.pelvefen.esei.dgss.teama.microstories.entities.Story;
import es.pelvefen.esei.dgss.teama.microstories.entities.Theme;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.annotation.security.PermitAll;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

@Stateless
@PermitAll
public class StoryEJB {

	@PersistenceContext
	private EntityManager em;
	/**
	 * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000, used to step back whole days.
	 */
	private final int oneDay = 86400000;

	public Story getStory(Long id) {
		// An unknown id yields null from find, returned as is.
		final Story story = em.find(Story.class, id);
		if (story == null) {
			return null;
		}
		// The read is added before the merge so the returned story already includes it.
		story.addRead(new Date());
		em.merge(story);
		return story;
	}

	public int getStoryViews(Long id) {
		final Story story = em.find(Story.class, id);
		return story.getNumReads();
	}
	
	public List<Story> listRecents() {
		final TypedQuery<Story> query = em.createQuery("SELECT s FROM Story s ORDER BY s.publicationDate DESC", Story.class);
		// Newest six stories by publication date.
		return query.setMaxResults(6).getResultList();
	}

	public long countByText(String text) {
		final String queryText = "SELECT COUNT(s) FROM Story s WHERE (lower(s.title) LIKE :text OR lower(s.content) LIKE :text) "
				+ "AND s.publicationDate IS NOT NULL ORDER BY s.publicationDate DESC";
		// Both columns and the text are lowered and the text is wrapped in %, so "Sea" becomes
		// "%sea%" and matches anywhere, ignoring case.
		return em.createQuery(queryText, Long.class)
				.setParameter("text", "%" + text.toLowerCase() + "%")
				.getSingleResult();
	}

	public List<Story> searchByText(String text, Integer page, Integer maxItems) {
		// Null page and size default to page 1 of 10 before the range checks, so only explicit
		// values can be rejected.
		if (page == null) {
			page = 1;
		}
		if (maxItems == null) {
			maxItems = 10;
		}
		if (text == null) {
			throw new IllegalArgumentException("text can't be null");
		}
		if (page < 1) {
			throw new IllegalArgumentException("page can't be less than 1");
		}
		if (maxItems < 1 || maxItems > 100) {
			throw new IllegalArgumentException("page can't be less than 1 or more than 100");
		}

		final String queryText = "SELECT s FROM Story s WHERE (lower(s.title) LIKE :text OR lower(s.content) LIKE :text) "
				+ "AND s.publicationDate IS NOT NULL ORDER BY s.publicationDate DESC";
		// Page 3 with 10 items skips (3 - 1) × 10 = 20 rows and returns rows 21 to 30.
		return em.createQuery(queryText, Story.class).setParameter("text", "%" + text.toLowerCase() + "%")
				.setFirstResult((page - 1) * maxItems).setMaxResults(maxItems).getResultList();

	}
	
	public List<Story> complexSearch(Genre genre, Theme theme, Period p, Integer page, Integer maxItems) {
		if (page == null) {
			page = 1;
		}
		if (maxItems == null) {
			maxItems = 10;
		}
		if (page < 1) {
			throw new IllegalArgumentException("page can't be less than 1");
		}
		if (maxItems < 1 || maxItems > 100) {
			throw new IllegalArgumentException("page can't be less than 1 or more than 100");
		}
		// Any period window ends at the moment of this call.
		final Date currentDate = new Date();
		
		return exploreList(genre, theme, p, currentDate, page, maxItems);
		
	}
	
	public List<Story> exploreList(Genre genre, Theme theme, Period p,Date date, Integer page, Integer maxItems) {
		// The "1 = 1" lets every optional filter start with AND, whichever ones are present.
		final String queryBase = "SELECT s FROM Story s WHERE 1 = 1 ";
		// With no filter at all, stories without a publication date are not excluded, unlike in
		// the filtered branch.
		if (genre == null && theme == null && p == null) {
			final TypedQuery<Story> query = em.createQuery("SELECT s FROM Story s ORDER BY s.publicationDate DESC",
					Story.class).setFirstResult((page - 1) * maxItems).setMaxResults(maxItems);
			return query.getResultList();
		} else {
			
			StringBuilder sb = new StringBuilder(queryBase);
			// Used to compute the start of the requested period from the given date
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			
			if (genre != null) {
				sb.append("AND s.genre = :genre ");
			}
			if (theme != null) {
				// Both theme slots get their own parameter bound to the same theme, so a story
				// matches on either one.
				sb.append("AND (s.themeA = :themeA OR s.themeB = :themeB) ");
			}
			if (p != null) {
				sb.append("AND s.publicationDate BETWEEN :from AND :to ");
			}else {
				// Without a period, stories with no publication date are still filtered out.
				sb.append("AND s.publicationDate IS NOT NULL ");
			}
			sb.append("ORDER BY s.publicationDate DESC");
			
			// Each parameter set below matches exactly one clause appended above, so the two sets
			// of conditions must stay in step.
			TypedQuery<Story> query = em.createQuery(sb.toString(), Story.class).setFirstResult((page - 1) * maxItems).setMaxResults(maxItems);
			
			if (genre != null) {
				query.setParameter("genre", genre);
			}
			
			if (theme != null) {
				query.setParameter("themeA", theme);
				query.setParameter("themeB", theme);
			}
			
			if (p != null) {
				if (p == Period.TODAY) {
					// TODAY truncates to midnight of the given date, so the window runs from
					// 00:00:00.000 up to that date.
					calendar.set(Calendar.HOUR_OF_DAY, 0);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					query.setParameter("from", calendar.getTime());
					query.setParameter("to", date);
				}else {
					// Other periods step back one unit of the Calendar field from getPeriod; if
					// that is Calendar.MONTH, 15 March 10:00 gives 15 February 10:00.
					calendar.add(p.getPeriod(), - 1);
					query.setParameter("from", calendar.getTime());
					query.setParameter("to", date);
				}
			}
			return query.getResultList();
		}
		
	}
	
	public List<Story> searchMostReadedStoriesLastMonth(Genre genre) {
		if (genre == null) {
			throw new IllegalArgumentException("Genre can´t be null");
		}
		// 30L keeps the product in long: 30 × 86,400,000 = 2,592,000,000, which exceeds the int
		// range. Only the top two stories are returned.
		return searchMostReadedStories(genre, new Date(System.currentTimeMillis() - (30L * this.oneDay)), new Date(), 2);
	}
	
	public List<Story> searchMostReadedStoriesAnyTime(Genre genre) {
		if (genre == null) {
			throw new IllegalArgumentException("Genre can´t be null");
		}
		// A null start date selects the query with no lower bound.
		return searchMostReadedStories(genre, null, new Date(), 2);
	}
	
	public List<Story> searchMostReadedStories(Genre genre, Date startDate, Date endDate, int limit) {
		String query = "";
		List<Story> results;
		
		if (genre == null) {
			throw new IllegalArgumentException("Genre can´t be null");
		}		
		if (limit == 0) {
			throw new IllegalArgumentException("Limit can´t be 0");
		}
		if (endDate == null) {
			throw new IllegalArgumentException("The end date can´t be null");
		}
	
		// Without a start date, every read up to the end date is counted
		if (startDate != null) {
			// The inner join keeps only stories with at least one read in the window. Each read is
			// compared as a date, stories are ranked by matching reads, and ties go to the newest
			// publication.
			query = "SELECT s FROM Story s JOIN s.storyReads sr WHERE s.genre = :genre AND sr BETWEEN :startDate AND :endDate "
					+ "GROUP BY s ORDER BY COUNT(sr) DESC, s.publicationDate DESC"; 
			results = em.createQuery(query, Story.class).setParameter("genre", genre)
										.setParameter("startDate", startDate).setParameter("endDate", endDate).setMaxResults(limit).getResultList();
		} else {
			query = "SELECT s FROM Story s JOIN s.storyReads sr WHERE s.genre = :genre AND sr <= :endDate "
					+ "GROUP BY s ORDER BY COUNT(sr) DESC, s.publicationDate DESC"; 
			results = em.createQuery(query, Story.class).setParameter("genre", genre)
										.setParameter("endDate", endDate).setMaxResults(limit).getResultList();
		}
		return results;
	}
}
