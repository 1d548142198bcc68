// Stand-in for the maker's VSP API client: a non-2xx answer of the VSP API, with its status.
package com.elberen.vcf.vsp.api.client.invoker;

import lombok.Getter;

@Getter
public class ApiException extends Exception {

    private final int code;

    public ApiException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
}
