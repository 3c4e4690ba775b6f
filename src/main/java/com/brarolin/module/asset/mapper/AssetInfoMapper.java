package com.brarolin.module.asset.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.brarolin.module.asset.entity.AssetInfo;

import org.apache.ibatis.annotations.Mapper;

/**
 * 资产信息Mapper
 */
@Mapper
public interface AssetInfoMapper extends BaseMapper<AssetInfo> {
}
