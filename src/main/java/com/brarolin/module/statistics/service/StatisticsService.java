package com.brarolin.module.statistics.service;

import com.brarolin.module.statistics.vo.DashboardVO;
import com.brarolin.module.statistics.vo.DeveloperStatisticsVO;
import com.brarolin.module.statistics.vo.SecurityStatisticsVO;
import com.brarolin.module.statistics.vo.VulnStatisticsVO;

import java.util.List;

/**
 * 统计分析服务接口
 */
public interface StatisticsService {

    /**
     * 查询漏洞统计
     */
    VulnStatisticsVO getVulnStatistics();

    /**
     * 查询开发人员统计列表（排行榜）
     * @param orderBy 排序字段：assignedCount/fixedCount/avgFixDuration/retestPassRate
     */
    List<DeveloperStatisticsVO> listDeveloperStatistics(String orderBy);

    /**
     * 查询单个开发人员统计
     */
    DeveloperStatisticsVO getDeveloperStatistics(Long userId);

    /**
     * 查询安全人员统计列表（排行榜）
     */
    List<SecurityStatisticsVO> listSecurityStatistics();

    /**
     * 查询单个安全人员统计
     */
    SecurityStatisticsVO getSecurityStatistics(Long userId);

    /**
     * 查询Dashboard统计（根据角色自动返回对应统计）
     */
    DashboardVO getDashboard();
}
