// Stand-in for the maker's common API model: the JSON body of an error answer.
package com.elberen.vcf.lcm.common.api.model;

import java.time.Instant;
import java.util.Map;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ErrorResponse {
    private String errorCode;
    private String message;
    private String remedy;
    private Map<String, Object> arguments;
    private Instant timestamp;
}
