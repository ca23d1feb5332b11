/*
 * Supplies an Apache HttpClient NTLMEngine whose Type 1 and Type 3 message methods both return
 * null, so it produces no NTLM handshake tokens of its own.
 */
package com.calvodex.eum.url.httpclient.ntlm;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

public class NTLMAuthEngine implements NTLMEngine {

    @Override
    public String generateType1Msg(String domain, String workstation) throws NTLMEngineException {
        return null;
    }

    @Override
    public String generateType3Msg(String username, String password, String domain, String workstation,
                                   String challenge) throws NTLMEngineException {
        return null;
    }
}
