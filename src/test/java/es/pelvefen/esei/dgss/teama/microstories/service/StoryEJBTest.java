/*
 * Integration tests that drive the StoryEJB bean through raw SQL fixtures and check titles, counts
 * and ordering. The JDBC helper sql inserts stories and reads directly, bypassing the bean. The
 * story overloads and ago build rows with dates relative to now. refused asserts that argument
 * checks surface as an EJBException wrapping IllegalArgumentException.
 */
package es.pelvefen.esei.dgss.teama.microstories.service;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static es.pelvefen.esei.dgss.teama.microstories.service.StoryExample.titles;

import es.pelvefen.esei.dgss.teama.microstories.entities.Genre;
import es.pelvefen.esei.dgss.teama.microstories.entities.Theme;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;
import javax.ejb.EJBException;
import javax.ejb.embeddable.EJBContainer;
import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

// Runs StoryEJB as the example does, on microstories_test, emptied before each test
public class StoryEJBTest {

	private static EJBContainer container;
	private static StoryEJB stories;
	@Resource
	private DataSource dataSource;

	@BeforeClass
	public static void start() throws Exception {
		container = StoryExample.start("microstories_test");
		stories = StoryExample.lookup(container);
	}

	@AfterClass
	public static void stop() {
		container.close();
	}

	@Before
	public void empty() throws Exception {
		// Binding the test instance under "inject" lets the embedded container fill the @Resource
		// dataSource; this must run before sql, which would otherwise use a null dataSource.
		container.getContext().bind("inject", this);
		// Reads go first so no read row is left pointing at a removed story.
		sql("DELETE FROM Story_storyReads");
		sql("DELETE FROM Story");
	}

