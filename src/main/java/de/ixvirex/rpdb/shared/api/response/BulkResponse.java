package de.ixvirex.rpdb.shared.api.response;

import de.ixvirex.rpdb.shared.models.Entry;
import de.ixvirex.rpdb.shared.models.ResponseMessage;

import java.lang.reflect.Type;
import java.util.List;
import java.util.stream.Collectors;

import app.client.Injector;

import com.google.gson.JsonElement;
import com.google.gson.internal.Primitives;
import com.google.gson.internal.bind.JsonTreeReader;

/**
 * The cast in fromJson cannot be checked because generic types are erased at runtime.
 */
@SuppressWarnings("unchecked")
public class BulkResponse<T> {
    private Overview overview;
    private List<Response<T>> response;
    private ResponseMessage message;

    public Overview getOverview() {
        return overview;
    }

    public List<Response<T>> getResponse() {
        return response;
    }

    public ResponseMessage getMessage() {
        return message;
    }

    /**
     * The type argument must describe the full generic shape, such as BulkResponse of some T,
     * because the cast trusts it.
     */
    public static <T> BulkResponse<T> fromJson(String json, Type type) {
        return (BulkResponse<T>) new Injector().fromJson(json, type);
    }

    @Override
    public String toString() {
        // Assumes message, overview and response are all set; a missing one throws a
        // NullPointerException. Per-item blocks are separated by a dashed line.
        return " Message\t-> " + this.message.client + "\n" +
               " Success\t-> " + this.overview.successful + "\n" +
               " Errors \t-> " + this.overview.errors + "\n" +
               " Exists \t-> " + this.overview.exists +
               "\n ---------------------------------------- \n"
               + this.response.stream().map(v -> "   Status\t-> " + v.status + "\n" +
                                                 "   Code  \t-> " + v.code + "\n" +
                                                 (v.error == null ? "" : "   Error:\n" + v.error.toString("     ")))
                .collect(Collectors.joining("\n ----------------------------------------\n"));
    }

    /**
     * Counts for a bulk request: successful, failed and already existing items.
     */
    public static class Overview {
        int successful;
        int errors;
        int exists;

        public int getSucessful() {
            return this.successful;
        }

        public int getErrors() {
            return this.errors;
        }

        public int getExists() {
            return this.exists;
        }

        /**
         * True only when nothing failed and nothing already existed; with all three counts at zero
         * it is also true.
         */
        public boolean allSuccessful() {
            if (this.errors == 0 && this.exists == 0)
                return true;
            return false;
        }

        /**
         * True whenever no item succeeded, including an empty request where all counts are zero.
         */
        public boolean allError() {
            if (this.successful == 0)
                return true;
            return false;
        }
    }

    /**
     * Inner, not static, so each instance is tied to an enclosing BulkResponse.
     */
    public class Response<T> {
        String status;
        int code;
        ErrorResponse error;
        private JsonElement data;

        public JsonElement getData() {
            return this.data;
        }

        public int getCode() {
            return this.code;
        }

        public String getStatus() {
            return this.status;
        }

        /**
         * Converts the raw data of this response into an entry.
         */
        public Entry getEntry() {
            Injector injector = new Injector();
            // A missing data field gives null instead of an entry.
            return Primitives.wrap(Entry.class).cast(this.data == null ? null : injector.fromJson(new JsonTreeReader(data), Entry.class));
        }

        /**
         * Null when the response carried no data.
         */
        public String getDataString() {
            if (this.data == null)
                return null;
            return this.data.getAsString();
        }

        public Long getDataLong() {
            if (this.data == null)
                return null;
            return this.data.getAsLong();
        }
    }
}
