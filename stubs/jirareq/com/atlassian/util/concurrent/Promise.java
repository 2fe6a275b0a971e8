// Jira client stand-in: claim() makes the call.
package jirareq.com.atlassian.util.concurrent;

public interface Promise<T> {
	T claim();
}
