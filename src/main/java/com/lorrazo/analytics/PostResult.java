package com.lorrazo.analytics;

/**
 * The outcome of one post: the server's reply when it answered "OK" or "NOK", otherwise the
 * exception that describes the file, connection or other error.
 */
public class PostResult {
    public enum ResultType {
        OKorNOK,
        FileErr,
        ConnectionErr,
        OtherErr
    }

    public final ResultType Type;
    public final String Response;
    public final Exception Exception;

    public PostResult(ResultType type, String response, Exception exception) {
        Type = type;
        Response = response;
        Exception = exception;
    }

    public static PostResult okOrNok(String response) {
        return new PostResult(ResultType.OKorNOK, response, null);
    }

    public static PostResult fileErr(Exception exception) {
        return new PostResult(ResultType.FileErr, null, exception);
    }

    public static PostResult connectionErr(Exception exception) {
        return new PostResult(ResultType.ConnectionErr, null, exception);
    }

    public static PostResult otherErr(Exception exception) {
        return new PostResult(ResultType.OtherErr, null, exception);
    }

    public String getError() {
        return Type + ": " + (Exception != null ? Exception.getMessage() : Response);
    }
}
