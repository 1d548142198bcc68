// Stand-in for the maker's error-framework library: turns an LcmRestControllerException into its HTTP answer.
package com.elberen.vcf.lcm.errorframework.handler;

import com.elberen.vcf.lcm.common.api.model.ErrorResponse;
import com.elberen.vcf.lcm.errorframework.exception.LcmRestControllerException;
import java.time.Instant;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Replies with the error code's HTTP status and an ErrorResponse built from the exception's
 * fields, stamped with the current time.
 */
@RestControllerAdvice
public class LcmRestExceptionHandler {

    @ExceptionHandler(LcmRestControllerException.class)
    public ResponseEntity<ErrorResponse> handleLcmRestControllerException(LcmRestControllerException ex) {
        ErrorResponse body = new ErrorResponse(ex.getErrorCode().name(), String.valueOf(ex.getMessageKey()),
                String.valueOf(ex.getRemedyMessageKey()), ex.getMessageArguments(), Instant.now());
        return ResponseEntity.status(ex.getErrorCode().getHttpStatus()).body(body);
    }
}
