/*
 * Registers MyBatis-Plus pagination for MySQL and a field-fill handler that stamps the BaseEntity
 * audit fields on insert and refreshes updateTime on every update.
 */
package com.brarolin.config;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.brarolin.common.utils.SecurityUtils;
import org.apache.ibatis.reflection.MetaObject;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import java.time.LocalDateTime;

/**
 * MyBatis-Plus：MySQL 分页，以及 BaseEntity 字段的自动填充
 */
@Configuration
public class MybatisPlusConfig {

    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.MYSQL));
        return interceptor;
    }

    @Bean
    public MetaObjectHandler metaObjectHandler() {
        return new MetaObjectHandler() {
            @Override
            public void insertFill(MetaObject metaObject) {
                // One timestamp is shared so createTime and updateTime are equal on a new row.
                LocalDateTime now = LocalDateTime.now();
                // strictInsertFill fills only when the entity has the field and its value is still
                // null, so a value the caller set is kept.
                strictInsertFill(metaObject, "createTime", LocalDateTime.class, now);
                strictInsertFill(metaObject, "updateTime", LocalDateTime.class, now);
                // Outside a logged-in request getCurrentUserId returns null, so createBy stays
                // null.
                strictInsertFill(metaObject, "createBy", Long.class, SecurityUtils.getCurrentUserId());
            }

            @Override
            public void updateFill(MetaObject metaObject) {
                // 实体通常是查出来再改的，updateTime 已有旧值，所以直接覆盖
                setFieldValByName("updateTime", LocalDateTime.now(), metaObject);
            }
        };
    }
}
