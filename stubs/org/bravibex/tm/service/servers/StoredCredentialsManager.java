// Host stand-in: credentials store (nothing of it is called).
package org.bravibex.tm.service.servers;

public interface StoredCredentialsManager {
}
