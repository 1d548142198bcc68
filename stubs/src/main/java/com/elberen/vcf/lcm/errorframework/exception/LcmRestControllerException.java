// Stand-in for the maker's error-framework library: a REST error carrying its code, message key, remedy key and arguments.
package com.elberen.vcf.lcm.errorframework.exception;

import com.elberen.vcf.common.messages.LocalizableMessageKey;
import com.elberen.vcf.lcm.errorframework.model.ErrorCode;
import java.util.Map;
import lombok.Getter;

/**
 * Holds an error code, message and remedy keys, and arguments; null arguments become an empty map
 * and are left out of the message.
 */
@Getter
public class LcmRestControllerException extends RuntimeException {

    private final ErrorCode errorCode;
    private final LocalizableMessageKey messageKey;
    private final LocalizableMessageKey remedyMessageKey;
    private final Map<String, Object> messageArguments;

    public LcmRestControllerException(ErrorCode errorCode, LocalizableMessageKey messageKey,
                                      LocalizableMessageKey remedyMessageKey,
                                      Map<String, Object> messageArguments, Throwable cause) {
        super(String.valueOf(messageKey) + (messageArguments == null ? "" : " " + messageArguments), cause);
        this.errorCode = errorCode;
        this.messageKey = messageKey;
        this.remedyMessageKey = remedyMessageKey;
        this.messageArguments = messageArguments == null ? Map.of() : messageArguments;
    }
}
