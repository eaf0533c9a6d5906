/*
 * Starts the embeddable EJB container against a MariaDB database on localhost, looks up StoryEJB
 * by its global JNDI name, and prints recent titles, a match count and a first page for the word
 * given. start and lookup are shared with StoryEJBTest, which passes its own database name.
 */
package es.pelvefen.esei.dgss.teama.microstories.service;

import es.pelvefen.esei.dgss.teama.microstories.entities.Story;

import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.ejb.embeddable.EJBContainer;
import javax.naming.NamingException;

// Starts StoryEJB in OpenEJB's embeddable container on MariaDB and prints what it finds for the word given.
public class StoryExample {

	public static EJBContainer start(String database) {
		final Properties properties = new Properties();
		// Declares a DataSource named microstoriesDS in the container; the properties that follow
		// set its driver, URL and credentials.
		properties.put("microstoriesDS", "new://Resource?type=DataSource");
		properties.put("microstoriesDS.JdbcDriver", "org.mariadb.jdbc.Driver");
		properties.put("microstoriesDS.JdbcUrl", "jdbc:mariadb://localhost:3306/" + database);
		properties.put("microstoriesDS.UserName", "microstories");
		properties.put("microstoriesDS.Password", "microstories");
		properties.put("tomee.jpa.cdi", "false");
		return EJBContainer.createEJBContainer(properties);
	}

	public static StoryEJB lookup(EJBContainer container) throws NamingException {
		// The global JNDI name has the form java:global/<module>/<bean>, here module microstories.
		return (StoryEJB) container.getContext().lookup("java:global/microstories/StoryEJB");
	}

	public static void main(String[] args) throws NamingException {
		final EJBContainer container = start("microstories");
		try {
			final StoryEJB stories = lookup(container);
			System.out.println("Recent stories: " + titles(stories.listRecents()));
			// Needs one command-line argument, the word to search.
			System.out.println("Stories holding \"" + args[0] + "\": " + stories.countByText(args[0]));
			System.out.println("First page: " + titles(stories.searchByText(args[0], 1, 10)));
		} finally {
			// Closing in finally shuts the container down even when a lookup or call fails.
			container.close();
		}
	}

	public static List<String> titles(List<Story> stories) {
		// Keeps the input order, so callers can compare titles against an expected ordering.
		return stories.stream().map(Story::getTitle).collect(Collectors.toList());
	}
}