	// Returns the key that the update generated, if any
	private long sql(String update, Object... values) throws Exception {
		try (Connection connection = dataSource.getConnection();
				PreparedStatement statement = connection.prepareStatement(update, PreparedStatement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			statement.executeUpdate();
			final ResultSet keys = statement.getGeneratedKeys();
			// For an INSERT into Story this is the identity id; for a DELETE, or when no key is
			// produced, it is 0.
			return keys.next() ? keys.getLong(1) : 0;
		}
	}

	private long story(String title, String content, Date published, String genre, String themeA, String themeB)
			throws Exception {
		// Genre and theme are passed as names like "STORY" because the entity stores enums by
		// name.
		return sql("INSERT INTO Story (title, content, publicationDate, genre, themeA, themeB) VALUES (?, ?, ?, ?, ?, ?)",
				title, content, published, genre, themeA, themeB);
	}

	private long story(String title, Date published, String genre, Date... reads) throws Exception {
		final long id = story(title, null, published, genre, null, null);
		for (final Date read : reads) {
			// Each read becomes one (story id, date) row in the collection table, in the table's
			// column order.
			sql("INSERT INTO Story_storyReads VALUES (?, ?)", id, read);
		}
		return id;
	}

	private static Date ago(int days) {
		// The long multiplier keeps the product out of int range; ago(1) is now minus 86,400,000
		// ms.
		return new Date(System.currentTimeMillis() - days * 86400000L);
	}

	private static void refused(ThrowingRunnable... calls) {
		for (final ThrowingRunnable call : calls) {
			assertTrue(assertThrows(EJBException.class, call).getCause() instanceof IllegalArgumentException);
		}
	}

	@Test
	public void getStoryRecordsOneRead() throws Exception {
		final long id = story("Tide", ago(1), null, ago(2));
		// One read is inserted two days ago and getStory is expected to add another, hence 2
		// views; an unknown id gives null.
		assertEquals("Tide", stories.getStory(id).getTitle());
		assertEquals(2, stories.getStoryViews(id));
		assertEquals(null, stories.getStory(-1L));
	}

	@Test
	public void getStoryViewsCountsReads() throws Exception {
		// Reads one, two and forty days old all count, so no time window applies.
		assertEquals(3, stories.getStoryViews(story("Tide", ago(1), null, ago(1), ago(2), ago(40))));
	}

	@Test
	public void listRecentsGivesTheSixNewest() throws Exception {
		for (int i = 1; i <= 7; i++) {
			story("s" + i, ago(i), null);
		}
		// Seven stories published one to seven days ago; the oldest, s7, is dropped and the rest
		// come newest first.
		assertEquals(asList("s1", "s2", "s3", "s4", "s5", "s6"), titles(stories.listRecents()));
	}

	private void moonStories() throws Exception {
		// "The Moon" matches by title and "Tide" by content in another case; "Draft" has no
		// publication date and "Sun" has no match.
		story("The Moon", null, ago(2), null, null, null);
		story("Tide", "under a full MOON", ago(1), null, null, null);
		story("Draft", "moon", null, null, null, null);
		story("Sun", "day", ago(1), null, null, null);
	}

	@Test
	public void countByTextCountsPublishedTitlesAndContents() throws Exception {
		moonStories();
		// Only the two published matches count, whatever the letter case of the query.
		assertEquals(2, stories.countByText("mOOn"));
	}

	@Test
	public void searchByTextPagesNewestFirst() throws Exception {
		moonStories();
		assertEquals(asList("Tide", "The Moon"), titles(stories.searchByText("mOOn", 1, 10)));
		// Page 2 with size 1 skips Tide and yields the second-newest match.
		assertEquals(asList("The Moon"), titles(stories.searchByText("moon", 2, 1)));
	}

	@Test
	public void searchByTextDefaultsAndChecks() throws Exception {
		for (int i = 0; i < 11; i++) {
			story("moon " + i, ago(i), null);
		}
		// Null page and size are expected to default to page 1 and size 10, so 10 of the 11
		// matches come back, newest first.
		final List<String> found = titles(stories.searchByText("moon", null, null));
		assertEquals(10, found.size());
		assertEquals("moon 0", found.get(0));
		// Refused: a null text, page 0, size 0 and size 101.
		refused(() -> stories.searchByText(null, 1, 10), () -> stories.searchByText("moon", 0, 10),
				() -> stories.searchByText("moon", 1, 0), () -> stories.searchByText("moon", 1, 101));
	}

	private void exploreStories() throws Exception {
		final Date midnight = Timestamp.valueOf(LocalDate.now().atStartOfDay());
		story("a", null, midnight, "POETRY", "HORROR", null);
		// One millisecond before midnight falls on yesterday, which separates "a" from "b" for the
		// TODAY period.
		story("b", null, new Date(midnight.getTime() - 1), "STORY", "ROMANCE", "HORROR");
		story("c", null, ago(3), "STORY", "HORROR", null);
		story("d", null, ago(8), "STORY", "HORROR", null);
		story("e", null, null, "STORY", "HORROR", null);
	}

	@Test
	public void complexSearchFiltersByGenreThemeAndPeriod() throws Exception {
		exploreStories();
		// "b" matches through its second theme; "c" is three days old; "d" at eight days is
		// outside the week; "a" is POETRY.
		assertEquals(asList("b", "c"), titles(stories.complexSearch(Genre.STORY, Theme.HORROR, Period.WEEK, null, null)));
	}

	@Test
	public void exploreFiltersAndPages() throws Exception {
		exploreStories();
		assertEquals(asList("a"), titles(stories.complexSearch(Genre.POETRY, null, null, null, null)));
		assertEquals(asList("a", "b", "c", "d"), titles(stories.complexSearch(null, Theme.HORROR, null, null, null)));
		assertEquals(asList("a"), titles(stories.complexSearch(null, null, Period.TODAY, null, null)));
		// Page 2 with size 3 holds the fourth and fifth stories in the order a to e.
		assertEquals(asList("d", "e"), titles(stories.complexSearch(null, null, null, 2, 3)));
		refused(() -> stories.complexSearch(null, null, null, 0, 10), () -> stories.complexSearch(null, null, null, 1, 101));
	}

	@Test
	public void mostReadStoriesRankByReadsInTheWindow() throws Exception {
		story("x", ago(20), "STORY", ago(1), ago(2));
		story("y", ago(15), "STORY", ago(3), ago(31), ago(40));
		story("z", ago(12), "STORY", ago(50));
		story("w", ago(5), "POETRY", ago(1), ago(1), ago(1));
		story("v", ago(5), "STORY", ago(4));
		// Within the last ten days, x has two reads, v and y have one each with v expected first,
		// z has none and w is POETRY.
		assertEquals(asList("x", "v", "y"), titles(stories.searchMostReadedStories(Genre.STORY, ago(10), new Date(), 5)));
		assertEquals(asList("x", "v"), titles(stories.searchMostReadedStoriesLastMonth(Genre.STORY)));
		// Over all time y leads with three reads ahead of x's two; these two methods are expected
		// to return two stories.
		assertEquals(asList("y", "x"), titles(stories.searchMostReadedStoriesAnyTime(Genre.STORY)));
	}

	@Test
	public void mostReadStoriesChecks() {
		// Refused: a null genre, a limit of 0 and a missing end date.
		refused(() -> stories.searchMostReadedStoriesLastMonth(null), () -> stories.searchMostReadedStoriesAnyTime(null),
				() -> stories.searchMostReadedStories(null, null, new Date(), 2),
				() -> stories.searchMostReadedStories(Genre.STORY, null, new Date(), 0),
				() -> stories.searchMostReadedStories(Genre.STORY, null, null, 2));
	}
}
