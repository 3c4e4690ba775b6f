package com.brarolin.module.system.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.brarolin.module.system.entity.AlarmConfig;
import org.apache.ibatis.annotations.Mapper;

/**
 * 告警配置Mapper
 */
@Mapper
public interface AlarmConfigMapper extends BaseMapper<AlarmConfig> {
}
