/*
 * Audit fields shared by database entities; MyBatis-Plus fills them through the MetaObjectHandler
 * in MybatisPlusConfig, so callers need not set them.
 */
package com.brarolin.common.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.TableField;
import lombok.Data;

import java.time.LocalDateTime;

/**
 * 实体基类：创建时间、更新时间、创建人，由 MyBatis-Plus 自动填充
 */
@Data
public abstract class BaseEntity {

    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;

    @TableField(fill = FieldFill.INSERT)
    private Long createBy;
}
