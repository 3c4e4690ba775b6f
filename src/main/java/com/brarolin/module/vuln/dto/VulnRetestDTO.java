package com.brarolin.module.vuln.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;
import lombok.Data;

/**
 * 漏洞复测DTO
 */
@Data
public class VulnRetestDTO {

    /**
     * 复测结果: passed-通过, rejected-拒绝
     */
    @NotBlank(message = "复测结果不能为空")
    @Pattern(regexp = "^(passed|rejected)$", message = "复测结果只能是passed或rejected")
    private String retestResult;

    /**
     * 复测意见（必填，至少3个字符）
     */
    @NotBlank(message = "复测意见不能为空")
    @Size(min = 3, message = "复测意见至少3个字符")
    private String retestComment;

    /**
     * 备注（可选）
     */
    private String remark;

}
