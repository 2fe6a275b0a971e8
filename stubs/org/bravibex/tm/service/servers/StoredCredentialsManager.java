// Host stand-in: credentials store.
package org.bravibex.tm.service.servers;

public interface StoredCredentialsManager {
}
