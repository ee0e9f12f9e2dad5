package de.ixvirex.rpdb.shared.api.response;

import de.ixvirex.rpdb.shared.models.ResponseMessage;

/**
 * Reply that holds only a message.
 */
public class SuccessResponse {
    private ResponseMessage message;

    public ResponseMessage getMessage() {
        return message;
    }
}
