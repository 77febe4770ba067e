package de.bralevel.dashface.network;

import java.io.IOException;

import de.bralevel.dashface.helper.Base64;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

/**
 * Builds the NTLM type 1 and type 3 messages (Base64) for the OkHttp authenticator; the messages
 * themselves come from jcifs, which answers the type 2 challenge with NTLMv2.
 */
public class NTLMEngineImpl {

    public String generateType1Msg(String domain, String workstation) {
        return Base64.encodeBytes(new Type1Message(Type1Message.getDefaultFlags(), domain, workstation).toByteArray());
    }

    public String generateType3Msg(String user, String password, String domain, String workstation, String challenge) throws IOException {
        Type2Message type2 = new Type2Message(Base64.decode(challenge.trim()));
        return Base64.encodeBytes(new Type3Message(type2, password, domain, user, workstation, Type3Message.getDefaultFlags(type2)).toByteArray());
    }
}
