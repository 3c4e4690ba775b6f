package com.brarolin.module.vuln.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.brarolin.common.entity.BaseEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.time.LocalDateTime;

/**
 * 漏洞复测记录实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("vuln_retest_record")
public class VulnRetestRecord extends BaseEntity {

    /**
     * 主键ID
     */
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;

    /**
     * 漏洞ID
     */
    private Long vulnId;

    /**
     * 漏洞编号
     */
    private String vulnCode;

    /**
     * 复测轮次
     */
    private Integer retestRound;

    /**
     * 复测结果: passed-通过, rejected-拒绝
     */
    private String retestResult;

    /**
     * 复测时间
     */
    private LocalDateTime retestTime;

    /**
     * 测试人员ID
     */
    private Long testerId;

    /**
     * 测试人员姓名
     */
    private String testerName;

    /**
     * 复测意见
     */
    private String retestOpinion;

    /**
     * 失败原因
     */
    private String failReason;

    /**
     * 证据附件
     */
    private String attachmentUrls;

}
