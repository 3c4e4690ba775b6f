/*
 * Checks a username and password through Spring Security's AuthenticationManager, then loads the
 * user, records a success log, gathers permission codes and issues a JWT carrying id, username,
 * role and those codes. The login result packages the token with the prefix and expiration taken
 * from JwtConfig and a copy of the user's fields. Bad credentials are logged, recorded and
 * rethrown as one generic business error. The other two methods read the current user id through
 * SecurityUtils: logout only logs it, while getCurrentUserInfo reloads the user row.
 */
package com.brarolin.module.system.service.impl;

import cn.hutool.core.bean.BeanUtil;

import com.brarolin.common.exception.BusinessException;
import com.brarolin.common.utils.JwtTokenProvider;
import com.brarolin.common.utils.SecurityUtils;
import com.brarolin.config.JwtConfig;
import com.brarolin.module.system.dto.LoginDTO;
import com.brarolin.module.system.entity.User;
import com.brarolin.module.system.mapper.UserMapper;
import com.brarolin.module.system.service.AuthService;
import com.brarolin.module.system.service.LoginLogService;
import com.brarolin.module.system.service.PermissionService;
import com.brarolin.module.system.vo.LoginVO;
import com.brarolin.module.system.vo.PermissionVO;
import com.brarolin.module.system.vo.UserInfoVO;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Service;

// 登陆认证业务服务，提供登陆功能接口服务
@Slf4j
@Service
@RequiredArgsConstructor
public class AuthServiceImpl implements AuthService {


    /**
     * Throws AuthenticationException on bad credentials, which login turns into its generic error.
     */
    private final AuthenticationManager authenticationManager;

    private final JwtTokenProvider jwtTokenProvider;

    private final JwtConfig jwtConfig;

    private final UserMapper userMapper;

    private final PermissionService permissionService; // 权限服务

    private final LoginLogService loginLogService;

    // 用户登录（获取 Token）
    @Override
    public LoginVO login(LoginDTO loginDTO) {
        // Only AuthenticationException is caught here, so the "用户不存在" BusinessException and any
        // other failure after authentication propagate unchanged.
        try {
            // 使用SpringSecurity的AuthenticationManager进行认证
            authenticationManager.authenticate(
                    // 构建用户名密码认证令牌
                    new UsernamePasswordAuthenticationToken(
                            loginDTO.getUsername(),
                            loginDTO.getPassword()
                    )
            );

            log.info("用户登录成功：{}", loginDTO.getUsername());

            // 查询用户详细信息
            User user = userMapper.selectByUsername(loginDTO.getUsername());
            // This covers authentication passing while the lookup by username still returns no
            // row.
            if (user == null) {
                throw new BusinessException("用户不存在");
            }

            // 记录登录成功日志
            try {
                // A failure while writing the login log is only logged, so it cannot block an
                // otherwise successful login.
                loginLogService.recordSuccess(user.getId(), user.getUsername());
            } catch (Exception e) {
                log.warn("记录登录成功日志失败：{}", e.getMessage());
            }

            // 查询用户权限
            List<String> permissions = permissionService.listByUserId(user.getId())
                    .stream()
                    .map(PermissionVO::getPermissionCode)
                    .collect(Collectors.toList());

            // The count is one per permission entry returned, and the same list goes into the
            // token's permission claim.
            log.info("用户【{}】拥有{}个权限", user.getUsername(), permissions.size());

            // 生成JWT令牌（包含权限信息）
            String token = jwtTokenProvider.generateToken(
                    user.getId(),
                    user.getUsername(),
                    user.getUserRole(),
                    permissions
            );

            // 返回转换为用户信息封装类
            UserInfoVO userInfoVO = BeanUtil.copyProperties(user,UserInfoVO.class);

            // 构建结果
            return LoginVO.builder()
                    .token(token)
                    .tokenType(jwtConfig.getTokenPrefix())
                    .expiresIn(jwtConfig.getExpiration())
                    .userInfo(userInfoVO)
                    .build();

        } catch (AuthenticationException e) {
            log.warn("用户登录失败：{}，原因：{}", loginDTO.getUsername(), e.getMessage());

            // 记录登录失败日志
            try {
                // The recorded reason is fixed, so an unknown user and a wrong password leave the
                // same log text and the same thrown message.
                loginLogService.recordFail(loginDTO.getUsername(), "用户名或密码错误");
            } catch (Exception ex) {
                log.warn("记录登录失败日志失败：{}", ex.getMessage());
            }

            // 统一返回鉴权失败
            throw new BusinessException("用户名或密码错误");
        }
    }


    /**
     * Reads the current user id only to log it, and a missing id is logged as null; this method
     * changes no other state.
     */
    @Override
    public void logout() {
        // 获取当前登录用户的userId
        Long userId = SecurityUtils.getCurrentUserId();

        log.info("用户登出：userId={}", userId);
    }

    @Override
    public UserInfoVO getCurrentUserInfo() {
        // A null id means no authenticated user in the security context, so the call fails before
        // touching the database.
        Long userId = SecurityUtils.getCurrentUserId();
        if (userId == null) {
            throw new BusinessException("未登录或登录已过期");
        }
        User user = userMapper.selectById(userId);
        if (user == null) {
            throw new BusinessException("用户不存在");
        }
        // Fields come from a fresh database read copied into the VO, not from the token's claims.
        return BeanUtil.copyProperties(user, UserInfoVO.class);
    }
}
