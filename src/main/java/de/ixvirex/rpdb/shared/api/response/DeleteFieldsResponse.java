package de.ixvirex.rpdb.shared.api.response;

import de.ixvirex.rpdb.shared.models.ResponseMessage;

import java.util.ArrayList;

/**
 * Result of deleting fields: the count and the ids involved.
 */
public class DeleteFieldsResponse {
    private ResponseMessage message;
    private Integer count;
    private ArrayList<Long> ids;

    public Integer getCount() {
        return count;
    }

    public ArrayList<Long> getIds() {
        return ids;
    }

    public ResponseMessage getMessage() {
        return message;
    }
}
