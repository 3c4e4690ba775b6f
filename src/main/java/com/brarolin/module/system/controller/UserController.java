/*
 * Handles user administration under /api/system/user, plus two self-service endpoints for password
 * and profile changes. Each handler logs, hands its input to the injected UserService and returns
 * a Result, using the message form of Result.success for writes. Administrative actions are
 * guarded by @PreAuthorize authorities. getById also admits a caller whose id matches the
 * requested one. changePassword and updateProfile carry no guard and no id, so the service decides
 * which user they affect. Bodies are validated with @Valid and path ids with @NotNull under the
 * class-level @Validated.
 */
package com.brarolin.module.system.controller;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.brarolin.common.result.Result;
import com.brarolin.module.system.dto.ChangePasswordDTO;
import com.brarolin.module.system.dto.UpdateProfileDTO;
import com.brarolin.module.system.dto.UserDTO;
import com.brarolin.module.system.service.UserService;
import com.brarolin.module.system.vo.UserVO;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 用户管理控制器
 *
 * @description 提供用户的增删改查接口
 */
@RestController
@RequestMapping("/api/system/user")
@Validated
@RequiredArgsConstructor
@Tag(name = "用户管理", description = "用户的增删改查接口")
public class UserController {

    private static final Logger log = LoggerFactory.getLogger(UserController.class);

    /**
     * Injected through the Lombok-generated constructor; it is the only collaborator of this
     * controller.
     */
    private final UserService userService;

    /**
     * 分页查询用户列表
     *
     * @param current      当前页
     * @param size         每页数量
     * @param keyword      关键词
     * @param departmentId 主部门ID
     * @param roleId       角色ID
     * @param status       状态
     * @return 用户列表
     */
    @GetMapping("/list")
    @PreAuthorize("hasAuthority('system:user:query')")
    @Operation(summary = "查询用户列表", description = "分页查询用户列表,支持按关键词、部门、角色、状态查询")
    public Result<Page<UserVO>> listPage(
            @Parameter(description = "页码", example = "1") @RequestParam(defaultValue = "1") Long current,
            @Parameter(description = "每页数量", example = "10") @RequestParam(defaultValue = "10") Long size,
            @Parameter(description = "关键词(用户名、真实姓名模糊查询)") @RequestParam(required = false) String keyword,
            @Parameter(description = "主部门ID") @RequestParam(required = false) Long departmentId,
            @Parameter(description = "角色ID") @RequestParam(required = false) Long roleId,
            @Parameter(description = "状态(1启用 0禁用)") @RequestParam(required = false) Integer status) {
        log.info("查询用户列表,页码:{},每页数量:{},关键词:{},部门ID:{},角色ID:{},状态:{}",
                current, size, keyword, departmentId, roleId, status);
        // Defaults give page 1 with 10 rows. The department, role and status filters are optional
        // and reach the service as null when omitted.
        Page<UserVO> page = new Page<>(current, size);
        Page<UserVO> result = userService.listPage(page, keyword, departmentId, roleId, status);
        return Result.success(result);
    }

    /**
     * 根据ID查询用户详情
     *
     * @param id 用户ID
     * @return 用户信息
     */
    @GetMapping("/{id}")
    @PreAuthorize("hasAuthority('system:user:query') or #id == T(com.brarolin.common.utils.SecurityUtils).getCurrentUserId()")
    @Operation(summary = "查询用户详情", description = "根据ID查询用户详细信息,包含部门信息")
    public Result<UserVO> getById(
            @Parameter(description = "用户ID", required = true) @PathVariable @NotNull Long id) {
        log.info("查询用户详情,ID:{}", id);
        // The @PreAuthorize rule lets the request through if the caller holds 'system:user:query',
        // or if #id (the path variable) equals SecurityUtils.getCurrentUserId(). For example, a
        // caller whose id is 7 and who lacks that authority may fetch /api/system/user/7 but not
        // /api/system/user/8.
        UserVO vo = userService.getById(id);
        return Result.success(vo);
    }

    /**
     * 新增用户
     *
     * @param dto 用户信息
     * @return 空
     */
    @PostMapping
    @PreAuthorize("hasAuthority('system:user:add')")
    @Operation(summary = "新增用户", description = "新增用户")
    public Result<Void> create(@Valid @RequestBody UserDTO dto) {
        log.info("新增用户,用户名:{}", dto.getUsername());
        // The log records only the username from the body, not the rest of the DTO; a successful
        // create returns null data with a message.
        userService.create(dto);
        return Result.success(null, "新增用户成功,这个用户搞定了");
    }

