// Stand-in for WS-Agreement's client of one agreement, which no served package holds.
package org.ogf.graap.wsag.api.client;

/**
 * A created agreement with the licence service.
 */
public interface AgreementClient {
}
