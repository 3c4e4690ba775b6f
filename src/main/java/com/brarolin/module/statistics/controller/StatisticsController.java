/*
 * Exposes read-only statistics over GET endpoints under /api/statistics, each of which logs the
 * request, delegates to StatisticsService and wraps the returned value in Result.success. The
 * vulnerability summary and the two leaderboards require the statistics:query authority. The
 * dashboard and the two "my" endpoints carry no authority check: the "my" endpoints take the user
 * id from SecurityUtils rather than from the request. The controller holds no state beyond the
 * injected service, so the endpoints can be called in any order.
 */
package com.brarolin.module.statistics.controller;

import com.brarolin.common.result.Result;
import com.brarolin.common.utils.SecurityUtils;
import com.brarolin.module.statistics.service.StatisticsService;
import com.brarolin.module.statistics.vo.DashboardVO;
import com.brarolin.module.statistics.vo.DeveloperStatisticsVO;
import com.brarolin.module.statistics.vo.SecurityStatisticsVO;
import com.brarolin.module.statistics.vo.VulnStatisticsVO;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 统计分析控制器
 */
@Slf4j
@RestController
@RequestMapping("/api/statistics")
@RequiredArgsConstructor
@Tag(name = "统计分析", description = "漏洞统计、人员排行榜等接口")
public class StatisticsController {

    /**
     * Injected through the constructor that Lombok generates for final fields; every endpoint
     * delegates to this one service.
     */
    private final StatisticsService statisticsService;

    /**
     * 查询Dashboard统计
     * GET /api/statistics/dashboard
     */
    @GetMapping("/dashboard")
    @Operation(summary = "查询Dashboard统计", description = "查询首页Dashboard统计数据，根据用户角色自动返回对应的统计信息")
    public Result<DashboardVO> getDashboard() {
        log.info("查询Dashboard统计数据");

        // No user or role is passed, so choosing which figures to return for the caller's role is
        // left entirely to the service.
        DashboardVO vo = statisticsService.getDashboard();

        // The service result is wrapped as-is, so a null value from the service reaches the client
        // inside a successful Result.
        return Result.success(vo);
    }

    /**
     * 查询漏洞统计
     * GET /api/statistics/vuln
     */
    @GetMapping("/vuln")
    @PreAuthorize("hasAuthority('statistics:query')")
    @Operation(summary = "查询漏洞统计", description = "查询漏洞的总数、状态分布、类型分布等统计数据")
    public Result<VulnStatisticsVO> getVulnStatistics() {
        log.info("查询漏洞统计数据");

        VulnStatisticsVO vo = statisticsService.getVulnStatistics();

        return Result.success(vo);
    }

    /**
     * 查询开发人员统计列表（排行榜）
     * GET /api/statistics/developer
     */
    @GetMapping("/developer")
    @PreAuthorize("hasAuthority('statistics:query')")
    @Operation(summary = "查询开发人员统计", description = "查询开发人员的漏洞处理统计（排行榜）")
    public Result<List<DeveloperStatisticsVO>> listDeveloperStatistics(
            @Parameter(description = "排序字段：assignedCount、fixedCount、avgFixDuration、retestPassRate") @RequestParam(required = false, defaultValue = "fixedCount") String orderBy) {
        log.info("查询开发人员统计列表，排序字段：{}", orderBy);

        // When the orderBy parameter is absent it arrives as "fixedCount"; any other string is
        // forwarded unchanged, since this method does not check it against the four documented
        // field names.
        List<DeveloperStatisticsVO> list = statisticsService.listDeveloperStatistics(orderBy);

        return Result.success(list);
    }

    /**
     * 查询我的开发统计
     * GET /api/statistics/developer/my
     */
    @GetMapping("/developer/my")
    @Operation(summary = "查询我的开发统计", description = "查询当前开发人员的漏洞处理统计")
    public Result<DeveloperStatisticsVO> getMyDeveloperStatistics() {
        // The id comes from the security context and never from a request parameter, so this
        // endpoint can only return the caller's own figures.
        Long userId = SecurityUtils.getCurrentUserId();
        log.info("查询我的开发统计，用户ID：{}", userId);

        DeveloperStatisticsVO vo = statisticsService.getDeveloperStatistics(userId);

        return Result.success(vo);
    }

    /**
     * 查询安全人员统计列表（排行榜）
     * GET /api/statistics/security
     */
    @GetMapping("/security")
    @PreAuthorize("hasAuthority('statistics:query')")
    @Operation(summary = "查询安全人员统计", description = "查询安全人员的漏洞提交统计（排行榜）")
    public Result<List<SecurityStatisticsVO>> listSecurityStatistics() {
        log.info("查询安全人员统计列表");

        List<SecurityStatisticsVO> list = statisticsService.listSecurityStatistics();

        return Result.success(list);
    }

    /**
     * 查询我的安全统计
     * GET /api/statistics/security/my
     */
    @GetMapping("/security/my")
    @Operation(summary = "查询我的安全统计", description = "查询当前安全人员的漏洞提交统计")
    public Result<SecurityStatisticsVO> getMySecurityStatistics() {
        // As in the developer variant, the current user id is the only input, so no other user's
        // submission statistics can be requested here.
        Long userId = SecurityUtils.getCurrentUserId();
        log.info("查询我的安全统计，用户ID：{}", userId);

        SecurityStatisticsVO vo = statisticsService.getSecurityStatistics(userId);

        return Result.success(vo);
    }
}