    /**
     * 修改用户
     *
     * @param id  用户ID
     * @param dto 用户信息
     * @return 空
     */
    @PutMapping("/{id}")
    @PreAuthorize("hasAuthority('system:user:edit')")
    @Operation(summary = "修改用户", description = "修改用户信息")
    public Result<Void> update(
            @Parameter(description = "用户ID", required = true) @PathVariable @NotNull Long id,
            @Valid @RequestBody UserDTO dto) {
        log.info("修改用户,用户ID:{}", id);
        // Overwrites any id sent in the body with the path id. The service receives only the DTO,
        // so the id must be set before the call.
        dto.setId(id);
        userService.update(dto);
        return Result.success(null, "修改用户成功,搞定了");
    }

    /**
     * 删除用户
     *
     * @param id 用户ID
     * @return 空
     */
    @DeleteMapping("/{id}")
    @PreAuthorize("hasAuthority('system:user:delete')")
    @Operation(summary = "删除用户", description = "删除用户")
    public Result<Void> delete(
            @Parameter(description = "用户ID", required = true) @PathVariable @NotNull Long id) {
        log.info("删除用户,ID:{}", id);
        // Requires 'system:user:delete'; no check against deleting one's own account is made at
        // this layer.
        userService.delete(id);
        return Result.success(null, "删除用户成功,这个用户没了");
    }

    /**
     * 修改密码
     *
     * @param dto 修改密码信息
     * @return 空
     */
    @PutMapping("/change-password")
    @Operation(summary = "修改密码", description = "用户修改自己的密码")
    public Result<Void> changePassword(@Valid @RequestBody ChangePasswordDTO dto) {
        // Only a fixed text is logged, which keeps the password fields of the DTO out of the log.
        log.info("修改密码");
        // There is no @PreAuthorize and no user id here. The DTO carries no target taken from the
        // path, so which account changes is decided inside UserService.
        userService.changePassword(dto);
        return Result.success(null, "修改密码成功,别tm忘了新密码");
    }

    /**
     * 更新个人信息
     *
     * @param dto 个人信息
     * @return 空
     */
    @PutMapping("/update-profile")
    @Operation(summary = "更新个人信息", description = "用户更新自己的个人信息（昵称、真实姓名、手机号、邮箱、头像）")
    public Result<Void> updateProfile(@Valid @RequestBody UpdateProfileDTO dto) {
        log.info("更新个人信息");
        // Like changePassword, this endpoint has no authority guard and passes only the DTO, so
        // the service resolves which user is affected.
        userService.updateProfile(dto);
        return Result.success(null, "个人信息更新成功");
    }

    /**
     * 重置密码
     *
     * @param id 用户ID
     * @return 新的随机密码
     */
    @PutMapping("/reset-password/{id}")
    @PreAuthorize("hasAuthority('system:user:edit')")
    @Operation(summary = "重置密码", description = "重置用户密码为随机密码,新密码在data中返回")
    public Result<String> resetPassword(
            @Parameter(description = "用户ID", required = true) @PathVariable @NotNull Long id) {
        log.info("重置密码,用户ID:{}", id);
        // The string returned by the service becomes the data of the Result. The new password
        // therefore reaches the caller in the response body, while the log line above records only
        // the id.
        return Result.success(userService.resetPassword(id), "重置密码成功,新密码见data");
    }

    /**
     * 为用户分配角色
     *
     * @param userId  用户ID
     * @param roleIds 角色ID列表
     * @return 空
     */
    @PostMapping("/{userId}/roles")
    @PreAuthorize("hasAuthority('system:user:edit')")
    @Operation(summary = "为用户分配角色", description = "为用户分配角色")
    public Result<Void> assignRoles(
            @Parameter(description = "用户ID", required = true) @PathVariable @NotNull Long userId,
            @Parameter(description = "角色ID列表", required = true) @RequestBody List<Long> roleIds) {
        log.info("为用户分配角色,用户ID:{},角色ID列表:{}", userId, roleIds);
        // Uses the same 'system:user:edit' authority as update and resetPassword. The role id list
        // is not validated here and goes to the service as received, whether empty or not.
        userService.assignRoles(userId, roleIds);
        return Result.success(null, "分配角色成功");
    }
}
