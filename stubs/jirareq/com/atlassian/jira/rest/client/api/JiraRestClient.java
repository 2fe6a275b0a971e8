// Stand-in for the Jira client: it reads the YAML file at the server's URL and runs the plug-in's JQL on it.
package jirareq.com.atlassian.jira.rest.client.api;

import java.io.*;
import java.net.URI;
import java.util.*;
import java.util.stream.Collectors;

import jirareq.com.atlassian.jira.rest.client.api.domain.*;
import jirareq.com.atlassian.util.concurrent.Promise;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class JiraRestClient {
	public interface MetadataRestClient {
		Promise<Iterable<Field>> getFields();
	}

	public interface SearchRestClient {
		Promise<SearchResult> searchJql(String jql, Integer maxResults, Integer startAt, Set<String> fields);
	}

	private final List<Field> fields;
	private final List<Map<String, Object>> issues;

	public JiraRestClient(URI serverUri) {
		Map<String, List<Map<String, Object>>> data;
		try (InputStream in = serverUri.toURL().openStream()) {
			data = new Yaml(new SafeConstructor()).load(in);
		} catch (IOException ex) {
			throw new RestClientException(ex.toString());
		}
		fields = data.get("fields").stream().map(field -> new Field((String) field.get("id"), (String) field.get("name"))).collect(Collectors.toList());
		issues = data.get("issues");
	}

	public MetadataRestClient getMetadataClient() {
		return () -> () -> fields;
	}

	public SearchRestClient getSearchClient() {
		// Unlike real JQL, only field = value clauses joined by AND are understood, and quotes and
		// parentheses are dropped. The search also runs only when claim() is called, whereas the
		// real client sends the request at once.
		return (jql, maxResults, startAt, requested) -> () -> {
			List<Map<String, Object>> found = issues;
			for (String clause : jql.replaceAll("[\"()]", "").split("(?i) AND ")) {
				String[] pair = clause.trim().split("\\s*=\\s*", 2);
				String id = fields.stream().filter(field -> field.getName().equals(pair[0])).map(Field::getId).findFirst().orElse(pair[0]);
				found = found.stream().filter(issue -> pair[1].equals(id.equals("project") ? issue.get("key").toString().split("-")[0] : String.valueOf(issue.get(id)))).collect(Collectors.toList());
				if (found.isEmpty() && id.equals("project")) {
					throw new RestClientException("No project " + pair[1]);
				}
			}
			return new SearchResult(found.size(), found.stream().skip(startAt).limit(maxResults).map(issue -> new Issue(issue, requested)).collect(Collectors.toList()));
		};
	}

	/**
	 * Does nothing here, while the real client releases its HTTP client.
	 */
	public void close() {
	}
}
