package de.ixvirex.rpdb.shared.api.response;

import java.util.List;
import java.util.stream.Collectors;

import app.client.Injector;

public class ErrorResponse {
    String message;

    String id;

    String detailedErrorDescription;

    String path;

    Short code;

    String line;

    String file;

    List<String> backtrace;

    public ErrorResponse() {
    }

    public ErrorResponse(String message, String id, String path, Short code) {
        this.message = message;
        this.id = id;
        this.path = path;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Short getCode() {
        return code;
    }

    public void setCode(Short code) {
        this.code = code;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }

    public String getDetailedErrorDescription() {
        return this.detailedErrorDescription;
    }

    /**
     * Every line starts with the prefix so the block can be indented inside other output. Path,
     * detail and file are shown only when present; detail is also skipped when blank.
     */
    public String toString(String prefix) {
        return prefix + " Message -> " + message + "\n" +
               prefix + " ID    \t-> " + id + "\n" +
               (this.path != null ? prefix + " Path  \t-> " + this.path + "\n" : "") +
               prefix + " Code  \t-> " + this.code + "\n" +
               (this.detailedErrorDescription == null || this.detailedErrorDescription.isBlank() ?
                       "" : prefix + " Detail -> " + this.detailedErrorDescription + "\n") +
               (this.line == null ? "" : prefix + " File \t-> " + this.file + "#" + this.line + "\n" +
                                         prefix + " trace \t->\n" + prefix + "    " + this.backtrace.stream()
                        .limit(6)
                        .map(Object::toString)
                        .collect(Collectors.joining("\n" + prefix + "    ")));
    }

    @Override
    public String toString() {
        return this.toString("");
    }

    /**
     * The error object sits under an "error" key, so the JSON is read into Container and
     * unwrapped; when the key is absent the result is null.
     */
    public static ErrorResponse fromJson(String json) {
        return new Injector().fromJson(json, Container.class).error;
    }

    public static class Container {
        public ErrorResponse error;
    }
}
